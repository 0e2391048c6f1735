/*
 * Shows visitors in a five-column grid, bound to the swipe layout through BaseListActivity
 * together with the visitor URL and a page size of 40. A reply passed to onDataReceived updates
 * the list in place and notifies only the rows that changed. onMoreDataReceived appends a reply's
 * visitors to the end. Both parse the whole reply before touching visitors, so a parse error
 * leaves the list and adapter unchanged.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorActivity extends BaseListActivity {
    private List<User> visitors = new ArrayList<User>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_visitor);
        MySwipeRefreshLayout swipeLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeLayout.setEmptyStr(getString(R.string.no_visitor));

        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_visitor_list);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HeaderFooterAdapter(this, new UserAdapter(this, visitors));
        recyclerView.setAdapter(adapter);
        super.bindViews(swipeLayout, recyclerView);
        super.setUrl("/user/visitor.php");
        super.setPageSize(40);
        // The layout manager, adapter, URL and page size are all set before reload starts loading.
        reload();
    }

    @Override
    public void onDataReceived(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray datas = jsonObject.getJSONArray("visitorList");

            List<User> newVisitors = new ArrayList<User>();
            int i;
            for (i = 0; i < datas.length(); i++) {
                User visitor = new User();
                visitor.parse((JSONObject) datas.get(i));
                newVisitors.add(visitor);
            } // end for

            User oldVisitor;
            User newVisitor;
            // Compares keys position by position: a different key replaces that row, and positions
            // past the old size are appended. For old keys A,B,C,D,E and new keys A,X,C, row 1 is
            // replaced and rows 4 and 3 are then removed below.
            for (i = 0; i < newVisitors.size(); i++) {
                newVisitor = newVisitors.get(i);
                if (i < visitors.size()) {
                    oldVisitor =  visitors.get(i);
                    if (!oldVisitor.getKey().equals(newVisitor.getKey())) {
                        visitors.set(i, newVisitor);
                        adapter.notifyItemChanged(i);
                    } // end if
                } else {
                    visitors.add(i, newVisitor);
                    adapter.notifyItemInserted(i);
                } // end if
            } // end for

            if (visitors.size() > newVisitors.size()) {
                // Removes from the end backwards so each index stays valid and each
                // notifyItemRemoved matches the list at that moment.
                for (i = visitors.size() - 1; i >= newVisitors.size(); i--) {
                    visitors.remove(i);
                    adapter.notifyItemRemoved(i);
                } // end for
            } // end if
        } catch (Exception e) {
            e.printStackTrace();
        } // end try
    }

    @Override
    public void onMoreDataReceived(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray datas = jsonObject.getJSONArray("visitorList");
            int firstIndex = visitors.size();
            int len = datas.length();
            List<User> moreVisitors = new ArrayList<User>();
            for (int i = 0; i < len; i++) {
                User visitor = new User();
                visitor.parse((JSONObject) datas.get(i));
                moreVisitors.add(visitor);
            } // end for
            visitors.addAll(moreVisitors);
            // firstIndex is the size before adding, so the inserted range starts right after the
            // existing rows; an empty reply notifies a range of zero.
            adapter.notifyItemRangeInserted(firstIndex, len);
        } catch (Exception e) {
            e.printStackTrace();
        } // end try
    }
}
