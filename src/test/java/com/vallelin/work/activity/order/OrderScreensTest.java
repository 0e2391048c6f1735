/*
 * Tests the punch screens under Robolectric with canned Backend replies. PunchActivity is checked
 * both when showing a day's on-punch and when sending an off-punch with a simulated location fix.
 * The off-punch must be followed by a second load of the day. CalendarActivity is checked for
 * asking for the current month, stepping back one month and opening PunchActivity with its ordid.
 * Expected month strings are computed from the device clock, so the test does not depend on a
 * fixed date.
 */
package com.vallelin.work.activity.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * An explicit intent for order 9 on one fixed day with the punch flag set; both punch tests
     * use it so their request paths match.
     */
    private Intent punchIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PunchActivity.class)
                .putExtra("ordid", "9").putExtra("date", "2026-05-06").putExtra("punch", true);
    }

    @Test
    public void punchShowsTheDaysOnPunchAndLocksItsButton() throws Exception {
        backend.login("42");
        // The reply carries only onPunchInfo, so the off-punch time stays unset.
        backend.answer("order/punch_info.php", "{\"ret\":1,\"onPunchInfo\":{\"ctime\":\"08:01\",\"address\":\"一号门\"}}");
        final PunchActivity punch = Robolectric.buildActivity(PunchActivity.class, punchIntent()).setup().get();
        final TextView on = (TextView) punch.findViewById(R.id.punch);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the on-punch button shows the on_punched text, which happens
                // after the punch_info reply is applied.
                return punch.getString(R.string.on_punched).equals(on.getText().toString());
            }
        });
        // A done on-punch disables its own button but leaves the off-punch button enabled.
        assertFalse(on.isEnabled());
        assertTrue(punch.findViewById(R.id.off_punch).isEnabled());
        // The second line shows the screen's unset-time text, because the reply has no off-punch
        // info.
        assertEquals("上班打卡时间：08:01\n下班打卡时间：未设置",
                ((TextView) punch.findViewById(R.id.time)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /order/punch_info.php?ordid=9&date=2026-05-06"));
    }

    @Test
    public void offPunchSendsThePositionAndReloadsTheDay() throws Exception {
        backend.login("42");
        // Permission and a location fix are set up before the activity is built, so a fix is
        // available to the screen once it asks for one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // A punch_info reply with only ret leaves both punches open.
        backend.answer("order/punch_info.php", "{\"ret\":1}");
        backend.answer("order/punch.php", "{\"ret\":1}");
        final PunchActivity punch = Robolectric.buildActivity(PunchActivity.class, punchIntent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The first punch_info load must finish before the taps start.
                return backend.requests().contains("/order/punch_info.php");
            }
        });
        // Until the location fix arrives a tap only asks to wait for it (a toast); the first tap
        // without a toast is the one that sends the punch.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll taps again, and reset clears earlier toasts so the count reflects only
                // this tap.
                ShadowToast.reset();
                punch.findViewById(R.id.off_punch).performClick();
                return ShadowToast.shownToastCount() == 0;
            }
        });
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String log = backend.requests();
                // Different first and last indexes mean punch_info was requested at least twice,
                // that is, the day was reloaded after the punch.
                return log.indexOf("/order/punch_info.php") != log.lastIndexOf("/order/punch_info.php");
            }
        });
        String log = backend.requests();
        assertTrue(log, log.contains("POST /order/punch.php"));
        // type=2 marks an off-punch.
        assertTrue(log, log.contains("type=2"));
        // The position is sent as longitude then latitude, and the comma may arrive URL-encoded as
        // %2C.
        assertTrue(log, log.contains("pos=114.0,22.5") || log.contains("pos=114.0%2C22.5"));
    }

    @Test
    public void punchCalendarAsksForTheMonthAndStepsBack() throws Exception {
        backend.login("42");
        // An empty punchList is enough, since only the requests and the month label are checked.
        backend.answer("order/punch_list.php", "{\"ret\":1,\"punchList\":[]}");
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
                new Intent().putExtra("ordid", "9")).setup().get();
        // Calendar.MONTH counts from zero, hence the +1; for example January 2026 gives
        // month=2026-01.
        java.util.Calendar now = java.util.Calendar.getInstance();
        final String thisMonth = String.format(java.util.Locale.CHINA, "month=%d-%02d",
                now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        // Stepping back one month also rolls the year, so January 2026 becomes month=2025-12; now
        // keeps this earlier month for the label check below.
        now.add(java.util.Calendar.MONTH, -1);
        final String lastMonth = String.format(java.util.Locale.CHINA, "month=%d-%02d",
                now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /order/punch_list.php?ordid=9&" + thisMonth);
            }
        });
        calendar.findViewById(R.id.last_month).performClick();
        // The month label is the unpadded month number followed by the month string resource.
        assertEquals((now.get(java.util.Calendar.MONTH) + 1) + calendar.getString(R.string.month),
                ((TextView) calendar.findViewById(R.id.tv_month)).getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /order/punch_list.php?ordid=9&" + lastMonth);
            }
        });
        // The punch button opens PunchActivity, passing on the ordid the calendar was opened with.
        calendar.findViewById(R.id.punch).performClick();
        Intent next = shadowOf(calendar).getNextStartedActivity();
        assertEquals(PunchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9", next.getStringExtra("ordid"));
    }
}
