/*
 * Robolectric tests for the app's screens: the splash screen's timed routing, the main screen's
 * download or activated state and its widget gallery, the intro screen and the market links they
 * open. A stub API server serving the weather and widgets responses is started before each test
 * and stopped after it. Each test drives an activity through Robolectric, clicks a view, then
 * reads the shadow's next started activity intent. Whether the main app is present is switched
 * with Host.installMainApp, which stays in effect for the rest of that test.
 */
package com.brinedor.weather.widget.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.widget.Host;
import com.brinedor.weather.widget.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Shared prefix of the store links; the main screen appends "mosaic" and the intro appends
     * "electron" as the referrer suffix.
     */
    private static final String MARKET = "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DPlugin_";
    private HttpServer api;

    @Before
    public void serveApi() throws Exception {
        // The gallery loads its list over the network, so a server must be up before any
        // MainActivity is created.
        api = Host.serveApi(Host.stubApi("weather"), Host.stubApi("widgets"));
    }

    @After
    public void stopApi() {
        api.stop(0);
    }

    /**
     * Idles 1499 ms and expects nothing started, then 1 ms more and expects the splash to be
     * finishing with a launch queued, which pins the delay to exactly 1500 ms. Returns the class
     * name of the launched screen.
     */
    private static String screenAfterSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        ShadowLooper.idleMainLooper(1499, MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensIntroWithoutMainAppAndMainScreenWithIt() {
        // Order matters: the first call runs without the main app and lands on the intro
        // (MainActivity3), and only the second runs after the install.
        assertEquals(MainActivity3.class.getName(), screenAfterSplash());
        Host.installMainApp(null);
        assertEquals(MainActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void mainScreenShowsDownloadStatusAndFollowsInstallBroadcasts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.downloadButton.getVisibility());
        assertEquals(View.GONE, activity.successTextView.getVisibility());
        activity.downloadButton.performClick();
        assertEquals(MARKET + "mosaic", shadowOf(activity).getNextStartedActivity().getDataString());

        // Host.idle runs the queued delivery so the screen's receiver has acted before the
        // asserts. Only the first line of the success text is compared, since the text is split on
        // newlines.
        activity.sendBroadcast(new Intent("com.brinedor.weather.widget.electron.INSTALLED_MAINAPP"));
        Host.idle();
        assertEquals(View.GONE, activity.downloadButton.getVisibility());
        assertEquals("The widget is activated.", activity.successTextView.getText().toString().split("\n")[0]);
        activity.sendBroadcast(new Intent("com.brinedor.weather.widget.electron.REMOVE_MAINAPP"));
        Host.idle();
        assertEquals(View.VISIBLE, activity.downloadTextView.getVisibility());
        assertEquals(View.GONE, activity.successTextView.getVisibility());
    }

    @Test
    public void galleryShowsTheOtherWidgetsAndATapOpensTheMarketPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        // The grid fills asynchronously from the stub API, so the test idles until three items are
        // laid out rather than for a fixed time.
        Host.idleUntil(() -> grid.getChildCount() == 3);
        assertEquals("Glass", ((TextView) grid.getChildAt(0)).getText().toString());
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // Without the main app the first item spans both columns (2) and the next spans one;
        // compare the main-app case below, where the first spans 1.
        assertEquals(2, spans.getSpanSize(0));
        assertEquals(1, spans.getSpanSize(1));
        // A gallery tap opens that widget's store page with no referrer suffix.
        grid.getChildAt(1).performClick();
        assertEquals("market://details?id=com.brinedor.weather.widget.clock",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withMainAppTheActivatedTextShowsAndNoItemSpansTwoColumns() {
        Host.installMainApp(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.successTextView.getVisibility());
        assertEquals(View.GONE, activity.downloadButton.getVisibility());
        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup().getSpanSize(0));
    }

    @Test
    public void filterLeavesOutOnlyThisPackageAndKeepsTheOrder() {
        // Gson reads the single-quoted JSON leniently. The empty object yields a null package, and
        // the filter must keep it. Four entries go in, only the one equal to this app's own
        // package is dropped, leaving b, null, a in input order.
        List<WidgetsBean> widgets = new Gson().fromJson("[{'package':'b'},{'package':'com.brinedor.weather.widget.electron'},{},{'package':'a'}]",
                new TypeToken<List<WidgetsBean>>() {}.getType());
        List<WidgetsBean> kept = MainActivity.filterWidgets(widgets);
        assertEquals(3, kept.size());
        assertEquals("b", kept.get(0).getPackageX());
        assertNull(kept.get(1).getPackageX());
        assertEquals("a", kept.get(2).getPackageX());
    }

    @Test
    public void addWidgetTextOpensWidgetActivity() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.tv_add).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), next.getComponent().getClassName());
        // Starting WidgetActivity from the captured intent checks that the intent is enough to
        // create, start and resume it.
        assertNotNull(Robolectric.buildActivity(WidgetActivity.class, next).setup().get().findViewById(android.R.id.content));
    }

    @Test
    public void introTapOpensTheElectronMarketLink() {
        MainActivity3 activity = Robolectric.setupActivity(MainActivity3.class);
        activity.findViewById(R.id.view_root).performClick();
        assertEquals(MARKET + "electron", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailingMarketLinkIsSwallowedOnTheMainScreenOnly() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity matches a started intent. The main screen's download click must return
        // normally, while the intro's tap lets the exception through.
        shadowOf(Host.app()).checkActivities(true);
        Robolectric.setupActivity(MainActivity.class).downloadButton.performClick();
        View intro = Robolectric.setupActivity(MainActivity3.class).findViewById(R.id.view_root);
        assertThrows(ActivityNotFoundException.class, intro::performClick);
    }
}
