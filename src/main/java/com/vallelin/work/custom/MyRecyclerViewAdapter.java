/*
 * Wraps another RecyclerView adapter and adds an optional header at position 0 and an optional
 * footer after the last wrapped item. Item positions are shifted by one when a header exists
 * before they are passed to the wrapped adapter. The header and footer use a plain ViewHolder and
 * are never bound. The add and remove methods change the header or footer field before notifying,
 * so the notified index matches the new count.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallelin.work.R;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 2;

    private Context mContext;
    /**
     * The wrapped adapter that creates and binds every ordinary row.
     */
    public RecyclerView.Adapter mAdapter;
    private View mHeader;
    private View mFooter;

    public MyRecyclerViewAdapter(Context context, RecyclerView.Adapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    public MyRecyclerViewAdapter(Context context, RecyclerView.Adapter adapter, View header) {
        mContext = context;
        mAdapter = adapter;
        mHeader = header;
    }

    /* 按类型创建 ViewHolder */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            // The wrapped adapter always receives TYPE_ITEM here, so its own view types are not
            // consulted.
            return mAdapter.onCreateViewHolder(parent, viewType);
        } else if (TYPE_HEADER == viewType) {
            return new ViewHolder(mHeader);
        } else if (TYPE_FOOTER == viewType) {
            return new ViewHolder(mFooter);
        }

        // Not reached for positions, since getItemViewType only returns the three known types.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        // 有头部布局
        if (null != mHeader) {
            start = 1;
        }
        // Example: with a header and 5 wrapped items, start is 1 and end is 5, so positions 1 to 5
        // bind wrapped items 0 to 4. Position 0 is the header and position 6 the footer, and
        // neither is bound.
        int end = mAdapter.getItemCount() + start - 1;
        if (position >= start && position <= end) { // 绑定应该绑定数据
            mAdapter.onBindViewHolder(holder, position - start);
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = mAdapter.getItemCount();
        if (null != mHeader) {
            itemCount++;
        }
        if (null != mFooter) {
            itemCount++;
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        if (null != mHeader) {
            start = 1;
        }
        int end = mAdapter.getItemCount() + start - 1;
        if (position < start) {
            return TYPE_HEADER;
        } else if (position >= start && position <= end) {
            return TYPE_ITEM;
        } else {
            return TYPE_FOOTER;
        }
    }

    public void addHeader(View header) {
        if (null == mHeader) {
            mHeader = header;
            // The header is set before notifying so the new count already includes position 0.
            notifyItemInserted(0);
        }
    }

    public void removeHeader() {
        if (null != mHeader) {
            mHeader = null;
            notifyItemRemoved(0);
        }
    }

    public void addFooter() {
        if (null == mFooter) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflating with no parent drops the layout's root params, so width and height are set
            // explicitly below.
            mFooter = inflater.inflate(R.layout.footer, null);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mFooter.setLayoutParams(lp);
            // mFooter is already set, so the footer is counted and its index is the last one.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void removeFooter() {
        if (null != mFooter) {
            mFooter = null;
            // mFooter is already cleared, so the new count equals the index the footer held.
            notifyItemRemoved(getItemCount());
        }
    }

    public void addFooter(View footer) {
        if (null == mFooter) {
            this.mFooter = footer;
            // Same indexing as the inflating overload, but the caller supplies the view and its
            // layout params.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    public boolean hasHeader() {
        return null != mHeader;
    }

    /**
     * Holder for the header and footer views, which carry no bound data.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

}
