/*
 * Robolectric tests open the fans and follow screens with a uid extra, answer their list calls
 * through the Backend rule, and check the title shown and the list query sent. The fans test
 * passes the logged-in uid 42 and expects the my-fans title. The follow tests pass uid 7 and
 * expect the other-user title, or pass 42 to reach the topic tab. The follow screen also holds a
 * topic fragment at index 1, so each follow test answers both list endpoints. The last test
 * follows a topic row into TopicDetailActivity to check that the topic id is passed through.
 */
package com.vallelin.work.activity.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.video.topic.TopicDetailActivity;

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
        // One fan record under uid 42, whose user info is uid 7.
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
        // The uid extra is sent as fuid, followed by the first page window of start 0 and 15 rows.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/fans_list.php?fuid=42&start=0&num=15"));
    }

    @Test
    public void followsOfAnotherUserOpenOnTheUserTab() throws Exception {
        backend.login("42");
        backend.answer("user/follow_list.php", "{\"ret\":1,\"followList\":[{\"uid\":\"7\",\"fuid\":\"8\",\"ctime\":\"1600000000\","
                + "\"fuserInfo\":{\"uid\":\"8\",\"nick\":\"阿明\",\"icon\":\"0\",\"isFollow\":true}}]}");
        // The topic tab loads as well, so it is given an empty list.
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

    @Test
    public void aFollowedTopicOpensThatTopic() throws Exception {
        backend.login("42");
        backend.answer("user/follow_list.php", "{\"ret\":1,\"followList\":[]}");
        backend.answer("user/topic_follow_list.php", "{\"ret\":1,\"followList\":[{\"topicid\":\"5\",\"uid\":\"42\","
                + "\"topicInfo\":{\"topicid\":\"5\",\"name\":\"厂区生活\",\"isFollow\":true}},{\"topicid\":\"6\",\"uid\":\"42\","
                + "\"topicInfo\":{\"topicid\":\"6\",\"name\":\"食堂\",\"isFollow\":true}}]}");
        backend.answer("topic/info.php", "{\"ret\":1,\"topicInfo\":{\"topicid\":\"5\",\"name\":\"厂区生活\"}}");
        FollowActivity follow = Robolectric.buildActivity(FollowActivity.class, new Intent().putExtra("uid", "42")).setup().get();
        // Index 1 of the manager's fragments is the topic tab. The instanceof check fails at once
        // if the tab order changes.
        Fragment topics = follow.getSupportFragmentManager().getFragments().get(1);
        assertTrue(topics instanceof TopicFollowFragment);
        final RecyclerView list = (RecyclerView) topics.getView().findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least 2, since the adapter may hold rows besides the two topics.
                return list.getAdapter().getItemCount() >= 2;
            }
        });
        // Raw 1080 and 1920 are measure specs with the unspecified mode bits, so the list sizes
        // itself to its content. The layout then binds row 0.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("厂区生活", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        // Building the topic screen from the recorded intent runs its info call.
        Robolectric.buildActivity(TopicDetailActivity.class, shadowOf(follow).getNextStartedActivity()).setup();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The wait matches the path only; the next line checks that the first row's
                // topicid 5 was forwarded.
                return backend.requests().contains("GET /topic/info.php");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /topic/info.php?topicid=5"));
    }
}
