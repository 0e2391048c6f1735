package com.vallelin.work.activity.follow;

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
public class FollowScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void myFansListsTheFansOfTheUser() throws Exception {
        backend.login("42");
        backend.answer("user/fans_list.php", "{\"ret\":1,\"total\":1,\"fansList\":[{\"uid\":\"42\",\"fansuid\":\"7\",\"ctime\":\"1600000000\","
                + "\"fuserInfo\":{\"uid\":\"7\",\"nick\":\"老李\",\"icon\":\"0\",\"isFollow\":false}}]}");
        FansActivity fans = Robolectric.buildActivity(FansActivity.class, new Intent().putExtra("uid", "42")).setup().get();
        assertEquals(fans.getString(R.string.my_fans), ((TextView) fans.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) fans.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /user/fans_list.php?fuid=42&start=0&num=15"));
    }

    @Test
    public void followsOfAnotherUserOpenOnTheUserTab() throws Exception {
        backend.login("42");
        backend.answer("user/follow_list.php", "{\"ret\":1,\"followList\":[{\"uid\":\"7\",\"fuid\":\"8\",\"ctime\":\"1600000000\","
                + "\"fuserInfo\":{\"uid\":\"8\",\"nick\":\"阿明\",\"icon\":\"0\",\"isFollow\":true}}]}");
        backend.answer("user/topic_follow_list.php", "{\"ret\":1,\"followList\":[]}");
        FollowActivity follow = Robolectric.buildActivity(FollowActivity.class, new Intent().putExtra("uid", "7")).setup().get();
        assertEquals(follow.getString(R.string.other_follow), ((TextView) follow.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) follow.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /user/follow_list.php?fuid=7&start=0&num=15"));
    }
}
