/*
 * Shows a scrolling list of job postings under a banner header, with a dial button and a share
 * popup. Page data reaches the list through the BaseListActivity callbacks: onDataReceived
 * reconciles the first page into ooList row by row, and onMoreDataReceived appends later pages.
 * ooList is shared by the list adapter and a local-broadcast receiver. When the detail screen adds
 * or cancels a sign-up, the receiver patches that one posting's order fields in place, so the list
 * stays current without a reload.
 */
package com.vallelin.work.activity.oo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.OO;
import com.vallelin.work.model.OOListRet;

import java.util.ArrayList;
import java.util.List;

public class OOActivity extends BaseListActivity {

    /**
     * Wraps the posting adapter with header support. Every adapter position used here is the list
     * index plus one, because the banner is added as the single header.
     */
    private HeaderFooterAdapter adapter;
    /**
     * Backing list shared with OOListAdapter. Each change made here is followed by the matching
     * notify call on adapter, so the RecyclerView stays in step.
     */
    private List<OO> ooList = new ArrayList<>();

    /**
     * Created on the first share tap, reused after that, and released in onDestroy.
     */
    private SharePopup shareDialog;

    /**
     * Patches the matching row in place when a posting's order is added or cancelled. When the
     * broadcast lacks the ids needed to find the row, it falls back to refresh().
     */
    private BroadcastReceiver orderChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String ooid = intent.getStringExtra("ooid");
            int orderid = intent.getIntExtra("orderid", 0);
            String oostatestr;
            int oostate;

            switch (intent.getAction()) {
                case "OO_ORDER_ADD":
                    oostatestr = intent.getStringExtra("oostatestr");
                    oostate = intent.getIntExtra("state", -1);
                    // A missing ooid, or a non-positive orderid or state, cannot identify or
                    // describe the row, so the whole list is refreshed instead. Example: an absent
                    // state extra defaults to -1 and takes this branch.
                    if (TextUtils.isEmpty(ooid) || orderid <= 0 || oostate <= 0) {
                        refresh();
                    } else {
                        // Only the first posting with a matching ooid is updated; if none matches,
                        // nothing changes.
                        for (int i = 0; i < ooList.size(); i++) {
                            if (TextUtils.equals(ooList.get(i).getOoid(), ooid)) {
                                ooList.get(i).setOrderid(orderid);
                                ooList.get(i).setOostate(oostate);
                                ooList.get(i).setOostatestr(oostatestr);
                                adapter.notifyItemChanged(i + 1);

                                break;
                            }
                        }
                    }

                    break;

                case "OO_ORDER_DEL":
                    // Deletes are matched by orderid, not ooid, because the cancel broadcast
                    // carries only the order id.
                    if (orderid <= 0) {
                        refresh();
                    } else {
                        for (int i = 0; i < ooList.size(); i++) {
                            if (ooList.get(i).getOrderid() == orderid) {
                                // -1, -1 and an empty string are the values for "no order", the
                                // same ones the detail screen sets after a cancel.
                                ooList.get(i).setOrderid(-1);
                                ooList.get(i).setOostate(-1);
                                ooList.get(i).setOostatestr("");
                                adapter.notifyItemChanged(i + 1);

                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oo);
        ((TextView) findViewById(R.id.title)).setText(this.getString(R.string.one_one));

        MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setEmptyStr(getString(R.string.oo_list_empty));

        MyRecyclerView recyclerList = (MyRecyclerView) findViewById(R.id.recycler_list);
        recyclerList.setLayoutManager(new LinearLayoutManager(this));

        OOListAdapter listAdapter = new OOListAdapter(this, ooList);
        adapter = new HeaderFooterAdapter(this, listAdapter);
        recyclerList.setAdapter(adapter);

        ((TextView) findViewById(R.id.contact)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                Uri data = Uri.parse("tel:" + "00000000000");
                intent.setData(data);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OOActivity.this.startActivity(intent);
            }
        });

        // The list views and the endpoint are handed to the base class before reload() below asks
        // for the first page.
        super.bindViews(swipeRefresh, recyclerList);

        super.setUrl("/oo/index.php");

        // add headerview for banner
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setImageResource(R.drawable.banner_oo);
        // This header takes adapter position 0, which is why every row index in this class is
        // offset by one.
        adapter.addHeaderView(imageView);

        ((IconTextView) findViewById(R.id.tv_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is nothing to share until at least one posting has loaded.
                if (ooList.size() == 0) {
                    return;
                }

                String webOOUrl = ApiUrls.webHost();
                String shareImage = ApiUrls.staticHost() + "/imgxcx/oo_share.jpg";

                if (shareDialog == null) {
                    shareDialog = new SharePopup(OOActivity.this, findViewById(R.id.tv_share),
                            webOOUrl, "示例兼职", "示例兼职，工资当日发放，快速安全", shareImage, shareImage, "/pages/oo/list/list");
                }

                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });

        reload();

        // register receiver
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("OO_ORDER_ADD");
        intentFilter.addAction("OO_ORDER_DEL");
        localBroadcastManager.registerReceiver(orderChangeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderChangeReceiver);
    }

    @Override
    public void onDataReceived(String response) {
        // Reconciles by position instead of clearing the list. Equal rows are left alone, changed
        // rows are replaced, extra rows are appended and surplus old rows are removed. Example: 5
        // old rows and 3 new ones update indices 0 to 2 where they differ, then remove indices 4
        // and 3.
        OOListRet listRet = new Gson().fromJson(response, OOListRet.class);
        List<OO> newList = listRet.getOoList();
        for (int i = 0; i < newList.size(); i++) {
            OO oo = newList.get(i);

            if (i < ooList.size()) {
                if (!ooList.get(i).equals(oo)) {
                    ooList.set(i, oo);
                    adapter.notifyItemChanged(i + 1);
                }
            } else {
                ooList.add(i, oo);
                adapter.notifyItemInserted(i + 1);
            }
        }

        int size = ooList.size();
        int newSize = newList.size();
        if (size > newSize) {
            // Removal runs from the end, so each index stays valid and each notifyItemRemoved
            // position (i + 1) still points at the row just removed.
            for (int i = size - 1; i >= newSize; i--) {
                ooList.remove(i);
                adapter.notifyItemRemoved(i + 1);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        OOListRet listRet = new Gson().fromJson(response, OOListRet.class);
        // Taken before addAll; the + 1 skips the header. Example: with 10 rows loaded and 10 more
        // received, adapter positions 11 to 20 are reported as inserted.
        int startIndex = ooList.size() + 1;
        int count = listRet.getOoList().size();
        ooList.addAll(listRet.getOoList());
        adapter.notifyItemRangeInserted(startIndex, count);
    }

}
