/*
 * Fragment counterpart of the paged list: init, refresh and loadMore build a "start=" offset query
 * and queue a GET with code 0, 1 or 2. MyBaseHandler routes the reply to initComplete,
 * refreshComplete or loadMoreComplete, which clear mIsLoading, set the layout state and pass the
 * JSON to initRecyclerView or addRecyclerView. mIsLoading stops the swipe and scroll listeners
 * from queuing a second request while one is out. With isSetHead on, failures keep the content
 * state instead of the fail page. The load-more footer is always used, so the adapter must be a
 * MyRecyclerViewAdapter.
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

public class BaseSwipeFragment extends BaseFragment {

    protected String mUrlApi;
    protected boolean mIsLoading = false;
    ActivityApiRequest mActivityApiRequest = ActivityApiRequest.getInstance();
    protected String mArg = "";
    /**
     * Page size: loadMore moves mStart forward by this much.
     */
    protected int mNum = 10;
    /**
     * Offset of the page last asked for; init and refresh reset it to 0.
     */
    private int mStart = 0;
    protected boolean mRefreshFlag = true; // 有刷新
    protected boolean mLoadMoreFlag = true; // 有加载更多
    /**
     * When true, a failed request leaves the content state shown rather than the fail page.
     */
    private boolean isSetHead = false; // 是否带着初始化数据

    protected MyBaseHandler mBaseHandler = new MyBaseHandler(this);
    protected MySwipeRefreshLayout mSwipeRefreshLayout;
    protected MyRecyclerView mRecyclerView;

    /**
     * Must run before setRefreshFlag, init or any gesture, which all use the two views stored
     * here.
     */
    protected void setRefreshAndMore(MySwipeRefreshLayout swipeRefreshLayout, MyRecyclerView recyclerView) {
        mSwipeRefreshLayout = swipeRefreshLayout;
        mRecyclerView = recyclerView;

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a request only stops the spinner.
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
        // Only disables; a later true does not turn the layout back on.
        if (!mRefreshFlag) {
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    protected void setLoadMoreFlag(boolean flag) {
        mLoadMoreFlag = flag;
    }

    /**
     * Setter for isSetHead, despite its query-style name.
     */
    protected void isSetHead(boolean set) {
        isSetHead = set;
    }

    public void init() {
        mIsLoading = true;
        mSwipeRefreshLayout.showLoading();
        mStart = 0;
        String arg;
        if (TextUtils.isEmpty(mArg)) {
            arg = "start=" + mStart;
        } else {
            // With mArg "type=1" this gives "type=1&start=0"; with mArg empty, "start=0".
            arg = mArg + "&start=" + mStart;
        }
        mActivityApiRequest.addGetRequestQueue(ApiConf.api(mUrlApi, arg), 0, mBaseHandler);
    }

    public void initComplete(String jsonData) {
        mIsLoading = false;

        // The reply string "error" marks failure; swiping is enabled again even with refresh off,
        // so the user can pull to retry.
        if (jsonData.equals("error")) {
            if (!isSetHead) {
                mSwipeRefreshLayout.showFail();
            } else {
                mSwipeRefreshLayout.showContent();
            }

            if (!mRefreshFlag) {
                mSwipeRefreshLayout.setEnabled(true);
            }
        } else {
            mSwipeRefreshLayout.showContent();
            initRecyclerView(jsonData);

            // 若数据为空，显示提示页面
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            // showEmpty runs after showContent, so a zero-item adapter ends on the empty page;
            // with no adapter, content stays shown.
            if (adapter != null && adapter.getItemCount() == 0) {
                mSwipeRefreshLayout.showEmpty();
            }
        }
    }

    public void initRecyclerView(String jsonData) {
        // Default goes back to the first row on every init and refresh; an override keeps this
        // only if it calls super.
        mRecyclerView.scrollToPosition(0);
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
            if (!isSetHead) {
                mSwipeRefreshLayout.showFail();
            } else {
                mSwipeRefreshLayout.showContent();
            }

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
        MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) mRecyclerView.getAdapter();
        // Unlike the activity version there is no footer switch; the cast fails unless the adapter
        // is a MyRecyclerViewAdapter.
        adapter.addFooter();
    }

    public void loadMoreComplete(String jsonData) {
        mIsLoading = false;
        MyRecyclerViewAdapter adapter = (MyRecyclerViewAdapter) mRecyclerView.getAdapter();
        adapter.removeFooter();

        if (jsonData.equals("error")) {
            // Rolls back so the same page is asked for next time: after start=20 fails, mStart is
            // 10 again and the retry requests 20.
            mStart -= mNum;
            if (!isSetHead) {
                mSwipeRefreshLayout.showFail();
            } else {
                mSwipeRefreshLayout.showContent();
            }
        } else {
            mSwipeRefreshLayout.showContent();
            addRecyclerView(jsonData);
        }
    }

    public void addRecyclerView(String jsonData) {

    }

    protected static class MyBaseHandler extends Handler {
        /**
         * Holds the fragment, despite the name; weak, so a pending reply doesn't keep a destroyed
         * fragment reachable, and once it is collected, replies are dropped.
         */
        private final WeakReference<BaseSwipeFragment> mActivity;

        public MyBaseHandler(BaseSwipeFragment fragment) {
            mActivity = new WeakReference<BaseSwipeFragment>(fragment);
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
