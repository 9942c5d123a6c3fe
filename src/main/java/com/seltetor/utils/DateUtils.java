package com.seltetor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting in the device's default locale and time zone.
 */
public class DateUtils {

    /**
     * Re-formats a date text, e.g. ("2020-03-05", "yyyy-MM-dd", "MM/dd/yy") gives "03/05/20". A
     * text that does not match the source format is returned as given.
     */
    public static String getDateString(String date, String fromFormat, String toFormat) {
        // A null date throws; an invalid format pattern throws IllegalArgumentException.
        Date parsed = getDateFromString(date, fromFormat);
        if (parsed == null) {
            return date;
        }
        return getDateString(parsed, toFormat);
    }

    public static String getDateString(Date date, String format) {
        // A new SimpleDateFormat on each call, since one instance is not thread-safe.
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Returns null for a text that does not match the format.
     */
    public static Date getDateFromString(String date, String format) {
        try {
            // Lenient and prefix-only: "2020-02-30" parses as March 1, and trailing text after a
            // match is ignored.
            return new SimpleDateFormat(format).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
