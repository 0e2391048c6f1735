package com.vallelin.work.activity.notice;

import static org.junit.Assert.assertEquals;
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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NoticeScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void noticeCentreListsTheInbox() throws Exception {
        backend.login("42");
        backend.answer("notice/inbox.php", "{\"ret\":1,\"inbox\":[{\"uid\":\"42\",\"dialogueid\":\"1\",\"unreadnum\":\"2\","
                + "\"ctime\":\"1600000000\",\"mtime\":\"1600000000\",\"toUserInfo\":{\"uid\":\"7\",\"nick\":\"老李\",\"icon\":\"0\"},"
                + "\"messageInfo\":{\"content\":\"你好\"}}]}");
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) notice.findViewById(R.id.notice_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("老李", ((TextView) list.getChildAt(1).findViewById(R.id.nick)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /notice/inbox.php"));
    }

    @Test
    public void dialogueSendsAMessageAndShowsOneReceived() throws Exception {
        backend.login("42");
        backend.answer("notice/dialogue.php", "{\"ret\":1,\"total\":1,\"toUserInfo\":{\"uid\":\"7\",\"nick\":\"老李\"},"
                + "\"messageList\":[{\"senduid\":\"7\",\"content\":\"在吗\",\"ctime\":\"2020-01-01 10:00:00\"}]}");
        backend.answer("notice/message_send.php", "{\"ret\":1,\"messageInfo\":{\"senduid\":\"42\",\"content\":\"在的\","
                + "\"ctime\":\"2020-01-01 10:01:00\"}}");
        final DialogueActivity dialogue = Robolectric.buildActivity(DialogueActivity.class,
                new Intent().putExtra("uid", "7")).setup().get();
        final RecyclerView list = (RecyclerView) dialogue.findViewById(R.id.rv_dialogue);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals("老李", ((TextView) dialogue.findViewById(R.id.title)).getText().toString());

        ((EditText) dialogue.findViewById(R.id.message_content)).setText("在的");
        dialogue.findViewById(R.id.message_send).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /notice/message_send.php"));
        assertTrue(sent, sent.contains("touid=7"));

        LocalBroadcastManager.getInstance(dialogue).sendBroadcast(new Intent("MESSAGE_RECEIVE")
                .putExtra("info", "{\"senduid\":\"7\",\"content\":\"好的\",\"ctime\":\"2020-01-01 10:02:00\"}"));
        LocalBroadcastManager.getInstance(dialogue).sendBroadcast(new Intent("MESSAGE_RECEIVE")
                .putExtra("info", "{\"senduid\":\"99\",\"content\":\"别人的\"}"));
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 3;
            }
        });
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
