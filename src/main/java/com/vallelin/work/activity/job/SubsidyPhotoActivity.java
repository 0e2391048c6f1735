/*
 * Lists subsidy photos page by page, each request keyed by a date. The date field starts as today
 * and is sent as "date=" with every request. Each reply then replaces it with the date the reply
 * carries. refresh resets it to today, while loadMore sends the latest one. onDataReceived merges
 * a full reply into photoList, and onMoreDataReceived appends a page.
 */
package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.SubsidyPhoto;
import com.vallelin.work.model.SubsidyPhotoListRet;
import com.vallelin.work.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SubsidyPhotoActivity extends BaseListActivity {
    private HeaderFooterAdapter adapter;
    private List<SubsidyPhoto> photoList = new ArrayList<SubsidyPhoto>();

    private SharePopup sharePopup;
    /**
     * Value sent as the date parameter. It is overwritten by every reply, so it tracks the page
     * last received.
     */
    private String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_bgwhite);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.subsidy_photo));

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.returnfee_date_empty));
        MyRecyclerView listView = (MyRecyclerView) findViewById(R.id.recycler_list);
        listView.setLayoutManager(new LinearLayoutManager(this));

        SubsidyPhotoAdapter photoAdapter = new SubsidyPhotoAdapter(this, photoList);
        adapter = new HeaderFooterAdapter(this, photoAdapter);
        listView.setAdapter(adapter);
        bindViews(swipeRefreshLayout, listView);

        super.setUrl("/job/subsidy_photo.php");

        // Calendar.MONTH is zero-based, hence the +1 before formatting.
        Calendar c = Calendar.getInstance();
        date = DateTimeUtils.formatDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));

        super.setParams("date=" + date);
        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sharePopup != null) {
            sharePopup.dismiss();
            sharePopup = null;
        }
    }

    @Override
    public void onDataReceived(String response) {
        SubsidyPhotoListRet photoListRet = new Gson().fromJson(response, SubsidyPhotoListRet.class);
        // The date from the server replaces the local one, so the next loadMore continues from it.
        date = photoListRet.getDate();
        List<SubsidyPhoto> tmpList = photoListRet.getSubsidyPhotoList();
        for (int i = 0; i < tmpList.size(); i++) {
            SubsidyPhoto item = tmpList.get(i);
            if (i < photoList.size()) {
                // Rows are compared with SubsidyPhoto.equals; only those that differ are rebound.
                if (!photoList.get(i).equals(item)) {
                    photoList.set(i, item);
                    adapter.notifyItemChanged(i);
                }
            } else {
                photoList.add(i, item);
                adapter.notifyItemInserted(i);
            }
        }
        int oldCount = photoList.size();
        int newCount = tmpList.size();
        // Surplus rows are removed from the end down so the remaining indices stay valid.
        if (oldCount > newCount) {
            for (int i = oldCount - 1; i >= newCount; i--) {
                photoList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void refresh() {
        Calendar c = Calendar.getInstance();
        date = DateTimeUtils.formatDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        super.setParams("date=" + date);
        super.refresh();
    }

    @Override
    public void loadMore() {
        // Params must be set before super.loadMore so that the request carries the latest date.
        super.setParams("date=" + date);
        super.loadMore();
    }

    @Override
    public void onMoreDataReceived(String response) {
        SubsidyPhotoListRet photoListRet = new Gson().fromJson(response, SubsidyPhotoListRet.class);
        List<SubsidyPhoto> tmpList = photoListRet.getSubsidyPhotoList();
        // Updated here as well, so each further page follows from the one just appended.
        date = photoListRet.getDate();
        // start is taken before appending, so with 8 rows and 4 new photos the range notified is
        // (8, 4).
        int start = photoList.size();
        int itemCount = tmpList.size();
        for (int i = 0; i < itemCount; i++) {
            photoList.add(tmpList.get(i));
        }
        adapter.notifyItemRangeInserted(start, itemCount);
    }
}
