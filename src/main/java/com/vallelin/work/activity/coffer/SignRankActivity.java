/*
 * Sign-in ranking screen: a single, non-paged list of up to 20 entries loaded from the sign rank
 * endpoint through BaseListActivity. SignRankAdapter is wrapped in HeaderFooterAdapter, and the
 * list shares one backing list with that adapter. Each reply is parsed with Gson and merged into
 * that list by position and key, so only rows that changed are redrawn.
 */
package com.vallelin.work.activity.coffer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.SignRank;
import com.vallelin.work.model.SignRankRet;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到达人
 */
public class SignRankActivity extends BaseListActivity {

    /**
     * Shared with SignRankAdapter and changed only here, each change followed by a notify on the
     * wrapping adapter.
     */
    private List<SignRank> signRanks = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_master);

        MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView swipeTarget = (MyRecyclerView) findViewById(R.id.sign_rank_list);

        //设置列表
        swipeTarget.setLayoutManager(new LinearLayoutManager(this));
        SignRankAdapter signRankAdapter = new SignRankAdapter(this, signRanks);
        // Notifications go to the wrapper, since it is the adapter the RecyclerView is attached
        // to.
        adapter = new HeaderFooterAdapter(this, signRankAdapter);
        swipeTarget.setAdapter(adapter);
        super.bindViews(swipeRefresh, swipeTarget);

        super.setUrl("/coffer/sign_rank_list.php");
        super.setLoadMoreEnabled(false);
        super.setPageSize(20);

        // Starts the first load; the reply arrives in onDataReceived.
        reload();
    }

    @Override
    public void onDataReceived(String data) {
        // Json to Gson
        Gson gson = new Gson();
        SignRankRet signRankRet = gson.fromJson(data, SignRankRet.class);
        List<SignRank> tempSignInfos = signRankRet.getSignRankList();
        // Merge by position: equal keys keep the row, a different key replaces it, and extra items
        // are appended. Old keys a,b,c,d merged with new a,x,c give one change at index 1. The
        // trailing d is removed below.
        for (int i = 0; i < tempSignInfos.size(); i++) {
            SignRank signRank = tempSignInfos.get(i);
            if (i < signRanks.size()) {
                if (!signRanks.get(i).getKey().equals(signRank.getKey())) {
                    signRanks.set(i, signRank);
                    adapter.notifyItemChanged(i);
                }
            } else {
                signRanks.add(i, signRank);
                adapter.notifyItemInserted(i);
            }
        }

        int size1 = signRanks.size();
        int size2 = tempSignInfos.size();
        if (size1 > size2) {
            // Removal runs from the end backwards, so each index stays valid and matches the
            // notify call.
            for (int i = size1 - 1; i >= size2; i--) {
                signRanks.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        // Json to Gson
        Gson gson = new Gson();
        SignRankRet signRankRet = gson.fromJson(data, SignRankRet.class);
        // Position where the appended page starts, taken before adding, for the range-insert
        // notice.
        int size = signRanks.size();
        int appendSize = signRankRet.getSignRankList().size();

        for (int i = 0; i < appendSize; i++) {
            signRanks.add(signRankRet.getSignRankList().get(i));
        }

        adapter.notifyItemRangeInserted(size, appendSize);
    }
}
