package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/** What the main weather app tells a joined client. */
interface IWeatherDataListener {
    void onLoadedData(int code, String data);
    void onWeatherConfigSettingChanged(in WeatherConfig config, int msgType);
    void onLoadWeatherPager(in WeatherPager pager);
    void onLoadWeatherData(in WeatherSetModel weatherSet);
    void onRequestError(int code);
}
