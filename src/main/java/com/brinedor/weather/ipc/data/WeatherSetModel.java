package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * One location's weather: the current conditions and the daily forecast. It travels as the
 * INTENT_KEY_DATA extra and over AIDL, and is read from the weather API as JSON.
 */
public class WeatherSetModel implements Parcelable {
    private WeatherModel weatherModel;
    private WeatherDailyModel dailyModel;

    protected WeatherSetModel(Parcel in) {
        weatherModel = in.readParcelable(WeatherModel.class.getClassLoader());
        dailyModel = in.readParcelable(WeatherDailyModel.class.getClassLoader());
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(weatherModel, flags);
        dest.writeParcelable(dailyModel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            return new WeatherSetModel(in);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
