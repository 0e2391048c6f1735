/*
 * Daily task list of the coffer area. It loads from the task list endpoint through
 * BaseListActivity, with pull refresh and paging both disabled. Replies are parsed from a
 * dailyTaskList JSON array into CofferTask objects. These are merged into the list shared with
 * CofferTaskAdapter by position and key. A local "TASK_COMPLETE" broadcast triggers a new reload,
 * so tasks finished elsewhere in the app update this screen while it is alive. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.vallelin.work.activity.coffer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.CofferTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务
 */
public class TaskActivity extends BaseListActivity {
    /**
     * Shared with CofferTaskAdapter; changed only in onDataReceived, each change followed by a
     * notify call.
     */
    private List<CofferTask> tasks = new ArrayList<>();
    private CofferTaskAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coffer_task);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TASK_COMPLETE");
        // The receiver is a field initialized before onCreate runs, so it is non-null here. It
        // must be unregistered in onDestroy with the same instance.
        localBroadcastManager.registerReceiver(taskCompleteReceiver, intentFilter);

        MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView swipeTarget = (MyRecyclerView) findViewById(R.id.task_list);
        // 设置列表
        adapter = new CofferTaskAdapter(tasks, this);
        swipeTarget.setLayoutManager(new LinearLayoutManager(this));
        swipeTarget.setAdapter(adapter);
        super.bindViews(swipeRefresh, swipeTarget);

        super.setUrl("/coffer/task_list.php");
        // Refresh and load-more are both off. The list reloads only through reload, which
        // runs here and on each TASK_COMPLETE broadcast.
        super.setRefreshEnabled(false);
        super.setLoadMoreEnabled(false);

        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(taskCompleteReceiver);
    }

    @Override
    public void onDataReceived(String data) {
        try {
            JSONObject dataObject = new JSONObject(data);
            JSONArray cofferTasks = dataObject.getJSONArray("dailyTaskList");
            // Every entry is parsed into a temporary list first, so a malformed entry throws
            // before the shown list is touched.
            List<CofferTask> tempCofferTasks = new ArrayList<>();
            for (int i = 0; i < cofferTasks.length(); i++) {
                CofferTask cofferTask = new CofferTask();
                cofferTask.parse((JSONObject) cofferTasks.get(i));
                tempCofferTasks.add(cofferTask);
            }

            // Same key-based merge as the sign rank list: same key keeps the row, another key
            // replaces it, extras are appended.
            for (int i = 0; i < tempCofferTasks.size(); i++) {
                CofferTask coffer = tempCofferTasks.get(i);
                if (i < tasks.size()) {
                    if (!tasks.get(i).getKey().equals(coffer.getKey())) {
                        tasks.set(i, coffer);
                        adapter.notifyItemChanged(i);
                    }
                } else {
                    tasks.add(i, coffer);
                    adapter.notifyItemInserted(i);
                }
            }

            int size1 = tasks.size();
            int size2 = tempCofferTasks.size();
            if (size1 > size2) {
                // Surplus rows are removed from the end backwards, so each index passed to
                // notifyItemRemoved is still current.
                for (int i = size1 - 1; i >= size2; i--) {
                    tasks.remove(i);
                    adapter.notifyItemRemoved(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver taskCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a null intent or action before the switch, since switching on a null
            // String throws.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "TASK_COMPLETE":
                        reload();
                        break;
                }
            }
        }
    };
}
