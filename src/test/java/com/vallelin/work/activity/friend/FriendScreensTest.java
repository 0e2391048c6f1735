package com.vallelin.work.activity.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {

    @Rule
    public Backend backend = new Backend();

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
                return list.getAdapter().getItemCount() == 3;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("阿明", ((TextView) list.getChildAt(2).findViewById(R.id.nick)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /friend/list.php?start=0"));
    }

    @Test
    public void acceptingARecentRequestAddsTheFriend() throws Exception {
        backend.login("42");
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
        accept.performClick();
        assertEquals(requests.getString(R.string.added), accept.getText().toString());
        assertFalse(accept.isEnabled());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("/friend/friend_add.php");
            }
        });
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
                return requests.findViewById(R.id.list_empty) != null;
            }
        });
        assertEquals(requests.getString(R.string.new_friend_empty),
                ((TextView) requests.findViewById(R.id.list_empty)).getText().toString());
    }
}
