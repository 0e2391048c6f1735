/*
 * Shows a title-less confirmation dialog with a title, a message, a confirm view and a cancel
 * view, built from an inflated layout. The constructor fills both texts and wires cancel to
 * dismiss. The confirm view has no handler until a caller passes one through setEnsureListener.
 * That handler must dismiss the dialog itself if it should close.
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

public class ConfirmDialog2 extends Dialog {

    private TextView cancelView;
    private TextView ensureView;

    public ConfirmDialog2(Context context, String title, String message) {
        super(context);
        initView(title, message);
    }

    private void initView(String title, String message) {
        @SuppressLint("InflateParams") View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_overtime_tip, null);

        TextView titleView = (TextView) layout.findViewById(R.id.title);
        titleView.setText(title);

        TextView messageView = (TextView) layout.findViewById(R.id.message);
        messageView.setText(message);

        ensureView = (TextView) layout.findViewById(R.id.ensure);

        cancelView = (TextView) layout.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Android rejects a window feature requested after content is added, so this call has to
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layout);
    }

    /**
     * Replaces any earlier confirm handler. Confirming never dismisses the dialog on its own.
     */
    public void setEnsureListener(View.OnClickListener listener) {
        ensureView.setOnClickListener(listener);
    }
}
