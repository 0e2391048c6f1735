package com.vallelin.work.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.TestMediaStore;
import com.vallelin.work.model.ImageItem;
import com.vallelin.work.util.Bimp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {

    @Rule
    public Backend backend = new Backend();

    static String user(String uid, String nick) {
        return "{\"uid\":\"" + uid + "\",\"nick\":\"" + nick + "\",\"icon\":\"0\",\"age\":\"25\",\"gender\":\"1\",\"company\":\"\"}";
    }

    static String post(String id, String content) {
        return "{\"postid\":\"" + id + "\",\"uid\":\"7\",\"channelid\":\"3\",\"name\":\"职场\",\"content\":\"" + content
                + "\",\"address\":\"\",\"likenum\":2,\"commentnum\":1,\"scannum\":5,\"isLike\":\"0\",\"ctime\":\"1600000000\","
                + "\"userInfo\":" + user("7", "老李") + ",\"photoList\":[],\"likeUserList\":[" + user("8", "阿明")
                + "],\"commentList\":[]}";
    }

    @Test
    public void forumShowsGoodPostsAndRecommendedChannels() throws Exception {
        backend.login("42");
        backend.answer("forum/good.php", "{\"ret\":1,\"total\":2,\"postList\":[" + post("1", "第一帖") + ","
                + post("2", "第二帖") + "],\"channelList\":[{\"channelid\":\"3\",\"name\":\"职场\",\"num\":\"9\",\"photoid\":\"0\"}]}");
        backend.answer("forum/friend.php", "{\"ret\":1,\"postList\":[]}");
        backend.answer("forum/nearby.php", "{\"ret\":1,\"postList\":[]}");
        final ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) forum.findViewById(R.id.rv_post_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 3;
            }
        });
        assertEquals(3, list.getAdapter().getItemCount());
        GridView channels = (GridView) forum.findViewById(R.id.channel_recommend);
        assertEquals(1, channels.getAdapter().getCount());
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/good.php?start=0&num=10&uid=42"));
    }

    @Test
    public void postDetailShowsThePostAndItsComments() throws Exception {
        backend.login("42");
        String comment = "{\"cid\":\"11\",\"thread_cid\":\"11\",\"uid\":\"8\",\"ctime\":\"1600000100\",\"content\":\"说得好\","
                + "\"touid\":\"0\",\"likeNum\":\"0\",\"userInfo\":" + user("8", "阿明") + ",\"del\":\"0\"}";
        backend.answer("forum/detail.php", "{\"ret\":1,\"postInfo\":" + post("5", "详情内容").replace("\"commentList\":[]",
                "\"commentList\":[" + comment + "]") + "}");
        final PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("postid", "5")).setup().get();
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.comment_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 4;
            }
        });
        assertEquals(View.VISIBLE, detail.findViewById(R.id.writebox).getVisibility());
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/detail.php?postid=5&uid=42"));
    }

    @Test
    public void publishingSendsThePostAndCloses() throws Exception {
        backend.login("42");
        backend.answer("forum/publish.php", "{\"ret\":1,\"taskret\":0,\"postInfo\":{}}");
        final PostPublishActivity publish = Robolectric.buildActivity(PostPublishActivity.class,
                new Intent().putExtra("channelid", "3").putExtra("name", "职场")).setup().get();
        ((EditText) publish.findViewById(R.id.content)).setText("新的帖子");
        publish.findViewById(R.id.publish).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /forum/publish.php"));
        assertTrue(sent, sent.contains("content=新的帖子") || sent.contains("content=%E6%96%B0"));
        assertTrue(sent, sent.contains("channelid=3"));
        assertEquals(publish.getString(R.string.post_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishingEmptyContentSendsNothing() throws Exception {
        backend.login("42");
        PostPublishActivity publish = Robolectric.buildActivity(PostPublishActivity.class, new Intent()).setup().get();
        ((EditText) publish.findViewById(R.id.content)).setText("   ");
        publish.findViewById(R.id.publish).performClick();
        assertEquals(publish.getString(R.string.post_content_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        assertFalse(backend.requests(), backend.requests().contains("publish.php"));
    }

    @Test
    public void albumSendsThePicksOfTheGridAndThePreview() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        List<String> pictures = TestMediaStore.pictures("a.jpg", "b.jpg");
        final List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (ImageItem item : Bimp.tempSelectBitmap) {
                    sent.add(item.getImagePath());
                }
            }
        }, new IntentFilter("POST_PHOTO_MULTI_SELECTED"));
        // job/AddRemarkActivity opens the album with no extras; the camera tile comes first.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent()).setup().get();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.selected).performClick();
        assertEquals(album.getString(R.string.complete) + "(1/9)",
                ((TextView) album.findViewById(R.id.ok_button)).getText().toString());
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.order)).getText().toString());
        preview.findViewById(R.id.select).performClick();
        preview.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(pictures, sent);
        assertTrue(album.isFinishing());
    }

    @Test
    public void photoPagersShowThePhotoTappedAndTheCount() throws Exception {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("http://127.0.0.1:8686/photo/1.jpg",
                "http://127.0.0.1:8686/photo/2.jpg"));
        // custom/PostPhotoListView2 opens PhotoActivity, custom/PostPhotoListView PostPhotoActivity.
        Activity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent().putStringArrayListExtra("imgList", urls)
                .putExtra("position", 1).putExtra("copy", true)).setup().get();
        Activity postPhoto = Robolectric.buildActivity(PostPhotoActivity.class,
                new Intent().putStringArrayListExtra("imgList", urls).putExtra("position", 1)).setup().get();
        for (Activity screen : Arrays.asList(photo, postPhoto)) {
            ViewPager pager = (ViewPager) screen.findViewById(R.id.photoViewPager);
            TextView order = (TextView) screen.findViewById(R.id.order);
            assertEquals(1, pager.getCurrentItem());
            assertEquals("2/2", order.getText().toString());
            pager.setCurrentItem(0);
            assertEquals("1/2", order.getText().toString());
        }
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /photo/2.jpg");
            }
        });
    }
}
