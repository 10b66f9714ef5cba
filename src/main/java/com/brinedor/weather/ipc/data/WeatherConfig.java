/*
 * Carries one int, the temperature unit, between processes as a Parcelable. writeToParcel writes
 * it on the sending side, and CREATOR rebuilds the object on the receiving side through the
 * protected parcel constructor.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main weather app's display settings, sent over AIDL.
 */
public class WeatherConfig implements Parcelable {
    /**
     * 0 is Celsius; any other value is Fahrenheit.
     */
    private int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    protected WeatherConfig(Parcel in) {
        // Reads back the single int that writeToParcel writes, so any new field has to be written
        // and read in the same order on both sides.
        temperatureUnit = in.readInt();
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in);
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
