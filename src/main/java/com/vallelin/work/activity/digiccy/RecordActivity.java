/*
 * Lists the user's balance records in pages of 15, fed by BaseListActivity. A full reload merges
 * the first page into the shared records list in place, so the adapter animates only the rows that
 * changed. Loading more appends a page to the end.
 */
package com.vallelin.work.activity.digiccy;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Digiccy;
import com.vallelin.work.model.DigiccyListRet;

import java.util.ArrayList;
import java.util.List;

public class RecordActivity extends BaseListActivity {

    private HeaderFooterAdapter recordAdapter;
    /**
     * This list is given to DigiccyAdapter and changed only in the two receive callbacks, each
     * followed by a notify on the wrapping adapter.
     */
    private List<Digiccy> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.digiccy_record2));

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.no_digiccy_record));

        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        DigiccyAdapter adapter = new DigiccyAdapter(this, records);
        recordAdapter = new HeaderFooterAdapter(this, adapter);
        myRecyclerView.setAdapter(recordAdapter);

        // Wires the refresh layout and list into the base class and sets the endpoint and page
        // size before reload starts the first request.
        super.bindViews(swipeRefreshLayout, myRecyclerView);
        super.setUrl("/user/digiccy.php");
        super.setPageSize(15);
        reload();
    }

    @Override
    public void onDataReceived(String content) {
        Digiccy digiccy;
        Gson gson = new Gson();
        DigiccyListRet ret = gson.fromJson(content, DigiccyListRet.class);
        List<Digiccy> list = ret.getDigiccyList();
        for (int i = 0; i < list.size(); i++) {
            digiccy = list.get(i);
            if (i < records.size()) {
                if (!records.get(i).equals(digiccy)) {
                    records.set(i, digiccy);
                    recordAdapter.notifyItemChanged(i);
                }
            } else {
                records.add(i, digiccy);
                recordAdapter.notifyItemInserted(i);
            }
        }

        int size = records.size();
        int size2 = list.size();
        if (size > size2) {
            // Removing from the end keeps the lower indices valid while the notifications are
            // sent.
            for (int i = size - 1; i >= size2; i--) {
                records.remove(i);
                recordAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String content) {
        Gson gson = new Gson();
        DigiccyListRet ret = gson.fromJson(content, DigiccyListRet.class);
        List<Digiccy> list = ret.getDigiccyList();
        int size1 = records.size();
        int size2 = list.size();
        records.addAll(list);
        recordAdapter.notifyItemRangeInserted(size1, size2);
    }
}
