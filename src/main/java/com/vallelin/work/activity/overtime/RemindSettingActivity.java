/*
 * Turns a daily reminder on or off and sets its time, saving both to the "overtime" prefs and
 * rescheduling through RemindScheduler. The switch image reflects the stored flag. Tapping the
 * time row shows or hides two number pickers and a confirm button. Picker changes only update the
 * hour and minute labels; confirm parses those labels, stores them and schedules the reminder.
 */
package com.vallelin.work.activity.overtime;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.custom.MyNumberPicker;
import com.vallelin.work.util.RemindScheduler;
import com.vallelin.work.util.UserPrefs;

import java.util.Locale;

public class RemindSettingActivity extends AppCompatActivity {
    private LinearLayout timeLayout;
    private LinearLayout pickerLayout;
    private ImageView remindFlag;
    private TextView ensureView;
    private TextView hourText;
    private TextView minuteText;
    /**
     * Shared by every listener; each toggle and each confirm writes through it at once.
     */
    private UserPrefs settings;
    private String[] hourList;
    private String[] minuteList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_setting);

        settings = UserPrefs.getInstance(this, "overtime");
        remindFlag = (ImageView) findViewById(R.id.remind_flag);
        timeLayout = (LinearLayout) findViewById(R.id.layout_time);
        pickerLayout = (LinearLayout) findViewById(R.id.layout_picker);
        ensureView = (TextView) findViewById(R.id.ensure);
        hourText = (TextView) findViewById(R.id.remind_hour);
        minuteText = (TextView) findViewById(R.id.remind_minute);

        remindFlag = (ImageView) findViewById(R.id.remind_flag);
        if(settings.isDayRemind()) {
            remindFlag.setImageResource(R.drawable.on);
        }else {
            remindFlag.setImageResource(R.drawable.off);
        }
        remindFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the stored flag rather than the image, and each tap flips
                // both, so the two stay in step.
                if(settings.isDayRemind()) {
                    remindFlag.setImageResource(R.drawable.off);
                    timeLayout.setVisibility(View.GONE);
                    pickerLayout.setVisibility(View.GONE);
                    // Turning the reminder off hides the time row, the pickers and the confirm
                    // button, and cancels the scheduled reminder.
                    ensureView.setVisibility(View.GONE);
                    settings.setDayRemind(false);
                    RemindScheduler.cancel();
                }else {
                    remindFlag.setImageResource(R.drawable.on);
                    // Turning the reminder on shows only the time row, and the pickers stay hidden
                    // until it is tapped. The stored time is rescheduled at once.
                    timeLayout.setVisibility(View.VISIBLE);
                    settings.setDayRemind(true);
                    RemindScheduler.schedule(settings.getRemindHour(), settings.getRemindMinute());
                }
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pickerLayout.getVisibility() == View.VISIBLE) {
                    pickerLayout.setVisibility(View.GONE);
                    ensureView.setVisibility(View.GONE);
                }else {
                    pickerLayout.setVisibility(View.VISIBLE);
                    ensureView.setVisibility(View.VISIBLE);
                }
            }
        });

        int hour = settings.getRemindHour();
        int minute = settings.getRemindMinute();
        hourText.setText(String.valueOf(hour));
        // Minutes are zero-padded for display, so 5 shows as "05"; confirm parses that back to 5.
        minuteText.setText(String.format(Locale.CHINA,"%02d", minute));

        MyNumberPicker hourPicker = (MyNumberPicker)findViewById(R.id.hour_picker);
        hourList = getResources().getStringArray(R.array.hour_list2);
        hourPicker.setDisplayedValues(hourList);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourList.length - 1);
        // The picker value is an index into hourList, and the stored hour is used directly as that
        // index.
        hourPicker.setValue(hour);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        MyNumberPicker.setDividerColor(this, hourPicker, android.R.color.transparent);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only the label changes here; nothing is saved until confirm.
                hourText.setText(hourList[newVal]);
            }
        });

        MyNumberPicker minutePicker = (MyNumberPicker)findViewById(R.id.minute_picker);
        minuteList = getResources().getStringArray(R.array.minute_list);
        minutePicker.setDisplayedValues(minuteList);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteList.length - 1);
        minutePicker.setValue(minute);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        MyNumberPicker.setDividerColor(this, minutePicker, android.R.color.transparent);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                minuteText.setText(minuteList[newVal]);
            }
        });

        ensureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the label text, so entries of hour_list2 and minute_list need to be plain
                // integers for this to succeed.
                int hour = Integer.parseInt(hourText.getText().toString());
                int minute = Integer.parseInt(minuteText.getText().toString());
                // Stores the time before scheduling, so a later turn-on in the switch listener
                // schedules this same time.
                settings.setRemindHour(hour);
                settings.setRemindMinute(minute);
                RemindScheduler.schedule(hour, minute);
                pickerLayout.setVisibility(View.GONE);
                ensureView.setVisibility(View.GONE);
            }
        });
    }
}
