/*
 * Shows a list of stores under a fixed banner header, using the swipe-refresh base class
 * configured with the store-list API and with load-more turned off. Because the banner takes
 * adapter position 0, store i sits at adapter position i + 1 in every notify call.
 * initRecyclerView updates the existing list in place, adding, replacing and trimming entries.
 * addRecyclerView appends a page. The share icon builds a popup from the first store.
 */
package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.Store;
import com.vallelin.work.model.StoreListRet;

import java.util.ArrayList;
import java.util.List;

public class StoreActivity extends BaseSwipeActivity {

    private List<Store> mStoreList = new ArrayList<Store>();
    private MyRecyclerViewAdapter mAdapter;
    private SharePopup mSharePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        //----------- 顶部布局 ----------
        // 分享
        IconTextView shareIcon = (IconTextView) findViewById(R.id.tv_share);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing does nothing until at least one store has loaded.
                if (mStoreList.size() != 0) {
                    String shareUrl = ApiConf.M_DOMAIN() + "/store/list.php";
                    Store store = mStoreList.get(0);
                    String imgUrl;
                    // A numeric icon value above zero selects the store's own icon URL, otherwise
                    // the app logo is used. A non-numeric value makes parseInt throw.
                    if (Integer.parseInt(store.getIcon()) > 0) {
                        imgUrl = store.getIconurl();
                    } else {
                        imgUrl = ApiConf.STATIC_DOMAIN() + "/imgm/app_logo.png";
                    }
                    String title = getString(R.string.app_name) + "-" + getString(R.string.store);
                    String summary = mStoreList.get(0).getAddress();
                    // A new popup is made on each tap, and the field keeps only the latest so
                    // onDestroy can dismiss it.
                    mSharePopup = new SharePopup(StoreActivity.this, findViewById(R.id.tv_share), shareUrl, title, summary, imgUrl);
                    mSharePopup.show();
                }
            }
        });

        // 界面初始化
        MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mySwipeRefreshLayout.setEmptyStr(getString(R.string.store_list_empty));
        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.store_list);
        StoreAdapter storeAdapter = new StoreAdapter(this, mStoreList);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(StoreActivity.this));
        mAdapter = new MyRecyclerViewAdapter(StoreActivity.this, storeAdapter);
        myRecyclerView.setAdapter(mAdapter);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int screenWidth = dm.widthPixels;
        ImageView view = new ImageView(StoreActivity.this);
        view.setImageResource(R.drawable.banner_store);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // Banner is full screen width and 144dp high; at density 2 that is (int)(288 + 0.5) =
        // 288px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, (int) (144 * density + 0.5f));
        view.setLayoutParams(lp);
        // The header shifts every store row down by one adapter position.
        mAdapter.addHeader(view);

        super.setRefreshAndMore(mySwipeRefreshLayout, myRecyclerView);

        // 设置url
        super.setUrlApi(ApiConf.STORE_LIST);
        super.setLoadMoreFlag(false);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁分享框
        if (mSharePopup != null) {
            mSharePopup.dismiss();
            mSharePopup = null;
        }
    }

    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        StoreListRet storeListRet = gson.fromJson(jsonData, StoreListRet.class);
        // 更新局部
        List<Store> newStoreList = storeListRet.getStoreList();
        // Compares entries at the same index by key only. A store whose key matches but whose
        // other fields changed is not rebound.
        for (int i = 0; i < newStoreList.size(); ++i) {
            Store newStore = newStoreList.get(i);
            if (i < mStoreList.size()) {
                Store oldStore = mStoreList.get(i);
                if (!oldStore.getKey().equals(newStore.getKey())) {
                    mStoreList.set(i, newStore);
                    // Adds 1 to skip the banner header.
                    mAdapter.notifyItemChanged(i + 1);
                }
            } else {
                mStoreList.add(i, newStore);
                mAdapter.notifyItemInserted(i + 1);
            }
        }

        // 清除多余
        int oldSize = mStoreList.size();
        int newSize = newStoreList.size();
        if (oldSize > newSize) {
            // Removes from the end backwards so lower indices stay valid. With 5 old and 3 new
            // stores it removes index 4, then 3, notifying positions 5 and 4.
            for (int i = oldSize - 1; i >= newSize; --i) {
                mStoreList.remove(i);
                mAdapter.notifyItemRemoved(i + 1);
            }
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        StoreListRet storeListRet = gson.fromJson(jsonData, StoreListRet.class);
        // Appends after the current stores. With 10 stores and 5 new ones, positions 11 to 15 are
        // reported as inserted.
        int positionStart = mStoreList.size();
        int itemCount = storeListRet.getStoreList().size();
        for (int i = 0; i < itemCount; ++i) {
            mStoreList.add(storeListRet.getStoreList().get(i));
        }
        mAdapter.notifyItemRangeInserted(positionStart + 1, itemCount);
    }
}
