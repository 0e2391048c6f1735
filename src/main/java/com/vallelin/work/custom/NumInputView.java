/*
 * Inflates a numeric keypad into this LinearLayout and sends every key through one shared click
 * listener. That listener edits the text of an external TextView supplied by setInputView. Digit,
 * zero and dot keys append their own label; back removes one character, clean empties the text,
 * and ensure hides the keypad and notifies the listener. Input is capped at maxNumLength
 * characters while there is no dot, and at two digits after a dot. No key does anything until an
 * input view is set.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;

public class NumInputView extends LinearLayout {

    private TextView inputView;
    /**
     * This cap applies only while the text has no dot. With the default 5, "12345" refuses more
     * digits but still accepts a dot.
     */
    private int maxNumLength = 5;//输入时限制的数字个数
    private EnsureListener ensureListener = null;

    public NumInputView(Context context) {
        super(context);
        initView();
    }

    public NumInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NumInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setInputView(TextView inputView) {
        this.inputView = inputView;
    }

    public void setMaxNumLength(int maxNumLength) {
        this.maxNumLength = maxNumLength;
    }

    private void initView() {
        // Inflated with a null root, so its layout params are set explicitly on the next line.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.num_input, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputView == null) {
                    return;
                }
                String curStr = inputView.getText().toString();
                StringBuilder editStr = new StringBuilder(curStr);
                // Position of the dot, or -1. It is only read on paths where a dot exists.
                int lastDot = curStr.indexOf(".");
                int numLength = curStr.length();
                // The key's own label is what gets appended, so each key's text must be the
                // character it enters.
                CharSequence cs = ((TextView) v).getText();
                switch (v.getId()) {
                    case R.id.dot:
                        //空或者已经有小数点时不能输入小数点
                        if (TextUtils.isEmpty(curStr) || curStr.contains(".")) return;
                        editStr.append(cs);
                        inputView.setText(editStr);
                        break;
                    case R.id.zero:
                        //空不能输入0
                        if (TextUtils.isEmpty(curStr)) return;
                        //不带小数点的情况下，当位数达到最大值时不允许再输入
                        if (!curStr.contains(".") && numLength >= maxNumLength) return;
                        //输入小数时只能输入2位小数
                        if (curStr.contains(".") && numLength - lastDot > 2) return;
                        editStr.append(cs);
                        inputView.setText(editStr);
                        break;
                    case R.id.back:
                        if (TextUtils.isEmpty(curStr)) return;
                        // Removes the last character whatever it is, including the dot, which
                        // lifts the decimal limit again.
                        editStr.deleteCharAt(editStr.length() - 1);
                        inputView.setText(editStr);
                        break;
                    case R.id.clean:
                        inputView.setText("");
                        break;
                    case R.id.ensure:
                        // Ensure does nothing on empty text. Otherwise the keypad is hidden before
                        // the listener runs.
                        if (numLength == 0) return;
                        setVisibility(GONE);
                        if (ensureListener != null) ensureListener.onEnsure();
                        break;
                    // Reached by one through nine. The same limits as zero apply, except that
                    // these digits are allowed on empty text.
                    default:
                        //不带小数点的情况下，当位数达到最大值时不允许再输入
                        if (!curStr.contains(".") && numLength >= maxNumLength) return;
                        //输入小数时只能输入2位小数
                        if (curStr.contains(".") && numLength - lastDot > 2) return;
                        editStr.append(cs);
                        inputView.setText(editStr);
                        break;
                }
            }
        };
        ((TextView) view.findViewById(R.id.one)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.two)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.three)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.four)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.five)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.six)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.seven)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.eight)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.nine)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.zero)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.dot)).setOnClickListener(onClickListener);
        ((IconTextView) view.findViewById(R.id.back)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.ensure)).setOnClickListener(onClickListener);
        ((TextView) view.findViewById(R.id.clean)).setOnClickListener(onClickListener);
        addView(view);
    }

    public void setOnEnsureListener(EnsureListener listener) {
        ensureListener = listener;
    }

    public interface EnsureListener {
        void onEnsure();
    }
}
