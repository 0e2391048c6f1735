/*
 * Full-width popup that lays out the options of one filter group as a four-column grid of tappable
 * labels, keeping each option's pending choice in temp, apart from its selected flag. setFilter
 * rebuilds the grid and seeds temp from selected, and taps toggle temp and recolor labels,
 * honoring single-choice groups. The reset label clears temp for this group. The confirm label
 * applies the "oo" rule across JobIndexFragment.filterItems, then calls
 * JobIndexFragment.commitTemporarySelection and the confirm listener. setFilter must run before
 * reset or confirm, since both read filter.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.job.JobIndexFragment;
import com.vallelin.work.model.FilterItem;
import com.vallelin.work.model.SearchItem;

public class ItemFilterPopup extends PopupWindow {
	private Context context;
	private RelativeLayout contentLayout;
	private DisplayMetrics displayMetrics;

	private ItemFilterConfirmListener confirmListener;

	private FilterItem filter;
	private int filterPosition;

	public void setConfirmListener(ItemFilterConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	public ItemFilterPopup(Context context) {
		super(context);
		this.context = context;

		initViews();

		this.displayMetrics = this.context.getResources().getDisplayMetrics();
		// renderItems sizes the grid from this same widthPixels, so the popup width and the grid
		// stay in step.
		setWidth(displayMetrics.widthPixels);
	}

	@SuppressLint("InflateParams")
	private void initViews() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_job_index_item_filter, null);
		contentLayout = (RelativeLayout) contentView.findViewById(R.id.layout_content);

		TextView resetText = (TextView) contentView.findViewById(R.id.reset);
		resetText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSelection();
			}
		});

		TextView ensureText = (TextView) contentView.findViewById(R.id.ensure);
		ensureText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If this group has a pending "oo" option, every other option in all groups loses
				// its pending mark, so "oo" is confirmed on its own.
				boolean isOooSelected = false;
				for (SearchItem item : filter.getList()) {
					if (item.temp && TextUtils.equals(item.key, "oo")) {
						isOooSelected = true;
						break;
					}
				}

				if (isOooSelected) {
					for (int i = 0; i < JobIndexFragment.filterItems.size(); i ++) {
						for (SearchItem item : JobIndexFragment.filterItems.get(i).getList()) {
							if (!TextUtils.equals(item.key, "oo")) {
								item.temp = false;
							}
						}
					}
				}

				JobIndexFragment.commitTemporarySelection();
				if (confirmListener != null) {
					confirmListener.onConfirm();
				}
			}
		});

		setBackgroundDrawable(new ColorDrawable());
		setContentView(contentView);
	}

	public void clearSelection() {
		for (SearchItem item : filter.getList()) {
			// Labels are found by the key:value tag set in renderItems, so each option needs a
			// distinct key and value pair. Only this group's temp flags are cleared; selected
			// stays as it is.
			String tag = item.key + ":" + item.value;
			TextView itemText = (TextView)contentLayout.findViewWithTag(tag);
			itemText.setBackgroundResource(R.drawable.layer_radius);
			itemText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
			item.temp = false;
		}
	}

	public void setFilter(FilterItem filter, int filterPosition) {
		this.filter = filter;
		this.filterPosition = filterPosition;

		// Calling again replaces the grid and discards pending taps, since renderItems resets temp
		// from selected.
		renderItems();
	}

	private void renderItems() {
		contentLayout.removeAllViews();

		float density = displayMetrics.density;

		int parentWidth = (displayMetrics.widthPixels - contentLayout.getPaddingLeft() - contentLayout.getPaddingRight());
		int xPadding = (int) (10.f * density + 0.5f);
		// Example for a 1080 px wide layout with no padding and density 3: xPadding is 30,
		// itemWidth is (1080-90)/4 = 247 and itemHeight is 90. Option 5 then sits in row 1, column
		// 1, at a left margin of 277 and a top margin of 120.
		int itemWidth = (parentWidth - xPadding * 3) / 4;
		int itemHeight = (int) (30.f * density + 0.5f);
		int padding = (int) (5.f * density + 0.5f);
		int paddingV = (int) (2.f * density + 0.5f);
		
		for (int i = 0; i < filter.getList().size(); i++) {
			final SearchItem searchItem = filter.getList().get(i);
			// Each rebuild starts the pending state from the committed one.
			searchItem.temp = searchItem.selected;

			TextView itemText = new TextView(context);
			itemText.setText(searchItem.name);

			int lineIndex = i / 4;
			int itemIndex = i % 4;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
			params.leftMargin = (itemWidth + xPadding) * itemIndex;
			// Rows are also separated by xPadding, so the gaps match in both directions.
			params.topMargin = (itemHeight + xPadding) * lineIndex;
			itemText.setLayoutParams(params);
			itemText.setPadding(padding, paddingV, padding, paddingV);
			itemText.setMaxLines(2);
			itemText.setLineSpacing(0.0f, 1.0f);
			itemText.setGravity(Gravity.CENTER);
			itemText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_333));
			itemText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.f);
			itemText.setTag(searchItem.key + ":" + searchItem.value);

			if (searchItem.selected) {
				itemText.setBackgroundResource(R.drawable.shape_green_radius);
				itemText.setTextColor(ContextCompat.getColor(context, R.color.white));
			} else {
				itemText.setBackgroundResource(R.drawable.layer_radius);
				itemText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
			}

			itemText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView itemText = (TextView) v;

					// A second tap on a pending option unmarks it, so even a single-choice group
					// can end with nothing chosen.
					if (searchItem.temp) {
						itemText.setBackgroundResource(R.drawable.layer_radius);
						itemText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
						searchItem.temp = false;
					} else {
						// For a single-choice group, every label and option is cleared first.
						// Child index i matches list index i because the children were added in
						// list order after removeAllViews.
						if (!filter.isMulti()) {
							for (int i = 0, size = contentLayout.getChildCount(); i < size; i ++) {
								TextView child = (TextView) contentLayout.getChildAt(i);
								child.setBackgroundResource(R.drawable.layer_radius);
								child.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
								filter.getList().get(i).temp = false;
							}
						}

						itemText.setBackgroundResource(R.drawable.shape_green_radius);
						itemText.setTextColor(ContextCompat.getColor(context, R.color.white));
						searchItem.temp = true;
					}
				}
			});
			contentLayout.addView(itemText);
		}
	}
	
	public interface ItemFilterConfirmListener {
		public void onConfirm();
	}
}
