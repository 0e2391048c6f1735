/*
 * Robolectric tests cover the forum screens: the post feed, post detail, publishing, channel
 * browsing and picking in two packages, likes, location picking, the album and the photo pagers.
 * Each test primes the Backend rule with answer and builds the screen with setup(). It then waits
 * for rows with waitForRows or Backend.waitFor, lays the list out with row, and checks the shown
 * text, the started intents, the local broadcasts and the request log. Fixtures come from user,
 * post, channel and CHANNELS, so every post is by uid 7 in channel 3. The channel, location and
 * album pickers report back by local broadcast, so their tests register a receiver first.
 */
package com.vallelin.work.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.TestMediaStore;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.model.ImageItem;
import com.vallelin.work.util.Bimp;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.SharePreferenceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * A minimal user with icon 0 and an empty company. It serves as a post's author and as a like
     * or comment user.
     */
    static String user(String uid, String nick) {
        return "{\"uid\":\"" + uid + "\",\"nick\":\"" + nick + "\",\"icon\":\"0\",\"age\":\"25\",\"gender\":\"1\",\"company\":\"\"}";
    }

    /**
     * Every post is by uid 7, with 2 likes, 1 comment, 5 scans, one like user (uid 8) and empty
     * photo and comment lists; only the id and content vary. postDetailShowsThePostAndItsComments
     * replaces the literal commentList:[] text, so that spelling must stay as it is.
     */
    static String post(String id, String content) {
        return "{\"postid\":\"" + id + "\",\"uid\":\"7\",\"channelid\":\"3\",\"name\":\"职场\",\"content\":\"" + content
                + "\",\"address\":\"\",\"likenum\":2,\"commentnum\":1,\"scannum\":5,\"isLike\":\"0\",\"ctime\":\"1600000000\","
                + "\"userInfo\":" + user("7", "老李") + ",\"photoList\":[],\"likeUserList\":[" + user("8", "阿明")
                + "],\"commentList\":[]}";
    }

    @Test
    public void forumShowsGoodPostsAndRecommendedChannels() throws Exception {
        backend.login("42");
        // Two posts and one recommended channel in the same reply.
        backend.answer("forum/good.php", "{\"ret\":1,\"total\":2,\"postList\":[" + post("1", "第一帖") + ","
                + post("2", "第二帖") + "],\"channelList\":[{\"channelid\":\"3\",\"name\":\"职场\",\"num\":\"9\",\"photoid\":\"0\"}]}");
        backend.answer("forum/friend.php", "{\"ret\":1,\"postList\":[]}");
        backend.answer("forum/nearby.php", "{\"ret\":1,\"postList\":[]}");
        final ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) forum.findViewById(R.id.rv_post_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for at least 3 rows, then checks for exactly 3: the two posts plus one
                // other row.
                return list.getAdapter().getItemCount() >= 3;
            }
        });
        assertEquals(3, list.getAdapter().getItemCount());
        GridView channels = (GridView) forum.findViewById(R.id.channel_recommend);
        // The channel grid fills from the channelList of the same good.php reply.
        assertEquals(1, channels.getAdapter().getCount());
        // The first page asks for 10 posts with the user id.
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/good.php?start=0&num=10&uid=42"));
    }

    @Test
    public void postDetailShowsThePostAndItsComments() throws Exception {
        backend.login("42");
        // One comment by uid 8, spliced into post 5's empty comment list by string replacement.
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
                // One comment yields 4 rows, so the list holds rows besides the comment itself.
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
        // The screen finishing is the sign that the publish reply was handled.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /forum/publish.php"));
        // Either the raw text or a percent-encoded form passes, so the check does not depend on
        // how the body is encoded.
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

    /**
     * A channel with a post count of 9 and isFollow false, so detail screens start in the
     * not-followed state.
     */
    static String channel(String id, String name) {
        return "{\"channelid\":\"" + id + "\",\"name\":\"" + name + "\",\"num\":\"9\",\"photoid\":\"0\",\"url\":\"\",\"isFollow\":false}";
    }

    /**
     * Two categories, recommend and company, and two channels, 3 and 4. The same reply serves
     * every channel_list call, whatever type it asks for.
     */
    static final String CHANNELS = "{\"ret\":1,\"cateList\":[{\"type\":\"recommend\",\"name\":\"推荐\"},"
            + "{\"type\":\"company\",\"name\":\"企业\"}],\"channelList\":[" + channel("3", "职场") + "," + channel("4", "生活") + "]}";

    /**
     * Measures and lays out at 1080 by 1920 before each lookup, since a holder exists only for
     * bound, laid-out rows. Returns the TextView with the given id inside the row at that
     * position.
     */
    static TextView row(RecyclerView list, int position, int id) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Waits until the adapter holds at least count rows, so extra rows never fail the wait.
     */
    static void waitForRows(final RecyclerView list, final int count) throws Exception {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= count;
            }
        });
    }

    @Test
    public void channelsListCategoriesAndOpenAChannel() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_list.php", CHANNELS);
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class, new Intent()).setup().get();
        RecyclerView list = (RecyclerView) channels.findViewById(R.id.channel_list);
        waitForRows(list, 2);
        ListView cates = (ListView) channels.findViewById(R.id.channel_cate_list);
        assertEquals(2, cates.getAdapter().getCount());
        assertEquals("生活", row(list, 1, R.id.title).getText().toString());
        // getView builds a fresh row for category 1, and clicking it works because the click
        // listener is attached in getView. The click asks for the company channels.
        cates.getAdapter().getView(1, null, cates).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("type=company");
            }
        });
        // The first load asked for recommend, the first category.
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/channel_list.php?type=recommend"));
        // Row 1 is channel 4, so the detail intent carries channelid 4.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = Shadows.shadowOf(channels).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("channelid"));
    }

    @Test
    public void channelDetailShowsTheChannelAndFollowsIt() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_detail.php", "{\"ret\":1,\"channelInfo\":" + channel("3", "职场") + ",\"postList\":["
                + post("1", "第一帖") + "," + post("2", "第二帖") + "]}");
        backend.answer("forum/channel_follow.php", "{\"ret\":1}");
        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class,
                new Intent().putExtra("channelid", "3").putExtra("name", "职场")).setup().get();
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_post_list);
        // Three rows: the channel header and two posts.
        waitForRows(list, 3);
        assertEquals("职场", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // Row 0 is the channel header, which shows the channel's num of 9.
        assertEquals("9", row(list, 0, R.id.tv_post_num).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/channel_detail.php?channelid=3&start=0"));
        final TextView follow = row(list, 0, R.id.channel_follow);
        // The click shows the followed text at once, before any reply arrives. The button is
        // enabled again when the reply is handled, which the wait below watches for.
        follow.performClick();
        assertEquals(detail.getString(R.string.followed), follow.getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return follow.isEnabled();
            }
        });
        // Only the log from the follow call onward is checked, so the uid=42 of earlier calls
        // cannot satisfy it.
        String sent = backend.requests().substring(backend.requests().indexOf("POST /forum/channel_follow.php"));
        assertTrue(sent, sent.contains("channelid=3") && sent.contains("uid=42"));
    }

    @Test
    public void channelListShowsTheChannelsOfItsType() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_list.php", CHANNELS);
        ChannelListActivity channels = Robolectric.buildActivity(ChannelListActivity.class,
                new Intent().putExtra("type", "company").putExtra("name", "企业频道")).setup().get();
        RecyclerView list = (RecyclerView) channels.findViewById(R.id.rv_all_channel_list);
        waitForRows(list, 2);
        assertEquals("企业频道", ((TextView) channels.findViewById(R.id.title)).getText().toString());
        assertEquals("职场", row(list, 0, R.id.title).getText().toString());
        assertEquals("生活", row(list, 1, R.id.title).getText().toString());
        // The type extra is sent as the query type.
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/channel_list.php?type=company&start=0"));
    }

    @Test
    public void channelPickerSendsTheChosenChannelAndCloses() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_list.php", CHANNELS);
        final List<String> chosen = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Joins id and name, so picking channel 4 records "4生活".
                chosen.add(intent.getStringExtra("channelid") + intent.getStringExtra("name"));
            }
        }, new IntentFilter("CHANNEL_SELECT"));
        ChannelSelectActivity picker = Robolectric.buildActivity(ChannelSelectActivity.class, new Intent()).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.channel_list);
        waitForRows(list, 2);
        assertEquals("职场", row(list, 0, R.id.title).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Delivery of the choice and finishing settle on the main looper, so the looper is idled
        // before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("4生活"), chosen);
        assertTrue(picker.isFinishing());
        // The picker asks with an empty type and the user id.
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/channel_list.php?type=&uid=42"));
    }

    @Test
    public void likeListShowsWhoLikedThePost() throws Exception {
        backend.login("42");
        backend.answer("like/like_list.php", "{\"ret\":1,\"likeUserList\":[" + user("8", "阿明") + "," + user("9", "小红") + "]}");
        LikeListActivity likes = Robolectric.buildActivity(LikeListActivity.class, new Intent().putExtra("postid", "5")).setup().get();
        RecyclerView list = (RecyclerView) likes.findViewById(R.id.rv_like_list);
        waitForRows(list, 2);
        assertEquals("阿明", row(list, 0, R.id.nick).getText().toString());
        assertEquals("小红", row(list, 1, R.id.nick).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /like/like_list.php?postid=5&start=0"));
    }

    @Test
    public void postLocationListsNearbyPlacesAndSendsTheChosenOne() throws Exception {
        backend.login("42");
        Application app = RuntimeEnvironment.getApplication();
        // The fine location permission is granted so the picker can read the simulated fix.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A network fix at latitude 22.5 and longitude 114.0.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.0);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        List<Address> places = new ArrayList<>();
        for (String name : new String[] {"一号门", "二号门"}) {
            Address place = new Address(Locale.CHINA);
            place.setFeatureName(name);
            place.setLocality("深圳");
            place.setAddressLine(0, "深圳" + name);
            places.add(place);
        }
        // The geocoder shadow is given both places, each with the same locality and an address
        // line of locality plus name.
        Shadows.shadowOf(SDKInitializer.getGeocoder(app)).setFromLocation(places);
        final List<String> chosen = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chosen.add(intent.getStringExtra("location") + "|" + intent.getStringExtra("pos"));
            }
        }, new IntentFilter("LOCATION_SELECT"));
        PostLocationActivity picker = Robolectric.buildActivity(PostLocationActivity.class, new Intent()).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.location_list);
        // Four rows: a no-location row, a locality row, then the two places, which puts the second
        // place at position 3.
        waitForRows(list, 4);
        assertEquals(picker.getString(R.string.no_location), row(list, 0, R.id.location).getText().toString());
        assertEquals("深圳", row(list, 1, R.id.location).getText().toString());
        assertEquals("深圳二号门", row(list, 3, R.id.address).getText().toString());
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The location joins the locality and the feature name with a dot, and pos puts longitude
        // first: 114.0,22.5.
        assertEquals(Collections.singletonList("深圳•二号门|114.0,22.5"), chosen);
        assertTrue(picker.isFinishing());
    }

    /**
     * Repeats the category and channel flow against the channel subpackage's classes, expecting
     * that package's ChannelDetailActivity.
     */
    @Test
    public void channelsOfTheChannelPackageListCategoriesAndOpenAChannel() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_list.php", CHANNELS);
        com.vallelin.work.activity.forum.channel.ChannelActivity channels = Robolectric.buildActivity(
                com.vallelin.work.activity.forum.channel.ChannelActivity.class, new Intent()).setup().get();
        RecyclerView list = (RecyclerView) channels.findViewById(R.id.channel_list);
        waitForRows(list, 2);
        ListView cates = (ListView) channels.findViewById(R.id.channel_cate_list);
        assertEquals(2, cates.getAdapter().getCount());
        assertEquals("职场", row(list, 0, R.id.title).getText().toString());
        cates.getAdapter().getView(1, null, cates).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("type=company");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/channel_list.php?type=recommend"));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = Shadows.shadowOf(channels).getNextStartedActivity();
        assertEquals(com.vallelin.work.activity.forum.channel.ChannelDetailActivity.class.getName(),
                next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("channelid"));
    }

    @Test
    public void channelDetailOfTheChannelPackageShowsTheChannelAndFollowsIt() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_detail.php", "{\"ret\":1,\"channelInfo\":" + channel("3", "富士康") + ",\"postList\":["
                + post("1", "第一帖") + "," + post("2", "第二帖") + "]}");
        backend.answer("forum/channel_follow.php", "{\"ret\":1}");
        com.vallelin.work.activity.forum.channel.ChannelDetailActivity detail = Robolectric.buildActivity(
                com.vallelin.work.activity.forum.channel.ChannelDetailActivity.class,
                new Intent().putExtra("channelid", "3").putExtra("name", "富士康")).setup().get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_post_list);
        waitForRows(list, 3);
        assertEquals("富士康", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("9", row(list, 0, R.id.tv_post_num).getText().toString());
        // Only the channel id is checked here, not the start parameter.
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/channel_detail.php?channelid=3"));
        final TextView follow = row(list, 0, R.id.channel_follow);
        follow.performClick();
        assertEquals(detail.getString(R.string.followed), follow.getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return follow.isEnabled();
            }
        });
        String sent = backend.requests().substring(backend.requests().indexOf("POST /forum/channel_follow.php"));
        assertTrue(sent, sent.contains("channelid=3") && sent.contains("uid=42"));
    }

    @Test
    public void channelListOfTheChannelPackageShowsTheChannelsOfItsType() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_list.php", CHANNELS);
        com.vallelin.work.activity.forum.channel.ChannelListActivity channels = Robolectric.buildActivity(
                com.vallelin.work.activity.forum.channel.ChannelListActivity.class,
                new Intent().putExtra("type", "company").putExtra("name", "企业频道")).setup().get();
        RecyclerView list = (RecyclerView) channels.findViewById(R.id.rv_all_channel_list);
        waitForRows(list, 2);
        assertEquals("企业频道", ((TextView) channels.findViewById(R.id.title)).getText().toString());
        assertEquals("职场", row(list, 0, R.id.title).getText().toString());
        assertEquals("生活", row(list, 1, R.id.title).getText().toString());
        // Only the type is checked here, not the start parameter.
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/channel_list.php?type=company"));
    }

    @Test
    public void publishPicksItsChannelFromTheChannelPicker() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_list.php", CHANNELS);
        PostPublishActivity publish = Robolectric.buildActivity(PostPublishActivity.class, new Intent()).setup().get();
        publish.findViewById(R.id.tv_channel).performClick();
        // The channel field starts the subpackage picker. The picker is built from that intent
        // while the publish screen stays open, so its choice can reach the publish screen.
        Intent open = Shadows.shadowOf(publish).getNextStartedActivity();
        assertEquals(com.vallelin.work.activity.forum.channel.ChannelSelectActivity.class.getName(),
                open.getComponent().getClassName());
        com.vallelin.work.activity.forum.channel.ChannelSelectActivity picker = Robolectric.buildActivity(
                com.vallelin.work.activity.forum.channel.ChannelSelectActivity.class, open).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.channel_list);
        waitForRows(list, 2);
        assertEquals("职场", row(list, 0, R.id.title).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());
        // Picking row 1 writes its name into the publish screen's channel field once the looper is
        // idled.
        assertEquals("生活", ((TextView) publish.findViewById(R.id.tv_channel)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /forum/channel_list.php?type=&uid=42"));
    }

    @Test
    public void albumSendsThePicksOfTheGridAndThePreview() throws Exception {
        // Storage and camera permissions are granted before the album opens, so it can list the
        // pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // The picture paths in order; the list is later compared with what the receiver collects.
        List<String> pictures = TestMediaStore.pictures("a.jpg", "b.jpg");
        final List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the shared Bimp.tempSelectBitmap when the broadcast arrives, so it records
                // whatever is selected at that moment.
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
        // Position 0 is the camera tile, so picture a sits at 1. Tapping its selected mark makes
        // one pick, and the ok button text shows a count of 1.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.selected).performClick();
        assertEquals(album.getString(R.string.complete) + "(1/9)",
                ((TextView) album.findViewById(R.id.ok_button)).getText().toString());
        // Tapping the whole of row 2 opens the preview instead of selecting. The preview shows
        // 2/2, picture b of two.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.order)).getText().toString());
        preview.findViewById(R.id.select).performClick();
        // Selecting b in the preview and pressing ok sends both picks, a then b.
        preview.findViewById(R.id.ok_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(pictures, sent);
        assertTrue(album.isFinishing());
    }

    @Test
    public void photoPagersShowThePhotoTappedAndTheCount() throws Exception {
        // Both screens open at position 1 of two photo URLs, and their fetches land in the
        // backend's request log.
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
            // The order text is position plus one over the count: position 1 shows 2/2 and
            // position 0 shows 1/2.
            assertEquals(1, pager.getCurrentItem());
            assertEquals("2/2", order.getText().toString());
            pager.setCurrentItem(0);
            assertEquals("1/2", order.getText().toString());
        }
        // Waits until the second photo has been fetched.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /photo/2.jpg");
            }
        });
    }

    @Test
    public void forumAfterARotationRemovesEveryCopyOfADeletedPost() throws Exception {
        backend.login("42");
        // A later page repeats post 2, so it sits in two adjacent rows.
        backend.answer("forum/good.php", "{\"ret\":1,\"total\":3,\"postList\":[" + post("1", "第一帖") + ","
                + post("2", "第二帖") + "," + post("2", "第二帖") + "],\"channelList\":[]}");
        backend.answer("forum/friend.php", "{\"ret\":1,\"postList\":[]}");
        backend.answer("forum/nearby.php", "{\"ret\":1,\"postList\":[]}");
        // recreate rebuilds the activity as a rotation would, so the list is looked up on the new
        // instance.
        ActivityController<ForumActivity> controller = Robolectric.buildActivity(ForumActivity.class, new Intent()).setup();
        controller.recreate();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.rv_post_list);
        // Four rows: the three posts plus one other row.
        waitForRows(list, 4);
        // Sync delivery runs the delete at once and removes both rows of post 2, leaving 4 - 2 =
        // 2.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(
                new Intent("POST_DELETE").putExtra("postid", "2"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void channelFollowThatFailsShowsTheChannelNotFollowed() throws Exception {
        backend.login("42");
        backend.answer("forum/channel_detail.php", "{\"ret\":1,\"channelInfo\":" + channel("3", "职场") + ",\"postList\":["
                + post("1", "第一帖") + "]}");
        backend.answer("forum/channel_follow.php", "{\"ret\":0}");
        // Both detail classes must roll back the follow in the same way.
        for (Class<? extends Activity> screen : Arrays.asList(ChannelDetailActivity.class,
                com.vallelin.work.activity.forum.channel.ChannelDetailActivity.class)) {
            Activity detail = Robolectric.buildActivity(screen, new Intent().putExtra("channelid", "3")
                    .putExtra("name", "职场")).setup().get();
            RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_post_list);
            // Two rows: the header and one post.
            waitForRows(list, 2);
            final TextView follow = row(list, 0, R.id.channel_follow);
            follow.performClick();
            Backend.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return follow.isEnabled();
                }
            });
            // After the refusal, the button is enabled again and shows the unfollow text.
            assertEquals(detail.getString(R.string.unfollow), follow.getText().toString());
        }
    }

    @Test
    public void postLocationWithoutAFixOffersOnlyNoLocation() throws Exception {
        backend.login("42");
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No location is simulated, so the picker gets no fix.
        PostLocationActivity picker = Robolectric.buildActivity(PostLocationActivity.class, new Intent()).setup().get();
        final View swipe = picker.findViewById(R.id.swiperefresh);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return swipe.getVisibility() == View.VISIBLE;
            }
        });
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.location_list);
        // Only the no-location row is offered.
        assertEquals(1, list.getAdapter().getItemCount());
        // No position is saved to the job preferences.
        assertEquals("", SharePreferenceUtil.getInstance(app, "job").getPosition());
    }

    @Test
    public void albumShowsThePicturesOnceStorageIsGranted() throws Exception {
        TestMediaStore.pictures("a.jpg", "b.jpg");
        // Storage is not granted yet, so the grid holds only the camera tile.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent()).setup().get();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        assertEquals(1, grid.getAdapter().getItemCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is fed straight into the activity's callback, which reloads the grid to the
        // tile plus two pictures.
        album.onRequestPermissionsResult(12, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void photoLongPressedBeforeItLoadsOffersNoSave() throws Exception {
        Activity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent().putStringArrayListExtra("imgList",
                new ArrayList<>(Collections.singletonList("http://127.0.0.1:8686/photo/1.jpg"))).putExtra("copy", true))
                .setup().get();
        long now = SystemClock.uptimeMillis();
        // A down event with no up keeps the touch pressed, as a long press needs.
        photo.findViewById(R.id.photo).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling for one second runs past the standard long-press timeout, so any long-press
        // callback has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The photo has not loaded, so no save dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void publishWhosePhotoUploadIsRejectedIsNotLeftWaiting() throws Exception {
        backend.login("42");
        backend.answer("forum/img_upload.php", "{\"ret\":0}");
        String picture = TestMediaStore.pictures("a.jpg").get(0);
        final PostPublishActivity publish = Robolectric.buildActivity(PostPublishActivity.class, new Intent()).setup().get();
        // The picture is added to the shared album items, and the sync broadcast makes the screen
        // take it and start its upload.
        BitmapUtils.albumItems.add(new IAlbumItem("1", picture, "0", 20 * 1024, 0, false, false));
        LocalBroadcastManager.getInstance(publish).sendBroadcastSync(new Intent("POST_PHOTO_MULTI_SELECTED"));
        ((EditText) publish.findViewById(R.id.content)).setText("新的帖子");
        // Clicked while the upload is still pending, so the publish waits for its photoid.
        publish.findViewById(R.id.publish).performClick();
        // The publish button is enabled again once the refused upload has been handled, alongside
        // the failure toast.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.findViewById(R.id.publish).isEnabled();
            }
        });
        assertEquals(publish.getString(R.string.upload_img_fail), ShadowToast.getTextOfLatestToast());
        // The rejected photo never gets a photoid, so a second click must not wait for it.
        publish.findViewById(R.id.publish).performClick();
        assertTrue(publish.findViewById(R.id.publish).isEnabled());
    }
}
