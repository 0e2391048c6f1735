package com.vallelin.work.activity.hotel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HotelScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void hotelListLoadsOnceTheLocationAnswersEvenWithoutAFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        backend.answer("hotel/selector.php", "{\"ret\":1,\"areaList\":[],\"typeList\":[]}");
        backend.answer("hotel/filter.php", "{\"ret\":1,\"total\":2,\"hotelList\":["
                + "{\"hotelid\":\"1\",\"type\":1,\"typestr\":\"宾馆\",\"intro\":\"龙华宾馆\",\"price\":\"80\",\"address\":\"龙华大道3号\",\"pos\":\"114.03,22.65\"},"
                + "{\"hotelid\":\"2\",\"type\":2,\"typestr\":\"公寓\",\"intro\":\"观澜公寓\",\"price\":\"60\",\"address\":\"观澜大道5号\",\"pos\":\"114.05,22.70\"}]}");
        final Activity activity = Robolectric.buildActivity(HotelFilterActivity.class, new Intent()).setup().get();
        // The whole result (total 2) is followed by the end-of-list row.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 3;
            }
        });
        String requests = backend.requests();
        assertTrue(requests, requests.contains("GET /hotel/selector.php"));
        assertTrue(requests, requests.contains("GET /hotel/filter.php?start=0"));
    }
}
