/*
 * Progress dialog that shows a frame animation and a message, built from its own layout instead of
 * the stock progress UI. The message and animation resource are stored by the constructor, and the
 * views are created only in onCreate. Until then setMessage just records the text, which
 * initAnimation applies later.
 */
package com.vallelin.work.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelin.work.R;

public class UploadProgressDialog extends ProgressDialog {

    // 提示信息
    private String message;
    // 动画资源
    private int frameResId;

    // 动画view
    private ImageView imageView;
    // 提示view
    private TextView textView;
    // 帧动画
    private AnimationDrawable frameAnimation;

    public UploadProgressDialog(Context context, String message, int frameResId, int themeResId) {
        super(context, themeResId);
        this.message = message;
        this.frameResId = frameResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps do not close it.
        setCanceledOnTouchOutside(false);
        initViews();
        initAnimation();
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        // frameResId must be an animation-list drawable, because the background is cast to
        // AnimationDrawable.
        imageView.setBackgroundResource(frameResId);
        frameAnimation = (AnimationDrawable) imageView.getBackground();
        // Starting through post defers the animation until the view has been attached and laid
        // out.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                frameAnimation.start();
            }
        });
        textView.setText(message);
    }

    /**
     * 设置提示信息
     *
     * @param message 提示信息
     */
    public void setMessage(String message) {
        this.message = message;
        // Before onCreate, textView is null and only the field changes; initAnimation shows the
        // stored text later.
        if (null != textView) {
            textView.setText(this.message);
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        setContentView(R.layout.dialog_upload);
        // 动画提示信息提示条
        textView = (TextView) findViewById(R.id.dialog_upload_text);
        // 动画资源
        imageView = (ImageView) findViewById(R.id.dialog_upload_img);
    }
}
