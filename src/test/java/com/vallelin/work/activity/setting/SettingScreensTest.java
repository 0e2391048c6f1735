package com.vallelin.work.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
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
        backend.login("42");
        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("LOGOUT"));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        assertTrue(((TextView) setting.findViewById(R.id.current_version)).getText().toString().startsWith("v"));
        setting.findViewById(R.id.logout_button).performClick();
        ShadowLooper.idleMainLooper();
        UserPrefs prefs = UserPrefs.getInstance(setting, "user");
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
                return list.getAdapter().getItemCount() >= 2;
            }
        });
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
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
                return feedback.isFinishing();
            }
        });
        assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /setting/feedback.php"));
        assertTrue(sent, sent.contains("uid=42"));
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        backend.login("42");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
        feedback.findViewById(R.id.submit).performClick();
        assertEquals(feedback.getString(R.string.input_feedback), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests().contains("feedback.php"));
    }

    @Test
    public void passwordChangeWithAWrongOldPassShowsItAndStaysOpen() throws Exception {
        backend.login("42");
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
        assertTrue(sent, sent.contains("newpass=better2"));
    }

    @Test
    public void mobileChangeSendsACodeAndOpensTheVerifyStep() throws Exception {
        backend.login("42");
        backend.answer("reg/reg_code.php", "{\"ret\":1}");
        final MobileChangeActivity change = Robolectric.buildActivity(MobileChangeActivity.class, new Intent()).setup().get();
        assertTrue(((TextView) change.findViewById(R.id.current_mobile)).getText().toString().contains("13800000000"));
        ((EditText) change.findViewById(R.id.mobile)).setText("13700000002");
        change.findViewById(R.id.next).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(change).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(change).getNextStartedActivity();
        assertEquals(MobileChangeVerifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13700000002", next.getStringExtra("mobile"));
        assertTrue(backend.requests(), backend.requests().contains("mobile=13700000002"));
    }
}
