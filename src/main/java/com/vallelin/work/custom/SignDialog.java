/*
 * Puts a view built by the caller into a title-less dialog with the given theme, as the whole
 * content.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * 签到对话框
 *
 */
public class SignDialog extends Dialog {
    public SignDialog(Context context, View mView, int theme) {
        super(context, theme);
        setSignDialog(mView);
    }

    private void setSignDialog(View mview) {
        // This has to run before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(mview);
    }
}
