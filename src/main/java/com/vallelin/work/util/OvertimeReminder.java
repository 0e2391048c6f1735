package com.vallelin.work.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.vallelin.work.activity.MyApplication;

import java.util.Calendar;

/**
 * The daily overtime reminder: AlarmManager starts AlarmService at the set time every day, and
 * the service posts a notification when the day's overtime is not recorded yet.
 */
public class OvertimeReminder {

    /**
     * AlarmService is named by string, so this class builds without the screens AlarmService
     * opens.
     */
    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.vallelin.work.service.AlarmService");
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Replaces any earlier schedule. The first alarm is today at hour:minute, or tomorrow when
     * that time has passed.
     */
    public static void schedule(int hour, int minute) {
        Context context = MyApplication.getAppContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        PendingIntent pi = getPendingIntent(context);
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pi);
    }

    public static void cancel() {
        Context context = MyApplication.getAppContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(getPendingIntent(context));
        }
    }
}
