/*
 * Carries a city's current weather between processes. The four fields are written and read back in
 * one fixed order: city, icon id, temperature, description.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The current weather of a city. Temperatures are kept in °C.
 */
public class WeatherModel implements Parcelable {
    private String city;
    /**
     * 1 to 19, see the providers' getWeatherIconRes.
     */
    private int weatherIconID;
    private double currentTemp;
    private String weatherDesc;

    protected WeatherModel(Parcel in) {
        // The read order must match writeToParcel field for field, since the parcel holds only
        // values in sequence.
        city = in.readString();
        weatherIconID = in.readInt();
        currentTemp = in.readDouble();
        weatherDesc = in.readString();
    }

    public String getCity() {
        return city;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    /**
     * Package-private so that WeatherDailyInfo uses the same conversion for its highs and lows.
     * For example, 20 °C gives 20 * 9 / 5 + 32 = 68 °F, and -40 maps to -40.
     */
    static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeInt(weatherIconID);
        dest.writeDouble(currentTemp);
        dest.writeString(weatherDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {
        @Override
        public WeatherModel createFromParcel(Parcel in) {
            return new WeatherModel(in);
        }

        @Override
        public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };
}
