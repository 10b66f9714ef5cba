package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page of the main weather app, sent over AIDL. The widget only passes it along and reads no
 * field of it.
 */
public class WeatherPager implements Parcelable {

    protected WeatherPager(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherPager> CREATOR = new Creator<WeatherPager>() {
        @Override
        public WeatherPager createFromParcel(Parcel in) {
            return new WeatherPager(in);
        }

        @Override
        public WeatherPager[] newArray(int size) {
            return new WeatherPager[size];
        }
    };
}
