/*
 * Robolectric tests for the sign-up and sign-in screens: registration, password reset, friend
 * suggestions after sign-up, WeChat login and binding, and mobile verification for a QQ account.
 * Each test registers canned JSON per path on the Backend rule, opens the activity and acts on its
 * views. It then polls with Backend.waitFor until a visible outcome appears, because the replies
 * arrive asynchronously. Results are read from the next started intent, the latest toast, the
 * shared UserPrefs "user" store and backend.requests(), a text log of what the screens sent. The
 * helpers whenAnswered and waitFor let a test wait for a reply that leaves nothing on screen.
 */
package com.vallelin.work.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    /**
     * Answers must be registered on this rule before the screen that uses them is built, since
     * several screens send their first request during setup.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Text of the most recent toast Robolectric recorded; tests compare it with string resources
     * to learn which branch a screen took.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Builds and sets up a registration screen filled for a submission that passes the local
     * checks: terms ticked, and mobile, password and code all set. Callers undo single fields to
     * reach the refusal paths.
     */
    private RegActivity fillReg() {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, new Intent()).setup().get();
        ((CheckBox) reg.findViewById(R.id.check)).setChecked(true);
        ((EditText) reg.findViewById(R.id.activity_reg_mobile)).setText("13900000001");
        ((EditText) reg.findViewById(R.id.activity_reg_pass)).setText("abc123");
        ((EditText) reg.findViewById(R.id.activity_reg_code)).setText("4321");
        return reg;
    }

    @Test
    public void registrationStoresTheNewUserAndOpensInfoGet() throws Exception {
        // A successful reply: ret 1 plus uid, token and a userInfo object, which the test expects
        // to end up in UserPrefs.
        backend.answer("reg/reg.php", "{\"ret\":1,\"uid\":\"77\",\"user_token\":\"tok77\",\"userInfo\":{"
                + "\"mobile\":\"13900000001\",\"nick\":\"新人\",\"gender\":\"1\",\"icon\":\"\",\"iconurl\":\"\","
                + "\"intro\":\"\",\"name\":\"\"}}");
        final RegActivity reg = fillReg();
        reg.findViewById(R.id.reg_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it; polling with the consuming call would lose it.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(reg).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(reg).getNextStartedActivity();
        assertEquals(InfoGetActivity.class.getName(), next.getComponent().getClassName());
        // The "option" extra tells the info screen that it was reached from registration.
        assertEquals("reg", next.getStringExtra("option"));
        // Prefs are read through the application context; they must hold uid 77, token tok77 and
        // the nick from the reply.
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        assertEquals("77", prefs.getUid());
        assertEquals("tok77", prefs.getUserToken());
        assertEquals("新人", prefs.getNick());
        assertEquals(reg.getString(R.string.reg_success), toast());
        String sent = backend.requests();
        // The request log is passed as the failure message, so a failing check prints what was
        // actually sent.
        assertTrue(sent, sent.contains("POST /reg/reg.php"));
        assertTrue(sent, sent.contains("mobile=13900000001"));
        assertTrue(sent, sent.contains("code=4321"));
    }

    @Test
    public void registrationWithAWrongCodeShowsItAndStoresNothing() throws Exception {
        // A refusal: ret 0 with a reason, which the screen turns into the code_error toast.
        backend.answer("reg/reg.php", "{\"ret\":0,\"reason\":\"code error\"}");
        final RegActivity reg = fillReg();
        reg.findViewById(R.id.reg_button).performClick();
        // Nothing is stored or started on refusal, so the wait keys on the button becoming enabled
        // again, which the test treats as the reply having been handled.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reg.findViewById(R.id.reg_button).isEnabled();
            }
        });
        assertEquals(reg.getString(R.string.code_error), toast());
        // An empty uid means nothing was stored.
        assertEquals("", UserPrefs.getInstance(reg, "user").getUid());
        assertEquals(null, shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void registrationWithoutAgreeingToTheTermsSendsNothing() throws Exception {
        RegActivity reg = fillReg();
        ((CheckBox) reg.findViewById(R.id.check)).setChecked(false);
        // Unticking the box after fillReg leaves the terms check as the only rule that fails.
        reg.findViewById(R.id.reg_button).performClick();
        // Checked without waiting: the terms check runs on the click itself, before any request
        // could go out.
        assertEquals(reg.getString(R.string.check_privacy_terms), toast());
        assertFalse(backend.requests().contains("/reg/reg.php"));
    }

    @Test
    public void passwordResetPostsTheNewPassAndCloses() throws Exception {
        // ret 1 alone is enough for the reset screen to report success and close.
        backend.answer("login/pass_reset.php", "{\"ret\":1}");
        final PassResetActivity reset = Robolectric.buildActivity(PassResetActivity.class, new Intent()).setup().get();
        ((EditText) reset.findViewById(R.id.mobile)).setText("13900000001");
        ((EditText) reset.findViewById(R.id.code)).setText("1111");
        ((EditText) reset.findViewById(R.id.new_pass)).setText("newpass1");
        ((EditText) reset.findViewById(R.id.renew_pass)).setText("newpass1");
        reset.findViewById(R.id.reset_button).performClick();
        // The screen finishing is the signal that the reply was handled.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reset.isFinishing();
            }
        });
        assertEquals(reset.getString(R.string.pass_reset_success), toast());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /login/pass_reset.php"));
        // The new password travels as the form field newpass.
        assertTrue(sent, sent.contains("newpass=newpass1"));
    }

    @Test
    public void passwordResetWithDifferentEntriesSendsNothing() throws Exception {
        PassResetActivity reset = Robolectric.buildActivity(PassResetActivity.class, new Intent()).setup().get();
        ((EditText) reset.findViewById(R.id.mobile)).setText("13900000001");
        ((EditText) reset.findViewById(R.id.code)).setText("1111");
        ((EditText) reset.findViewById(R.id.new_pass)).setText("newpass1");
        ((EditText) reset.findViewById(R.id.renew_pass)).setText("newpass2");
        // The two entries differ only in their last character, so the equality check is the one
        // that fails.
        reset.findViewById(R.id.reset_button).performClick();
        // All three checks run synchronously after the click: the mismatch toast, the screen
        // staying open and no reset request in the log.
        assertEquals(reset.getString(R.string.pass_not_equal), toast());
        assertFalse(reset.isFinishing());
        assertFalse(backend.requests().contains("pass_reset"));
    }

    @Test
    public void friendSuggestionsListAndARequestTurnsSkipIntoDone() throws Exception {
        // Logs in user 42 first; the suggestion and friend request calls are made for a logged-in
        // user.
        backend.login("42");
        // One suggested user with uid 8, whose uid later goes out as fuid.
        backend.answer("reg/suggest.php", "{\"ret\":1,\"suggestList\":[{\"uid\":\"8\",\"nick\":\"老张\","
                + "\"icon\":\"0\",\"gender\":\"1\",\"age\":\"30\",\"hometownstr\":\"\"}]}");
        backend.answer("friend/friend_request.php", "{\"ret\":1}");
        final SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, new Intent()).setup().get();
        final android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) suggest.findViewById(R.id.suggest_list);
        // The list fills asynchronously; waiting on the adapter count avoids touching rows before
        // they exist.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 1;
            }
        });
        // A RecyclerView only creates row views during a layout pass, and Robolectric does not lay
        // it out here by itself, so the test measures and lays it out at phone size before looking
        // up the first holder.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("老张", ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.add_friend).performClick();
        // Running the main looper applies the click's UI change; the skip label turns into the
        // complete text before the request is even seen in the log.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(suggest.getString(R.string.complete),
                ((android.widget.TextView) suggest.findViewById(R.id.skip)).getText().toString());
        // The friend request goes out in the background, so its log entry is awaited separately
        // from the label change.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("POST /friend/friend_request.php");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("fuid=8"));
        // After a request the same button leads on to the index screen.
        suggest.findViewById(R.id.skip).performClick();
        assertEquals(com.vallelin.work.activity.IndexActivity.class.getName(),
                shadowOf(suggest).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wechatBindAnswerBindsTheAccount() throws Exception {
        backend.login("42");
        // The bind reply returns the WeChat openid and nick that must land in prefs and on the
        // bind screen.
        backend.answer("user/bind_wx.php", "{\"ret\":1,\"openid\":\"wx-open-9\",\"nick\":\"微信小王\"}");
        // The bind screen is opened first so that it is alive when the bind result comes back and
        // can show the nick.
        com.vallelin.work.activity.money.BindWxActivity bind = Robolectric.buildActivity(
                com.vallelin.work.activity.money.BindWxActivity.class, new Intent()).setup().get();
        final com.vallelin.work.wxapi.WXEntryActivity entry = Robolectric.buildActivity(
                com.vallelin.work.wxapi.WXEntryActivity.class, new Intent()).setup().get();
        // Builds an auth response by hand and passes it straight to onResp; its state value
        // selects the binding path in WXEntryActivity.
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.code = "wxcode1";
        resp.state = "weixin_bind";
        entry.onResp(resp);
        // The entry screen closes once the bind reply is handled.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return entry.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /user/bind_wx.php"));
        assertTrue(sent, sent.contains("code=wxcode1"));
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        assertEquals("wx-open-9", prefs.getWxOpenid());
        assertEquals("微信小王", prefs.getWxNick());
        // BindWxActivity shows the nick on WX_BIND
        assertEquals("微信小王", ((android.widget.TextView) bind.findViewById(R.id.wx_nick)).getText().toString());
    }

    @Test
    public void wechatLoginAnswerLogsInThroughLoginActivity() throws Exception {
        // The sns login reply gives uid 55, token tok55 and a nick.
        backend.answer("login/sns_login.php", "{\"ret\":1,\"uid\":\"55\",\"user_token\":\"tok55\","
                + "\"userInfo\":{\"nick\":\"微信用户\",\"mobile\":\"13900000005\"}}");
        com.vallelin.work.wxapi.WXEntryActivity entry = Robolectric.buildActivity(
                com.vallelin.work.wxapi.WXEntryActivity.class, new Intent()).setup().get();
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.code = "wxcode2";
        resp.state = "weixin_login0";
        entry.onResp(resp);
        // With a login state the entry screen hands over at once: it finishes and starts
        // LoginActivity synchronously, so no wait is needed before these checks.
        assertTrue(entry.isFinishing());
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("index", -1));
        // The handed-over intent is used to build LoginActivity, which sends the sns login request
        // with the code during setup.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // The code travels in a GET query together with type=1.
        assertTrue(backend.requests(), backend.requests().contains("GET /login/sns_login.php?code=wxcode2&type=1"));
        UserPrefs prefs = UserPrefs.getInstance(login, "user");
        assertEquals("55", prefs.getUid());
        assertEquals("tok55", prefs.getUserToken());
        assertEquals("微信用户", prefs.getNick());
    }

    @Test
    public void mobileVerifyRegistersTheQqUserWithTheMobile() throws Exception {
        // A full sns registration reply; only uid, token and mobile are checked afterwards.
        backend.answer("reg/sns_reg.php", "{\"ret\":1,\"uid\":\"66\",\"user_token\":\"tok66\",\"userInfo\":{"
                + "\"nick\":\"QQ小王\",\"gender\":\"1\",\"icon\":\"\",\"iconurl\":\"http://q/1.png\",\"intro\":\"\","
                + "\"name\":\"\",\"mobile\":\"13900000006\",\"pwdmd5\":\"\",\"type\":\"0\",\"accgold\":0,\"nowgold\":0}}");
        // The extras carry the QQ account data that the verify screen submits together with the
        // mobile and code; the openid later shows up in the POST.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileVerifyActivity.class);
        intent.putExtra("openid", "qq-open-6");
        intent.putExtra("token", "qq-token");
        intent.putExtra("nick", "QQ小王");
        intent.putExtra("iconurl", "http://q/1.png");
        intent.putExtra("gender", "1");
        intent.putExtra("type", "0");
        intent.putExtra("index", 0);
        final MobileVerifyActivity verify = Robolectric.buildActivity(MobileVerifyActivity.class, intent).setup().get();
        ((EditText) verify.findViewById(R.id.mobile)).setText("13900000006");
        ((EditText) verify.findViewById(R.id.code)).setText("2468");
        verify.findViewById(R.id.ensure).performClick();
        // The verify screen finishes once registration succeeds.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verify.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /reg/sns_reg.php"));
        assertTrue(sent, sent.contains("openid=qq-open-6"));
        assertTrue(sent, sent.contains("mobile=13900000006"));
        assertTrue(sent, sent.contains("code=2468"));
        UserPrefs prefs = UserPrefs.getInstance(verify, "user");
        assertEquals("66", prefs.getUid());
        assertEquals("tok66", prefs.getUserToken());
        assertEquals("13900000006", prefs.getMobile());
    }

    /** Turns true once the app's request queue has delivered an answer. */
    private static boolean[] whenAnswered() {
        // A one-element array, so the anonymous listener can flip a flag that the caller still
        // holds.
        final boolean[] answered = new boolean[1];
        // Listens on the app's shared Volley queue, so the flag turns true when any request
        // finishes, not only a particular one; it must be called before the request is sent.
        RequestManager.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                answered[0] = true;
            }
        });
        return answered;
    }

    /**
     * Polls until the flag is set.
     */
    private static void waitFor(final boolean[] answered) throws Exception {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });
        // Idling the main looper lets the response callback posted there actually run before the
        // caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loginAnswerAfterTheScreenClosedIsDropped() throws Exception {
        // A successful login reply that will arrive after the screen is gone.
        backend.answer("login/login.php", "{\"ret\":1,\"uid\":\"42\",\"user_token\":\"t42\",\"userInfo\":{\"nick\":\"小王\"}}");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        LoginActivity login = controller.get();
        // Switches the screen to password login before its fields are filled.
        login.findViewById(R.id.pass_login).performClick();
        ((CheckBox) login.findViewById(R.id.check)).setChecked(true);
        ((EditText) login.findViewById(R.id.mobile)).setText("13800000000");
        ((EditText) login.findViewById(R.id.pass)).setText("secret");
        boolean[] answered = whenAnswered();
        login.findViewById(R.id.login_button).performClick();
        // The spinner dialog shows while the request is out.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Destroys the screen before the reply arrives; the test passes when delivering that reply
        // to the destroyed screen throws nothing.
        controller.pause().stop().destroy();
        waitFor(answered);
    }

    @Test
    public void refusedWechatLoginClosesTheSpinner() throws Exception {
        // ret 0 with no uid is a refused sns login.
        backend.answer("login/sns_login.php", "{\"ret\":0}");
        // Registered before the screen is built because the "code" extra makes LoginActivity send
        // the sns login during setup.
        boolean[] answered = whenAnswered();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("code", "wxcode3")).setup().get();
        waitFor(answered);
        // A refusal must close the spinner, show network_error and leave the screen open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(login.getString(R.string.network_error), toast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aRecycledSuggestionRowOffersTheAddAgain() throws Exception {
        backend.login("42");
        // Two suggestions, so that one holder can be rebound to a different user.
        backend.answer("reg/suggest.php", "{\"ret\":1,\"suggestList\":[{\"uid\":\"8\",\"nick\":\"老张\",\"icon\":\"0\","
                + "\"gender\":\"1\",\"age\":\"30\",\"hometownstr\":\"\"},{\"uid\":\"9\",\"nick\":\"小李\",\"icon\":\"0\","
                + "\"gender\":\"2\",\"age\":\"25\",\"hometownstr\":\"\"}]}");
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) suggest.findViewById(R.id.suggest_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        TextView add = (TextView) holder.itemView.findViewById(R.id.add_friend);
        // The click records the request for uid 8 and disables its button at once.
        add.performClick();
        assertFalse(add.isEnabled());
        // The same holder shown for the other user, as scrolling does, and then for the first again.
        list.getAdapter().onBindViewHolder(holder, 1);
        // onBindViewHolder is called directly on the same holder; the request state must follow
        // the user and not the holder, so row 1 shows the add text enabled and row 0 again shows
        // has_request disabled.
        assertTrue(add.isEnabled());
        assertEquals(suggest.getString(R.string.acc_add_friend), add.getText().toString());
        list.getAdapter().onBindViewHolder(holder, 0);
        assertFalse(add.isEnabled());
        assertEquals(suggest.getString(R.string.has_request), add.getText().toString());
    }
}
