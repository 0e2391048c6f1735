/*
 * Exercises the settings screens and the screens they lead to: logout, the FAQ list and detail,
 * feedback, password change and set, mobile change, version check, the static text pages and
 * account cancellation. Each test logs in user 42 through the Backend rule, answers the endpoints
 * it needs with JSON or an HTML error page, builds the activity, drives it through clicks or local
 * broadcasts, and then checks views, toasts, started intents, the "user" UserPrefs and the request
 * log. Where a reply is handled later than the click, Backend.waitFor polls a visible outcome such
 * as a toast, finishing or an adapter count before the assertions run.
 */
package com.vallelin.work.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.TestMediaStore;
import com.vallelin.work.custom.UpdateDialog;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void logoutClearsTheUserAndTellsTheApp() throws Exception {
        // The later assertions show that this login gives uid 42 and a stored mobile whose masked
        // form is 138******00.
        backend.login("42");
        final List<String> heard = new ArrayList<>();
        // The receiver is registered on the application context before the screen is built, so the
        // LOGOUT broadcast sent during logout has somewhere to arrive.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("LOGOUT"));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        // The version label is the version name with a "v" in front of it.
        assertTrue(((TextView) setting.findViewById(R.id.current_version)).getText().toString().startsWith("v"));
        setting.findViewById(R.id.logout_button).performClick();
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so the queue has
        // to be drained before heard can hold LOGOUT.
        ShadowLooper.idleMainLooper();
        UserPrefs prefs = UserPrefs.getInstance(setting, "user");
        // Logout blanks each of the four user fields to an empty string instead of leaving the old
        // values behind.
        assertEquals("", prefs.getUid());
        assertEquals("", prefs.getUserToken());
        assertEquals("", prefs.getNick());
        assertEquals("", prefs.getMobile());
        assertTrue(heard.contains("LOGOUT"));
        assertTrue(setting.isFinishing());
    }

    @Test
    public void settingRowsOpenTheirScreens() throws Exception {
        backend.login("42");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        setting.findViewById(R.id.layout_feedback).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // intent started by the account row.
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.layout_account_security).performClick();
        assertEquals(AccountActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faqListShowsTheQuestionsAndOpensOne() throws Exception {
        backend.login("42");
        backend.answer("setting/faq.php", "{\"ret\":1,\"total\":2,\"faqList\":["
                + "{\"faqid\":\"1\",\"title\":\"怎么找工作\"},{\"faqid\":\"2\",\"title\":\"怎么改密码\"}]}");
        final FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) faq.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait is on the adapter count, because the rows only arrive once the reply
                // has been parsed.
                return list.getAdapter().getItemCount() >= 2;
            }
        });
        // Without an explicit measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // The first page is asked for with start=0 and a page size of 20.
        assertTrue(backend.requests(), backend.requests().contains("GET /setting/faq.php?start=0&num=20"));
        TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.faq);
        assertEquals("怎么找工作", first.getText().toString());
    }

    @Test
    public void faqDetailShowsTheAnswer() throws Exception {
        backend.login("42");
        backend.answer("setting/faq_info.php", "{\"ret\":1,\"faqInfo\":{\"faqid\":\"1\",\"title\":\"怎么找工作\","
                + "\"body\":\"<p>先登录</p>\"}}");
        final FAQDetailActivity detail = Robolectric.buildActivity(FAQDetailActivity.class,
                new Intent().putExtra("faqid", "1")).setup().get();
        final TextView body = (TextView) detail.findViewById(R.id.faq_body);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return body.getText().toString().contains("先登录");
            }
        });
        assertEquals("怎么找工作", ((TextView) detail.findViewById(R.id.faq_title)).getText().toString());
        // The faqid extra passed to the screen is sent unchanged as the query parameter.
        assertTrue(backend.requests(), backend.requests().contains("GET /setting/faq_info.php?faqid=1"));
    }

    @Test
    public void feedbackPostsTheTextAndCloses() throws Exception {
        backend.login("42");
        backend.answer("setting/feedback.php", "{\"ret\":1}");
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
        ((EditText) feedback.findViewById(R.id.content)).setText("闪退了");
        feedback.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finishing is the signal that the success reply was handled; the toast is checked
                // after it.
                return feedback.isFinishing();
            }
        });
        assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /setting/feedback.php"));
        // The form body carries the uid of the logged-in user next to the feedback text.
        assertTrue(sent, sent.contains("uid=42"));
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        backend.login("42");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
        // No wait is needed here, because the empty-content check shows its toast within the click
        // and sends nothing.
        feedback.findViewById(R.id.submit).performClick();
        assertEquals(feedback.getString(R.string.input_feedback), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests().contains("feedback.php"));
    }

    @Test
    public void feedbackAfterARefusedPhotoUploadSaysSoInsteadOfWaiting() throws Exception {
        backend.login("42");
        // An upload reply of ret 0 is the refusal case that this test follows.
        backend.answer("forum/img_upload.php", "{\"ret\":0}");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
        ((EditText) feedback.findViewById(R.id.content)).setText("闪退了");
        IAlbumItem photo = new IAlbumItem();
        photo.setPath(TestMediaStore.pictures("a.jpg").get(0));
        // BitmapUtils.albumItems is a static list that the multi-select broadcast reads, so the
        // photo goes in before the broadcast is sent.
        BitmapUtils.albumItems.add(photo);
        // sendBroadcastSync delivers on the calling thread, which starts the upload at once, just
        // as a selection from the picker would.
        LocalBroadcastManager.getInstance(feedback).sendBroadcastSync(new Intent("POST_PHOTO_MULTI_SELECTED"));
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first toast is the upload failure, and it marks the point at which the
                // refusal has been handled.
                return ShadowToast.shownToastCount() == 1;
            }
        });
        feedback.findViewById(R.id.submit).performClick();
        // A count of exactly two shows that the submit click raised its own upload-failure toast
        // straight away, without waiting or sending any feedback.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(feedback.getString(R.string.upload_img_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests().contains("feedback.php"));
    }

    @Test
    public void passwordChangeWithAWrongOldPassShowsItAndStaysOpen() throws Exception {
        backend.login("42");
        // A reply of ret 0 with this reason is expected to map to the oldpass_error string, which
        // the wait below looks for.
        backend.answer("login/pass_mod.php", "{\"ret\":0,\"reason\":\"oldpass error\"}");
        PassModActivity mod = Robolectric.buildActivity(PassModActivity.class, new Intent()).setup().get();
        ((EditText) mod.findViewById(R.id.oldpass)).setText("secret1");
        ((EditText) mod.findViewById(R.id.newpass)).setText("better2");
        ((EditText) mod.findViewById(R.id.renewpass)).setText("better2");
        mod.findViewById(R.id.modify).performClick();
        final String wrong = mod.getString(R.string.oldpass_error);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wrong.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(mod.isFinishing());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /login/pass_mod.php"));
        // The new password goes in the form body as typed.
        assertTrue(sent, sent.contains("newpass=better2"));
    }

    @Test
    public void mobileChangeSendsACodeAndOpensTheVerifyStep() throws Exception {
        backend.login("42");
        backend.answer("reg/reg_code.php", "{\"ret\":1}");
        final MobileChangeActivity change = Robolectric.buildActivity(MobileChangeActivity.class, new Intent()).setup().get();
        // The current number shown comes from the logged-in user, not from the backend.
        assertTrue(((TextView) change.findViewById(R.id.current_mobile)).getText().toString().contains("13800000000"));
        ((EditText) change.findViewById(R.id.mobile)).setText("13700000002");
        change.findViewById(R.id.next).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity
                // below can still return it.
                return shadowOf(change).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(change).getNextStartedActivity();
        assertEquals(MobileChangeVerifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13700000002", next.getStringExtra("mobile"));
        // The code request carries the new number, not the current one.
        assertTrue(backend.requests(), backend.requests().contains("mobile=13700000002"));
    }

    @Test
    public void versionIsTheManifestsAndTheSameVersionOnTheBackEndIsTheNewest() throws Exception {
        backend.login("42");
        // The backend reports the same version as the app's own, and an equal version is treated
        // as up to date.
        backend.answer("version/android.php", "{\"ret\":1,\"version\":\"2.0\",\"downloadUrl\":\"http://127.0.0.1:8686/app.apk\","
                + "\"updateWords\":\"修复问题\",\"apkSize\":\"5M\"}");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        assertEquals("v2.0", ((TextView) setting.findViewById(R.id.current_version)).getText().toString());
        setting.findViewById(R.id.layout_version_check).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either outcome ends the wait, so a wrongly shown update dialog fails on the
                // assertions below instead of running into the wait's limit.
                return ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() instanceof UpdateDialog;
            }
        });
        assertEquals(setting.getString(R.string.newest_version), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertTrue(backend.requests(), backend.requests().contains("GET /version/android.php"));
        setting.findViewById(R.id.layout_about_us).performClick();
        // The about screen is built from the intent the settings screen started, so whatever that
        // intent carries reaches it.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class,
                shadowOf(setting).getNextStartedActivity()).setup().get();
        assertEquals("v2.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void businessAndPrivacyScreensShowTheirText() throws Exception {
        backend.login("42");
        Activity business = Robolectric.buildActivity(BusinessActivity.class, new Intent()).setup().get();
        // The business text view has no id checked here, so it is reached by position: the second
        // child of the content view's first child.
        ViewGroup page = (ViewGroup) ((ViewGroup) business.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(business.getString(R.string.acc_business_contact), ((TextView) page.getChildAt(1)).getText().toString());
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, new Intent()).setup().get();
        String text = ((TextView) privacy.findViewById(R.id.privacy)).getText().toString();
        assertTrue(text, text.startsWith("我们非常重视你的个人信息和隐私保护。\n\n一、我们收集的信息\n"));
    }

    @Test
    public void accountCancelShowsTheMobileAndCancelsOnceConfirmed() throws Exception {
        backend.login("42");
        backend.answer("reg/account_cancel.php", "{\"ret\":1}");
        final AccountCancelActivity cancel = Robolectric.buildActivity(AccountCancelActivity.class, new Intent()).setup().get();
        // Masking keeps the first three and last two digits of the eleven-digit mobile and puts
        // six asterisks in place of the rest.
        assertEquals("将 138******00 所绑定的账号注销", ((TextView) cancel.findViewById(R.id.top)).getText().toString());
        // The agreement link opens the cancellation terms.
        TextView tip = (TextView) cancel.findViewById(R.id.tip);
        ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class)[0].onClick(tip);
        Activity terms = Robolectric.buildActivity(AccountTipActivity.class,
                shadowOf(cancel).getNextStartedActivity()).setup().get();
        String text = ((TextView) terms.findViewById(R.id.content)).getText().toString();
        assertTrue(text, text.startsWith("一、注销须知\n"));
        // The cancel button only opens a confirmation dialog; the next line checks that no request
        // has gone out yet.
        cancel.findViewById(R.id.cancel).performClick();
        assertFalse(backend.requests().contains("account_cancel.php"));
        // Only the dialog's ensure button sends the cancellation.
        ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cancel.isFinishing();
            }
        });
        // A successful cancellation blanks the stored uid and mobile, in the same way that logout
        // does.
        assertEquals("", UserPrefs.getInstance(cancel, "user").getUid());
        assertEquals("", UserPrefs.getInstance(cancel, "user").getMobile());
        assertTrue(backend.requests(), backend.requests().contains("POST /reg/account_cancel.php"));
    }

    @Test
    public void anAccountCancelReplyThatIsNotJsonIsShownAsAFailure() throws Exception {
        backend.login("42");
        // An HTML reply cannot be parsed as JSON, so it is expected to follow the failure path.
        backend.answer("reg/account_cancel.php", "<html>502 Bad Gateway</html>");
        AccountCancelActivity cancel = Robolectric.buildActivity(AccountCancelActivity.class, new Intent()).setup().get();
        cancel.findViewById(R.id.cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("注销账号失败", ShadowToast.getTextOfLatestToast());
        assertFalse(cancel.isFinishing());
        // On failure the stored user is left untouched.
        assertEquals("42", UserPrefs.getInstance(cancel, "user").getUid());
    }

    @Test
    public void mobileScreenShowsTheMaskedNumberAndOpensTheChange() throws Exception {
        backend.login("42");
        MobileActivity mobile = Robolectric.buildActivity(MobileActivity.class, new Intent()).setup().get();
        TextView number = (TextView) mobile.findViewById(R.id.mobile);
        // The same masking as on the cancel screen, with a label in front of the number.
        assertEquals("当前手机号：138******00", number.getText().toString());
        mobile.findViewById(R.id.change).performClick();
        assertEquals(MobileChangeActivity.class.getName(),
                shadowOf(mobile).getNextStartedActivity().getComponent().getClassName());
        // Once the new number is verified the screen shows it.
        UserPrefs.getInstance(mobile, "user").setMobile("13700000002");
        LocalBroadcastManager.getInstance(mobile).sendBroadcast(new Intent("MOBILE_CHANGE"));
        // sendBroadcast is asynchronous, so the main looper has to be drained before the label is
        // updated.
        ShadowLooper.idleMainLooper();
        assertEquals("当前手机号：137******02", number.getText().toString());
    }

    @Test
    public void passwordSetSendsTheNewPassAndSavesItsHash() throws Exception {
        backend.login("42");
        backend.answer("login/pass_set.php", "{\"ret\":1}");
        final PassSetActivity set = Robolectric.buildActivity(PassSetActivity.class, new Intent()).setup().get();
        ((EditText) set.findViewById(R.id.pass)).setText("better2");
        ((EditText) set.findViewById(R.id.repass)).setText("better2");
        set.findViewById(R.id.set).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return set.isFinishing();
            }
        });
        assertEquals(set.getString(R.string.pass_set_success), ShadowToast.getTextOfLatestToast());
        // The stored password is the CommonUtils.hashPassword result, while the request below
        // carries the plain text.
        assertEquals(CommonUtils.hashPassword("better2"), UserPrefs.getInstance(set, "user").getPass());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /login/pass_set.php"));
        assertTrue(sent, sent.contains("pass=better2"));
        assertTrue(sent, sent.contains("uid=42"));
    }
}
