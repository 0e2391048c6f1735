/*
 * Checks that ActivityApiRequest and RequestManager send GET and POST requests to the Backend rule
 * and return each reply to a main-looper Handler. The reply arrives as a Message whose what is the
 * caller's request code and whose obj is the body string. A missing path comes back as the string
 * "error", and a ret 0 body is passed back unchanged.
 */
package com.vallelin.work.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallelin.work.Backend;
import com.vallelin.work.api.ApiUrls;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    @Rule
    public Backend backend = new Backend();

    private final List<Message> replies = new ArrayList<>();
    /**
     * After handleMessage returns, the looper recycles the Message, so the handler stores a copy
     * made with Message.obtain(msg).
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    };

    /**
     * This waits until at least one reply has arrived; each test reads only the first reply.
     */
    private void waitForReply() throws Exception {
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !replies.isEmpty();
            }
        });
    }

    @Test
    public void postReachesTheBackEndWithItsParamsAndTheAnswerComesBackUnderItsCode() throws Exception {
        backend.login("42");
        backend.answer("job/apply.php", "{\"ret\":1,\"msg\":\"ok\"}");
        HashMap<String, String> params = new HashMap<>();
        params.put("jobid", "9");
        params.put("remark", "你好");
        // The URL already has the query from=list, request code 5 names the reply, and the params
        // map is expected to travel in the POST body.
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiUrls.buildApiUrl("/job/apply.php", "from=list"), 5,
                handler, params);
        waitForReply();
        assertEquals(5, replies.get(0).what);
        assertEquals("{\"ret\":1,\"msg\":\"ok\"}", replies.get(0).obj);
        String sent = backend.requests();
        // The login parameters are added after the caller's own query, giving
        // from=list&uid=42&user_token=t42.
        assertTrue(sent, sent.contains("POST /job/apply.php?from=list&uid=42&user_token=t42"));
        assertTrue(sent, sent.contains("jobid=9"));
        // The non-ASCII value may be sent either raw or as UTF-8 percent-encoding, so both forms
        // are accepted.
        assertTrue(sent, sent.contains("remark=你好") || sent.contains("remark=%E4%BD%A0%E5%A5%BD"));
    }

    @Test
    public void getOfAMissingPathReachesTheHandlerAsError() throws Exception {
        // No answer is set for this path, and the handler is expected to receive the literal
        // string "error" under code 3.
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/nothing/here.php", "a=1"), 3, handler);
        waitForReply();
        assertEquals(3, replies.get(0).what);
        assertEquals("error", replies.get(0).obj);
        assertTrue(backend.requests(), backend.requests().contains("GET /nothing/here.php?a=1"));
    }

    @Test
    public void aRetZeroAnswerReachesTheHandlerAsTheBackEndWroteIt() throws Exception {
        backend.answer("job/list.php", "{\"ret\":0,\"msg\":\"参数错误\"}");
        ActivityApiRequest.getInstance().addGetRequestQueue(ApiUrls.buildApiUrl("/job/list.php", ""), 7, handler);
        waitForReply();
        assertEquals(7, replies.get(0).what);
        // A ret 0 body is not turned into "error"; it reaches the handler exactly as the back end
        // wrote it.
        assertEquals("{\"ret\":0,\"msg\":\"参数错误\"}", replies.get(0).obj);
    }
}
