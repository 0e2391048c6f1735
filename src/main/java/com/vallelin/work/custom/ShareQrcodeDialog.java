/*
 * Shows a title-less dialog with a title line and a QR code image loaded over the network through
 * the shared Volley ImageLoader. The image address is a fixed endpoint with the shared link
 * URL-encoded as its "url" query parameter. Tapping the content or outside it closes the dialog.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.util.MyImageLoader;

import java.net.URLEncoder;

/**
 * 分享二维码弹出框
 *
 */
public class ShareQrcodeDialog extends Dialog {

    public ShareQrcodeDialog(Context context, String title, String url) {
        super(context);
        initView(title, url);
    }

    private void initView(String title, String url) {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_qrcode, null);
        // 标题
        TextView tvTitle = (TextView) mainView.findViewById(R.id.title);
        tvTitle.setText(title);
        // 二维码
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        NetworkImageView qrcode = (NetworkImageView) mainView.findViewById(R.id.qrcode);
        // A white placeholder shows while the image loads and when it fails, so the box never
        // shows a broken image.
        qrcode.setDefaultImageResId(R.color.white);
        qrcode.setErrorImageResId(R.color.white);
        // If encoding throws, the stack trace is printed and no image URL is set on the view.
        try {
            // Encoding keeps characters such as spaces and '&' from breaking the query, e.g. "a
            // b&c" becomes "?url=a+b%26c".
            String qrcodeUrl = ApiConf.SHARE_QRCODE + "?url=" + URLEncoder.encode(url, "utf-8");
            qrcode.setImageUrl(qrcodeUrl, imageLoader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        // This must come before setContentView, because Android throws if a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(mainView);
        setCanceledOnTouchOutside(true);
    }
}
