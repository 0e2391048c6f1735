/*
 * Shows the subsidy history as a paged list loaded by BaseListActivity from /user/fee_list.php, 15
 * rows per page. feeList is shared with FeeAdapter, which HeaderFooterAdapter wraps, so every
 * change here is followed by a notify call on the wrapper. onDataReceived merges a fresh first
 * page into the list position by position. onMoreDataReceived appends the next page.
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
import com.vallelin.work.model.Fee;
import com.vallelin.work.model.FeeListRet;

import java.util.ArrayList;
import java.util.List;

/**
 * 补贴历史
 */
public class FeeListActivity extends BaseListActivity {

    private HeaderFooterAdapter adapter;
    /**
     * The same list object FeeAdapter reads from; it must be changed in place, not reassigned, or
     * the adapter keeps showing the old list.
     */
    private List<Fee> feeList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        ((TextView)findViewById(R.id.title)).setText(getString(R.string.subsidy_record));

        MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout)findViewById(R.id.swiperefresh);
        refreshLayout.setEmptyStr(getString(R.string.subsidy_record_empty));


        MyRecyclerView recyclerView = (MyRecyclerView)findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HeaderFooterAdapter(this, new FeeAdapter(this, feeList));
        recyclerView.setAdapter(adapter);

        // The views, URL and page size are set on the base class before reload() starts the first
        // request.
        super.bindViews(refreshLayout, recyclerView);
        super.setUrl("/user/fee_list.php");
        // 设置每次加载的页面大小
        super.setPageSize(15);

        reload();
    }

    @Override
    public void onDataReceived(String str) {
        Gson gson = new Gson();
        FeeListRet json = gson.fromJson(str, FeeListRet.class);
        List<Fee> list = json.getFeeList();

        // Merges by position: an equal item is left alone, a different one replaces the old row,
        // and extra items are appended. Example: 5 old rows and 3 new rows where only index 1
        // differs gives one change at index 1, and then the trim below removes rows 4 and 3.
        for(int i = 0; i < list.size(); i++){
            Fee fee = list.get(i);
            if (i < feeList.size()) {
                if (!feeList.get(i).equals(fee)) {
                    feeList.set(i, fee);
                    adapter.notifyItemChanged(i);
                }
            } else {
                // Here i equals feeList.size(), so this appends.
                feeList.add(i, fee);
                adapter.notifyItemInserted(i);
            }
        }

        // Read after the merge loop, so oldSize is at least newSize; anything above newSize is
        // stale.
        int oldSize = feeList.size();
        int newSize = list.size();
        if (oldSize > newSize) {
            // Removes from the end backward so each index still points at the row being removed.
            for (int i = oldSize - 1; i >= newSize; i--) {
                feeList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String str) {
        Gson gson = new Gson();
        FeeListRet json = gson.fromJson(str, FeeListRet.class);
        List<Fee> newList = json.getFeeList();

        // Rows are appended after the current last row, so the inserted range starts at the old
        // size. Example: 15 rows plus a page of 15 notifies positions 15 to 29.
        int start = feeList.size();
        int insertNum = newList.size();

        feeList.addAll(newList);

        adapter.notifyItemRangeInserted(start, insertNum);
    }
}
