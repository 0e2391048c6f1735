/*
 * Shows a month grid of attendance records for one order and lets the user move between months.
 * The year and month fields (month 1 to 12) start at the current month and change through the
 * previous/next buttons, horizontal flings, and taps on cells that belong to a neighbouring month.
 * Each change updates the calendar view and labels, then calls loadAttendance, which replaces
 * handler so only the newest request's reply is applied. Tapping a day of the shown month that has
 * a record opens its detail in a HintDialog.
 */
package com.vallelin.work.activity.advpay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.AttendanceCalendarView;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.model.OrderAttendance;
import com.vallelin.work.model.OrderAttendanceListRet;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 考勤记录
 */
public class AttendanceCalendarActivity extends BaseActivity{
	private int year,month;
	private String ordId;//订单编号
	/**
	 * Positive means the previous month and negative means the next month. DIRECTION_NONE matches
	 * no case in switchMonth, so it does nothing.
	 */
	final int DIRECTION_PREVIOUS = 1;//前翻日历
	final int DIRECTION_NEXT = -1;//后翻日历
	final int DIRECTION_NONE = 0;//恢复原位
	private GestureDetector gestureDetector;
	private TextView yearText;
	private TextView monthText;
	private AttendanceCalendarView calendarView;
	
	/**
	 * Replies use what 0, matching the request code in loadAttendance.
	 */
	private CalendarHandler handler = new CalendarHandler(this);
	private static class CalendarHandler extends Handler{
		private final WeakReference<AttendanceCalendarActivity> activityRef;
		public CalendarHandler(AttendanceCalendarActivity activity){
			activityRef = new WeakReference<AttendanceCalendarActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Ignores replies for a collected activity, or for a handler replaced by a later
			// loadAttendance call after a fast month change.
			if(activityRef.get() == null || activityRef.get().handler != this)return;
			switch (msg.what) {
			case 0:
				activityRef.get().handleAttendanceResult((String)msg.obj);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_calendar);
		ordId = getIntent().getStringExtra("ordid");
		//实例化手势识别器
		gestureDetector = new GestureDetector(this, gestureListener);
		yearText = (TextView)findViewById(R.id.tv_year);
		monthText = (TextView)findViewById(R.id.tv_month);
		calendarView = (AttendanceCalendarView)findViewById(R.id.calendar);
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH)+1;
		calendarView.setYearMonth(year, month);
		calendarView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Bundle bundle = calendarView.getCalendarList().get(position);
				// Cells of the shown month carry "this". Only those that also carry "attendance"
				// open details, and such a tap never changes the month.
				if(bundle.containsKey("this") && bundle.containsKey("attendance")){
					OrderAttendance attendance = (OrderAttendance)bundle.getSerializable("attendance");
					if(attendance != null){
						showAttendanceDetail(attendance);
					}
					return;
				}
				int year_temp = bundle.getInt("year");
				int month_temp = bundle.getInt("month");
				// Cells from other months switch by comparing their year and month with the shown
				// ones. For example, with month 12 shown, a cell with year+1 and month 1 gives
				// year_temp>year and moves to the next month.
				if(year_temp>year || (year == year_temp && month_temp>month)){
					//显示下一个月
					showNextMonth();
				}
				if(year_temp<year || (year == year_temp && month_temp<month)){
					//显示上一个月
					showPreviousMonth();
				}
			}
		});
		String yearString = year+getString(R.string.year);
		String monthString = month+getString(R.string.month);
		yearText.setText(yearString);
		monthText.setText(monthString);
		//创建两个按钮的点击事件
		TextView lastMonth = (TextView)findViewById(R.id.last_month);
		TextView nextMonth = (TextView)findViewById(R.id.next_month);
		lastMonth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {showPreviousMonth();}
		});
		nextMonth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {showNextMonth();}
		});
		loadAttendance();
	}
	
	private void showAttendanceDetail(OrderAttendance attendance){
		String title = attendance.getDay()+getString(R.string.attendance_record);
		HintDialog hintDialog = new HintDialog(this,attendance.getContent(),title,getString(R.string.ok));
		hintDialog.show();
	}

	/*** 加载考勤日历数据 */
	private void loadAttendance(){
		StringBuilder sb = new StringBuilder();
		// The month is zero-padded in the request, so month 3 is sent as year plus "-03".
		String reportDate = year+"-"+String.format(Locale.CHINA, "%02d", month);
		sb.append("ordid=").append(this.ordId).append("&month=").append(reportDate);
		String url = ApiUrls.buildApiUrl("/advpay/attendance_calendar.php", sb.toString());
		handler = new CalendarHandler(this);
		RequestManager.getInstance().get(url, 0, handler);
	}
	/*** 解析返回数据 */
	private void handleAttendanceResult(String jsonString){
		if(TextUtils.equals(jsonString, "error"))return;
		Gson gson = new Gson();
		OrderAttendanceListRet ret;
		try {
			// On a parse failure, the calendar keeps its previous data.
			ret = gson.fromJson(jsonString, OrderAttendanceListRet.class);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Gson's fromJson returns null for empty input.
		if(ret == null)return;
		final List<OrderAttendance> attendanceList = ret.getAttendanceList();
		calendarView.setData(attendanceList);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 把事件传递给手势识别器
		return gestureDetector.onTouchEvent(event);
	}
	/***
	 * 手势监听
	 */
	GestureDetector.OnGestureListener gestureListener = new SimpleOnGestureListener(){
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
			// Only horizontal travel is used. A rightward swipe (x>0) goes back a month and a
			// leftward swipe goes forward. Speed and vertical distance are ignored.
			float x = e2.getX() - e1.getX();
			if (x > 0) {
				switchMonth(DIRECTION_PREVIOUS);
			} else if (x < 0) {
				switchMonth(DIRECTION_NEXT);
			} else {
				switchMonth(DIRECTION_NONE);
			}
			return true;
		}};
	/***
	 * 根据方向来切换日历
	 */
	public void switchMonth(int direction) {
		switch (direction) {
		case DIRECTION_PREVIOUS:
			//显示上一个月
			showPreviousMonth();
			break;
		case DIRECTION_NEXT:
			//显示下一个月
			showNextMonth();
			break;
		}
	}
	//显示上一个月
	private void showPreviousMonth(){
		// Wraps across the year: month 1 of year Y becomes month 12 of Y-1.
		if (month == 1) {
			month=12;
			year--;
		} else --month;
		calendarView.setYearMonth(year, month);
		String yearString = year+getString(R.string.year);
		String monthString = month+getString(R.string.month);
		yearText.setText(yearString);
		monthText.setText(monthString);
		loadAttendance();
	}
	//显示下一个月
	private void showNextMonth(){
		// Wraps forward: month 12 of year Y becomes month 1 of Y+1.
		if (month == 12) {
			month=1;
			year++;
		} else ++month;
		calendarView.setYearMonth(year, month);
		String yearString = year+getString(R.string.year);
		String monthString = month+getString(R.string.month);
		yearText.setText(yearString);
		monthText.setText(monthString);
		loadAttendance();
	}
}
