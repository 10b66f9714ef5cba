/*
 * Robolectric tests of WeatherClientService, the hub between the main app, the stub API and the
 * widgets. The main app is stood in for by a WeatherRemoteService binder given to
 * Host.installMainApp; it pushes weather and configuration changes and counts requests. The stub
 * API serves the same weather with Lisbon replaced by Porto, so "Porto" on a widget shows data
 * came from the API, and "Lisbon" shows it came from the main app. Other tests cover parcelling
 * the weather, the click commands, screen on/off handling and going to the foreground.
 */
package com.brinedor.weather.widget.service;

import static com.brinedor.weather.widget.Host.app;
import static com.brinedor.weather.widget.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.Host;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.receiver.WidgetSmallProvider;
import com.brinedor.weather.widget.util.PrefUtils;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.WidgetHost.class)
public class ServiceTest {
    private static final String P = "com.brinedor.weather.widget.electron.";
    private ShadowAppWidgetManager widgets;
    private HttpServer api;

    @Before
    public void setUp() throws Exception {
        widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // The city swap lets assertions tell API data from main-app data.
        api = Host.serveApi(Host.stubApi("weather").replace("Lisbon", "Porto"), Host.stubApi("widgets"));
    }

    @After
    public void stopApi() {
        api.stop(0);
    }

    /**
     * Idles after onCreate so the binding to the main app and any first request have finished
     * before the test goes on.
     */
    private static ServiceController<WeatherClientService> startService() {
        ServiceController<WeatherClientService> service = Robolectric.buildService(WeatherClientService.class).create();
        Host.idle();
        return service;
    }

    /**
     * Every command reuses start id 1; the tests only look at the started activities, services and
     * widget views that result.
     */
    private static void command(ServiceController<WeatherClientService> service, String action) {
        service.withIntent(new Intent(action)).startCommand(0, 1);
        Host.idle();
    }

    @Test
    public void weatherFromTheMainAppReachesBothWidgetsAndFollowsItsUnit() throws Exception {
        // Not local, as across processes: every call goes through the AIDL proxy and a Parcel.
        WeatherRemoteService remote = new WeatherRemoteService(new WeatherConfig(1), 1, Host.weather(Host.stubApi("weather"))) {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null makes the binder act as a remote one, so the service gets a proxy
                // instead of this object.
                return null;
            }
        };
        Host.installMainApp(remote);
        int large = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        int small = widgets.createWidget(WidgetSmallProvider.class, R.layout.weather_widget_small);
        startService();
        // The service reads back the version 1 that the remote was built with and stores it in
        // App.
        assertEquals(1, App.getInstance().getSupportMiniVersion());
        // The remote's unit 1 gives Fahrenheit: 65.48 → 65°, and the daily values give 68°/53°.
        assertEquals("Lisbon 65° 68°/53°", text(widgets.getViewFor(large), R.id.tv_location) + " "
                + text(widgets.getViewFor(large), R.id.tv_temp) + " " + text(widgets.getViewFor(large), R.id.tv_temp_max_min));
        assertEquals("65°", text(widgets.getViewFor(small), R.id.tv_temp));

        // Type 0 with unit 0 redraws the same cached weather in Celsius (18°) on both widgets.
        remote.changeConfig(new WeatherConfig(0), 0);
        Host.idle();
        assertEquals("18°", text(widgets.getViewFor(large), R.id.tv_temp));
        assertEquals("18°", text(widgets.getViewFor(small), R.id.tv_temp));
    }

    @Test
    public void configChangeType0ResendsTheCacheOrAsksType2ReloadsOtherTypesAreIgnored() throws Exception {
        // An array so the anonymous override can increment the count; requestData is counted, then
        // passed through.
        int[] requests = {0};
        WeatherRemoteService remote = new WeatherRemoteService(new WeatherConfig(0), 0, null) {
            @Override
            public void requestData(IBinder token) throws RemoteException {
                requests[0]++;
                super.requestData(token);
            }
        };
        Host.installMainApp(remote);
        int large = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        startService();
        // The remote starts with no weather, so the service asks once on start, and a type-0
        // change asks again because there is nothing cached to resend.
        assertEquals(1, requests[0]);
        remote.changeConfig(new WeatherConfig(0), 0);
        Host.idle();
        assertEquals(2, requests[0]);

        remote.changeConfig(new WeatherConfig(0), 2);
        // Type 2 makes the service reload from the API, which shows Porto, and it also asks the
        // remote once more: three requests.
        Host.idleUntil(() -> "Porto".equals(text(widgets.getViewFor(large), R.id.tv_location)));
        assertEquals(3, requests[0]);

        // A weather cache now exists, so type 0 resends it in Fahrenheit (65°) without a new
        // request.
        remote.changeConfig(new WeatherConfig(1), 0);
        Host.idle();
        assertEquals("65°", text(widgets.getViewFor(large), R.id.tv_temp));
        assertEquals(3, requests[0]);

        // Type 7 is ignored: the unit stays 1 and the count stays 3.
        remote.changeConfig(new WeatherConfig(0), 7);
        Host.idle();
        assertEquals(1, App.getInstance().getWeatherConfig().getTemperatureUnit());
        assertEquals(3, requests[0]);
    }

    @Test
    public void withoutTheMainAppWeatherComesFromTheApiIsKeptForNewWidgetsAndOutlivesAFailedRead() throws Exception {
        Host.mainAppMissing();
        int large = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        ServiceController<WeatherClientService> service = startService();
        command(service, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        Host.idleUntil(() -> "Porto".equals(text(widgets.getViewFor(large), R.id.tv_location)));
        // A widget placed after the fetch is drawn at once from the kept weather, without a new
        // request.
        int small = widgets.createWidget(WidgetSmallProvider.class, R.layout.weather_widget_small);
        assertEquals("Porto 18°", text(widgets.getViewFor(small), R.id.tv_location) + " " + text(widgets.getViewFor(small), R.id.tv_temp));

        // The API can't be reached; the read runs at once, so its end reaches the main looper now.
        api.stop(0);
        // Collects any uncaught error on the test thread instead of letting it end the run; the
        // list must stay empty.
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        // Runs the IO work on the calling thread so the failing read completes inside command().
        // The hook and the handler are reset in finally so later tests are unaffected.
        RxJavaHooks.setOnIOScheduler(io -> Schedulers.immediate());
        try {
            command(service, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        } finally {
            RxJavaHooks.reset();
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), crashes);
        // The failed read leaves the last good weather on the widget.
        assertEquals("Porto 18°", text(widgets.getViewFor(large), R.id.tv_location) + " " + text(widgets.getViewFor(large), R.id.tv_temp));
    }

    @Test
    public void weatherSurvivesTheIntentExtraParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("INTENT_KEY_DATA", Host.weather(Host.stubApi("weather"))).writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading it back.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the custom WeatherSetModel extra could not be read back.
        received.setExtrasClassLoader(WeatherSetModel.class.getClassLoader());
        WeatherSetModel weather = received.getParcelableExtra("INTENT_KEY_DATA");
        assertEquals("Lisbon Few clouds 2", weather.getWeatherModel().getCity() + " " + weather.getWeatherModel().getWeatherDesc()
                + " " + weather.getWeatherModel().getWeatherIconID());
        assertEquals(65.48, weather.getWeatherModel().getCurrentTempFah(), 1e-9);
        List<WeatherDailyModel.WeatherDailyInfo> days = weather.getDailyModel().getWeathers();
        assertEquals(7, days.size());
        assertEquals(1797595200L, days.get(1).getDt());
        // A delta of 0 requires the double to come back bit-for-bit after the round trip.
        assertEquals(18.9, days.get(1).getTempMax(), 0);
        assertEquals(11, days.get(1).getWeatherIconID());
        assertEquals("Europe/Lisbon", days.get(1).getTimeZoneModel().getTimeZoneId());
    }

    @Test
    public void widgetClickOpensTheMainAppOrItsMarketPageAndSettingsOnlyWithIt() {
        // A remote with no weather is enough here; only the presence of the main app matters.
        Host.installMainApp(new WeatherRemoteService(new WeatherConfig(0), 0, null));
        ServiceController<WeatherClientService> service = startService();
        command(service, P + "CLICK_WIDGET");
        assertEquals(Host.MAIN_APP, shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        command(service, P + "CLICK_SETTING");
        // Settings open a fixed activity inside the main app, named as spelled there.
        assertEquals(new ComponentName(Host.MAIN_APP, "com.brinedor.weather.view.acitivity.OtherSettingActivity"),
                shadowOf(app()).getNextStartedActivity().getComponent());

        shadowOf(app().getPackageManager()).deletePackage(Host.MAIN_APP);
        // Once the app is gone, CLICK_SETTING starts nothing and CLICK_WIDGET opens the store page
        // with the "mosaic" referrer.
        command(service, P + "CLICK_SETTING");
        assertNull(shadowOf(app()).getNextStartedActivity());
        command(service, P + "CLICK_WIDGET");
        assertEquals("market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DPlugin_mosaic",
                shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void screenOffStopsTheClockAndScreenOnRefreshesAtMostEveryTenMinutes() {
        Host.mainAppMissing();
        startService();
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        // Screen off stops the per-second clock through the STOP_REFRESH_TIME service action.
        assertEquals(WeatherClientService.ACTION_STOP_REFRESH_TIME, shadowOf(app()).getNextStartedService().getAction());

        // Time since the last stored screen-on. Case 0 stores nothing and refreshes, 9 min does
        // not and 10 min does, so the limit is 10 min inclusive. Every screen-on still restarts
        // the clock.
        long[] sinceLast = {0, 9 * 60_000L, 10 * 60_000L};
        boolean[] refreshed = {true, false, true};
        for (int i = 0; i < sinceLast.length; i++) {
            if (i > 0) {
                PrefUtils.putLong(app(), "screen_on", System.currentTimeMillis() - sinceLast[i]);
            }
            // Clearing broadcasts each round means only this screen-on's refresh broadcast is
            // counted.
            shadowOf(app()).clearBroadcastIntents();
            app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            Host.idle();
            assertEquals(WeatherClientService.ACTION_REFRESH_TIME, shadowOf(app()).getNextStartedService().getAction());
            assertEquals("case " + i, refreshed[i], shadowOf(app()).getBroadcastIntents().stream()
                    .anyMatch(intent -> (P + "CLICK_REFRESH_SMALL").equals(intent.getAction())));
        }

        // With the main app and a placed widget, a due screen-on requests weather from the service
        // instead of broadcasting a small-widget refresh.
        Host.installMainApp(null);
        widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        PrefUtils.putLong(app(), "screen_on", 0);
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertEquals(WeatherClientService.ACTION_REQUEST_WEATHER_DATA, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void serviceGoesToTheForegroundThroughForegroundService() {
        Host.mainAppMissing();
        WeatherClientService client = Robolectric.buildService(WeatherClientService.class).create().get();
        Intent started = shadowOf(app()).getNextStartedService();
        // Creating the client starts ForegroundService as a helper. Running it puts the client in
        // the foreground with notification id 2, after which the helper leaves the foreground and
        // stops itself.
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        ForegroundService foreground = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        assertEquals(2, shadowOf(client).getLastForegroundNotificationId());
        assertTrue(shadowOf(foreground).isForegroundStopped());
        assertTrue(shadowOf(foreground).isStoppedBySelf());
    }
}
