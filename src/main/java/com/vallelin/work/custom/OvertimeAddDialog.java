/*
 * Shows a dialog for one work day where the user records overtime or time off: date, job,
 * duration, pay multiple, time-off kind and memo, all kept in fields that the view listeners
 * update. Two tabs share one duration area and one memo box, and mType decides which set of fields
 * they read and write. The confirm button posts only the shown tab's record through
 * ActivityApiRequest, and the delete button posts removal of both records. Each request carries a
 * code from 0 to 3, which MyHandler routes to a matching completion method. On a reply whose ret
 * is 1, that method sends a local broadcast with the day and the values.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 编辑加班记录弹窗
 */

public class OvertimeAddDialog extends Dialog {
    /**
     * Memo box shared by both tabs. Its text is copied into mOvertimeMemo or mTimeoffMemo when the
     * tab changes, and it is read directly when a record is sent.
     */
    private EditText mEtMemo;
    private String mWorkDay;
    /**
     * Tab codes compared against mType; the dialog starts on the overtime tab.
     */
    private int OVERTIME = 1;
    private int TIMEOFF = 2;
    private int mType = OVERTIME;
    /**
     * Job index counted from 1 into the duty_list array. A value of 0 means no job is chosen and
     * leaves the duty label as the layout set it.
     */
    private int mWorkType = 0;
    /**
     * Overtime kind from 1 to 3, tied to multiples 1.5, 2 and 3. Any other multiple passed to the
     * constructor keeps the default 1.
     */
    private int mOvertimeType = 1;
    /**
     * Time-off kind counted from 1. The selection dialog receives it minus one, so the default 2
     * preselects the second item.
     */
    private int mTimeoffType = 2;
    private double mHourPay = 0.0;
    private double mMultiple = 1.5;
    /**
     * Durations are whole minutes, e.g. 150 shows as 2 hours and 30 minutes. A nonzero value in
     * either one makes the delete button visible.
     */
    private int mOvertimeDuration = 0;
    private int mTimeoffDuration = 0;
    private String mOvertimeMemo = "";
    private String mTimeoffMemo = "";

    /**
     * Receives request results on the thread that created the dialog and passes them back through
     * a weak reference.
     */
    private MyHandler mHandler = new MyHandler(this);
    private TextView mTvDuty;
    private TextView mTvHourPay;
    private TextView mTvMultiple;
    /**
     * Kept as a field, unlike the other pickers, so the dismiss listener can close it together
     * with this dialog.
     */
    private HourPaySelectDialog mHourPaySelectDialog;
    private TextView mTvTimeoffType;

    /**
     * The arguments describe the day's existing records; zero durations stand for a day with
     * nothing saved. The memos must be non-null because their lengths are read during setup.
     */
    public OvertimeAddDialog(Context context, String workDay, int workType, double hourPay, double multiple,
                             int overtimeDuration, int timeoffDuration, String overtimeMemo, String timeoffMemo) {
        super(context);
        mWorkDay = workDay;
        mWorkType = workType;
        mHourPay = hourPay;
        mMultiple = multiple;
        mOvertimeDuration = overtimeDuration;
        mTimeoffDuration = timeoffDuration;
        mOvertimeMemo = overtimeMemo;
        mTimeoffMemo = timeoffMemo;
        // Exact double comparison works because 1.5, 2 and 3 are exactly representable, e.g. 2.0
        // gives overtime kind 2.
        if (multiple == 1.5) {
            mOvertimeType = 1;
        } else if (multiple == 2) {
            mOvertimeType = 2;
        } else if (multiple == 3) {
            mOvertimeType = 3;
        }
        init();
    }

    /**
     * Builds the content view and wires every listener. All state lives in the fields, and each
     * listener writes back to whichever duration or memo mType selects.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_overtime_add, null);

        TextView tvDate = (TextView) view.findViewById(R.id.date);
        // 设置选择日期
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // mWorkDay must match yyyy-MM-dd. If it does not, the ParseException is printed and
            // the date label keeps its layout text.
            calendar.setTime(simpleDateFormat.parse(mWorkDay));
            // Calendar months start at 0, hence the +1. Months and days below 10 get a leading
            // zero, e.g. month 3 becomes "03".
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            String monthText = month <= 9 ? "0" + month : String.valueOf(month);
            String dayText = day <= 9 ? "0" + day : String.valueOf(day);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
            // array, which starts at Sunday.
            String weekDayText = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            String textDate = monthText + getContext().getString(R.string.month) + dayText + " " + weekDayText;
            tvDate.setText(textDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 设置岗位名
        mTvDuty = (TextView) view.findViewById(R.id.tv_duty);
        String[] duties = getContext().getResources().getStringArray(R.array.duty_list);
        // Work type 3 shows the third entry of duty_list; 0 skips the label.
        if (mWorkType > 0) {
            mTvDuty.setText(duties[mWorkType - 1]);
        }
        LinearLayout layoutDuty = (LinearLayout) view.findViewById(R.id.layout_duty);
        layoutDuty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDutySelectDialog();
            }
        });

        // 加班时长
        final TextView tvHour = (TextView) view.findViewById(R.id.hour);
        final TextView tvMinute = (TextView) view.findViewById(R.id.minute);
        // Splits total minutes for the labels, e.g. 95 becomes hour 1 and minute 35.
        int hour = mOvertimeDuration / 60;
        final int minute = mOvertimeDuration % 60;
        tvHour.setText(String.valueOf(hour));
        tvMinute.setText(String.valueOf(minute));

        final HourInputView hourInput = (HourInputView) view.findViewById(R.id.hour_input);
        hourInput.setInput(mOvertimeDuration);
        hourInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tvHourNum = (TextView) view.findViewById(R.id.hour_num);
                // The tapped cell holds hours, possibly fractional. Multiplying by 60 and
                // truncating gives minutes, e.g. "1.5" becomes 90.
                int duration = (int) (Double.valueOf(tvHourNum.getText().toString()) * 60);
                if (mType == OVERTIME) {
                    mOvertimeDuration = duration;
                } else if (mType == TIMEOFF) {
                    mTimeoffDuration = duration;
                }
                // Refreshes the grid highlight and both labels so they agree with the duration
                // just stored for the current tab.
                hourInput.setInput(duration);
                int hour = duration / 60;
                int minute = duration % 60;
                tvHour.setText(String.valueOf(hour));
                tvMinute.setText(String.valueOf(minute));
            }
        });
        final LinearLayout pickerLayout = (LinearLayout) view.findViewById(R.id.layout_picker);
        final MyNumberPicker hourPicker = (MyNumberPicker) view.findViewById(R.id.hour_picker);
        // Picker positions map to hour_list2 entries, and setValue(hour) uses the hour count
        // itself as the position. The list's index therefore has to equal its hour value.
        final String[] hourList = getContext().getResources().getStringArray(R.array.hour_list2);
        hourPicker.setDisplayedValues(hourList);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourList.length - 1);
        hourPicker.setValue(hour);
        // Blocking descendant focus keeps the picker's inner text field from taking focus and
        // raising the keyboard.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        MyNumberPicker.setDividerColor(getContext(), hourPicker, android.R.color.transparent);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newValue) {
                tvHour.setText(hourList[newValue]);
                // Combines the new hour with the minute label's current text, e.g. hour entry 2
                // and label 15 give 135 minutes.
                int duration = Integer.parseInt(hourList[newValue]) * 60 + Integer.parseInt(tvMinute.getText().toString());
                if (mType == OVERTIME) {
                    mOvertimeDuration = duration;
                } else if (mType == TIMEOFF) {
                    mTimeoffDuration = duration;
                }
            }
        });
        final MyNumberPicker minutePicker = (MyNumberPicker) view.findViewById(R.id.minute_picker);
        final String[] minuteList = getContext().getResources().getStringArray(R.array.minute_list2);
        minutePicker.setDisplayedValues(minuteList);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteList.length - 1);
        // The position is the minute count divided by 5, rounded down, e.g. 37 minutes selects
        // position 7.
        minutePicker.setValue(minute / 5);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        MyNumberPicker.setDividerColor(getContext(), minutePicker, android.R.color.transparent);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newValue) {
                tvMinute.setText(minuteList[newValue]);
                // Reads the hour from its label, so the two pickers rebuild the full duration from
                // both labels rather than from a stored field.
                int duration = Integer.parseInt(tvHour.getText().toString()) * 60 + Integer.parseInt(minuteList[newValue]);
                if (mType == OVERTIME) {
                    mOvertimeDuration = duration;
                } else if (mType == TIMEOFF) {
                    mTimeoffDuration = duration;
                }
            }
        });
        LinearLayout layoutInput = (LinearLayout) view.findViewById(R.id.layout_input);
        final TextView tvInput = (TextView) view.findViewById(R.id.tv_input);
        // Toggles between the tap grid and the two pickers. The labels are first refreshed from
        // the current tab's stored duration, then the newly shown control is set to it. tvInput
        // names the mode the next tap switches to.
        layoutInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int duration = 0;
                if (mType == OVERTIME) {
                    duration = mOvertimeDuration;
                } else if (mType == TIMEOFF) {
                    duration = mTimeoffDuration;
                }
                int hour = duration / 60;
                int minute = duration % 60;
                tvHour.setText(String.valueOf(hour));
                tvMinute.setText(String.valueOf(minute));
                if (pickerLayout.getVisibility() == View.VISIBLE) {
                    hourInput.setVisibility(View.VISIBLE);
                    pickerLayout.setVisibility(View.GONE);
                    tvInput.setText(getContext().getString(R.string.hour_input));
                    hourInput.setInput(duration);
                } else {
                    hourInput.setVisibility(View.GONE);
                    pickerLayout.setVisibility(View.VISIBLE);
                    tvInput.setText(getContext().getString(R.string.minute_input));
                    // Minutes that are not a multiple of 5 land on the lower picker step, while
                    // the minute label keeps the exact value.
                    minutePicker.setValue(minute / 5);
                    hourPicker.setValue(hour);
                }
            }
        });

        // 时薪
        final LinearLayout layoutHourPay = (LinearLayout) view.findViewById(R.id.layout_hourpay);
        layoutHourPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHourPaySelectDialog();
            }
        });

        mTvHourPay = (TextView) view.findViewById(R.id.hourpay);
        // Shows the hourly pay after the multiple with two decimals, e.g. 20 at 1.5 shows "30.00".
        // The format uses the device's default locale.
        mTvHourPay.setText(String.format("%.2f", mHourPay * mMultiple));
        mTvMultiple = (TextView) view.findViewById(R.id.multiple);
        mTvMultiple.setText(String.valueOf(mMultiple));

        // 类型
        final LinearLayout layoutTimeoffType = (LinearLayout) view.findViewById(R.id.layout_timeoff_type);
        mTvTimeoffType = (TextView) view.findViewById(R.id.timeoff_type);
        layoutTimeoffType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeoffTypeSelectDialog();
            }
        });

        // 记录备注
        mEtMemo = (EditText) view.findViewById(R.id.memo);
        mEtMemo.setText(mOvertimeMemo);
        mEtMemo.setSelection(mOvertimeMemo.length());
        final TextView tvOvertime = (TextView) view.findViewById(R.id.overtime);
        final TextView tvTimeoff = (TextView) view.findViewById(R.id.timeoff);
        final TextView tvDurationTip = (TextView) view.findViewById(R.id.duration_tip);
        // Switching tabs first saves the memo box into the field of the tab being left, then loads
        // the other tab's duration and memo. This way each tab keeps its own unsaved edits.
        tvOvertime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType == TIMEOFF) {
                    mTimeoffMemo = mEtMemo.getText().toString();
                } else if (mType == OVERTIME) {
                    mOvertimeMemo = mEtMemo.getText().toString();
                }
                mType = OVERTIME;
                int duration = mOvertimeDuration;
                hourInput.setInput(duration);
                int hour = duration / 60;
                int minute = duration % 60;
                tvHour.setText(String.valueOf(hour));
                tvMinute.setText(String.valueOf(minute));
                tvDurationTip.setText(getContext().getString(R.string.overtime_duration));
                tvOvertime.setBackgroundResource(R.drawable.border_bottom_layer_main);
                tvOvertime.setTextColor(ContextCompat.getColor(getContext(), R.color.main2));
                tvTimeoff.setBackgroundResource(R.drawable.border_bottom_layer_list);
                tvTimeoff.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));
                mEtMemo.setText(mOvertimeMemo);
                mEtMemo.setSelection(mOvertimeMemo.length());
                // The hourly-pay row belongs to overtime and the time-off kind row to time off, so
                // exactly one of them is shown per tab.
                layoutHourPay.setVisibility(View.VISIBLE);
                layoutTimeoffType.setVisibility(View.GONE);
            }
        });
        tvTimeoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType == OVERTIME) {
                    mOvertimeMemo = mEtMemo.getText().toString();
                } else if (mType == TIMEOFF) {
                    mTimeoffMemo = mEtMemo.getText().toString();
                }
                mType = TIMEOFF;
                int duration = mTimeoffDuration;
                hourInput.setInput(duration);
                int hour = duration / 60;
                int minute = duration % 60;
                tvHour.setText(String.valueOf(hour));
                tvMinute.setText(String.valueOf(minute));
                tvDurationTip.setText(getContext().getString(R.string.timeoff_duration));
                tvOvertime.setBackgroundResource(R.drawable.border_bottom_layer_list);
                tvOvertime.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));
                tvTimeoff.setBackgroundResource(R.drawable.border_bottom_layer_main);
                tvTimeoff.setTextColor(ContextCompat.getColor(getContext(), R.color.main2));
                mEtMemo.setText(mTimeoffMemo);
                mEtMemo.setSelection(mTimeoffMemo.length());
                layoutHourPay.setVisibility(View.GONE);
                layoutTimeoffType.setVisibility(View.VISIBLE);
            }
        });
        final IconTextView delete = (IconTextView) view.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOvertimeDelTipDialog();
            }
        });
        // INVISIBLE, unlike GONE, keeps the button's space in the layout while hiding it for a day
        // with no records.
        if (mOvertimeDuration == 0 && mTimeoffDuration == 0) {
            delete.setVisibility(View.INVISIBLE);
        } else {
            delete.setVisibility(View.VISIBLE);
        }

        // 确认按钮
        TextView ensure = (TextView) view.findViewById(R.id.ensure);
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A saved hourly pay of "0" in the "overtime" preferences blocks saving: a toast
                // appears and the dialog stays open.
                SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(getContext(), "overtime");
                String hourPay = sharePreferenceUtil.getHourPay();
                if (hourPay.equals("0")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.set_basepay2), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the record of the tab on screen is sent; the other tab's edits are not.
                    // The dialog is dismissed right away, before the server replies.
                    if (mType == OVERTIME) {
                        addOvertime();
                    } else if (mType == TIMEOFF) {
                        addTimeOff();
                    }
                    dismiss();
                }
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Closes the hourly-pay picker if it is still showing, so it does not stay on screen after
        // this dialog.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mHourPaySelectDialog != null && mHourPaySelectDialog.isShowing()) {
                    mHourPaySelectDialog.dismiss();
                }
            }
        });

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(view);
    }

    /**
     * Choosing position p sets mWorkType to p + 1, matching the 1-based index used when the label
     * is first filled.
     */
    private void showDutySelectDialog() {
        SelectDialog selectDialog = new SelectDialog(getContext());
        selectDialog.setTitleText(getContext().getString(R.string.select_duty));
        selectDialog.setItems(getContext().getResources().getStringArray(R.array.duty_list));
        selectDialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, String text) {
                mWorkType = position + 1;
                mTvDuty.setText(text);
            }
        });
        selectDialog.show();
    }

    private void showHourPaySelectDialog() {
        mHourPaySelectDialog = new HourPaySelectDialog(getContext());
        // Passes the zero-based position of the current overtime kind and the base pay. The
        // callback stores the new kind and multiple and redraws the paid rate, e.g. multiple 2
        // with base 20 shows "40.00".
        mHourPaySelectDialog.setItems(mOvertimeType - 1, mHourPay);
        mHourPaySelectDialog.setOnItemClickListener(new HourPaySelectDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position, double multiple) {
                mOvertimeType = position + 1;
                mMultiple = multiple;
                mTvHourPay.setText(String.format("%.2f", mHourPay * mMultiple));
                mTvMultiple.setText(String.valueOf(mMultiple));
            }
        });
        mHourPaySelectDialog.show();
    }

    private void showTimeoffTypeSelectDialog() {
        // Preselects the current kind as a zero-based position; the choice is stored back as
        // position plus one.
        TimeoffTypeSelectDialog selectDialog = new TimeoffTypeSelectDialog(getContext());
        selectDialog.setItems(mTimeoffType - 1);
        selectDialog.setOnItemClickListener(new TimeoffTypeSelectDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String text) {
                mTimeoffType = position + 1;
                mTvTimeoffType.setText(text);
            }
        });
        selectDialog.show();
    }

    /**
     * On confirmation, deletes both the overtime and the time-off record for the day, then closes
     * the tip and this dialog.
     */
    private void showOvertimeDelTipDialog() {
        final OvertimeTipDialog tipDialog = new OvertimeTipDialog(getContext(), getContext().getString(R.string.del_record), getContext().getString(R.string.del_overtime_record));
        tipDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delOvertime();
                delTimeOff();
                tipDialog.dismiss();
                dismiss();
            }
        });
        tipDialog.show();
    }

    /**
     * Static, holding only a weak reference, so a queued reply does not keep a closed dialog in
     * memory. If the dialog has been collected, the reply is ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<OvertimeAddDialog> mDialog;

        public MyHandler(OvertimeAddDialog dialog) {
            mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            String result;
            if (mDialog.get() != null) {
                // msg.what is the code given to addPostRequestQueue: 0 add overtime, 1 add time
                // off, 2 delete overtime, 3 delete time off. msg.obj is the reply body as a
                // string. Other codes are ignored.
                switch (msg.what) {
                    case 0:
                        result = (String) msg.obj;
                        mDialog.get().addOvertimeComplete(result);
                        break;
                    case 1:
                        result = (String) msg.obj;
                        mDialog.get().addTimeOffComplete(result);
                        break;
                    case 2:
                        result = (String) msg.obj;
                        mDialog.get().delOvertimeComplete(result);
                        break;
                    case 3:
                        result = (String) msg.obj;
                        mDialog.get().delTimeOffComplete(result);
                        break;
                }
            }
        }
    }

    /**
     * 添加加班记录
     */
    private void addOvertime() {
        // All values go as strings. Multiple and hourPay use Double.toString, e.g. 1.5 becomes
        // "1.5", and duration is in minutes.
        Map<String, String> params = new HashMap<>();
        params.put("workDay", mWorkDay);
        params.put("workType", String.valueOf(mWorkType));
        params.put("overtimeType", String.valueOf(mOvertimeType));
        params.put("multiple", String.valueOf(mMultiple));
        params.put("hourPay", String.valueOf(mHourPay));
        params.put("duration", String.valueOf(mOvertimeDuration));
        // The memo is read from the box at send time, so it holds the current tab's text even when
        // mOvertimeMemo has not been updated.
        params.put("memo", mEtMemo.getText().toString());
        String api = ApiConf.api(ApiConf.OVERTIME_ADD, "");
        // Request code 0 brings the reply back to addOvertimeComplete through mHandler.
        ActivityApiRequest.getInstance().addPostRequestQueue(api, 0, mHandler, params);
    }

    /**
     * "error" marks a failed request; any other reply is parsed as JSON. Bad JSON or a missing ret
     * is printed and otherwise ignored.
     */
    private void addOvertimeComplete(String result) {
        if (!result.equals("error")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int ret = jsonObject.getInt("ret");
                if (ret == 1) {
                    // Only ret equal to 1 broadcasts OVERTIME_ADD. The extras are strings read
                    // from the fields when the reply arrives, not when the request was sent.
                    Intent intent = new Intent();
                    intent.setAction("OVERTIME_ADD");
                    intent.putExtra("workday", mWorkDay);
                    intent.putExtra("hourpay", String.valueOf(mHourPay));
                    intent.putExtra("duration", String.valueOf(mOvertimeDuration));
                    intent.putExtra("multiple", String.valueOf(mMultiple));
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                    localBroadcastManager.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addTimeOff() {
        Map<String, String> params = new HashMap<>();
        params.put("workDay", mWorkDay);
        // No work type or multiple is sent; time off carries only its kind, base pay, minutes and
        // memo.
        params.put("timeoffType", String.valueOf(mTimeoffType));
        params.put("hourPay", String.valueOf(mHourPay));
        params.put("duration", String.valueOf(mTimeoffDuration));
        params.put("memo", mEtMemo.getText().toString());
        String api = ApiConf.api(ApiConf.TIMEOFF_ADD, "");
        // Request code 1 routes the reply to addTimeOffComplete.
        ActivityApiRequest.getInstance().addPostRequestQueue(api, 1, mHandler, params);
    }

    /**
     * Uses the same reply rules as addOvertimeComplete. On success it broadcasts TIMEOFF_ADD,
     * carrying the time-off kind in place of a multiple.
     */
    private void addTimeOffComplete(String result) {
        if (!result.equals("error")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int ret = jsonObject.getInt("ret");
                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("TIMEOFF_ADD");
                    intent.putExtra("workday", mWorkDay);
                    intent.putExtra("hourpay", String.valueOf(mHourPay));
                    intent.putExtra("duration", String.valueOf(mTimeoffDuration));
                    intent.putExtra("timeofftype", String.valueOf(mTimeoffType));
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                    localBroadcastManager.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除记录
     */
    private void delOvertime() {
        // Only the day is sent, so the request names the day's overtime record by date alone.
        Map<String, String> params = new HashMap<>();
        params.put("workDay", mWorkDay);
        String api = ApiConf.api(ApiConf.OVERTIME_DEL, "");
        // Request code 2 routes the reply to delOvertimeComplete.
        ActivityApiRequest.getInstance().addPostRequestQueue(api, 2, mHandler, params);
    }

    /**
     * Uses the same reply rules as the add methods. On ret 1 it broadcasts OVERTIME_DEL with only
     * the day.
     */
    private void delOvertimeComplete(String result) {
        if (!result.equals("error")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int ret = jsonObject.getInt("ret");
                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("OVERTIME_DEL");
                    intent.putExtra("workday", mWorkDay);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                    localBroadcastManager.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void delTimeOff() {
        Map<String, String> params = new HashMap<>();
        params.put("workDay", mWorkDay);
        // Sent right after the overtime deletion; the two replies come back separately and may
        // arrive in either order.
        String api = ApiConf.api(ApiConf.TIMEOFF_DEL, "");
        // Request code 3 routes the reply to delTimeOffComplete.
        ActivityApiRequest.getInstance().addPostRequestQueue(api, 3, mHandler, params);
    }

    /**
     * Mirrors delOvertimeComplete, broadcasting TIMEOFF_DEL for the day when ret is 1.
     */
    private void delTimeOffComplete(String result) {
        if (!result.equals("error")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int ret = jsonObject.getInt("ret");
                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("TIMEOFF_DEL");
                    intent.putExtra("workday", mWorkDay);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                    localBroadcastManager.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
