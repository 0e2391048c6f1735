/*
 * A ProgressDialog whose content is replaced in onCreate by a custom layout. The layout shows the
 * message given to the constructor, and the dialog is not dismissed by a touch outside it.
 */
package com.vallelin.work.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.vallelin.work.R;

public class CompleteDialog extends ProgressDialog {
    private TextView mCompleteTv;
    private IconTextView mIconView;
    private String mCompleteTip;

    public CompleteDialog(Context context, String content) {
        super(context);
        mCompleteTip = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
    }

    private void initData() {
        mCompleteTv.setText(mCompleteTip);
    }

    /**
     * Works only after onCreate has run, because mCompleteTv is still null before the dialog is
     * first shown.
     */
    public void setContent(String content) {
        mCompleteTv.setText(content);
    }

    private void initView() {
        setContentView(R.layout.dialog_complete);
        mCompleteTv = (TextView) findViewById(R.id.dialog_complete_text);
        mIconView = (IconTextView) findViewById(R.id.dialog_complete_icon);
    }
}
