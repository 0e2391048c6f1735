/*
 * Covers the store screens: the store list, a store's detail, the store staff list and the
 * complaint list. Each test answers one endpoint with JSON, builds the activity and waits with
 * Backend.waitFor until the reply has reached the views, then checks the request log. The list
 * screens wrap their data adapter in a HeaderFooterAdapter, so the waits count the items of its
 * innerAdapter and leave out the header and footer rows.
 */
package com.vallelin.work.activity.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.custom.HeaderFooterAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void storeListShowsTheStoresOfTheBackEnd() throws Exception {
        backend.answer("store/list.php", "{\"ret\":1,\"total\":2,\"storeList\":["
                + "{\"storeid\":\"1\",\"name\":\"龙华店\",\"icon\":\"0\",\"address\":\"龙华大道1号\",\"pos\":\"114.03,22.65\"},"
                + "{\"storeid\":\"2\",\"name\":\"观澜店\",\"icon\":\"0\",\"address\":\"观澜大道2号\",\"pos\":\"114.05,22.70\"}]}");
        final Activity activity = Robolectric.buildActivity(StoreActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
                // Counting innerAdapter items makes two match the two stores in the reply,
                // whatever header or footer rows the wrapper adds.
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        // Only the prefix is matched, so the first page is checked to start at 0 while the other
        // query parameters are left unchecked.
        assertTrue(backend.requests(), backend.requests().contains("GET /store/list.php?start=0"));
    }

    @Test
    public void storeDetailShowsTheStoreNamed() throws Exception {
        backend.answer("store/detail.php", "{\"ret\":1,\"storeInfo\":{\"storeid\":\"1\",\"name\":\"龙华店\",\"icon\":\"0\","
                + "\"address\":\"龙华大道1号\",\"mailaddr\":\"龙华邮局\",\"ontime\":\"09:00\",\"offtime\":\"18:00\",\"pos\":\"114.03,22.65\","
                + "\"questionList\":[{\"questionid\":\"3\",\"question\":\"几点上班？\",\"answernum\":0}]}}");
        final Activity activity = Robolectric.buildActivity(StoreDetailActivity.class,
                new Intent().putExtra("storeid", "1")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The address is set from the detail reply, so it marks the point at which loading
                // is done.
                return "龙华大道1号".equals(((TextView) activity.findViewById(R.id.address)).getText().toString());
            }
        });
        // The name label is the store_name string followed by the name in parentheses, for example
        // the label text plus "(龙华店)".
        assertEquals(activity.getString(R.string.store_name) + "(龙华店)",
                ((TextView) activity.findViewById(R.id.store_name)).getText().toString());
        // A non-empty questionList makes the ask layout visible and fills the question view with
        // the first question.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ask).getVisibility());
        assertEquals("几点上班？", ((TextView) activity.findViewById(R.id.question)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /store/detail.php?storeid=1"));
    }
    @Test
    public void storeStaffShowsEachStoreWithItsAgents() throws Exception {
        // The reply holds one store with two agents inside it, one with offwork 0 and one with
        // offwork 1.
        backend.answer("agent/store_staff_list.php", "{\"ret\":1,\"total\":1,\"storeStaffList\":[{\"storeInfo\":"
                + "{\"storeid\":\"1\",\"name\":\"龙华店\",\"icon\":\"0\"},\"staffList\":[{\"agentname\":\"王经理\","
                + "\"mobile\":\"13900000000\",\"offwork\":\"0\"},{\"agentname\":\"李经理\",\"mobile\":\"13900000001\",\"offwork\":\"1\"}]}]}");
        final Activity activity = Robolectric.buildActivity(StoreStaffActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
                // The expected count is 1 because the list has one item per store, not one per
                // agent.
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 1;
            }
        });
        // As with the store list, only the path and start=0 are checked.
        assertTrue(backend.requests(), backend.requests().contains("GET /agent/store_staff_list.php?start=0"));
    }

    @Test
    public void complainListShowsTheAgentsToComplainTo() throws Exception {
        // This reply has no total, only a single agent.
        backend.answer("agent/complain_list.php", "{\"ret\":1,\"agentList\":[{\"agentname\":\"王经理\","
                + "\"mobile\":\"13900000000\",\"offwork\":\"0\"}]}");
        final Activity activity = Robolectric.buildActivity(ComplainActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 1;
            }
        });
        // Only the method and path are matched, so any query string is allowed.
        assertTrue(backend.requests(), backend.requests().contains("GET /agent/complain_list.php"));
    }
}
