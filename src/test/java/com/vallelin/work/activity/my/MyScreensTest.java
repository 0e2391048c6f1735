/*
 * Robolectric tests for the personal area: the my tab of the index screen and the screens for
 * orders, bank cards, reminds, fees, subsidies, payouts, posts, visitors, nearby people and
 * stickers. Tests log user 42 in with token t42 and register canned JSON per path. They open the
 * screen and poll with Backend.waitFor until the adapter, a text or the request log shows the
 * result. Helpers share the waiting: listOf and tabList find a fragment's recycler_list, withRows
 * waits for rows and lays the list out so holders exist, rowText reads a view in a row, and
 * awaitReply waits for the n-th request and then runs the main looper. Request log lines read
 * method, path with query and, for posts, the body after a space.
 */
package com.vallelin.work.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.radar.RadarNearbyResult;
import com.baidu.mapapi.radar.RadarSearchError;
import com.baidu.mapapi.radar.RadarSearchListener;
import com.baidu.mapapi.radar.RadarSearchManager;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.IndexActivity;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {

    /**
     * Supplies canned answers, the logged-in user and the request log for every test.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * The my tab reply: counters, flags and userInfo. Tests check how each field is shown; for
     * example, feeTotal 12.5 appears as ¥12.50 and subsidyNum 0 is hidden.
     */
    private static final String INDEX = "{\"ret\":1,\"fansNum\":5,\"followNum\":7,\"recommendNum\":3,"
            + "\"interviewNum\":2,\"subsidyNum\":0,\"remarkNum\":1,\"remindNum\":0,\"hasIdcard\":false,"
            + "\"hasAdvpayOrder\":false,\"feeTotal\":12.5,\"feeNum\":4,\"bankNum\":2,\"wxRecommendNum\":6,"
            + "\"userInfo\":{\"nick\":\"老李\",\"money\":\"8.8\",\"name\":\"李四\"}}";

    /**
     * Opens the index screen and clicks the tab at index 3, the fourth, which holds the my views
     * that callers read.
     */
    private IndexActivity openMyTab() throws Exception {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) index.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        return index;
    }

    @Test
    public void myTabShowsTheUsersDataFromTheBackEnd() throws Exception {
        backend.answer("user/index.php", INDEX);
        backend.login("42");
        final IndexActivity index = openMyTab();
        // The my views only exist after the tab switch, so the poll checks for null before reading
        // the fans count.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView fans = (TextView) index.findViewById(R.id.fan_num);
                return fans != null && "5".equals(fans.getText().toString());
            }
        });
        assertEquals("7", ((TextView) index.findViewById(R.id.follow_num)).getText().toString());
        assertEquals("2", ((TextView) index.findViewById(R.id.interview_num)).getText().toString());
        // A counter with a value is shown and a zero counter is hidden: interviewNum 2 is visible
        // while subsidyNum 0 is gone.
        assertEquals(View.VISIBLE, index.findViewById(R.id.interview_num).getVisibility());
        assertEquals(View.GONE, index.findViewById(R.id.subsidy_num).getVisibility());
        // The money string "8.8" is shown as given after the sign, while the number feeTotal 12.5
        // is formatted to two decimals.
        assertEquals("¥8.8", ((TextView) index.findViewById(R.id.digiccy_num)).getText().toString());
        assertEquals("¥12.50", ((TextView) index.findViewById(R.id.fee_total)).getText().toString());
        assertEquals("2", ((TextView) index.findViewById(R.id.bank_num)).getText().toString());
        assertEquals("6", ((TextView) index.findViewById(R.id.wx_recommend_num)).getText().toString());
        // The login prompt is hidden for a logged-in user.
        assertEquals(View.GONE, index.findViewById(R.id.layout_login).getVisibility());
        assertEquals("老李", UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").getNick());
        // The index request carries uid 42 and the token t42 that backend.login set up.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/index.php?uid=42&user_token=t42"));

        // Without an id card the bank entry only tells the user what to do first.
        index.findViewById(R.id.layout_bank).performClick();
        assertEquals(index.getString(R.string.bank_tip), ShadowToast.getTextOfLatestToast());
        // Other intents may have been queued before the all-orders click, so the loop drops
        // started intents until it reaches MyOrderActivity or runs out.
        index.findViewById(R.id.all).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        while (next != null && !MyOrderActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(index).getNextStartedActivity();
        }
        assertEquals(MyOrderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFailedIndexAnswerKeepsTheCounters() throws Exception {
        // ret 0 but with fansNum 5: the counter must not take values from a failed answer.
        backend.answer("user/index.php", "{\"ret\":0,\"fansNum\":5}");
        backend.login("42");
        final IndexActivity index = openMyTab();
        // Waits only until the request was sent, because a failed answer makes no visible change
        // to wait for.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/user/index.php");
            }
        });
        // Ten rounds of idling the main looper with 20 ms sleeps, about 200 ms in all, give the
        // reply time to arrive and any posted callback time to run before the counter is checked.
        for (int i = 0; i < 10; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        TextView fans = (TextView) index.findViewById(R.id.fan_num);
        assertTrue(!"5".equals(fans.getText().toString()));
    }
    /**
     * Returns the recycler_list of the first fragment of the given type whose view exists, or null
     * while none has one; polls call it repeatedly because fragments get their views after the
     * activity is set up.
     */
    private static RecyclerView listOf(android.support.v4.app.FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return (RecyclerView) f.getView().findViewById(R.id.recycler_list);
            }
        }
        return null;
    }

    @Test
    public void ordersScreenListsTheUsersOrders() throws Exception {
        // Two orders; only the count, the title and the first page query are checked.
        backend.answer("user/order.php", "{\"ret\":1,\"total\":2,\"orderList\":["
                + "{\"ordid\":\"101\",\"jobInfo\":{\"jobcatename\":\"普工\",\"companyinfo\":{\"shortname\":\"富士康\",\"color\":\"#3399ff\"}},\"ctime\":\"2026-01-05 10:00:00\",\"name\":\"普工\",\"statestr\":\"工作中\",\"state\":0},"
                + "{\"ordid\":\"102\",\"jobInfo\":{\"jobcatename\":\"普工\",\"companyinfo\":{\"shortname\":\"富士康\",\"color\":\"#3399ff\"}},\"ctime\":\"2026-01-05 10:00:00\",\"name\":\"焊工\",\"statestr\":\"己完成\",\"state\":1}]}");
        // The interview tab also loads, so it gets an empty answer.
        backend.answer("user/order_interview.php", "{\"ret\":1,\"orderList\":[]}");
        backend.login("42");
        final MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = listOf(orders, OrderFragment.class);
                return list != null && list.getAdapter().getItemCount() >= 2;
            }
        });
        assertEquals(2, listOf(orders, OrderFragment.class).getAdapter().getItemCount());
        assertEquals(orders.getString(R.string.my_job), ((TextView) orders.findViewById(R.id.title)).getText().toString());
        // The first page asks for 10 orders of user 42.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/order.php?start=0&num=10&uid=42"));
    }

    @Test
    public void aPendingBalanceApplyStaysShownOverTheCountdown() throws Exception {
        // One order in state 6 with a one hour countdown (interval 3600) and an applyInfo4 in
        // state 1.
        backend.answer("user/order.php", "{\"ret\":1,\"total\":1,\"orderList\":["
                + "{\"ordid\":\"101\",\"jobInfo\":{\"jobcatename\":\"普工\",\"companyinfo\":{\"shortname\":\"富士康\",\"color\":\"#3399ff\"}},"
                + "\"ctime\":\"2026-01-05 10:00:00\",\"statestr\":\"在职\",\"state\":6,\"interval\":3600,"
                + "\"bprepay\":200,\"roster\":1,\"applyInfo4\":{\"ordid\":\"101\",\"state\":1}}]}");
        backend.answer("user/order_interview.php", "{\"ret\":1,\"orderList\":[]}");
        backend.login("42");
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup().get();
        // Waits for the order fragment's list and at least one laid-out row.
        RecyclerView list = tabList(orders, OrderFragment.class, 1);
        // Running two seconds of clock lets the countdown tick; the subsidy line must still show
        // the balance apply tip rather than the countdown.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(orders.getString(R.string.balance_apply_tip), rowText(list, 0, R.id.subsidy_info));
    }

    /**
     * A detail reply with advpay 0 and an empty subsidydesc, which the screen shows as no_subsidy.
     */
    private static final String DETAIL = "{\"ret\":1,\"orderInfo\":{\"ordid\":\"101\",\"name\":\"张三\","
            + "\"mobile\":\"13900000000\",\"statestr\":\"工作中\",\"state\":0,\"advpay\":0,\"subsidydesc\":\"\"},"
            + "\"companyInfo\":{\"shortname\":\"富士康\"},\"jobInfo\":{\"jobcatename\":\"普工\"},"
            + "\"storeInfo\":{\"name\":\"龙华店\"}}";

    @Test
    public void orderDetailShowsTheOrderTheBackEndNames() throws Exception {
        backend.answer("user/order_detail.php", DETAIL);
        backend.login("42");
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("ordid", "101")).setup().get();
        // The order id appears once the reply is applied.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "101".equals(((TextView) detail.findViewById(R.id.ordid)).getText().toString());
            }
        });
        assertEquals("工作中", ((TextView) detail.findViewById(R.id.state)).getText().toString());
        // The company line is the shortname, a space, then jobcatename.
        assertEquals("富士康 普工", ((TextView) detail.findViewById(R.id.company)).getText().toString());
        assertEquals(detail.getString(R.string.no_subsidy), ((TextView) detail.findViewById(R.id.fee)).getText().toString());
        assertEquals("张三", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/order_detail.php?ordid=101&uid=42"));
    }

    @Test
    public void orderDetailWithAFailedAnswerShowsNoOrder() throws Exception {
        // The same reply with ret 1 turned into ret 0.
        backend.answer("user/order_detail.php", DETAIL.replace("\"ret\":1", "\"ret\":0"));
        backend.login("42");
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("ordid", "101")).setup().get();
        // The text before the reply is the reference that must survive a failed answer.
        final String before = ((TextView) detail.findViewById(R.id.ordid)).getText().toString();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/user/order_detail.php");
            }
        });
        // Same settling loop as for the failed index answer, about 200 ms of looper runs.
        for (int i = 0; i < 10; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(before, ((TextView) detail.findViewById(R.id.ordid)).getText().toString());
        assertTrue(!"富士康 普工".equals(((TextView) detail.findViewById(R.id.company)).getText().toString()));
    }

    @Test
    public void banksScreenListsTheCards() throws Exception {
        // One card, later removed by a broadcast.
        backend.answer("user/bank_list.php", "{\"ret\":1,\"bankList\":["
                + "{\"bankname\":\"工商银行\",\"cardtype\":\"储蓄卡\",\"cardno\":\"6222001\"}]}");
        backend.login("42");
        final MyBankActivity banks = Robolectric.buildActivity(MyBankActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) banks.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 1;
            }
        });
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/bank_list.php?start=0&num=10&uid=42"));

        // A card deleted elsewhere leaves the list.
        Intent del = new Intent("BANK_DEL").putExtra("cardno", "6222001");
        // LocalBroadcastManager delivers through the main looper, so idling it lets the receiver
        // drop the card with the matching cardno.
        android.support.v4.content.LocalBroadcastManager.getInstance(banks).sendBroadcast(del);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aCardLeavesTheListOnlyOnceTheServerDeletesIt() throws Exception {
        backend.answer("user/bank_list.php", "{\"ret\":1,\"bankList\":["
                + "{\"bankname\":\"工商银行\",\"cardtype\":\"储蓄卡\",\"cardno\":\"6222001\"}]}");
        // The first delete is refused with ret 0.
        backend.answer("user/bank_del.php", "{\"ret\":0}");
        backend.login("42");
        MyBankActivity banks = Robolectric.buildActivity(MyBankActivity.class, new Intent()).setup().get();
        // withRows lays the list out so that the delete button of row 0 exists to be clicked.
        RecyclerView list = withRows((RecyclerView) banks.findViewById(R.id.recycler_list), 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.del).performClick();
        // Delete asks for confirmation, and ensure sends it.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        awaitReply("POST /user/bank_del.php", 1);
        // A refused delete keeps the row.
        assertEquals(1, list.getAdapter().getItemCount());

        // Answering the path again makes the next delete succeed.
        backend.answer("user/bank_del.php", "{\"ret\":1}");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.del).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        // The second delete is the second POST in the log, hence count 2.
        awaitReply("POST /user/bank_del.php", 2);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Waits for the count-th request starting with line, then lets its reply reach the screen. */
    private void awaitReply(final String line, final int count) throws Exception {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Splitting with limit -1 keeps trailing empty parts, so the part count is always
                // occurrences plus one; count 2 needs at least three parts, that is, two requests.
                return backend.requests().split(java.util.regex.Pattern.quote(line), -1).length > count;
            }
        });
        // About 200 ms of looper runs and sleeps let the reply reach the screen.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void aRemindChangesOnlyOnceTheServerAcceptsIt() throws Exception {
        // One remind entry with remind 0 for a job with stop 1.
        String remind = "{\"jobid\":\"9\",\"ctime\":\"2026-01-05 10:00:00\",\"remind\":0,\"jobInfo\":{\"jobid\":\"9\",\"stop\":1,"
                + "\"jobcatename\":\"普工\",\"companyinfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"icon\":0}}}";
        backend.answer("user/remind.php", "{\"ret\":1,\"remindList\":[" + remind + "]}");
        // The first cancel is refused.
        backend.answer("job/remind_cancel.php", "{\"ret\":0}");
        backend.login("42");
        // MyJobActivity is opened with the remind extra set, and the list comes from its
        // TabMyRemindFragment.
        MyJobActivity job = Robolectric.buildActivity(MyJobActivity.class, new Intent().putExtra("remind", true)).setup().get();
        RecyclerView list = tabList(job, TabMyRemindFragment.class, 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delivery).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        awaitReply("POST /job/remind_cancel.php", 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // A refusal keeps the row and shows no success toast.
        assertFalse(job.getString(R.string.job_remind_cancel_success).equals(ShadowToast.getTextOfLatestToast()));

        // Now the cancel is accepted, so the row goes and the success toast appears.
        backend.answer("job/remind_cancel.php", "{\"ret\":1}");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delivery).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        awaitReply("POST /job/remind_cancel.php", 2);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(job.getString(R.string.job_remind_cancel_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void banksScreenWithNoCardsShowsTheEmptyText() throws Exception {
        backend.answer("user/bank_list.php", "{\"ret\":1,\"bankList\":[]}");
        backend.login("42");
        final MyBankActivity banks = Robolectric.buildActivity(MyBankActivity.class, new Intent()).setup().get();
        // The empty view only exists once the empty answer is handled, so its presence is the
        // signal.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banks.findViewById(R.id.list_empty) != null;
            }
        });
        assertEquals(banks.getString(R.string.no_bank_card),
                ((TextView) banks.findViewById(R.id.list_empty)).getText().toString());
    }
    /**
     * Shared check for single-list screens. It answers path with ret 1, total 0 and an empty array
     * under listKey, then opens the screen and waits for list_empty. It compares that view with
     * emptyText and checks the first page query.
     */
    private void assertEmptyList(Class<? extends android.app.Activity> screen, final String path, String listKey,
            int emptyText) throws Exception {
        backend.answer(path, "{\"ret\":1,\"total\":0,\"" + listKey + "\":[]}");
        backend.login("42");
        final android.app.Activity activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.list_empty) != null;
            }
        });
        assertEquals(activity.getString(emptyText),
                ((TextView) activity.findViewById(R.id.list_empty)).getText().toString());
        // Only the start of the query is fixed, because the page size differs between screens.
        assertTrue(backend.requests(), backend.requests().contains("GET /" + path + "?start=0&num="));
    }

    @Test
    public void deliveriesScreenWithNoDeliveriesSaysSo() throws Exception {
        assertEmptyList(MyDeliverActivity.class, "user/delivery.php", "deliveryList", R.string.my_delivery_empty);
    }

    @Test
    public void recommendationsScreenWithNoRecommendationsSaysSo() throws Exception {
        assertEmptyList(MyRecommendActivity.class, "user/recommend2.php", "recommendList", R.string.my_recommend_empty);
    }

    @Test
    public void remindersScreenWithNoRemindersSaysSo() throws Exception {
        assertEmptyList(MyRemindActivity.class, "user/remind.php", "remindList", R.string.my_remind_empty);
    }

    @Test
    public void visitorsScreenWithNoVisitorsSaysSo() throws Exception {
        assertEmptyList(VisitorActivity.class, "user/visitor.php", "visitorList", R.string.no_visitor);
    }
    @Test
    public void packagesScreenWithNoPackagesSaysSo() throws Exception {
        assertEmptyList(MyPackageActivity.class, "user/package.php", "packStatList", R.string.my_package_empty);
    }

    @Test
    public void feesScreenListsThePaidFees() throws Exception {
        backend.answer("user/fee_list.php", "{\"ret\":1,\"total\":1,\"feeList\":["
                + "{\"feeid\":1,\"company\":\"富士康\",\"money\":\"300\",\"ctime\":\"2026-01-05\",\"typestr\":\"补贴\"}]}");
        backend.login("42");
        final MyFeeListActivity fees = Robolectric.buildActivity(MyFeeListActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = listOf(fees, FeeFragment.class);
                return list != null && list.getAdapter().getItemCount() >= 1;
            }
        });
        // Exactly the one fee row is listed under the fee list title.
        assertEquals(1, listOf(fees, FeeFragment.class).getAdapter().getItemCount());
        assertEquals(fees.getString(R.string.my_fee_list), ((TextView) fees.findViewById(R.id.title)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/fee_list.php?start=0&num="));
    }
    /**
     * Walks the whole view tree for a list_empty TextView with the given text. findViewById
     * returns only the first list_empty, which is not enough on tabbed screens where each tab can
     * hold one.
     */
    private static boolean showsEmptyText(View view, String text) {
        if (view.getId() == R.id.list_empty && view instanceof TextView
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsEmptyText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like assertEmptyList, but finds the empty text anywhere in the decor view, for screens whose
     * list sits inside a tab.
     */
    private void assertTabShowsEmpty(Class<? extends android.app.Activity> screen, final String path, String listKey,
            final int emptyText) throws Exception {
        backend.answer(path, "{\"ret\":1,\"total\":0,\"" + listKey + "\":[]}");
        backend.login("42");
        final android.app.Activity activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showsEmptyText(activity.getWindow().getDecorView(), activity.getString(emptyText));
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /" + path + "?start=0&num="));
    }

    @Test
    public void remarksScreenWithNoRemarksSaysSo() throws Exception {
        assertTabShowsEmpty(MyRemarkActivity.class, "user/remark.php", "remarkList", R.string.my_remark_empty);
    }

    @Test
    public void fellowsScreenShowsTheHometownAndItsFellows() throws Exception {
        // A reply with a hometown, a count of "12" and no fellows.
        backend.answer("user/fellow.php", "{\"ret\":1,\"total\":0,\"hometown\":\"湖南长沙\",\"num\":\"12\","
                + "\"fellowList\":[]}");
        backend.login("42");
        final FellowActivity fellows = Robolectric.buildActivity(FellowActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView hometown = (TextView) fellows.findViewById(R.id.fellow_hometown);
                return hometown != null && "湖南长沙".equals(hometown.getText().toString());
            }
        });
        // The count is shown as the number followed by the fellow_num text.
        assertEquals("12" + fellows.getString(R.string.fellow_num),
                ((TextView) fellows.findViewById(R.id.fellow_num)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/fellow.php?start=0&num="));
    }

    @Test
    public void nearbyPeopleAreSearchedAroundTheDevicesFix() throws Exception {
        backend.login("42");
        // A network-provider fix at 22.65, 114.03, stored as the last known location that the
        // screen reads.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.65);
        fix.setLongitude(114.03);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // Collects every nearby search result the radar manager reports, so the test can see that
        // exactly one search ran.
        final List<RadarNearbyResult> searches = new ArrayList<>();
        RadarSearchManager.getInstance().addNearbyInfoListener(new RadarSearchListener() {
            @Override
            public void onGetNearbyInfoList(RadarNearbyResult result, RadarSearchError error) {
                searches.add(result);
            }
            @Override
            public void onGetUploadState(RadarSearchError error) {}
            @Override
            public void onGetClearInfoState(RadarSearchError error) {}
        });
        PersonNearbyActivity nearby = Robolectric.buildActivity(PersonNearbyActivity.class, new Intent()).setup().get();
        // The search starts 200 ms after the screen opens.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // One search plus the position upload to user/pos.php.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return searches.size() == 1 && backend.requests().contains("POST /user/pos.php");
            }
        });
        // The private field point holds the search centre; reflection reads it so it can be
        // compared with the fix within 1e-9.
        LatLng centre = ReflectionHelpers.getField(nearby, "point");
        assertEquals(22.65, centre.latitude, 1e-9);
        assertEquals(114.03, centre.longitude, 1e-9);
    }

    /**
     * Like showsEmptyText, but accepts any TextView, whatever its id.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (showsText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void nearbyPeopleWithoutAPositionShowTheFailView() throws Exception {
        backend.login("42");
        // Closed at once, before the search starts; then opened again and left open.
        Robolectric.buildActivity(PersonNearbyActivity.class, new Intent()).setup().destroy();
        // No location is set in this test, so the screen left open must show the load failure text
        // once its delayed start has run.
        PersonNearbyActivity nearby = Robolectric.buildActivity(PersonNearbyActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(showsText(nearby.getWindow().getDecorView(), nearby.getString(R.string.shared_load_fail)));
        // A pull to refresh, still without a position, stops its spinner.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) nearby.findViewById(R.id.swiperefresh);
        // setRefreshing does not call the refresh listener, so the test turns the spinner on and
        // invokes the private mListener itself through reflection.
        refresh.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        ShadowLooper.idleMainLooper();
        // With still no position, the refresh must end with the spinner off.
        assertFalse(refresh.isRefreshing());
    }

    /**
     * Waits for at least rows items, then measures and lays the list out at 1080 by 1920 so
     * findViewHolderForAdapterPosition finds the rows; returns the same list for chaining.
     */
    private static RecyclerView withRows(final RecyclerView list, final int rows) throws Exception {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list != null && list.getAdapter().getItemCount() >= rows;
            }
        });
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Reads the text of view id inside the row at position; the row must already be laid out, as
     * withRows does.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Waits until a fragment of the type has a view, then waits for rows in its list.
     */
    private static RecyclerView tabList(final android.support.v4.app.FragmentActivity activity, final Class<?> type,
            int rows) throws Exception {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listOf(activity, type) != null;
            }
        });
        return withRows(listOf(activity, type), rows);
    }

    /**
     * A shared order: ordid 101, state 3, prepay 300 and a subsidy description, with job and
     * company info. Tests derive variants with replace, for example swapping "101" for "102" and
     * the job name.
     */
    private static final String ORDER = "{\"ordid\":\"101\",\"name\":\"张三\",\"ctime\":\"2026-01-05 10:00:00\","
            + "\"state\":3,\"prepay\":300,\"subsidydesc\":\"满7天返300\",\"wophotoid\":5,\"wophotourl\":\"\","
            + "\"jobInfo\":{\"jobid\":\"9\",\"companyid\":\"3\",\"jobcatename\":\"普工\","
            + "\"companyinfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"color\":\"#3399ff\",\"icon\":0}}}";

    @Test
    public void bankAddSendsTheCardNumberAndCloses() throws Exception {
        backend.answer("user/bank_add.php", "{\"ret\":1,\"cardno\":\"6222002\"}");
        backend.login("42");
        final BankAddActivity add = Robolectric.buildActivity(BankAddActivity.class, new Intent()).setup().get();
        ((android.widget.EditText) add.findViewById(R.id.cardno)).setText("6222002");
        add.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // The log line holds the POST with uid and token in the query and the form body after a
        // space.
        assertTrue(backend.requests(), backend.requests().contains("POST /user/bank_add.php?uid=42&user_token=t42 cardno=6222002"));
    }

    @Test
    public void subsidyRecordsListTheFees() throws Exception {
        backend.answer("user/fee_list.php", "{\"ret\":1,\"total\":2,\"feeList\":["
                + "{\"feeid\":1,\"company\":\"富士康\",\"money\":\"300\",\"ctime\":\"2026-01-05\",\"typestr\":\"补贴\"},"
                + "{\"feeid\":2,\"company\":\"比亚迪\",\"money\":\"200\",\"ctime\":\"2026-01-06\",\"typestr\":\"补贴\"}]}");
        backend.login("42");
        FeeListActivity fees = Robolectric.buildActivity(FeeListActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) fees.findViewById(R.id.recycler_list), 2);
        assertEquals(fees.getString(R.string.subsidy_record), ((TextView) fees.findViewById(R.id.title)).getText().toString());
        assertEquals("比亚迪", rowText(list, 1, R.id.company));
        // Money is shown with the yuan sign and no decimals, so "200" becomes ¥200.
        assertEquals("¥200", rowText(list, 1, R.id.money));
        // This screen pages by 15.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/fee_list.php?start=0&num=15"));
    }

    @Test
    public void myAskListsTheUsersQuestions() throws Exception {
        // The first question has newanswernum 1; the second has answernum 0.
        backend.answer("user/question.php", "{\"ret\":1,\"total\":2,\"questionList\":["
                + "{\"questionid\":\"5\",\"question\":\"加班多吗\",\"answernum\":2,\"newanswernum\":1},"
                + "{\"questionid\":\"6\",\"question\":\"包吃住吗\",\"answernum\":0}]}");
        // The answer tab also loads, so it gets an empty list.
        backend.answer("user/answer.php", "{\"ret\":1,\"answerList\":[]}");
        backend.login("42");
        MyAskActivity ask = Robolectric.buildActivity(MyAskActivity.class, new Intent()).setup().get();
        RecyclerView list = tabList(ask, QuestionListFragment.class, 2);
        assertEquals(ask.getString(R.string.my_ask), ((TextView) ask.findViewById(R.id.title)).getText().toString());
        assertEquals("加班多吗", rowText(list, 0, R.id.question));
        // A new answer count makes its badge visible, and zero answers show no_answer.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.new_answer_num).getVisibility());
        assertEquals(ask.getString(R.string.no_answer), rowText(list, 1, R.id.answer_num));
        assertTrue(backend.requests(), backend.requests().contains("GET /user/question.php?start=0&num=10&uid=42"));
    }

    @Test
    public void depositListsTheLuggageOfTheUsersMobile() throws Exception {
        // Two packages, in state 0 and state 1.
        backend.answer("user/package.php", "{\"ret\":1,\"total\":2,\"packageList\":["
                + "{\"packageid\":\"1\",\"state\":0,\"photoid\":0,\"ctime\":\"2026-01-05 10:00:00\"},"
                + "{\"packageid\":\"2\",\"state\":1,\"photoid\":0,\"ctime\":\"2026-01-06 10:00:00\"}]}");
        backend.login("42");
        MyDepositActivity deposit = Robolectric.buildActivity(MyDepositActivity.class, new Intent()).setup().get();
        RecyclerView list = tabList(deposit, PackageListFragment.class, 2);
        assertEquals(deposit.getString(R.string.store_service), ((TextView) deposit.findViewById(R.id.title)).getText().toString());
        // The time line is the deposit_at text plus the date and a space, without the clock time.
        assertEquals(deposit.getString(R.string.deposit_at) + "2026-01-05 ", rowText(list, 0, R.id.time));
        assertEquals(deposit.getString(R.string.has_take), rowText(list, 1, R.id.state));
        // The query carries type 0 and the mobile 13800000000, which this test does not set
        // itself, so it comes from the logged-in state that backend.login leaves.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/package.php?type=0&mobile=13800000000&start=0"));
    }

    @Test
    public void myJobShowsTheOrdersTab() throws Exception {
        // The second order is derived from ORDER with id 102 and another job name.
        backend.answer("user/order.php", "{\"ret\":1,\"total\":2,\"orderList\":[" + ORDER + ","
                + ORDER.replace("\"101\"", "\"102\"").replace("普工", "焊工") + "]}");
        backend.login("42");
        MyJobActivity job = Robolectric.buildActivity(MyJobActivity.class, new Intent()).setup().get();
        RecyclerView list = tabList(job, TabMyOrderFragment.class, 2);
        assertEquals(job.getString(R.string.my_job), ((TextView) job.findViewById(R.id.title)).getText().toString());
        assertEquals("富士康 焊工", rowText(list, 1, R.id.company));
        // The fee line shows subsidydesc as given.
        assertEquals("满7天返300", rowText(list, 0, R.id.fee));
        // This query has no num parameter.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/order.php?start=0&uid=42"));
    }

    @Test
    public void ooOrdersListAndClaimThePayout() throws Exception {
        // Two orders: the first unclaimed (mstate 0), the second paying 120 plus exmoney 30.
        backend.answer("user/oo_order_list.php", "{\"ret\":1,\"orderList\":["
                + "{\"orderid\":\"1\",\"company\":\"富士康\",\"day\":\"2026-01-05\",\"duty\":\"白班\",\"price\":\"150元/天\",\"money\":150,\"mstate\":0},"
                + "{\"orderid\":\"2\",\"company\":\"比亚迪\",\"day\":\"2026-01-06\",\"duty\":\"夜班\",\"price\":\"120元/天\",\"money\":120,"
                + "\"exmoney\":30,\"mstate\":1,\"exstate\":1}]}");
        backend.answer("oo/order_pay.php", "{\"ret\":1}");
        backend.login("42");
        // The payout claim is exercised with a WeChat openid stored for the user.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").setWxOpenid("wx42");
        MyOOOrderActivity oo = Robolectric.buildActivity(MyOOOrderActivity.class, new Intent()).setup().get();
        RecyclerView list = tabList(oo, OoOrderListFragment.class, 2);
        assertEquals(oo.getString(R.string.my_oo_order), ((TextView) oo.findViewById(R.id.title)).getText().toString());
        assertEquals("比亚迪", rowText(list, 1, R.id.company));
        // The second row shows 150, that is money 120 plus exmoney 30.
        assertEquals("150", rowText(list, 1, R.id.money));
        // Claiming on the first row asks for confirmation; ensure posts orderid 1.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.receive).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/oo/order_pay.php");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("POST /oo/order_pay.php?uid=42&user_token=t42 orderid=1"));
        assertTrue(backend.requests(), backend.requests().contains("GET /user/oo_order_list.php?start=0&num=15&uid=42"));
    }

    @Test
    public void myPostsListTheUsersPosts() throws Exception {
        // A post by user 42 with postid "1". The replace below changes only that quoted "1", since
        // the counters are unquoted numbers and the uid is "42".
        String post = "{\"postid\":\"1\",\"uid\":\"42\",\"content\":\"第一帖\",\"likenum\":2,\"commentnum\":1,\"isLike\":\"0\","
                + "\"ctime\":\"1600000000\",\"userInfo\":{\"uid\":\"42\",\"nick\":\"小王\",\"icon\":\"0\",\"age\":\"25\"}}";
        backend.answer("user/post_publish.php", "{\"ret\":1,\"postList\":[" + post + ","
                + post.replace("\"1\"", "\"2\"").replace("第一帖", "第二帖") + "]}");
        backend.login("42");
        MyPostActivity posts = Robolectric.buildActivity(MyPostActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) posts.findViewById(R.id.rv_post_list), 2);
        assertEquals("第二帖", rowText(list, 1, R.id.content));
        assertEquals("小王", rowText(list, 0, R.id.username));
        // The list is fetched by postuid, starting at 0.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/post_publish.php?postuid=42&start=0"));
    }

    @Test
    public void aDeletedPostLeavesEveryRowThatHeldIt() throws Exception {
        String post = "{\"postid\":\"1\",\"uid\":\"42\",\"content\":\"第一帖\",\"likenum\":2,\"commentnum\":1,\"isLike\":\"0\","
                + "\"ctime\":\"1600000000\",\"userInfo\":{\"uid\":\"42\",\"nick\":\"小王\",\"icon\":\"0\",\"age\":\"25\"}}";
        // Post 1 appears twice plus post 2, three rows in all.
        backend.answer("user/post_publish.php", "{\"ret\":1,\"postList\":[" + post + "," + post + ","
                + post.replace("\"1\"", "\"2\"") + "]}");
        backend.login("42");
        MyPostActivity posts = Robolectric.buildActivity(MyPostActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) posts.findViewById(R.id.rv_post_list), 3);
        int before = list.getAdapter().getItemCount();
        // A POST_DELETE broadcast for postid 1 must remove both rows holding it: 3 rows before, 1
        // after.
        android.support.v4.content.LocalBroadcastManager.getInstance(posts)
                .sendBroadcast(new Intent("POST_DELETE").putExtra("postid", "1"));
        ShadowLooper.idleMainLooper();
        assertEquals(before - 2, list.getAdapter().getItemCount());
    }

    @Test
    public void proxyOrdersShowTheirStateAndLeadToThePayout() throws Exception {
        // The second order is in state 6 with pprepay 50 and another person's name.
        backend.answer("user/order_proxy.php", "{\"ret\":1,\"orderList\":[" + ORDER + ","
                + ORDER.replace("\"101\"", "\"102\"").replace("张三", "李四").replace("\"state\":3", "\"state\":6,\"pprepay\":50") + "]}");
        backend.login("42");
        MyProxyActivity proxy = Robolectric.buildActivity(MyProxyActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) proxy.findViewById(R.id.recycler_list), 2);
        assertEquals(proxy.getString(R.string.my_proxy), ((TextView) proxy.findViewById(R.id.title)).getText().toString());
        // State 3 is shown as wait_for_entry.
        assertEquals(proxy.getString(R.string.wait_for_entry), rowText(list, 0, R.id.state));
        // The company line is the proxy text, a middle dot separator and the person's name.
        assertEquals(proxy.getString(R.string.proxy) + " · 李四", rowText(list, 1, R.id.company));
        assertEquals("50", rowText(list, 1, R.id.money));
        // The payout screen is started through the application context, so the intent is read from
        // the application's shadow.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.apply).performClick();
        assertEquals(MyReceiveActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/order_proxy.php?start=0&num=10&uid=42"));
    }

    @Test
    public void aProxyCountdownStopsWhenTheScreenCloses() throws Exception {
        // State 6 with a 100 second countdown.
        backend.answer("user/order_proxy.php", "{\"ret\":1,\"orderList\":["
                + ORDER.replace("\"state\":3", "\"state\":6,\"interval\":100") + "]}");
        backend.login("42");
        MyProxyActivity proxy = Robolectric.buildActivity(MyProxyActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) proxy.findViewById(R.id.recycler_list), 1);
        // After one second the row shows some countdown text; after finish, three more seconds
        // must leave it unchanged, showing that the tick stopped with the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String shown = rowText(list, 0, R.id.state);
        proxy.finish();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(shown, rowText(list, 0, R.id.state));
    }

    @Test
    public void receiveListsThePayoutsAndOpensTheApplication() throws Exception {
        // The first row has type recommend, paytype apply and a full order; the second has type
        // advpay, paytype pay and a tip.
        backend.answer("user/receive_order_list.php", "{\"ret\":1,\"receiveList\":["
                + "{\"id\":\"7\",\"type\":\"recommend\",\"paytype\":\"apply\",\"money\":50,\"reason\":\"推荐奖励\",\"timestr\":\"1月5日\","
                + "\"order\":" + ORDER + "},"
                + "{\"id\":\"8\",\"type\":\"advpay\",\"paytype\":\"pay\",\"money\":100.5,\"reason\":\"预支工资\",\"timestr\":\"1月6日\",\"tip\":\"3天内到账\"}]}");
        backend.login("42");
        MyReceiveActivity receive = Robolectric.buildActivity(MyReceiveActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) receive.findViewById(R.id.recycler_list), 2);
        assertEquals(receive.getString(R.string.receive_money), ((TextView) receive.findViewById(R.id.title)).getText().toString());
        assertEquals("预支工资", rowText(list, 1, R.id.reason));
        assertEquals("100.5", rowText(list, 1, R.id.money));
        assertEquals("3天内到账", rowText(list, 1, R.id.tip));
        // Receiving on the first row opens the fee apply screen with type 2.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.receive).performClick();
        Intent apply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderFeeApplyActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals(2, apply.getIntExtra("type", 0));
        assertTrue(backend.requests(), backend.requests().contains("GET /user/receive_order_list.php?start=0&num=10&uid=42"));
    }

    @Test
    public void receiveKeepsItsRowsWhenARefreshCannotBeRead() throws Exception {
        // Two rows; the next answer then has receiveList as an object instead of an array.
        backend.answer("user/receive_order_list.php", "{\"ret\":1,\"receiveList\":["
                + "{\"id\":\"7\",\"type\":\"advpay\",\"money\":50,\"reason\":\"推荐奖励\"},"
                + "{\"id\":\"8\",\"type\":\"advpay\",\"money\":100,\"reason\":\"预支工资\"}]}");
        backend.login("42");
        MyReceiveActivity receive = Robolectric.buildActivity(MyReceiveActivity.class, new Intent()).setup().get();
        final RecyclerView list = withRows((RecyclerView) receive.findViewById(R.id.recycler_list), 2);
        backend.answer("user/receive_order_list.php", "{\"ret\":1,\"receiveList\":{\"id\":\"7\"}}");
        // An ORDER_PAY broadcast makes the screen load the list again.
        android.support.v4.content.LocalBroadcastManager.getInstance(receive).sendBroadcast(new Intent("ORDER_PAY"));
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Without a limit, split drops only trailing empty strings, and each match here is
                // followed by its query, so three parts mean two requests: the first load and the
                // reload.
                return backend.requests().split("GET /user/receive_order_list.php").length == 3;
            }
        });
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The unreadable refresh leaves both old rows in place.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("预支工资", rowText(list, 1, R.id.reason));
    }

    @Test
    public void subsidiesShowTheirStateAndLeadToTheBankInfo() throws Exception {
        // Order 101 with apply 1; the derived order 102 has apply 0.
        String order = "{\"ordid\":\"101\",\"companyname\":\"富士康\",\"money\":300,\"apply\":1}";
        backend.answer("user/subsidy.php", "{\"ret\":1,\"orderList\":[" + order + ","
                + order.replace("101", "102").replace("富士康", "比亚迪").replace("\"apply\":1", "\"apply\":0") + "]}");
        backend.login("42");
        MySubsidyActivity subsidy = Robolectric.buildActivity(MySubsidyActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) subsidy.findViewById(R.id.recycler_list), 2);
        assertEquals(subsidy.getString(R.string.my_subsidy), ((TextView) subsidy.findViewById(R.id.title)).getText().toString());
        // apply 1 shows has_apply; the apply 0 row labels itself with the subsidy text, a dot and
        // the company.
        assertEquals(subsidy.getString(R.string.has_apply), rowText(list, 0, R.id.state));
        assertEquals(subsidy.getString(R.string.subsidy) + " · 比亚迪", rowText(list, 1, R.id.company));
        // Applying on row 1 opens BankInfoActivity with ordid 102.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.apply).performClick();
        Intent next = shadowOf(subsidy).getNextStartedActivity();
        assertEquals(com.vallelin.work.activity.user.BankInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("ordid"));
        assertTrue(backend.requests(), backend.requests().contains("GET /user/subsidy.php?start=0&uid=42"));
    }

    @Test
    public void successfulRecommendationsListTheFriends() throws Exception {
        backend.answer("user/recommend_list.php", "{\"ret\":1,\"recommendList\":["
                + "{\"recommendid\":1,\"ctime\":\"2026-01-05 10:00:00\",\"userInfo\":{\"nick\":\"小明\"}},"
                + "{\"recommendid\":2,\"ctime\":\"2026-01-06 10:00:00\",\"userInfo\":{\"nick\":\"小红\"}}]}");
        backend.login("42");
        MySuccessRecommendActivity success = Robolectric.buildActivity(MySuccessRecommendActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) success.findViewById(R.id.recycler_list), 2);
        assertEquals(success.getString(R.string.my_success_recommend), ((TextView) success.findViewById(R.id.title)).getText().toString());
        assertEquals("小红", rowText(list, 1, R.id.name));
        // The time is the date followed by a space, without the clock time.
        assertEquals("2026-01-06 ", rowText(list, 1, R.id.time));
        // This screen pages by 20.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/recommend_list.php?start=0&num=20&uid=42"));
    }

    @Test
    public void wxRecommendationsListTheFriendsAndTheRuleShowsItsText() throws Exception {
        backend.answer("user/wx_recommend.php", "{\"ret\":1,\"recommendList\":["
                + "{\"nick\":\"小明\",\"headimg\":\"\",\"state\":\"已关注\"},{\"nick\":\"小红\",\"headimg\":\"\",\"state\":\"已注册\"}]}");
        backend.answer("user/wx_recommend_rule.php", "{\"ret\":1,\"rule\":\"每推荐一人奖励5元\"}");
        backend.login("42");
        MyWxRecommendActivity wx = Robolectric.buildActivity(MyWxRecommendActivity.class, new Intent()).setup().get();
        RecyclerView list = withRows((RecyclerView) wx.findViewById(R.id.recycler_list), 2);
        assertEquals(wx.getString(R.string.my_qrcode_scan), ((TextView) wx.findViewById(R.id.title)).getText().toString());
        assertEquals("小红", rowText(list, 1, R.id.name));
        assertEquals("已注册", rowText(list, 1, R.id.state));
        assertTrue(backend.requests(), backend.requests().contains("GET /user/wx_recommend.php?start=0&num=20&uid=42"));

        // The rule screen loads its own text from a separate path.
        final WxRecommendRuleActivity rule = Robolectric.buildActivity(WxRecommendRuleActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "每推荐一人奖励5元".equals(((TextView) rule.findViewById(R.id.rule)).getText().toString());
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /user/wx_recommend_rule.php?"));
    }

    @Test
    public void feeApplicationSendsTheChosenCard() throws Exception {
        backend.answer("user/order_fee_apply.php", "{\"ret\":1}");
        backend.login("42");
        // The order is parsed from ORDER with Gson and passed as an extra; type 1 gives the
        // subsidy_apply title.
        com.vallelin.work.model.Order order = new com.google.gson.Gson().fromJson(ORDER, com.vallelin.work.model.Order.class);
        final OrderFeeApplyActivity apply = Robolectric.buildActivity(OrderFeeApplyActivity.class,
                new Intent().putExtra("order", order).putExtra("type", 1)).setup().get();
        assertEquals(apply.getString(R.string.subsidy_apply), ((TextView) apply.findViewById(R.id.title)).getText().toString());
        assertEquals("富士康 普工", ((TextView) apply.findViewById(R.id.company)).getText().toString());
        // The money line is the yuan sign text, a space and prepay 300.
        assertEquals(apply.getString(R.string.sign_yuan) + " 300", ((TextView) apply.findViewById(R.id.money)).getText().toString());

        // The card comes back from the bank list the screen opens, as MyBankActivity's BANK_SELECT.
        apply.findViewById(R.id.cardno).performClick();
        // The bank list intent's type and id extras are copied into the BANK_SELECT broadcast, as
        // the bank list would send them, so the apply screen takes the card.
        Intent bank = shadowOf(apply).getNextStartedActivity();
        assertEquals(MyBankActivity.class.getName(), bank.getComponent().getClassName());
        android.support.v4.content.LocalBroadcastManager.getInstance(apply).sendBroadcast(new Intent("BANK_SELECT")
                .putExtra("cardno", "6222001").putExtra("type", bank.getStringExtra("type")).putExtra("id", bank.getStringExtra("id")));
        // Delivers the local broadcast, which runs through the main looper.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("6222001", ((TextView) apply.findViewById(R.id.cardno)).getText().toString());
        apply.findViewById(R.id.submit).performClick();
        // After submit the screen shows a HintDialog, and confirming it finishes the screen.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.vallelin.work.custom.HintDialog;
            }
        });
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        assertTrue(apply.isFinishing());
        // ordid and type go in the query; paytype and the chosen card go in the body.
        assertTrue(backend.requests(), backend.requests().contains("POST /user/order_fee_apply.php?ordid=101&type=1&uid=42"));
        assertTrue(backend.requests(), backend.requests().contains("paytype=4"));
        assertTrue(backend.requests(), backend.requests().contains("cardno=6222001"));
    }

    @Test
    public void stickerFindsTheNearestStoreAndSendsTheName() throws Exception {
        // Fine location permission is granted so the screen may read the simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.0);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation records the fix and reports it to the location listeners.
        shadowOf(manager).simulateLocation(fix);
        // Two stores: the first 0.0009 degrees of longitude east of the fix, the second 0.01
        // degrees.
        backend.answer("user/sticker_info.php", "{\"ret\":1,\"name\":\"王五\",\"storeList\":["
                + "{\"storeid\":\"3\",\"name\":\"龙华店\",\"pos\":\"114.0009,22.5\"},{\"storeid\":\"4\",\"name\":\"宝安店\",\"pos\":\"114.01,22.5\"}]}");
        backend.answer("user/sticker.php", "{\"ret\":1}");
        backend.login("42");
        final PackageStickerActivity sticker = Robolectric.buildActivity(PackageStickerActivity.class, new Intent()).setup().get();
        final TextView pos = (TextView) sticker.findViewById(R.id.pos);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pos.getText().toString().contains("龙华店");
            }
        });
        // At latitude 22.5 one degree of longitude is about 111.3 km times cos 22.5°, roughly
        // 102.9 km. So 0.0009° is about 92.6 m and 0.01° about 1 km. The nearer store is chosen,
        // and its distance appears as 92m in the store_pos template.
        assertEquals(sticker.getString(R.string.store_pos).replace("{store}", "龙华店").replace("{dis}", "92m"), pos.getText().toString());
        assertEquals("王五", ((TextView) sticker.findViewById(R.id.name)).getText().toString());
        sticker.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/user/sticker.php");
            }
        });
        // The sticker request sends the name and the nearest store's id 3.
        assertTrue(backend.requests(), backend.requests().contains("POST /user/sticker.php?uid=42&user_token=t42 name=王五&storeid=3"));
    }

    public void selfHelpFromAScannedStoreShowsTheAnswer() throws Exception {
        backend.answer("user/selfhelp.php", "{\"ret\":1,\"msg\":\"打印中，请稍候\"}");
        backend.login("42");
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class,
                new Intent().putExtra("action", "selfhelp").putExtra("storeid", "21")).setup().get();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "打印中，请稍候".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /user/selfhelp.php?storeid=21"));
    }

    /**
     * Builds a visitor page for uids from up to to, exclusive, each nick a fixed prefix plus its
     * index, always reporting total 45.
     */
    private static String visitors(int from, int to) {
        StringBuilder list = new StringBuilder();
        for (int i = from; i < to; i++) {
            list.append(i > from ? "," : "").append("{\"uid\":\"").append(i).append("\",\"vtime\":\"1600000000\",\"nick\":\"访客").append(i).append("\"}");
        }
        return "{\"ret\":1,\"total\":45,\"visitorList\":[" + list + "]}";
    }

    @Test
    public void fortyFiveVisitorsPageToTheEnd() throws Exception {
        // The first page holds 40 visitors.
        backend.answer("user/visitor.php", visitors(0, 40));
        backend.login("42");
        VisitorActivity visitors = Robolectric.buildActivity(VisitorActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) visitors.findViewById(R.id.rv_visitor_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 40;
            }
        });
        // The next answer holds the last 5.
        backend.answer("user/visitor.php", visitors(40, 45));
        // A short list height, so scrolling reaches the end.
        list.measure(1080, 480);
        list.layout(0, 0, 1080, 480);
        // Scrolling far past the end and reporting the idle scroll state makes the screen load the
        // next page.
        list.scrollBy(0, 100000);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 45;
            }
        });
        // Scrolls again so that row 44 is laid out and can be read.
        list.scrollBy(0, 100000);
        TextView last = (TextView) list.findViewHolderForAdapterPosition(44).itemView.findViewById(R.id.name);
        assertEquals("访客44", last.getText().toString());
        // The second request starts at 40 with a page size of 40.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/visitor.php?start=40&num=40"));
    }
}
