package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.service.IWeatherDataListener;

/** The main weather app's remote service, bound by WeatherClientService. */
interface IWeatherProviderService {
    void join(IBinder token, String packageName, int flags);
    void leave(IBinder token);
    void registerWeatherDataListener(IBinder token, IWeatherDataListener listener);
    void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener);
    WeatherConfig requestWeatherConfig();
    int getSupportMiniVersion();
    void requestData(IBinder token);
}
