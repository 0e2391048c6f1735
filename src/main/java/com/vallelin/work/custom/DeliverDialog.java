/*
 * A dialog without a title that shows a mobile number, with one confirm view whose click behavior
 * the caller supplies.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;

public class DeliverDialog extends Dialog {
    private TextView mPositiveButton;

    public DeliverDialog(Context context, String mobile) {
        super(context);
        setCustomDialog(mobile);
    }

    private void setCustomDialog(String mobile) {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_deliver, null);
        TextView tvMobile = (TextView) mView.findViewById(R.id.tv_mobile_agent);
        tvMobile.setText(mobile);

        mPositiveButton = (TextView) mView.findViewById(R.id.ensure);
        // requestWindowFeature must be called before setContentView, or Android throws because
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(mView);
    }

    /**
     * The dialog does not dismiss itself on this click, so the listener must do it.
     */
    public void setOnPositiveListener(View.OnClickListener listener) {
        mPositiveButton.setOnClickListener(listener);
    }
}
