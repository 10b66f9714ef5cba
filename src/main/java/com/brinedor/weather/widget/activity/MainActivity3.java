/*
 * Shows a full-screen introduction to the main weather app; SplashActivity opens it when that app
 * is not installed. A tap anywhere on the root view goes through MainActivity3ClickListener to
 * openGooglePlay, which logs analytics events and opens the store entry.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.Analytics;
import com.brinedor.weather.widget.util.AppUtils;

public class MainActivity3 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main3);

        Analytics.logEvent("进入天气介绍界面");
        Analytics.logCategoryEvent("引导", "引导比例", "进入天气介绍界面");
        // Add click action
        findViewById(R.id.view_root).setOnClickListener(MainActivity3ClickListener.create(this));
    }

    /**
     * Package-private so the click listener in this package can call it. Unlike MainActivity,
     * exceptions from opening the store are not caught here.
     */
    final void openGooglePlay(View view) {
        Analytics.logCategoryEvent("引导", "引导比例", "2点击天气介绍界面google play");
        Analytics.logEvent("跳到googleplay");
        String marketLinkPrefix = "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DPlugin_";
        AppUtils.openMarketUri(this, marketLinkPrefix + "electron");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.hold, R.anim.anim);
    }
}
