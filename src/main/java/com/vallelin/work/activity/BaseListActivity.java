/*
 * Drives a paged list through three request kinds that share one offset and one loading flag:
 * reload and refresh restart at offset 0, and loadMore advances by pageSize. refresh and loadMore
 * refuse to start while any request is out. reload always starts, and it discards a pending load
 * more's reply by counting it in staleLoadMoreResults. Replies are checked for "ret" and "total",
 * switch the MySwipeRefreshLayout between content, fail, empty and loading states, and pass the
 * raw text to onDataReceived or onMoreDataReceived for the subclass to fill the adapter.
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

/**
 * Paged list screen. A subclass calls bindViews and setUrl, optionally setParams or setPageSize,
 * then reload(). Responses return through listHandler with what 0 for reload, 1 for refresh and 2 for
 * load more.
 */
public abstract class BaseListActivity extends BaseActivity {
    protected MySwipeRefreshLayout swipeRefresh;
    protected MyRecyclerView recyclerView;

    protected String url;                                                       // 接口URL
    /**
     * Set when any request is sent and cleared by the matching handler on every path; refresh,
     * loadMore and both listeners check it.
     */
    protected boolean loading = false;                                          // 是否正在加载中
    protected RequestManager http = RequestManager.getInstance();               // 网络请求管理器

    protected String params = "";                                               // 请求参数
    protected boolean refreshEnabled = true;                                    // 是否可以下拉刷新
    protected boolean loadMoreEnabled = true;                                   // 是否可以上拉加载更多
    /**
     * Start index of the most recently requested page; reload and refresh reset it to 0.
     */
    protected int offset = 0;                                                   // 分页开始索引
    protected int pageSize = 10;                                                // 分页大小
    /**
     * Only raised by a reply whose total is above 0; while it is 0, loadMore has no end bound.
     */
    protected int total = 0;                                                    // 总记录数
    private boolean emptyOnError = false;                                       // 请求出错时是否显示内容而不显示失败页
    /**
     * True from loadMore until its reply is handled or reload discards it.
     */
    private boolean loadMorePending = false;                                    // 是否有加载更多请求未返回
    /**
     * Each reload that overtakes a pending load more adds one; handleLoadMoreResult drops that
     * many replies before it handles one.
     */
    private int staleLoadMoreResults = 0;                                       // 需丢弃的加载更多结果数
    protected ListActivityHandler listHandler = new ListActivityHandler(
            this);

    /**
     * Call once before reload, refresh or loadMore, which use both views without null checks.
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
                        // Skips while any request is out, so repeated scroll callbacks cannot
                        // queue a second page.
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

    protected void setParams(String params) {
        this.params = params;
    }

    protected void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Needs bindViews first. Only the false case touches the gesture: passing true leaves
     * swipeRefresh's enabled state as it is, and the failure branches in the handlers are what
     * turn it on.
     */
    protected void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
        if (!this.refreshEnabled) {
            swipeRefresh.setEnabled(false);
        }
    }

    protected void setLoadMoreEnabled(boolean loadMoreEnabled) {
        this.loadMoreEnabled = loadMoreEnabled;
    }

    protected void setEmptyOnError(boolean emptyOnError) {
        this.emptyOnError = emptyOnError;
    }

    /**
     * 强制重新加载该列表
     */
    public void reload() {
        // A reload while a load more is in flight removes the footer, clears the flag and counts
        // one stale reply, so the old page is not appended after the fresh first page. Example:
        // loadMore asked for start=10 and reload now asks for start=0; when the start=10 reply
        // arrives, the counter goes from 1 to 0 and the reply is ignored.
        if (loadMorePending) {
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
            // With params "type=2" and pageSize 10 the query is "type=2&start=0&num=10"; empty
            // params give "start=0&num=10".
            query = "start=" + offset + "&num=" + pageSize;
        } else {
            query = params + "&start=" + offset + "&num=" + pageSize;
        }

        http.get(ApiUrls.buildApiUrl(url, query),
                0, listHandler);
    }

    /**
     * Handles reload replies. Every failure branch shows the fail page, or the content when
     * emptyOnError is set. It also enables the swipe gesture even if refreshEnabled is false, so a
     * pull can call refresh() to retry. loading is cleared on every path.
     */
    public void handleReloadResult(String result) {

        if ("error".equals(result)) {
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
                // A JSON object without "ret" is treated as a failure. Text that does not parse is
                // treated the same way.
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
                // optInt yields 0 for a missing or non-numeric total, so such a reply keeps the
                // previous total.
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

            // The subclass fills the adapter here; the empty check below runs afterwards, so an
            // item count of 0 switches to the empty state.
            onDataReceived(result);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null && adapter.getItemCount() == 0) {
                swipeRefresh.showEmpty();
            }
        }

        loading = false;
    }

    /**
     * 刷新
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
                1, listHandler);
    }

    /**
     * Same outcomes as handleReloadResult for refresh replies; the pull spinner is stopped first,
     * so it ends whichever branch follows.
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

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null && adapter.getItemCount() == 0) {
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

        // End check when total is known. With total 25 and pageSize 10, offset 0 passes and
        // requests start=10, and offset 10 passes and requests start=20. At offset 20, 30 > 25, so
        // nothing is sent. A total of 0 disables the check.
        if (total > 0 && (offset + pageSize) > total) {
            return;
        }

        loading = true;
        loadMorePending = true;

        // Advanced before the response arrives; handleLoadMoreResult moves it back on failure.
        offset += pageSize;

        String query;

        if (TextUtils.isEmpty(params)) {
            query = "start=" + offset + "&num=" + pageSize;
        } else {
            query = params + "&start=" + offset + "&num=" + pageSize;
        }

        // The footer shows while the page is pending; handleLoadMoreResult or reload removes it.
        http.get(ApiUrls.buildApiUrl(url, query),
                2, listHandler);

        HeaderFooterAdapter adapter = (HeaderFooterAdapter) recyclerView
                .getAdapter();

        if (adapter != null) {
            adapter.addFooter();
        }
    }

    /**
     * A stale reply counted by reload returns before touching loadMorePending, the footer or
     * loading, which by then belong to the newer request. Other replies are not parsed, so any
     * text but "error" reaches onMoreDataReceived.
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
            offset -= pageSize;
            if (!emptyOnError) {
                swipeRefresh.showFail();
            } else {
                swipeRefresh.showContent();
            }
        } else {
            swipeRefresh.showContent();

            onMoreDataReceived(result);
        }

        loading = false;
    }

    /**
     * Hook for the first page after reload or refresh, receiving the raw reply body; empty here.
     */
    public void onDataReceived(String result) {

    }

    /**
     * Hook for each further page; called only for replies other than "error".
     */
    public void onMoreDataReceived(String result) {

    }

    /**
     * Holds the activity weakly, so a reply that arrives after it is collected is dropped; msg.obj
     * is cast to String without a check.
     */
    protected static class ListActivityHandler extends Handler {
        private final WeakReference<BaseListActivity> activity;

        public ListActivityHandler(BaseListActivity fragment) {
            this.activity = new WeakReference<BaseListActivity>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity.get() == null)
                return;
            switch (msg.what) {

                case 1:
                    activity.get().handleRefreshResult((String) msg.obj);
                    break;
                case 0:
                    activity.get().handleReloadResult((String) msg.obj);
                    break;
                case 2:
                    activity.get().handleLoadMoreResult((String) msg.obj);
                    break;
            }
        }
    }
}
