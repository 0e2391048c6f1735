/*
 * Dialog that shows a caller-supplied view with the given theme and no title bar.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * 自定义样式的dialog
 */
public class ContentViewDialog extends Dialog {

    public ContentViewDialog(Context context, View view, int themeResId) {
        super(context, themeResId);
        setDialogView(view);
    }

    private void setDialogView(View view) {
        // The no-title feature has to be requested before content is set, which is why it precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(view);
    }

}
