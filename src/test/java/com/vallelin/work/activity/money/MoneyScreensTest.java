/*
 * Robolectric tests for the wallet screens: balance and entry points, transaction record tabs,
 * Alipay and WeChat account binding, and the cash and verify tip pages. Each test logs user 42 in
 * through the Backend rule and primes UserPrefs or canned answers. It then opens a screen and
 * checks its views, the next started intent, the prefs store or the request log. Unbinding is
 * confirmed through a dialog, and one test closes the screen while the unbind is still in flight.
 */
package com.vallelin.work.activity.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MoneyScreensTest {

    /**
     * Supplies the canned answers, the logged-in user and the request log for every test.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void walletShowsZeroAndCashEntryOpensAlipayBinding() throws Exception {
        // No wallet answer is registered, and the balance still reads 0.00.
        backend.login("42");
        MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class, new Intent()).setup().get();
        assertEquals("0.00", ((TextView) money.findViewById(R.id.money_num)).getText().toString());
        // In this state the cash entry leads to the Alipay binding screen, and the record entry
        // leads to the transaction list.
        money.findViewById(R.id.layout_cash).performClick();
        assertEquals(BindAlipayActivity.class.getName(),
                shadowOf(money).getNextStartedActivity().getComponent().getClassName());
        money.findViewById(R.id.layout_trans_record).performClick();
        assertEquals(TransRecordActivity.class.getName(),
                shadowOf(money).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transRecordsHaveThreeTabs() throws Exception {
        backend.login("42");
        TransRecordActivity records = Robolectric.buildActivity(TransRecordActivity.class, new Intent()).setup().get();
        TabLayout tabs = (TabLayout) records.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // The second tab's title comes from the resource array at index 1.
        assertEquals(records.getResources().getStringArray(R.array.tabhost_trans_record)[1],
                tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void cancelledAlipayAuthorisationLeavesTheAccountUnbound() throws Exception {
        backend.login("42");
        // A sign reply with content and sign; binding must still not happen.
        backend.answer("alipay/sign.php", "{\"ret\":1,\"content\":\"app_id=1\",\"sign\":\"abc\"}");
        BindAlipayActivity bind = Robolectric.buildActivity(BindAlipayActivity.class, new Intent()).setup().get();
        final TextView tip = (TextView) bind.findViewById(R.id.bind_tip);
        bind.findViewById(R.id.layout_bind_alipay).performClick();
        // The authorisation ends as cancelled; the wait is on the fixed failure toast that the
        // screen shows then.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "授权失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Only the sign request went out: no bind request, an empty Alipay userid, and a tip that
        // does not read as bound.
        assertTrue(backend.requests(), backend.requests().contains("POST /alipay/sign.php"));
        assertFalse(backend.requests(), backend.requests().contains("bind_ali.php"));
        assertEquals("", UserPrefs.getInstance(bind, "user").getAlipayUserid());
        assertFalse(bind.getString(R.string.unbind).equals(tip.getText().toString()));
    }

    @Test
    public void unbindingWechatClearsTheStoredAccount() throws Exception {
        backend.login("42");
        UserPrefs prefs = UserPrefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication(), "user");
        // A preset openid and nick put the screen in its bound state before it opens.
        prefs.setWxOpenid("openid-1");
        prefs.setWxNick("微信小王");
        backend.answer("user/unbind_wx.php", "{\"ret\":1}");
        BindWxActivity bind = Robolectric.buildActivity(BindWxActivity.class, new Intent()).setup().get();
        final TextView tip = (TextView) bind.findViewById(R.id.bind_tip);
        assertEquals(bind.getString(R.string.unbind), tip.getText().toString());
        bind.findViewById(R.id.layout_bind_wx).performClick();
        // Tapping the row opens a confirmation dialog, and its ensure button sends the unbind.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        // The tip turning into the bind text marks the reply as handled.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bind.getString(R.string.bind_wx_account).equals(tip.getText().toString());
            }
        });
        assertEquals("", prefs.getWxOpenid());
        assertTrue(backend.requests(), backend.requests().contains("POST /user/unbind_wx.php"));
        // The unbind posts uid 42.
        assertTrue(backend.requests(), backend.requests().contains("uid=42"));
    }

    @Test
    public void cashAndVerifyPagesShowTheirTips() throws Exception {
        backend.login("42");
        CashActivity cash = Robolectric.buildActivity(CashActivity.class, new Intent()).setup().get();
        // The tip is the second child of the layout root under android.R.id.content, so this check
        // depends on that layout order.
        ViewGroup page = (ViewGroup) ((ViewGroup) cash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(cash.getString(R.string.rewards_cash_tip), ((TextView) page.getChildAt(1)).getText().toString());
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, new Intent()).setup().get();
        page = (ViewGroup) ((ViewGroup) verify.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(verify.getString(R.string.rewards_verify_tip), ((TextView) page.getChildAt(1)).getText().toString());
    }

    @Test
    public void accountsBoundWithoutANickShowAsBoundAndUnbindingSurvivesLeaving() throws Exception {
        backend.login("42");
        UserPrefs prefs = UserPrefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication(), "user");
        // An Alipay userid with an empty nick must still count as bound, as must an openid with an
        // empty WeChat nick below.
        prefs.setAlipayUserid("2088-1");
        prefs.setAliNick("");
        BindAlipayActivity alipay = Robolectric.buildActivity(BindAlipayActivity.class, new Intent()).setup().get();
        assertEquals(alipay.getString(R.string.unbind), ((TextView) alipay.findViewById(R.id.bind_tip)).getText().toString());
        prefs.setWxOpenid("openid-1");
        prefs.setWxNick("");
        backend.answer("user/unbind_wx.php", "{\"ret\":1}");
        ActivityController<BindWxActivity> controller = Robolectric.buildActivity(BindWxActivity.class, new Intent()).setup();
        BindWxActivity bind = controller.get();
        assertEquals(bind.getString(R.string.unbind), ((TextView) bind.findViewById(R.id.bind_tip)).getText().toString());
        bind.findViewById(R.id.layout_bind_wx).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        // The user leaves while the unbind is on its way; its answer still clears the account.
        controller.pause().stop().destroy();
        // prefs is captured by the anonymous class; the openid must be cleared even though the
        // screen was destroyed before the reply.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getWxOpenid().isEmpty();
            }
        });
    }
}
