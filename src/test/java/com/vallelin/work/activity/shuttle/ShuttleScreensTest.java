/*
 * Checks the shuttle detail screen against the three kinds of reply to its info request. Without a
 * shuttleInfo object the screen shows the submit form with the store field filled in from the
 * single store; with one it shows the request's location and state in the detail layout; and with
 * an HTML error page it shows the shared load-fail text and hides its body. Each test waits with
 * Backend.waitFor for the text that marks its outcome before checking which layouts are visible.
 */
package com.vallelin.work.activity.shuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShuttleScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * A one-entry store list used by the tests that get a JSON reply; having only one store is
     * what lets the form fill in the store by itself.
     */
    private static final String STORES = "\"storeList\":[{\"storeid\":\"1\",\"name\":\"龙华店\",\"icon\":\"0\",\"address\":\"龙华大道1号\"}]";

    @Test
    public void shuttleWithoutARequestShowsTheFormWithTheOnlyStore() throws Exception {
        backend.login("42");
        backend.answer("shuttle/info.php", "{\"ret\":1," + STORES + "}");
        final Activity activity = Robolectric.buildActivity(ShuttleDetailActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The store field only gets the name once the info reply has been handled, so this
                // wait marks the end of loading.
                return "龙华店".equals(((TextView) activity.findViewById(R.id.input_store)).getText().toString());
            }
        });
        // With no shuttleInfo in the reply, the submit form is shown and the detail layout stays
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_submit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_detail).getVisibility());
        assertTrue(backend.requests(), backend.requests().contains("GET /shuttle/info.php"));
    }

    @Test
    public void shuttleWithARequestShowsItsState() throws Exception {
        backend.login("42");
        backend.answer("shuttle/info.php", "{\"ret\":1," + STORES + ",\"shuttleInfo\":{\"shuttleid\":\"5\","
                + "\"location\":\"深圳北站\",\"address\":\"龙华店\",\"num\":\"2\",\"state\":1,\"statestr\":\"已派车\","
                + "\"storeInfo\":{\"storeid\":\"1\",\"name\":\"龙华店\",\"icon\":\"0\",\"address\":\"龙华大道1号\"}}}");
        final Activity activity = Robolectric.buildActivity(ShuttleDetailActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The state text is taken from statestr, not from the numeric state.
                return "已派车".equals(((TextView) activity.findViewById(R.id.state)).getText().toString());
            }
        });
        assertEquals("深圳北站", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_detail).getVisibility());
        // When a request exists, the layouts swap over: detail shown, form gone.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_submit).getVisibility());
    }

    @Test
    public void aMalformedShuttleInfoShowsTheFailPage() throws Exception {
        backend.login("42");
        backend.answer("shuttle/info.php", "<html>502 Bad Gateway</html>");
        final Activity activity = Robolectric.buildActivity(ShuttleDetailActivity.class, new Intent()).setup().get();
        final String fail = activity.getString(R.string.shared_load_fail);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ArrayList<View> found = new ArrayList<>();
                // The fail text is searched for across the whole window, because the test relies
                // on no view id for the fail page.
                activity.getWindow().getDecorView().findViewsWithText(found, fail, View.FIND_VIEWS_WITH_TEXT);
                return !found.isEmpty();
            }
        });
        // The body is hidden once the fail page is up.
        assertEquals(View.GONE, activity.findViewById(R.id.body).getVisibility());
    }
}
