/*
 * Robolectric tests drive the balance, cash-out and record screens against the Backend rule. Each
 * test primes the rule with answer before it builds the screen, then checks the text of requests()
 * to see which calls were sent. Every test starts logged in as uid 42, so list and cash calls are
 * expected to carry uid=42. Replies arrive asynchronously, so each check is held until a condition
 * is met with Backend.waitFor. Lists are measured and laid out by hand, because a row's holder
 * exists only once the row is bound and laid out. The last test hosts the fragment in a bare
 * FragmentActivity and watches the shared request queue to tell when a reload has been answered.
 */
package com.vallelin.work.activity.digiccy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.money.BindWxActivity;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DigiccyScreensTest {

    /**
     * The rule is a public field so JUnit applies it around each test.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Runs before every test, so each screen starts with a logged-in uid of 42.
     */
    @Before
    public void logIn() throws Exception {
        backend.login("42");
    }

    /**
     * Builds one record whose type and amount carry i, so a row can be matched to its position.
     * The day digit i % 9 + 1 stays within 1 to 9: for example, i = 12 gives day 4.
     */
    private static String record(int i) {
        return "{\"typestr\":\"邀请奖励" + i + "\",\"moneystr\":\"+" + i + ".00\",\"ctime\":\"2020-01-0" + (i % 9 + 1) + "\"}";
    }

    /**
     * Builds a ret=1 page of count records numbered from `from`, always claiming 20 in total.
     * page(0, 15) holds records 0 to 14 and page(15, 5) holds records 15 to 19, which together
     * fill the claimed total.
     */
    private static String page(int from, int count) {
        StringBuilder sb = new StringBuilder("{\"ret\":1,\"total\":20,\"digiccyList\":[");
        for (int i = 0; i < count; i++) {
            sb.append(i > 0 ? "," : "").append(record(from + i));
        }
        return sb.append("]}").toString();
    }

    @Test
    public void recordListShowsThePagesTheBackEndSends() throws Exception {
        // The answer is set before setup(), because taking the activity through start-up issues
        // the first list call.
        backend.answer("user/digiccy.php", page(0, 15));
        final RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, new Intent()).setup().get();
        final MyRecyclerView list = (MyRecyclerView) activity.findViewById(R.id.recycler_list);
        // The count must be exactly 15, so any extra header or footer row in this adapter would
        // keep the wait from ending.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 15;
            }
        });
        assertEquals(activity.getString(R.string.digiccy_record2),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // An exact 480 by 4000 measure and layout gives row 0 room to be bound. Without it,
        // findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("邀请奖励0", ((TextView) row.itemView.findViewById(R.id.type)).getText().toString());
        assertEquals("+0.00", ((TextView) row.itemView.findViewById(R.id.money)).getText().toString());
        // Passing requests() as the message prints the whole request log if the first-page call is
        // missing.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/digiccy.php?start=0&num=15&uid=42"));

        // The reply is swapped before loadMore, so the second call gets five records and brings
        // the adapter from 15 to 20.
        backend.answer("user/digiccy.php", page(15, 5));
        activity.loadMore();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 20;
            }
        });
        // The next call starts at 15, the number of rows already shown, and still asks for 15.
        // contains matches only this prefix, so parameters after num are not checked.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/digiccy.php?start=15&num=15"));
    }

    @Test
    public void emptyRecordListShowsTheEmptyText() throws Exception {
        // A successful reply with an empty list and no total field.
        backend.answer("user/digiccy.php", "{\"ret\":1,\"digiccyList\":[]}");
        final RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, new Intent()).setup().get();
        final View swipe = activity.findViewById(R.id.swiperefresh);
        // The empty view is looked up in the swipe layout's parent, where it appears only once the
        // empty reply has been handled.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) swipe.getParent()).findViewById(R.id.list_empty) != null;
            }
        });
        TextView empty = (TextView) ((ViewGroup) swipe.getParent()).findViewById(R.id.list_empty);
        assertEquals(activity.getString(R.string.no_digiccy_record), empty.getText().toString());
    }

    /**
     * Opens the balance screen with 12.50 as the money extra and the given digiccy count. The
     * tests vary that count to reach the refused and the allowed cash paths.
     */
    private DigiccyActivity open(int digiccy) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigiccyActivity.class);
        intent.putExtra("money", "12.50");
        intent.putExtra("digiccy", digiccy);
        return Robolectric.buildActivity(DigiccyActivity.class, intent).setup().get();
    }

    @Test
    public void balanceShowsAndTooSmallACashOutAsksNothing() throws Exception {
        // With 999, the cash tap stops at an error toast and no cash.php call appears in the log.
        DigiccyActivity activity = open(999);
        assertEquals("12.50", ((TextView) activity.findViewById(R.id.money)).getText().toString());
        activity.findViewById(R.id.layout_cash).performClick();
        assertEquals(activity.getString(R.string.digiccy_cash_error_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests().contains("cash.php"));

        // The record entry starts RecordActivity; the test reads the intent from the shadow
        // without running that activity.
        activity.findViewById(R.id.layout_record).performClick();
        assertEquals(RecordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cashOutWithoutWeChatOffersBinding() throws Exception {
        // With an empty stored open id, the cash tap shows a dialog whose ensure button starts
        // BindWxActivity instead of asking for an amount.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").setWxOpenid("");
        DigiccyActivity activity = open(1500);
        activity.findViewById(R.id.layout_cash).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ensure).performClick();
        assertEquals(BindWxActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Taps cash, types the amount into the dialog that tap just showed, and confirms.
     * getLatestDialog relies on that dialog being the most recent one shown.
     */
    private Dialog askCash(DigiccyActivity activity, String amount) {
        activity.findViewById(R.id.layout_cash).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText(amount);
        dialog.findViewById(R.id.ensure).performClick();
        return dialog;
    }

    @Test
    public void cashOutPostsTheAmountAndShowsTheNewBalance() throws Exception {
        // A stored open id lets the cash tap go straight to the amount dialog.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").setWxOpenid("wx-open-1");
        backend.answer("user/cash.php", "{\"ret\":1,\"money\":\"2.50\"}");
        // A one-element array lets the anonymous receiver flag that the broadcast arrived.
        final boolean[] told = new boolean[1];
        // The receiver is registered before the screen opens, so the completion broadcast cannot
        // go out before anyone listens.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter("DIGICCY_CASH_COMPLETE"));
        final DigiccyActivity activity = open(1500);
        askCash(activity, "10");
        // Once the cash call is answered, the balance text changes from the 12.50 extra to the
        // reply's money field, 2.50.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2.50".equals(((TextView) activity.findViewById(R.id.money)).getText().toString());
            }
        });
        assertTrue(told[0]);
        assertEquals(activity.getString(R.string.digiccy_cash_complete), ShadowToast.getTextOfLatestToast());
        // uid travels in the query string, while the amount is only checked as cash=10, which may
        // sit in the body.
        assertTrue(backend.requests(), backend.requests().contains("POST /user/cash.php?uid=42"));
        assertTrue(backend.requests(), backend.requests().contains("cash=10"));
    }

    @Test
    public void refusedCashOutShowsTheMessageAndKeepsTheBalance() throws Exception {
        UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").setWxOpenid("wx-open-1");
        // A refusal with ret 0 carries a msg, which the screen shows as the toast text.
        backend.answer("user/cash.php", "{\"ret\":0,\"msg\":\"余额不足\"}");
        final DigiccyActivity activity = open(1500);
        askCash(activity, "10");
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "余额不足".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the refusal, the balance still shows the value from the intent extra.
        assertEquals("12.50", ((TextView) activity.findViewById(R.id.money)).getText().toString());
    }

    @Test
    public void remarkTapAfterARefusedRefreshDoesNothing() throws Exception {
        // A successful reply with user, order and company parts. The wait below expects the
        // company shortname set inside the screen's working-at title.
        backend.answer("user/index.php", "{\"ret\":1,\"userInfo\":{\"nick\":\"小王\",\"money\":\"12.5\"},"
                + "\"orderInfo\":{\"ordid\":\"31\",\"state\":6,\"ctime\":\"2020-01-02\"},"
                + "\"companyInfo\":{\"shortname\":\"富士康\",\"iconflag\":1,\"color\":\"#3399ff\"}}");
        // commitNow attaches the fragment at once, so its view and its first index.php load exist
        // before the wait starts.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        final DigiccyFragment digiccy = new DigiccyFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, digiccy).commitNow();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "正在富士康工作中".equals(((TextView) digiccy.getView().findViewById(R.id.company_title)).getText().toString());
            }
        });
        // A repeat tap on the tab reloads; the refused answer keeps the order section shown.
        backend.answer("user/index.php", "{\"ret\":0}");
        // Set by a listener on the shared request queue, which fires for any request that
        // finishes, not only index.php.
        final boolean[] answered = new boolean[1];
        RequestManager.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                answered[0] = true;
            }
        });
        // Sends the tab-click broadcast with index 2, the value used here to make the fragment
        // reload.
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("INDEX_TAB_CLICK").putExtra("index", 2));
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });
        // The reply is handled in a callback posted to the main looper, so idling the looper makes
        // the refusal take effect before the tap.
        ShadowLooper.idleMainLooper();
        digiccy.getView().findViewById(R.id.remark).performClick();
        // The remark tap starts no activity.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }
}
