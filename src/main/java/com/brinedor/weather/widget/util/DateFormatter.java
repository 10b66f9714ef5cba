package com.brinedor.weather.widget.util;

import com.brinedor.weather.ipc.data.api.TimeZoneModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern, in the device's zone.
     */
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    /**
     * The short English weekday ("Mon") of a Unix time in seconds, in the location's zone, or the
     * device's when it is null.
     */
    public static String formatWeekDay(long dt, TimeZoneModel timeZoneModel) {
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.ENGLISH);
        if (timeZoneModel != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getTimeZoneId()));
        }
        return format.format(new Date(dt * 1000L));
    }
}
