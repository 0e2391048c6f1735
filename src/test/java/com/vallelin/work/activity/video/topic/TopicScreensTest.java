/*
 * Drives the topic picker and topic detail screens under Robolectric against the Backend rule.
 * That rule is logged in as user 42, given JSON replies per path, and later read back through its
 * request log. Each test builds a screen and uses Backend.waitFor until the asynchronous reply has
 * reached the views. Where rows must be inspected, it forces a layout, then checks what is shown
 * and which requests went out. The last test calls the video fragment's loadMore directly to check
 * how an empty next page is handled.
 */
package com.vallelin.work.activity.video.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.model.Topic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TopicScreensTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own Backend.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void topicPickerListsAndSendsTheChosenTopic() throws Exception {
        backend.login("42");
        backend.answer("topic/list.php", "{\"ret\":1,\"topicList\":[{\"topicid\":\"2\",\"name\":\"厂区生活\"}]}");
        final List<Topic> chosen = new ArrayList<>();
        // The picker reports its choice as a local broadcast with action TOPIC_SELECT and the
        // topic as a serializable extra, so the receiver collects whatever arrives into chosen.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chosen.add((Topic) intent.getSerializableExtra("topic"));
            }
        }, new IntentFilter("TOPIC_SELECT"));
        TopicActivity picker = Robolectric.buildActivity(TopicActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) picker.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 1;
            }
        });
        // Without an explicit measure and layout the RecyclerView has created no view holders, and
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("厂区生活", ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
        row.itemView.performClick();
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
        // before counting what the receiver got.
        ShadowLooper.idleMainLooper();
        assertEquals(1, chosen.size());
        assertEquals("2", chosen.get(0).getTopicid());
        // The request log doubles as the failure message, so a missed call shows what was actually
        // sent.
        assertTrue(backend.requests(), backend.requests().contains("GET /topic/list.php"));
    }

    @Test
    public void topicDetailShowsTheTopicAndItsVideos() throws Exception {
        backend.login("42");
        backend.answer("topic/info.php", "{\"ret\":1,\"topicInfo\":{\"topicid\":\"2\",\"name\":\"厂区生活\","
                + "\"intro\":\"晒晒你的厂\",\"photoid\":0},\"isFollow\":true}");
        backend.answer("topic/video_list.php", "{\"ret\":1,\"total\":1,\"vpostList\":[{\"vpostid\":\"30\","
                + "\"uid\":\"8\",\"content\":\"食堂不错\",\"videoid\":4,\"vphotourl\":\"\",\"ratio\":1,"
                + "\"userInfo\":{\"uid\":\"8\",\"nick\":\"老张\"}}]}");
        final TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicid", "2")).setup().get();
        // The topic info and the video list arrive as separate replies, so the wait needs both the
        // first video row and the title, which the screen shows as the topic name prefixed with #.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= 1
                        && "#厂区生活".equals(((TextView) detail.findViewById(R.id.title)).getText().toString());
            }
        });
        assertEquals("晒晒你的厂", ((TextView) detail.findViewById(R.id.intro)).getText().toString());
        // isFollow is true in the reply, so the follow button must read the followed string.
        assertEquals(detail.getString(R.string.followed), ((TextView) detail.findViewById(R.id.follow)).getText().toString());
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // The nick comes from the nested userInfo object of the first vpostList entry.
        TextView nick = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nick);
        assertEquals("老张", nick.getText().toString());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("GET /topic/info.php?topicid=2"));
        assertTrue(sent, sent.contains("GET /topic/video_list.php?topicid=2"));
    }

    @Test
    public void anEmptyNextPageOfTopicVideosIsIgnored() throws Exception {
        backend.login("42");
        backend.answer("topic/info.php", "{\"ret\":1,\"topicInfo\":{\"topicid\":\"2\",\"name\":\"厂区生活\",\"photoid\":0}}");
        // total is 30 while the page holds one post, so the list still has more to load and
        // loadMore goes to the network.
        backend.answer("topic/video_list.php", "{\"ret\":1,\"total\":30,\"vpostList\":[{\"vpostid\":\"30\","
                + "\"uid\":\"8\",\"content\":\"食堂不错\",\"videoid\":4,\"vphotourl\":\"\",\"ratio\":1,"
                + "\"userInfo\":{\"uid\":\"8\",\"nick\":\"老张\"}}]}");
        final TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra("topicid", "2")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
            }
        });
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
        // From here the video list path answers with an empty body; this must be set before
        // loadMore sends its request.
        backend.answer("topic/video_list.php", "");
        // loadMore is reached through the activity's fragments, since TopicVideoFragment is not a
        // view that findViewById could return.
        for (android.support.v4.app.Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopicVideoFragment) {
                ((TopicVideoFragment) fragment).loadMore();
            }
        }
        // Right after loadMore and before any reply, the adapter holds two items, one more than
        // the single post.
        assertEquals(2, list.getAdapter().getItemCount());
        // Once the empty reply is handled the extra item is gone and only the post remains; the
        // request asks for start=10 although only one post arrived.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("start=10") && list.getAdapter().getItemCount() == 1;
            }
        });
    }
}
