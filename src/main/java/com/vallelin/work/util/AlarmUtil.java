package com.vallelin.work.util;

/**
 * Static entry points for scheduling the overtime reminder.
 */
public class AlarmUtil {
    public static void invokeAlarmService(int hour, int minute) {
    }

    public static void cancelAlarmManager() {
    }
}
