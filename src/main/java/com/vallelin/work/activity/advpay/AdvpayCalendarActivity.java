/*
 * Shows one order's monthly attendance calendar and lets the user page between months with the
 * arrow buttons, a horizontal fling, or a tap on a day from a neighbouring month. Each page change
 * updates the year and month fields, the header texts and the grid, then calls loadCalendar to
 * fetch that month's punches. CalendarHandler passes the reply to handleCalendarResult, which
 * stores the area and fills the grid. Tapping a day that carries a punch opens
 * AdvpayPunchMapActivity with that punch's details and the stored area, and a local ADVPAY_PUNCH
 * broadcast reloads the month shown.
 */
package com.vallelin.work.activity.advpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.PunchCalendarView;
import com.vallelin.work.model.OrderPunch;
import com.vallelin.work.model.OrderPunchListRet;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 格子考勤
 */
public class AdvpayCalendarActivity extends BaseActivity {
	
	private PunchCalendarView calendarView;
	
	/**
	 * Starts as a placeholder; loadCalendar swaps in a new instance before any request uses it.
	 */
	private CalendarHandler calendarHandler = new CalendarHandler(this);

	private TextView yearText;
	private TextView monthText;
	
	/**
	 * Month runs 1 to 12 (Calendar.MONTH is zero-based, hence the +1 in onCreate); both fields
	 * feed loadCalendar and the day-tap comparisons.
	 */
	private int year;
	private int month;
	
	private String orderId;
	private String area;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Values passed to moveMonth; DIRECTION_NONE matches neither branch there, so it changes
	 * nothing.
	 */
	final int DIRECTION_PREVIOUS = 1;
	final int DIRECTION_NEXT = -1;
	final int DIRECTION_NONE = 0;
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, 
				float velocityY) {
			// 手指从左向右滑动时为正，否则为负数
			float x = e2.getX()-e1.getX();
			// A rightward fling (positive x) goes back a month and a leftward one goes forward;
			// vertical movement and speed are not checked.
			if(x > 0){
				moveMonth(DIRECTION_PREVIOUS);
			} else if(x < 0){
				moveMonth(DIRECTION_NEXT);
			} else {
				moveMonth(DIRECTION_NONE);
			}
			return true;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_punch_calendar);
		
		// Order id sent with every calendar request and passed on to the map screen.
		orderId = getIntent().getStringExtra("ordid");
		
		gestureDetector = new GestureDetector(AdvpayCalendarActivity.this, gestureListener);
		
		yearText = (TextView) findViewById(R.id.tv_year);
		monthText = (TextView) findViewById(R.id.tv_month);
		calendarView = (PunchCalendarView) findViewById(R.id.calendar);
		
		// 初始化日历年月
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		
		calendarView.setYearMonth(year, month);
		
		calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each cell's Bundle holds year, month and day; the "this" and "punch" keys decide
                // whether the tap opens a punch or pages the calendar.
                Bundle data = calendarView.getCalendarList().get(position);
                int tmpYear = data.getInt("year");
				int tmpMonth = data.getInt("month");
				int day = data.getInt("day");
                if (data.containsKey("this") && data.containsKey("punch")) {
                	// Builds a zero-padded yyyy-MM-dd string, so month 3 and day 7 become "03" and
                	// "07".
                	String date = tmpYear + "-" +
							(tmpMonth < 10 ? "0" + tmpMonth : tmpMonth) +
							"-" + (day < 10 ? "0" + day : day);
                	OrderPunch punch = (OrderPunch) data.getSerializable("punch");
                	if (punch != null) {
						Intent intent = new Intent(AdvpayCalendarActivity.this,
								AdvpayPunchMapActivity.class);
						intent.putExtra("ordid", orderId);
						intent.putExtra("pos", punch.getPos());
						intent.putExtra("date", date);
						intent.putExtra("address", punch.getAddress());
						intent.putExtra("photourl", punch.getUrl());
						intent.putExtra("area", area);
						// Type 1 when the punch has no off time, 2 when it has one.
						intent.putExtra("type", TextUtils.isEmpty(punch.getOfftime()) ? 1 : 2);
						intent.putExtra("punch", false);
						startActivity(intent);
					}
				} else {
					// A cell lacking either key pages the calendar if it belongs to another month:
					// a later year, or the same year with a later month, moves forward, and an
					// earlier one moves back; a cell in the shown month does nothing. The second
					// test cannot fire after a forward move, because the new month is then at most
					// the cell's month.
					if (tmpYear > year || (year == tmpYear && tmpMonth > month)) {
						moveToNextMonth();
					}
					if (tmpYear < year || (year == tmpYear && tmpMonth < month)) {
						moveToPreviousMonth();
					}
				}
            }
        });
		
		String yearString = year + getString(R.string.year);
		String monthString = month + getString(R.string.month);
		
		yearText.setText(yearString);
		monthText.setText(monthString);
		
		TextView lastMonth = (TextView) findViewById(R.id.last_month);
		TextView nextMonth = (TextView) findViewById(R.id.next_month);
		
		lastMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToPreviousMonth();
			}
		});
		
		nextMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToNextMonth();
			}
		});

		loadCalendar();

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ADVPAY_PUNCH");
		// punchReceiver is a field initialiser, so it is already set here; it is unregistered in
		// onDestroy, so reloads only happen while the activity exists.
		broadcastManager.registerReceiver(punchReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(punchReceiver);
	}

	/**
	 * An intent without an action is ignored; ADVPAY_PUNCH reloads whichever month is currently
	 * shown.
	 */
	private BroadcastReceiver punchReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}

			String action = intent.getAction();
			switch (action) {
				case "ADVPAY_PUNCH":
					// 通知工人打卡刷新
					loadCalendar();
					break;
			}
		}
	};
	
	private void loadCalendar() {
		// Parameters are the order id and the month as year-MM, so month 3 is sent as "03".
		String param = "ordid=" + orderId + "&month=" + year + "-" +
				String.format(Locale.CHINA, "%02d", month);
		String url = ApiUrls.buildApiUrl("/advpay/calendar.php", param);
		// What 0 is routed by CalendarHandler to handleCalendarResult.
		// Each request gets its own handler, so only the latest one is applied.
		calendarHandler = new CalendarHandler(this);
		RequestManager.getInstance().get(url, 0, calendarHandler);
	}
	
	private void handleCalendarResult(String result) {
		// A result equal to "error" is ignored and the grid and area stay as they were.
		if(TextUtils.equals(result, "error")){
			return;
		}

		Gson gson = new Gson();
		OrderPunchListRet punchListRet;
		try {
			// A parse exception or a null parse also leaves the grid and area unchanged.
			punchListRet = gson.fromJson(result, OrderPunchListRet.class);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (punchListRet == null) {
			return;
		}
		List<OrderPunch> punches = punchListRet.getPunchList();
		// area is kept for later day taps, which pass it to the map screen.
		area = punchListRet.getArea();
		calendarView.setData(punches);
	}
	
	/**
	 * 监听滑动事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach the activity go through the gesture detector, so flings page the
		// months.
		return gestureDetector.onTouchEvent(event);
	}

	public void moveMonth(int direction){
		if(direction == DIRECTION_NEXT){
			moveToNextMonth();
		} else if(direction == DIRECTION_PREVIOUS){
			moveToPreviousMonth();
		}
	}

	/**
	 * 移动到上个月
	 */
	private void moveToPreviousMonth() {
		// January wraps to December with the year decreased by one; the grid, header texts and
		// punch data are then refreshed for the new month.
		if(month == 1){
			month = 12;
			year--;
		} else {
			month--;
		}
		calendarView.setYearMonth(year, month);
		String yearString = year + getString(R.string.year);
		String monthString = month + getString(R.string.month);
		yearText.setText(yearString);
		monthText.setText(monthString);
		loadCalendar();
	}

	/**
	 * 移动到下个月
	 */
	private void moveToNextMonth() {
		// December wraps to January with the year increased by one, mirroring moveToPreviousMonth.
		if(month == 12){
			month = 1;
			year++;
		} else {
			month++;
		}
		calendarView.setYearMonth(year, month);
		String yearString = year + getString(R.string.year);
		String monthString = month + getString(R.string.month);
		yearText.setText(yearString);
		monthText.setText(monthString);
		loadCalendar();
	}
	
	/**
	 * Holds the activity weakly so a pending reply does not keep a finished activity alive, and
	 * drops messages once the activity is gone or a newer handler has replaced this one.
	 */
	private static class CalendarHandler extends Handler {
		private final WeakReference<AdvpayCalendarActivity> activityRef;
		
		public CalendarHandler(AdvpayCalendarActivity activity) {
			activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(activityRef.get()==null || activityRef.get().calendarHandler != this){
				return;
			}
			switch (msg.what) {
			case 0:
				activityRef.get().handleCalendarResult((String) msg.obj);
				break;
			}
		}
	}
}
