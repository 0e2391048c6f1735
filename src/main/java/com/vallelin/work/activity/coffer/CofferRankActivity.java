/*
 * Shows a ranking list fetched from /coffer/coffer_rank.php, with loading more pages turned off.
 * onCreate wires the refresh layout and recycler view into the base list class, then calls reload.
 * Each response reaches onDataReceived, which reconciles rankList in place. Because RankAdapter
 * reads that same list, only rows that actually changed are redrawn.
 */
package com.vallelin.work.activity.coffer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Rank;
import com.vallelin.work.model.RankListRet;

import java.util.ArrayList;
import java.util.List;

public class CofferRankActivity extends BaseListActivity {
    /**
     * Shared by reference with RankAdapter, so every change to this list must be followed by the
     * matching adapter notify call.
     */
    private List<Rank> rankList;
    private RankAdapter rankAdapter;

    public CofferRankActivity() {
        this.rankList = new ArrayList<Rank>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_coffer_rank);
        final MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setEmptyStr(this.getString(R.string.coffer_rank_empty));
        final MyRecyclerView recyclerView = (MyRecyclerView) this.findViewById(R.id.rank_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.rankAdapter = new RankAdapter(this.rankList, this);
        recyclerView.setAdapter(this.rankAdapter);
        super.bindViews(mySwipeRefreshLayout, recyclerView);
        super.setUrl("/coffer/coffer_rank.php");
        super.setLoadMoreEnabled(false);
        this.reload();
    }

    @Override
    public void onDataReceived(final String response) {
        // Reconciles by position: a row is replaced only when its key differs, new positions are
        // appended, and surplus old rows are dropped below. Example: old keys [a,b,c,d] and new
        // keys [a,x,c] set position 1, leave 0 and 2 untouched, then remove 3.
        final List<Rank> rankList = new Gson().fromJson(response, RankListRet.class).getRankList();
        for (int i = 0; i < rankList.size(); ++i) {
            final Rank rank = rankList.get(i);
            if (i < this.rankList.size()) {
                if (!TextUtils.equals(this.rankList.get(i).getKey(), rank.getKey())) {
                    this.rankList.set(i, rank);
                    this.rankAdapter.notifyItemChanged(i);
                }
            } else {
                this.rankList.add(i, rank);
                this.rankAdapter.notifyItemInserted(i);
            }
        }
        final int size = this.rankList.size();
        final int size2 = rankList.size();
        if (size > size2) {
            // Removing from the end keeps the indexes of the rows still to be removed valid, so
            // each notifyItemRemoved position matches the list.
            for (int j = size - 1; j >= size2; --j) {
                this.rankList.remove(j);
                this.rankAdapter.notifyItemRemoved(j);
            }
        }
    }
}
