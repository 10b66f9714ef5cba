package com.brinedor.weather.widget.service;

import android.os.Handler;
import android.os.Message;

/**
 * Routes refreshHandler's clock ticks to the service. It keeps a strong reference to the service.
 */
final class RefreshCallback implements Handler.Callback {
    private final WeatherClientService service;

    private RefreshCallback(WeatherClientService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return service.onRefreshMessage(msg);
    }

    public static Handler.Callback create(WeatherClientService service) {
        return new RefreshCallback(service);
    }
}
