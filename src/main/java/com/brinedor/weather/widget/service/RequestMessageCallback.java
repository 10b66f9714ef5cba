/*
 * Adapts a Handler callback to WeatherClientService: each message delivered to a Handler built
 * with it goes to onRequestMessage, and that method's boolean is handed back to the Handler
 * unchanged.
 */
package com.brinedor.weather.widget.service;

import android.os.Handler;
import android.os.Message;

final class RequestMessageCallback implements Handler.Callback{
    private final WeatherClientService service;

    private RequestMessageCallback(WeatherClientService service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return service.onRequestMessage(msg);
    }

    public static Handler.Callback create(WeatherClientService service) {
        return new RequestMessageCallback(service);
    }
}
