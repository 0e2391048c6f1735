/*
 * Counts down for a verification-code button. init must be called with a context and the button
 * before start(), because onTick and onFinish use both fields without null checks. Each tick
 * disables the button and shows the seconds left. Finishing re-enables it and shows the "get
 * again" text.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.vallelin.work.R;

/**
 * 获取验证码的CountDownTimer，共享
 *
 */
public class TimeCount extends CountDownTimer {

    private TextView mButton;
    private Context mContext;

    public TimeCount(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void init(Context context, TextView button) {
        mContext = context;
        mButton = button;
    }

    @Override// 计时过程
    public void onTick(long l) {
        //防止计时过程中重复点击
        mButton.setBackgroundResource(R.drawable.button_unable);
        mButton.setClickable(false);
        mButton.setEnabled(false);
        // l is the milliseconds left, and integer division gives whole seconds, so 59,400 ms shows
        // 59 followed by the code_input string.
        String codeStr = ( l / 1000  + mContext.getString(R.string.code_input));
        mButton.setText(codeStr);
    }

    @Override // 计时完毕的方法
    public void onFinish() {
        mButton.setText(mContext.getString(R.string.code_get_again));
        //重新给Button设置文字
        mButton.setClickable(true);
        mButton.setEnabled(true);
        //设置可点击
        mButton.setBackgroundResource(R.drawable.button_selector_main);
    }
}
