/*
 * Robolectric tests for the advance-pay screens. Each test logs in user 42 through the Backend
 * rule, answers the paths a screen calls, builds the activity and polls the view or the request
 * log with Backend.waitFor. They cover how index, salary, record and calendar replies are shown
 * and which screen each click starts with which extras. They also cover the payment form's check
 * before sending and calendars fed empty bodies. Last come two work-card cases: an upload that
 * ends after the screen is destroyed, and a camera photo taken while the screen is recreated.
 */
package com.vallelin.work.activity.advpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.TestMediaStore;
import com.vallelin.work.util.RequestManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdvpayScreensTest {

    /**
     * Index reply used by openAdvpay: order 9 for worker 3 with no bank card. Period 1 is month 3,
     * days 1-15, with 800 taken once; period 2 has nothing taken.
     */
    private static final String INDEX = "{\"ret\":1,\"area\":\"深圳\",\"orderInfo\":{\"ordid\":\"9\",\"workerid\":\"3\","
            + "\"wophotoid\":0,\"bankcardno\":\"\"},\"jobInfo\":{\"companyname\":\"富士康\"},"
            + "\"advpayData\":{\"mint1\":\"3\",\"period1\":\"1-15\",\"advpay1\":\"800\",\"payNum1\":1,"
            + "\"mint2\":\"3\",\"period2\":\"16-31\",\"advpay2\":\"0\",\"payNum2\":0},\"payTip\":\"\",\"tip\":\"每月可预支两次\"}";

    @Rule
    public Backend backend = new Backend();

    /**
     * Logs in as 42, answers the index, and waits until the job field shows jobInfo.companyname,
     * so callers know the whole reply has been applied.
     */
    private AdvpayActivity openAdvpay() throws Exception {
        backend.login("42");
        backend.answer("advpay/index.php", INDEX);
        final AdvpayActivity advpay = Robolectric.buildActivity(AdvpayActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "富士康".equals(((TextView) advpay.findViewById(R.id.job)).getText().toString());
            }
        });
        return advpay;
    }

    @Test
    public void advpayShowsPeriodsAndOpensSalary() throws Exception {
        AdvpayActivity advpay = openAdvpay();
        // The title joins mint1 and period1 as month "3", the month sign, and "1-15" in
        // parentheses.
        assertEquals("3月(1-15)", ((TextView) advpay.findViewById(R.id.adv_title1)).getText().toString());
        assertEquals("800", ((TextView) advpay.findViewById(R.id.advpay1)).getText().toString());
        // payNum1 of 1 becomes the count text for the first period.
        assertEquals("已预支1次", ((TextView) advpay.findViewById(R.id.num1)).getText().toString());
        // An empty bankcardno shows the not-set text instead of a number.
        assertEquals("未设置", ((TextView) advpay.findViewById(R.id.bank_card)).getText().toString());
        assertEquals("每月可预支两次", ((TextView) advpay.findViewById(R.id.tip)).getText().toString());
        advpay.findViewById(R.id.advpay_salary).performClick();
        Intent next = shadowOf(advpay).getNextStartedActivity();
        assertEquals(AdvpaySalaryActivity.class.getName(), next.getComponent().getClassName());
        // The ordid from orderInfo, 9, is passed to the salary screen.
        assertEquals("9", next.getStringExtra("ordid"));
    }

    @Test
    public void refusedPunchCheckShowsTheReasonAndOpensNoMap() throws Exception {
        AdvpayActivity advpay = openAdvpay();
        // ret 0 means the punch is refused; message carries the reason shown in a dialog.
        backend.answer("advpay/punch_check.php", "{\"ret\":0,\"message\":\"不在打卡时间\"}");
        // The dialog count is taken before the click, so the wait can spot the one new dialog.
        final int shown = ShadowDialog.getShownDialogs().size();
        advpay.findViewById(R.id.on_punch).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getShownDialogs().size() > shown;
            }
        });
        // The on-punch button sends type=1 for order 9.
        assertTrue(backend.requests(), backend.requests().contains("GET /advpay/punch_check.php?ordid=9&type=1"));
        // A refused check starts no map screen.
        assertNull(shadowOf(advpay).getNextStartedActivity());
    }

    @Test
    public void allowedPunchCheckOpensTheMapWithTheType() throws Exception {
        final AdvpayActivity advpay = openAdvpay();
        // ret 1 allows the punch, and the reply's type, 2, is what the map receives.
        backend.answer("advpay/punch_check.php", "{\"ret\":1,\"type\":2}");
        advpay.findViewById(R.id.off_punch).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent in place, so the next line can still take it.
                return shadowOf(advpay).peekNextStartedActivity() != null;
            }
        });
        Intent map = shadowOf(advpay).getNextStartedActivity();
        assertNotNull(map);
        assertEquals(AdvpayPunchMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getIntExtra("type", 0));
    }

    @Test
    public void salaryShowsTheSlipOrTellsThereIsNone() throws Exception {
        backend.login("42");
        // A reply with salaryInfo.content shows that text as the slip.
        backend.answer("order/salary_info.php", "{\"ret\":1,\"salaryInfo\":{\"content\":\"实发 3200 元\"}}");
        final AdvpaySalaryActivity salary = Robolectric.buildActivity(AdvpaySalaryActivity.class,
                new Intent().putExtra("ordid", "9")).setup().get();
        final TextView content = (TextView) salary.findViewById(R.id.content);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "实发 3200 元".equals(content.getText().toString());
            }
        });
        // The month parameter is present; its value is not checked.
        assertTrue(backend.requests(), backend.requests().contains("GET /order/salary_info.php?ordid=9&month="));
        salary.findViewById(R.id.advpay_record).performClick();
        // With a slip shown, the record button opens the record screen for the same order.
        Intent next = shadowOf(salary).getNextStartedActivity();
        assertEquals(AdvpayRecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9", next.getStringExtra("ordid"));

        // A reply without salaryInfo means there is no slip for the month.
        backend.answer("order/salary_info.php", "{\"ret\":1}");
        final AdvpaySalaryActivity none = Robolectric.buildActivity(AdvpaySalaryActivity.class,
                new Intent().putExtra("ordid", "9")).setup().get();
        final TextView empty = (TextView) none.findViewById(R.id.empty);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.getText().toString().startsWith("暂无");
            }
        });
        String month = ((TextView) none.findViewById(R.id.month)).getText().toString();
        // The empty message is built around the month the screen shows.
        assertEquals("暂无" + month + "工资条记录", empty.getText().toString());
        none.findViewById(R.id.advpay_record).performClick();
        // With no slip, the record button starts nothing.
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void advpayRecordsListTheMonthsPayments() throws Exception {
        backend.login("42");
        // One payment entry, so the list should end up with exactly one item.
        backend.answer("advpay/pay_list.php", "{\"ret\":1,\"payList\":[{\"startdate\":\"05-01\",\"enddate\":\"05-15\","
                + "\"settime\":\"2026-05-20 10:00:00\",\"money\":\"800\",\"mtype\":2,\"memo\":\"\"}]}");
        final AdvpayRecordActivity records = Robolectric.buildActivity(AdvpayRecordActivity.class,
                new Intent().putExtra("ordid", "9").putExtra("month", "2026-05")).setup().get();
        // The title is the month extra followed by the record-title suffix.
        assertEquals("2026-05月预支记录", ((TextView) records.findViewById(R.id.title)).getText().toString());
        final android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) records.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        // The first page is asked for at offset 0 with the order and month from the intent.
        assertTrue(backend.requests(), backend.requests().contains("GET /advpay/pay_list.php?ordid=9&month=2026-05&start=0"));
    }

    @Test
    public void introShowsTheRules() throws Exception {
        backend.login("42");
        backend.answer("advpay/rules.php", "{\"ret\":1,\"rule\":\"每月可预支两次\"}");
        // The rule text from the reply fills the content view.
        final AdvpayIntroActivity intro = Robolectric.buildActivity(AdvpayIntroActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "每月可预支两次".equals(((TextView) intro.findViewById(R.id.content)).getText().toString());
            }
        });
    }

    @Test
    public void workCardAsksForTheOrder() throws Exception {
        backend.login("42");
        backend.answer("advpay/order_info.php", "{\"ret\":1,\"orderInfo\":{\"wophotourl\":\"\"}}");
        Robolectric.buildActivity(AdvpayWorkcardActivity.class, new Intent().putExtra("ordid", "9")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Only the request is checked; the empty photo URL in the reply is not looked at.
                return backend.requests().contains("GET /advpay/order_info.php?ordid=9");
            }
        });
    }

    @Test
    public void attendanceCalendarAsksForTheMonthAndStepsForward() throws Exception {
        backend.login("42");
        backend.answer("advpay/attendance_calendar.php", "{\"ret\":1}");
        AttendanceCalendarActivity calendar = Robolectric.buildActivity(AttendanceCalendarActivity.class,
                new Intent().putExtra("ordid", "9")).setup().get();
        // The expected request is for one month after the current month. Calendar.MONTH is
        // zero-based, hence the +1, and add rolls December over to January of the next year; %02d
        // pads the month to two digits.
        java.util.Calendar now = java.util.Calendar.getInstance();
        now.add(java.util.Calendar.MONTH, 1);
        final String nextMonth = String.format(java.util.Locale.CHINA, "month=%d-%02d",
                now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        calendar.findViewById(R.id.next_month).performClick();
        // After the click the month label shows the next month's number, unpadded, followed by the
        // month string.
        assertEquals((now.get(java.util.Calendar.MONTH) + 1) + calendar.getString(R.string.month),
                ((TextView) calendar.findViewById(R.id.tv_month)).getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /advpay/attendance_calendar.php?ordid=9&" + nextMonth);
            }
        });
    }

    @Test
    public void punchCalendarLoadsThreeMonthsAroundToday() throws Exception {
        backend.login("42");
        backend.answer("advpay/punch_calendar.php", "{\"ret\":1,\"punchList\":[]}");
        AdvpayPunchCalendarActivity calendar = Robolectric.buildActivity(AdvpayPunchCalendarActivity.class,
                new Intent().putExtra("ordid", "9").putExtra("area", "深圳")).setup().get();
        java.util.Calendar now = java.util.Calendar.getInstance();
        // On open the label shows the current year, then the year string, the current month number
        // and the month string.
        assertEquals(now.get(java.util.Calendar.YEAR) + calendar.getString(R.string.year)
                        + (now.get(java.util.Calendar.MONTH) + 1) + calendar.getString(R.string.month),
                ((TextView) calendar.findViewById(R.id.tv_month)).getText().toString());
        final String thisMonth = String.format(java.util.Locale.CHINA, "ordid=9&month=%d-%02d",
                now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        // Stepping back one month also crosses a year boundary in January.
        now.add(java.util.Calendar.MONTH, -1);
        final String lastMonth = String.format(java.util.Locale.CHINA, "ordid=9&month=%d-%02d",
                now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1);
        // The test passes only once requests for both the current and the previous month have been
        // sent.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String log = backend.requests();
                return log.contains("GET /advpay/punch_calendar.php?" + thisMonth)
                        && log.contains("GET /advpay/punch_calendar.php?" + lastMonth);
            }
        });
        // The pager holds three month pages.
        assertEquals(3, ((android.support.v4.view.ViewPager) calendar.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void paymentAccountNeedsAnAccountBeforeItIsSent() throws Exception {
        backend.login("42");
        // Every account field in the worker reply is empty, so the form starts blank.
        backend.answer("user/worker_info.php", "{\"ret\":1,\"workerInfo\":{\"wxaccount\":\"\",\"alipay\":\"\",\"cardname\":\"\"}}");
        backend.answer("advpay/payment.php", "{\"ret\":1}");
        final AdvpayPaymentActivity payment = Robolectric.buildActivity(AdvpayPaymentActivity.class,
                new Intent().putExtra("workerid", "3")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /user/worker_info.php?workerid=3");
            }
        });
        // Submitting with no account shows the input_apply_info toast, and the form stays open.
        payment.findViewById(R.id.submit).performClick();
        assertEquals(payment.getString(R.string.input_apply_info),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) payment.findViewById(R.id.ali_account)).setText("ali@example.com");
        payment.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen finishing is the sign that the payment reply was handled.
                return payment.isFinishing();
            }
        });
        String log = backend.requests();
        assertTrue(log, log.contains("POST /advpay/payment.php?workerid=3"));
        // The first and last positions of the payment path match only when it was sent exactly
        // once, so the blank submit sent nothing.
        assertEquals(log, log.indexOf("/advpay/payment.php"), log.lastIndexOf("/advpay/payment.php"));
    }

    @Test
    public void calendarShowsTheMonthsPunchesAndOpensThePunchOfADay() throws Exception {
        backend.login("42");
        // The punch days use the current yyyy-MM, so they fall in the month the calendar shows on
        // open.
        final String month = new java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.CHINA).format(new java.util.Date());
        // Day 1 has only an on-punch time, while day 2 has both times, an address and a position.
        backend.answer("advpay/calendar.php", "{\"ret\":1,\"area\":\"龙华区\",\"punchList\":["
                + "{\"day\":\"" + month + "-01\",\"ontime\":\"08:01\",\"offtime\":\"\",\"pos\":\"114.03,22.65\",\"address\":\"一号门\"},"
                + "{\"day\":\"" + month + "-02\",\"ontime\":\"08:02\",\"offtime\":\"18:05\",\"pos\":\"114.03,22.65\",\"address\":\"二号门\"}]}");
        AdvpayCalendarActivity calendar = Robolectric.buildActivity(AdvpayCalendarActivity.class,
                new Intent().putExtra("ordid", "9")).setup().get();
        final com.vallelin.work.custom.PunchCalendarView grid =
                (com.vallelin.work.custom.PunchCalendarView) calendar.findViewById(R.id.calendar);
        // A one-element array lets the anonymous Callable record the cell position it found.
        final int[] second = {-1};
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < grid.getCalendarList().size(); i++) {
                    // A cell counts only if it holds a punch bundle for day 2; the loop keeps the
                    // last such position.
                    if (grid.getCalendarList().get(i).containsKey("punch") && grid.getCalendarList().get(i).getInt("day") == 2) {
                        second[0] = i;
                    }
                }
                return second[0] >= 0;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /advpay/calendar.php?ordid=9&month=" + month));
        // The adapter builds the cell for that position so its texts can be read.
        android.view.View cell = grid.getAdapter().getView(second[0], null, grid);
        assertEquals("08:02", ((TextView) cell.findViewById(R.id.on_punch)).getText().toString());
        assertEquals("18:05", ((TextView) cell.findViewById(R.id.off_punch)).getText().toString());
        grid.performItemClick(cell, second[0], 0);
        Intent map = shadowOf(calendar).getNextStartedActivity();
        assertEquals(AdvpayPunchMapActivity.class.getName(), map.getComponent().getClassName());
        // The map gets the full date, the day's address and the reply's top-level area, plus type
        // 2 for this day.
        assertEquals(month + "-02", map.getStringExtra("date"));
        assertEquals("二号门", map.getStringExtra("address"));
        assertEquals("龙华区", map.getStringExtra("area"));
        assertEquals(2, map.getIntExtra("type", 0));
    }

    @Test
    public void calendarsOutliveAnEmptyReply() throws Exception {
        backend.login("42");
        // Empty bodies for all three calendar paths check that no screen breaks on an unreadable
        // reply.
        backend.answer("advpay/calendar.php", "");
        backend.answer("advpay/attendance_calendar.php", "");
        backend.answer("advpay/punch_calendar.php", "");
        final Set<String> done = new HashSet<>();
        // The queue calls this listener for each finished request, whether it succeeded or failed,
        // so it records the path of every reply handled.
        RequestManager.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                done.add(Uri.parse(request.getUrl()).getPath());
            }
        });
        Robolectric.buildActivity(AdvpayCalendarActivity.class, new Intent().putExtra("ordid", "9")).setup();
        Robolectric.buildActivity(AttendanceCalendarActivity.class, new Intent().putExtra("ordid", "9")).setup();
        Robolectric.buildActivity(AdvpayPunchCalendarActivity.class,
                new Intent().putExtra("ordid", "9").putExtra("area", "深圳")).setup();
        // Waits until a request to each calendar path has finished; a crash while handling a reply
        // would fail the test before this.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.contains("/advpay/calendar.php") && done.contains("/advpay/attendance_calendar.php")
                        && done.contains("/advpay/punch_calendar.php");
            }
        });
    }

    @Test
    public void aWorkCardUploadThatFailsAfterTheScreenIsLeftTellsTheUser() throws Exception {
        backend.login("42");
        backend.answer("advpay/order_info.php", "{\"ret\":1,\"orderInfo\":{\"wophotourl\":\"\"}}");
        // With storage and camera granted, the photo chooser goes straight on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The first picture path that TestMediaStore.pictures returns for card.jpg becomes the
        // chosen photo.
        File photo = new File(TestMediaStore.pictures("card.jpg").get(0));
        ActivityController<AdvpayWorkcardActivity> controller = Robolectric.buildActivity(AdvpayWorkcardActivity.class,
                new Intent().putExtra("ordid", "9")).setup();
        AdvpayWorkcardActivity card = controller.get();
        card.findViewById(R.id.work_card).performClick();
        // Item 0 of the chooser dialog is the gallery choice, whose result comes back with the
        // photo's URI as data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        card.findViewById(R.id.upload).performClick();
        // The screen is destroyed right after the upload starts, so the reply arrives after the
        // screen is gone.
        controller.pause().stop().destroy();
        final String fail = card.getString(R.string.upload_work_card_fail);
        // With no answer for order_work_card.php, the upload fails, and the failure toast must
        // still appear after the screen is destroyed.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fail.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("POST /user/order_work_card.php?ordid=9"));
    }

    @Test
    public void aCameraPhotoSurvivesTheScreenBeingRecreated() throws Exception {
        backend.login("42");
        backend.answer("advpay/order_info.php", "{\"ret\":1,\"orderInfo\":{\"wophotourl\":\"\"}}");
        backend.answer("user/order_work_card.php", "{\"ret\":1}");
        // Mounted external storage lets the camera choice write its photo there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<AdvpayWorkcardActivity> controller = Robolectric.buildActivity(AdvpayWorkcardActivity.class,
                new Intent().putExtra("ordid", "9")).setup();
        AdvpayWorkcardActivity card = controller.get();
        card.findViewById(R.id.work_card).performClick();
        // Item 1 of the chooser is the camera, which starts an image-capture intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(card).getNextStartedActivityForResult().intent.getAction());
        // Writes a 40 by 30 JPEG named work_card.jpg to external storage, the file the camera app
        // would have saved.
        OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "work_card.jpg"));
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The system drops the screen while the camera app is in front.
        final AdvpayWorkcardActivity recreated = controller.recreate().get();
        // The result carries no image data, so the recreated screen can only find the photo
        // through what it saved before recreation.
        shadowOf(recreated).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        recreated.findViewById(R.id.upload).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The upload button comes back enabled once the upload request has been handled.
                return recreated.findViewById(R.id.upload).isEnabled();
            }
        });
        // Takes the text after the first work-card POST marker up to the end of that line; the
        // question mark is escaped because split takes a regex.
        String line = backend.requests().split("POST /user/order_work_card.php\\?ordid=9")[1].split("\n")[0];
        // The multipart part uploadimg must carry a file named img.jpg.
        assertTrue(line, line.contains("uploadimg=[file img.jpg"));
    }
}
