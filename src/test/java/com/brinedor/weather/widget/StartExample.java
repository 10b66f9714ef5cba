/*
 * Runs the program end to end in Robolectric and prints what a user would see. It first sets up
 * the host, either installing the main app with a remote service built here or making that service
 * unbindable. It then runs the splash activity, builds the screen the splash started and prints
 * that screen's texts. Next it places one large and one small widget, delivers the queued start
 * requests to WeatherClientService, waits for the background loads and prints both widgets' texts.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.activity.SplashActivity;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.receiver.WidgetSmallProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example, run by the README's start command and not by the test run: the program in
 * its host, Robolectric, doing only the host's part, and printing what a user would see.
 * -Dstart.mainApp=false starts it without the main weather app (weather from the API stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.WidgetHost.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // The property defaults to true, so only an explicit -Dstart.mainApp=false takes the path
        // without the main app.
        boolean mainApp = Boolean.parseBoolean(System.getProperty("start.mainApp", "true"));
        if (mainApp) {
            // The remote service gets a Celsius config and the weather parsed from the stubs/api
            // weather file.
            Host.installMainApp(new WeatherRemoteService(new WeatherConfig(0), 0, Host.weather(Host.stubApi("weather"))));
        } else {
            Host.mainAppMissing();
        }
        System.out.println("== Main weather app installed: " + mainApp);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper clock by 1.5 s before asking which activity the splash has
        // started.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        settle(2000);
        System.out.println("== Screen: " + screenClass.getSimpleName());
        System.out.println(String.join("\n", texts(screen.getWindow().getDecorView())));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        int large = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        int small = widgets.createWidget(WidgetSmallProvider.class, R.layout.weather_widget_small);
        // Android delivers the start requests to the service.
        ServiceController<WeatherClientService> service = Robolectric.buildService(WeatherClientService.class).create();
        // Drains every queued startService intent but delivers only those aimed at
        // WeatherClientService; the others are dropped.
        for (Intent start; (start = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            if (WeatherClientService.class.getName().equals(start.getComponent().getClassName())) {
                service.withIntent(start).startCommand(0, 0);
            }
        }
        // A longer wait, so the loads on the I/O pool can finish and push their updates to both
        // widgets.
        settle(3000);
        System.out.println("== Large widget\n" + String.join(" | ", texts(widgets.getViewFor(large))));
        System.out.println("== Small widget\n" + String.join(" | ", texts(widgets.getViewFor(small))));
    }

    /** Lets the main looper and the background loads run for a while. */
    private static void settle(long millis) throws InterruptedException {
        // A wall-clock loop: the sleeps let Schedulers.io() threads run, and each idle executes
        // whatever those threads posted to the main looper.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the visible TextViews, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped, so blank fields add no separators to the printed lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first with children in index order, which yields the layout order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
