/*
 * Runs the services under Robolectric against the Backend rule, whose login, canned answers and
 * request log stand in for the server. MyService is the IM client: it logs in, polls ctx and then
 * k paths, turns what it receives into local broadcasts, and logs out on LOGOUT. OvertimeReminder
 * schedules AlarmService daily; AlarmService asks overtime/check.php and posts a notification only
 * when ret is 0. The tests mix real background work, waited on with waitFor and short sleeps, with
 * a paused main looper that idleMainLooper moves forward to fire delayed retries.
 */
package com.vallelin.work.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.util.NotificationUtil;
import com.vallelin.work.util.OvertimeReminder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Rule
    public Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imClientLogsInPollsAndTurnsAMessageIntoABroadcast() throws Exception {
        // Every later request is expected to carry uid=42 and user_token=t42, as the login URL
        // assertion checks.
        backend.login("42");
        backend.answer("im/login.php", "{\"ret\":1,\"web\":\"w1\",\"cookie\":\"c1\"}");
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("MESSAGE_RECEIVE");
        filter.addAction("NOTICE_UPDATE");
        // The receiver is registered before the service starts so no broadcast is missed, and
        // heard keeps arrival order, which is checked on the first entry below.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // The first ctx poll names the client's id; with no answer there the client drops the line.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /im/g/");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /im/login.php?uid=42&user_token=t42"));
        // The client's id appears only in the poll path, so it is read from the log and used to
        // answer the client's exact next URLs.
        Matcher m = Pattern.compile("GET /im/g/(\\d+)/42/ctx").matcher(backend.requests());
        assertTrue(backend.requests(), m.find());
        String id = m.group(1);
        // The seq value 5 here becomes the tail of the next poll path, im/k/id/42/5, which is
        // answered just below and asserted at the end.
        backend.answer("im/g/" + id + "/42/ctx", "{\"t\":\"ctx\",\"seq\":5,\"ctx\":{\"sysnotice\":0}}");
        backend.answer("im/k/" + id + "/42/5",
                "{\"t\":\"inform\",\"infos\":[{\"c\":\"message\",\"o\":{\"from\":\"7\",\"content\":\"你好\"}}]}");
        // The sleep gives the background poll time to end before the main looper's clock jumps
        // ahead.
        Thread.sleep(300);
        // The client's retry check logs in again ten seconds on.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : heard) {
                    if ("MESSAGE_RECEIVE".equals(intent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The loop keeps the last MESSAGE_RECEIVE seen, and the assertion prints the info extra if
        // the text is missing.
        Intent message = null;
        for (Intent intent : heard) {
            if ("MESSAGE_RECEIVE".equals(intent.getAction())) {
                message = intent;
            }
        }
        assertTrue(message.getStringExtra("info"), message.getStringExtra("info").contains("你好"));
        // The ctx answer's notice broadcast is expected to arrive before the message broadcast.
        assertEquals("NOTICE_UPDATE", heard.get(0).getAction());
        assertTrue(backend.requests(), backend.requests().contains("GET /im/k/" + id + "/42/5"));

        // The LOGOUT broadcast the screens send logs the client out of the IM back end.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("LOGOUT"));
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /im/logout.php?uid=42&user_token=t42");
            }
        });
        // The service is destroyed at the end so it does not outlive the test.
        service.destroy();
    }

    @Test
    public void imClientLogsInAgainAfterAnErrorPoll() throws Exception {
        backend.login("42");
        backend.answer("im/login.php", "{\"ret\":1,\"web\":\"w1\",\"cookie\":\"c1\"}");
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /im/g/");
            }
        });
        Matcher m = Pattern.compile("GET /im/g/(\\d+)/42/ctx").matcher(backend.requests());
        assertTrue(backend.requests(), m.find());
        // This answer is for the ctx path only; the first poll still goes unanswered, and only the
        // retry gets the error.
        backend.answer("im/g/" + m.group(1) + "/42/ctx", "{\"t\":\"error\"}");
        // The unanswered first poll drops the line; the retry ten seconds on gets the error.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // String.split gives one more piece than the number of matches, so a length of 3
                // means two ctx polls are logged. For example, "x GET /im/g/ y GET /im/g/ z"
                // splits into three pieces.
                return backend.requests().split("GET /im/g/").length == 3;
            }
        });
        Thread.sleep(300);
        // After an error the client is disconnected, so its next check logs in again.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A length of 4 means three login requests in the log: one before each of the two
                // polls and one after the error.
                return backend.requests().split("GET /im/login.php").length == 4;
            }
        });
        service.destroy();
    }

    @Test
    public void reminderSchedulesTheAlarmServiceDaily() {
        // The reminder is set for 18:30, and the hour and minute are read back from the alarm
        // below.
        OvertimeReminder.schedule(18, 30);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent must start AlarmService; the check uses the intent Robolectric
        // saved with it.
        assertEquals(AlarmService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger time is turned back into local time, so it must fall at 18:30 on whatever
        // day the reminder chose.
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(18, at.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(java.util.Calendar.MINUTE));

        OvertimeReminder.cancel();
        // After cancel, no alarm is left scheduled at all.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void alarmServicePostsTheReminderWhenOvertimeIsNotRecorded() throws Exception {
        backend.login("42");
        // ret 0 is the answer that says no overtime is recorded, so a reminder is expected.
        backend.answer("overtime/check.php", "{\"ret\":0}");
        // Held, as the system holds a running service: its handler keeps it only weakly.
        AlarmService service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getNotification(NotificationUtil.NOTIFICATION_OVERTIME) != null;
            }
        });
        Notification n = shadowOf(nm).getNotification(NotificationUtil.NOTIFICATION_OVERTIME);
        // The notification is looked up by its fixed id, and its title must be the add_overtime
        // string.
        assertEquals(app.getString(R.string.add_overtime), shadowOf(n).getContentTitle().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /overtime/check.php?uid=42"));
        // The service stops itself once its one check is done.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmServicePostsNothingWhenOvertimeIsRecorded() throws Exception {
        backend.login("42");
        // ret 1 says overtime is recorded, so no notification should follow.
        backend.answer("overtime/check.php", "{\"ret\":1}");
        AlarmService service = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("overtime/check.php");
            }
        });
        // The test waits first for the request and then for the self-stop, so the notification
        // count below is read only after the service has finished.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
