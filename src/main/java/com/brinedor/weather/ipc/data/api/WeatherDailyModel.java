/*
 * Holds the daily forecast list and the per-day entries it contains, each parcelled field by
 * field. WeatherDailyModel writes its list with writeTypedList and rebuilds it through
 * WeatherDailyInfo.CREATOR, so every day passes through WeatherDailyInfo.writeToParcel and its
 * parcel constructor in one fixed field order. Temperatures stay in Celsius, and the Fahrenheit
 * getters convert them on each call through WeatherModel.toFahrenheit.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The daily forecast, today first.
 */
public class WeatherDailyModel implements Parcelable {
    private List<WeatherDailyInfo> weathers;

    protected WeatherDailyModel(Parcel in) {
        // createTypedArrayList builds each element with the nested CREATOR, and a null list
        // written by writeTypedList comes back as null rather than empty.
        weathers = in.createTypedArrayList(WeatherDailyInfo.CREATOR);
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(weathers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherDailyModel> CREATOR = new Creator<WeatherDailyModel>() {
        @Override
        public WeatherDailyModel createFromParcel(Parcel in) {
            return new WeatherDailyModel(in);
        }

        @Override
        public WeatherDailyModel[] newArray(int size) {
            return new WeatherDailyModel[size];
        }
    };

    /**
     * One day. Temperatures are kept in °C.
     */
    public static class WeatherDailyInfo implements Parcelable {
        /**
         * Unix time in seconds.
         */
        private long dt;
        private double tempMax;
        private double tempMin;
        private int weatherIconID;
        private TimeZoneModel timeZoneModel;

        protected WeatherDailyInfo(Parcel in) {
            // The reads must mirror writeToParcel exactly: a long, two doubles, an int, then the
            // zone id string, because a parcel carries no field names.
            dt = in.readLong();
            tempMax = in.readDouble();
            tempMin = in.readDouble();
            weatherIconID = in.readInt();
            String timeZoneId = in.readString();
            // The zone travels only as its id string, and null stands for no zone, so
            // DateFormatter.formatWeekDay then falls back to the device's zone.
            timeZoneModel = timeZoneId == null ? null : new TimeZoneModel(timeZoneId);
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            // Converts on every call from the stored Celsius value; for example, a tempMax of 25
            // gives 25 * 9 / 5 + 32 = 77.
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        public TimeZoneModel getTimeZoneModel() {
            return timeZoneModel;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(dt);
            dest.writeDouble(tempMax);
            dest.writeDouble(tempMin);
            dest.writeInt(weatherIconID);
            // Writes the id rather than the TimeZoneModel object, which is not Parcelable, and
            // writes null when there is no zone, matching the null check in the parcel
            // constructor.
            dest.writeString(timeZoneModel == null ? null : timeZoneModel.getTimeZoneId());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<WeatherDailyInfo> CREATOR = new Creator<WeatherDailyInfo>() {
            @Override
            public WeatherDailyInfo createFromParcel(Parcel in) {
                return new WeatherDailyInfo(in);
            }

            @Override
            public WeatherDailyInfo[] newArray(int size) {
                return new WeatherDailyInfo[size];
            }
        };
    }
}
