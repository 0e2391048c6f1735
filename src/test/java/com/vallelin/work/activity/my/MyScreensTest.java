package com.vallelin.work.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {

    @Rule
    public Backend backend = new Backend();

    private static final String INDEX = "{\"ret\":1,\"fansNum\":5,\"followNum\":7,\"recommendNum\":3,"
            + "\"interviewNum\":2,\"subsidyNum\":0,\"remarkNum\":1,\"remindNum\":0,\"hasIdcard\":false,"
            + "\"hasAdvpayOrder\":false,\"feeTotal\":12.5,\"feeNum\":4,\"bankNum\":2,\"wxRecommendNum\":6,"
            + "\"userInfo\":{\"nick\":\"老李\",\"money\":\"8.8\",\"name\":\"李四\"}}";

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
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView fans = (TextView) index.findViewById(R.id.fan_num);
                return fans != null && "5".equals(fans.getText().toString());
            }
        });
        assertEquals("7", ((TextView) index.findViewById(R.id.follow_num)).getText().toString());
        assertEquals("2", ((TextView) index.findViewById(R.id.interview_num)).getText().toString());
        assertEquals(View.VISIBLE, index.findViewById(R.id.interview_num).getVisibility());
        assertEquals(View.GONE, index.findViewById(R.id.subsidy_num).getVisibility());
        assertEquals("¥8.8", ((TextView) index.findViewById(R.id.digiccy_num)).getText().toString());
        assertEquals("¥12.50", ((TextView) index.findViewById(R.id.fee_total)).getText().toString());
        assertEquals("2", ((TextView) index.findViewById(R.id.bank_num)).getText().toString());
        assertEquals("6", ((TextView) index.findViewById(R.id.wx_recommend_num)).getText().toString());
        assertEquals(View.GONE, index.findViewById(R.id.layout_login).getVisibility());
        assertEquals("老李", UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").getNick());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/index.php?uid=42&user_token=t42"));

        // Without an id card the bank entry only tells the user what to do first.
        index.findViewById(R.id.layout_bank).performClick();
        assertEquals(index.getString(R.string.bank_tip), ShadowToast.getTextOfLatestToast());
        index.findViewById(R.id.all).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        while (next != null && !MyOrderActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(index).getNextStartedActivity();
        }
        assertEquals(MyOrderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFailedIndexAnswerKeepsTheCounters() throws Exception {
        backend.answer("user/index.php", "{\"ret\":0,\"fansNum\":5}");
        backend.login("42");
        final IndexActivity index = openMyTab();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/user/index.php");
            }
        });
        for (int i = 0; i < 10; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        TextView fans = (TextView) index.findViewById(R.id.fan_num);
        assertTrue(!"5".equals(fans.getText().toString()));
    }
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
        backend.answer("user/order.php", "{\"ret\":1,\"total\":2,\"orderList\":["
                + "{\"ordid\":\"101\",\"jobInfo\":{\"jobcatename\":\"普工\",\"companyinfo\":{\"shortname\":\"富士康\",\"color\":\"#3399ff\"}},\"ctime\":\"2026-01-05 10:00:00\",\"name\":\"普工\",\"statestr\":\"工作中\",\"state\":0},"
                + "{\"ordid\":\"102\",\"jobInfo\":{\"jobcatename\":\"普工\",\"companyinfo\":{\"shortname\":\"富士康\",\"color\":\"#3399ff\"}},\"ctime\":\"2026-01-05 10:00:00\",\"name\":\"焊工\",\"statestr\":\"己完成\",\"state\":1}]}");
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
        assertTrue(backend.requests(), backend.requests().contains("GET /user/order.php?start=0&num=10&uid=42"));
    }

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
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "101".equals(((TextView) detail.findViewById(R.id.ordid)).getText().toString());
            }
        });
        assertEquals("工作中", ((TextView) detail.findViewById(R.id.state)).getText().toString());
        assertEquals("富士康 普工", ((TextView) detail.findViewById(R.id.company)).getText().toString());
        assertEquals(detail.getString(R.string.no_subsidy), ((TextView) detail.findViewById(R.id.fee)).getText().toString());
        assertEquals("张三", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/order_detail.php?ordid=101&uid=42"));
    }

    @Test
    public void orderDetailWithAFailedAnswerShowsNoOrder() throws Exception {
        backend.answer("user/order_detail.php", DETAIL.replace("\"ret\":1", "\"ret\":0"));
        backend.login("42");
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("ordid", "101")).setup().get();
        final String before = ((TextView) detail.findViewById(R.id.ordid)).getText().toString();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/user/order_detail.php");
            }
        });
        for (int i = 0; i < 10; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(before, ((TextView) detail.findViewById(R.id.ordid)).getText().toString());
        assertTrue(!"富士康 普工".equals(((TextView) detail.findViewById(R.id.company)).getText().toString()));
    }

    @Test
    public void banksScreenListsTheCards() throws Exception {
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
        android.support.v4.content.LocalBroadcastManager.getInstance(banks).sendBroadcast(del);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void banksScreenWithNoCardsShowsTheEmptyText() throws Exception {
        backend.answer("user/bank_list.php", "{\"ret\":1,\"bankList\":[]}");
        backend.login("42");
        final MyBankActivity banks = Robolectric.buildActivity(MyBankActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banks.findViewById(R.id.list_empty) != null;
            }
        });
        assertEquals(banks.getString(R.string.no_bank_card),
                ((TextView) banks.findViewById(R.id.list_empty)).getText().toString());
    }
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
        assertEquals(1, listOf(fees, FeeFragment.class).getAdapter().getItemCount());
        assertEquals(fees.getString(R.string.my_fee_list), ((TextView) fees.findViewById(R.id.title)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/fee_list.php?start=0&num="));
    }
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
        assertEquals("12" + fellows.getString(R.string.fellow_num),
                ((TextView) fellows.findViewById(R.id.fellow_num)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/fellow.php?start=0&num="));
    }

    @Test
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

    private static String visitors(int from, int to) {
        StringBuilder list = new StringBuilder();
        for (int i = from; i < to; i++) {
            list.append(i > from ? "," : "").append("{\"uid\":\"").append(i).append("\",\"vtime\":\"1600000000\",\"nick\":\"访客").append(i).append("\"}");
        }
        return "{\"ret\":1,\"total\":45,\"visitorList\":[" + list + "]}";
    }

    @Test
    public void fortyFiveVisitorsPageToTheEnd() throws Exception {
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
        backend.answer("user/visitor.php", visitors(40, 45));
        list.measure(1080, 480);
        list.layout(0, 0, 1080, 480);
        list.scrollBy(0, 100000);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 45;
            }
        });
        list.scrollBy(0, 100000);
        TextView last = (TextView) list.findViewHolderForAdapterPosition(44).itemView.findViewById(R.id.name);
        assertEquals("访客44", last.getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/visitor.php?start=40&num=40"));
    }
}
