/*
 * Shows a searchable list of topics loaded page by page through BaseListActivity from
 * "/topic/list.php", 20 per page, and lets the user pick one or clear the current one. Each change
 * to the search box resets the "keyword" request parameter and reloads. onDataReceived merges the
 * first page into the topics list and onMoreDataReceived appends later pages. TopicAdapter renders
 * that same list and wraps it in a HeaderFooterAdapter. A row tap broadcasts TOPIC_SELECT, which
 * selectReceiver turns into finish(). When a "topicid" extra is present, a header row broadcasts
 * TOPIC_CANCEL and closes the screen.
 */
package com.vallelin.work.activity.video.topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Topic;
import com.vallelin.work.model.TopicListRet;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TopicActivity extends BaseListActivity {

    /**
     * A non-empty value means a cancel header row sits above the topics, so every position sent to
     * the wrapping adapter is shifted by one (headerCount).
     */
    private String topicId;

    private HeaderFooterAdapter adapter;

    /**
     * Shared by reference with TopicAdapter; only this activity mutates it, and each change must
     * be reported to the wrapping adapter with header-shifted positions.
     */
    private List<Topic> topics = new ArrayList<>();

    private EditText searchInput;

    private IconTextView clearButton;

    /**
     * Closes this screen when any row of TopicAdapter broadcasts its selection; the chosen Topic
     * travels in that broadcast's "topic" extra.
     */
    private BroadcastReceiver selectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "TOPIC_SELECT":
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        searchInput = (EditText) findViewById(R.id.keyword);
        clearButton = (IconTextView) findViewById(R.id.delete);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is not empty, even if it is only spaces, takes this branch, so "  "
                // shows the clear button yet searches with the trimmed keyword ""; only truly
                // empty text hides the button.
                if (!TextUtils.isEmpty(s) || s.toString().trim().length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    search(s.toString().trim());
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                    search("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the field fires onTextChanged, which hides this button and reloads with
                // an empty keyword.
                searchInput.setText("");
            }
        });

        TextView cancelButton = (TextView) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.topic_empty));

        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The wrapper lets showCancelTopic add a header later, so adapter must be assigned before
        // that call below.
        adapter = new HeaderFooterAdapter(this, new TopicAdapter(this, topics));
        recyclerView.setAdapter(adapter);

        // Views, endpoint and page size are handed to BaseListActivity before reload() starts the
        // first fetch.
        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/topic/list.php");
        super.setPageSize(20);

        topicId = getIntent().getStringExtra("topicid");
        if (!TextUtils.isEmpty(topicId)) {
            showCancelTopic();
        }

        reload();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TOPIC_SELECT");
        // Registered for the whole lifetime of the activity and removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(selectReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectReceiver);
    }

    private void search(String keyword) {
        // Runs on every keystroke: the request parameters are replaced, not merged, and an empty
        // keyword still sends "keyword=".
        String param = "keyword=" + URLEncoder.encode(keyword);
        super.setParams(param);
        reload();
    }

    private void showCancelTopic() {
        // Reuses the topic row layout so the cancel entry looks like a list row, with its name and
        // icon text replaced.
        View cancelView = getLayoutInflater().inflate(R.layout.item_topic, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelView.setLayoutParams(params);

        TextView nameView = (TextView) cancelView.findViewById(R.id.name);
        nameView.setText(getString(R.string.cancel_topic));
        IconTextView flagView = (IconTextView) cancelView.findViewById(R.id.flag);
        flagView.setText(getString(R.string.ico_cancel));

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tells listeners to clear the topic, then closes directly instead of relying on
                // selectReceiver, which only reacts to TOPIC_SELECT.
                Intent intent = new Intent();
                intent.setAction("TOPIC_CANCEL");
                LocalBroadcastManager.getInstance(TopicActivity.this).sendBroadcast(intent);
                finish();
            }
        });

        adapter.addHeaderView(cancelView);
    }

    @Override
    public void onDataReceived(String dataJson) {
        // The list is patched in place rather than replaced, so unchanged rows are not rebound.
        // Equal items are kept, differing items are replaced, extra items are appended and surplus
        // items are removed. If parsing fails, the method returns without touching the list or
        // calling super.
        TopicListRet topicListRet;
        try {
            Gson gson = new Gson();
            topicListRet = gson.fromJson(dataJson, TopicListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        List<Topic> topicList = topicListRet.getTopicList();

        // Converts an index into topics to an adapter position; with the cancel header, topic 0 is
        // position 1.
        int headerCount = TextUtils.isEmpty(topicId) ? 0 : 1;
        for (int i = 0; i < topicList.size(); i++) {
            Topic topic = topicList.get(i);
            if (i < topics.size()) {
                if (!topic.equals(topics.get(i))) {
                    topics.set(i, topic);
                    adapter.notifyItemChanged(i + headerCount);
                }
            } else {
                topics.add(i, topic);
                adapter.notifyItemInserted(i + headerCount);
            }
        }

        // The trim runs after the loop, so oldSize already includes appended rows and exceeds
        // newSize only when the previous list was longer. Example: 5 old and 3 new items remove
        // index 4 and then 3, notified as 5 and 4 when a header exists. Removing from the end
        // keeps the lower indices valid.
        int oldSize = topics.size();
        int newSize = topicList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                topics.remove(i);
                adapter.notifyItemRemoved(i + headerCount);
            }
        }

        super.onDataReceived(dataJson);
    }

    @Override
    public void onMoreDataReceived(String dataJson) {
        TopicListRet topicListRet;
        try {
            Gson gson = new Gson();
            topicListRet = gson.fromJson(dataJson, TopicListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (topicListRet == null) {
            return;
        }

        int headerCount = TextUtils.isEmpty(topicId) ? 0 : 1;
        // New rows start after the existing ones plus the header. Example: 20 topics and a header
        // give startPos 21 for the next page.
        int startPos = topics.size() + headerCount;
        int addedCount = topicListRet.getTopicList().size();
        topics.addAll(topicListRet.getTopicList());
        adapter.notifyItemRangeInserted(startPos, addedCount);
    }
}
