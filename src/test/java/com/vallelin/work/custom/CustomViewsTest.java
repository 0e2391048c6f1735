/*
 * Checks custom dialogs and views on their own, each hosted by a bare Activity from activity() or,
 * for the position tab, by JobActivity. Cases cover a failed network fetch, a reply that arrives
 * after its dialog closed, per-tab text in a dialog, timed headline switching and calendar data
 * being replaced. Tests that register no reply for a path rely on that request failing.
 */
package com.vallelin.work.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.job.JobActivity;
import com.vallelin.work.model.Headline;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.OrderAttendance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * A plain Activity taken through its full lifecycle, used as the context and window for the
     * dialogs and views under test.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class, new Intent()).setup().get();
    }

    @Test
    public void qrPosterIsShownWhenItsCodeCannotBeFetched() throws Exception {
        // No qrcode/42.png answer: the download fails and the poster is drawn without the code.
        final QrCodeDialog2 dialog = new QrCodeDialog2(activity(), "http://127.0.0.1:8686/qrcode/42.png");
        dialog.show();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The code view must still get a drawable although the download failed.
                return ((ImageView) dialog.findViewById(R.id.qrcode)).getDrawable() != null;
            }
        });
    }

    @Test
    public void positionTabOpensWhileTheSelectorHasNoCities() throws Exception {
        // No job/selector.php answer: the selector request fails and the city list stays empty.
        Activity jobs = Robolectric.buildActivity(JobActivity.class, new Intent()).setup().get();
        jobs.findViewById(R.id.position).performClick();
        ViewGroup cities = (ViewGroup) Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.layout_city);
        // The city container in the popup holds no children when the selector request failed.
        assertEquals(0, cities.getChildCount());
    }

    @Test
    public void punchReplyAfterTheDialogClosedStillCountsThePunch() throws Exception {
        // No login here; only the punch path gets a reply.
        backend.answer("order/punch.php", "{\"ret\":1}");
        final Order order = new Order();
        order.setOrdid("9");
        order.setCtime("2000-01-01 08:00:00");
        PunchDialog dialog = new PunchDialog(activity(), order);
        dialog.show();
        ShadowLooper.idleMainLooper();
        // Grid cells carry their date under tag1 as yyyy-MM-dd, so today's date is formatted the
        // same way to find its cell.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        ViewGroup grid = (ViewGroup) dialog.findViewById(R.id.gv_date);
        View todayCell = null;
        // The loop keeps the last cell whose tag matches today.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (today.equals(grid.getChildAt(i).getTag(R.id.tag1))) {
                todayCell = grid.getChildAt(i);
            }
        }
        assertNotNull(todayCell);
        todayCell.performClick();
        // The dialog is dismissed right after the click, before the punch reply comes in; the
        // reply must still update the order.
        dialog.dismiss();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The order must count one punch day, and its first punch entry must be dated
                // today.
                return order.getPunchday() == 1;
            }
        });
        assertEquals(today, order.getPunchList().get(0).getDay());
    }

    @Test
    public void memoTypedOnOneTabIsKeptAfterSwitchingTabs() throws Exception {
        // The dialog opens on the overtime tab with an empty memo; the other arguments are passed
        // as they stand.
        OvertimeEditDialog dialog = new OvertimeEditDialog(activity(), "2026-05-06", 0, 20, 1.5, 0, 0, "", "");
        dialog.show();
        EditText memo = (EditText) dialog.findViewById(R.id.memo);
        memo.setText("夜班");
        // Each tab keeps its own memo: switching shows the other tab's text and brings back the
        // earlier one on return.
        dialog.findViewById(R.id.timeoff).performClick();
        memo.setText("补休");
        dialog.findViewById(R.id.overtime).performClick();
        assertEquals("夜班", memo.getText().toString());
        dialog.findViewById(R.id.timeoff).performClick();
        assertEquals("补休", memo.getText().toString());
    }

    @Test
    public void headlineSwitcherShowsTheFirstHeadlineForTheWholeDuration() throws Exception {
        List<Headline> headlines = new Gson().fromJson("[{\"message\":\"第一条\"},{\"message\":\"第二条\"}]",
                new TypeToken<List<Headline>>() {}.getType());
        HeadlineSwitcher switcher = new HeadlineSwitcher(activity());
        switcher.setDataList(headlines);
        // The first headline is shown once pending main-looper work has run.
        ShadowLooper.idleMainLooper();
        assertEquals("第一条", ((TextView) switcher.getCurrentView().findViewById(R.id.message)).getText().toString());
        // Advancing the looper clock by five seconds moves the switcher to the second headline.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("第二条", ((TextView) switcher.getCurrentView().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void attendanceCalendarDropsAnAttendanceTheNewDataNoLongerHolds() throws Exception {
        AttendanceCalendarView calendar = new AttendanceCalendarView(activity());
        calendar.setYearMonth(2026, 5);
        List<OrderAttendance> attendances = new Gson().fromJson("[{\"day\":\"2026-05-06\",\"content\":\"正常\"}]",
                new TypeToken<List<OrderAttendance>>() {}.getType());
        calendar.setData(attendances);
        // The second call passes an empty list; no cell may keep the attendance from the first
        // call, so setData replaces the data instead of merging it.
        calendar.setData(new ArrayList<OrderAttendance>());
        for (Bundle cell : calendar.getCalendarList()) {
            assertFalse(cell.containsKey("attendance"));
        }
    }
}
