package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts WeatherClientService in the foreground: both services take the foreground under one
 * notification id, then this one leaves it, taking the notification along, and stops.
 */
public class ForegroundService extends Service {
    private static WeatherClientService clientService;

    public static void setClientService(WeatherClientService service) {
        clientService = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification();
        if (clientService != null) {
            clientService.startForeground(WeatherClientService.FOREGROUND_NOTIFICATION_ID, notification);
            clientService = null;
        }
        startForeground(WeatherClientService.FOREGROUND_NOTIFICATION_ID, notification);
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
