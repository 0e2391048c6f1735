/*
 * Robolectric tests that drive the store list screen, a paged list, against the stubbed back end
 * held by the Backend rule. Each test scripts replies by path with answer, builds the activity,
 * then polls with Backend.waitFor until the screen or the request log reaches the expected state.
 * The first test checks that an unreadable reply shows the load-fail page. The second test makes a
 * load-more fail and checks that a later load-more asks again for the same offset instead of
 * skipping ahead.
 */
package com.vallelin.work.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.store.StoreActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.server.ApiServer;

/** The base list screens, driven through the store list (a BaseListActivity). */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    /**
     * Each test sets its replies and reads the log of requests sent through this rule, so tests do
     * not share answers.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void aListAnsweredWithAnErrorPageShowsTheFailPage() throws Exception {
        // An HTML body where JSON is expected makes the first page fail to load.
        backend.answer("store/list.php", "<html>502 Bad Gateway</html>");
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, new Intent()).setup().get();
        waitForFailPage(activity);
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        // The reply claims a total of 25 but holds ten entries, so after the first page the list
        // still has more to ask for.
        backend.answer("store/list.php", stores(25));
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ten items means the first page has landed and the next page starts at offset 10.
                return list.getAdapter().getItemCount() == 10;
            }
        });
        unanswer("store/list.php");
        activity.loadMore();
        waitForFailPage(activity);

        backend.answer("store/list.php", stores(25));
        activity.loadMore();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Splitting on the marker gives 3 parts when it occurs twice: once for the failed
                // try and once for the retry. For example, "a X b X c" splits into three pieces.
                return backend.requests().split("start=10&num=10").length == 3;
            }
        });
        // If start=20 appears, loading moved past the page that had failed.
        assertFalse(backend.requests(), backend.requests().contains("start=20"));
    }

    /**
     * Only the claimed total varies; the body always carries ten stores with ids 0 to 9, so the
     * list always has more to ask for.
     */
    private static String stores(int total) {
        StringBuilder json = new StringBuilder("{\"ret\":1,\"total\":" + total + ",\"storeList\":[");
        for (int i = 0; i < 10; i++) {
            json.append(i == 0 ? "" : ",").append("{\"storeid\":\"").append(i).append("\",\"name\":\"店")
                    .append(i).append("\",\"icon\":\"0\",\"address\":\"\",\"pos\":\"114.03,22.65\"}");
        }
        return json.append("]}").toString();
    }

    /**
     * Polls until some view under the swipe view's parent shows the shared load-fail text.
     */
    private static void waitForFailPage(StoreActivity activity) throws Exception {
        final View swipe = activity.findViewById(R.id.swiperefresh);
        final String fail = activity.getString(R.string.shared_load_fail);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ArrayList<View> found = new ArrayList<>();
                ((ViewGroup) swipe.getParent()).findViewsWithText(found, fail, View.FIND_VIEWS_WITH_TEXT);
                return !found.isEmpty();
            }
        });
    }

    /** Takes a path's answer away, so the back end answers 404 and the request fails. */
    private void unanswer(String path) throws Exception {
        // Backend keeps its server private, so reflection reaches it to find the data directory
        // where answers are stored as files; the assert makes sure a file was really there to
        // remove.
        Field server = Backend.class.getDeclaredField("server");
        server.setAccessible(true);
        assertTrue(new File(((ApiServer) server.get(backend)).getDataDir(), path).delete());
    }
}
