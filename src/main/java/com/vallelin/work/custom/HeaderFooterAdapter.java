/*
 * Wraps another RecyclerView adapter and adds at most one header view and one footer view around
 * its items. getItemCount adds one for each extra view present. getItemViewType marks the header
 * position and the last position with private type codes. onCreateViewHolder wraps those views in
 * bare holders and passes any other type to the inner adapter. onBindViewHolder shifts positions
 * back into the inner adapter's range, and the add and remove methods set or clear a view and then
 * notify the RecyclerView at the matching position.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallelin.work.R;

public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	//增加头和尾
	private final static int HEADER_VIEW = 1;
	private final static int FOOTER_VIEW = 2;
	private Context context;
	private View footerView;//尾部View
	public RecyclerView.Adapter innerAdapter;
	private View headerView;//头部View
	private int headerPosition = 0;//头部View的位置
	
	public HeaderFooterAdapter(Context context,
	                           RecyclerView.Adapter adapter) {
		this.context = context;
		this.innerAdapter = adapter;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (HEADER_VIEW == viewType) {
			return new HeaderFooterViewHolder(headerView);
		} else if (FOOTER_VIEW == viewType) {
			return new HeaderFooterViewHolder(footerView);
		}
		//其他的 返回原有的 类型
		return innerAdapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// With a header at headerPosition, positions before it map straight to the inner adapter and
		// later positions shift down by one.
		int numHeaders = headerView != null ? headerPosition + 1 : 0;
		if (position < headerPosition) {
			innerAdapter.onBindViewHolder(holder, position);
		}
		int adjPosition = headerView != null ? position - 1 : position;
		int adapterCount = innerAdapter.getItemCount();
		// Example with the header at 0 and five inner items: numHeaders is 1, so positions 1
		// through 5 pass this test and bind inner items 0 through 4 via adjPosition. Position 0
		// (the header) and a footer at position 6 are not bound here.
		if (position >= numHeaders && position <= numHeaders + adapterCount - headerPosition - 1) {
			innerAdapter.onBindViewHolder(holder, adjPosition);
		}
	}
	
	@Override
	public int getItemCount() {
		return innerAdapter.getItemCount()
				+ (headerView != null ? 1 : 0)
				+ (footerView != null ? 1 : 0);//header和footer的个数
	}
	
	/**
	 * 判断是头和尾的类型
	 */
	@Override
	public int getItemViewType(int position) {
		if (headerView != null && position == headerPosition) {
			return HEADER_VIEW;
		} else if (footerView != null && position == getItemCount() - 1) {
			return FOOTER_VIEW;
		}
		return 0;
	}
	
	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// Only layout position 0 is checked. In a staggered grid, the view there is made to span
		// every column instead of one.
		if (headerView != null && holder.getLayoutPosition() == 0) {
			ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
			if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
				((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
			}
		}
	}
	
	public void addHeaderView(View header) {
		addHeaderViewAt(header, 0);
	}
	
	public void addHeaderViewAt(View header, int index) {
		// Only the first header is accepted; later calls are ignored and send no notification.
		if (headerView == null) {
			headerView = header;
			headerPosition = index;
			notifyItemInserted(index);
		}
	}
	
	public void addFooter() {
		if (footerView == null) {
			footerView = LayoutInflater.from(context).inflate(R.layout.footer, null);
			//由于不是getView 的方式所以设置 LayoutParams
			ViewGroup.LayoutParams Params =
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			footerView.setLayoutParams(Params);
			// footerView is set before notifying, so getItemCount already counts it and
			// getItemCount()-1 is the footer's new index.
			notifyItemInserted(getItemCount() - 1);
		}
	}
	
	public void removeFooter() {
		if (footerView != null) {
			// Notified before clearing, so getItemCount still includes the footer and the removed
			// index is its last position.
			notifyItemRemoved(getItemCount() - 1);
			footerView = null;
		}
	}

	public void addFooterView(View footer) {
		if (footerView == null) {
			footerView = footer;
			notifyItemInserted(getItemCount() - 1);
		}
	}
	
	public RecyclerView.Adapter getInnerAdapter() {
		return innerAdapter;
	}
	
	public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
		public HeaderFooterViewHolder(View itemView) {
			super(itemView);
		}
	}
}
