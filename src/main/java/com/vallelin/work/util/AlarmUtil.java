/*
 * Thin static wrappers that forward reminder scheduling and cancelling to OvertimeReminder.
 */
package com.vallelin.work.util;

public class AlarmUtil {
    public static void invokeAlarmService(int hour, int minute) {
        OvertimeReminder.schedule(hour, minute);
    }

    public static void cancelAlarmManager() {
        OvertimeReminder.cancel();
    }
}
