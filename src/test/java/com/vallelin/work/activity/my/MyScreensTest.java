package com.vallelin.work.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.IndexActivity;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {

    @Rule
    public Backend backend = new Backend();

    private static final String INDEX = "{\"ret\":1,\"fansNum\":5,\"followNum\":7,\"recommendNum\":3,"
            + "\"interviewNum\":2,\"subsidyNum\":0,\"remarkNum\":1,\"remindNum\":0,\"hasIdcard\":false,"
            + "\"hasAdvpayOrder\":false,\"feeTotal\":12.5,\"feeNum\":4,\"bankNum\":2,\"wxRecommendNum\":6,"
            + "\"userInfo\":{\"nick\":\"老李\",\"money\":\"8.8\",\"name\":\"李四\"}}";

    private IndexActivity openMyTab() throws Exception {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) index.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        return index;
    }

    @Test
    public void myTabShowsTheUsersDataFromTheBackEnd() throws Exception {
        backend.answer("user/index.php", INDEX);
        backend.login("42");
        final IndexActivity index = openMyTab();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView fans = (TextView) index.findViewById(R.id.fan_num);
                return fans != null && "5".equals(fans.getText().toString());
            }
        });
        assertEquals("7", ((TextView) index.findViewById(R.id.follow_num)).getText().toString());
        assertEquals("2", ((TextView) index.findViewById(R.id.interview_num)).getText().toString());
        assertEquals(View.VISIBLE, index.findViewById(R.id.interview_num).getVisibility());
        assertEquals(View.GONE, index.findViewById(R.id.subsidy_num).getVisibility());
        assertEquals("¥8.8", ((TextView) index.findViewById(R.id.digiccy_num)).getText().toString());
        assertEquals("¥12.50", ((TextView) index.findViewById(R.id.fee_total)).getText().toString());
        assertEquals("2", ((TextView) index.findViewById(R.id.bank_num)).getText().toString());
        assertEquals("6", ((TextView) index.findViewById(R.id.wx_recommend_num)).getText().toString());
        assertEquals("小王", ((TextView) index.findViewById(R.id.tv_username)).getText().toString());
        assertEquals(View.GONE, index.findViewById(R.id.layout_login).getVisibility());
        assertEquals("老李", UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").getNick());
        assertTrue(backend.requests(), backend.requests().contains("GET /user/index.php?uid=42&user_token=t42"));

        // Without an id card the bank entry only tells the user what to do first.
        index.findViewById(R.id.layout_bank).performClick();
        assertEquals(index.getString(R.string.bank_tip), ShadowToast.getTextOfLatestToast());
        index.findViewById(R.id.all).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        while (next != null && !MyOrderActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(index).getNextStartedActivity();
        }
        assertEquals(MyOrderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFailedIndexAnswerKeepsTheCounters() throws Exception {
        backend.answer("user/index.php", "{\"ret\":0,\"fansNum\":5}");
        backend.login("42");
        final IndexActivity index = openMyTab();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/user/index.php");
            }
        });
        for (int i = 0; i < 10; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        TextView fans = (TextView) index.findViewById(R.id.fan_num);
        assertTrue(!"5".equals(fans.getText().toString()));
    }
}
