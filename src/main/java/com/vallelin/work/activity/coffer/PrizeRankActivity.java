/*
 * Shows a paged prize ranking from /coffer/prize_rank_list.php. A full load reconciles
 * prizeRankList against the new page by key, so only changed rows redraw. A further page is
 * appended and announced with a single range insert. The list is shared with PrizeRankAdapter
 * through a HeaderFooterAdapter, so each change to it is paired with a notify call.
 */
package com.vallelin.work.activity.coffer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.PrizeRank;
import com.vallelin.work.model.PrizeRankRet;

import java.util.ArrayList;
import java.util.List;

public class PrizeRankActivity extends BaseListActivity {
    private List<PrizeRank> prizeRankList = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_prize_rank);
        final MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setEmptyStr(this.getString(R.string.prize_rank_empty));
        final MyRecyclerView recyclerView = (MyRecyclerView) this.findViewById(R.id.prize_rank_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new HeaderFooterAdapter(this, new PrizeRankAdapter(this, this.prizeRankList));
        recyclerView.setAdapter(this.adapter);
        super.bindViews(mySwipeRefreshLayout, recyclerView);
        super.setUrl("/coffer/prize_rank_list.php");
        this.reload();
    }

    @Override
    public void onDataReceived(final String response) {
        // At each position, a row is kept when the keys match and replaced when they differ; new
        // rows past the old end are appended. Rows beyond the new length are removed below.
        // Example: old size 5 and new size 3 keep or replace positions 0 to 2, then remove 4 and
        // then 3.
        final List<PrizeRank> prizeRankList = new Gson().fromJson(response, PrizeRankRet.class).getPrizeRankList();
        for (int i = 0; i < prizeRankList.size(); ++i) {
            final PrizeRank prizeRank = prizeRankList.get(i);
            if (i < this.prizeRankList.size()) {
                if (!TextUtils.equals(this.prizeRankList.get(i).getKey(), prizeRank.getKey())) {
                    this.prizeRankList.set(i, prizeRank);
                    this.adapter.notifyItemChanged(i);
                }
            } else {
                this.prizeRankList.add(i, prizeRank);
                this.adapter.notifyItemInserted(i);
            }
        }
        final int size = this.prizeRankList.size();
        final int size2 = prizeRankList.size();
        if (size > size2) {
            // Walking down from the end keeps the positions of the rows still to be removed valid.
            for (int j = size - 1; j >= size2; --j) {
                this.prizeRankList.remove(j);
                this.adapter.notifyItemRemoved(j);
            }
        }
    }

    @Override
    public void onMoreDataReceived(final String response) {
        final PrizeRankRet prizeRankRet = new Gson().fromJson(response, PrizeRankRet.class);
        // The old size is the first inserted position: with 20 rows and a page of 10, positions 20
        // to 29 are announced.
        final int size = this.prizeRankList.size();
        for (int size2 = prizeRankRet.getPrizeRankList().size(), i = 0; i < size2; ++i) {
            this.prizeRankList.add(prizeRankRet.getPrizeRankList().get(i));
        }
        this.adapter.notifyItemRangeInserted(size, prizeRankRet.getPrizeRankList().size());
    }
}
