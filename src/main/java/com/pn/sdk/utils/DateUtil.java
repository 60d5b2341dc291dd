package com.pn.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as milliseconds since the epoch.
 */
public class DateUtil {

    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * @param date    the date text, e.g. "2024-05-01 20:00:00"
     * @param pattern its SimpleDateFormat pattern, read in the device's time zone
     */
    public static long stringToLong(String date, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        return format.parse(date).getTime();
    }
}
