package com.mivorio.dev137436.app215998;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format of the YouTube feed tables (last_update, pubdate): UTC with milliseconds,
 * so that comparing two values as text compares the dates.
 */
public final class DateUtils {

    private static SimpleDateFormat createFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return createFormat().format(date);
    }

    public static String formatNow() {
        return format(new Date());
    }

    /**
     * Returns null when the text is not in this format.
     */
    public static Date parse(String text) {
        try {
            return createFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
