/*
 * Progress dialog with a custom layout showing a frame animation and a tip text. The constructor
 * stores the text and a drawable resource id. onCreate inflates the layout, sets the drawable as
 * the image background and starts the animation. setContent works both before and after the views
 * exist.
 */
package com.vallelin.work.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelin.work.R;

/**
 * 上传进度弹框
 *
 */
public class UploadDialog extends ProgressDialog {

    private TextView mUploadTv;
    private String mUploadTip;
    private AnimationDrawable mAnimation;
    private ImageView mImageView;
    private int mResid;

    public UploadDialog(Context context, int theme) {
        super(context, theme);

    }

    public UploadDialog(Context context, String content, int id, int theme) {
        this(context, theme);
        mUploadTip = content;
        mResid = id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog are ignored, so it stays up until closed in code.
        setCanceledOnTouchOutside(false);
        initView();
        initData();

    }

    private void initData() {
        // mResid must name an AnimationDrawable resource, or the cast on the next line fails.
        mImageView.setBackgroundResource(mResid);
        mAnimation = (AnimationDrawable) mImageView.getBackground();
        // The animation is started from the view's message queue so that it runs after the view is
        // attached, rather than during onCreate.
        mImageView.post(new Runnable() {
            public void run() {
                mAnimation.start();
            }
        });
        mUploadTv.setText(mUploadTip);
    }

    public void setContent(String str) {
        this.mUploadTip = str;
        // Before onCreate the text view is still null, so only the field is updated, and initData
        // applies it later.
        if (mUploadTv != null) {
            mUploadTv.setText(mUploadTip);
        }
    }

    private void initView() {
        setContentView(R.layout.dialog_upload);
        mUploadTv = (TextView) findViewById(R.id.dialog_upload_text);
        mImageView = (ImageView) findViewById(R.id.dialog_upload_img);
    }
}
