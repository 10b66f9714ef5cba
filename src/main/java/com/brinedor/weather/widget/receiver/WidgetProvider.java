/*
 * Drives a home-screen weather widget: full updates redraw the whole layout from a
 * WeatherSetModel, and partial updates change single parts such as the refresh spinner, the click
 * targets or the clock image. Weather data comes either in an update broadcast or, on the system's
 * periodic onUpdate, from the WeatherDataHolder cache. The refresh timer in
 * PeriodicRefreshReceiver is scheduled when the widget is enabled, on each update and on each
 * manual refresh, and it is cancelled, with the weather service stopped, when the last instance is
 * removed. Click targets open WeatherClientService, and which target is bound depends on whether
 * the main app is installed.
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
import com.brinedor.weather.widget.util.Analytics;
import com.brinedor.weather.widget.util.BitmapRenderer;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.FontCache;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.AppConfig;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Sends an implicit broadcast that carries only the action string. Any exception is printed
     * and not thrown, so callers get no signal that sending failed.
     */
    public static void sendAction(Context context, String actionName) {
        Intent intent = new Intent(actionName);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes views that carry only a part of the widget on top of what each instance shows, where
     * a full update would replace all of it.
     */
    static void partiallyUpdate(Context context, ComponentName provider, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Uses every instance id registered for the provider, so all placed copies of the widget
        // change together.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(provider), views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the framework still route the standard widget broadcasts to
        // onUpdate, onEnabled, onDeleted and onDisabled.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            case "com.brinedor.weather.widget.electron.ACTION_UPDATE_WEATHER":
                // The parcelable extra may be absent; updateWidget returns without drawing when it
                // gets null.
                updateWidget(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;

            case "com.brinedor.weather.widget.electron.INSTALLED_MAINAPP":
                // With the main app present, the corner icon becomes a settings button and
                // background taps are bound without the try/catch wrapper. Both go in one partial
                // update, so the weather shown stays.
                RemoteViews installedView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                bindSettingClick(context, installedView);
                bindBackgroundClick(context, installedView);
                partiallyUpdate(context, new ComponentName(context, WidgetProvider.class), installedView);
                break;

            // Mirror of the installed case: the corner icon goes back to the logo, and both it and
            // the background open the widget-click action. The background binding uses the variant
            // that catches and prints errors.
            case "com.brinedor.weather.widget.electron.REMOVE_MAINAPP":
                RemoteViews removedView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                bindLogoClick(context, removedView);
                bindBackgroundClickSafe(context, removedView);
                partiallyUpdate(context, new ComponentName(context, WidgetProvider.class), removedView);
                break;

            case "com.brinedor.weather.widget.electron.CLICK_REFRESH":
                Analytics.logEvent("点击刷新按钮");
                // Only shows the spinner and reschedules the timer here; new weather reaches the
                // widget later through the update broadcast.
                refreshWithProgress(context);
                break;

            default:
                break;
        }
    }

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Rescheduling on every system update keeps the periodic refresh alive after it has been
        // lost, for example after a reboot.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        WeatherSetModel weatherSetModel = WeatherDataHolder.getInstance(context).getWeatherSetModel();
        // With nothing cached yet, the widget keeps its current views until an update broadcast
        // delivers data.
        if (weatherSetModel != null) {
            updateWidget(context, 0, weatherSetModel);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Analytics.logEvent("添加桌面小部件");
        // Runs when the first instance is placed, so the refresh timer starts even before
        // onUpdate.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed. The service is stopped and the timer cancelled
        // before super so no further refresh targets a widget that is gone.
        Analytics.logEvent("移除桌面小部件");
        WeatherClientService.stopWeatherService(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    private void refreshWithProgress(final Context context) {

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

        // The refresh icon and the progress bar share one spot, so exactly one of them is shown at
        // a time.
        remoteView.setViewVisibility(R.id.iv_refresh, View.GONE);
        // 显示进度条
        remoteView.setViewVisibility(R.id.progressbar, View.VISIBLE);


        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // The restore runs on the Timer's own thread, so it builds its own RemoteViews and
        // ComponentName instead of sharing the outer ones. It then ends that thread.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViewInner = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName thisWidgetInner = new ComponentName(context, WidgetProvider.class);
                remoteViewInner.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViewInner.setViewVisibility(R.id.progressbar, View.GONE);
                partiallyUpdate(context, thisWidgetInner, remoteViewInner);
                timer.cancel();
            }
        };
        // The button comes back after five times oneSecondMillis whether or not data arrived. A
        // weather update that lands sooner ends the spinner earlier, because updateWidget resets
        // both views.
        timer.schedule(timerTask, 5 * PeriodicRefreshReceiver.oneSecondMillis);//5秒后恢复刷新按钮

        // Pushed after the timer is scheduled; the five-second delay leaves plenty of room for
        // this update to land first.
        partiallyUpdate(context, thisWidget, remoteView);
    }


    /**
     * The update is skipped silently if the set, its current model or the app's WeatherConfig is
     * null. It builds a fresh layout and replaces each instance entirely, so every view and click
     * binding must be set here again.
     */
    public void updateWidget(Context context, int nResultID, final WeatherSetModel weatherSetModel) {
        if (weatherSetModel == null) {
            return;
        }
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null) {
            return;
        }
        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (weatherConfig == null) {
            return;
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteView.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
        remoteView.setViewVisibility(R.id.progressbar, View.GONE);

        remoteView.setTextViewText(R.id.tv_location, weatherModel.getCity());
        int weatherIconRes = getWeatherIconRes(weatherModel.getWeatherIconID());
        remoteView.setImageViewResource(R.id.iv_icon, weatherIconRes);

        // Unit 0 selects the plain temperature getters and any other value the Fah getters. If the
        // getter returns a fraction, the int cast truncates toward zero: 21.9 shows as 21° and
        // -3.7 as -3°. Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        if (weatherConfig.getTemperatureUnit() == 0) {
            remoteView.setTextViewText(R.id.tv_temp, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()));
        } else {
            remoteView.setTextViewText(R.id.tv_temp, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()));
        }

        remoteView.setTextViewText(R.id.tv_temp_desc, weatherModel.getWeatherDesc());

        //bind click
        bindClickActions(context, remoteView);

        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        if (weatherDailyModel != null) {
            List<WeatherDailyModel.WeatherDailyInfo> weatherDailyInfoList = weatherDailyModel.getWeathers();
            if (weatherDailyInfoList != null && !weatherDailyInfoList.isEmpty()) {

                // Clears earlier day rows before adding new ones; without this, rows would pile up
                // from update to update.
                remoteView.removeAllViews(R.id.ly_container);
                // Entry 0 only fills the header's max/min text, so at most five rows are added.
                // With eight entries, dailySize is 6, giving the header plus rows for entries 1 to
                // 5; with one entry the header is set and the container stays empty.
                int dailySize = Math.min(6, weatherDailyInfoList.size());
                for (int i = 0; i < dailySize; i++) {
                    WeatherDailyModel.WeatherDailyInfo dailyInfo = weatherDailyInfoList.get(i);
                    if (i == 0) {
                        if (weatherConfig.getTemperatureUnit() == 0) {
                            remoteView.setTextViewText(R.id.tv_temp_max_min,
                                    String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));

                        } else {
                            remoteView.setTextViewText(R.id.tv_temp_max_min,
                                    String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));

                        }
                    } else {

                        RemoteViews itemRemoteView = new RemoteViews(context.getPackageName(), R.layout.item_widget);

                        // The weekday label is formatted with the entry's own time zone model, not
                        // the device zone.
                        itemRemoteView.setTextViewText(R.id.tv_week, DateFormatter.formatWeekDay(dailyInfo.getDt(), dailyInfo.getTimeZoneModel()));
                        itemRemoteView.setImageViewResource(R.id.iv_daily_icon, getWeatherIconRes(dailyInfo.getWeatherIconID()));

                        if (weatherConfig.getTemperatureUnit() == 0) {
                            itemRemoteView.setTextViewText(R.id.tv_daily_temp,
                                    String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
                        } else {
                            itemRemoteView.setTextViewText(R.id.tv_daily_temp,
                                    String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
                        }

                        remoteView.addView(R.id.ly_container, itemRemoteView);
                    }
                }
            }
        }

        // This full update sets no time image, so the service is asked right after it to refresh
        // the time.
        AppWidgetManager.getInstance(context).updateAppWidget(thisWidget, remoteView);

        WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REFRESH_TIME);


    }


    /**
     * Maps the model's icon id to a drawable. Ids 1 to 19 have explicit cases, and several share
     * an image: 2 to 5 all give fewclouds, so id 3 gives fewclouds. Any other id, including 0 or a
     * negative one, keeps the default clear image.
     */
    public int getWeatherIconRes(int weatherIconId) {
        int resID = R.mipmap.clear;
        switch (weatherIconId) {
            case 1:
                resID = R.mipmap.nt_clear;
                break;
            case 2:
                resID = R.mipmap.fewclouds;
                break;
            case 3:
                resID = R.mipmap.fewclouds;
                break;
            case 4:
                resID = R.mipmap.fewclouds;
                break;
            case 5:
                resID = R.mipmap.fewclouds;
                break;
            case 6:
                resID = R.mipmap.clouds;
                break;
            case 7:
                resID = R.mipmap.clouds;
                break;
            case 8:
                resID = R.mipmap.fog;
                break;
            case 9:
                resID = R.mipmap.fog;
                break;
            case 10:
                resID = R.mipmap.fog;
                break;
            case 11:
                resID = R.mipmap.rain;
                break;
            case 12:
                resID = R.mipmap.rain;
                break;
            case 13:
                resID = R.mipmap.rain;
                break;
            case 14:
                resID = R.mipmap.rain;
                break;
            case 15:
                resID = R.mipmap.snow;
                break;
            case 16:
                resID = R.mipmap.tstorms;
                break;
            case 17:
                resID = R.mipmap.sleet;
                break;
            case 18:
                resID = R.mipmap.snow;
                break;
            case 19:
                resID = R.mipmap.rain;
                break;
            default:
                break;
        }

        return resID;
    }


    /**
     * The logo and background bindings create an Intent with the same component and action.
     * PendingIntent matching ignores the request code only when it is equal, and here both use 0,
     * so both views share one PendingIntent.
     */
    public void bindLogoClick(Context context, RemoteViews remoteView) {

        remoteView.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras. Because
            // the actions differ, the widget-click, setting and refresh intents stay separate even
            // though all use request code 0.
            PendingIntent clickPendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context,
                            WeatherClientService.class).setAction("com.brinedor.weather.widget.electron.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.iv_setting, clickPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike bindLogoClick, an exception from PendingIntent creation is not caught here and
     * reaches the caller.
     */
    public void bindSettingClick(Context context, RemoteViews remoteView) {
        remoteView.setImageViewResource(R.id.iv_setting, R.mipmap.icon_setting);

        PendingIntent clickPendingIntent = PendingIntent.getService(context, 0,
                new Intent(context,
                        WeatherClientService.class).setAction("com.brinedor.weather.widget.electron.CLICK_SETTING"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.iv_setting, clickPendingIntent);
    }

    /**
     * Same binding as bindBackgroundClick, but a failure to create the PendingIntent is printed
     * and the views are left without a click handler.
     */
    public void bindBackgroundClickSafe(Context context, RemoteViews remoteView) {
        try {
            PendingIntent clickPendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context,
                            WeatherClientService.class).setAction("com.brinedor.weather.widget.electron.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.re_backgroud, clickPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindBackgroundClick(Context context, RemoteViews remoteView) {
        PendingIntent clickPendingIntent = PendingIntent.getService(context, 0,
                new Intent(context,
                        WeatherClientService.class).setAction("com.brinedor.weather.widget.electron.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.re_backgroud, clickPendingIntent);
    }


    /**
     * Every binding goes on the passed-in views, which the caller pushes.
     */
    private void bindClickActions(final Context context,
                                  RemoteViews remoteView) {
        //根据主应用是否安装绑定设置按钮
        if (!AppUtils.isMainAppInstalled(context)) {
            bindLogoClick(context, remoteView);
        } else {
            bindSettingClick(context, remoteView);
        }
        //根据主应用是否安装绑定背景点击
        if (!AppUtils.isMainAppInstalled(context)) {
            bindBackgroundClickSafe(context, remoteView);
        } else {
            bindBackgroundClick(context, remoteView);
        }

        //点击刷新

        Intent intent = new Intent(context, WeatherClientService.class);
        intent.setAction("com.brinedor.weather.widget.electron.CLICK_REFRESH");
        // The refresh button opens the service with the same action string that onReceive handles,
        // not this receiver directly.
        PendingIntent refreshIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteView.setOnClickPendingIntent(R.id.iv_refresh, refreshIntent);

    }

    public static boolean updateTimeBitmap(Context context) {
        // Returns false without drawing when there is no context, the widget is not enabled, or
        // time updates are turned off. The return value tells the caller whether a clock image was
        // pushed.
        if (context == null || !AppConfig.isWidgetEnabled(WidgetProvider.class)) {
            return false;
        }
        if (!AppUtils.isTimeUpdateEnabled(context)) {
            return false;
        }

        try {
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

            // The current time is drawn as HH:mm into a bitmap at 56dp in the digital typeface.
            // Drawing text into a bitmap is how the custom font reaches the widget, since
            // RemoteViews text views can't take one.
            Bitmap timeBitmap = BitmapRenderer.createTextBitmap(context, DateFormatter.format(System.currentTimeMillis(), "HH:mm"), FontCache.getDigitalTypeface(), AppUtils.dp2px(context, 56.0F), ContextCompat.getColor(context, R.color.text_color));
            remoteView.setImageViewBitmap(R.id.img_time, timeBitmap);
            // A partial update changes only the clock image and keeps the weather already shown.
            partiallyUpdate(context, thisWidget, remoteView);

            return true;

        } catch (Exception e) {
            // Any failure while rendering or pushing is printed, and the method falls through to
            // return false.
            e.printStackTrace();
        }
        return false;
    }


}
