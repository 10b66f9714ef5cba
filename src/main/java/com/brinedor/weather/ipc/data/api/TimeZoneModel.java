package com.brinedor.weather.ipc.data.api;

/**
 * The time zone of a forecast's location, as a java.util.TimeZone id such as "Europe/Berlin".
 */
public class TimeZoneModel {
    private String timeZoneId;

    public TimeZoneModel(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
