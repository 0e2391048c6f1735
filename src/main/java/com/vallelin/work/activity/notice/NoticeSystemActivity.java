/*
 * Lists system notices in a swipe-refresh list with its own empty-state text, wiring the list and
 * the system notice API URL into the base class. onCreate builds the adapter around
 * mSystemNoticeList and then calls init(). initRecyclerView and addRecyclerView decode JSON with
 * Gson and edit that shared list. With no header row, list indexes double as adapter positions.
 */
package com.vallelin.work.activity.notice;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.SystemNotice;
import com.vallelin.work.model.SystemNoticeRet;

import java.util.ArrayList;
import java.util.List;

public class NoticeSystemActivity extends BaseSwipeActivity {

    /**
     * Shared with NoticeSystemAdapter; every change to it is followed by a notify call at the same
     * index.
     */
    private List<SystemNotice> mSystemNoticeList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_notice);
        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        myRefreshLayout.setEmptyStr(getString(R.string.system_notice_empty));
        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.rv_noticelist);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerAdapter = new MyRecyclerViewAdapter(this, new NoticeSystemAdapter(this, mSystemNoticeList));
        myRecyclerView.setAdapter(mRecyclerAdapter);
        super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
        super.setUrlApi(ApiConf.SYSTEM_NOTICE_LIST);
        // Called only after the views and the API URL have been handed to the base class.
        init();
    }


    /**
     * Merges by position: a row whose key differs from the new one at the same index is replaced,
     * new rows past the old end are appended, and surplus old rows are dropped from the end. Old
     * keys A, B, C with new keys A, B give one removal at position 2.
     */
    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        SystemNoticeRet  noticeRet = gson.fromJson(jsonData, SystemNoticeRet.class);
        List<SystemNotice> newNoticeList = noticeRet.getNoticeList();
        for (int i = 0; i < newNoticeList.size(); i++) {
            SystemNotice newNotice = newNoticeList.get(i);
            if (i < mSystemNoticeList.size()) {
                SystemNotice oldNotice = mSystemNoticeList.get(i);
                if (!oldNotice.getKey().equals(newNotice.getKey())) {
                    mSystemNoticeList.set(i, newNotice);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mSystemNoticeList.add(i, newNotice);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // Read after the loop, so it is larger than newSize only when the old list was longer;
        // removing from the end keeps earlier indexes valid.
        int oldSize = mSystemNoticeList.size();
        int newSize = newNoticeList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                mSystemNoticeList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    /**
     * Appends a page at the end. With 15 rows and 5 new ones, the insert is notified at positions
     * 15 to 19.
     */
    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        SystemNoticeRet noticetRet = gson.fromJson(jsonData, SystemNoticeRet.class);
        List<SystemNotice> noticeList = noticetRet.getNoticeList();
        int positionStart = mSystemNoticeList.size();
        int itemCount = noticeList.size();
        for (int i = 0; i < itemCount; i++) {
            mSystemNoticeList.add(noticeList.get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
