/*
 * Fragment counterpart of the paged list. reload, refresh and loadMore share offset, pageSize and
 * the loading flag and send their queries through RequestManager with what 0, 1 and 2, and
 * ListFragmentHandler routes each reply to its handler. Failed replies show the fail page, or the
 * content under emptyOnError, and re-enable swipe. A reload that overtakes a load more makes
 * handleLoadMoreResult drop the older reply. onDataReceived scrolls back to the top after every
 * first page, so bindViews and setUrl must come before the first reload.
 */
package com.vallelin.work.activity;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class BaseListFragment extends BaseFragment {
    protected MySwipeRefreshLayout swipeRefresh;
    protected MyRecyclerView recyclerView;                        // 列表
    protected String url;                                         // 接口URL
    /**
     * Set when any request leaves and cleared on each path of the matching handler; refresh,
     * loadMore and both listeners respect it, reload ignores it.
     */
    protected boolean loading = false;                            // 是否正在加载中
    protected RequestManager http = RequestManager.getInstance(); // 网络请求管理器

    /**
     * Prefix placed before start and num; the public setParams lets other code change the filter
     * before the next request.
     */
    protected String params = "";                                // 请求参数
    protected boolean refreshEnabled = true;                     // 是否可以下拉刷新
    protected boolean loadMoreEnabled = true;                    // 是否可以上拉加载更多
    protected int offset = 0;                                     // 分页开始索引
    protected int pageSize = 10;                                 // 分页大小
    /**
     * Updated only by replies whose total is positive; while it is 0, loadMore has no end bound.
     */
    protected int total = 0;                                     // 总记录数
    protected boolean emptyOnError = false;                       // 请求出错时是否显示内容而不显示失败页
    private boolean loadMorePending = false;                       // 是否有加载更多请求未返回
    /**
     * Count of load more replies still to be thrown away; reload increments it and
     * handleLoadMoreResult decrements it.
     */
    private int staleLoadMoreResults = 0;                          // 需丢弃的加载更多结果数
    /**
     * Built in a field initializer, so it uses the looper of the thread that constructs the
     * fragment; the same instance receives every list reply.
     */
    protected ListFragmentHandler handler = new ListFragmentHandler(
            this);

    /**
     * Must run before reload, refresh or loadMore, which use both views without checking them.
     */
    protected void bindViews(MySwipeRefreshLayout swipeRefresh,
                             MyRecyclerView recyclerView) {
        this.swipeRefresh = swipeRefresh;
        this.recyclerView = recyclerView;

        swipeRefresh
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    // 正在加载中的时候下拉刷新将无效
                    @Override
                    public void onRefresh() {
                        // When a request is already out, the gesture is ended at once with
                        // setRefreshing(false), so the spinner does not wait on a request it did
                        // not start.
                        if (!loading) {
                            refresh();
                        } else {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });

        recyclerView
                .setLoadMoreListener(new MyRecyclerView.OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        if (loading || !loadMoreEnabled) {
                            return;
                        }

                        loadMore();
                    }

                });
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    protected void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getParams() {
        return params;
    }

    /**
     * 强制重新加载列表
     */
    public void reload() {
        // Does not check loading, so a reload can overlap a pending refresh or load more. A
        // pending load more's result is then dropped.
        if (loadMorePending) {
            // Example: a load more for start=20 is pending; after this block the footer is gone,
            // the counter is 1 and offset becomes 0, so the start=20 reply is dropped.
            loadMorePending = false;
            staleLoadMoreResults++;
            HeaderFooterAdapter adapter = (HeaderFooterAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.removeFooter();
            }
        }
        loading = true;
        swipeRefresh.showLoading();

        offset = 0;

        String query;

        if (TextUtils.isEmpty(params)) {
            query = "start=" + offset + "&num=" + pageSize;
        } else {
            // With params "k=v", offset 0 and pageSize 20 the query is "k=v&start=0&num=20".
            query = params + "&start=" + offset + "&num=" + pageSize;
        }

        http.get(ApiUrls.buildApiUrl(url, query),
                0, handler);
    }

    /**
     * Handles what 0. On each failure path the fail page, or the content under emptyOnError,
     * replaces the loading state. The swipe gesture is turned on even when refreshEnabled is
     * false, which lets the user retry by pulling.
     */
    public void handleReloadResult(String result) {

        if (TextUtils.equals(result, "error")) {
            if (!emptyOnError) {
                swipeRefresh.showFail();
            } else {
                swipeRefresh.showContent();
            }

            if (!refreshEnabled) {
                swipeRefresh.setEnabled(true);
            }
        } else {

            try {
                JSONObject json = new JSONObject(result);
                // A missing "ret" counts as failure, and so does a parse exception.
                if (!json.has("ret")) {
                    if (!emptyOnError) {
                        swipeRefresh.showFail();
                    } else {
                        swipeRefresh.showContent();
                    }

                    if (!refreshEnabled) {
                        swipeRefresh.setEnabled(true);
                    }
                    loading = false;
                    return;
                }
                // optInt gives 0 when total is absent or not a number; such replies leave total
                // unchanged.
                if (json.optInt("total") > 0)
                    setTotal(json.optInt("total"));
            } catch (Exception e) {
                e.printStackTrace();
                if (!emptyOnError) {
                    swipeRefresh.showFail();
                } else {
                    swipeRefresh.showContent();
                }

                if (!refreshEnabled) {
                    swipeRefresh.setEnabled(true);
                }
                loading = false;
                return;
            }

            swipeRefresh.showContent();

            onDataReceived(result);

            // Checked after onDataReceived, where the subclass fills the adapter; an item count of
            // 0 switches to the empty state.
            RecyclerView.Adapter footerAdapter = recyclerView.getAdapter();
            if (footerAdapter != null && footerAdapter.getItemCount() == 0) {
                swipeRefresh.showEmpty();
            }
        }

        loading = false;
    }

    /**
     * 刷新列表
     */
    public void refresh() {
        if (loading) {
            return;
        }

        loading = true;

        offset = 0;

        String query;

        if (TextUtils.isEmpty(params)) {
            query = "start=" + offset + "&num=" + pageSize;
        } else {
            query = params + "&start=" + offset + "&num=" + pageSize;
        }

        http.get(ApiUrls.buildApiUrl(url, query),
                1, handler);
    }

    /**
     * Handles what 1 with the same outcomes as handleReloadResult, except that the pull spinner is
     * stopped first, on every path.
     */
    public void handleRefreshResult(String result) {

        swipeRefresh.setRefreshing(false);

        if (TextUtils.equals(result, "error")) {
            if (!emptyOnError) {
                swipeRefresh.showFail();
            } else {
                swipeRefresh.showContent();
            }

            if (!refreshEnabled) {
                swipeRefresh.setEnabled(true);
            }
        } else {
            try {
                JSONObject json = new JSONObject(result);
                if (!json.has("ret")) {
                    if (!emptyOnError) {
                        swipeRefresh.showFail();
                    } else {
                        swipeRefresh.showContent();
                    }

                    if (!refreshEnabled) {
                        swipeRefresh.setEnabled(true);
                    }

                    loading = false;
                    return;
                }
                if (json.optInt("total") > 0)
                    setTotal(json.optInt("total"));
            } catch (Exception e) {
                e.printStackTrace();
                if (!emptyOnError) {
                    swipeRefresh.showFail();
                } else {
                    swipeRefresh.showContent();
                }

                if (!refreshEnabled) {
                    swipeRefresh.setEnabled(true);
                }

                loading = false;
                return;
            }

            swipeRefresh.showContent();

            onDataReceived(result);

            RecyclerView.Adapter footerAdapter = recyclerView.getAdapter();
            if (footerAdapter != null && footerAdapter.getItemCount() == 0) {
                swipeRefresh.showEmpty();
            }
        }

        loading = false;
    }

    /**
     * 加载更多
     */
    public void loadMore() {
        if (loading) {
            return;
        }

        // End check: with total 35 and pageSize 10, offset 20 passes (30 ≤ 35) and requests
        // start=30; at offset 30, 40 > 35 stops. A total of 0 means unknown and never stops.
        if (total > 0 && (offset + pageSize) > total) {
            return;
        }

        loading = true;
        loadMorePending = true;

        // Moved forward before the response and moved back if the request fails, so the next
        // call asks for the same page again.
        offset += pageSize;

        String query;

        if (TextUtils.isEmpty(params)) {
            query = "start=" + offset + "&num=" + pageSize;
        } else {
            query = params + "&start=" + offset + "&num=" + pageSize;
        }

        http.get(ApiUrls.buildApiUrl(url, query),
                2, handler);

        HeaderFooterAdapter adapter = (HeaderFooterAdapter) recyclerView
                .getAdapter();

        // The footer marks the pending page; handleLoadMoreResult or reload removes it.
        if (adapter != null) {
            adapter.addFooter();
        }
    }

    /**
     * Handles what 2. A stale reply is consumed before any state is touched, since
     * loadMorePending, the footer and loading now belong to the newer request. Other replies are
     * not parsed, so any text but "error" reaches onMoreDataReceived.
     */
    public void handleLoadMoreResult(String result) {
        if (staleLoadMoreResults > 0) {
            staleLoadMoreResults--;
            return;
        }
        loadMorePending = false;

        HeaderFooterAdapter adapter = (HeaderFooterAdapter) recyclerView
                .getAdapter();

        if (adapter != null) {
            adapter.removeFooter();
        }

        if (TextUtils.equals(result, "error")) {
            if (!emptyOnError) {
                swipeRefresh.showFail();
            } else {
                swipeRefresh.showContent();
            }
            offset -= pageSize;
        } else {
            swipeRefresh.showContent();

            onMoreDataReceived(result);
        }

        loading = false;
    }

    /**
     * Every first page from reload or refresh scrolls to the top; an override that keeps this
     * behaviour must call super.
     */
    public void onDataReceived(String result) {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Receives each further page's raw reply; empty here.
     */
    public void onMoreDataReceived(String result) {

    }

    /**
     * Holds the fragment weakly; once it is collected, queued replies are dropped. msg.obj is cast
     * to String without a check.
     */
    protected static class ListFragmentHandler extends Handler {
        private final WeakReference<BaseListFragment> fragment;

        public ListFragmentHandler(BaseListFragment fragment) {
            this.fragment = new WeakReference<BaseListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (fragment.get() == null)
                return;
            switch (msg.what) {
                case 0:
                    fragment.get().handleReloadResult((String) msg.obj);
                    break;
                case 1:
                    fragment.get().handleRefreshResult((String) msg.obj);
                    break;
                case 2:
                    fragment.get().handleLoadMoreResult((String) msg.obj);
                    break;
            }
        }
    }
}
