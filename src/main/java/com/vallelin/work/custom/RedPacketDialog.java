/*
 * Shows a user's avatar and name on a view supplied by the caller, along with a clickable view
 * whose listener the caller sets. The five-argument constructor binds the views and installs the
 * given view as content through the superclass, because this class's own setContentView overrides
 * do nothing. setText and setOnPositiveListener use fields that only that constructor sets.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.util.MyImageLoader;

public class RedPacketDialog extends Dialog {

    private NetworkImageView mUseIcon;
    private TextView mUsername;
    private TextView mPositiveButton;

    public RedPacketDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public RedPacketDialog(Context context, View mView, String strUrl, String strUsename, int themeResId) {
        super(context, themeResId);
        setCustomDialog(mView, strUrl, strUsename);
    }

    private void setCustomDialog(View mView, String strUrl, String strUsename) {
        mUseIcon = (NetworkImageView) mView.findViewById(R.id.user_icon);
        // The default image shows while the avatar loads, and the same image replaces it if the
        // load fails.
        mUseIcon.setDefaultImageResId(R.drawable.user_default);
        mUseIcon.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        mUseIcon.setImageUrl(strUrl, imageLoader);

        mUsername = (TextView) mView.findViewById(R.id.username);
        mUsername.setText(strUsename);

        mPositiveButton = (TextView) mView.findViewById(R.id.red_envelope);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(mView);
    }

    /**
     * Empty, like the other two overloads, so later attempts to replace the content are ignored
     * and the constructor's view stays.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

    }

    @Override
    public void setContentView(View view) {

    }

    @Override
    public void setContentView(int layoutResID) {

    }

    public void setText(String str) {
        mUsername.setText(str);
    }

    public void setOnPositiveListener(View.OnClickListener listener) {
        mPositiveButton.setOnClickListener(listener);
    }
}
