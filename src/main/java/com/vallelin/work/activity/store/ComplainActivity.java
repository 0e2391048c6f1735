/*
 * Shows a refreshable list of complaint staff that is loaded without paging. After the views, url
 * and disabled load-more are configured, reload starts the first load. onDataReceived parses each
 * response and merges the agent list into staffList position by position, so unchanged rows are
 * not rebound. Notifications go to the HeaderFooterAdapter that wraps the StaffAdapter.
 */
package com.vallelin.work.activity.store;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.AgentListRet;
import com.vallelin.work.model.Staff;

import java.util.ArrayList;
import java.util.List;

/**
 * Complaints: the staff who take complaints, from "/agent/complain_list.php", one row each
 * (StaffAdapter); tapping a number opens the dialer.
 */
public class ComplainActivity extends BaseListActivity {
    private HeaderFooterAdapter adapter;
    /**
     * The same list object is handed to StaffAdapter, so changes made here are what the rows show.
     */
    private List<Staff> staffList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.complain));

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.complain_list_empty));
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Change notifications in onDataReceived are sent to this wrapper, not to the inner
        // StaffAdapter.
        adapter = new HeaderFooterAdapter(this, new StaffAdapter(this, staffList));
        recyclerView.setAdapter(adapter);

        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/agent/complain_list.php");
        super.setLoadMoreEnabled(false);
        reload();
    }

    /**
     * Updates the rows in place by position, then removes surplus rows from the end.
     */
    @Override
    public void onDataReceived(String result) {
        AgentListRet ret = new Gson().fromJson(result, AgentListRet.class);
        // The response replaces the whole list; with load-more disabled, no later page is
        // appended.
        List<Staff> newList = ret.getAgentList();
        for (int i = 0; i < newList.size(); i++) {
            Staff staff = newList.get(i);
            if (i < staffList.size()) {
                // Relies on Staff.equals, so an equal entry keeps its row and is not notified.
                if (!staffList.get(i).equals(staff)) {
                    staffList.set(i, staff);
                    adapter.notifyItemChanged(i);
                }
            } else {
                staffList.add(i, staff);
                adapter.notifyItemInserted(i);
            }
        }
        // Measured after the loop, which only grows the list. With 5 old rows and 3 new ones, rows
        // 4 and then 3 are removed.
        int oldSize = staffList.size();
        int newSize = newList.size();
        if (oldSize > newSize) {
            // Removing from the end keeps the remaining indexes valid for each notifyItemRemoved.
            for (int i = oldSize - 1; i >= newSize; i--) {
                staffList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }
}
