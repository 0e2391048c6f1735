package com.vallelin.work.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts built from year, month (1 to 12) and day numbers.
 */
public class DateTimeUtils {

    /**
     * "yyyy-MM-dd", e.g. 2024, 3, 5 gives "2024-03-05", the form the back end uses for days.
     */
    public static String formatDate(int year, int month, int day) {
        return String.format(Locale.CHINA, "%04d-%02d-%02d", year, month, day);
    }

    /**
     * "yyyy-MM", e.g. 2024, 3 gives "2024-03".
     */
    public static String formatYearMonth(int year, int month) {
        return String.format(Locale.CHINA, "%04d-%02d", year, month);
    }

    /**
     * e.g. 2024, 3 gives "2024年3月".
     */
    public static String formatChineseYearMonth(int year, int month) {
        return year + "年" + month + "月";
    }

    /**
     * e.g. 2024, 3, 5 gives "2024年3月5日".
     */
    public static String formatChineseDate(int year, int month, int day) {
        return year + "年" + month + "月" + day + "日";
    }

    /**
     * A length in milliseconds as "mm:ss", or "h:mm:ss" from an hour on; 15500 gives "00:15".
     */
    public static String formatDuration(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.CHINA, "%02d:%02d", minutes, secs);
    }

    public static String formatDateWith(Date date, SimpleDateFormat format) {
        return format.format(date);
    }
}
