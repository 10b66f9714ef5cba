package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.PrefUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import rx.Observable;

/**
 * The weather data layer used when the main weather app is missing: it reads the weather API
 * (the preference "api_url", else the string resource api_url) and keeps the last weather read.
 */
public class WeatherDataHolder {
    private static WeatherDataHolder instance;

    private final Context context;
    private final Gson gson = new Gson();
    private volatile WeatherSetModel weatherSetModel;

    private WeatherDataHolder(Context context) {
        this.context = context;
    }

    /**
     * One holder for the application.
     */
    public static synchronized WeatherDataHolder getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new WeatherDataHolder(application);
        }
        return instance;
    }

    /**
     * GET &lt;api&gt;/widgets: the widgets on offer.
     */
    public Observable<List<WidgetsBean>> getWidgets() {
        return Observable.fromCallable(() -> get("widgets", new TypeToken<List<WidgetsBean>>() {
        }.getType()));
    }

    /**
     * GET &lt;api&gt;/weather; the result is kept for getWeatherSetModel. Temperatures come in °C
     * whatever the config's unit: the widgets convert them. A failed read ends without a value,
     * since the one caller has no error path: what was kept and drawn stays.
     */
    public Observable<WeatherSetModel> loadWeather(WeatherConfig weatherConfig) {
        return Observable.fromCallable(() -> {
            WeatherSetModel model = get("weather", WeatherSetModel.class);
            weatherSetModel = model;
            return model;
        }).onErrorResumeNext(Observable.empty());
    }

    /**
     * The weather last loaded, or null before any.
     */
    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    private <T> T get(String path, Type type) throws IOException {
        String api = PrefUtils.getString(context, "api_url", context.getString(R.string.api_url));
        HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + path + ": HTTP " + connection.getResponseCode());
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return gson.fromJson(reader, type);
            }
        } finally {
            connection.disconnect();
        }
    }
}
