/*
 * Shows the coffer record list from /coffer/record.php, 20 rows per request. Every response is
 * parsed as CofferRecordRet and appended to recordList, which CofferRecordAdapter reads through a
 * HeaderFooterAdapter. A full load clears the list first, so a refresh replaces the rows and later
 * pages extend them.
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
import com.vallelin.work.model.CofferRecordDate;
import com.vallelin.work.model.CofferRecordRet;

import java.util.ArrayList;
import java.util.List;

public class RecordActivity extends BaseListActivity {
    /**
     * Shared by reference with CofferRecordAdapter, so it is cleared and filled in place rather
     * than replaced.
     */
    private List<CofferRecordDate> recordList;

    private HeaderFooterAdapter adapter;

    public RecordActivity() {
        this.recordList = new ArrayList<>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_record_detail);
        final MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setEmptyStr(this.getString(R.string.coffer_record_empty));
        final MyRecyclerView recyclerView = (MyRecyclerView) this.findViewById(R.id.rv_coffer_record_list);
        // Tells RecyclerView that item changes do not alter the view's own size, so it can skip
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new HeaderFooterAdapter(this, new CofferRecordAdapter(this, this.recordList));
        recyclerView.setAdapter(this.adapter);
        super.bindViews(mySwipeRefreshLayout, recyclerView);
        super.setUrl("/coffer/record.php");
        // Set before reload so the first request already uses 20 per page.
        super.setPageSize(20);
        this.reload();
    }

    @Override
    public void onDataReceived(final String response) {
        this.recordList.clear();
        this.onMoreDataReceived(response);
    }

    @Override
    public void onMoreDataReceived(final String response) {
        final CofferRecordRet cofferRecordRet = new Gson().fromJson(response, CofferRecordRet.class);
        this.recordList.addAll(cofferRecordRet.getRecordList());
        // A whole-list notify also covers the clear done in onDataReceived, since both paths end
        // here.
        this.adapter.notifyDataSetChanged();
    }
}
