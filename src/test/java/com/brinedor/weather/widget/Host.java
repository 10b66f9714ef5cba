package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part, for the tests and the start example: what Android, the launcher and the main
 * weather app's installation do around this program.
 */
public final class Host {
    public static final String MAIN_APP = "com.brinedor.temperature.weather";
    public static final ComponentName REMOTE_SERVICE =
            new ComponentName(MAIN_APP, "com.brinedor.weather.appwidget.WeatherRemoteService");

    /**
     * Robolectric does not shadow updateAppWidget(ComponentName, RemoteViews), the form every
     * full widget update here uses, nor partiallyUpdateAppWidget: like a launcher, apply the views
     * to each placed widget.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /** A partial update applies on top of what each widget shows. */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                views.reapply(app(), getViewFor(id));
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the main weather app with a launcher activity; bindService to its remote service
     * gets the given binder.
     */
    public static void installMainApp(IBinder remoteService) {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(app()).setComponentNameAndServiceForBindService(REMOTE_SERVICE, remoteService);
    }

    /**
     * Without the main weather app, binding its remote service fails, as on a device.
     */
    public static void mainAppMissing() {
        shadowOf(app()).declareComponentUnbindable(REMOTE_SERVICE);
    }

    /**
     * Serves the weather API's two answers from this machine and points api_url at them.
     */
    public static HttpServer serveApi(String weather, String widgets) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[][] routes = {{"/weather", weather}, {"/widgets", widgets}};
        for (String[] route : routes) {
            server.createContext(route[0], exchange -> {
                byte[] body = route[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        return server;
    }

    /**
     * A file of the API stand-in, stubs/api.
     */
    public static String stubApi(String name) throws IOException {
        return Files.readString(Path.of("stubs/api", name));
    }

    public static WeatherSetModel weather(String json) {
        return new Gson().fromJson(json, WeatherSetModel.class);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Lets the main looper run until the condition holds: results of Schedulers.io() come late.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached in 5 s");
        }
    }
}
