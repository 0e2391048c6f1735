package com.vallelin.work.util;

/**
 * The reminder settings screen's name for OvertimeReminder.
 */
public class RemindScheduler {

    public static void schedule(int hour, int minute) {
        OvertimeReminder.schedule(hour, minute);
    }

    public static void cancel() {
        OvertimeReminder.cancel();
    }
}
