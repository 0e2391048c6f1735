/*
 * Checks the assist ranking screen under Robolectric against the Backend rule. The rank.php reply
 * fills a panel above the list and the list itself. A SHARE_COMPLETE local broadcast starts a
 * share.php call, whose reply must still update the list's tip after the activity has been
 * destroyed.
 */
package com.vallelin.work.activity.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AssistScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void assistRanksShowHeaderUserRankAndRows() throws Exception {
        backend.login("42");
        // Two ranked rows plus one leading item make three adapter items. userRankInfo fills the
        // separate rank panel outside the list.
        backend.answer("assist/rank.php", "{\"ret\":1,\"total\":2,\"progress\":100,\"assistnum\":0,\"step\":\"1\","
                + "\"steptip\":\"已完成\",\"imgurl\":\"\",\"rules\":\"规则\",\"address\":\"深圳\","
                + "\"userRankInfo\":{\"name\":\"小王\",\"iconurl\":\"\",\"point\":30,\"rank\":8},"
                + "\"rankList\":[{\"name\":\"小李\",\"point\":50,\"rank\":1},{\"name\":\"小王\",\"point\":30,\"rank\":2}]}");
        final AssistActivity assist = Robolectric.buildActivity(AssistActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) assist.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3;
            }
        });
        assertEquals(View.VISIBLE, assist.findViewById(R.id.layout_rank_info).getVisibility());
        assertEquals("8", ((TextView) assist.findViewById(R.id.tv_rank)).getText().toString());
        assertEquals("30", ((TextView) assist.findViewById(R.id.point)).getText().toString());
        // num= is checked only up to the equals sign, so the page size may change without failing
        // this check.
        assertTrue(backend.requests(), backend.requests().contains("GET /assist/rank.php?start=0&num="));
    }

    @Test
    public void aShareReplyAfterLeavingTheScreenIsStillTaken() throws Exception {
        backend.login("42");
        // An empty rankList leaves only the leading item, a count of 1.
        backend.answer("assist/rank.php", "{\"ret\":1,\"total\":0,\"progress\":0,\"assistnum\":0,\"step\":\"1\","
                + "\"steptip\":\"\",\"imgurl\":\"\",\"rules\":\"规则\",\"rankList\":[]}");
        backend.answer("assist/share.php", "{\"ret\":1,\"assistnum\":7}");
        ActivityController<AssistActivity> screen = Robolectric.buildActivity(AssistActivity.class, new Intent()).setup();
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Captured before the screen is destroyed so the same view can be read afterwards.
        final TextView tip = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.assist_tip);
        // sendBroadcastSync runs the receiver at once, starting the share call while the screen is
        // alive. Destroying it straight after puts the reply after onDestroy.
        LocalBroadcastManager.getInstance(screen.get()).sendBroadcastSync(new Intent("SHARE_COMPLETE"));
        screen.pause().stop().destroy();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The assistnum of 7 from share.php must reach the tip view even though its
                // activity is gone.
                return tip.getText().toString().contains("7");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /assist/share.php"));
    }
}
