/*
 * Shows a paged list of WeChat recommendations loaded from "/user/wx_recommend.php" in a linear
 * RecyclerView, with the row adapter wrapped in a HeaderFooterAdapter. onCreate hands the refresh
 * layout and list to BaseListActivity, sets the URL and a page size of 20, then calls reload.
 * Replies arrive as JSON in onDataReceived, which merges a fresh first page into the shared
 * recommends list, and in onMoreDataReceived, which appends a further page. Both change that list
 * in place and then notify the wrapping adapter.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.WxRecommend;
import com.vallelin.work.model.WxRecommendListRet;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信推荐
 *
 */
public class MyWxRecommendActivity extends BaseListActivity {
    /**
     * Backing list shared with WxRecommendAdapter; it is only changed in place, so the row adapter
     * sees every edit without being rebuilt.
     */
    private List<WxRecommend> recommends = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);
        final TextView title = ((TextView) findViewById(R.id.title));
        title.setText(getString(R.string.my_qrcode_scan));

        final MySwipeRefreshLayout layout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        layout.setEmptyStr(getString(R.string.recommend_wx_list_empty));

        MyRecyclerView view = (MyRecyclerView) findViewById(R.id.recycler_list);
        WxRecommendAdapter recommendAdapter = new WxRecommendAdapter(this, recommends);
        view.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HeaderFooterAdapter(this, recommendAdapter);
        view.setAdapter(adapter);

        super.bindViews(layout, view);

        super.setUrl("/user/wx_recommend.php");
        super.setPageSize(20);
        reload();
    }

    @Override
    public void onDataReceived(String data) {
        Gson gson = new Gson();
        WxRecommendListRet ret = gson.fromJson(data, WxRecommendListRet.class);

        List<WxRecommend> list = ret.getRecommendList();
        for (int i = 0; i < list.size(); i++) {
            WxRecommend recommend = list.get(i);
            if (i < recommends.size()) {
                WxRecommend oldRecommend = recommends.get(i);
                if (!oldRecommend.equals(recommend)) {
                    recommends.set(i, recommend);
                    adapter.notifyItemChanged(i);
                }
            } else {
                recommends.add(i, recommend);
                adapter.notifyItemInserted(i);
            }
        }
        int oldSize = recommends.size();
        int newSize = list.size();
        if (oldSize > newSize) {
            // Removes from the end so each index is still valid and each notifyItemRemoved matches
            // the current position.
            for (int i = oldSize - 1; i >= newSize; i--) {
                recommends.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        Gson gson = new Gson();
        WxRecommendListRet ret = gson.fromJson(data, WxRecommendListRet.class);

        int oldSize = recommends.size();
        int length = ret.getRecommendList().size();
        recommends.addAll(ret.getRecommendList());

        adapter.notifyItemRangeInserted(oldSize, length);
    }
}
