/*
 * Stand-in for the main weather app's remote service (package com.brinedor.temperature.weather),
 * another program that can't be had here. It is not the real service: it keeps the clients that
 * joined and their listeners, answers with the config, support version and weather it was given,
 * and tells the listeners of a config change. The host (tests, the start example) hands it to
 * bindService for the main app's component.
 */
package com.brinedor.weather.appwidget;

import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WeatherRemoteService extends IWeatherProviderService.Stub {
    private final Map<IBinder, String> clients = new HashMap<>();
    private final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    private final int supportMiniVersion;
    private final WeatherSetModel weather;
    private WeatherConfig config;

    public WeatherRemoteService(WeatherConfig config, int supportMiniVersion, WeatherSetModel weather) {
        this.config = config;
        this.supportMiniVersion = supportMiniVersion;
        this.weather = weather;
    }

    @Override
    public synchronized void join(IBinder token, String packageName, int flags) {
        clients.put(token, packageName);
    }

    @Override
    public synchronized void leave(IBinder token) {
        clients.remove(token);
        listeners.remove(token);
    }

    @Override
    public synchronized void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        if (clients.containsKey(token)) {
            listeners.put(token, listener);
        }
    }

    @Override
    public synchronized void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        listeners.remove(token);
    }

    @Override
    public synchronized WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    /**
     * Sends the weather to the listener of the client that asks.
     */
    @Override
    public void requestData(IBinder token) throws RemoteException {
        IWeatherDataListener listener;
        synchronized (this) {
            listener = listeners.get(token);
        }
        if (listener != null && weather != null) {
            listener.onLoadWeatherData(weather);
        }
    }

    /**
     * The user changed a setting in the main app: keeps the new config and tells every listener.
     */
    public void changeConfig(WeatherConfig newConfig, int msgType) throws RemoteException {
        ArrayList<IWeatherDataListener> targets;
        synchronized (this) {
            config = newConfig;
            targets = new ArrayList<>(listeners.values());
        }
        for (IWeatherDataListener listener : targets) {
            listener.onWeatherConfigSettingChanged(newConfig, msgType);
        }
    }
}
