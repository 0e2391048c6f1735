/*
 * Shows the punch records of one order for a single month chosen by the user. onCreate reads the
 * order id and starts on the current month. It wires a RecyclerView to BaseListActivity with an
 * "ordid" and "month" query, reloads it, and builds the twelve-month list that backs the date
 * popup. The popup is built on the first tap of the date icon and reused after that. Picking a
 * month updates year, month and the heading, then reloadPunchList resets the query and reloads.
 * onDataReceived merges each response into punchList by position, so only rows that differ are
 * redrawn.
 */
package com.vallelin.work.activity.weekpay;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.RecyclerAdapterWrapper;
import com.vallelin.work.model.WeekpayPunch;
import com.vallelin.work.model.WeekpayPunchListRet;
import com.vallelin.work.model.YearMonth;
import com.vallelin.work.util.DensityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekpayPunchActivity extends BaseListActivity {

	/**
	 * Taken from the "ordid" intent extra and sent as the ordid parameter on every request, both
	 * initial and after a month change.
	 */
	private String orderId;
	private RecyclerAdapterWrapper adapter;
	/**
	 * Passed to WeekpayPunchAdapter; onDataReceived changes it in place and then notifies the
	 * wrapper adapter with the matching positions.
	 */
	private List<WeekpayPunch> punchList = new ArrayList<WeekpayPunch>();
	private List<YearMonth> monthList = new ArrayList<YearMonth>();
	/**
	 * month is 1-based (1 to 12), because Calendar.MONTH counts from 0 and onCreate adds 1.
	 */
	private int year, month;
	private TextView monthView;
	/**
	 * Stays null until the date icon is first tapped; createMonthPopup then builds it once and
	 * later taps only show it again.
	 */
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekpay_punch);

		orderId = getIntent().getStringExtra("ordid");

		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		monthView = (TextView) findViewById(R.id.month);
		// Months below 10 get a leading zero, so month 3 is shown as "03" between the year and
		// month strings.
		String thisMonth = year + getString(R.string.year) + (month < 10 ? ("0" + month) : month) + getString(R.string.month);
		monthView.setText(thisMonth);
		IconTextView icon = (IconTextView) findViewById(R.id.date);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow == null) {
					createMonthPopup();
				}
				showDatePopup();
			}
		});

		MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setEmptyStr(getString(R.string.weekpay_punch_empty));
		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
		LinearLayoutManager lm = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(lm);
		WeekpayPunchAdapter mAdapter = new WeekpayPunchAdapter(this, punchList);
		adapter = new RecyclerAdapterWrapper(this, mAdapter);
		recyclerView.setAdapter(adapter);
		super.bindViews(refreshLayout, recyclerView);
		super.setUrl("/weekpay/punch_list.php");
		super.setLoadMoreEnabled(false);
		// The month parameter has the form year, dash, two-digit month, e.g. "-03" for March;
		// reloadPunchList must build the same format.
		String param = "ordid=" + orderId + "&month=" + year + "-";
		param += (month < 10 ? ("0" + month) : month);
		super.setParams(param);
		reload();
		// the last 12 months, wrapping into the previous year
		int prevYear = year - 1;
		for (int i = 0; i < 12; i++) {
			YearMonth yearMonth = new YearMonth();
			// With month 3, i = 0..2 give months 3, 2, 1 of this year; i = 3 gives 3 - 3 + 12 = 12
			// of the previous year, down to i = 11 giving 4, newest first.
			if (month - i > 0) {
				yearMonth.setMonth(month - i);
				yearMonth.setYear(year);
			} else {
				yearMonth.setMonth(month - i + 12);
				yearMonth.setYear(prevYear);
			}
			monthList.add(yearMonth);
		}
	}

	/**
	 * Adds one centred row to layout_date for each monthList entry, in list order. A click on a
	 * row selects that month, closes the popup, updates the heading and reloads. Each listener
	 * captures its own ym, so a row always selects the month it shows.
	 */
	private void createMonthPopup() {
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.popup_date_select, null);
		LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.layout_date);
		for (int i = 0; i < monthList.size(); i++) {
			TextView monthText = new TextView(this);
			YearMonth ym = monthList.get(i);
			String text = ym.getYear() + getString(R.string.year);
			text += (ym.getMonth() < 10 ? ("0" + ym.getMonth()) : ym.getMonth());
			text += getString(R.string.month);
			monthText.setText(text);
			monthText.setTextColor(ContextCompat.getColor(this, R.color.gray_666));
			monthText.setGravity(Gravity.CENTER);
			monthText.setBackgroundResource(R.drawable.layer_bottom);
			int padding = DensityUtil.dp2px(this, 10);
			monthText.setPadding(0, padding, 0, padding);
			// The last row loses the bottom-border background, so no divider is drawn below the
			// final month.
			if (i == monthList.size() - 1) {
				monthText.setBackgroundResource(0);
			}
			monthText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					year = ym.getYear();
					month = ym.getMonth();
					popupWindow.dismiss();
					String thisMonth = year + getString(R.string.year) + (month < 10 ? ("0" + month) : month) + getString(R.string.month);
					monthView.setText(thisMonth);
					reloadPunchList();
				}
			});
			layout.addView(monthText);
		}
		int width = DensityUtil.dp2px(this, 135);
		popupWindow = new PopupWindow(contentView, width, LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set because older Android versions only let a PopupWindow close
		// on an outside touch when it has one.
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setContentView(contentView);
	}

	private void showDatePopup() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int margin = DensityUtil.dp2px(this, 15);
		// Right-aligns the popup under the header with a margin. If the dp values come to 405 and
		// 45 pixels on a 1080-pixel screen, xOffset is 1080 - 405 - 45 = 630 from the header's
		// left edge.
		int xOffset = screenWidth - popupWindow.getWidth() - margin;
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.head);
		popupWindow.showAsDropDown(layout, xOffset, 0);
	}

	/**
	 * Uses the same query format as onCreate, so changing one without the other would send
	 * different month values.
	 */
	private void reloadPunchList() {
		String param = "ordid=" + orderId + "&month=" + year + "-";
		param += (month < 10 ? ("0" + month) : month);
		super.setParams(param);
		super.reload();
	}

	@Override
	public void onDataReceived(String json) {
		WeekpayPunchListRet ret = new Gson().fromJson(json, WeekpayPunchListRet.class);
		// Rows are matched by position: unequal rows are replaced, extra rows are appended, and
		// the tail is trimmed.
		List<WeekpayPunch> newList = ret.getWeekpayPunchList();
		// Example: with 5 old rows and 3 new, positions 0 to 2 are compared and replaced only
		// where equals is false; the trimming loop then removes rows 4 and 3.
		for (int i = 0; i < newList.size(); i++) {
			WeekpayPunch punch = newList.get(i);
			if (i < this.punchList.size()) {
				WeekpayPunch oldPunch = this.punchList.get(i);
				if (!oldPunch.equals(punch)) {
					this.punchList.set(i, punch);
					adapter.notifyItemChanged(i);
				}
			} else {
				// Reached only when i equals the current size, so add(i, ...) appends at the end.
				this.punchList.add(i, punch);
				adapter.notifyItemInserted(i);
			}
		}
		// drop the items beyond the new list's end
		int oldSize = this.punchList.size();
		int newSize = newList.size();
		if (oldSize > newSize) {
			// Removes from the highest index down, so each index given to notifyItemRemoved is
			// still the row's position when it is removed.
			for (int i = oldSize - 1; i >= newSize; i--) {
				this.punchList.remove(i);
				adapter.notifyItemRemoved(i);
			}
		}
	}

	@Override
	public void onMoreDataReceived(String json) {
		WeekpayPunchListRet ret = new Gson().fromJson(json, WeekpayPunchListRet.class);
		// The new rows land after the current ones, so the range starts at the old size; load more
		// is turned off in onCreate.
		int start = this.punchList.size();
		int size = ret.getWeekpayPunchList().size();
		for (int i = 0; i < size; i++) {
			this.punchList.add(ret.getWeekpayPunchList().get(i));
		}
		adapter.notifyItemRangeInserted(start, size);
	}

}
