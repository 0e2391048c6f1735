/*
 * Shows a title-less message dialog with one confirm view. The constructor sets the message, and
 * setEnsureListener attaches the caller's click handler, which has to dismiss the dialog itself
 * because nothing here does.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;

public class PumpPrizeDialog extends Dialog {

    private TextView messageView;
    private TextView ensureView;

    public PumpPrizeDialog(Context context, String message) {
        super(context);
        initView(message);
    }

    /**
     * Placed on the method, the suppression covers inflating with a null parent, so the layout's
     * root attributes get no parent to apply against.
     */
    @SuppressLint("InflateParams")
    private void initView(String message) {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_prize, null);
        messageView = (TextView) layout.findViewById(R.id.message);
        messageView.setText(message);
        ensureView = (TextView) layout.findViewById(R.id.ensure);
        // Must come before setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layout);
    }

    public void setEnsureListener(View.OnClickListener listener) {
        ensureView.setOnClickListener(listener);
    }
}
