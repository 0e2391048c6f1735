/*
 * Shows the user's job reminders in a swipe-to-refresh list loaded through BaseSwipeFragment from
 * ApiConf.USER_REMIND. Parsed JSON fills mRemindList in two ways: initRecyclerView reconciles it
 * in place and addRecyclerView appends a page. Local broadcasts change the same list without a
 * network call. "JOB_REMIND" reloads everything, "JOB_REMIND_AGAIN" sets an item's remind value to
 * 0, and "JOB_REMIND_CANCEL" removes an item. The last two find their item by position or job id.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Remind;
import com.vallelin.work.model.RemindListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TabMyRemindFragment extends BaseSwipeFragment {
    private View mFragmentView;

    private MyRecyclerViewAdapter mRecyclerAdapter;

    /**
     * Held by MyRemindAdapter by reference, so it is only ever mutated in place, each change
     * paired with a matching adapter notification.
     */
    private List<Remind> mRemindList = new ArrayList<>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Items are located by position if given, otherwise by job id
            int position = intent.getIntExtra("position", -1);
            String jobid = intent.getStringExtra("jobid");

            switch (intent.getAction()) {
                case "JOB_REMIND": {
                    // Discards local edits and reloads the whole list through the base class.
                    refresh();
                    break;
                }
                case "JOB_REMIND_AGAIN": {
                    // A non-negative position is used as an index directly with no bounds check,
                    // so the sender must pass a position valid for this list.
                    if (position >= 0) {
                        // The item stays in the list; only its remind value is set to 0 and its
                        // row rebound.
                        mRemindList.get(position).setRemind(0);
                        mRecyclerAdapter.notifyItemChanged(position);
                    } else if (!TextUtils.isEmpty(jobid)) {
                        // Every item with a matching job id is updated, not just the first;
                        // getJobid() must be non-null for each listed item.
                        for (int i=0; i<mRemindList.size(); i++) {
                            if (mRemindList.get(i).getJobid().equals(jobid)) {
                                mRemindList.get(i).setRemind(0);
                                mRecyclerAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                }
                case "JOB_REMIND_CANCEL": {
                    if (position >= 0) {
                        // Removing shifts every later item up one position, which
                        // notifyItemRemoved tells the adapter.
                        mRemindList.remove(position);
                        mRecyclerAdapter.notifyItemRemoved(position);
                    } else if (!TextUtils.isEmpty(jobid)) {
                        for (int i=0; i<mRemindList.size(); i++) {
                            if (mRemindList.get(i).getJobid().equals(jobid)) {
                                mRemindList.remove(i);
                                mRecyclerAdapter.notifyItemRemoved(i);
                                // Steps back so the item that slid into slot i is checked too;
                                // e.g. matches at 2 and 3 remove 2, the old 3 moves to 2, and i
                                // returns to 2.
                                i--;
                            }
                        }
                    }
                    break;
                }
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        // Three actions share one receiver, which switches on the action name.
        intentFilter.addAction("JOB_REMIND");
        intentFilter.addAction("JOB_REMIND_CANCEL");
        intentFilter.addAction("JOB_REMIND_AGAIN");

        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
            myRefreshLayout.setEmptyStr(getString(R.string.my_remind_empty));
            MyRecyclerView myRecyclerView = (MyRecyclerView)mFragmentView.findViewById(R.id.recycler_list);

            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(), new MyRemindAdapter(getActivity(), mRemindList));
            myRecyclerView.setAdapter(mRecyclerAdapter);

            int space = DisplayUtil.dip2px(getActivity(), 10);
            SpaceItemDecoration decoration = new SpaceItemDecoration(space);
            decoration.setIncludeTop(true);
            myRecyclerView.addItemDecoration(decoration);

            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.USER_REMIND);
        }

        init();

        return mFragmentView;
    }

    public void onDestroyView() {
        super.onDestroyView();

        if(mFragmentView != null)
            ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
    }

    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        RemindListRet listRet = gson.fromJson(jsonData, RemindListRet.class);
        List<Remind> newList = listRet.getRemindList();
        // Update the list in place so only changed positions are notified
        for (int i=0; i<newList.size(); i++) {
            Remind newItem = newList.get(i);
            if (i < mRemindList.size()) {
                Remind oldItem = mRemindList.get(i);
                // Items are compared only by getKey(), so a new item with the same key but other
                // changed fields does not replace the old one or rebind its row.
                if (!oldItem.getKey().equals(newItem.getKey())) {
                    mRemindList.set(i, newItem);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                // Reached only once i equals the current size, so this appends; e.g. 2 old and 4
                // new items insert at 2 and 3.
                mRemindList.add(i, newItem);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // Read after the loop, so this is the larger of the old and new lengths; e.g. 6 old and 4
        // new removes positions 5 then 4.
        int oldSize = mRemindList.size();
        int newSize = newList.size();

        if (oldSize > newSize) {
            // Removing from the end keeps each index equal to the adapter position being notified.
            for (int j=oldSize-1; j>=newSize; j--) {
                mRemindList.remove(j);
                mRecyclerAdapter.notifyItemRemoved(j);
            }
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        RemindListRet listRet = gson.fromJson(jsonData, RemindListRet.class);
        List<Remind> list = listRet.getRemindList();

        // Captured before the append so the inserted range starts right after the existing rows;
        // e.g. 15 rows and a page of 10 notify from 15 with count 10.
        int positionStart = mRemindList.size();
        int itemCount = list.size();
        for (int i=0; i<itemCount; i++) {
            mRemindList.add(list.get(i));
        }

        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
