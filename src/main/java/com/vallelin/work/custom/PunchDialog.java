/*
 * Shows a calendar of an order's days and lets the user check in, or undo a check-in, for a tapped
 * day. A tap on a day already marked punched asks for confirmation and then calls punchCancel; any
 * other tap calls punch. Both post the order id and the day to the API with request code 1 or 2
 * and show a progress dialog. MyHandler uses that code to route the reply to punchComplete or
 * punchCancelComplete. These update the day marker, the order's punch list and count, and the
 * title, then send a local broadcast.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.Punch;
import com.vallelin.work.util.ActivityApiRequest;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PunchDialog extends Dialog {
	/**
	 * The handler is created together with the dialog, so replies are handled on the thread that
	 * built the dialog.
	 */
	private MyHandler mHandler = new MyHandler(this);

	private Order order;

	/**
	 * Holds the last tapped calendar cell. The request methods and both completion handlers read
	 * its tag and punched marker. A reply therefore updates whichever cell was tapped most
	 * recently.
	 */
	private View view;
	private TextView tvTitle;
	private UploadDialog uploadDialog;

	public PunchDialog(Context context, Order order) {
		super(context);
		this.order = order;
		setCustomDialog();
	}

	/**
	 * 显示打卡对话框
	 */
	private void setCustomDialog() {
		View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_punch, null);

		tvTitle = (TextView) mView.findViewById(R.id.title);
		final CalendarPunchView cpv = (CalendarPunchView) mView.findViewById(R.id.calendar);
		cpv.setOrder(order);
		cpv.setOnItemClickListener(new CalendarPunchView.OnDateClickListener() {
			@Override
			public void onDateClick(View v) {
				view = v;
				if (v.findViewById(R.id.punched).getVisibility() == View.VISIBLE) {
					showConfirmDialog();
				} else {
					punch();
				}
			}
		});

		// One progress dialog serves both requests. punch and punchCancel set its text before each
		// show.
		uploadDialog = new UploadDialog(getContext(), getContext().getString(R.string.punching), R.drawable.upload_anim, R.style.Custom_Progress);

		setTitle();

		// Closing the punch dialog also closes any progress indicator still showing and drops the
		// reference to it.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				uploadDialog.dismiss();
				uploadDialog = null;
			}
		});

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(mView);
	}

	/**
	 * 签到
	 */
	public void punch() {
		// view must already be set by a calendar tap. Its tag1 holds the day string sent as "day".
		String day = (String) view.getTag(R.id.tag1);
		String url = ApiConf.api(ApiConf.PUNCH, "");
		Map<String, String> map = new HashMap<String, String>();
		map.put("ordid", order.getOrdid());
		map.put("day", day);
		// MyHandler matches request code 1 and passes the response to punchComplete.
		ActivityApiRequest.getInstance().addPostRequestQueue(url, 1, mHandler, map);

		uploadDialog.setContent(getContext().getString(R.string.punching));
		uploadDialog.show();
	}

	/**
	 * 签到完成
	 */
	private void punchComplete(String jsonData) {
		// This check covers a reply that arrives after the dialog was dismissed, when onDismiss
		// has already cleared uploadDialog.
		if (uploadDialog != null) {
			uploadDialog.dismiss();
		}

		// The string "error" marks a failed request; anything else is parsed as JSON. Only ret ==
		// 1 changes state, and optInt yields 0 when ret is missing. Parse exceptions are caught
		// and printed, leaving everything unchanged.
		if (!jsonData.equals("error")) {
			try {
				JSONObject object = new JSONObject(jsonData);
				int ret = object.optInt("ret");
				if (ret == 1) {
					view.findViewById(R.id.punched).setVisibility(View.VISIBLE);
					Punch p = new Punch();
					p.setOrdid(order.getOrdid());
					p.setDay((String) view.getTag(R.id.tag1));
					order.getPunchList().add(p);
					// The count moves with the list. For example, 4 becomes 5 here, and a
					// successful cancel brings it back to 4.
					int punchday = order.getPunchday();
					punchday++;
					order.setPunchday(punchday);

					Intent intent = new Intent();
					intent.setAction("PUNCH");

					// Only a day equal to today's date in yyyy-MM-dd form sets the order's
					// punched-today flag and adds the today extra. This lets receivers tell
					// today's check-in from one made for another day.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
					if (p.getDay().equals(df.format(new Date()))) {
						order.setPunch(true);
						intent.putExtra("today", true);
					}

					// This runs after the flag and the count have changed, so the title shows the
					// new state.
					setTitle();

					// LocalBroadcastManager delivers the PUNCH action only to receivers registered
					// inside this app process.
					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
					manager.sendBroadcast(intent);

					Toast.makeText(getContext(), getContext().getString(R.string.punch_success), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getContext(), getContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 取消打卡
	 */
	public void punchCancel() {
		String day = (String) view.getTag(R.id.tag1);
		String url = ApiConf.api(ApiConf.PUNCH_CANCEL, "");
		Map<String, String> map = new HashMap<String, String>();
		map.put("ordid", order.getOrdid());
		map.put("day", day);
		// Request code 2 routes the reply to punchCancelComplete.
		ActivityApiRequest.getInstance().addPostRequestQueue(url, 2, mHandler, map);

		uploadDialog.setContent(getContext().getString(R.string.cancel_punching));
		uploadDialog.show();
	}

	/**
	 * 取消打卡完成
	 */
	private void punchCancelComplete(String jsonData) {
		if (uploadDialog != null) {
			uploadDialog.dismiss();
		}

		// Unlike punchComplete, this handler shows no toast on either success or network error.
		if (!jsonData.equals("error")) {
			try {
				JSONObject object = new JSONObject(jsonData);
				int ret = object.optInt("ret");
				if (ret == 1) {
					view.findViewById(R.id.punched).setVisibility(View.INVISIBLE);
					Punch p = new Punch();
					p.setOrdid(order.getOrdid());
					p.setDay((String) view.getTag(R.id.tag1));
					// remove(Object) uses Punch's equals to find the entry that punchComplete
					// added.
					order.getPunchList().remove(p);
					int punchday = order.getPunchday();
					punchday--;
					order.setPunchday(punchday);

					Intent intent = new Intent();
					intent.setAction("PUNCH_CANCEL");

					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
					if (p.getDay().equals(df.format(new Date()))) {
						order.setPunch(false);
						intent.putExtra("today", true);
					}

					setTitle();

					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
					manager.sendBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 确认取消打卡
	 */
	private void showConfirmDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(getContext(), getContext().getString(R.string.confirm_punch_cancel));
		dialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				// 取消打卡
				punchCancel();
				// The cancel request is only queued at this point; its result arrives later
				// through MyHandler.
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 设置标题
	 */
	private void setTitle() {
		String titleStr;
		if (order.isPunch()) {
			titleStr = getContext().getString(R.string.title_has_punched);
		} else {
			titleStr = getContext().getString(R.string.title_punch_in);
		}

		String dayStr = String.valueOf(order.getPunchday());
		titleStr = titleStr.replace("{num}", dayStr);
		// The count is found again after the {num} substitution so it can be styled. For example,
		// punchday 12 gives dayStr "12", and the span covers those two characters.
		int index = titleStr.indexOf(dayStr);

		SpannableStringBuilder ssb = new SpannableStringBuilder(titleStr);
		ssb.setSpan(new TextAppearanceSpan(getContext(), R.style.item_job_num), index, index + dayStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvTitle.setText(ssb);
	}

	/**
	 * The handler is static and holds only a weak reference, so pending replies do not keep a
	 * dismissed dialog alive. Once the dialog has been collected, replies are ignored.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<PunchDialog> mDialog;

		public MyHandler(PunchDialog dialog) {
			mDialog = new WeakReference<PunchDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mDialog.get() != null) {
				switch (msg.what) {
				case 1:
					String punchResult = (String) msg.obj;
					mDialog.get().punchComplete(punchResult);
					break;
				case 2:
					String cancelResult = (String) msg.obj;
					mDialog.get().punchCancelComplete(cancelResult);
					break;
				}
			}
		}
	}
}
