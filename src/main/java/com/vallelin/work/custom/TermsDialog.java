/*
 * Modal notice that shows the terms-and-privacy text with two tappable phrases, one opening
 * TermsActivity and one opening PrivacyActivity, plus cancel and confirm buttons. The dialog
 * cannot be cancelled by back or outside taps, so only the buttons close it. Each button first
 * calls its optional listener and then dismisses.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.setting.PrivacyActivity;
import com.vallelin.work.activity.setting.TermsActivity;

public class TermsDialog extends Dialog {

    private OnEnsureClickListener ensureListener;
    private OnCancelClickListener cancelListener;

    public TermsDialog(Context context) {
        super(context);
        initView(context);
    }

    @SuppressLint("InflateParams")
    private void initView(final Context context) {
        // 初始化视图
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_terms_tip, null);
        // 内容
        TextView content = (TextView) dialogView.findViewById(R.id.content);
        // 设置内容
        String contentStr = context.getString(R.string.terms_privacy_tip);
        SpannableStringBuilder style = new SpannableStringBuilder(contentStr);
        String termsStr = context.getString(R.string.terms1);
        // indexOf finds the first occurrence of the link text inside the tip. Both terms1 and
        // privacy1 must appear in terms_privacy_tip, because a start of -1 makes setSpan throw.
        int startIndex = contentStr.indexOf(termsStr);
        style.setSpan(new ColorClickableSpan(ContextCompat.getColor(context, R.color.main3)) {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TermsActivity.class);
                // The new-task flag lets the activity start even when the given context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, startIndex, startIndex + termsStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String privacyStr = context.getString(R.string.privacy1);
        startIndex = contentStr.indexOf(privacyStr);
        style.setSpan(new ColorClickableSpan(ContextCompat.getColor(context, R.color.main3)) {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PrivacyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, startIndex, startIndex + privacyStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(style);
        // LinkMovementMethod is what lets the clickable spans receive taps. The transparent
        // highlight hides the tint a tapped span would otherwise show.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setHighlightColor(ContextCompat.getColor(context,
                android.R.color.transparent));
        // 取消
        TextView cancel = (TextView) dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is optional and runs before the dialog dismisses.
                if (cancelListener != null) {
                    cancelListener.onCancelClick();
                }
                dismiss();
            }
        });

        // 确定
        TextView ensure = (TextView) dialogView.findViewById(R.id.ensure);
        ensure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as cancel, but with the confirm listener.
                if (ensureListener != null) {
                    ensureListener.onEnsureClick();
                }
                dismiss();
            }
        });

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both outside taps and back disabled, the buttons are the only way to close the
        // dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        super.setContentView(dialogView);
    }

    public void setEnsureListener(OnEnsureClickListener listener) {
        this.ensureListener = listener;
    }

    public void setCancelListener(OnCancelClickListener listener) {
        this.cancelListener = listener;
    }

    public interface OnEnsureClickListener {
        void onEnsureClick();
    }

    public interface OnCancelClickListener {
        void onCancelClick();
    }
}
