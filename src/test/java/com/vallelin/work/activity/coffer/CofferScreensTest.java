package com.vallelin.work.activity.coffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CofferScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void cofferShowsGoldRankAndTodaysPacket() throws Exception {
        backend.login("42");
        backend.answer("coffer/index.php", "{\"ret\":1,\"accgold\":120,\"nowgold\":80,\"rank\":7,\"todayRedpacket\":1,"
                + "\"prizeList\":[{\"uid\":\"5\",\"prizeIntro\":\"10元话费\",\"userInfo\":{\"nick\":\"小李\"}}]}");
        final CofferActivity coffer = Robolectric.buildActivity(CofferActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "120".equals(((TextView) coffer.findViewById(R.id.tv_accgold)).getText().toString());
            }
        });
        assertEquals("80", ((TextView) coffer.findViewById(R.id.tv_nowgold)).getText().toString());
        assertEquals("7", ((TextView) coffer.findViewById(R.id.tv_rank)).getText().toString());
        assertEquals(coffer.getString(R.string.day_red_packet_received),
                ((TextView) coffer.findViewById(R.id.tv_today_redpacket)).getText().toString());
        assertEquals(View.GONE, coffer.findViewById(R.id.login_reg).getVisibility());
        assertTrue(backend.requests(), backend.requests().contains("GET /coffer/index.php?uid=42"));
    }
}
