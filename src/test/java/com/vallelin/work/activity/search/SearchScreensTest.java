/*
 * Drives the job search screen under Robolectric against the Backend rule, which serves a canned
 * reply for each endpoint path and keeps a text log of the requests sent. One test feeds a
 * suggestion list and a one-job result, types a keyword and clicks search, then checks the result
 * list, the result layout and the saved history entry. The other answers the search with an HTML
 * error page and checks that the screen stays open with an empty list. Replies reach the views
 * later than the clicks that cause them, so each step waits on a view condition with
 * Backend.waitFor before asserting.
 */
package com.vallelin.work.activity.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void searchShowsTheJobsFoundAndKeepsTheKeywordInTheHistory() throws Exception {
        // The wait just below shows that the screen asks for suggestions as soon as it is set up;
        // a single suggestion here gives exactly one child in the hot-search group.
        backend.answer("search/job_suggest.php", "{\"ret\":1,\"suggestList\":[\"普工\"]}");
        backend.answer("job/search.php", "{\"ret\":1,\"jobList\":[{\"jobid\":\"7\",\"companyid\":\"3\",\"jobcatename\":\"普工\","
                + "\"pay\":\"5000\",\"payunit\":\"元/月\",\"pos\":\"114.03,22.65\",\"mtime\":\"2026-01-02 08:00:00\","
                + "\"companyinfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"icon\":0}}]}");
        final Activity search = Robolectric.buildActivity(JobSearchActivity.class, new Intent()).setup().get();
        final ViewGroup hot = (ViewGroup) search.findViewById(R.id.hot_search);
        // Letting the suggestion reply land first means the later result count reflects only the
        // search reply.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hot.getChildCount() == 1;
            }
        });
        ((EditText) search.findViewById(R.id.search_keyword)).setText("富士康");
        search.findViewById(R.id.search).performClick();
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.job_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_result).getVisibility());
        ViewGroup records = (ViewGroup) search.findViewById(R.id.activity_search_record);
        assertEquals(1, records.getChildCount());
        assertEquals("富士康", ((TextView) records.getChildAt(0).findViewById(R.id.record)).getText().toString());
        // The log keeps each request as "METHOD /path?query" with the keyword unencoded, and
        // passing requests() as the message prints every request sent when the check fails.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/search.php?keyword=富士康"));
    }

    @Test
    public void aSearchAnsweredByAnErrorPageLeavesTheScreenOpen() throws Exception {
        backend.answer("job/search.php", "<html><body>502 Bad Gateway</body></html>");
        final Activity search = Robolectric.buildActivity(JobSearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.search_keyword)).setText("富士康");
        search.findViewById(R.id.search).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // This waits only for the request to show up in the log, because an error page
                // produces no view change to poll for.
                return backend.requests().contains("GET /job/search.php");
            }
        });
        // The pause and the looper drain give the failed parse time to reach the UI thread;
        // without them isFinishing could be read before the reply is handled at all.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(search.isFinishing());
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.job_list)).getAdapter().getItemCount());
    }
}
