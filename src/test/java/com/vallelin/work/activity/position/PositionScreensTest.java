/*
 * Tests the place picker chain, province, then city, then district, with Robolectric and the
 * Backend rule's canned answers. Each screen is built with the intent extras its predecessor would
 * pass. A tap on a row is checked through the next started intent and its extras, and for the last
 * step through the saved place string in the "user" prefs and the request log. Rows can be tapped
 * only after the loaded helper has waited for them and laid out the list.
 */
package com.vallelin.work.activity.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PositionScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Waits until the adapter holds at least count items, then measures and lays out the list at
     * 1080×1920. Without the layout pass findViewHolderForAdapterPosition returns null, because
     * view holders exist only for laid-out rows.
     */
    private static RecyclerView loaded(final RecyclerView list, final int count) throws Exception {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= count;
            }
        });
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void provinceTapOpensItsCities() throws Exception {
        backend.login("42");
        backend.answer("city/province_list.php", "{\"ret\":1,\"provinceList\":[{\"name\":\"广东\",\"type\":0},"
                + "{\"name\":\"北京\",\"type\":1}]}");
        ProvinceActivity province = Robolectric.buildActivity(ProvinceActivity.class,
                new Intent().putExtra("typeMod", 2)).setup().get();
        RecyclerView list = loaded((RecyclerView) province.findViewById(R.id.province_list), 2);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("广东", ((TextView) first.itemView.findViewById(R.id.place)).getText().toString());
        first.itemView.performClick();
        Intent next = shadowOf(province).getNextStartedActivity();
        assertEquals(CityActivity.class.getName(), next.getComponent().getClassName());
        // The province name goes on as the quname extra, which the city screen uses in its
        // request.
        assertEquals("广东", next.getStringExtra("quname"));
        assertEquals(2, next.getIntExtra("typeMod", 0));
    }

    @Test
    public void cityListAsksByProvinceAndOpensTheDistricts() throws Exception {
        backend.login("42");
        backend.answer("city/city_list.php", "{\"ret\":1,\"cityList\":[{\"cityid\":\"101\",\"name\":\"深圳\"}]}");
        CityActivity city = Robolectric.buildActivity(CityActivity.class, new Intent()
                .putExtra("quname", "广东").putExtra("type", 0).putExtra("typeMod", 2)).setup().get();
        RecyclerView list = loaded((RecyclerView) city.findViewById(R.id.city_list), 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(city).getNextStartedActivity();
        assertEquals(DistrictActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("cityid"));
        assertEquals("深圳", next.getStringExtra("cityname"));
        // The city list is requested by the quname extra given to the screen.
        assertTrue(backend.requests(), backend.requests().contains("GET /city/city_list.php?quname=广东"));
    }

    @Test
    public void districtTapSavesTheCurrentPlace() throws Exception {
        backend.login("42");
        backend.answer("city/district_list.php", "{\"ret\":1,\"distList\":[{\"districtid\":\"1005\",\"name\":\"南山\"}]}");
        backend.answer("user/userinfo_update.php", "{\"ret\":1}");
        DistrictActivity district = Robolectric.buildActivity(DistrictActivity.class, new Intent()
                .putExtra("quname", "广东").putExtra("type", 0).putExtra("cityid", "101")
                .putExtra("cityname", "深圳").putExtra("typeMod", 2)).setup().get();
        RecyclerView list = loaded((RecyclerView) district.findViewById(R.id.district_list), 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The chosen place is read back from the "user" prefs, which stay empty until the district
        // tap has been handled.
        final UserPrefs prefs = UserPrefs.getInstance(district, "user");
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !prefs.getCurrentplacestr().isEmpty();
            }
        });
        // The saved string joins quname, type, cityid, cityname, districtid and the district name
        // with underscores: 广东, 0, 101, 深圳, 1005, 南山.
        assertEquals("广东_0_101_深圳_1005_南山", prefs.getCurrentplacestr());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("GET /city/district_list.php?cityid=101"));
        // The update is posted with field=currentplace in the query and the chosen districtid in
        // the body.
        assertTrue(sent, sent.contains("POST /user/userinfo_update.php?field=currentplace"));
        assertTrue(sent, sent.contains("districtid=1005"));
    }
}
