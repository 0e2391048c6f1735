/*
 * Tests for the hotel screens, run under Robolectric with the Backend rule serving answers and
 * logging requests. Two tests check that the filtered hotel list loads whatever the location step
 * gives: permission granted but no fix, or a recent refusal stored in the permission prefs. The
 * map test checks that the popup shows the hotel named by the hotelid extra and that tapping its
 * phone row posts the number to hotel/call.php. Each test registers answers first, builds the
 * screen, waits on Backend.waitFor, then reads views and the request log.
 */
package com.vallelin.work.activity.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HotelScreensTest {

    /**
     * A Backend per test instance, so answers and logged requests do not leak between tests.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void hotelListLoadsOnceTheLocationAnswersEvenWithoutAFix() throws Exception {
        // Permission is granted but no location is simulated, so the location step finishes
        // without a position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An empty selector answer, so the filter bar has no areas or types to build.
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
                // 2 hotels + 1 end-of-list row = 3 items in the inner adapter; a total of 2 means
                // no further page is expected.
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 3;
            }
        });
        String requests = backend.requests();
        assertTrue(requests, requests.contains("GET /hotel/selector.php"));
        // The list fetch is the first page, start=0.
        assertTrue(requests, requests.contains("GET /hotel/filter.php?start=0"));
    }

    @Test
    public void hotelMapOpensOnTheHotelOfTheRowAndReportsTheCall() throws Exception {
        backend.login("42");
        // Two hotels, each with its own phone number; the screen is opened on the second.
        backend.answer("hotel/map.php", "{\"ret\":1,\"center\":\"114.04,22.67\",\"hotelList\":["
                + "{\"hotelid\":\"1\",\"type\":1,\"typestr\":\"宾馆\",\"intro\":\"龙华宾馆\",\"price\":\"80\",\"address\":\"龙华大道3号\","
                + "\"mobile\":\"13900000001\",\"pos\":\"114.03,22.65\"},"
                + "{\"hotelid\":\"2\",\"type\":2,\"typestr\":\"公寓\",\"intro\":\"观澜公寓\",\"price\":\"60\",\"address\":\"观澜大道5号\","
                + "\"mobile\":\"13900000002\",\"pos\":\"114.05,22.70\"}]}");
        backend.answer("hotel/call.php", "{\"ret\":1}");
        // hotelid "2" picks the second hotel, whose details fill the popup.
        Robolectric.buildActivity(HotelMapActivity.class, new Intent().putExtra("hotelid", "2")).setup();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                // The popup may not exist yet while the map data is loading, so null is checked
                // before isShowing.
                return popup != null && popup.isShowing();
            }
        });
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("观澜公寓", ((TextView) popup.findViewById(R.id.intro)).getText().toString());
        assertEquals("观澜大道5号", ((TextView) popup.findViewById(R.id.address)).getText().toString());
        assertEquals("13900000002", ((TextView) popup.findViewById(R.id.mobile)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /hotel/map.php"));
        // Tapping the phone row reports the call to the backend.
        popup.findViewById(R.id.layout_mobile).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("POST /hotel/call.php");
            }
        });
        // Takes the rest of the logged POST line, where the request body follows the path.
        String line = backend.requests().split("POST /hotel/call.php")[1].split("\n")[0];
        // The body ends with the phone number of the hotel shown, not the first hotel's.
        assertTrue(line, line.endsWith(" mobile=13900000002"));
    }

    @Test
    public void hotelListLoadsWhenLocationMayNotBeAskedAgain() throws Exception {
        // Asked an hour ago and refused: the screen waits two days before asking again.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "permission")
                .setPermission(Manifest.permission.ACCESS_FINE_LOCATION, System.currentTimeMillis() - 3600000);
        // One hotel; no selector answer is registered for this test.
        backend.answer("hotel/filter.php", "{\"ret\":1,\"total\":1,\"hotelList\":["
                + "{\"hotelid\":\"1\",\"type\":1,\"typestr\":\"宾馆\",\"intro\":\"龙华宾馆\",\"price\":\"80\",\"address\":\"龙华大道3号\",\"pos\":\"114.03,22.65\"}]}");
        final Activity activity = Robolectric.buildActivity(HotelFilterActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
                // 1 hotel + 1 end-of-list row = 2 items.
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        // The list is fetched even though location was not asked for.
        assertTrue(backend.requests(), backend.requests().contains("GET /hotel/filter.php?start=0"));
    }
}
