package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {
    private static App instance;

    /**
     * Identifies this process to the main weather app's remote service.
     */
    private final IBinder clientToken = new Binder();
    /**
     * Celsius until the main weather app sends its config, so that widgets draw without it.
     */
    private WeatherConfig weatherConfig = new WeatherConfig(0);
    /**
     * The lowest version of this app that the main weather app serves; 0 until it has told.
     */
    private int supportMiniVersion;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public IBinder getClientToken() {
        return clientToken;
    }

    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }
}
