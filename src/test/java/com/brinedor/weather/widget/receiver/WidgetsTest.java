/*
 * Robolectric tests of the home-screen widgets: the large and small providers, the install,
 * periodic-refresh and screen receivers, and the service actions they trigger. Widgets are placed
 * through the shadow AppWidgetManager, with Host.WidgetHost installed as an extra shadow. Weather
 * reaches them as broadcasts carrying a WeatherSetModel extra built from JSON. Tests then read the
 * drawn views, fire the views' click intents and inspect which service action, activity, alarm or
 * icon resulted. The widget and alarm shadows are fetched fresh in setUp for each test.
 */
package com.brinedor.weather.widget.receiver;

import static com.brinedor.weather.widget.Host.app;
import static com.brinedor.weather.widget.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.Host;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.WidgetHost.class)
public class WidgetsTest {
    /**
     * Prefix of the app's own broadcast and service actions; tests append names such as
     * CLICK_WIDGET or ACTION_UPDATE_WEATHER.
     */
    private static final String P = "com.brinedor.weather.widget.electron.";
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // A full update replaces what a widget shows, as when the launcher draws it anew.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Alarm shadow used to read the periodic refresh the provider schedules and to fire its
        // PendingIntent.
        alarms = shadowOf(app().getSystemService(AlarmManager.class));
    }

    /**
     * A null JSON sends a null extra, which lets tests check that a missing payload leaves the
     * widget alone. Idling afterwards lets the receivers finish before the caller reads views.
     */
    private static void send(String action, String weatherJson) {
        app().sendBroadcast(new Intent(action).putExtra("INTENT_KEY_DATA", weatherJson == null ? null : Host.weather(weatherJson)));
        Host.idle();
    }

    /**
     * Clears earlier starts first, because creating a widget already starts the service. Without
     * the clear, getNextStartedService would return that older intent instead of the one this
     * click fired.
     */
    private static String clickedAction(View root, int id) {
        shadowOf(app()).clearStartedServices();
        root.findViewById(id).performClick();
        return shadowOf(app()).getNextStartedService().getAction();
    }

    /**
     * Returns the resource id the settings icon's drawable was loaded from, so tests can tell the
     * main-app icon from the logo.
     */
    private static int iconOf(View root) {
        return shadowOf(((ImageView) root.findViewById(R.id.iv_setting)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void largeWidgetSchedulesDrawsBindsRefreshesAndStops() throws Exception {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Placing the first large widget schedules a repeating alarm every 30 min (30 × 60 × 1000
        // = 1,800,000 ms) and starts a weather request at once.
        assertEquals(30 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertEquals(WeatherClientService.ACTION_REQUEST_WEATHER_DATA, shadowOf(app()).getNextStartedService().getAction());

        send(P + "ACTION_UPDATE_WEATHER", Host.stubApi("weather"));
        View view = widgets.getViewFor(id);
        assertEquals("Lisbon 18° Few clouds 20°/12°", text(view, R.id.tv_location) + " " + text(view, R.id.tv_temp)
                + " " + text(view, R.id.tv_temp_desc) + " " + text(view, R.id.tv_temp_max_min));
        ViewGroup rows = view.findViewById(R.id.ly_container);
        // Day rows start at the second daily entry: row 0 shows "Fri 18°/11°", while the header's
        // 20°/12° comes from the first entry. Five rows run Fri through Tue.
        assertEquals(5, rows.getChildCount());
        assertEquals("Fri 18°/11°", text(rows.getChildAt(0), R.id.tv_week) + " " + text(rows.getChildAt(0), R.id.tv_daily_temp));
        assertEquals("Tue", text(rows.getChildAt(4), R.id.tv_week));
        // Without the main app, both the settings icon and the background send CLICK_WIDGET; only
        // the refresh icon has its own action.
        assertEquals(P + "CLICK_WIDGET", clickedAction(view, R.id.iv_setting));
        assertEquals(P + "CLICK_WIDGET", clickedAction(view, R.id.re_backgroud));
        assertEquals(P + "CLICK_REFRESH", clickedAction(view, R.id.iv_refresh));

        // A refresh shows the progress bar and hides the refresh icon without wiping the last
        // weather. After 5.3 s of real waiting, the icon is expected back.
        send(P + "CLICK_REFRESH", null);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.progressbar).getVisibility());
        assertEquals("Lisbon", text(widgets.getViewFor(id), R.id.tv_location));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh).getVisibility());
        Thread.sleep(5300);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh).getVisibility());

        // Disabling the last large widget must stop WeatherClientService and cancel every
        // scheduled alarm.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app(), WidgetProvider.class)));
        Host.idle();
        assertEquals(WeatherClientService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void smallWidgetDrawsWithoutDayRowsAndRefreshesWithItsOwnAction() throws Exception {
        int id = widgets.createWidget(WidgetSmallProvider.class, R.layout.weather_widget_small);
        send(P + "ACTION_UPDATE_WEATHER", Host.stubApi("weather"));
        View view = widgets.getViewFor(id);
        assertEquals("Lisbon 18° 20°/12°", text(view, R.id.tv_location) + " " + text(view, R.id.tv_temp) + " " + text(view, R.id.tv_temp_max_min));
        // The small layout has no day-row container at all, so findViewById returns null.
        assertNull(view.findViewById(R.id.ly_container));
        assertEquals(P + "CLICK_REFRESH_SMALL", clickedAction(view, R.id.iv_refresh));
        assertEquals(P + "CLICK_WIDGET", clickedAction(view, R.id.iv_setting));
        send(P + "CLICK_REFRESH_SMALL", null);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void temperaturesFollowTheUnitTruncateTowardZeroAndCapTheRowsAtFive() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        // Negative values check the rounding: -0.6 shows as 0°, -3.7 as -3° and -8.2 as -8°, i.e.
        // the fractional part is dropped toward zero. Ten daily entries leave nine after the
        // first, capped to five rows; the second identical send checks a redraw still gives five.
        String day = "{'tempMax':-3.7,'tempMin':-8.2}";
        String tenDays = "{'weatherModel':{'currentTemp':-0.6},'dailyModel':{'weathers':[" + (day + ",").repeat(9) + day + "]}}";
        send(P + "ACTION_UPDATE_WEATHER", tenDays);
        send(P + "ACTION_UPDATE_WEATHER", tenDays);
        View view = widgets.getViewFor(id);
        assertEquals("0° -3°/-8°", text(view, R.id.tv_temp) + " " + text(view, R.id.tv_temp_max_min));
        assertEquals(5, ((ViewGroup) view.findViewById(R.id.ly_container)).getChildCount());

        // Unit 1 is Fahrenheit: -0.6 → 30.92 → 30°, -3.7 → 25.34 → 25°, -8.2 → 17.24 → 17°. A
        // single daily entry feeds the max/min and leaves zero rows.
        App.getInstance().setWeatherConfig(new WeatherConfig(1));
        send(P + "ACTION_UPDATE_WEATHER", "{'weatherModel':{'currentTemp':-0.6},'dailyModel':{'weathers':[" + day + "]}}");
        view = widgets.getViewFor(id);
        assertEquals("30° 25°/17°", text(view, R.id.tv_temp) + " " + text(view, R.id.tv_temp_max_min));
        assertEquals(0, ((ViewGroup) view.findViewById(R.id.ly_container)).getChildCount());

        // A null payload, and then one without a weatherModel, must both leave the current
        // temperature at the last drawn 30°.
        send(P + "ACTION_UPDATE_WEATHER", null);
        send(P + "ACTION_UPDATE_WEATHER", "{'dailyModel':{'weathers':[" + day + "]}}");
        assertEquals("30°", text(widgets.getViewFor(id), R.id.tv_temp));
    }

    @Test
    public void iconIdsMapToTheirGroupsAndAnyOtherIdToClear() {
        int clear = R.mipmap.clear, few = R.mipmap.fewclouds, clouds = R.mipmap.clouds, fog = R.mipmap.fog, rain = R.mipmap.rain, snow = R.mipmap.snow;
        // Expected icon for ids 0 to 20; the loop also checks -1, which must fall back to clear,
        // and checks that both providers map alike.
        int[] expected = {clear, R.mipmap.nt_clear, few, few, few, few, clouds, clouds, fog, fog, fog,
                rain, rain, rain, rain, snow, R.mipmap.tstorms, R.mipmap.sleet, snow, rain, clear};
        for (int iconId = -1; iconId <= 20; iconId++) {
            int want = iconId < 0 ? clear : expected[iconId];
            assertEquals("id " + iconId, want, new WidgetProvider().getWeatherIconRes(iconId));
            assertEquals("id " + iconId, want, new WidgetSmallProvider().getWeatherIconRes(iconId));
        }
    }

    @Test
    public void clockIsDrawnEverySecondWhileTheScreenIsOnUntilStopped() throws Exception {
        int large = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        int small = widgets.createWidget(WidgetSmallProvider.class, R.layout.weather_widget_small);
        send(P + "ACTION_UPDATE_WEATHER", Host.stubApi("weather"));
        // Both widgets get weather first, so the test can later check that a clock redraw keeps
        // the location text.
        Host.mainAppMissing();
        ServiceController<WeatherClientService> service = Robolectric.buildService(WeatherClientService.class).create();
        service.withIntent(new Intent(WeatherClientService.ACTION_REFRESH_TIME)).startCommand(0, 1);
        Object first = ((ImageView) widgets.getViewFor(large).findViewById(R.id.img_time)).getDrawable();
        assertNotNull(first);
        assertNotNull(((ImageView) widgets.getViewFor(small).findViewById(R.id.img_time)).getDrawable());
        // One simulated second later a new drawable instance must be in place, showing the clock
        // is redrawn on the main looper every second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Object second = ((ImageView) widgets.getViewFor(large).findViewById(R.id.img_time)).getDrawable();
        assertNotSame(first, second);
        assertEquals("Lisbon", text(widgets.getViewFor(small), R.id.tv_location));

        // After the stop command, two more seconds pass with the same drawable, so no further
        // ticks run.
        service.withIntent(new Intent(WeatherClientService.ACTION_STOP_REFRESH_TIME)).startCommand(0, 2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertSame(second, ((ImageView) widgets.getViewFor(large).findViewById(R.id.img_time)).getDrawable());

        // With the screen reported as not interactive, a refresh-time command draws nothing.
        shadowOf(app().getSystemService(PowerManager.class)).setIsInteractive(false);
        service.withIntent(new Intent(WeatherClientService.ACTION_REFRESH_TIME)).startCommand(0, 3);
        assertSame(second, ((ImageView) widgets.getViewFor(large).findViewById(R.id.img_time)).getDrawable());
    }

    @Test
    public void installingAndRemovingTheMainAppSwitchIconClicksAndLaunchIt() throws Exception {
        int large = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        int small = widgets.createWidget(WidgetSmallProvider.class, R.layout.weather_widget_small);
        send(P + "ACTION_UPDATE_WEATHER", Host.stubApi("weather"));
        Host.installMainApp(null);
        // Robolectric's manifest receivers match no intent with data: deliver the system's broadcast.
        new InstallationReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Host.MAIN_APP)));
        Host.idle();
        // A fresh install launches the main app, and both widget sizes switch to the settings
        // icon, whose click sends CLICK_SETTING.
        assertEquals(Host.MAIN_APP, shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        for (int id : new int[] {large, small}) {
            assertEquals(R.mipmap.icon_setting, iconOf(widgets.getViewFor(id)));
            assertEquals(P + "CLICK_SETTING", clickedAction(widgets.getViewFor(id), R.id.iv_setting));
        }

        // An update of the main app removes and adds it again, both replacing: nothing changes.
        for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            new InstallationReceiver().onReceive(app(), new Intent(action, Uri.parse("package:" + Host.MAIN_APP)).putExtra(Intent.EXTRA_REPLACING, true));
        }
        Host.idle();
        // Replacing removals and additions neither launch the app nor change the icon.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(R.mipmap.icon_setting, iconOf(widgets.getViewFor(large)));

        // The package is deleted before the removal broadcast, so the receiver finds it really
        // gone. The widgets then go back to the logo and CLICK_WIDGET while keeping the last
        // weather.
        shadowOf(app().getPackageManager()).deletePackage(Host.MAIN_APP);
        new InstallationReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + Host.MAIN_APP)));
        Host.idle();
        for (int id : new int[] {large, small}) {
            assertEquals(R.mipmap.weather_logo, iconOf(widgets.getViewFor(id)));
            assertEquals(P + "CLICK_WIDGET", clickedAction(widgets.getViewFor(id), R.id.iv_setting));
            assertEquals("Lisbon", text(widgets.getViewFor(id), R.id.tv_location));
        }
    }

    @Test
    public void periodicAlarmRequestsWeatherOnlyWithAPlacedWidgetAndANetwork() throws Exception {
        // With no widget placed, the periodic alarm action starts nothing.
        Host.mainAppMissing();
        ServiceController<WeatherClientService> service = Robolectric.buildService(WeatherClientService.class).create();
        Intent alarm = new Intent(app(), WeatherClientService.class).setAction(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM);
        shadowOf(app()).clearStartedServices();
        service.withIntent(alarm).startCommand(0, 1);
        Host.idle();
        assertNull(shadowOf(app()).getNextStartedService());

        widgets.createWidget(WidgetSmallProvider.class, R.layout.weather_widget_small);
        shadowOf(app()).clearStartedServices();
        // Firing the alarm's own PendingIntent checks that it targets the service with the
        // periodic action. That intent is then fed to the service, which now sees a placed widget
        // and requests weather.
        alarms.peekNextScheduledAlarm().operation.send();
        Intent fired = shadowOf(app()).getNextStartedService();
        assertEquals(alarm.getAction(), fired.getAction());
        service.withIntent(fired).startCommand(0, 2);
        Host.idle();
        assertEquals(WeatherClientService.ACTION_REQUEST_WEATHER_DATA, shadowOf(app()).getNextStartedService().getAction());

        // With no active network, the same alarm starts no request.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        service.withIntent(fired).startCommand(0, 3);
        Host.idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void receiversLeaveIntentsWithoutActionOrDataAlone() {
        widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        Host.installMainApp(null);
        shadowOf(app()).clearStartedServices();
        // A null intent, an intent with no action and a package-added intent with no data URI must
        // all be ignored by the receivers, with no service or activity started.
        new PeriodicRefreshReceiver().onReceive(app(), null);
        new PeriodicRefreshReceiver().onReceive(app(), new Intent());
        new ScreenListenerReceiver().onReceive(app(), new Intent());
        new InstallationReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED));
        Host.idle();
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
