/*
 * Dialog that shows a title above a QR code built from the content string; tapping anywhere on the
 * content, or outside it, closes the dialog.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.DensityUtil;

public class QrCodeDialog extends Dialog {

    public QrCodeDialog(Context context, String title, String content) {
        super(context);
        initContent(title, content);
    }

    private void initContent(String title, String content) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_qrcode, null);
        TextView titleTv = (TextView) contentView.findViewById(R.id.title);
        titleTv.setText(title);

        ImageView qrCode = (ImageView) contentView.findViewById(R.id.qrcode);
        try {
            // The QR code is built at 175 dp converted to pixels; if encoding throws, the stack
            // trace is printed and the image stays empty.
            qrCode.setImageBitmap(BitmapUtils.createQrCode(content, DensityUtil.dipToPx(getContext(), 175.0F)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A tap on any part of the content view closes the dialog, and isShowing keeps a repeated
        // tap from dismissing twice.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
    }
}
