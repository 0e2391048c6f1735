/*
 * Drives the notice screens under Robolectric against the Backend rule. Each test logs in,
 * registers a canned reply per endpoint path with answer, builds the activity and polls
 * Backend.waitFor until the screen reaches an expected state. It then checks the rendered rows,
 * the intents the screen started and the request log from backend.requests(). Lists are measured
 * and laid out by hand before rows are read, because RecyclerView only attaches child views after
 * a layout pass. The helpers shows and twoRows hold the recursive text search and the
 * wait-then-layout sequence shared by the tests.
 */
package com.vallelin.work.activity.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

    /**
     * JUnit only applies rules held in public fields, so this field stays public; the rule wraps
     * each test and keeps its canned replies and request log for that test alone.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void noticeCentreListsTheInbox() throws Exception {
        backend.login("42");
        // One inbox entry, for a dialogue with uid 7 holding two unread messages.
        backend.answer("notice/inbox.php", "{\"ret\":1,\"inbox\":[{\"uid\":\"42\",\"dialogueid\":\"1\",\"unreadnum\":\"2\","
                + "\"ctime\":\"1600000000\",\"mtime\":\"1600000000\",\"toUserInfo\":{\"uid\":\"7\",\"nick\":\"老李\",\"icon\":\"0\"},"
                + "\"messageInfo\":{\"content\":\"你好\"}}]}");
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) notice.findViewById(R.id.notice_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A single inbox entry gives two adapter items, and the entry's nick is read from
                // position 1 below, so the entry sits one position after the start of the list.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // Without measure and layout the RecyclerView has no children and getChildAt(1) would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("老李", ((TextView) list.getChildAt(1).findViewById(R.id.nick)).getText().toString());
        // Passing the log as the assertion message prints every recorded request when the check
        // fails.
        assertTrue(backend.requests(), backend.requests().contains("GET /notice/inbox.php"));
    }

    @Test
    public void dialogueSendsAMessageAndShowsOneReceived() throws Exception {
        backend.login("42");
        // The dialogue page holds one message sent by uid 7, and the send reply echoes a message
        // from the logged-in uid 42.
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
                // The one message in messageList yields exactly one item.
                return list.getAdapter().getItemCount() == 1;
            }
        });
        // The screen title comes from toUserInfo.nick in the dialogue reply.
        assertEquals("老李", ((TextView) dialogue.findViewById(R.id.title)).getText().toString());

        ((EditText) dialogue.findViewById(R.id.message_content)).setText("在的");
        // After the send, the count goes from 1 to 2 once the messageInfo from the message_send
        // reply is appended.
        dialogue.findViewById(R.id.message_send).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /notice/message_send.php"));
        // touid=7 shows that the POST takes its recipient from the uid extra that opened the
        // screen.
        assertTrue(sent, sent.contains("touid=7"));

        // Two broadcasts arrive, one from the open partner (uid 7) and one from uid 99; only the
        // first may add a row.
        LocalBroadcastManager.getInstance(dialogue).sendBroadcast(new Intent("MESSAGE_RECEIVE")
                .putExtra("info", "{\"senduid\":\"7\",\"content\":\"好的\",\"ctime\":\"2020-01-01 10:02:00\"}"));
        LocalBroadcastManager.getInstance(dialogue).sendBroadcast(new Intent("MESSAGE_RECEIVE")
                .putExtra("info", "{\"senduid\":\"99\",\"content\":\"别人的\"}"));
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait stops at three or more items, so a wrongly added fourth row reaches the
                // exact assertion below and fails there instead of hanging the wait.
                return list.getAdapter().getItemCount() >= 3;
            }
        });
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void dialogueWhoseFirstPageCannotBeReadShowsTheFailView() throws Exception {
        backend.login("42");
        // A body that is not JSON stands for a first page that cannot be parsed.
        backend.answer("notice/dialogue.php", "<html>502 Bad Gateway</html>");
        final DialogueActivity dialogue = Robolectric.buildActivity(DialogueActivity.class,
                new Intent().putExtra("uid", "7")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole decor view is searched, so the test does not depend on which view id
                // holds the failure text.
                return shows(dialogue.getWindow().getDecorView(), dialogue.getString(R.string.shared_load_fail));
            }
        });
    }

    /**
     * Depth-first search: a TextView whose text equals the target returns true at once, a
     * ViewGroup recurses into each child in order, and any other view returns false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits until the adapter holds two items, then lays the list out at 480x2000 so rows 0 and 1
     * exist as children for the caller to read.
     */
    private static RecyclerView twoRows(Activity screen, int listId) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(listId);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void forumNoticesListAndOpenTheirPost() throws Exception {
        backend.login("42");
        // Two forum notices with postids 5 and 6 under content, each with its own user.
        backend.answer("notice/forum_list.php", "{\"ret\":1,\"noticeList\":[{\"noticeid\":\"1\",\"content1\":\"评论了你\","
                + "\"content2\":\"说得好\",\"userInfo\":{\"uid\":\"7\",\"nick\":\"老李\",\"icon\":\"0\"},\"content\":{\"postid\":\"5\"}},"
                + "{\"noticeid\":\"2\",\"content1\":\"赞了你\",\"content2\":\"\",\"userInfo\":{\"uid\":\"8\",\"nick\":\"阿明\","
                + "\"icon\":\"0\"},\"content\":{\"postid\":\"6\"}}]}");
        NoticeForumActivity notices = Robolectric.buildActivity(NoticeForumActivity.class, new Intent()).setup().get();
        RecyclerView list = twoRows(notices, R.id.rv_post_list);
        View first = list.getChildAt(0);
        assertEquals("老李", ((TextView) first.findViewById(R.id.tv_nick)).getText().toString());
        // The row shows content2, not content1, in tv_content.
        assertEquals("说得好", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("阿明", ((TextView) list.getChildAt(1).findViewById(R.id.tv_nick)).getText().toString());
        first.performClick();
        // Tapping the first row starts a screen whose postid extra is taken from that notice's
        // content.postid.
        assertEquals("5", shadowOf(notices).getNextStartedActivity().getStringExtra("postid"));
        // start=0 is the first page of the forum list.
        assertTrue(backend.requests(), backend.requests().contains("GET /notice/forum_list.php?start=0"));
    }

    @Test
    public void jobNoticesListAndOpenTheirJob() throws Exception {
        backend.login("42");
        // The first notice has jobid "0" and the second has "12"; only the second should open a
        // job.
        backend.answer("notice/job_list.php", "{\"ret\":1,\"noticeList\":[{\"noticeid\":\"1\",\"jobid\":\"0\",\"content\":\"面试已安排\","
                + "\"ctime\":\"2020-05-01\"},{\"noticeid\":\"2\",\"jobid\":\"12\",\"content\":\"新职位上线\",\"ctime\":\"2020-05-02\"}]}");
        NoticeJobActivity notices = Robolectric.buildActivity(NoticeJobActivity.class, new Intent()).setup().get();
        RecyclerView list = twoRows(notices, R.id.rv_job_message_list);
        assertEquals("面试已安排", ((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().toString());
        View second = list.getChildAt(1);
        // ctime is shown unchanged in the time view.
        assertEquals("2020-05-02", ((TextView) second.findViewById(R.id.time)).getText().toString());
        list.getChildAt(0).performClick();
        // A row with jobid 0 starts no activity at all.
        assertNull(shadowOf(notices).getNextStartedActivity());
        second.performClick();
        assertEquals("12", shadowOf(notices).getNextStartedActivity().getStringExtra("jobid"));
        assertTrue(backend.requests(), backend.requests().contains("GET /notice/job_list.php?start=0"));
    }

    @Test
    public void systemNoticesListAndOpenTheirPage() throws Exception {
        backend.login("42");
        // The second notice has an empty title and an empty url, which exercises the hidden-title
        // case.
        backend.answer("notice/system_list.php", "{\"ret\":1,\"noticeList\":[{\"noticeid\":\"1\",\"title\":\"春节放假\","
                + "\"content\":\"初一到初七\",\"url\":\"http://127.0.0.1:8686/web/holiday.html\"},{\"noticeid\":\"2\",\"title\":\"\","
                + "\"content\":\"欢迎使用\",\"url\":\"\"}]}");
        NoticeSystemActivity notices = Robolectric.buildActivity(NoticeSystemActivity.class, new Intent()).setup().get();
        RecyclerView list = twoRows(notices, R.id.rv_noticelist);
        View first = list.getChildAt(0);
        assertEquals("春节放假", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // An empty title hides the title view entirely (GONE), while the content still shows.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.title).getVisibility());
        assertEquals("欢迎使用", ((TextView) list.getChildAt(1).findViewById(R.id.content)).getText().toString());
        first.performClick();
        // The url of the tapped notice is passed on unchanged as the url extra.
        assertEquals("http://127.0.0.1:8686/web/holiday.html", shadowOf(notices).getNextStartedActivity().getStringExtra("url"));
        assertTrue(backend.requests(), backend.requests().contains("GET /notice/system_list.php?start=0"));
    }
}
