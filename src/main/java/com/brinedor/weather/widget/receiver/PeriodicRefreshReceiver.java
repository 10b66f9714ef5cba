/*
 * Schedules and receives a repeating weather refresh alarm. schedulePeriodicRefresh starts an
 * immediate data request, then replaces any existing alarm with an inexact one that repeats every
 * 30 minutes. cancelPeriodicRefresh builds a matching PendingIntent and cancels it. onReceive
 * starts a weather request only for the periodic alarm action, and only while AppConfig reports
 * active and refresh is enabled.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.AppConfig;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.AppUtils;

public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final long pollIntervalMillis = 1000000L;
    public static final int oneSecondMillis = 1000;
    public static final int oneMinuteMillis = 60 * oneSecondMillis;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    public static final int oneHourMillis = 60 * oneMinuteMillis;
    public static final String ACTION_PERIODIC_ALARM = "com.brinedor.weather.widget.electron.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppConfig.isActive() || !AppUtils.isRefreshEnabled(context)) {
            return;
        }

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PERIODIC_ALARM:
                WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
                break;
        }
    }

    public static void schedulePeriodicRefresh(Context context) {
        if (!AppConfig.isActive()) {
            return;
        }

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WeatherClientService.startWithAction(context, WeatherClientService.ACTION_REQUEST_WEATHER_DATA);
        // poll the weather every 30 minutes
        Intent timeIntent = new Intent(context, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM);
        // Request code 0, the service component and this action identify the PendingIntent;
        // cancelPeriodicRefresh builds the same three, so it matches.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, timeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first keeps a single alarm when this runs again, as it does on each install
        // and on throttled screen-on.
        alarms.cancel(pendingIntent);
        // The 30L keeps the product in long arithmetic: 30 × 60,000 = 1,800,000 ms for both the
        // first delay and the interval. ELAPSED_REALTIME_WAKEUP counts from boot and wakes the
        // device. Being inexact, the firings may drift.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30L*oneMinuteMillis, 30L*oneMinuteMillis, pendingIntent);
    }

    public static void cancelPeriodicRefresh(Context context) {
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WeatherClientService.class).setAction(ACTION_PERIODIC_ALARM);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(pendingIntent);
    }

}
