/*
 * Shows one month as a seven-column grid with Sunday first, marking each day on which the given
 * order has a punch record. Nothing is built until setOrder is called: it collects the punch day
 * strings, then inflates the layout and fills the current month. The arrow buttons step
 * displayYear and displayMonth and rebuild dayList, which CalendarAdapter renders cell by cell. A
 * cell reports a click only if its date is after the order's creation day and not after today.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.Punch;
import com.vallelin.work.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CalendarPunchView extends LinearLayout {
	/**
	 * Each entry holds "day" (the number shown), "date" (yyyy-MM-dd, or empty for padding cells)
	 * and, on today's cell only, "today".
	 */
	private ArrayList<HashMap<String, Object>> dayList = new ArrayList<HashMap<String, Object>>();

	private TextView monthText;
	private CalendarAdapter calendarAdapter;
	private OnDateClickListener itemClickListener;
	private Order order;
	/**
	 * Compared by exact string equality with the dates built by formatDate, so punch days must use
	 * the same zero-padded yyyy-MM-dd form.
	 */
	private List<String> punchDates = new ArrayList<>();
	private int displayYear;
	private int displayMonth;
	/**
	 * Captured once in init and used only to decide whether the month label also shows the year.
	 */
	private int currentYear;

	public CalendarPunchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CalendarPunchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarPunchView(Context context) {
		super(context);
	}

	public interface OnDateClickListener {
		void onDateClick(View view);
	}

	public void setOnItemClickListener(OnDateClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setOrder(Order order) {
		this.order = order;
		// Punch days are appended to the existing list, not replacing it.
		if (order.getPunchList() != null) {
			for (Punch punch : order.getPunchList()) {
				punchDates.add(punch.getDay());
			}
		}
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		Calendar calendar = Calendar.getInstance();
		currentYear = displayYear = calendar.get(Calendar.YEAR);
		// Calendar months run from 0, so 1 is added to store months as 1 to 12.
		displayMonth = calendar.get(Calendar.MONTH) + 1;
		initView();
		getCalendarData();
	}

	private void getLastMonth() {
		// January steps back to December of the previous year; getNextMonth mirrors this at
		// December.
		if (displayMonth == 1) {
			displayMonth = 12;
			displayYear--;
		} else {
			displayMonth--;
		}
		getCalendarData();
	}

	private void getNextMonth() {
		if (displayMonth == 12) {
			displayMonth = 1;
			displayYear++;
		} else {
			displayMonth++;
		}
		getCalendarData();
	}

	private void getCalendarData() {
		dayList.clear();
		Calendar calendar = Calendar.getInstance();
		int todayYear = calendar.get(Calendar.YEAR);
		int todayMonth = calendar.get(Calendar.MONTH) + 1;
		int todayDay = calendar.get(Calendar.DAY_OF_MONTH);

		int daysInMonth = getDaysInMonth(displayYear, displayMonth);
		int displayMonthFirstDayWeek = getWeekdayIndex(displayYear, displayMonth, 1);

		// A month whose 1st is a Wednesday (index 3) gets three empty cells, so day 1 lands in the
		// fourth column.
		for (int i = 0; i < displayMonthFirstDayWeek; i++) {// 空项，补齐日历格子，列表显示空白
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("day", "");
			map.put("date", "");
			dayList.add(map);
		}
		for (int i = 1; i <= daysInMonth; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("day", String.valueOf(i));
			// Padding cells keep an empty "date", which the click handler uses to ignore them.
			map.put("date", formatDate(displayYear, displayMonth, i));
			if (todayYear == displayYear && todayMonth == displayMonth && i == todayDay) {
				map.put("today", true);
			}
			dayList.add(map);
		}
		int displayMonthLastDayWeek = getWeekdayIndex(displayYear, displayMonth, daysInMonth);
		// Pads the last row to seven cells: if the month ends on a Thursday (index 4), indices 5
		// and 6 add two blanks.
		for (int i = displayMonthLastDayWeek + 1; i < 7; i++) {// 达到7个单元格为一行
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("day", "");
			map.put("date", "");
			dayList.add(map);
		}
		String monthStr = displayMonth + getContext().getString(R.string.month);
		// The year is shown only when browsing outside the year that was current when the view was
		// built.
		String dateStr = currentYear != displayYear ? displayYear + getContext().getString(R.string.year) + displayMonth + getContext().getString(R.string.month) : monthStr;
		monthText.setText(dateStr);
		calendarAdapter.notifyDataSetChanged();
	}

	private void initView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.punch_view, this, false);
		monthText = (TextView) view.findViewById(R.id.tv_month);
		//设置周表头
		LinearLayout calendarHeader = (LinearLayout) view.findViewById(R.id.layout_week);
		calendarHeader.removeAllViews();
		String[] listDay = {"日", "一", "二", "三", "四", "五", "六"};
		// Seven equal-weight labels of zero width split the header row evenly, lining up with the
		// grid's seven columns.
		for (int i = 0; i < 7; i++) {
			TextView dayHeader = new TextView(getContext());
			dayHeader.setText(listDay[i]);
			dayHeader.setGravity(Gravity.CENTER);
			dayHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
			int height = DensityUtil.dp2px(getContext(), 30f);
			LayoutParams params = new LayoutParams(0, height, 1f);
			dayHeader.setLayoutParams(params);
			calendarHeader.addView(dayHeader);
		}

		GridView gridView = (GridView) view.findViewById(R.id.gv_date);
		calendarAdapter = new CalendarAdapter(getContext());
		gridView.setAdapter(calendarAdapter);

		TextView lastMonth = (TextView) view.findViewById(R.id.last_month);
		TextView nextMonth = (TextView) view.findViewById(R.id.next_month);
		lastMonth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getLastMonth();
			}
		});
		nextMonth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getNextMonth();
			}
		});

		addView(view);
	}

	/**
	 * 获取每个月有多少天
	 *
	 * @param year
	 * @param month
	 */
	public static int getDaysInMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		// The day is forced to 1 so that today's day of the month cannot roll the date forward, as
		// the 31st would in a 30-day month.
		calendar.set(Calendar.DATE, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获取某一天是周几（周日为0）
	 */
	public static int getWeekdayIndex(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day);
		// Calendar numbers Sunday as 1 to Saturday as 7, so subtracting 1 gives 0 to 6 in the same
		// order as the header labels.
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		return weekday - 1;
	}

	/**
	 * 判断日期1是否在日期2之后
	 */
	public static boolean isDateAfter(String date1, String date2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		try {
			Date dt1;
			dt1 = df.parse(date1);
			Date dt2 = df.parse(date2);
			// Strictly after: equal dates return false.
			if (dt1.getTime() > dt2.getTime()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// A string that fails to parse makes the comparison false, so the click handler
			// ignores that cell.
			return false;
		}
	}

	public static String formatDate(int year, int month, int day) {
		// Pads month and day to two digits, so month 3 and day 7 give "-03-07", the same shape as
		// the yyyy-MM-dd pattern parsed elsewhere.
		return year + "-" + (month < 10 ? ("0" + month) : month) + "-" + (day < 10 ? ("0" + day) : day);
	}

	class CalendarAdapter extends BaseAdapter {
		private Context context;

		public CalendarAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return dayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar_punch2, parent, false);
				holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_calendar);
				holder.dayNumText = (TextView) convertView.findViewById(R.id.day_num);
				holder.punchedIcon = (ImageView) convertView.findViewById(R.id.punched);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			//每行第一列
			if (position % 7 == 0) {
				convertView.setBackgroundResource(R.drawable.layer_lbr);
			} else {
				convertView.setBackgroundResource(R.drawable.layer_bottom_right);
			}
			// 设置日历日期项
			HashMap<String, Object> map = dayList.get(position);
			holder.dayNumText.setText((String) map.get("day"));
			//存入date tag
			String date = (String) map.get("date");
			// Stored under a key so the ViewHolder kept by the plain setTag is not overwritten.
			convertView.setTag(R.id.tag1, date);
			//判断是否签到，更新信息。
			if (punchDates.contains(date)) {
				convertView.findViewById(R.id.punched).setVisibility(VISIBLE);
			} else {
				convertView.findViewById(R.id.punched).setVisibility(INVISIBLE);
			}

			//设置当前日期特殊背景
			if (map.containsKey("today")) {
				convertView.setBackgroundResource(R.drawable.layer_main);
			}
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty((String) v.getTag(R.id.tag1))) {
						return;
					}
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
					String today = sdf.format(new Date());
					//不能超过当天日期
					if (isDateAfter((String) v.getTag(R.id.tag1), today)) {
						return;
					}
					//必须在订单ctime日期之后
					String ctime = order.getCtime().substring(0, 11);
					if (!isDateAfter((String) v.getTag(R.id.tag1), ctime)) {
						return;
					}
					if (itemClickListener != null) {
						itemClickListener.onDateClick(v);
					}
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public RelativeLayout itemLayout;
			public TextView dayNumText;
			public ImageView punchedIcon;
		}
	}

}
