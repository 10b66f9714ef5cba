/*
 * Static helpers that check the device and the main weather app before the widget acts.
 * isMainAppAvailable builds on isMainAppInstalled and then compares this app's own version code
 * with the minimum version kept in App. The network check and the screen check decide whether
 * weather is refreshed and whether the clock is drawn.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;

import com.brinedor.weather.widget.App;

public class AppUtils {
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line means the package is installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainAppInstalled(Context context) {
        return isAppInstalled(context, MAIN_APP_PACKAGE);
    }

    /**
     * The main weather app is installed and serves this app's version.
     */
    public static boolean isMainAppAvailable(Context context) {
        if (!isMainAppInstalled(context)) {
            return false;
        }
        try {
            // This is the version code of this app itself, looked up by its own package name, not
            // the main app's.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // App holds 0 until the main app reports its minimum, so until then any installed
            // version passes.
            return versionCode >= App.getInstance().getSupportMiniVersion();
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openMarketUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK is needed when the context is not an activity, such as the application, and the
        // activity is started from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Weather is refreshed only while a network is connected.
     */
    public static boolean isRefreshEnabled(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected, so no refresh happens.
        return network != null && network.isConnected();
    }

    /**
     * The clock is drawn only while the screen is on.
     */
    public static boolean isTimeUpdateEnabled(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
        // is 4.5, plus 0.5 is 5.0, so the result is 5 px rather than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
