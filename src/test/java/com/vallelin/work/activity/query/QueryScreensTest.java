/*
 * Exercises the query screens for blacklist and tattoo checks, both their paged lists and their
 * add forms, using Robolectric and the Backend rule's canned answers. List tests wait until the
 * inner adapter holds the expected number of rows, then check the paging parameters in the request
 * log. Form tests fill the fields, press submit, and check either that the screen closed and the
 * POST body, or that a toast appeared and nothing was sent.
 */
package com.vallelin.work.activity.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.custom.HeaderFooterAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class QueryScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Counts only the data rows: the list's adapter is a HeaderFooterAdapter, so its innerAdapter
     * is unwrapped to leave out header and footer rows.
     */
    private static int rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
        return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount();
    }

    /**
     * Polls until exactly n data rows are present; a larger count keeps waiting until
     * Backend.waitFor gives up.
     */
    private static void waitForRows(final Activity activity, final int n) throws Exception {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(activity) == n;
            }
        });
    }

    @Test
    public void blacklistShowsTheUsersQueries() throws Exception {
        backend.login("42");
        backend.answer("user/blacklist.php", "{\"ret\":1,\"total\":2,\"blackList\":["
                + "{\"name\":\"张三\",\"company\":\"富士康\",\"state\":1,\"result\":\"无记录\",\"ctime\":\"2026-01-02\"},"
                + "{\"name\":\"李四\",\"company\":\"美团\",\"state\":0,\"ctime\":\"2026-01-03\"}]}");
        Activity activity = Robolectric.buildActivity(BlacklistActivity.class, new Intent()).setup().get();
        waitForRows(activity, 2);
        // The first page asks from start 0 with a page size of 15.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/blacklist.php?start=0&num=15"));
    }

    @Test
    public void tattooShowsTheUsersQueries() throws Exception {
        backend.login("42");
        backend.answer("user/tattoo.php", "{\"ret\":1,\"total\":1,\"tattooList\":["
                + "{\"name\":\"张三\",\"state\":1,\"result\":\"可入职\",\"ctime\":\"2026-01-02\"}]}");
        Activity activity = Robolectric.buildActivity(TattooActivity.class, new Intent()).setup().get();
        waitForRows(activity, 1);
        assertTrue(backend.requests(), backend.requests().contains("GET /user/tattoo.php?start=0"));
    }
    @Test
    public void anEmptyBlacklistShowsTheEmptyText() throws Exception {
        backend.login("42");
        backend.answer("user/blacklist.php", "{\"ret\":1,\"total\":0,\"blackList\":[]}");
        final Activity activity = Robolectric.buildActivity(BlacklistActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list_empty view can only be found once the empty reply has been handled, so
                // its presence is what the test waits for.
                return activity.findViewById(R.id.list_empty) != null;
            }
        });
        assertEquals(activity.getString(R.string.query_blacklist_empty),
                ((TextView) activity.findViewById(R.id.list_empty)).getText().toString());
        // An empty reply must leave no data rows as well as showing the empty text.
        assertEquals(0, rows(activity));
    }
    @Test
    public void blacklistAddSendsTheQueryAndCloses() throws Exception {
        backend.login("42");
        // The add form loads its company choices on start, so this answer must be registered
        // before the activity is built.
        backend.answer("user/blacklist_company.php", "{\"ret\":1,\"companyList\":[\"富士康\"],\"typeList\":[],\"typeCompanyList\":[]}");
        backend.answer("user/blacklist_add.php", "{\"ret\":1}");
        final Activity activity = Robolectric.buildActivity(BlacklistAddActivity.class, new Intent()).setup().get();
        ((TextView) activity.findViewById(R.id.name)).setText("张三");
        ((TextView) activity.findViewById(R.id.idcard)).setText("440300199001011234");
        ((TextView) activity.findViewById(R.id.company)).setText("富士康");
        // Submitting is expected to finish the screen only after the add request has gone out,
        // which is why the test waits for isFinishing.
        activity.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        String requests = backend.requests();
        assertTrue(requests, requests.contains("POST /user/blacklist_add.php"));
        assertTrue(requests, requests.contains("name=张三"));
        assertTrue(requests, requests.contains("company=富士康"));
        // uid comes from the user id given to login, not from the form.
        assertTrue(requests, requests.contains("uid=42"));
    }
    @Test
    public void tattooAddWithoutAPhotoAsksForOneAndSendsNothing() throws Exception {
        backend.login("42");
        final Activity activity = Robolectric.buildActivity(TattooAddActivity.class, new Intent()).setup().get();
        ((TextView) activity.findViewById(R.id.company)).setText("富士康");
        // With no photo chosen, the check happens at once on the click, so the toast and the empty
        // request log are asserted without waiting.
        activity.findViewById(R.id.submit).performClick();
        assertEquals(activity.getString(R.string.upload_photo), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(backend.requests(), backend.requests().contains("/user/tattoo_add.php"));
    }
}
