/*
 * Shows a splash layout, then after a 1500 ms delay opens MainActivity when the main app is
 * installed, or MainActivity3 when it is not, and finishes itself.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppUtils;

public class SplashActivity extends Activity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        scheduleNavigation();
    }

    public void launchMainActivity() {
        try {
            Intent mainIntent = AppUtils.isMainAppInstalled(this.getApplication())?
                new Intent(this, MainActivity.class) :
                new Intent(this, MainActivity3.class);
            // finish removes the splash from the back stack, so pressing back on the next screen
            // does not return here. If anything throws, the exception is printed and the splash
            // stays open.
            startActivity(mainIntent);
            overridePendingTransition(R.anim.hold, R.anim.hold);
            finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void scheduleNavigation() {
        handler.postDelayed(() -> launchMainActivity(), 1500L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the delay opens no next screen.
        handler.removeCallbacksAndMessages(null);
    }

}
