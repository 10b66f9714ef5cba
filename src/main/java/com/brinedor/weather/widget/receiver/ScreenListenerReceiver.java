/*
 * On screen off it asks WeatherClientService to stop its time refresh. On screen on it runs a
 * throttled data refresh, then asks the service to resume its time refresh.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.PrefUtils;

public class ScreenListenerReceiver extends BroadcastReceiver
{
    private static final String TAG = "ScreenListenerReceiver";
    /**
     * 10 × 60,000 = 600,000 ms must pass between screen-on refreshes.
     */
    private static final long minRefreshIntervalMillis = 10 * PeriodicRefreshReceiver.oneMinuteMillis;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction())
        {
            case Intent.ACTION_SCREEN_OFF:
                WeatherClientService.startWithAction(context, WeatherClientService.ACTION_STOP_REFRESH_TIME);
                break;
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REFRESH_TIME);
                break;
        }
    }

    private void refreshOnScreenOn(Context context)
    {
        long lastTimeMillis = PrefUtils.getLong(context, "screen_on", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        // With no stored value, the default 0 lets the first screen-on pass. Example: a stored
        // 1,000,000 and a current 1,300,000 differ by 300,000, which is less than 600,000, so
        // nothing is refreshed.
        if (currentTimeMillis - lastTimeMillis < minRefreshIntervalMillis) {
            return;
        }
        // The time is stored before the work, so the next ten minutes are throttled whichever
        // branch runs.
        PrefUtils.putLong(context, "screen_on", currentTimeMillis);
        boolean installed = AppUtils.isMainAppInstalled(context);
        if (installed) {
            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        } else {
            WidgetProvider.sendAction(context, "com.brinedor.weather.widget.electron.CLICK_REFRESH");
            WidgetProvider.sendAction(context, "com.brinedor.weather.widget.electron.CLICK_REFRESH_SMALL");
        }
    }

}
