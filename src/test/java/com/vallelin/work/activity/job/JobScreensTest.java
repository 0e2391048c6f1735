package com.vallelin.work.activity.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.IndexActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class JobScreensTest {

    @Rule
    public Backend backend = new Backend();

    static final String JOB_LIST = "{\"ret\":1,\"total\":2,\"jobList\":["
            + "{\"jobid\":\"7\",\"companyid\":\"3\",\"jobcatename\":\"普工\",\"pay\":\"5000\",\"payunit\":\"元/月\","
            + "\"mtime\":\"2026-01-02 08:00:00\",\"companyinfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"icon\":0}},"
            + "{\"jobid\":\"8\",\"companyid\":\"4\",\"jobcatename\":\"骑手\",\"pay\":\"6000\",\"payunit\":\"元/月\","
            + "\"mtime\":\"2026-01-02 08:00:00\",\"companyinfo\":{\"companyid\":\"4\",\"shortname\":\"美团\",\"icon\":0}}]}";

    static final String JOB_DETAIL = "{\"ret\":1,\"jobInfo\":{\"jobid\":\"7\",\"companyid\":\"3\",\"jobcatename\":\"普工\","
            + "\"pay\":\"5000\",\"payunit\":\"元/月\",\"address\":\"龙华大道1号\",\"mtime\":\"2026-01-02 08:00:00\"},"
            + "\"companyInfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"district\":\"龙华区\"}}";

    @Test
    public void jobTabShowsTheFiltersAndTheJobListOfTheBackEnd() throws Exception {
        backend.answer("job/filter_data.php", "{\"ret\":1,\"filterItems\":[{\"title\":\"区域\",\"multi\":true,"
                + "\"list\":[{\"key\":\"area\",\"name\":\"龙华\",\"value\":\"1\"}]},{\"title\":\"工种\",\"multi\":false,"
                + "\"list\":[{\"key\":\"jobcate\",\"name\":\"普工\",\"value\":\"2\"}]}]}");
        backend.answer("user/order_data.php", "{\"ret\":1,\"hasAdvpayOrder\":false}");
        backend.answer("job/filter_list.php", JOB_LIST);
        final IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        final LinearLayout chips = (LinearLayout) index.findViewById(R.id.layout_filter_item);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
                return chips.getChildCount() == 2 && list != null && list.getAdapter() != null
                        && list.getAdapter().getItemCount() >= 2;
            }
        });
        assertEquals("区域", ((TextView) chips.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("工种", ((TextView) chips.getChildAt(1).findViewById(R.id.name)).getText().toString());
        RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
        RecyclerView.Adapter inner = ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter;
        assertEquals(2, inner.getItemCount());
        String requests = backend.requests();
        assertTrue(requests, requests.contains("GET /job/filter_list.php?start=0&num=10"));
        assertTrue(requests, requests.contains("GET /user/order_data.php"));
    }

    @Test
    public void jobDetailShowsTheJobTheCallerNames() throws Exception {
        backend.answer("job/detail.php", JOB_DETAIL);
        Intent intent = new Intent().putExtra("jobid", "7").putExtra("companyid", "3").putExtra("companyname", "12富士康");
        final Activity detail = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "5000".equals(((TextView) detail.findViewById(R.id.salary)).getText().toString());
            }
        });
        assertEquals("普工", ((TextView) detail.findViewById(R.id.jobcatename)).getText().toString());
        assertEquals("元/月", ((TextView) detail.findViewById(R.id.pay_unit)).getText().toString());
        assertEquals("富士康", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/detail.php?jobid=7"));
    }
}
