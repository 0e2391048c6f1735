/*
 * Lists job notices in a swipe-refresh list with its own empty-state text, wiring the list and the
 * job notice API URL into the base class. onCreate builds the adapter around mJobNoticeList and
 * then calls init(). initRecyclerView and addRecyclerView decode JSON with Gson and edit that
 * shared list. There is no header, so list indexes and adapter positions are the same.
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
import com.vallelin.work.model.JobNotice;
import com.vallelin.work.model.JobNoticeRet;

import java.util.ArrayList;
import java.util.List;

public class NoticeJobActivity extends BaseSwipeActivity {

    /**
     * Shared with NoticeJobAdapter; every change to it is followed by a notify call at the same
     * index.
     */
    private List<JobNotice> mJobNoticeList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_notice);
        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        myRefreshLayout.setEmptyStr(getString(R.string.job_notice_empty));
        MyRecyclerView  myRecyclerView = (MyRecyclerView) findViewById(R.id.rv_job_message_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerAdapter = new MyRecyclerViewAdapter(this, new NoticeJobAdapter(this, mJobNoticeList));
        myRecyclerView.setAdapter(mRecyclerAdapter);
        super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
        super.setUrlApi(ApiConf.JOB_NOTICE_LIST);
        // Called last, after the views and the API URL have been handed to the base class.
        init();
    }


    /**
     * Position-by-position merge: rows whose key differs are replaced, extra new rows are
     * appended, and surplus old rows are removed from the end. Old keys A, B with new key A give a
     * single removal at position 1.
     */
    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        JobNoticeRet noticetRet = gson.fromJson(jsonData, JobNoticeRet.class);
        List<JobNotice> newNoticeList = noticetRet.getNoticeList();
        for (int i = 0; i < newNoticeList.size(); i++) {
            JobNotice newNotice = newNoticeList.get(i);
            if (i < mJobNoticeList.size()) {
                JobNotice oldNotice = mJobNoticeList.get(i);
                if (!oldNotice.getKey().equals(newNotice.getKey())) {
                    mJobNoticeList.set(i, newNotice);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mJobNoticeList.add(i, newNotice);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // Taken after the loop, so it exceeds newSize only when the old list was longer.
        int oldSize = mJobNoticeList.size();
        int newSize = newNoticeList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                mJobNoticeList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    /**
     * Appends a page at the end. With 20 rows and 10 new ones, the insert is notified at positions
     * 20 to 29.
     */
    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        JobNoticeRet  noticetRet = gson.fromJson(jsonData, JobNoticeRet.class);
        List<JobNotice> noticeList = noticetRet.getNoticeList();
        int positionStart = mJobNoticeList.size();
        int itemCount = noticeList.size();
        for (int i = 0; i < itemCount; i++) {
            mJobNoticeList.add(noticeList.get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
