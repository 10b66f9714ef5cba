/*
 * Runs a small weather widget on the home screen. It rebuilds the small layout as RemoteViews in
 * response to widget callbacks and to custom broadcasts, then pushes the result as a full update
 * or as a partial update through WidgetProvider.partiallyUpdate. Weather data comes either in the
 * parcelable extra of an update broadcast or from the WeatherDataHolder cache. updateWidget turns
 * that data into the city, an icon, and current and daily temperatures in the unit WeatherConfig
 * chooses. Click targets depend on whether the main app is installed. The clock is drawn on its
 * own as a bitmap by the static updateTimeWidget, and periodic refresh is scheduled on enable,
 * update and refresh, and cancelled on disable.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataHolder;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.AppConfig;
import com.brinedor.weather.widget.util.Analytics;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.BitmapRenderer;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.util.FontCache;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetSmallProvider extends AppWidgetProvider {
    /**
     * Sends an implicit broadcast that carries only the action. Any exception is printed and
     * swallowed, so the caller cannot tell whether sending failed.
     */
    public static void broadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The base class runs first, so the standard widget actions still reach onUpdate,
        // onEnabled and onDisabled. Custom actions not listed below then have no further effect.
        super.onReceive(context, intent);
        String action = intent.getAction();
        switch (action) {
            case "com.brinedor.weather.widget.electron.ACTION_UPDATE_WEATHER"://update widget
                // If the extra is missing, updateWidget gets null and leaves the widget unchanged.
                WeatherSetModel weatherSetModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, weatherSetModel);
                break;
            case "com.brinedor.weather.widget.electron.CLICK_REFRESH_SMALL": //click refresh button on widget
                Analytics.logEvent("点击刷新按钮");
                // Only the spinner is shown here. Any new data has to arrive later through the
                // update broadcast.
                refreshWidget(context);
                break;
            case "com.brinedor.weather.widget.electron.REMOVE_MAINAPP":
                // These two calls are the same pair that bindClickIntents chooses when the main
                // app is missing, so the widget's click targets follow the install state. Both go
                // in one partial update, so the weather shown stays.
                RemoteViews removedViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget_small);
                setLogoClick(context, removedViews);
                setBackgroundClickSafe(context, removedViews);
                WidgetProvider.partiallyUpdate(context, new ComponentName(context, WidgetSmallProvider.class), removedViews);
                break;
            // This is the installed-state mirror of the case above. It is the same settings-icon
            // and background pair that bindClickIntents picks when the main app is present.
            case "com.brinedor.weather.widget.electron.INSTALLED_MAINAPP":
                RemoteViews installedViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget_small);
                setSettingClick(context, installedViews);
                setBackgroundClick(context, installedViews);
                WidgetProvider.partiallyUpdate(context, new ComponentName(context, WidgetSmallProvider.class), installedViews);
                break;
        }
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each system update re-arms the periodic refresh before drawing.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        WeatherSetModel weatherSetModel = WeatherDataHolder.getInstance(context).getWeatherSetModel();
        // Until the cache holds data, the widget keeps whatever it last showed or its layout
        // defaults.
        if (weatherSetModel != null) {
            updateWidget(context, 0, weatherSetModel);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Analytics.logEvent("添加桌面小部件");
        // The platform calls onEnabled when the first instance of this widget is added.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // The platform calls onDisabled when the last instance is removed. The weather service and
        // the periodic refresh are then both stopped.
        Analytics.logEvent("移除桌面小部件");
        WeatherClientService.stopWeatherService(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * show the progress bar in place of the refresh button for five seconds
     *
     * @param context
     */
    private void refreshWidget(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget_small);
        ComponentName componentName = new ComponentName(context, WidgetSmallProvider.class);
        // The progress bar takes the refresh button's place until the timer task below swaps them
        // back.
        views.setViewVisibility(R.id.iv_refresh, View.GONE);
        views.setViewVisibility(R.id.progressbar, View.VISIBLE);
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // Timer runs its task on its own background thread. The task cancels the timer once it has
        // run, so that thread ends.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task builds new RemoteViews that set only the two visibilities. The partial
                // update then leaves the text, icon and clock as they are.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget_small);
                ComponentName componentName = new ComponentName(context, WidgetSmallProvider.class);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progressbar, View.GONE);
                WidgetProvider.partiallyUpdate(context, componentName, remoteViews);
                timer.cancel();
            }
        };
        // After 5000 ms the timer task swaps the button back, whether or not new data has arrived,
        // and ends the timer's thread.
        timer.schedule(task, 5 * PeriodicRefreshReceiver.oneSecondMillis);
        // The spinner is pushed after the timer is scheduled. The 5000 ms delay leaves the restore
        // well after this update.
        WidgetProvider.partiallyUpdate(context, componentName, views);

    }

    public void updateWidget(final Context context, final int refreshType, WeatherSetModel weatherSetModel) {
        // If the set, its current model or the config is null, nothing is drawn and no time
        // refresh is requested.
        if (weatherSetModel != null) {
            WeatherModel weatherModel = weatherSetModel.getWeatherModel();
            if (weatherModel != null) {
                final WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
                if (weatherConfig != null) {
                    ComponentName componentName = new ComponentName(context, WidgetSmallProvider.class);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget_small);
                    // Setting these visibilities here ends a running spinner as soon as data is
                    // drawn, even before the timer restores them.
                    remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.progressbar, View.GONE);
                    remoteViews.setTextViewText(R.id.tv_location, weatherModel.getCity());
                    remoteViews.setImageViewResource(R.id.iv_icon, getWeatherIconRes(weatherModel.getWeatherIconID()));
                    // A unit of 0 selects getCurrentTemp and any other value selects the Fah
                    // getter. The int cast truncates toward zero, so 23.7 shows "23°" and -0.6
                    // shows "0°". Locale.ENGLISH keeps the digits ASCII on any device locale.
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.tv_temp, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()));
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temp, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()));
                    }
                    bindClickIntents(context, remoteViews);
                    WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
                    if (weatherDailyModel != null) {
                        List<WeatherDailyModel.WeatherDailyInfo> dailyInfos = weatherDailyModel.getWeathers();
                        if (dailyInfos != null && !dailyInfos.isEmpty()) {
                            // Only the first daily entry is shown. For example, a max of 28.9 and
                            // a min of 19.2 give "28°/19°". If there is no daily data, this view
                            // keeps its layout default.
                            WeatherDailyModel.WeatherDailyInfo dailyInfo = dailyInfos.get(0);
                            if (weatherConfig.getTemperatureUnit() == 0) {
                                remoteViews.setTextViewText(R.id.tv_temp_max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
                            } else {
                                remoteViews.setTextViewText(R.id.tv_temp_max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
                            }
                        }
                    }
                    // updateAppWidget replaces the whole widget view, unlike the partial updates
                    // elsewhere. So any earlier partial change, such as the clock bitmap, is
                    // dropped unless set again.
                    AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
                    // The full update above does not set img_time. The service is then started
                    // with ACTION_REFRESH_TIME.
                    WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REFRESH_TIME);
                }
            }
        }
    }

    /**
     * Maps a weather id to a drawable. Ids 2 to 5 share fewclouds, 6 and 7 share clouds, 8 to 10
     * share fog, 11 to 14 and 19 share rain, and 15 and 18 share snow. Any other id, such as 0, 20
     * or a negative value, keeps the clear default, so 12 gives rain and 20 gives clear.
     */
    public int getWeatherIconRes(int weatherIconId) {
        int res = R.mipmap.clear;
        switch (weatherIconId) {
            case 1:
                res = R.mipmap.nt_clear;
                break;
            case 2:
                res = R.mipmap.fewclouds;
                break;
            case 3:
                res = R.mipmap.fewclouds;
                break;
            case 4:
                res = R.mipmap.fewclouds;
                break;
            case 5:
                res = R.mipmap.fewclouds;
                break;
            case 6:
                res = R.mipmap.clouds;
                break;
            case 7:
                res = R.mipmap.clouds;
                break;
            case 8:
                res = R.mipmap.fog;
                break;
            case 9:
                res = R.mipmap.fog;
                break;
            case 10:
                res = R.mipmap.fog;
                break;
            case 11:
                res = R.mipmap.rain;
                break;
            case 12:
                res = R.mipmap.rain;
                break;
            case 13:
                res = R.mipmap.rain;
                break;
            case 14:
                res = R.mipmap.rain;
                break;
            case 15:
                res = R.mipmap.snow;
                break;
            case 16:
                res = R.mipmap.tstorms;
                break;
            case 17:
                res = R.mipmap.sleet;
                break;
            case 18:
                res = R.mipmap.snow;
                break;
            case 19:
                res = R.mipmap.rain;
                break;
        }
        return res;
    }


    /**
     * show the logo on the setting button and bind it to the widget click
     *
     * @param context
     */
    public void setLogoClick(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // PendingIntents match on component and action, whatever the request code, so every
            // CLICK_WIDGET binding reuses one intent. FLAG_UPDATE_CURRENT keeps that matched
            // intent current, while the refresh and setting actions stay separate from it.
            PendingIntent pendingIntentWidget = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.brinedor.weather.widget.electron.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, pendingIntentWidget);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show the setting icon and bind it to the setting click
     */
    public void setSettingClick(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_setting);
        // Unlike setLogoClick, this has no try block, so any exception from creating the
        // PendingIntent reaches the caller.
        PendingIntent pendingSetting = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.brinedor.weather.widget.electron.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, pendingSetting);
    }

    /**
     * bind the background to the widget click, ignoring failures
     *
     * @param context
     */
    public void setBackgroundClickSafe(Context context, RemoteViews remoteViews) {
        try {
            // Exceptions are printed and dropped. If this fails, the background keeps its earlier
            // click target.
            PendingIntent pendingIntentWidget = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.brinedor.weather.widget.electron.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.re_backgroud, pendingIntentWidget);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bind the background to the widget click
     *
     * @param context
     */
    public void setBackgroundClick(Context context, RemoteViews remoteViews) {
        // Any exception here propagates. In the INSTALLED_MAINAPP case, the partial update would
        // then not be sent.
        PendingIntent pendingIntentWidget = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.brinedor.weather.widget.electron.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.re_backgroud, pendingIntentWidget);
    }

    private void bindClickIntents(Context context, RemoteViews remoteViews) {
        boolean mainAppInstalled = AppUtils.isMainAppInstalled(context);
        // Without the main app, the settings slot shows the logo and sends CLICK_WIDGET. With it,
        // the slot shows the settings icon and sends CLICK_SETTING.
        if (!mainAppInstalled) {
            setLogoClick(context, remoteViews);
        } else {
            setSettingClick(context, remoteViews);
        }
        if (!AppUtils.isMainAppInstalled(context)) {
            setBackgroundClickSafe(context, remoteViews);
        } else {
            setBackgroundClick(context, remoteViews);
        }
        //refresh
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.brinedor.weather.widget.electron.CLICK_REFRESH_SMALL");
        PendingIntent pendingIntentRefresh = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, pendingIntentRefresh);
    }

    /**
     * 时间
     */
    public static boolean updateTimeWidget(Context context) {
        // Returns true only when the context is present, this widget is enabled and time updates
        // are allowed, and the render and update finish without an exception. In every other case
        // it returns false.
        if (context != null && AppConfig.isWidgetEnabled(WidgetSmallProvider.class) && AppUtils.isTimeUpdateEnabled(context)) {
            try {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget_small);
                ComponentName componentName = new ComponentName(context, WidgetSmallProvider.class);
                // The time is formatted as "HH:mm", so 9:05 gives "09:05". It is drawn into a
                // bitmap in the digital typeface at a height of 52 dp converted to pixels, because
                // RemoteViews has no setter for a custom typeface.
                Bitmap bitmap = BitmapRenderer.createTextBitmap(context, DateFormatter.format(System.currentTimeMillis(), "HH:mm"), FontCache.getDigitalTypeface(), AppUtils.dp2px(context, 52.0F), ContextCompat.getColor(context, R.color.text_color));
                remoteViews.setImageViewBitmap(R.id.img_time, bitmap);
                // A partial update changes only the time image and keeps the weather views already
                // shown.
                WidgetProvider.partiallyUpdate(context, componentName, remoteViews);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
