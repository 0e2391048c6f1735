/*
 * Shows the forum notice list in a swipe-refresh screen. BaseSwipeActivity is given the layout,
 * the list view and ApiConf.FORUM_NOTICE_LIST, and init() starts the first load. The base class
 * hands JSON to the two overrides. Both parse it with Gson into FourmNoticeRet and edit
 * mPostNoticeList, which NoticeForumAdapter renders through the MyRecyclerViewAdapter wrapper.
 * initRecyclerView reconciles the list with a fresh first page, and addRecyclerView appends a
 * further page. All change notifications go to the wrapper.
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
import com.vallelin.work.model.FourmNotice;
import com.vallelin.work.model.FourmNoticeRet;

import java.util.ArrayList;
import java.util.List;

public class NoticeForumActivity extends BaseSwipeActivity {

    /**
     * Shared with NoticeForumAdapter, so it must be changed only together with the matching notify
     * call on mRecyclerAdapter.
     */
    private List<FourmNotice> mPostNoticeList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum_notice);

        MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        myRefreshLayout.setEmptyStr(getString(R.string.forum_notice_empty));

        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.rv_post_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerAdapter = new MyRecyclerViewAdapter(this, new NoticeForumAdapter(this, mPostNoticeList));
        myRecyclerView.setAdapter(mRecyclerAdapter);

        // 设置SwipeRefreshLayout(子)
        super.setRefreshAndMore(myRefreshLayout, myRecyclerView);

        super.setUrlApi(ApiConf.FORUM_NOTICE_LIST);

        // 刷新
        init();
    }

    @Override
    public void initRecyclerView(String jsonData) {

        Gson gson = new Gson();
        FourmNoticeRet fourmNoticeRet = gson.fromJson(jsonData, FourmNoticeRet.class);

        List<FourmNotice> FourmNoticeList = fourmNoticeRet.getNoticeList();
        // Matches positions one by one by key. A different key replaces the old item and a
        // matching key keeps it, even if its other fields changed. Positions past the old end are
        // appended, which is why add(i, …) is always at the current size.
        for (int i=0; i<FourmNoticeList.size(); i++) {
            FourmNotice newFourmNotice = FourmNoticeList.get(i);
            if (i<mPostNoticeList.size()) {
                FourmNotice oldFourmNotice = mPostNoticeList.get(i);
                if (!oldFourmNotice.getKey().equals(newFourmNotice.getKey())) {
                    mPostNoticeList.set(i, newFourmNotice);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mPostNoticeList.add(i, newFourmNotice);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        // 如果有被删除的数据
        int oldSize = mPostNoticeList.size();
        int newSize = FourmNoticeList.size();
        if (oldSize > newSize) {
            for (int j=oldSize-1; j>=newSize; j--) {
                mPostNoticeList.remove(j);
                mRecyclerAdapter.notifyItemRemoved(j);
            }
        }

    }

    @Override
    public void addRecyclerView(String jsonData) {

        Gson gson = new Gson();
        FourmNoticeRet fourmNoticeRet = gson.fromJson(jsonData, FourmNoticeRet.class);

        // Captured before the adds, so the range notification starts at the first appended item.
        // An empty page notifies zero items.
        int positionStart = mPostNoticeList.size();
        int itemCount = fourmNoticeRet.getNoticeList().size();
        for (int i=0; i<itemCount; i++) {
            mPostNoticeList.add(fourmNoticeRet.getNoticeList().get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }

}
