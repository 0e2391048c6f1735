/*
 * Lists nearby users found by a Baidu radar search around the stored position, adding profile and
 * latest-post data from the app's user-info API. A search runs through searchRequest, and the
 * radar reply arrives in onGetNearbyInfoList. The user ids from that reply go to a user-info
 * request whose answer reaches MyBaseHandler as message 0, and getDataComplete and then parseData
 * merge the rows into mNearbyList, which the adapter shows. Pull-to-refresh and load-more share
 * mCurPage, mTotalPage, mNearbyNum and mIsLoading, which decide which page is asked for and where
 * its rows go.
 */
package com.vallelin.work.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.radar.RadarNearbyInfo;
import com.baidu.mapapi.radar.RadarNearbyResult;
import com.baidu.mapapi.radar.RadarNearbySearchOption;
import com.baidu.mapapi.radar.RadarNearbySearchSortType;
import com.baidu.mapapi.radar.RadarSearchError;
import com.baidu.mapapi.radar.RadarSearchListener;
import com.baidu.mapapi.radar.RadarSearchManager;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.User;
import com.vallelin.work.model.UserInfoListRet;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.LocationHelper;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersonNearbyActivity extends BaseActivity implements RadarSearchListener {
    private RadarSearchManager mManager;
    /**
     * Search center, parsed once from the stored position and reused for every later page.
     */
    private LatLng point = null;
    private LocationClient mLocationClient;
    /**
     * Next page index to request. It is set from the radar reply and then advanced by parseData
     * after a page is merged.
     */
    private int mCurPage = 0;
    /**
     * Page count from the last radar reply; load-more runs only while mCurPage is below it.
     */
    private int mTotalPage = 0;
    protected boolean mIsLoading = false;
    /**
     * Rows of the current page only, each holding a uid and a distance. It is rebuilt for each
     * radar reply and then merged by parseData.
     */
    private ArrayList<HashMap<String, Object>> mSearchResultList = new ArrayList<>();
    /**
     * Rows shown on screen. The adapter holds this same list, so every change here is followed by
     * a notify call.
     */
    private ArrayList<HashMap<String, Object>> mNearbyList = new ArrayList<>();
    /**
     * Number of rows before the current page, which is the position where the current page's first
     * row goes.
     */
    private int mNearbyNum = 0;

    protected MyRecyclerView mRecyclerView;
    protected MySwipeRefreshLayout mRefreshLayout;
    private MyRecyclerViewAdapter mRecyclerAdapter;

    protected MyBaseHandler mHandler = new MyBaseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_nearby_person);

        // initView runs first and the search starts 200 ms later, so mRefreshLayout exists before
        // any search result or failure reaches getDataComplete.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initSearch();
            }
        }, 200);

        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The client is stopped when the screen is hidden and started again in onRestart if no
        // position has been stored yet.
        if (mLocationClient != null) {
            if (mLocationClient.isStarted()) {
                mLocationClient.stop();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mLocationClient != null && !mLocationClient.isStarted()
                && TextUtils.isEmpty(UserPrefs.getInstance(this, "job").getPosition())) {
            mLocationClient.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending initSearch and any queued API replies, so none of them reach a
        // destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        if (mManager != null) {
            mManager.removeNearbyInfoListener(this);
            mManager.destroy();
            mManager = null;
        }

        // Notifies local receivers registered for the RADAR action that this screen has been
        // destroyed.
        Intent intent = new Intent();
        intent.setAction("RADAR");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void initSearch() {
        mManager = RadarSearchManager.getInstance();
        // Automatic position upload is stopped; this screen only queries nearby users.
        mManager.stopUploadAuto();
        mManager.addNearbyInfoListener(this);

        // 自己的位置
        String loc = UserPrefs.getInstance(this, "job").getPosition();
        // With no stored position, locating starts so a position can be saved. The search below
        // still runs, and it shows the fail view if no position is stored yet.
        if (TextUtils.isEmpty(loc)) {
            mLocationClient  = new LocationClient(this);
            // Reply code 1 is not routed by MyBaseHandler, so the position upload reply is dropped.
            new LocationHelper().startLocating(mLocationClient, this, mHandler, 1);
        }

        searchRequest(mCurPage);
    }

    private void initView() {
        mRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mRefreshLayout.setEmptyStr(getString(R.string.person_nearby_empty));
        mRefreshLayout.showLoading();

        mRecyclerView = (MyRecyclerView) findViewById(R.id.person_nearby_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        PersonNearbyAdapter adapter = new PersonNearbyAdapter(this, mNearbyList);
        mRecyclerAdapter = new MyRecyclerViewAdapter(this, adapter);
        mRecyclerView.setAdapter(mRecyclerAdapter);

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 0 with offset 0, so the first page overwrites the
                // top rows and parseData trims the rest. It is ignored while a request is in
                // flight.
                if (!mIsLoading) {
                    mCurPage = 0;
                    mTotalPage = 0;
                    mNearbyNum = 0;
                    searchRequest(mCurPage);
                }
            }
        });

        mRecyclerView.setLoadMoreListener(new MyRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Asks for mCurPage, which parseData has already moved past the last merged page.
                // For example, with pageNum 3, pages 0, 1 and 2 load, then mCurPage is 3 and
                // loading stops.
                if (!mIsLoading && mCurPage < mTotalPage) {
                    searchRequest(mCurPage);
                }
            }
        });
    }

    @Override
    public void onGetNearbyInfoList(RadarNearbyResult radarNearbyResult, RadarSearchError error) {
        if (error == RadarSearchError.RADAR_NO_ERROR) {
            // pageIndex is the page just returned; parseData adds one after the merge, so the next
            // load-more asks for the following page.
            mCurPage = radarNearbyResult.pageIndex;
            mTotalPage = radarNearbyResult.pageNum;
            parseNearbyInfoList(radarNearbyResult.infoList);
        } else {
            // Zeroing both values turns off load-more until a later search succeeds.
            mCurPage = 0;
            mTotalPage = 0;
            getDataComplete("error");
        }
    }

    @Override
    public void onGetUploadState(RadarSearchError radarSearchError) {}

    @Override
    public void onGetClearInfoState(RadarSearchError radarSearchError) {}

    private void searchRequest(int pageIndex) {
        // Until a position is stored, each search reads it again and shows the fail view if none.
        if (point == null) {
            String loc = UserPrefs.getInstance(this, "job").getPosition();
            if (TextUtils.isEmpty(loc)) {
                getDataComplete("error");
                return;
            }
            // The stored string is longitude first, so "116.4,39.9" gives LatLng(39.9, 116.4). It
            // must hold two comma-separated numbers, or the split or parse throws.
            String[] arr = loc.split(",");
            point = new LatLng(Double.parseDouble(arr[1]), Double.parseDouble(arr[0]));
        }
        // Cleared at the end of a successful parseData or when a request fails.
        mIsLoading = true;
        // Each page holds up to 10 users within radius 100000 of the center, ordered from farthest
        // to nearest.
        RadarNearbySearchOption option = new RadarNearbySearchOption();
        option.centerPt(point);
        option.pageNum(pageIndex);
        option.radius(100000);
        option.sortType(RadarNearbySearchSortType.distance_from_far_to_near);
        option.pageCapacity(10);

        mManager.nearbyInfoRequest(option);
    }

    private void parseNearbyInfoList(List<RadarNearbyInfo> infoList) {
        mSearchResultList.clear();
        String uids = "";
        // Builds a comma-joined id list, so ids a, b and c give "a,b,c". It also keeps each id
        // with its distance, in page order, for the merge.
        for (RadarNearbyInfo info: infoList) {
            if (uids.length() > 0) {
                uids += ",";
            }
            uids += info.userID;

            HashMap<String, Object> map = new HashMap<>();
            map.put("distance", info.distance);
            map.put("uid", info.userID);
            mSearchResultList.add(map);
        }

        // Passes 0 as the reply code; MyBaseHandler sends code 0 messages, whose obj is the
        // response string, to getDataComplete.
        ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.USER_INFO_LIST, "uids=" + uids), 0, mHandler);
    }

    /**
     * Resets the refresh views and then branches. "error" shows the fail view; anything else is
     * merged as JSON, and the empty view is shown when the wrapped adapter reports no items.
     */
    private void getDataComplete(String result) {
        mRefreshLayout.setRefreshing(false);
        mRefreshLayout.removeStatusViews();
        if (result.equals("error")) {
            mIsLoading = false;
            mRefreshLayout.showFail();
        } else {
            mRefreshLayout.showContent();
            parseData(result);
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null && adapter.getItemCount() == 0) {
                mRefreshLayout.showEmpty();
            }
        }
    }

    /**
     * Merges one page into mNearbyList at offset mNearbyNum, placing result i at row mNearbyNum +
     * i. A row past the end is appended, and an existing row is replaced only when its uid or
     * distance differs, so unchanged rows are not redrawn.
     */
    private void parseData(String jsonData) {
        if (!jsonData.equals("error")) {
            Gson gson = new Gson();
            UserInfoListRet userInfoListRet = gson.fromJson(jsonData, UserInfoListRet.class);
            List<User> userInfoList = userInfoListRet.getUserInfoList();
            List<Post> postList = userInfoListRet.getPostList();

            for (int i = 0; i < mSearchResultList.size(); i++) {
                HashMap<String, Object> newMap = mSearchResultList.get(i);
                String newUid = (String) newMap.get("uid");
                int newDis = (Integer) newMap.get("distance");
                // Attaches the matching user and post to the page row. If several posts share the
                // uid, the last one in the list is kept.
                for (int j = 0; j < userInfoList.size(); j++) {
                    User user = userInfoList.get(j);
                    if (user.getUid().equals(newUid)) {
                        newMap.put("userInfo", user);
                    }
                }
                for (int k = 0; k < postList.size(); k++) {
                    Post post = postList.get(k);
                    if (post.getUid().equals(newUid)) {
                        newMap.put("post", post);
                    }
                }
                if (mNearbyNum + i >= mNearbyList.size()) {
                    mNearbyList.add(mNearbyNum + i, newMap);
                    mRecyclerAdapter.notifyItemInserted(mNearbyNum + i);
                } else {
                    HashMap<String, Object> oldMap = mNearbyList.get(mNearbyNum + i);
                    String oldUid = (String) oldMap.get("uid");
                    int oldDis = (Integer) oldMap.get("distance");
                    if (!newUid.equals(oldUid) || newDis != oldDis) {
                        mNearbyList.set(mNearbyNum + i, newMap);
                        mRecyclerAdapter.notifyItemChanged(mNearbyNum + i);
                    }
                }
            }

            // The tail can only shrink after a refresh has reset mNearbyNum to 0. For example,
            // with 25 rows shown, a 10-row first page keeps rows 0 to 9 and removes rows 24 down
            // to 10. Removal goes highest first, so each index given to notifyItemRemoved stays
            // valid.
            int oldSize = mNearbyList.size();
            int newSize = mSearchResultList.size() + mNearbyNum;
            if (oldSize > newSize) {
                for (int n = oldSize - 1; n >= newSize; n--) {
                    mNearbyList.remove(n);
                    mRecyclerAdapter.notifyItemRemoved(n);
                }
            }

            // This is both the next page to request and, through mNearbyNum, the offset where that
            // page will start.
            mCurPage = mCurPage + 1;
            mNearbyNum = mNearbyList.size();
            mIsLoading = false;
        }
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity alive. Only code 0 is handled.
     */
    protected static class MyBaseHandler extends Handler {
        private final WeakReference<PersonNearbyActivity> mActivity;

        public MyBaseHandler(PersonNearbyActivity activity) {
            mActivity = new WeakReference<PersonNearbyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    mActivity.get().getDataComplete((String) msg.obj);
                    break;
            }
        }
    }
}
