package com.vallelin.work.activity.query;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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
public class QueryScreensTest {

    @Rule
    public Backend backend = new Backend();

    private static int rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
        return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount();
    }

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
}
