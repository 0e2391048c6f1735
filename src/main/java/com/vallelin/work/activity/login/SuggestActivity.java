/*
 * Shows a list of suggested users, fetched from /reg/suggest.php through BaseListActivity with
 * pull-to-refresh and load-more turned off. onDataReceived parses the reply with Gson and inserts
 * the suggestions into the list behind the adapter. A local SUGGEST_CLICK broadcast relabels the
 * skip button. The skip button sends SUGGEST_COMPLETE and opens IndexActivity, and the back key is
 * held back so that this button is the way forward.
 */
package com.vallelin.work.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.activity.IndexActivity;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.User;
import com.vallelin.work.model.UserSuggestListRet;

import java.util.ArrayList;
import java.util.List;

public class SuggestActivity extends BaseListActivity {

    /**
     * Passed to the adapter and filled by onDataReceived.
     */
    private ArrayList<User> users = new ArrayList<>();

    private FriendSuggestAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);

        TextView skipButton = (TextView)findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent broadIntent = new Intent();
                broadIntent.setAction("SUGGEST_COMPLETE");
                LocalBroadcastManager.getInstance(SuggestActivity.this).sendBroadcast(broadIntent);
                Intent intent = new Intent(SuggestActivity.this, IndexActivity.class);
                // The class extra holds this activity's simple class name.
                intent.putExtra("class", SuggestActivity.this.getClass().getSimpleName());
                SuggestActivity.this.startActivity(intent);
            }

        });

        MySwipeRefreshLayout swipeLayout = (MySwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swipeLayout.setEmptyStr("");

        MyRecyclerView recyclerView = (MyRecyclerView)findViewById(R.id.suggest_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FriendSuggestAdapter(this, users);
        recyclerView.setAdapter(adapter);
        super.bindViews(swipeLayout, recyclerView);

        super.setRefreshEnabled(false);
        super.setLoadMoreEnabled(false);
        super.setUrl("/reg/suggest.php");

        reload();
        // The receiver is registered here and unregistered in onDestroy, so it is live for the
        // activity's lifetime; the field is already set because it is initialized when the object
        // is constructed.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SUGGEST_CLICK");
        localBroadcastManager.registerReceiver(suggestReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(suggestReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back returns false without calling super, so the default back handling does not
            // start from this key.
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDataReceived(String result) {
        Gson gson = new Gson();
        UserSuggestListRet MyResponse = gson.fromJson(result, UserSuggestListRet.class);
        List<User> list = MyResponse.getSuggestList();
        // Each suggestion is inserted at position i, which puts the whole batch, in order, at the
        // head ahead of any users already held. For example, existing [A] plus [x, y] gives [x, y,
        // A]. Each insert is notified to the adapter separately.
        for (int i = 0; i < list.size(); i ++) {
            users.add(i, list.get(i));
            adapter.notifyItemInserted(i);
        }
    }

    private BroadcastReceiver suggestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents or actions are ignored before the switch, since switching on a null
            // string throws.
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            switch (action) {
                case "SUGGEST_CLICK":
                    // The skip button is looked up again and its label becomes complete; what it
                    // does when clicked does not change.
                    TextView skipButton = (TextView)findViewById(R.id.skip);
                    skipButton.setText(getString(R.string.complete));
                    break;
            }
        }
    };
}
