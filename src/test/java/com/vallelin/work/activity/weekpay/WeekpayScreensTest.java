package com.vallelin.work.activity.weekpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
public class WeekpayScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void weekpayShowsJobPayAndOpensPunchList() throws Exception {
        backend.login("42");
        backend.answer("weekpay/info.php", "{\"ret\":1,\"orderInfo\":{\"ordid\":\"9\",\"workerid\":\"3\",\"wophotoid\":0},"
                + "\"jobInfo\":{\"companyname\":\"富士康\",\"weekpay\":150},\"punchDay\":5,\"lastPunchDay\":2,"
                + "\"onPunch\":{\"punchTime\":\"08:01\"},\"advTime\":\"周五\"}");
        final WeekpayActivity weekpay = Robolectric.buildActivity(WeekpayActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "富士康".equals(((TextView) weekpay.findViewById(R.id.job)).getText().toString());
            }
        });
        assertEquals("750", ((TextView) weekpay.findViewById(R.id.week_pay)).getText().toString());
        assertEquals("300", ((TextView) weekpay.findViewById(R.id.adv_pay)).getText().toString());
        assertEquals("周五", ((TextView) weekpay.findViewById(R.id.time)).getText().toString());
        assertTrue(!weekpay.findViewById(R.id.on_punch).isEnabled());
        assertTrue(weekpay.findViewById(R.id.off_punch).isEnabled());
        weekpay.findViewById(R.id.weekpay_punch).performClick();
        Intent next = shadowOf(weekpay).getNextStartedActivity();
        assertEquals(WeekpayPunchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9", next.getStringExtra("ordid"));
    }

    @Test
    public void failedInfoLeavesThePunchEntriesClosed() throws Exception {
        backend.login("42");
        backend.answer("weekpay/info.php", "{\"ret\":0}");
        final WeekpayActivity weekpay = Robolectric.buildActivity(WeekpayActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/weekpay/info.php");
            }
        });
        for (int i = 0; i < 20; i++) {
            Backend.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return true;
                }
            });
            Thread.sleep(10);
        }
        assertEquals(weekpay.getString(R.string.cannot_adv_pay),
                ((TextView) weekpay.findViewById(R.id.time)).getText().toString());
        assertEquals("0", ((TextView) weekpay.findViewById(R.id.week_pay)).getText().toString());
        weekpay.findViewById(R.id.weekpay_punch).performClick();
        assertEquals(null, shadowOf(weekpay).getNextStartedActivity());
    }
}
