/*
 * Edits one day's overtime or time-off record in a dialog with two modes that share one set of
 * duration, memo and toggle widgets. The constructor stores the starting values and derives
 * overtimeType from the multiple, then setupView wires every widget. Listeners write into the
 * per-mode field chosen by currentMode. Confirm posts an add request for the active mode, and
 * delete asks through ConfirmDialog2 before posting both delete requests. Server replies return
 * through ResultHandler by request code 0 to 3, and a reply whose "ret" is 1 sends a local
 * broadcast naming the action and work day.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class OvertimeEditDialog extends Dialog {

    // 操作模式
    private int MODE_OVERTIME = 1; // 加班模式
    private int MODE_TIMEOFF = 2;  // 调休模式
    /**
     * Picks which of the paired duration and memo fields the duration widgets, memo switching and
     * confirm act on. It starts in overtime mode, matching the memo loaded in setupView.
     */
    private int currentMode = MODE_OVERTIME;

    private ResultHandler resultHandler;
    private String workDay;
    /**
     * 1-based index into R.array.duty_list. A value of 0 or less leaves the duty label unset.
     */
    private int dutyType = 0;
    /**
     * 1-based position in HourPayDialog's list, kept in step with multiple by the constructor and
     * the pay dialog's listener.
     */
    private int overtimeType = 1;
    /**
     * 1-based index shown to TimeoffTypeDialog. It starts at 2 and is not taken from the
     * constructor's arguments.
     */
    private int timeoffType = 2;
    /**
     * The hourly pay shown is hourPayBase × multiple. For example, 20 × 1.5 displays "30.00".
     */
    private double hourPayBase = 0;
    private double multiple = 1.5;
    /**
     * Durations are in minutes. For example, 150 displays as hour 2 and minute 30.
     */
    private int overtimeDuration = 0;
    private int timeoffDuration = 0;
    private String overtimeMemo = "";
    private String timeoffMemo = "";

    private TextView dutyView;
    private TextView hourPayView;
    private TextView multipleView;
    private TextView timeoffTypeView;
    private EditText memoInput;

    /**
     * Kept so the dismiss listener can close the pay dialog if it is still open.
     */
    private HourPayDialog payDialog;

    public OvertimeEditDialog(Context context, String workDay, int dutyType, double hourPayBase, double multiple, int overtimeDuration,
                              int timeoffDuration, String overtimeMemo, String timeoffMemo) {
        super(context);
        resultHandler = new ResultHandler(this);
        this.workDay = workDay;
        this.dutyType = dutyType;
        this.hourPayBase = hourPayBase;
        this.multiple = multiple;
        this.overtimeDuration = overtimeDuration;
        this.timeoffDuration = timeoffDuration;
        this.overtimeMemo = overtimeMemo;
        this.timeoffMemo = timeoffMemo;

        // Maps the multiple to its overtime type by exact comparison. Any multiple other than 1.5,
        // 2 or 3 leaves overtimeType at its default of 1.
        if (multiple == 1.5) {
            this.overtimeType = 1;
        } else if (multiple == 2) {
            this.overtimeType = 2;
        } else if (multiple == 3) {
            this.overtimeType = 3;
        }

        setupView();
    }

    private void setupView() {
        @SuppressLint("InflateParams") View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_overtime_add, null);

        // 日期
        TextView dateView = (TextView) layout.findViewById(R.id.date);
        Calendar cal = Calendar.getInstance();
        try {
            // Parses workDay as yyyy-MM-dd. On a parse failure, the stack trace is printed and the
            // date label keeps its layout text.
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(workDay));
            // Calendar.MONTH is zero-based, hence the +1. Month index 2 becomes 3 and is padded to
            // "03".
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            String monthStr = month <= 9 ? "0" + month : String.valueOf(month);
            String dayStr = day <= 9 ? "0" + day : String.valueOf(day);
            String[] weekList = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Subtracting 1 indexes
            // weekList, which begins with Sunday.
            int dayIndex = cal.get(Calendar.DAY_OF_WEEK);
            String weekStr = weekList[dayIndex - 1];
            dateView.setText(monthStr + getContext().getString(R.string.month) + dayStr + " " + weekStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 班次
        dutyView = (TextView) layout.findViewById(R.id.tv_duty);
        String[] dutyList = getContext().getResources().getStringArray(R.array.duty_list);
        if (dutyType > 0) {
            dutyView.setText(dutyList[dutyType - 1]);
        }
        LinearLayout dutyLayout = (LinearLayout) layout.findViewById(R.id.layout_duty);
        dutyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDutyDialog();
            }
        });

        // 时 & 分
        final TextView hourView = (TextView) layout.findViewById(R.id.hour);
        final TextView minuteView = (TextView) layout.findViewById(R.id.minute);
        // Splits the starting overtime minutes for the labels. For example, 150 gives 2 and 30.
        int overtimeHour = overtimeDuration / 60;
        int overtimeminute = overtimeDuration % 60;
        hourView.setText(String.valueOf(overtimeHour));
        minuteView.setText(String.valueOf(overtimeminute));

        // 时间输入
        final HourInputView hourInput = (HourInputView) layout.findViewById(R.id.hour_input);
        hourInput.setInput(overtimeDuration);
        hourInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView numView = (TextView) view.findViewById(R.id.hour_num);
                String numStr = numView.getText().toString();
                // The tapped item's text is a possibly fractional hour count, turned into whole
                // minutes by truncation. For example, "1.5" gives 90.
                int num = (int) (Double.valueOf(numStr) * 60); // 单位: 分

                if (currentMode == MODE_OVERTIME) {
                    overtimeDuration = num;
                } else if (currentMode == MODE_TIMEOFF) {
                    timeoffDuration = num;
                }

                hourInput.setInput(num);
                int hour = num / 60;
                int minute = num % 60;
                hourView.setText(String.valueOf(hour));
                minuteView.setText(String.valueOf(minute));
            }
        });

        // 时长选择器
        final LinearLayout pickerLayout = (LinearLayout) layout.findViewById(R.id.layout_picker);

        // 小时
        final MyNumberPicker hourPicker = (MyNumberPicker) layout.findViewById(R.id.hour_picker);
        // setValue(overtimeHour) uses the hour count as the index, so it lands on the matching
        // entry only when hour_list2's entry at index n reads n.
        final String[] hourList = getContext().getResources().getStringArray(R.array.hour_list2);
        hourPicker.setDisplayedValues(hourList);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourList.length - 1);
        hourPicker.setValue(overtimeHour);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        MyNumberPicker.setDividerColor(getContext(), hourPicker, android.R.color.transparent);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String hourStr = hourList[newVal];
                hourView.setText(hourStr);

                // Rebuilds total minutes from the chosen hour and the minute label's current text,
                // so both labels must hold plain integers.
                int num = Integer.parseInt(hourStr) * 60 + Integer.parseInt(minuteView.getText().toString());
                if (currentMode == MODE_OVERTIME) {
                    overtimeDuration = num;
                } else if (currentMode == MODE_TIMEOFF) {
                    timeoffDuration = num;
                }
            }
        });

        // 分钟
        final MyNumberPicker minutePicker = (MyNumberPicker) layout.findViewById(R.id.minute_picker);
        final String[] minuteList = getContext().getResources().getStringArray(R.array.minute_list2);
        minutePicker.setDisplayedValues(minuteList);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteList.length - 1);
        // The minute picker is placed at minutes / 5 with truncation. For example, 37 minutes
        // selects index 7.
        minutePicker.setValue(overtimeminute / 5);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        MyNumberPicker.setDividerColor(getContext(), minutePicker, android.R.color.transparent);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String minuteStr = minuteList[newVal];
                minuteView.setText(minuteStr);

                int num = Integer.parseInt(hourView.getText().toString()) * 60 + Integer.parseInt(minuteStr);
                if (currentMode == MODE_OVERTIME) {
                    overtimeDuration = num;
                } else if (currentMode == MODE_TIMEOFF) {
                    timeoffDuration = num;
                }
            }
        });

        // 输入模式
        LinearLayout inputLayout = (LinearLayout) layout.findViewById(R.id.layout_input);
        final TextView inputView = (TextView) layout.findViewById(R.id.tv_input);
        inputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the hour grid and the two pickers. It first reloads the labels
                // from the active mode's stored duration, so whichever view appears shows that
                // value.
                int duration = 0;
                if (currentMode == MODE_OVERTIME) {
                    duration = overtimeDuration;
                } else if (currentMode == MODE_TIMEOFF) {
                    duration = timeoffDuration;
                }

                int hour = duration / 60;
                int minute = duration % 60;
                hourView.setText(String.valueOf(hour));
                minuteView.setText(String.valueOf(minute));

                if (pickerLayout.getVisibility() == View.VISIBLE) {
                    hourInput.setVisibility(View.VISIBLE);
                    pickerLayout.setVisibility(View.GONE);
                    inputView.setText(getContext().getString(R.string.hour_input));
                    hourInput.setInput(duration);
                } else {
                    hourInput.setVisibility(View.GONE);
                    pickerLayout.setVisibility(View.VISIBLE);
                    inputView.setText(getContext().getString(R.string.minute_input));
                    // NumberPicker.setValue does not fire the value-change listener, so syncing
                    // the pickers here leaves the stored durations untouched.
                    minutePicker.setValue(minute / 5);
                    hourPicker.setValue(hour);
                }
            }
        });

        // 加班费
        final LinearLayout hourPayLayout = (LinearLayout) layout.findViewById(R.id.layout_hourpay);
        hourPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayDialog();
            }
        });

        hourPayView = (TextView) layout.findViewById(R.id.hourpay);
        // Locale.CHINA keeps "." as the decimal separator. For example, 25 × 2 shows "50.00".
        hourPayView.setText(String.format(Locale.CHINA, "%.2f", hourPayBase * multiple));

        multipleView = (TextView) layout.findViewById(R.id.multiple);
        multipleView.setText(String.valueOf(multiple));

        // 调休类型
        final LinearLayout timeoffTypeLayout = (LinearLayout) layout.findViewById(R.id.layout_timeoff_type);
        timeoffTypeView = (TextView) layout.findViewById(R.id.timeoff_type);
        timeoffTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeoffTypeDialog();
            }
        });

        // 备注
        memoInput = (EditText) layout.findViewById(R.id.memo);
        // Switching modes first stores the typed text as the current mode's memo, then fills the
        // field with the new mode's stored memo. Submit reads the field as it is.
        memoInput.setText(overtimeMemo);
        memoInput.setSelection(overtimeMemo.length());

        // 切换模式
        final TextView overtimeView = (TextView) layout.findViewById(R.id.overtime);
        final TextView timeoffView = (TextView) layout.findViewById(R.id.timeoff);
        final TextView durationTip = (TextView) layout.findViewById(R.id.duration_tip);
        overtimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveMemo must run while currentMode still names the mode being left, so the
                // typed memo goes to that mode and not to the new one.
                saveMemo();
                currentMode = MODE_OVERTIME;
                int duration = overtimeDuration;
                hourInput.setInput(duration);
                int hour = duration / 60;
                int minute = duration % 60;
                hourView.setText(String.valueOf(hour));
                minuteView.setText(String.valueOf(minute));
                durationTip.setText(getContext().getString(R.string.overtime_duration));

                overtimeView.setBackgroundResource(R.drawable.layer_bottom_main);
                overtimeView.setTextColor(ContextCompat.getColor(getContext(), R.color.main2));
                timeoffView.setBackgroundResource(R.drawable.layer_bottom);
                timeoffView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));

                memoInput.setText(overtimeMemo);
                memoInput.setSelection(overtimeMemo.length());

                // Overtime mode shows the pay row and hides the time-off type row. The time-off
                // listener does the reverse.
                hourPayLayout.setVisibility(View.VISIBLE);
                timeoffTypeLayout.setVisibility(View.GONE);
            }
        });
        timeoffView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the overtime handler with the time-off duration, tip text, highlight and
                // memo.
                saveMemo();
                currentMode = MODE_TIMEOFF;
                int duration = timeoffDuration;
                hourInput.setInput(duration);
                int hour = duration / 60;
                int minute = duration % 60;
                hourView.setText(String.valueOf(hour));
                minuteView.setText(String.valueOf(minute));
                durationTip.setText(getContext().getString(R.string.timeoff_duration));

                overtimeView.setBackgroundResource(R.drawable.layer_bottom);
                overtimeView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));
                timeoffView.setBackgroundResource(R.drawable.layer_bottom_main);
                timeoffView.setTextColor(ContextCompat.getColor(getContext(), R.color.main2));

                memoInput.setText(timeoffMemo);
                memoInput.setSelection(timeoffMemo.length());

                hourPayLayout.setVisibility(View.GONE);
                timeoffTypeLayout.setVisibility(View.VISIBLE);
            }
        });

        // 删除
        IconTextView deleteView = (IconTextView) layout.findViewById(R.id.delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        // The delete button appears only when the day already has an overtime or time-off
        // duration. INVISIBLE keeps its space in the layout.
        if (overtimeDuration == 0 && timeoffDuration == 0) {
            deleteView.setVisibility(View.INVISIBLE);
        } else {
            deleteView.setVisibility(View.VISIBLE);
        }

        TextView ensureView = (TextView) layout.findViewById(R.id.ensure);
        ensureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is refused with a toast while the stored hour pay in the "overtime"
                // prefs reads "0", and the dialog stays open. Otherwise only the active mode's
                // record is posted. The dialog then closes at once, and the reply arrives later
                // through ResultHandler.
                String hourPay = UserPrefs.getInstance(getContext(), "overtime").getHourPay();
                if (hourPay.equals("0")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.set_basepay2), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (currentMode == MODE_OVERTIME) {
                    submitOvertimeAdd();
                } else if (currentMode == MODE_TIMEOFF) {
                    submitTimeoffAdd();
                }
                dismiss();
            }
        });

        TextView cancelView = (TextView) layout.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Closing this dialog also closes the pay dialog if it is still showing.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (payDialog != null && payDialog.isShowing()) {
                    payDialog.dismiss();
                }
            }
        });

        // The window feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layout);
    }

    /**
     * Copies the memo field into the stored memo of the mode named by currentMode. Callers must
     * call it before changing currentMode.
     */
    private void saveMemo() {
        if (currentMode == MODE_OVERTIME) {
            overtimeMemo = memoInput.getText().toString();
        } else if (currentMode == MODE_TIMEOFF) {
            timeoffMemo = memoInput.getText().toString();
        }
    }

    private void showDutyDialog() {
        SelectDialog dutyDialog = new SelectDialog(getContext());
        dutyDialog.setTitleText(getContext().getString(R.string.select_duty));
        dutyDialog.setItems(getContext().getResources().getStringArray(R.array.duty_list));
        dutyDialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int which, String itemName) {
                // SelectDialog reports a zero-based position. Adding 1 keeps dutyType 1-based, as
                // setupView reads it.
                dutyType = which + 1;
                dutyView.setText(itemName);
            }
        });
        dutyDialog.show();
    }

    // 显示加班费弹窗
    private void showPayDialog() {
        payDialog = new HourPayDialog(getContext());
        // The pay dialog gets the zero-based current type and the base pay. Its reply sets the
        // type and multiple and refreshes both pay labels.
        payDialog.populateItems(overtimeType - 1, hourPayBase);
        payDialog.setListener(new HourPayDialog.HourPayListener() {
            @Override
            public void onItemSelected(int which, double proportion) {
                overtimeType = which + 1;
                multiple = proportion;
                hourPayView.setText(String.format(Locale.CHINA, "%.2f", hourPayBase * multiple));
                multipleView.setText(String.valueOf(multiple));
            }
        });
        payDialog.show();
    }

    // 显示调休类型弹窗
    private void showTimeoffTypeDialog() {
        TimeoffTypeDialog timeoffTypeDialog = new TimeoffTypeDialog(getContext());
        // Passes the zero-based current type. The listener stores the 1-based type and shows the
        // picked name.
        timeoffTypeDialog.populateItems(timeoffType - 1);
        timeoffTypeDialog.setOnItemSelectListener(new TimeoffTypeDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int which, String itemName) {
                timeoffType = which + 1;
                timeoffTypeView.setText(itemName);
            }
        });
        timeoffTypeDialog.show();
    }

    private void showDeleteDialog() {
        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(getContext(), getContext().getString(R.string.del_record), getContext().getString(R.string.del_overtime_record));
        confirmDialog.setEnsureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming deletion posts both deletes for workDay whatever the current mode,
                // then closes both dialogs. Each reply is handled and broadcast separately.
                submitOvertimeDel();
                submitTimeoffDel();

                confirmDialog.dismiss();
                dismiss();
            }
        });
        confirmDialog.show();
    }

    // 添加加班
    private void submitOvertimeAdd() {
        // The duration is sent in minutes, and the doubles as Java renders them. For example, 20
        // becomes "20.0" and 1.5 becomes "1.5".
        Map<String, String> params = new HashMap<>();
        params.put("workDay", workDay);
        params.put("workType", String.valueOf(dutyType));
        params.put("overtimeType", String.valueOf(overtimeType));
        params.put("multiple", String.valueOf(multiple));
        params.put("hourPay", String.valueOf(hourPayBase));
        params.put("duration", String.valueOf(overtimeDuration));
        params.put("memo", memoInput.getText().toString());

        String apiUrl = ApiUrls.buildApiUrl("/overtime/overtime_add.php", "");
        // Request code 0 routes the reply through ResultHandler to onOvertimeAddResult.
        RequestManager.getInstance().postForm(apiUrl, 0, resultHandler, params);
    }

    /**
     * A reply of "error" is ignored. Otherwise it is parsed as JSON, and only ret == 1 broadcasts
     * OVERTIME_ADD with values read from the fields when the reply arrives. Bad JSON or a missing
     * "ret" is caught and printed.
     */
    private void onOvertimeAddResult(String result) {
        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("ret");

            if (code == 1) {
                Intent intent = new Intent();
                intent.setAction("OVERTIME_ADD");
                intent.putExtra("workday", workDay);
                intent.putExtra("hourpay", String.valueOf(hourPayBase));
                intent.putExtra("duration", String.valueOf(overtimeDuration));
                intent.putExtra("multiple", String.valueOf(multiple));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 添加调休
    private void submitTimeoffAdd() {
        Map<String, String> params = new HashMap<>();
        params.put("workDay", workDay);
        params.put("timeoffType", String.valueOf(timeoffType));
        params.put("hourPay", String.valueOf(hourPayBase));
        params.put("duration", String.valueOf(timeoffDuration));
        params.put("memo", memoInput.getText().toString());

        String apiUrl = ApiUrls.buildApiUrl("/overtime/timeoff_add.php", "");
        // Request code 1 routes the reply to onTimeoffAddResult.
        RequestManager.getInstance().postForm(apiUrl, 1, resultHandler, params);
    }

    /**
     * Same checks as the overtime reply, but the broadcast is TIMEOFF_ADD and carries the time-off
     * type instead of a multiple.
     */
    private void onTimeoffAddResult(String result) {
        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("ret");

            if (code == 1) {
                Intent intent = new Intent();
                intent.setAction("TIMEOFF_ADD");
                intent.putExtra("workday", workDay);
                intent.putExtra("hourpay", String.valueOf(hourPayBase));
                intent.putExtra("duration", String.valueOf(timeoffDuration));
                intent.putExtra("timeofftype", String.valueOf(timeoffType));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除加班
    private void submitOvertimeDel() {
        // The work day alone identifies the record to delete. Request code 2 routes the reply to
        // onOvertimeDelResult.
        Map<String, String> params = new HashMap<>();
        params.put("workDay", workDay);

        String apiUrl = ApiUrls.buildApiUrl("/overtime/overtime_del.php", "");
        RequestManager.getInstance().postForm(apiUrl, 2, resultHandler, params);
    }

    /**
     * On ret == 1, broadcasts OVERTIME_DEL with only the work day. An "error" reply or a parse
     * failure sends nothing.
     */
    private void onOvertimeDelResult(String result) {
        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("ret");

            if (code == 1) {
                Intent intent = new Intent();
                intent.setAction("OVERTIME_DEL");
                intent.putExtra("workday", workDay);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除调休
    private void submitTimeoffDel() {
        // Request code 3 routes the reply to onTimeoffDelResult.
        Map<String, String> params = new HashMap<>();
        params.put("workDay", workDay);

        String apiUrl = ApiUrls.buildApiUrl("/overtime/timeoff_del.php", "");
        RequestManager.getInstance().postForm(apiUrl, 3, resultHandler, params);
    }

    private void onTimeoffDelResult(String result) {
        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("ret");

            if (code == 1) {
                Intent intent = new Intent();
                intent.setAction("TIMEOFF_DEL");
                intent.putExtra("workday", workDay);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the dialog through a WeakReference, so a pending request does not keep it alive. It is
     * created without a Looper, so messages run on the thread that built the dialog. msg.what must
     * match the codes given to postForm, and msg.obj is cast to String.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<OvertimeEditDialog> dialogRef;

        public ResultHandler(OvertimeEditDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the reply once the dialog has been collected. Unknown codes fall through the
            // switch and are ignored.
            if (dialogRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    dialogRef.get().onOvertimeAddResult((String) msg.obj);
                    break;
                case 1:
                    dialogRef.get().onTimeoffAddResult((String) msg.obj);
                    break;
                case 2:
                    dialogRef.get().onOvertimeDelResult((String) msg.obj);
                    break;
                case 3:
                    dialogRef.get().onTimeoffDelResult((String) msg.obj);
                    break;
            }
        }
    }
}
