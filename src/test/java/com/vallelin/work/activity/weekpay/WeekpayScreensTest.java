/*
 * Exercises the week-pay screens: the summary, its payout records, the monthly punch list, the
 * payment account form and the work card upload from the gallery or the camera. Every test logs in
 * through the Backend rule, gives it JSON replies for the paths the screen calls, builds the
 * activity with Robolectric and waits until the reply shows in the views. Assertions then cover
 * the displayed values, the request log kept by Backend, and the intent or toast a click produces.
 * The two upload tests write a real JPEG where the screen will read it, so the upload request
 * carries a file part.
 */
package com.vallelin.work.activity.weekpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WeekpayScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void weekpayShowsJobPayAndOpensPunchList() throws Exception {
        backend.login("42");
        // With weekpay 150, punchDay 5 and lastPunchDay 2, the screen must show 150 × 5 = 750 as
        // the week pay and 150 × 2 = 300 as the advance pay.
        backend.answer("weekpay/info.php", "{\"ret\":1,\"orderInfo\":{\"ordid\":\"9\",\"workerid\":\"3\",\"wophotoid\":0},"
                + "\"jobInfo\":{\"companyname\":\"富士康\",\"weekpay\":150},\"punchDay\":5,\"lastPunchDay\":2,"
                + "\"onPunch\":{\"punchTime\":\"08:01\"},\"advTime\":\"周五\"}");
        final WeekpayActivity weekpay = Robolectric.buildActivity(WeekpayActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "富士康".equals(((TextView) weekpay.findViewById(R.id.job)).getText().toString());
            }
        });
        assertEquals("750", ((TextView) weekpay.findViewById(R.id.week_pay)).getText().toString());
        assertEquals("300", ((TextView) weekpay.findViewById(R.id.adv_pay)).getText().toString());
        assertEquals("周五", ((TextView) weekpay.findViewById(R.id.time)).getText().toString());
        // The reply has an onPunch entry with a punch time, so the clock-in entry is disabled
        // while clock-out stays enabled.
        assertTrue(!weekpay.findViewById(R.id.on_punch).isEnabled());
        assertTrue(weekpay.findViewById(R.id.off_punch).isEnabled());
        weekpay.findViewById(R.id.weekpay_punch).performClick();
        // The punch list is opened with the order id taken from orderInfo, here 9.
        Intent next = shadowOf(weekpay).getNextStartedActivity();
        assertEquals(WeekpayPunchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9", next.getStringExtra("ordid"));
    }

    @Test
    public void failedInfoLeavesThePunchEntriesClosed() throws Exception {
        backend.login("42");
        // ret 0 marks a failed reply, which carries no order or job data.
        backend.answer("weekpay/info.php", "{\"ret\":0}");
        final WeekpayActivity weekpay = Robolectric.buildActivity(WeekpayActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return weekpay.getString(R.string.cannot_adv_pay).equals(
                        ((TextView) weekpay.findViewById(R.id.time)).getText().toString());
            }
        });
        assertEquals(weekpay.getString(R.string.cannot_adv_pay),
                ((TextView) weekpay.findViewById(R.id.time)).getText().toString());
        // No pay data arrived, so the week pay falls back to 0.
        assertEquals("0", ((TextView) weekpay.findViewById(R.id.week_pay)).getText().toString());
        weekpay.findViewById(R.id.weekpay_punch).performClick();
        // With no order loaded, a click on the punch entry starts no activity.
        assertEquals(null, shadowOf(weekpay).getNextStartedActivity());
    }

    @Test
    public void weekpayRecordsListTheOrdersPayouts() throws Exception {
        backend.login("42");
        // Two records are returned; only the first is checked, whose money 750 must appear behind
        // the yuan sign.
        backend.answer("weekpay/record_list.php", "{\"ret\":1,\"total\":2,\"weekpayRecordList\":["
                + "{\"money\":\"750\",\"ctime\":\"05-01\",\"state\":1,\"statestr\":\"已发放\",\"memo\":\"\"},"
                + "{\"money\":\"300\",\"ctime\":\"05-08\",\"state\":0,\"statestr\":\"审核中\",\"memo\":\"\"}]}");
        Intent intent = new Intent().putExtra("ordid", "9");
        final WeekpayRecordActivity records = Robolectric.buildActivity(WeekpayRecordActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) records.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 2;
            }
        });
        // The first page is requested with start=0 and the order id from the intent extra.
        assertTrue(backend.requests(), backend.requests().contains("GET /weekpay/record_list.php?ordid=9&start=0"));
        // The layout creates and binds the row view holders; without it the holder lookup returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView money = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.money);
        assertEquals(records.getString(R.string.sign_yuan) + "750", money.getText().toString());
    }

    @Test
    public void emptyWeekpayRecordsShowTheEmptyText() throws Exception {
        backend.login("42");
        // An empty weekpayRecordList, with no total field, must switch the screen to its empty
        // text.
        backend.answer("weekpay/record_list.php", "{\"ret\":1,\"weekpayRecordList\":[]}");
        final WeekpayRecordActivity records = Robolectric.buildActivity(WeekpayRecordActivity.class,
                new Intent().putExtra("ordid", "9")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // list_empty is null-checked inside the wait, so a missing view keeps the wait
                // going instead of throwing.
                TextView empty = (TextView) records.findViewById(R.id.list_empty);
                return empty != null && records.getString(R.string.weekpay_record_empty).equals(empty.getText().toString());
            }
        });
    }

    @Test
    public void weekpayPunchesListTheMonthsPunches() throws Exception {
        backend.login("42");
        backend.answer("weekpay/punch_list.php", "{\"ret\":1,\"weekpayPunchList\":[{\"day\":\"05-06\",\"type\":1,"
                + "\"punchTime\":\"08:01\",\"address\":\"一号门\",\"state\":1,\"reason\":\"\"}]}");
        WeekpayPunchActivity punches = Robolectric.buildActivity(WeekpayPunchActivity.class,
                new Intent().putExtra("ordid", "9")).setup().get();
        final RecyclerView list = (RecyclerView) punches.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 1;
            }
        });
        // Only the prefix is matched because the month parameter depends on the current date.
        assertTrue(backend.requests(), backend.requests().contains("GET /weekpay/punch_list.php?ordid=9&month="));
    }

    @Test
    public void paymentAccountLoadsTheWorkerAndSubmitsTheAccounts() throws Exception {
        backend.login("42");
        // The worker reply fills the form: wx account wx_1 and the card name, with the alipay
        // field empty.
        backend.answer("user/worker_info.php", "{\"ret\":1,\"workerInfo\":{\"wxaccount\":\"wx_1\",\"alipay\":\"\","
                + "\"cardname\":\"王五\",\"bankphotourl\":\"\"}}");
        // The save reply fails with ret 0, so the form must report the failure and stay open.
        backend.answer("weekpay/payment.php", "{\"ret\":0,\"reason\":\"save is error\"}");
        final WeekpayPaymentActivity payment = Robolectric.buildActivity(WeekpayPaymentActivity.class,
                new Intent().putExtra("workerid", "3")).setup().get();
        final android.widget.EditText wx = (android.widget.EditText) payment.findViewById(R.id.wx_account);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the worker reply has been written into the wx account field.
                return "wx_1".equals(wx.getText().toString());
            }
        });
        assertEquals("王五", ((TextView) payment.findViewById(R.id.name)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/worker_info.php?workerid=3"));
        // Submitting posts the form with the worker id from the intent; the failing reply must
        // surface as the upload_bank_card_fail toast.
        payment.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return payment.getString(R.string.upload_bank_card_fail).equals(
                        org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("POST /weekpay/payment.php?workerid=3"));
        assertTrue(backend.requests(), backend.requests().contains("wxaccount=wx_1"));
        // After the failure the submit button is enabled again and the screen is not finishing, so
        // the user can retry.
        assertTrue(payment.findViewById(R.id.submit).isEnabled());
        assertTrue(!payment.isFinishing());
    }

    @Test
    public void workCardUploadsThePhotoPickedFromTheGallery() throws Exception {
        backend.login("42");
        backend.answer("weekpay/order_info.php", "{\"ret\":1,\"orderInfo\":{\"wophotourl\":\"\"}}");
        backend.answer("user/order_work_card.php", "{\"ret\":1}");
        final WeekpayWorkcardActivity card = Robolectric.buildActivity(WeekpayWorkcardActivity.class,
                new Intent().putExtra("ordid", "9")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The gallery flow starts only once the screen has asked for the order info.
                return backend.requests().contains("GET /weekpay/order_info.php?ordid=9");
            }
        });
        // The gallery answers with a JPEG of Robolectric's media store.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "card.jpg");
        row.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert yields the content URI the gallery result will carry; the DATA column queried
        // next holds the file path behind it.
        android.net.Uri picked = card.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        android.database.Cursor data = card.getContentResolver().query(picked,
                new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
        data.moveToFirst();
        // The path may lie in directories that do not exist yet, hence mkdirs before a 40 by 30
        // JPEG at quality 90 is written into it.
        java.io.File photo = new java.io.File(data.getString(0));
        data.close();
        photo.getParentFile().mkdirs();
        java.io.OutputStream out = new java.io.FileOutputStream(photo);
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The work card view opens a dialog whose item 0 leads to the gallery pick.
        card.findViewById(R.id.work_card).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked URI is handed back as the gallery's result; the screen must resolve it to the
        // JPEG written above.
        shadowOf(card).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        card.findViewById(R.id.upload).performClick();
        // The upload button comes back enabled once the upload reply has been handled, which marks
        // the end of the request.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card.findViewById(R.id.upload).isEnabled();
            }
        });
        assertEquals(card.getString(R.string.upload_work_card_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Takes the rest of the logged line after the POST path; if that POST is missing, index 1
        // does not exist and the test fails with an exception.
        String line = backend.requests().split("POST /user/order_work_card.php\\?ordid=9")[1].split("\n")[0];
        // The image part is logged under the field uploadimg with the file name img.jpg, not the
        // picked file's name card.jpg.
        assertTrue(line, line.contains("uploadimg=[file img.jpg"));
    }

    @Test
    public void aCameraPhotoSurvivesTheScreenBeingRecreated() throws Exception {
        backend.login("42");
        backend.answer("weekpay/order_info.php", "{\"ret\":1,\"orderInfo\":{\"wophotourl\":\"\"}}");
        backend.answer("user/order_work_card.php", "{\"ret\":1}");
        // The camera path needs mounted external storage and the camera permission before item 1
        // of the dialog starts the capture intent.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        org.robolectric.android.controller.ActivityController<WeekpayWorkcardActivity> controller =
                Robolectric.buildActivity(WeekpayWorkcardActivity.class, new Intent().putExtra("ordid", "9")).setup();
        WeekpayWorkcardActivity card = controller.get();
        card.findViewById(R.id.work_card).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written straight to work_card.jpg in external storage, the file the screen
        // must upload after the capture returns.
        java.io.OutputStream out = new java.io.FileOutputStream(
                new java.io.File(android.os.Environment.getExternalStorageDirectory(), "work_card.jpg"));
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The system drops the screen while the camera app is in front.
        final WeekpayWorkcardActivity recreated = controller.recreate().get();
        // Request code 1 with an empty result intent: the recreated screen gets no image data, so
        // it must find the photo from state kept across recreation.
        shadowOf(recreated).callOnActivityResult(1, android.app.Activity.RESULT_OK, new Intent());
        recreated.findViewById(R.id.upload).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recreated.findViewById(R.id.upload).isEnabled();
            }
        });
        // The upload from the recreated screen must still carry the camera photo as uploadimg.
        String line = backend.requests().split("POST /user/order_work_card.php\\?ordid=9")[1].split("\n")[0];
        assertTrue(line, line.contains("uploadimg=[file img.jpg"));
    }
}
