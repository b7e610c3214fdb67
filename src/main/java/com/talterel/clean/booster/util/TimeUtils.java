/*
 * Formats millisecond timestamps as date, time or date-time text in the default time zone and
 * locale. Each getter returns a new SimpleDateFormat, so callers never share one instance across
 * threads.
 */
package com.talterel.clean.booster.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils {
    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm");
    }

    /**
     * hh is the 1 to 12 hour with no AM/PM marker; formatTime12 appends the marker itself.
     */
    public static SimpleDateFormat getTime12Format() {
        return new SimpleDateFormat("hh:mm");
    }

    public static SimpleDateFormat getMonthDayTimeFormat() {
        return new SimpleDateFormat("MM-dd HH:mm");
    }

    public static String formatDate(long time) {
        return getDateFormat().format(new Date(time));
    }

    public static String formatTime(long time) {
        return getTimeFormat().format(new Date(time));
    }

    public static String formatTime12(long time) {
        // Reads AM_PM from a calendar in the default zone, the same zone the formatter uses, where
        // 0 means AM. For example, 13:05 formats as 01:05 PM and 00:30 as 12:30 AM.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        if (calendar.get(Calendar.AM_PM) == 0) {
            return getTime12Format().format(new Date(time)) + " AM";
        } else {
            return getTime12Format().format(new Date(time)) + " PM";
        }
    }

    public static String formatMonthDayTime(long time) {
        return getMonthDayTimeFormat().format(new Date(time));
    }
}
