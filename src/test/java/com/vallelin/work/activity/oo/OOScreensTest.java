package com.vallelin.work.activity.oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OOScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void ooListShowsTheOrdersUnderTheBanner() throws Exception {
        backend.login("42");
        backend.answer("oo/index.php", "{\"ret\":1,\"total\":1,\"ooList\":[{\"ooid\":\"3\",\"intro\":\"搬运\",\"type\":1,"
                + "\"worktime\":\"08:00-17:00\",\"sole\":0,\"price\":\"150元/天\",\"company\":\"物流公司\",\"gathertime\":\"07:30\","
                + "\"orderid\":0,\"oostate\":0,\"typestr\":\"普工\",\"ctime\":\"1600000000\",\"regionids\":\"1\",\"regionList\":[\"南山\"]}]}");
        OOActivity oo = Robolectric.buildActivity(OOActivity.class, new Intent()).setup().get();
        assertEquals(oo.getString(R.string.one_one), ((TextView) oo.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) oo.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /oo/index.php?start=0&num=10"));
    }
}
