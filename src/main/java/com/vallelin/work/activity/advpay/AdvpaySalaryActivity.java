/*
 * Shows the salary slip for one order and one month, starting with the month before the current
 * one. onCreate fills yearMonths with twelve months, the popup is built from that list the first
 * time the month row is tapped, and each pick resets salaryInfo and calls loadSalaryInfo again.
 * Replies come back through SalaryHandler with what 1 and reach handleSalaryInfoResult, which sets
 * salaryInfo and switches between the content view and the empty view. The record link opens
 * AdvpayRecordActivity for the same order and month, but only once salaryInfo is set.
 */
package com.vallelin.work.activity.advpay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.model.YearMonth;
import com.vallelin.work.util.DateTimeUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * 预支薪资
 */
public class AdvpaySalaryActivity extends BaseActivity{
	private String orderId;//订单编号
	/**
	 * Null until a reply with a "salaryInfo" object arrives. It is reset to null on each month
	 * pick, so the record link stays inactive while a new month loads or when that month has no
	 * slip.
	 */
	private JSONObject salaryInfo;//工资单信息
	/**
	 * The month sent to the server and passed to the record screen, as made by
	 * DateTimeUtils.formatYearMonth.
	 */
	private String month;
	private PopupWindow datePopup;//日期弹窗
	
	private TextView monthView,contentView,emptyView;
	private LinearLayout monthLayout;
	private SalaryHandler handler = new SalaryHandler(this);
	private static class SalaryHandler extends Handler{
		private final WeakReference<AdvpaySalaryActivity> activityRef;
		public SalaryHandler(AdvpaySalaryActivity activity){
			activityRef = new WeakReference<AdvpaySalaryActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Drops the message if the activity has been collected, or if a later loadSalaryInfo
			// call has replaced this handler with a new one.
			if(activityRef.get() == null || activityRef.get().handler != this)return;
			switch (msg.what) {
			case 1://工资单信息
				activityRef.get().handleSalaryInfoResult((String)msg.obj);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advpay_salary);
		orderId = getIntent().getStringExtra("ordid");
		//查询记录
		TextView recordText = (TextView)findViewById(R.id.advpay_record);
		recordText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(salaryInfo == null)return;
				Intent intent = new Intent(AdvpaySalaryActivity.this,AdvpayRecordActivity.class);
				intent.putExtra("ordid", orderId);
				intent.putExtra("month", month);
				startActivity(intent);
			}
		});
		monthView = (TextView)findViewById(R.id.month);//月份
		contentView = (TextView)findViewById(R.id.content);
		emptyView = (TextView)findViewById(R.id.empty);
		monthLayout = (LinearLayout)findViewById(R.id.layout_month);
		monthLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(datePopup == null){buildMonthPopup();}
				showDropDown();
			}
		});
		// Steps back one month, so the screen opens on last month's slip. Calendar.MONTH is
		// zero-based, so the +1 below gives months 1 to 12.
		Calendar calendar = Calendar.getInstance();calendar.add(Calendar.MONTH, -1);
		int year_temp = calendar.get(Calendar.YEAR);
		int month_temp = calendar.get(Calendar.MONTH)+1;
		monthView.setText(DateTimeUtils.formatChineseYearMonth(year_temp, month_temp));
		month = DateTimeUtils.formatYearMonth(year_temp, month_temp);
		loadSalaryInfo();
		// Lists twelve months, newest first, starting at the month shown. month_temp is
		// decremented after each add, and when it reaches 0 it wraps to 12 of the prior year. For
		// example, starting at month 2 of year Y gives (Y,2), (Y,1), then (Y-1,12) and so on.
		for(int i=0;i<12;i++){
			if(month_temp == 0){
				month_temp = 12;
				year_temp--;
			}
			YearMonth yearMonth = new YearMonth(year_temp, month_temp);
			month_temp--;
			yearMonths.add(yearMonth);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(datePopup != null){
			datePopup.dismiss();
			datePopup = null;
		}
	}
	
	/**
	 * Filled once in onCreate and only read by buildMonthPopup, which runs after onCreate.
	 */
	private List<YearMonth> yearMonths = new ArrayList<YearMonth>();
	/*** 创建月份选择弹窗 */
	@SuppressLint("InflateParams")
	private void buildMonthPopup(){
		final View layout = getLayoutInflater().inflate(R.layout.popup_date_select, null);
		LinearLayout dateLayout = (LinearLayout)layout.findViewById(R.id.layout_date);
		for(int i=0;i<yearMonths.size();i++){
			TextView yearText = new TextView(this);
			final YearMonth yearMonth = yearMonths.get(i);
			String yearString = yearMonth.getYear()+getString(R.string.year);
			// Months below 10 get a leading zero, so month 3 shows as "03".
			yearText.setText(yearString+(yearMonth.getMonth()<10?"0"+yearMonth.getMonth():yearMonth.getMonth())+getString(R.string.month));
			yearText.setTextColor(ContextCompat.getColor(this, R.color.gray_666));
			yearText.setGravity(Gravity.CENTER);
			yearText.setBackgroundResource(R.drawable.layer_bottom);
			int padding = DensityUtil.dpToPx(this, 15.0F);
			yearText.setPadding(0, padding, 0, padding);
			// The last row has its divider background removed.
			if(i == yearMonths.size()-1){yearText.setBackgroundResource(0);}
			yearText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int year = yearMonth.getYear();
					int month = yearMonth.getMonth();
					datePopup.dismiss();
					monthView.setText(DateTimeUtils.formatChineseYearMonth(year, month));
					// The outer field is named explicitly because the local variable month shadows
					// it.
					AdvpaySalaryActivity.this.month = DateTimeUtils.formatYearMonth(year, month);
					salaryInfo = null;
					loadSalaryInfo();
				}
			});
			dateLayout.addView(yearText);
		}
		int width = DensityUtil.dpToPx(this, 135.0F);
		// The popup is 135dp wide and focusable. With a background drawable set and outside touch
		// enabled, a tap outside it closes it.
		datePopup = new PopupWindow(layout, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		datePopup.setBackgroundDrawable(new ColorDrawable());
		datePopup.setFocusable(true);
		datePopup.setOutsideTouchable(true);
		datePopup.setTouchable(true);
		datePopup.setContentView(layout);
	}
	/*** 显示popupwindow */
	private void showDropDown(){
		datePopup.showAsDropDown(monthLayout, 0, 0);
	}
	/*** 获取工资单信息 */
	private void loadSalaryInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append("ordid=").append(this.orderId).append("&month=").append(month);
		String url = ApiUrls.buildApiUrl("/order/salary_info.php", sb.toString());
		// Each request gets its own handler, so only the reply for the month now shown is applied.
		handler = new SalaryHandler(this);
		RequestManager.getInstance().get(url, 1, handler);
	}
	
	/*** 解析返回数据 */
	private void handleSalaryInfoResult(String jsonString){
		// A reply equal to "error" is ignored, leaving the previous content or empty text on
		// screen.
		if(TextUtils.equals(jsonString, "error"))return;
		try {
			JSONObject jo = new JSONObject(jsonString);
			final int ret = jo.optInt("ret");
			// Any ret other than 1 leaves the views unchanged.
			if(ret == 1){
				salaryInfo = jo.has("salaryInfo")?jo.getJSONObject("salaryInfo"):null;
				if(salaryInfo == null){
					emptyView.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.GONE);
					// The empty message includes the month label as shown, so it always names the
					// month the user picked.
					String emptyInfo = "暂无"+monthView.getText().toString()+"工资条记录";
					emptyView.setText(emptyInfo);
				}else{
					contentView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					// getString throws if "content" is missing, and the catch below absorbs it.
					String content = salaryInfo.getString("content");
					contentView.setText(content);
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
}
