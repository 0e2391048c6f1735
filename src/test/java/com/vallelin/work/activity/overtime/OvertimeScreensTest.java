/*
 * Drives the overtime screens through Robolectric against the Backend rule, which gets a logged-in
 * user id and canned JSON answers keyed by request path, and then records the requests the screens
 * send. Each test builds one activity and clicks its views. It then waits on a polled condition,
 * through Backend.waitFor, for replies handled off the test thread, before checking the text on
 * screen, the UserPrefs values or the request log. The pay, period and reminder tests seed the
 * "overtime" UserPrefs before building the activity, because those screens read their starting
 * values from it.
 */
package com.vallelin.work.activity.overtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OvertimeScreensTest {

    /**
     * Index answer shared by the overtime tests: ret 1 is a success, and the today/yesterday
     * overtime entries are empty. monthOvertimePay 412.5 plus basePay 3000 gives the 3412.5 month
     * pay the first test expects. "412.5" occurs only once here, so the reload test can swap it to
     * tell the two answers apart.
     */
    private static final String INDEX = "{\"ret\":1,\"period\":\"05月01日-05月31日\",\"monthOvertimePay\":412.5,"
            + "\"monthOvertimeTime\":20.5,\"basePay\":3000,\"hourPay\":20,\"periodDay\":1,"
            + "\"todayOvertime\":\"\",\"todayTimeoff\":\"\",\"todayHoliday\":null,"
            + "\"yesterdayOvertime\":\"\",\"yesterdayTimeoff\":\"\",\"yesterdayHoliday\":null}";

    @Rule
    public Backend backend = new Backend();

    @Test
    public void overtimeShowsMonthPayAndAddingARecordReachesTheBackEnd() throws Exception {
        backend.login("42");
        // Both answers are registered before the activity is built, because setup() starts the
        // index request at once.
        backend.answer("overtime/index.php", INDEX);
        backend.answer("overtime/overtime_add.php", "{\"ret\":1}");
        final OvertimeActivity overtime = Robolectric.buildActivity(OvertimeActivity.class, new Intent()).setup().get();
        // The pay TextView starting with 412.5 shows the index answer has been applied; every
        // later check depends on that.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) overtime.findViewById(R.id.overtime_pay)).getText().toString().startsWith("412.5");
            }
        });
        // Month pay is base pay plus overtime pay (3000 + 412.5 = 3412.5), framed by the currency
        // sign and unit strings.
        assertEquals(overtime.getString(R.string.sign_yuan) + "3412.5" + overtime.getString(R.string.yuan),
                ((TextView) overtime.findViewById(R.id.month_pay)).getText().toString());
        assertEquals(View.INVISIBLE, overtime.findViewById(R.id.tv_setting).getVisibility());
        // The integer hourPay 20 from the index answer is expected in prefs as the string "20.0".
        assertEquals("20.0", UserPrefs.getInstance(overtime, "overtime").getHourPay());
        assertEquals(View.VISIBLE, overtime.findViewById(R.id.add_overtime).getVisibility());

        overtime.findViewById(R.id.add_overtime).performClick();
        // Clicking add_overtime opens a dialog, which Robolectric reports as the latest dialog;
        // its ensure button submits the record.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ensure).performClick();
        // indexOf differs from lastIndexOf only when index.php was requested at least twice, so
        // this waits for the reload that follows a successful add.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String log = backend.requests();
                return log.indexOf("/overtime/index.php") != log.lastIndexOf("/overtime/index.php");
            }
        });
        // The add dialog is expected to default to today's date, sent as workDay in yyyy-MM-dd
        // form.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        assertTrue(backend.requests(), backend.requests().contains("POST /overtime/overtime_add.php"));
        assertTrue(backend.requests(), backend.requests().contains("workDay=" + today));
    }

    @Test
    public void paySettingShowsMultiplesAndSavesToTheBackEnd() throws Exception {
        backend.login("42");
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "overtime");
        prefs.setBasePay("3000");
        prefs.setHourPay("20");
        // Seeded base pay 3000 and hour pay 20 drive the multiples below: 20 × 1.5 = 30.00 and 20
        // × 3 = 60.00, each shown with two decimals.
        backend.answer("overtime/pay_setting.php", "{\"ret\":1}");
        PaySettingActivity pay = Robolectric.buildActivity(PaySettingActivity.class, new Intent()).setup().get();
        assertEquals("30.00", ((TextView) pay.findViewById(R.id.multiple1)).getText().toString());
        assertEquals("60.00", ((TextView) pay.findViewById(R.id.multiple3)).getText().toString());
        pay.findViewById(R.id.save).performClick();
        // The screen must already be finishing right after the click, before the POST has been
        // seen, so saving does not wait for the server.
        assertTrue(pay.isFinishing());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("POST /overtime/pay_setting.php");
            }
        });
        // The request body is expected to carry the seeded prefs values unchanged.
        assertTrue(backend.requests(), backend.requests().contains("pay=3000"));
        assertTrue(backend.requests(), backend.requests().contains("hourPay=20"));
    }

    @Test
    public void aRefusedPaySettingIsReportedAfterTheScreenCloses() throws Exception {
        backend.login("42");
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "overtime");
        prefs.setBasePay("3000");
        prefs.setHourPay("20");
        // ret 0 marks a refused save; the literal failure toast is expected even though the
        // activity is already finishing.
        backend.answer("overtime/pay_setting.php", "{\"ret\":0}");
        PaySettingActivity pay = Robolectric.buildActivity(PaySettingActivity.class, new Intent()).setup().get();
        pay.findViewById(R.id.save).performClick();
        assertTrue(pay.isFinishing());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "保存失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aReloadWhileYesterdayIsShownKeepsYesterdaysDayTypeAndDuty() throws Exception {
        backend.login("42");
        // todayHoliday gets a day type, and yesterdayOvertime gets an entry with worktype 2, which
        // the screen is expected to show as duty_list entry 1.
        String index = INDEX.replace("\"todayHoliday\":null", "\"todayHoliday\":{\"type\":\"1\"}")
                .replace("\"yesterdayOvertime\":\"\"", "\"yesterdayOvertime\":{\"hourpay\":\"20\",\"multiple\":\"1.5\","
                        + "\"duration\":\"120\",\"memo\":\"\",\"worktype\":2}");
        backend.answer("overtime/index.php", index);
        final OvertimeActivity overtime = Robolectric.buildActivity(OvertimeActivity.class, new Intent()).setup().get();
        final TextView pay = (TextView) overtime.findViewById(R.id.overtime_pay);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pay.getText().toString().startsWith("412.5");
            }
        });
        // Tapping layout_date switches the view to yesterday; the day type and duty shown then are
        // recorded as the baseline.
        overtime.findViewById(R.id.layout_date).performClick();
        TextView dayType = (TextView) overtime.findViewById(R.id.day_type);
        TextView duty = (TextView) overtime.findViewById(R.id.tv_duty);
        String yesterdayType = dayType.getText().toString();
        assertEquals(overtime.getResources().getStringArray(R.array.duty_list)[1], duty.getText().toString());

        // The second index answer differs only in overtime pay, so its arrival is visible on
        // screen while yesterday's fields should stay the same.
        backend.answer("overtime/index.php", index.replace("412.5", "500.0"));
        // An OVERTIME_ADD local broadcast makes the activity reload the index, as the wait for
        // 500.0 below shows.
        LocalBroadcastManager.getInstance(overtime).sendBroadcast(new Intent("OVERTIME_ADD"));
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pay.getText().toString().startsWith("500.0");
            }
        });
        // After the reload the screen must still show yesterday's data and not snap back to
        // today's.
        assertEquals(yesterdayType, dayType.getText().toString());
        assertEquals(overtime.getResources().getStringArray(R.array.duty_list)[1], duty.getText().toString());
    }

    @Test
    public void settingsMenuOpensPayPeriodAndReminder() throws Exception {
        backend.login("42");
        // getNextStartedActivity pops the queued started intents, so each assertion checks only
        // the screen opened by the click just before it.
        OvertimeSettingActivity setting = Robolectric.buildActivity(OvertimeSettingActivity.class, new Intent()).setup().get();
        setting.findViewById(R.id.layout_pay).performClick();
        assertEquals(PaySettingActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.layout_period).performClick();
        assertEquals(PeriodSettingActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.layout_tip).performClick();
        assertEquals(RemindSettingActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailListsTheMonthsOvertime() throws Exception {
        backend.login("42");
        // One overtime entry in the answer must become one row in the detail list.
        backend.answer("overtime/detail.php", "{\"ret\":1,\"period\":\"05月01日-05月31日\",\"timeoffList\":[],"
                + "\"overtimeList\":[{\"workday\":\"2026-05-06 00:00:00\",\"worktype\":1,\"hourpay\":\"20\","
                + "\"multiple\":\"1.5\",\"duration\":\"120\",\"memo\":\"\"}]}");
        final OvertimeDetailActivity detail = Robolectric.buildActivity(OvertimeDetailActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The period text appears first; the list is waited on separately because its
                // adapter count may lag.
                return "05月01日-05月31日".equals(((TextView) detail.findViewById(R.id.period)).getText().toString());
            }
        });
        final android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) detail.findViewById(R.id.overtime_detail_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        // The detail request passes a month query parameter; only its presence is checked.
        assertTrue(backend.requests(), backend.requests().contains("GET /overtime/detail.php?month="));
    }

    @Test
    public void periodSettingShowsTheStoredDayAndSendsIt() throws Exception {
        backend.login("42");
        final UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "overtime");
        prefs.setPeriodDay(5);
        backend.answer("overtime/period_setting.php", "{\"ret\":1}");
        PeriodSettingActivity period = Robolectric.buildActivity(PeriodSettingActivity.class, new Intent()).setup().get();
        assertEquals(period.getResources().getStringArray(R.array.period_list)[4],
                ((TextView) period.findViewById(R.id.tv_period)).getText().toString());
        period.findViewById(R.id.ensure).performClick();
        assertTrue(period.isFinishing());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("POST /overtime/period_setting.php");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("periodDay=5"));
    }

    @Test
    public void calendarShowsTheMonthsTotals() throws Exception {
        backend.login("42");
        // Totals arrive as strings and are expected verbatim between the label and unit strings,
        // e.g. "60.0" for pay and "2.0" for hours.
        backend.answer("overtime/calendar.php", "{\"ret\":1,\"period\":\"05月01日-05月31日\",\"monthOvertimePay\":\"60.0\","
                + "\"monthOvertimeTime\":\"2.0\",\"overtimeList\":[],\"timeoffList\":[],\"holidayList\":[]}");
        final CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "05月01日-05月31日".equals(((TextView) calendar.findViewById(R.id.period)).getText().toString());
            }
        });
        assertEquals(calendar.getString(R.string.overtime_pay2) + "60.0" + calendar.getString(R.string.yuan),
                ((TextView) calendar.findViewById(R.id.overtime_pay)).getText().toString());
        assertEquals(calendar.getString(R.string.overtime_time) + "2.0" + calendar.getString(R.string.hour),
                ((TextView) calendar.findViewById(R.id.overtime_hour)).getText().toString());
    }

    @Test
    public void reminderSwitchTurnsTheDailyReminderOffAndOn() throws Exception {
        backend.login("42");
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "overtime");
        // The reminder starts switched on, so the first click turns it off and the second turns it
        // back on.
        prefs.setDayRemind(true);
        RemindSettingActivity remind = Robolectric.buildActivity(RemindSettingActivity.class, new Intent()).setup().get();
        remind.findViewById(R.id.remind_flag).performClick();
        assertTrue(!prefs.isDayRemind());
        // While the reminder is off the time row is GONE, not merely invisible.
        assertEquals(View.GONE, remind.findViewById(R.id.layout_time).getVisibility());
        remind.findViewById(R.id.remind_flag).performClick();
        assertTrue(prefs.isDayRemind());
        assertEquals(View.VISIBLE, remind.findViewById(R.id.layout_time).getVisibility());
    }
}
