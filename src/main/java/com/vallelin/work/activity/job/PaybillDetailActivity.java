/*
 * Lists all pay bills for the job whose id arrives as the "jobid" extra, loaded from
 * paybill_detail.php through BaseListActivity with load-more off. onCreate wraps a PaybillAdapter
 * in a HeaderFooterAdapter, passes the views to bindViews, sets the url and params, then calls
 * reload. onDataReceived merges each reply into the list in place, so only rows that differ are
 * notified.
 */
package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.PaybillDetailRet;
import com.vallelin.work.model.PaybillList;

import java.util.ArrayList;
import java.util.List;

public class PaybillDetailActivity extends BaseListActivity {
    private HeaderFooterAdapter adapter;
    private List<PaybillList> paybillList = new ArrayList<PaybillList>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paybill_detail);

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView listView = (MyRecyclerView) findViewById(R.id.rv_list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        PaybillAdapter paybillAdapter = new PaybillAdapter(this, paybillList);
        adapter = new HeaderFooterAdapter(this, paybillAdapter);
        listView.setAdapter(adapter);
        bindViews(swipeRefreshLayout, listView);

        super.setUrl("/job/paybill_detail.php");
        super.setLoadMoreEnabled(false);
        // All bills come back in one reply, since load-more is disabled above.
        super.setParams("jobid=" + getIntent().getStringExtra("jobid"));
        reload();
    }

    @Override
    public void onDataReceived(String response) {
        // The merge overwrites positions where equals fails and appends positions past the old
        // end. For example, with 5 old rows and 3 new ones, rows 0 to 2 are compared and then rows
        // 4 and 3 are removed.
        List<PaybillList> tmpList = new Gson().fromJson(response,
                PaybillDetailRet.class).getPaybillLists();
        for (int i = 0; i < tmpList.size(); i++) {
            PaybillList item = tmpList.get(i);
            if (i < paybillList.size()) {
                if (!paybillList.get(i).equals(item)) {
                    paybillList.set(i, item);
                    adapter.notifyItemChanged(i);
                }
            } else {
                paybillList.add(i, item);
                adapter.notifyItemInserted(i);
            }
        }
        int oldCount = paybillList.size();
        int newCount = tmpList.size();
        if (oldCount > newCount) {
            // Rows are removed from the end down so that the indices still to be removed do not
            // shift.
            for (int i = oldCount - 1; i >= newCount; i--) {
                paybillList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }
}
