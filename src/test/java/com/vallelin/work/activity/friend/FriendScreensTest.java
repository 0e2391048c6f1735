/*
 * Robolectric tests that drive the friend, request, note and post screens against the Backend
 * rule. Each test logs in as user 42, queues a canned JSON reply for each endpoint path it
 * expects, builds the activity, then polls with Backend.waitFor until the asynchronous load shows
 * up in the adapter or view. Assertions check both the rendered text and the request log from
 * backend.requests(), whose text includes the method, path and parameters the screen sent. The
 * user and post helpers build the JSON fragments that those replies embed.
 */
package com.vallelin.work.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {

    /**
     * JUnit requires rule fields to be public, and it makes a new test instance for each method,
     * so queued answers and the request log start empty in every test.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * uid and nick are concatenated without escaping, so callers must pass values free of quotes
     * and backslashes or the reply stops being valid JSON.
     */
    static String user(String uid, String nick) {
        return "{\"uid\":\"" + uid + "\",\"nick\":\"" + nick + "\",\"icon\":\"0\",\"age\":\"25\",\"type\":1}";
    }

    @Test
    public void friendListShowsFriendsUnderTheRequestsHeader() throws Exception {
        backend.login("42");
        backend.answer("friend/list.php", "{\"ret\":1,\"friendList\":[" + user("7", "老李") + "," + user("8", "阿明") + "]}");
        FriendActivity friends = Robolectric.buildActivity(FriendActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) friends.findViewById(R.id.rv_friendlist);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two friends give a count of 3 because one row comes before the friends, which is
                // why 阿明, the second friend, is checked at child 2.
                return list.getAdapter().getItemCount() == 3;
            }
        });
        // Measuring and laying out the list by hand lets RecyclerView bind the freshly loaded rows
        // to child views; otherwise getChildAt may not return the rows being checked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("阿明", ((TextView) list.getChildAt(2).findViewById(R.id.nick)).getText().toString());
        // Passing the whole log as the failure message shows what was actually requested when the
        // expected first-page call, start=0, is missing.
        assertTrue(backend.requests(), backend.requests().contains("GET /friend/list.php?start=0"));
    }

    @Test
    public void acceptingARecentRequestAddsTheFriend() throws Exception {
        backend.login("42");
        // ctime is set to the current local time in the same pattern the reply uses, so the
        // request counts as a recent one.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        backend.answer("friend/request_list.php", "{\"ret\":1,\"requestList\":[{\"uid\":\"9\",\"state\":\"0\",\"ctime\":\""
                + now + "\",\"userInfo\":" + user("9", "小张") + "}]}");
        backend.answer("friend/friend_add.php", "{\"ret\":1}");
        FriendRequestActivity requests = Robolectric.buildActivity(FriendRequestActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) requests.findViewById(R.id.friend_request_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        final TextView accept = (TextView) list.getChildAt(0).findViewById(R.id.accept);
        assertEquals(requests.getString(R.string.accept), accept.getText().toString());
        // The label change and disabling are checked right after the click without waiting, so
        // they must happen synchronously, before friend_add.php has answered.
        accept.performClick();
        assertEquals(requests.getString(R.string.added), accept.getText().toString());
        assertFalse(accept.isEnabled());
        // The add call runs asynchronously, so the test polls until it appears in the log before
        // checking its parameters.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/friend/friend_add.php");
            }
        });
        // fuid must be the uid of the accepted request, 9, not the logged-in user 42.
        assertTrue(backend.requests(), backend.requests().contains("fuid=9"));
    }

    @Test
    public void noRequestsShowsTheEmptyText() throws Exception {
        backend.login("42");
        backend.answer("friend/request_list.php", "{\"ret\":1,\"requestList\":[]}");
        final FriendRequestActivity requests = Robolectric.buildActivity(FriendRequestActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty view is looked up until it exists, because it may only be added once
                // the empty requestList has been handled.
                return requests.findViewById(R.id.list_empty) != null;
            }
        });
        assertEquals(requests.getString(R.string.new_friend_empty),
                ((TextView) requests.findViewById(R.id.list_empty)).getText().toString());
    }

    @Test
    public void noteSavesTheNewNameForTheFriend() throws Exception {
        backend.login("42");
        backend.answer("friend/note_update.php", "{\"ret\":1}");
        // The nick extra pre-fills the name field, and fuid identifies the friend whose note is
        // saved.
        final NoteActivity note = Robolectric.buildActivity(NoteActivity.class,
                new Intent().putExtra("fuid", "7").putExtra("nick", "老李")).setup().get();
        EditText name = (EditText) note.findViewById(R.id.et_note_name);
        assertEquals("老李", name.getText().toString());
        name.setText("李师傅");
        note.findViewById(R.id.saveButton).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The activity finishing is taken as the sign that the save finished, so the log
                // is read only afterward.
                return note.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /friend/note_update.php"));
        // The note is matched as typed, not percent-encoded, so the log records the parameter
        // values in decoded form.
        assertTrue(sent, sent.contains("note=李师傅"));
        assertTrue(sent, sent.contains("fuid=7"));
    }

    /**
     * Every post has author uid 7, a fixed ctime in epoch seconds and empty photo, like and
     * comment lists, so only postid and content differ.
     */
    static String post(String id, String content) {
        return "{\"postid\":\"" + id + "\",\"uid\":\"7\",\"content\":\"" + content + "\",\"isLike\":\"0\",\"ctime\":\"1600000000\","
                + "\"userInfo\":" + user("7", "老李") + ",\"photoList\":[],\"likeUserList\":[],\"commentList\":[]}";
    }

    @Test
    public void postsOfAFriendListUnderTheirNick() throws Exception {
        backend.login("42");
        backend.answer("user/post_publish.php", "{\"ret\":1,\"isFriend\":true,\"postList\":["
                + post("1", "第一帖") + "," + post("2", "第二帖") + "]}");
        PostActivity posts = Robolectric.buildActivity(PostActivity.class,
                new Intent().putExtra("uid", "7").putExtra("nick", "老李")).setup().get();
        // The title comes from the nick extra and is checked before any wait, so it must be set
        // without the network load.
        assertEquals("老李", ((TextView) posts.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) posts.findViewById(R.id.rv_post_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // Here two posts give a count of 2, with no extra row, so adapter position 1 is the second
        // post.
        String second = ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content)).getText().toString();
        assertTrue(second, second.contains("第二帖"));
        // postuid carries the uid extra, 7, and start=0 asks for the first page.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/post_publish.php?postuid=7&start=0"));
    }

    @Test
    public void aPostDeletedElsewhereLeavesTheList() throws Exception {
        backend.login("42");
        backend.answer("user/post_publish.php", "{\"ret\":1,\"isFriend\":true,\"postList\":["
                + post("1", "第一帖") + "," + post("2", "第二帖") + "]}");
        PostActivity posts = Robolectric.buildActivity(PostActivity.class,
                new Intent().putExtra("uid", "7").putExtra("nick", "老李")).setup().get();
        final RecyclerView list = (RecyclerView) posts.findViewById(R.id.rv_post_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // forum/PostDetailActivity tells the deletion this way.
        LocalBroadcastManager.getInstance(posts).sendBroadcastSync(new Intent("POST_DELETE").putExtra("postid", "1"));
        // sendBroadcastSync delivers the broadcast on the calling thread before it returns, so the
        // count can be checked at once without polling.
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // After postid 1 is removed, the second post moves up to position 0.
        String left = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content)).getText().toString();
        assertTrue(left, left.contains("第二帖"));
    }
}
