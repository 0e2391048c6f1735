/*
 * Binds a list of orders to the rows of a RecyclerView, filling in company, fee, state and pay
 * text for each row and choosing which action buttons to show. Each row's visible buttons depend
 * on the order's state, its advance-pay and apply flags, the row position and two adapter-wide
 * display modes. Clicks open detail activities, send local broadcasts or start the
 * interview-result flow. That flow chains a select dialog, a confirm dialog and a form POST whose
 * reply comes back through AdapterHandler. The first row can run a per-holder countdown timer
 * whose end time is kept in the adapter, so rebinding the same order resumes it rather than
 * restarting it.
 */
package com.vallelin.work.activity.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.advpay.AdvpayActivity;
import com.vallelin.work.activity.advpay.AttendanceCalendarActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.activity.order.CalendarActivity;
import com.vallelin.work.activity.remark.AddRemarkActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.PunchDialog;
import com.vallelin.work.custom.SelectDialog;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.Photo;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的订单适配器
 */
public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private List<Order> orders;
	/**
	 * Stores, for each order that has started a countdown, the elapsedRealtime value at which it
	 * ends. The map compares keys by identity, so a reloaded list with new Order objects gets
	 * fresh deadlines even when their data is equal.
	 */
	private final Map<Order, Long> deadlines = new IdentityHashMap<>();
	private UserPrefs userPrefs;
	private ImageLoader imageLoader;
	private boolean hideAllActions = false;   // 取消所有按钮
	private boolean showInterviewOnly = false;  // 只显示面试确认按钮
	/**
	 * Receives the interview-result POST reply. AdapterHandler reaches the adapter only through a
	 * weak reference.
	 */
	private AdapterHandler handler = new AdapterHandler(this);

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createOrderViewHolder builds every holder this adapter receives.
		this.bindOrder((OrderViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return this.createOrderViewHolder(parent, viewType);
	}

	/**
	 * Cancels the row's countdown and clears the field, so a later block or bind does not cancel
	 * it twice. Later text written to subsidyInfo is also not overwritten by the next tick.
	 */
	private void stopTimer(OrderViewHolder holder) {
		if (holder.countDownTimer != null) {
			holder.countDownTimer.cancel();
			holder.countDownTimer = null;
		}
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to it show only after the
	 * caller notifies the adapter.
	 */
	public OrderAdapter(Context context, List<Order> orders) {
		this.context = context;
		this.orders = orders;
		this.userPrefs = UserPrefs.getInstance(context, "user");
		imageLoader = RequestManager2.getInstance().getImageLoader();
	}

	/**
	 * Takes effect only when rows are next bound, because it does not notify the adapter itself.
	 */
	public void setHideAllActions(boolean hideAllActions) {
		this.hideAllActions = hideAllActions;
	}

	/**
	 * Like setHideAllActions, this is read during binding. When both modes are set, hideAllActions
	 * wins.
	 */
	public void setShowInterviewOnly(boolean showInterviewOnly) {
		this.showInterviewOnly = showInterviewOnly;
	}

	public OrderViewHolder createOrderViewHolder(ViewGroup parent, int viewType) {
		// Passing the parent with attachToRoot false lets the row's layout params come from the
		// RecyclerView without adding the view yet.
		View view = LayoutInflater.from(context).inflate(R.layout.item_order, parent, false);
		OrderViewHolder holder = new OrderViewHolder(view);
		return holder;
	}

	public void bindOrder(OrderViewHolder holder, int position) {
		// Assumes every order has job info and that job has company info; a null at either step
		// throws here.
		final Order order = orders.get(position);
		final Job job = order.getJobInfo();
		final Company company = job.getCompanyinfo();

		String company_text = company.getShortname() + " " + job.getJobcatename();
		holder.companyName.setText(company_text);
		holder.companyName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, JobDetailActivity.class);
				intent.putExtra("jobid", job.getJobid());
				intent.putExtra("companyname", company.getShortname());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		// Hidden first so a recycled row does not keep an earlier label. Advpay values 1, 2 and 3
		// pick the label, and any other value leaves it hidden.
		holder.advFlag.setVisibility(View.GONE);
		if (order.getAdvpay() == 1) {
			holder.advFlag.setText(context.getString(R.string.advpay));
			holder.advFlag.setVisibility(View.VISIBLE);
		} else if (order.getAdvpay() == 2) {
			holder.advFlag.setText(context.getString(R.string.advpay_week));
			holder.advFlag.setVisibility(View.VISIBLE);
		} else if (order.getAdvpay() == 3) {
			holder.advFlag.setText(context.getString(R.string.advpay_month));
			holder.advFlag.setVisibility(View.VISIBLE);
		}

		holder.state.setText(order.getStatestr());
		// Keeps the first 16 characters of the creation time; a shorter string throws
		// StringIndexOutOfBoundsException.
		String time_text = order.getCtime().substring(0, 16);
		holder.time.setText(time_text);

		holder.logo.setDefaultImageResId(R.drawable.logo_default);
		holder.logo.setErrorImageResId(R.drawable.logo_default);
		// With no icon, or with iconflag 1, a text avatar is drawn from the short name and the
		// company color; otherwise the icon URL is loaded, with the default logo used while
		// loading and on error.
		if (company.getIcon() == 0 || company.getIconflag() == 1)
		{
			Bitmap bmp = BitmapUtils.createTextAvatar(company.getShortname(), company.getColor());
			holder.logo.setLocalImageBitmap(bmp);
		} else
		{
			holder.logo.setImageUrl(company.getIconurl(), imageLoader);
		}

		// A subsidy description takes priority over the sum. For example, fees of 50, 30 and 20
		// give 100, shown as the collect_fee text, then 100, then the yuan text; a sum of 0 or
		// less shows the free text.
		int fee = order.getAgencyfee() + order.getServicefee() + order.getBaseprice();
		String fee_text = "";
		if (!TextUtils.isEmpty(order.getSubsidydesc()))
		{
			fee_text = order.getSubsidydesc();
		} else if (fee > 0)
		{
			fee_text = context.getString(R.string.collect_fee) + fee + context.getString(R.string.yuan);
		} else
		{
			fee_text = context.getString(R.string.free);
		}
		holder.fee.setText(fee_text);

		// A recycled holder may still carry the previous row's timer, which would keep writing its
		// countdown into this row.
		if (holder.countDownTimer != null) {
			holder.countDownTimer.cancel();
			holder.countDownTimer = null;
		}
		
		if (!TextUtils.isEmpty(order.getJobpay())) {
			holder.jobPay.setText(order.getJobpay());
			holder.jobPay.setVisibility(View.VISIBLE);
		} else {
			holder.jobPay.setText("");
			holder.jobPay.setVisibility(View.GONE);
		}

		// Holders are recycled, so every optional control is first reset to its default here. The
		// blocks below then turn on only what this order needs.
		holder.remarkButton.setVisibility(View.VISIBLE);
		holder.workCardButton.setVisibility(View.GONE);
		holder.moneyLayout.setVisibility(View.GONE);
		holder.punchButton.setVisibility(View.GONE);
		holder.applyButton.setVisibility(View.GONE);
		holder.applyBalanceButton.setVisibility(View.GONE);
		holder.lotteryButton.setVisibility(View.GONE);
		holder.advpayButton.setVisibility(View.GONE);
		holder.attendanceButton.setVisibility(View.GONE);
		holder.subsidyPhotoButton.setVisibility(View.GONE);

		// The on/off punch button appears only for orders in state 6 without advance pay, in the
		// default display mode, and when the stored uid is one of these three ids.
		String[] permit_arr = new String[]{"100007", "100035", "100079"};
		if (order.getState() == 6 && order.getAdvpay() == 0 && !hideAllActions && !showInterviewOnly
				&& Arrays.asList(permit_arr).contains(userPrefs.getUid())) {
			holder.onOffPunchButton.setVisibility(View.VISIBLE);
		} else {
			holder.onOffPunchButton.setVisibility(View.GONE);
		}

		// The listener is attached whether or not the button is shown; hidden views receive no
		// clicks.
		holder.onOffPunchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CalendarActivity.class);
				intent.putExtra("ordid", order.getOrdid());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		// Resets the info line's text, color and visibility. Each block below that writes it can
		// then assume a blank, hidden line.
		holder.subsidyInfo.setText("");
		holder.subsidyInfo.setTextColor(ContextCompat.getColor(context,R.color.main2));
		holder.subsidyInfo.setVisibility(View.GONE);

		// Cleared because these two listeners are attached only under certain conditions, and a
		// recycled row must not keep the previous order's handlers.
		holder.punchButton.setOnClickListener(null);
		holder.subsidyPhotoButton.setOnClickListener(null);

		// 倒计时和打卡按钮，只显示在第一个订单上
		int state = order.getState();
		// A positive interval wins over punching, so a first-row order in state 6 shows either the
		// countdown or the punch button, never both.
		if (position == 0 && state == 6) {
			if (order.getInterval() > 0) {
				// The interval is in seconds and the timer wants milliseconds, ticking once a
				// second. For example, an interval of 90061 starts at "1天01时01分01秒". It counts down
				// to the end set at the order's first bind, so a rebind keeps the time left, and once
				// that end has passed the timer finishes at once and hides the text.
				Long end = deadlines.get(order);
				if (end == null) {
					end = SystemClock.elapsedRealtime() + order.getInterval() * 1000;
					deadlines.put(order, end);
				}
				// Passes the time still left. On a rebind after 30 seconds of a 120-second
				// interval, the new timer runs for about 90000 ms.
				holder.countDownTimer = new OrderIntervalTimer(end - SystemClock.elapsedRealtime(), 1000);
				// The holder must be set before start, because onTick and onFinish both write to
				// holder.subsidyInfo.
				holder.countDownTimer.setHolder(holder);
				holder.subsidyInfo.setVisibility(View.VISIBLE);
				holder.countDownTimer.start();
			} else if (order.getDay() > 0 && order.getPunchday() < order.getDay()) {
				// The {day} placeholder takes the punched-day count; for example, 3 punched days
				// puts 3 in its place.
				String punch_text = context.getString(R.string.punch_day).replace("{day}", String.valueOf(order.getPunchday()));
				holder.subsidyInfo.setText(punch_text);
				holder.subsidyInfo.setVisibility(View.VISIBLE);

				// A filled blue button shows that the order has been punched; an outlined one
				// invites a punch, and its click opens PunchDialog either way.
				if (order.isPunch()) {
					holder.punchButton.setText(context.getString(R.string.has_punched));
					holder.punchButton.setBackgroundResource(R.drawable.shape_blue_circle);
					holder.punchButton.setTextColor(ContextCompat.getColor(context,R.color.white));
				} else {
					holder.punchButton.setText(context.getString(R.string.punch_in));
					holder.punchButton.setBackgroundResource(R.drawable.layer_blue_circle);
					holder.punchButton.setTextColor(ContextCompat.getColor(context,R.color.blue_link));
				}

				holder.punchButton.setVisibility(View.VISIBLE);
				holder.punchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PunchDialog dialog = new PunchDialog(context, order);
						dialog.show();
					}
				});
			}
		}
		
		// 预支按钮，只显示在第一个订单上
		if (position == 0 && order.getAdvpay() > 0) {
			// Advance pay is offered on the first row only. The click handler below checks the
			// state again before opening anything.
			holder.advpayButton.setVisibility(View.VISIBLE);
		}

		// Restores the active style, because the apply-state branches below may have greyed out
		// these buttons on a recycled row.
		holder.applyButton.setBackgroundResource(R.drawable.layer_blue_circle);
		holder.applyButton.setTextColor(ContextCompat.getColor(context,R.color.blue_link));
		holder.applyBalanceButton.setBackgroundResource(R.drawable.layer_blue_circle);
		holder.applyBalanceButton.setTextColor(ContextCompat.getColor(context,R.color.blue_link));

		// Both apply buttons open OrderFeeApplyActivity with the whole order. Type 1 is sent here
		// and type 4 for the balance button below.
		holder.applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, OrderFeeApplyActivity.class);
				in.putExtra("order", order);
				in.putExtra("type", 1);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(in);
			}
		});

		holder.applyBalanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(context, OrderFeeApplyActivity.class);
				in.putExtra("order", order);
				in.putExtra("type", 4);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(in);
			}
		});

		// Applies only when the order has both a prepay and a roster. It stops any countdown
		// first, so the messages below are not overwritten each second.
		if (order.getPrepay() > 0 && order.getRoster() > 0) {
			if (holder.countDownTimer != null) {
				holder.countDownTimer.cancel();
				holder.countDownTimer = null;
			}
			
			// An apply record counts only if it carries a non-empty ordid.
			if (order.getApplyInfo1() != null && !TextUtils.isEmpty(order.getApplyInfo1().getOrdid())) {
				int apply_state = order.getApplyInfo1().getState();
				
				// State 1 greys out the apply button and makes its click show a toast instead of
				// opening the form. The info line then shows the pending-apply tip.
				if (apply_state == 1) {
					holder.applyButton.setBackgroundResource(R.drawable.shape_unable_circle);
					holder.applyButton.setTextColor(ContextCompat.getColor(context,R.color.white));
					
					holder.applyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(context, context.getString(R.string.check_for_subsidy_apply), Toast.LENGTH_SHORT).show();
						}
					});
					
					holder.subsidyInfo.setText(context.getString(R.string.subsidy_apply_tip));
					holder.subsidyInfo.setTextColor(ContextCompat.getColor(context,R.color.main4));
					holder.subsidyInfo.setVisibility(View.VISIBLE);
				} else if (apply_state == 2 && !TextUtils.isEmpty(order.getApplyInfo1().getReason())) {
					String error_text = context.getString(R.string.subsidy_reject_reason) + order.getApplyInfo1().getReason();
					
					holder.subsidyInfo.setText(error_text);
					holder.subsidyInfo.setTextColor(ContextCompat.getColor(context,R.color.main4));
					holder.subsidyInfo.setVisibility(View.VISIBLE);
				}
			}
		}

		// Same pattern as the prepay block, for the balance application recorded in applyInfo4. A
		// balance message replaces any subsidy message written above.
		if (order.getBprepay() > 0 && order.getRoster() > 0 
				&& order.getApplyInfo4() != null && !TextUtils.isEmpty(order.getApplyInfo4().getOrdid())) {
			int apply_4_state = order.getApplyInfo4().getState();
			
			if (apply_4_state == 1) {
				holder.applyBalanceButton.setBackgroundResource(R.drawable.shape_unable_circle);
				holder.applyBalanceButton.setTextColor(ContextCompat.getColor(context,R.color.white));
				
				holder.applyBalanceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(context, context.getString(R.string.check_for_balance_apply), Toast.LENGTH_SHORT).show();
					}
				});
				
				stopTimer(holder);
				holder.subsidyInfo.setText(context.getString(R.string.balance_apply_tip));
				holder.subsidyInfo.setTextColor(ContextCompat.getColor(context,R.color.main4));
				holder.subsidyInfo.setVisibility(View.VISIBLE);
			} else if (apply_4_state == 2 && !TextUtils.isEmpty(order.getApplyInfo4().getReason())) {
				String error_text = "";
				
				// When the subsidy application was also rejected with a reason, its reason is
				// placed on a first line above the balance reason, so both rejections stay
				// visible.
				if (order.getApplyInfo1() != null && !TextUtils.isEmpty(order.getApplyInfo1().getOrdid())
						&& order.getApplyInfo1().getState() == 2 && !TextUtils.isEmpty(order.getApplyInfo1().getReason())) {
					error_text = context.getString(R.string.subsidy_reject_reason) + order.getApplyInfo1().getReason() + '\n';
				}
					
				error_text += (context.getString(R.string.balance_reject_reason) + order.getApplyInfo4().getReason());
				stopTimer(holder);
				
				holder.subsidyInfo.setText(error_text);
				holder.subsidyInfo.setTextColor(ContextCompat.getColor(context,R.color.main4));
				holder.subsidyInfo.setVisibility(View.VISIBLE);
			}
		}

		//显示乐捐码申请(不管什么状态都要显示)
		if (order.getLdpay() == 1 && order.getLdroster() > 0) {
			// The {num} placeholder takes the sum of both rosters. For example, roster 2 and
			// ldroster 3 give 5.
			int roster_num = order.getRoster() + order.getLdroster();
			stopTimer(holder);
			holder.subsidyInfo.setText(context.getString(R.string.ldcompany_pay3).replace("{num}", String.valueOf(roster_num)));
			holder.subsidyInfo.setVisibility(View.VISIBLE);
			holder.subsidyInfo.setTextColor(ContextCompat.getColor(context,R.color.main4));
		}

		//显示乐捐码信息
		if (order.getLdpaid() == 1) {
			// Runs after the ldroster block, so when both apply this message is the one that
			// stays.
			stopTimer(holder);
			holder.subsidyInfo.setText(context.getString(R.string.ldcompany_pay2));
			holder.subsidyInfo.setVisibility(View.VISIBLE);
			holder.subsidyInfo.setTextColor(ContextCompat.getColor(context,R.color.main4));
		}

		// Sends a local, in-process broadcast with the order id rather than opening a screen
		// directly.
		holder.workCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("ORDER_WORK_CARD");
				intent.putExtra("ordid", order.getOrdid());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		});

		// The new-task flag is needed because the context may not be an Activity, and starting an
		// activity from a non-activity context requires it.
		holder.remarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddRemarkActivity.class);
				intent.putExtra("ordid", order.getOrdid());
				intent.putExtra("companyInfo", company);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		// Opens the two-step interview-result flow for this order's id.
		holder.interviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseInterviewResult(order.getOrdid());
			}
		});

		holder.advpayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only state 6 opens AdvpayActivity; lower states and higher states each show
				// their own toast.
				if (order.getState() < 6) {
					Toast.makeText(context, "订单状态未显示“入职成功”！请联系经纪人更改状态后重试！", Toast.LENGTH_SHORT).show();
				} else if (order.getState() > 6) {
					Toast.makeText(context, "订单已完成", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(context, AdvpayActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});

		holder.attendanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AttendanceCalendarActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("ordid", order.getOrdid());
				context.startActivity(intent);
			}
		});

		// State 1 gets the main4 color and every other state gets gray_666.
		if (state == 1) {
			holder.state.setTextColor(ContextCompat.getColor(context, R.color.main4));
		} else {
			holder.state.setTextColor(ContextCompat.getColor(context, R.color.gray_666));
		}
		
		// The thumbnail URL is set in every mode, but its visibility changes only in the default
		// mode below.
		holder.workCardImage.setImageUrl(order.getWophotourl(), imageLoader);
		holder.workCardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An id of 0 means no work card photo, so the click does nothing.
				if (order.getWophotoid() == 0) {
					return;
				}

				ArrayList<String> imgUrls = new ArrayList<>();
				imgUrls.add(order.getWophotourl());
				
				Intent intent = new Intent(context, PhotoActivity.class);
				intent.putStringArrayListExtra("imgList", imgUrls);
				intent.putExtra("copy", false);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		// 隐藏操作按钮
		if (hideAllActions) {
			// Hides every action except the remark button, which stays visible from the reset
			// above. The countdown may keep running, but its text stays hidden.
			holder.interviewButton.setVisibility(View.GONE);
			holder.subsidyInfo.setVisibility(View.GONE);
			holder.applyButton.setVisibility(View.GONE);
			holder.applyBalanceButton.setVisibility(View.GONE);
			holder.punchButton.setVisibility(View.GONE);
			holder.advpayButton.setVisibility(View.GONE);
			holder.attendanceButton.setVisibility(View.GONE);
		}

		// 只显示面试确认按钮
		else if (showInterviewOnly) {
			// Shows the interview button whatever the order's state, and hides the remark button
			// along with the other actions.
			holder.remarkButton.setVisibility(View.GONE);
			holder.interviewButton.setVisibility(View.VISIBLE);

			holder.subsidyInfo.setVisibility(View.GONE);
			holder.applyButton.setVisibility(View.GONE);
			holder.applyBalanceButton.setVisibility(View.GONE);
			holder.punchButton.setVisibility(View.GONE);
			holder.advpayButton.setVisibility(View.GONE);
			holder.attendanceButton.setVisibility(View.GONE);
		}

		// 显示所有按钮
		else {
			// A filled blue remark button marks an order already remarked; an outlined one offers
			// a remark.
			if (order.getRemark() == 1) {
				holder.remarkButton.setText(context.getString(R.string.remarked));
				holder.remarkButton.setBackgroundResource(R.drawable.shape_blue_circle);
				holder.remarkButton.setTextColor(ContextCompat.getColor(context,R.color.white));
			} else {
				holder.remarkButton.setText(context.getString(R.string.remark));
				holder.remarkButton.setBackgroundResource(R.drawable.layer_blue_circle);
				holder.remarkButton.setTextColor(ContextCompat.getColor(context,R.color.blue_link));
			}

			// Outside the interview-only mode, interview confirmation is offered only in state 1.
			if (state == 1) {
				holder.interviewButton.setVisibility(View.VISIBLE);
			} else {
				holder.interviewButton.setVisibility(View.GONE);
			}

			if (order.getWophotoid() == 0) {
				holder.workCardImage.setVisibility(View.GONE);
			} else {
				holder.workCardImage.setVisibility(View.VISIBLE);
			}

			// In state 6 the work-card button is shown, with upload text and an outlined style
			// when no photo exists, or done text and a filled style when one does.
			if (state == 6) {
				holder.workCardButton.setVisibility(View.VISIBLE);
				if (order.getWophotoid() == 0) {
					holder.workCardButton.setText(context.getString(R.string.upload_work_card));
					holder.workCardButton.setBackgroundResource(R.drawable.layer_blue_circle);
					holder.workCardButton.setTextColor(ContextCompat.getColor(context,R.color.blue_link));
				} else {
					holder.workCardButton.setText(context.getString(R.string.upload_work_card_done));
					holder.workCardButton.setBackgroundResource(R.drawable.shape_blue_circle);
					holder.workCardButton.setTextColor(ContextCompat.getColor(context,R.color.white));
				}
			}


			// Gathers every subsidy photo URL in list order into the list the viewer opens, with
			// copying allowed, unlike the single work-card view.
			List<Photo> photos = order.getPhotoList();
			if (photos != null && photos.size() > 0) {
				holder.subsidyPhotoButton.setVisibility(View.VISIBLE);
				final ArrayList<String> imgUrls = new ArrayList<>();
				for (int i=0; i<photos.size(); i++) {
					imgUrls.add(photos.get(i).getUrl());
				}
				holder.subsidyPhotoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, PhotoActivity.class);
						intent.putStringArrayListExtra("imgList", imgUrls);
						intent.putExtra("copy", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
			}
		}

		// Set last, so a tap anywhere outside the buttons opens the order's detail screen.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OrderDetailActivity.class);
				intent.putExtra("ordid", order.getOrdid());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return orders.size();
	}

	@Override
	public long getItemId(int position) {
		// Keeps RecyclerView's default, which returns NO_ID for every position.
		return super.getItemId(position);
	}

	/**
	 * Shows the interview results from the resource array. Index 0 sends state 3 and index 1 sends
	 * state 4; any other index does nothing.
	 */
	private void chooseInterviewResult(final String ordId) {
		SelectDialog dialog = new SelectDialog(context);
		dialog.setTitleText(context.getString(R.string.select_interview_result));
		String[] items = context.getResources().getStringArray(R.array.interview_result_list);
		dialog.setItems(items);
		dialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
			@Override
			public void onItemSelect(int index, String item) {
				switch (index) {
					case 0:
						confirmInterviewResult(ordId, 3);
						break;

					case 1:
						confirmInterviewResult(ordId, 4);
						break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Asks for confirmation before sending; the request is made only from onConfirm.
	 */
	private void confirmInterviewResult(final String ordId, final int state) {
		ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.interview_result_confirm));
		dialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				requestInterviewResult(ordId, state);
			}
		});
		dialog.show();
	}

	/**
	 * Posts the order id and the chosen state as form fields. The reply is tagged 1, the code
	 * AdapterHandler checks.
	 */
	private void requestInterviewResult(String ordId, int state) {
		HashMap<String, String> params = new HashMap<>();
		params.put("ordid", ordId);
		params.put("state", String.valueOf(state));

		String url = ApiUrls.buildApiUrl("/user/order_interview_result.php", "");
		RequestManager.getInstance().postForm(url, 1, handler, params);
	}

	/**
	 * The reply string "error" is treated as a failed request and ignored.
	 */
	private void handleInterviewResponse(String jsonStr) {
		if (TextUtils.equals("error", jsonStr))
			return;

		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int ret = jsonObject.optInt("ret", 0);
			// Only ret 1 counts as success; a missing ret defaults to 0 and is ignored.
			if (ret == 1) {
				if (jsonObject.has("agent_edit")) {
					Toast.makeText(context, context.getString(R.string.order_is_edited), Toast.LENGTH_SHORT).show();
				}

                // The broadcast carries the id, state and state text from the server reply, not
                // the values sent. This lets a listener update the row with what the server
                // stored.
                Intent intent = new Intent();
                intent.setAction("ORDER_INTERVIEW_RESULT");
                intent.putExtra("ordid", jsonObject.optString("ordid"));
                intent.putExtra("state", jsonObject.optInt("state"));
                intent.putExtra("statestr", jsonObject.optString("statestr"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Being static, the handler holds no implicit reference to the adapter, and the weak reference
	 * lets a pending reply arrive after the adapter is gone without keeping it alive.
	 */
	private static class AdapterHandler extends Handler {
		private final WeakReference<OrderAdapter> adapterRef;

		public AdapterHandler(OrderAdapter adapter) {
			adapterRef = new WeakReference<>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the adapter has been collected are dropped.
			if (adapterRef.get() == null)
				return;

			// Only what 1, the tag used by requestInterviewResult, is handled; other messages are
			// ignored.
			if (msg.what == 1) {
				adapterRef.get().handleInterviewResponse((String) msg.obj);
			}
		}
	}

	/**
	 * Looks up every child view once when the holder is created, so binding reuses the same
	 * references.
	 */
	public class OrderViewHolder extends RecyclerView.ViewHolder {
		public MyNetworkImageView logo;
		public TextView companyName;
		public TextView advFlag;
		public TextView time;
		public TextView state;
		public TextView fee;
		public TextView jobPay;
		public TextView subsidyInfo;

		public LinearLayout moneyLayout;
		public TextView money;
		public NetworkImageView workCardImage;
		public TextView workCardButton;
		public TextView punchButton;
		public TextView applyButton;
		public TextView applyBalanceButton;
		public TextView remarkButton;
		public TextView interviewButton;
		public TextView lotteryButton;
		public TextView advpayButton;
		public TextView attendanceButton;
		public TextView onOffPunchButton;
		public TextView subsidyPhotoButton;

		/**
		 * Belongs to the holder, not the order, so bindOrder must cancel it whenever the holder is
		 * rebound to another row.
		 */
		public OrderIntervalTimer countDownTimer;

		public OrderViewHolder(View view) {
			super(view);
			logo = view.findViewById(R.id.logo);
			companyName = view.findViewById(R.id.company);
			advFlag = view.findViewById(R.id.advflag);
			time = view.findViewById(R.id.time);
			state = view.findViewById(R.id.state);
			fee = view.findViewById(R.id.fee);
			jobPay = view.findViewById(R.id.job_pay);
			subsidyInfo = view.findViewById(R.id.subsidy_info);

			moneyLayout = view.findViewById(R.id.layout_money);
			money = view.findViewById(R.id.money);
			workCardImage = view.findViewById(R.id.niv_work_card);
			workCardButton = view.findViewById(R.id.work_card);
			punchButton = view.findViewById(R.id.punch);
			applyButton = view.findViewById(R.id.apply);
			applyBalanceButton = view.findViewById(R.id.apply_balance);
			remarkButton = view.findViewById(R.id.remark);
			interviewButton = view.findViewById(R.id.interview);
			lotteryButton = view.findViewById(R.id.lottery);
			advpayButton = view.findViewById(R.id.advpay);
			attendanceButton = view.findViewById(R.id.attendance);
			onOffPunchButton = view.findViewById(R.id.on_off_punch);
			subsidyPhotoButton = view.findViewById(R.id.subsidy_photo);
		}
	}

	/**
	 * An inner class so onTick can check the adapter's context; it writes its countdown into the
	 * holder's info line.
	 */
	class OrderIntervalTimer extends CountDownTimer {
		OrderViewHolder holder;

		public OrderIntervalTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Must be called before start, since onTick and onFinish dereference the holder without a
		 * null check.
		 */
		public void setHolder(OrderViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Stops once the screen showing the list is closing, so the timer no longer holds the
			// adapter, the holder and the context for the rest of its interval.
			if (context instanceof Activity && ((Activity) context).isFinishing()) {
				cancel();
				return;
			}
			// Splits the remaining time into days, hours, minutes and seconds. For example,
			// 3725000 ms is 3725 s: 5 seconds, 62 % 60 = 2 minutes, 1 hour and 0 days.
			long totalSeconds = millisUntilFinished / 1000;
			long seconds = totalSeconds % 60;
			long minutes = (totalSeconds / 60) % 60;
			long hours = (totalSeconds / (60 * 60)) % 24;
			long totalHours = totalSeconds / (60 * 60);
			long days = totalHours / 24;

			// Hours, minutes and seconds are padded to two digits and days are not, so 3725 s
			// shows as 0天01时02分05秒.
			String timeText = days + "天"
					+ (hours < 10 ? "0"+hours : String.valueOf(hours)) + "时"
					+ (minutes < 10 ? "0"+minutes : String.valueOf(minutes)) + "分"
					+ (seconds < 10 ? "0"+seconds : String.valueOf(seconds)) + "秒";
			holder.subsidyInfo.setText(timeText);
		}

		@Override
		public void onFinish() {
			// Hides the line when time runs out; the text is left as the last tick set it.
			holder.subsidyInfo.setVisibility(View.GONE);
		}
	}
}
