/*
 * Tests the OO screens under Robolectric with canned Backend replies: the order list, the order
 * detail with its sign-up dialog, and the list of signed-up users. The sign-up test follows one
 * path across screens. It taps a list row, builds the detail from the intent the list started,
 * picks a store in the SelectDialog and confirms. It then checks that the list row shows the new
 * state without the list being fetched again. Row reads go through the layout helper, because view
 * holders only exist after a layout pass.
 */
package com.vallelin.work.activity.oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.custom.SelectDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OOScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Lays the list out at 1080x1920 so findViewHolderForAdapterPosition returns holders for the
     * visible positions instead of null.
     */
    private static void layout(RecyclerView list) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void ooListShowsTheOrdersUnderTheBanner() throws Exception {
        backend.login("42");
        backend.answer("oo/index.php", "{\"ret\":1,\"total\":1,\"ooList\":[{\"ooid\":\"3\",\"intro\":\"搬运\",\"type\":1,"
                + "\"worktime\":\"08:00-17:00\",\"sole\":0,\"price\":\"150元/天\",\"company\":\"物流公司\",\"gathertime\":\"07:30\","
                + "\"orderid\":0,\"oostate\":0,\"typestr\":\"普工\",\"ctime\":\"1600000000\",\"regionids\":\"1\",\"regionList\":[\"南山\"]}]}");
        OOActivity oo = Robolectric.buildActivity(OOActivity.class, new Intent()).setup().get();
        // The title is the one_one string resource.
        assertEquals(oo.getString(R.string.one_one), ((TextView) oo.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) oo.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One order in ooList gives two items, and in the next test two orders give three,
                // so the list always holds one item more than the orders.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // The first page is asked for with start=0 and a page size of 10.
        assertTrue(backend.requests(), backend.requests().contains("GET /oo/index.php?start=0&num=10"));
    }

    @Test
    public void signingUpOnTheDetailUpdatesTheListRow() throws Exception {
        backend.login("42");
        backend.answer("oo/index.php", "{\"ret\":1,\"total\":2,\"ooList\":[{\"ooid\":\"3\",\"company\":\"物流公司\","
                + "\"price\":\"150元/天\",\"orderid\":0,\"regionList\":[]},{\"ooid\":\"4\",\"company\":\"电子厂\","
                + "\"price\":\"180元/天\",\"orderid\":0,\"regionList\":[]}]}");
        backend.answer("oo/info.php", "{\"ret\":1,\"ooInfo\":{\"ooid\":\"4\",\"company\":\"电子厂\",\"price\":\"180元/天\","
                + "\"intro\":\"装配\",\"orderid\":0,\"regionList\":[\"南山\"]},\"storeList\":[{\"storeid\":\"21\",\"name\":\"南山店\"},"
                + "{\"storeid\":\"22\",\"name\":\"福田店\"}],\"userList\":[{\"uid\":\"7\"},{\"uid\":\"8\"}]}");
        backend.answer("oo/order_add_info.php", "{\"ret\":1,\"workerInfo\":{\"name\":\"王五\",\"idcard\":\"440301199001011234\","
                + "\"mobile\":\"13800000000\"}}");
        // order_add answers with orderid 9 and the state text that the detail and the list row
        // must show afterwards.
        backend.answer("oo/order_add.php", "{\"ret\":1,\"orderid\":9,\"oostate\":1,\"oostatestr\":\"已报名\"}");
        OOActivity oo = Robolectric.buildActivity(OOActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) oo.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3;
            }
        });
        layout(list);
        // Position 2 is the second order (ooid 4), because of the extra item ahead of the orders.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The detail is built from the exact intent the list started, so it receives the extras
        // the list put there.
        final OODetailActivity detail = Robolectric.buildActivity(OODetailActivity.class,
                shadowOf(oo).getNextStartedActivity()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The two entries in userList each add a child to user_list, which marks the info
                // load as done.
                return ((LinearLayout) detail.findViewById(R.id.user_list)).getChildCount() == 2;
            }
        });
        assertEquals("电子厂", ((TextView) detail.findViewById(R.id.company)).getText().toString());
        assertEquals("装配", ((TextView) detail.findViewById(R.id.intro)).getText().toString());
        // The sign-up starts a flow that ends in a SelectDialog; the wait below polls until that
        // dialog is the latest one shown.
        detail.findViewById(R.id.deliver).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof SelectDialog;
            }
        });
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.select_item)).getChildAt(1).performClick();
        // The preceding tap chose child 1 of select_item, the second store in storeList (storeid
        // 22), which the order_add POST must carry.
        ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        final TextView deliver = (TextView) detail.findViewById(R.id.deliver);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The deliver button takes its text from the oostatestr in the order_add reply.
                return "已报名".equals(deliver.getText().toString());
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("GET /oo/info.php?ooid=4"));
        // (?s) lets .* span the line breaks in the multi-line log, so the storeid may appear after
        // the request line.
        assertTrue(sent, sent.matches("(?s).*POST /oo/order_add.php.*storeid=22.*"));
        // The first and last index being equal means index.php was requested only once, so the row
        // update below comes from the detail and not from a reload of the list.
        assertEquals(sent, sent.indexOf("/oo/index.php"), sent.lastIndexOf("/oo/index.php"));
        layout(list);
        // Relaying out after returning from the detail shows that the row at position 2 now
        // carries the sign-up state.
        assertEquals("已报名", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.deliver)).getText().toString());
    }

    @Test
    public void signedUpUsersListAndOpenTheirProfiles() throws Exception {
        backend.login("42");
        backend.answer("oo/order_user.php", "{\"ret\":1,\"userList\":[{\"uid\":\"7\",\"nick\":\"老李\",\"icon\":\"0\","
                + "\"intro\":\"能吃苦\"},{\"uid\":\"8\",\"nick\":\"阿明\",\"icon\":\"0\"}]}");
        // The ooid extra selects whose signed-up users are loaded.
        UserListActivity users = Robolectric.buildActivity(UserListActivity.class, new Intent().putExtra("ooid", "4")).setup().get();
        assertEquals(users.getString(R.string.oo_user), ((TextView) users.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) users.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        layout(list);
        // This list has no extra leading item, so users sit at positions 0 and 1.
        assertEquals("能吃苦", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.intro)).getText().toString());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("阿明", ((TextView) second.findViewById(R.id.nick)).getText().toString());
        second.performClick();
        // Tapping a user row passes that user's uid to the next screen.
        assertEquals("8", shadowOf(users).getNextStartedActivity().getStringExtra("uid"));
        // The user list pages with start=0 and a page size of 20, and carries the ooid from the
        // extra.
        assertTrue(backend.requests(), backend.requests().contains("GET /oo/order_user.php?ooid=4&start=0&num=20"));
    }
}
