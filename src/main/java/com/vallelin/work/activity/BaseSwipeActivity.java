/*
 * Paged list screen that loads JSON from an API into a MyRecyclerView inside a
 * MySwipeRefreshLayout. init, refresh and loadMore each set mIsLoading, build a "start=" offset
 * query and queue a GET with code 0, 1 or 2. MyBaseHandler sends the reply to the matching
 * complete method, which clears mIsLoading, sets the layout state and passes the JSON to
 * initRecyclerView or addRecyclerView for subclasses to fill. setRefreshAndMore must run before
 * setRefreshFlag, init or any gesture, since they all use the two views it stores.
 */
package com.vallelin.work.activity;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.util.ActivityApiRequest;

import java.lang.ref.WeakReference;

public class BaseSwipeActivity extends BaseActivity {

    /**
     * Endpoint name handed to ApiConf.api; must be set before init.
     */
    protected String mUrlApi;
    protected boolean mIsLoading = false;
    protected ActivityApiRequest mActivityApiRequest = ActivityApiRequest.getInstance();
    /**
     * Extra query without a leading "&"; the offset is appended after it.
     */
    protected String mArg = "";
    /**
     * Page size: each loadMore moves the offset forward by this much.
     */
    protected int mNum = 10;
    protected boolean mRefreshFlag = true; // 有刷新
    protected boolean mLoadMoreFlag = true; // 有加载更多
    protected boolean isShowFooter = true; // 是否显示底部

    /**
     * Offset of the page last asked for; init and refresh reset it to 0.
     */
    private int mStart = 0;

    protected MyBaseHandler mBaseHandler = new MyBaseHandler(this);
    protected MySwipeRefreshLayout mSwipeRefreshLayout;
    protected MyRecyclerView mRecyclerView;

    protected void setRefreshAndMore(MySwipeRefreshLayout swipeRefreshLayout, MyRecyclerView recyclerView) {
        mSwipeRefreshLayout = swipeRefreshLayout;
        mRecyclerView = recyclerView;

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a request is out, a pull only stops the spinner, so these listeners never
                // queue a second request on top of the first.
                if (!mIsLoading) {
                    refresh();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mRecyclerView.setLoadMoreListener(new MyRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() { // 加载更多被触发
                // Also blocked while any request runs, so scrolling past the end queues one page
                // at a time.
                if (!mIsLoading && mLoadMoreFlag) {
                    loadMore();
                }
            }
        });
    }

    protected void setUrlApi(String urlApi) {
        mUrlApi = urlApi;
    }

    protected void setUrlArg(String arg) {
        mArg = arg;
    }

    protected void setNum(int num) {
        mNum = num;
    }

    protected void setRefreshFlag(boolean flag) {
        mRefreshFlag = flag;
        // Only disables; passing true later does not turn the layout back on.
        if (!mRefreshFlag) {
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    protected void setLoadMoreFlag(boolean flag) {
        mLoadMoreFlag = flag;
    }

    public void setIsShowFooter(boolean isShowFooter) {
        this.isShowFooter = isShowFooter;
    }

    public void init() {
        mIsLoading = true;
        mSwipeRefreshLayout.showLoading();
        mStart = 0;
        String arg;
        if (TextUtils.isEmpty(mArg)) {
            // With mArg "type=1" this gives "type=1&start=0"; with mArg empty, "start=0".
            arg = "start=" + mStart;
        } else {
            arg = mArg + "&start=" + mStart;
        }
        mActivityApiRequest.addGetRequestQueue(ApiConf.api(mUrlApi, arg), 0, mBaseHandler);
    }

    public void initComplete(String jsonData) {
        mIsLoading = false;

        // The reply string "error" marks failure; swiping is then enabled even with refresh off,
        // so the user can pull to retry.
        if (jsonData.equals("error")) {
            mSwipeRefreshLayout.showFail();
            if (!mRefreshFlag) {
                mSwipeRefreshLayout.setEnabled(true);
            }
        } else {
            mSwipeRefreshLayout.showContent();
            initRecyclerView(jsonData);

            // 若数据为空，显示提示页面
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            // showEmpty runs after showContent, so an adapter with zero items ends on the empty
            // page, while no adapter at all leaves content shown.
            if (adapter != null && adapter.getItemCount() == 0) {
                mSwipeRefreshLayout.showEmpty();
            }
        }
    }

    /**
     * Hook for subclasses; the base ignores the data.
     */
    public void initRecyclerView(String jsonData) {

    }

    public void refresh() {
        mIsLoading = true;
        mStart = 0;
        String arg;
        if (TextUtils.isEmpty(mArg)) {
            arg = "start=" + mStart;
        } else {
            arg = mArg + "&start=" + mStart;
        }
        mActivityApiRequest.addGetRequestQueue(ApiConf.api(mUrlApi, arg), 1, mBaseHandler);
    }

    public void refreshComplete(String jsonData) {
        mIsLoading = false;
        // Stops the pull spinner whatever the outcome.
        mSwipeRefreshLayout.setRefreshing(false);

        if (jsonData.equals("error")) {
            mSwipeRefreshLayout.showFail();
            if (!mRefreshFlag) {
                mSwipeRefreshLayout.setEnabled(true);
            }
        } else {
            mSwipeRefreshLayout.showContent();
            initRecyclerView(jsonData);

            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null && adapter.getItemCount() == 0) {
                mSwipeRefreshLayout.showEmpty();
            }
        }
    }

    public void loadMore() {
        mIsLoading = true;
        // With mNum 10, successive calls ask for start=10, 20, 30.
        mStart += mNum;
        String arg;
        if (TextUtils.isEmpty(mArg)) {
            arg = "start=" + mStart;
        } else {
            arg = mArg + "&start=" + mStart;
        }
        mActivityApiRequest.addGetRequestQueue(ApiConf.api(mUrlApi, arg), 2, mBaseHandler);
        if (isShowFooter) {
            // Needs a MyRecyclerViewAdapter; the footer is added after queuing and removed first
            // thing in loadMoreComplete.
            MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) mRecyclerView.getAdapter();
            adapter.addFooter();
        }
    }

    public void loadMoreComplete(String jsonData) {
        mIsLoading = false;
        if (isShowFooter) {
            MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) mRecyclerView.getAdapter();
            adapter.removeFooter();
        }

        if (jsonData.equals("error")) {
            // Rolls the offset back: if start=20 fails, mStart returns to 10 and the next loadMore
            // asks for 20 again.
            mStart -= mNum;
            mSwipeRefreshLayout.showFail();
        } else {
            mSwipeRefreshLayout.showContent();
            addRecyclerView(jsonData);
        }
    }

    public void addRecyclerView(String jsonData) {

    }


    protected static class MyBaseHandler extends Handler {
        /**
         * Weak, so a queued reply doesn't keep a finished activity reachable; once it is
         * collected, replies are dropped.
         */
        private final WeakReference<BaseSwipeActivity> mActivity;

        public MyBaseHandler(BaseSwipeActivity activity) {
            mActivity = new WeakReference<BaseSwipeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                // These codes are the ones init, refresh and loadMore pass to addGetRequestQueue,
                // and msg.obj must be the reply String.
                switch (msg.what) {
                    case 0: // init
                        mActivity.get().initComplete((String) msg.obj);
                        break;

                    case 1: // refresh
                        mActivity.get().refreshComplete((String) msg.obj);
                        break;

                    case 2: // loadMore
                        mActivity.get().loadMoreComplete((String) msg.obj);
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
