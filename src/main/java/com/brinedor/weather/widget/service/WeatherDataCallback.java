/*
 * Forwards each WeatherSetModel emitted by the local weather load to
 * WeatherClientService.broadcastWeather, which caches non-null results and rebroadcasts them to
 * receivers.
 */
package com.brinedor.weather.widget.service;

import com.brinedor.weather.ipc.data.WeatherSetModel;

import rx.functions.Action1;

final class WeatherDataCallback implements Action1<WeatherSetModel> {
    private final WeatherClientService service;

    private WeatherDataCallback(WeatherClientService service) {
        this.service = service;
    }

    @Override public void call(WeatherSetModel weatherSetModel) {
        service.broadcastWeather(weatherSetModel);
    }

    public static Action1<WeatherSetModel> create(WeatherClientService service) {
        return new WeatherDataCallback(service);
    }
}
