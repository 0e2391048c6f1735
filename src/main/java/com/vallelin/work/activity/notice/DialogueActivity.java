package com.vallelin.work.activity.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 私信对话 with the user in the "uid" extra (opened from ProfileActivity and from the inbox rows of
 * InboxAdapter, which also pass their row "position").
 * <p>
 * The dialogue comes from /notice/dialogue.php?touid=..&start=..&num=20, answered with "toUserInfo"
 * (the other user), "messageList" (newest first; each with "senduid", "content" and "ctime") and
 * "total"; reading it marks the dialogue read, so MESSAGE_READED is broadcast after the first
 * page. Pulling down loads the next older page. A message is sent with a POST of touid and content
 * to /notice/message_send.php, answered with its "messageInfo". Messages from the other user that
 * arrive while the screen is open come from the IM client as MESSAGE_RECEIVE ("info": the message
 * JSON). On close DIALOGUE_CLOSE carries touid, and "content" when a message was sent or received
 * here, and the unsent text is kept as the draft of this dialogue.
 */
public class DialogueActivity extends BaseActivity {
    private static final int PAGE_SIZE = 20;

    private String touid;
    /**
     * Avatar of the other user, known once the first page has answered.
     */
    private String toIconurl = "";
    /**
     * Content of the latest message sent or received on this screen; null while there is none.
     */
    private String lastContent;
    /**
     * Number of server messages loaded so far, used as "start" of the next older page.
     */
    private int start = 0;
    private int total = 0;
    private boolean loading = false;
    /**
     * Set once the first page has answered; until then pulling down asks for it again.
     */
    private boolean loaded = false;

    private ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
    private DialogueAdapter adapter;
    private MySwipeRefreshLayout swipeRefresh;
    private MyRecyclerView recyclerView;
    private WriteBoxView writeBox;
    private TextView titleView;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    private DialogueHandler handler = new DialogueHandler(this);

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"MESSAGE_RECEIVE".equals(intent.getAction())) {
                return;
            }
            try {
                JSONObject info = new JSONObject(intent.getStringExtra("info"));
                // Messages of other dialogues are left to the inbox.
                if (!TextUtils.equals(info.optString("senduid"), touid)) {
                    return;
                }
                addMessage(info);

                // Seen here, so the inbox row is not left unread.
                Intent readIntent = new Intent();
                readIntent.setAction("MESSAGE_READED");
                readIntent.putExtra("touid", touid);
                LocalBroadcastManager.getInstance(DialogueActivity.this).sendBroadcast(readIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogue);

        touid = getIntent().getStringExtra("uid");

        titleView = (TextView) findViewById(R.id.title);

        swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        recyclerView = (MyRecyclerView) findViewById(R.id.rv_dialogue);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The newest message sits at the bottom, next to the write box.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DialogueAdapter(this, messages, touid);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (loaded) {
                    loadEarlier();
                } else {
                    load();
                }
            }
        });

        writeBox = (WriteBoxView) findViewById(R.id.writebox);
        writeBox.setIsChat(true);
        writeBox.setOuterScrollView(findViewById(R.id.body));
        writeBox.setSendText(getString(R.string.send));
        String draft = userPrefs.getDialogueContent(touid);
        if (!TextUtils.isEmpty(draft)) {
            SpannableStringBuilder span = EmojiHelper.showEmojiText(draft, this, writeBox.getContent());
            writeBox.setContentText(span);
            writeBox.setContentSelection(span.length());
        }
        writeBox.setOnSendListener(new WriteBoxView.OnSendListener() {
            @Override
            public void onSend(String text) {
                send(text);
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("MESSAGE_RECEIVE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(receiver);

        userPrefs.setDialogueContent(touid, EmojiHelper.emojiSpansToText(writeBox.getContentCS()));

        Intent intent = new Intent();
        intent.setAction("DIALOGUE_CLOSE");
        intent.putExtra("touid", touid);
        if (lastContent != null) {
            intent.putExtra("content", lastContent);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * First page, the newest messages.
     */
    private void load() {
        loading = true;
        start = 0;
        swipeRefresh.showLoading();
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/notice/dialogue.php",
                "touid=" + touid + "&start=0&num=" + PAGE_SIZE), 0, handler);
    }

    /**
     * Next older page, put above the messages shown; nothing is asked once all are loaded.
     */
    private void loadEarlier() {
        if (loading || (total > 0 && start >= total)) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        loading = true;
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/notice/dialogue.php",
                "touid=" + touid + "&start=" + start + "&num=" + PAGE_SIZE), 1, handler);
    }

    private void handleLoadResult(String response, boolean first) {
        loading = false;
        swipeRefresh.setRefreshing(false);
        if (TextUtils.equals(response, "error")) {
            if (first) {
                swipeRefresh.showFail();
            }
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("ret") != 1) {
                if (first) {
                    swipeRefresh.showFail();
                }
                String msg = json.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            swipeRefresh.showContent();

            JSONObject toUserInfo = json.optJSONObject("toUserInfo");
            if (toUserInfo != null) {
                User toUser = new User();
                toUser.parse(toUserInfo);
                toIconurl = toUser.getIconurl();
                // The note given to a friend stands for the nick, as in the inbox.
                titleView.setText(TextUtils.isEmpty(toUser.getNote()) ? toUser.getNick() : toUser.getNote());
            }
            total = json.optInt("total");

            JSONArray list = json.optJSONArray("messageList");
            List<HashMap<String, Object>> page = new ArrayList<>();
            if (list != null) {
                // Newest first on the wire, oldest first on screen.
                for (int i = list.length() - 1; i >= 0; i--) {
                    page.add(toMessage(list.getJSONObject(i)));
                }
                start += list.length();
            }

            if (first) {
                loaded = true;
                messages.clear();
                messages.addAll(page);
                adapter.notifyDataSetChanged();
                if (messages.size() > 0) {
                    recyclerView.scrollToPosition(messages.size() - 1);
                }

                Intent intent = new Intent();
                intent.setAction("MESSAGE_READED");
                intent.putExtra("touid", touid);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                messages.addAll(0, page);
                adapter.notifyItemRangeInserted(0, page.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (first) {
                swipeRefresh.showFail();
            }
        }
    }

    private void send(String content) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("touid", touid);
        params.put("content", content);
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/notice/message_send.php", ""), 2, handler, params);
    }

    private void handleSendResult(String response) {
        // The write box keeps send disabled from the tap until an answer comes.
        writeBox.enableSend();
        if (TextUtils.equals(response, "error")) {
            Toast.makeText(this, getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("ret") == 1) {
                JSONObject messageInfo = json.optJSONObject("messageInfo");
                if (messageInfo != null) {
                    addMessage(messageInfo);
                }
            } else {
                String msg = json.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one message sent or received on this screen and shows it.
     */
    private void addMessage(JSONObject message) {
        HashMap<String, Object> item = toMessage(message);
        messages.add(item);
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
        lastContent = (String) item.get("content");
        // The server's newest-first pages now start one later, so the next older page neither
        // repeats nor skips a message.
        start++;
    }

    /**
     * The row DialogueAdapter binds: type 0 for the user's own message, 1 for the other user's.
     */
    private HashMap<String, Object> toMessage(JSONObject message) {
        HashMap<String, Object> item = new HashMap<>();
        boolean mine = !TextUtils.equals(message.optString("senduid"), touid);
        item.put("type", mine ? 0 : 1);
        String time = message.optString("ctime");
        item.put("time", TextUtils.isEmpty(time) ? timeFormat.format(new Date()) : time);
        item.put("iconurl", mine ? userPrefs.getIconurl() : toIconurl);
        item.put("content", message.optString("content"));
        return item;
    }

    /**
     * what 0: first page, 1: older page, 2: send. Held weakly so a late answer does not keep a
     * closed screen.
     */
    private static class DialogueHandler extends Handler {
        private final WeakReference<DialogueActivity> activityRef;

        public DialogueHandler(DialogueActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogueActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.handleLoadResult((String) msg.obj, true);
                    break;
                case 1:
                    activity.handleLoadResult((String) msg.obj, false);
                    break;
                case 2:
                    activity.handleSendResult((String) msg.obj);
                    break;
            }
        }
    }
}
