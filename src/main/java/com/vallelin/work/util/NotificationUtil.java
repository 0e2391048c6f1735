/*
 * Shows a notification under a caller-chosen id, first cancelling any notification with that id so
 * that a repeat post replaces the old one. The three constants separate overtime, notice and forum
 * notifications.
 */
package com.vallelin.work.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.vallelin.work.R;

public class NotificationUtil {
    public static final int NOTIFICATION_OVERTIME = 1;
    public static final int NOTIFICATION_NOTICE = 2;
    public static final int NOTIFICATION_FORUM = 3;

    public static void addNotification(Context context, int id, CharSequence tickerText, CharSequence contentTitle,
                                       CharSequence contentText, PendingIntent contentIntent) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling before notify clears the old entry, so the new one appears fresh with its
        // ticker.
        notificationManager.cancel(id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        int icon = R.drawable.notification;
        long when = System.currentTimeMillis();

        builder.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_LIGHTS).setTicker(tickerText).setWhen(when).setSmallIcon(icon).setAutoCancel(true);

        // setPriority is applied only on API 16 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //4.1及以上版本可以使用
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        Notification notification = builder.build();
        // Together with setAutoCancel, this makes a tap dismiss the notification.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, notification);
    }
}
