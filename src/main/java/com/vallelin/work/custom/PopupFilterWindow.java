/*
 * Side popup, three quarters of the screen wide, that shows every group in
 * JobIndexFragment.filterItems as a titled three-column grid of option labels, keeping pending
 * choices in each option's temp flag. addFilterGroups builds the groups, and restoreSelection and
 * resetSelection then look labels up by their key:value tag, so they need the groups built first.
 * Each tap or reset posts the pending filter to a count endpoint, and CountHandler passes the
 * reply to handleCountResponse, which writes the match count into the confirm button. Confirm
 * calls JobIndexFragment.commitTemporarySelection and then the listener.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.job.JobIndexFragment;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.model.FilterItem;
import com.vallelin.work.model.SearchItem;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class PopupFilterWindow extends PopupWindow {
	private Context context;
	private FilterConfirmListener confirmListener;
	private CountHandler countHandler;
	
	private LinearLayout contentLayout;
	private ScrollView scrollView;
	private TextView ensureButton;
	
	private DisplayMetrics displayMetrics;
	
	public void setConfirmListener(FilterConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	public PopupFilterWindow(Context context) {
		super(context);
		this.context = context;
		// A Handler built without a Looper uses the constructing thread's looper, so count replies
		// are handled on that thread.
		countHandler = new CountHandler(this);
		initViews();
		
		displayMetrics = this.context.getResources().getDisplayMetrics();
		// addFilterGroup computes its grid from this same three-quarter width, so the two must
		// change together.
		setWidth(displayMetrics.widthPixels * 3 / 4);
		
		setAnimationStyle(R.style.popup_anim_right);
	}

	@SuppressLint("InflateParams")
	private void initViews() {
		View contentView = LayoutInflater.from(context).inflate(R.layout.popup_job_index_filter, null);
		scrollView = (ScrollView) contentView.findViewById(R.id.scroll);
		contentLayout = (LinearLayout) contentView.findViewById(R.id.layout_content);
		
		TextView resetText = (TextView) contentView.findViewById(R.id.reset);
		resetText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is refreshed after clearing, so the button shows the total for the
				// cleared pending filter.
				resetSelection();
				refreshFilterCount();
			}
		});
		ensureButton = (TextView)contentView.findViewById(R.id.ensure);
		ensureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JobIndexFragment.commitTemporarySelection();
				if (confirmListener != null) {
					confirmListener.onConfirm();
				}
			}
		});
		
		setBackgroundDrawable(new ColorDrawable());
		setContentView(contentView);
	}
	
	public void resetSelection() {
		// Clears the pending marks in every group, not just one; selected flags stay as they are
		// until confirm.
		for (int i = 0; i < JobIndexFragment.filterItems.size(); i ++) {
			for (SearchItem item : JobIndexFragment.filterItems.get(i).getList()) {
				String tag = item.key + ":" + item.value;
				TextView itemText = (TextView) contentLayout.findViewWithTag(tag);
				itemText.setBackgroundResource(R.drawable.layer_radius);
				itemText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
				item.temp = false;
			}
		}
	}

	public void addFilterGroups() {
		// Each call appends to contentLayout without clearing it, so a second call would add every
		// group again.
		for (int i = 0; i < JobIndexFragment.filterItems.size(); i ++) {
			addFilterGroup(i, JobIndexFragment.filterItems.get(i));
		}
	}

	public void restoreSelection() {
		// Scrolls to the top, copies each option's committed selected flag into temp and into its
		// label colors (dropping any pending taps), then refreshes the count.
		scrollView.scrollTo(0, 0);
		for (int i = 0; i < JobIndexFragment.filterItems.size(); i ++) {
			for (SearchItem item : JobIndexFragment.filterItems.get(i).getList()) {
				item.temp = item.selected;
				
				String tag = item.key + ":" + item.value;
				TextView itemText = (TextView) contentLayout.findViewWithTag(tag);
				if (item.selected) {
					itemText.setBackgroundResource(R.drawable.shape_green_radius);
					itemText.setTextColor(ContextCompat.getColor(context, R.color.white));
				} else {
					itemText.setBackgroundResource(R.drawable.layer_radius);
					itemText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
				}
			}
		}
		
		refreshFilterCount();
	}
	
	private void refreshFilterCount() {
		Map<String, String> params = JobIndexFragment.collectFilterParams(true);
		// A pending "oo" option switches the request to the oo count endpoint; otherwise the job
		// filter count endpoint is used. The 1 passed here is the message code CountHandler
		// handles.
		String uriPath = params.containsKey("oo") ? "/oo/num.php" : "/job/filter_num.php";
		String interfaceUrl = ApiUrls.buildApiUrl(uriPath, "");
		RequestManager.getInstance().postForm(interfaceUrl, 1, countHandler, params);
	}
	
	private void handleCountResponse(String result) {
		// The literal "error" result is dropped, and the button keeps its text.
		if (TextUtils.equals(result, "error"))
			return;
		
		try {
			JSONObject json = new JSONObject(result);
			int ret = json.getInt("ret");
			if (ret == 1) {
				// A missing total yields -1 and is skipped; a total of 42 turns the label into the
				// ensure string followed by "(共42条)". Parse errors, including a missing ret, are
				// printed and ignored.
				int jobCount = json.optInt("total", -1);
				if (jobCount >= 0) {
					String ensureText = context.getString(R.string.ensure) + "(共" + jobCount + "条)";
					ensureButton.setText(ensureText);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("InflateParams")
	private void addFilterGroup(final int index, final FilterItem filterItem) {
		View groupView = LayoutInflater.from(context).inflate(R.layout.item_job_index_filter, null);
		TextView titleText = (TextView) groupView.findViewById(R.id.title);
		titleText.setText(filterItem.getTitle());

		final RelativeLayout listLayout = (RelativeLayout) groupView.findViewById(R.id.layout_list);
		ViewGroup vgParent = (ViewGroup) listLayout.getParent();

		float density = displayMetrics.density;
		
		// Example for a 1080 px screen with zero parent padding and density 3: parentWidth is 810,
		// xPadding is 30 and itemWidth is (810-60)/3 = 250. Option 4 then lands in row 1, column
		// 1, at a left margin of 280 and a top margin of 120.
		int parentWidth = (displayMetrics.widthPixels * 3 / 4 - vgParent.getPaddingLeft() - vgParent.getPaddingRight());
		int xPadding = (int) (10.f * density + 0.5f);
		int itemWidth = (parentWidth - xPadding * 2) / 3;
		int itemHeight = (int) (30.f * density + 0.5f);
		int padding = (int) (5.f * density + 0.5f);
		int paddingV = (int) (2.f * density + 0.5f);
		for (int i = 0; i < filterItem.getList().size(); i ++) {
			final SearchItem searchItem = filterItem.getList().get(i);
			
			TextView itemText = new TextView(context);
			itemText.setText(searchItem.name);
			
			int lineIndex = i / 3;
			int itemIndex = i % 3;
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
			params.leftMargin = (itemWidth + xPadding) * itemIndex;
			params.topMargin = (itemHeight + xPadding) * lineIndex;
			itemText.setLayoutParams(params);
			itemText.setPadding(padding, paddingV, padding, paddingV);
			itemText.setMaxLines(2);
			itemText.setLineSpacing(0.0f, 1.0f);
			itemText.setGravity(Gravity.CENTER);
			itemText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_333));
			itemText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.f);
			itemText.setTag(searchItem.key + ":" + searchItem.value);
			itemText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, String> params = JobIndexFragment.collectFilterParams(true);
					// While any group has a pending "oo" option, taps in other groups are ignored;
					// only the group findOoFilterIndex reports stays active.
					boolean otherOO = params.containsKey("oo");
					int ooIndex = JobIndexFragment.findOoFilterIndex();
					if (otherOO && index != ooIndex)
						return;
					
					// Picking an "oo" option that is not yet pending first clears every group, so
					// "oo" is never combined with other filters.
					if (!searchItem.temp && TextUtils.equals(searchItem.key, "oo")) {
						resetSelection();
					}
					
					TextView itemText = (TextView) v;
					
					if (searchItem.temp) {
						itemText.setBackgroundResource(R.drawable.layer_radius);
						itemText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
						searchItem.temp = false;
					} else {
						// For a single-choice group, the group's labels and options are cleared
						// first; child order matches list order because labels were added in list
						// order.
						if (!filterItem.isMulti()) {
							for (int i = 0, size = listLayout.getChildCount(); i < size; i ++) {
								TextView child = (TextView) listLayout.getChildAt(i);
								child.setBackgroundResource(R.drawable.layer_radius);
								child.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
								filterItem.getList().get(i).temp = false;
							}
						}
						
						itemText.setBackgroundResource(R.drawable.shape_green_radius);
						itemText.setTextColor(ContextCompat.getColor(context, R.color.white));
						searchItem.temp = true;
					}
					
					// Every tap, including one that unmarks an option, requests a new count.
					refreshFilterCount();
				}
			});
			listLayout.addView(itemText);
		}

		contentLayout.addView(groupView);
	}
	
	/**
	 * Static and holding only a weak reference, so a pending reply does not keep the window
	 * reachable.
	 */
	private static class CountHandler extends Handler {
		private final WeakReference<PopupFilterWindow> viewRef;
		
		private CountHandler(PopupFilterWindow targetView) {
			viewRef = new WeakReference<>(targetView);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the window was garbage-collected is dropped.
			if (viewRef.get() == null)
				return;
			
			switch (msg.what) {
			case 1:
				viewRef.get().handleCountResponse((String)msg.obj);
				break;
			}
		}
	}
	
	public interface FilterConfirmListener {
		public void onConfirm();
	}
}
