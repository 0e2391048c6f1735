/*
 * Shows a single network image full screen. A single tap closes it, and a long press offers to
 * save the loaded bitmap to downloads. The file name comes from the "filename" extra, or is taken
 * from the URL's last path segment when the URL ends in a known image extension.
 */
package com.vallelin.work.activity.general;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.MatrixNetworkImageView;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager2;

public class NetImageActivity extends BaseActivity {

    private String url;
    /**
     * May stay null or empty when no extra is given and the URL has no matching extension;
     * saveImage receives it as is.
     */
    private String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_image);
        url = getIntent().getStringExtra("url");
        filename = getIntent().getStringExtra("filename");
        if ((url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")
                || url.endsWith(".bmp") || url.endsWith(".gif")) && TextUtils.isEmpty(filename)) {
            String[] arr = url.split("/", -1);
            filename = arr[arr.length - 1];
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {

        MatrixNetworkImageView imageView = (MatrixNetworkImageView) findViewById(R.id.photo);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        imageView.setImageUrl(url, imageLoader);
        imageView.setOnSingleTapListener(new MatrixNetworkImageView.OnSingleTapListener() {
            @Override
            public void onSingleTap() {
                finish();
            }
        });
        imageView.setLongPressListener(new MatrixNetworkImageView.OnLongPressListener() {
            @Override
            public void onLongPress(View view) {
                // Only a loaded bitmap can be saved; any other drawable, or none, ends the press
                // without a dialog.
                if (!(((NetworkImageView) view).getDrawable() instanceof BitmapDrawable)) {
                    return;
                }
                Bitmap bitmap = ((BitmapDrawable) ((NetworkImageView) view).getDrawable()).getBitmap();
                saveImage(bitmap, filename);
            }
        });
    }

    /**
     * Saves only after the user confirms in the dialog; dismissing it saves nothing.
     */
    private void saveImage(final Bitmap bmp, final String filename) {

        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.confirm_save_photo));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {

                BitmapUtils.savePhotoToDownloads(NetImageActivity.this, bmp, filename);
            }
        });
        confirmDialog.show();
    }

}
