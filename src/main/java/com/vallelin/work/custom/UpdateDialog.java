/*
 * Update prompt with text fields for the release notes and download size, plus update and later
 * buttons. The later button only dismisses. The update button does nothing until the caller
 * attaches a listener.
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

public class UpdateDialog extends Dialog {

    private TextView contentView;
    private TextView sizeView;
    private TextView updateView;

    public UpdateDialog(Context context) {
        super(context);
        initView();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // 初始化视图
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_update, null);
        // 内容
        contentView = (TextView) dialogView.findViewById(R.id.content);
        // 大小
        sizeView = (TextView) dialogView.findViewById(R.id.size);

        // 立即更新
        updateView = (TextView) dialogView.findViewById(R.id.update);

        // 下次再说
        TextView next = (TextView) dialogView.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(dialogView);
    }

    /**
     * Needs no ordering, since the views exist as soon as the constructor returns.
     */
    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setSize(String size) {
        sizeView.setText(size);
    }

    /**
     * This is the update button's only handler, so the given listener decides whether the dialog
     * is dismissed.
     */
    public void setUpdateClickListener(View.OnClickListener listener) {
        updateView.setOnClickListener(listener);
    }

}
