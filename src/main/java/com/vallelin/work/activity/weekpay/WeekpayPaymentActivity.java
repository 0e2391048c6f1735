/*
 * Lets a worker view and edit payout details: the wxaccount and alipay account fields, and a card
 * holder name with a bank card photo. onCreate restores a pending camera file path, reads workerid
 * from the intent and requests the stored info. PaymentResultHandler routes message 0 to
 * onWorkerInfoLoaded, which fills the inputs and loads the stored card image, and message 1 to
 * onSubmitResult. A new card photo comes from the gallery (request 0) or the camera (request 1,
 * after camera permission). onActivityResult decodes it into bankBitmap, and submit uploads it
 * with the text fields. A successful reply closes the screen.
 */
package com.vallelin.work.activity.weekpay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiConfig;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.util.BitmapUtil;
import com.vallelin.work.util.FileUtil;
import com.vallelin.work.util.HttpManager;
import com.vallelin.work.util.ImageLoaderManager;
import com.vallelin.work.util.PermissionChecker;
import com.vallelin.work.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 打款账户。
 */
public class WeekpayPaymentActivity extends BaseActivity {

    private IconTextView wxArrow;
    private IconTextView alipayArrow;
    private IconTextView bankArrow;
    private MyNetworkImageView bankCardImage;
    /**
     * This is the camera's output file. It is saved in onSaveInstanceState because the activity
     * may be recreated while the camera app is open.
     */
    private File photoFile;
    /**
     * Holds only a photo picked on this screen; null means no new photo was chosen. onDestroy
     * recycles it.
     */
    private Bitmap bankBitmap;
    private TextView submitButton;
    private LinearLayout wxLayout;
    private LinearLayout aliLayout;
    private LinearLayout bankLayout;

    private EditText wxAccountInput;
    private EditText aliAccountInput;
    private EditText nameInput;

    private String workerId;

    /**
     * Receives what=0 for the worker info reply and what=1 for the submit reply.
     */
    private PaymentResultHandler handler = new PaymentResultHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekpay_payment);
        // Without this restore, a camera result after recreation would find photoFile null and
        // ignore the photo.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }
        // The same workerId is used in the info query and in the submit URL.
        workerId = getIntent().getStringExtra("workerid");
        bindViews();
        loadWorkerInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory; the isRecycled check skips a bitmap that was
        // already freed.
        if (bankBitmap != null && !bankBitmap.isRecycled()) {
            bankBitmap.recycle();
            bankBitmap = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the path as a string so onCreate can rebuild the File.
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Here code 12 belongs to the camera permission prompt from showPhotoPicker; on grant, the
        // camera opens directly.
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick goes straight to super and leaves bankBitmap and the preview
        // unchanged.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        String pathName = null;
        switch (requestCode) {
            case 0:
                try {
                    // The gallery returns a content URI, which is resolved to a file path; an
                    // empty path leaves the preview unchanged.
                    pathName = FileUtil.getPathFromUri(this, data.getData());
                    if (!TextUtils.isEmpty(pathName)) {
                        // 1080 by 1920 is passed as the target size for sampled decoding; the
                        // result is shown locally and kept for upload.
                        bankBitmap = BitmapUtil.decodeSampledBitmap(pathName, 1080, 1920);
                        bankCardImage.setLocalImageBitmap(bankBitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                try {
                    // The camera wrote into photoFile through EXTRA_OUTPUT, so the returned intent
                    // is not read here.
                    if (photoFile != null) {
                        pathName = photoFile.getAbsolutePath();
                        if (!TextUtils.isEmpty(pathName)) {
                            bankBitmap = BitmapUtil.decodeSampledBitmap(pathName, 1080, 1920);
                            bankCardImage.setLocalImageBitmap(bankBitmap);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 绑定视图控件。
     */
    private void bindViews() {
        wxArrow = (IconTextView) findViewById(R.id.wx_arrow);
        alipayArrow = (IconTextView) findViewById(R.id.alipay_arrow);
        bankArrow = (IconTextView) findViewById(R.id.bank_arrow);
        wxLayout = (LinearLayout) findViewById(R.id.layout_wx_account);
        aliLayout = (LinearLayout) findViewById(R.id.layout_ali_account);
        bankLayout = (LinearLayout) findViewById(R.id.layout_bank);

        wxAccountInput = (EditText) findViewById(R.id.wx_account);
        aliAccountInput = (EditText) findViewById(R.id.ali_account);
        nameInput = (EditText) findViewById(R.id.name);

        // Each of the three arrows toggles only its own section between GONE and VISIBLE and swaps
        // its icon text to match.
        wxArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wxLayout.getVisibility() == View.GONE) {
                    wxLayout.setVisibility(View.VISIBLE);
                    wxArrow.setText(getString(R.string.ico_pack_up));
                } else {
                    wxLayout.setVisibility(View.GONE);
                    wxArrow.setText(getString(R.string.ico_more));
                }
            }
        });

        alipayArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aliLayout.getVisibility() == View.GONE) {
                    aliLayout.setVisibility(View.VISIBLE);
                    alipayArrow.setText(getString(R.string.ico_pack_up));
                } else {
                    aliLayout.setVisibility(View.GONE);
                    alipayArrow.setText(getString(R.string.ico_more));
                }
            }
        });

        bankArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankLayout.getVisibility() == View.GONE) {
                    bankLayout.setVisibility(View.VISIBLE);
                    bankArrow.setText(getString(R.string.ico_pack_up));
                } else {
                    bankLayout.setVisibility(View.GONE);
                    bankArrow.setText(getString(R.string.ico_more));
                }
            }
        });

        bankCardImage = (MyNetworkImageView) findViewById(R.id.bank_card);
        // The add-picture image shows until a remote or local image replaces it.
        bankCardImage.setDefaultImageResId(R.drawable.add_pic3);
        bankCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPicker(getString(R.string.upload_bank_card));
            }
        });

        submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * 加载工人信息。
     */
    private void loadWorkerInfo() {
        // The info request uses code 0, which the handler sends to onWorkerInfoLoaded.
        String query = "workerid=" + workerId;
        String url = ApiConfig.buildUrl("/user/worker_info.php", query);
        HttpManager.getInstance().get(url, 0, handler);
    }

    /**
     * 处理工人信息返回的结果。
     *
     * @param result 返回的结果
     */
    private void onWorkerInfoLoaded(String result) {
        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.optInt("ret");

            if (ret == 1) {
                JSONObject workerInfoObject = jsonObject.getJSONObject("workerInfo");
                wxAccountInput.setText(workerInfoObject.optString("wxaccount"));
                // Each setSelection moves the cursor to the end of the text just set.
                wxAccountInput.setSelection(workerInfoObject.optString("wxaccount").length());

                aliAccountInput.setText(workerInfoObject.optString("alipay"));
                aliAccountInput.setSelection(workerInfoObject.optString("alipay").length());

                nameInput.setText(workerInfoObject.optString("cardname"));
                nameInput.setSelection(workerInfoObject.optString("cardname").length());

                // The error image matches the default, so a failed load still shows the
                // add-picture prompt.
                bankCardImage.setErrorImageResId(R.drawable.add_pic3);
                ImageLoader imageLoader = ImageLoaderManager.getInstance().getImageLoader();
                // This only shows the stored photo; bankBitmap stays null, so submit still needs a
                // new photo when the bank fields are the only ones filled in.
                bankCardImage.setImageUrl(workerInfoObject.optString("bankphotourl"), imageLoader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示图片选择对话框。
     *
     * @param title 对话框的标题
     */
    private void showPhotoPicker(String title) {
        // Index 0 opens the gallery and index 1 the camera, so the order of the dialog_photo array
        // must match.
        String[] photoSources = getResources().getStringArray(R.array.dialog_photo);
        String cancelText = getString(R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(WeekpayPaymentActivity.this);
        AlertDialog dialog = builder.setTitle(title)
                .setItems(photoSources, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                Intent intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                // Request code 0 marks a gallery result in onActivityResult.
                                startActivityForResult(intent, 0);
                                break;
                            }

                            case 1: {
                                PermissionChecker checker = new PermissionChecker(WeekpayPaymentActivity.this);
                                boolean isGranted = checker.hasPermission(Manifest.permission.CAMERA);
                                // Without the permission, a prompt is shown with code 12, and
                                // onRequestPermissionsResult opens the camera on grant.
                                if (!isGranted) {
                                    ActivityCompat.requestPermissions(WeekpayPaymentActivity.this,
                                            new String[]{Manifest.permission.CAMERA}, 12);
                                } else {
                                    openCamera();
                                }
                                break;
                            }
                        }
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 通过相机拍照获取图片。
     */
    private void openCamera() {
        // The photo is written to external storage, so without an SD card the capture is not
        // started.
        if (!StorageUtil.hasSdCard()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }

        // A fixed file name, so each capture overwrites the previous one.
        photoFile = new File(Environment.getExternalStorageDirectory(), "bank_card.jpg");
        // The file is turned into a Uri and passed as EXTRA_OUTPUT so the camera saves the full
        // image there.
        Uri imageUri = FileUtil.getUriForFile(this, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 1);
    }

    /**
     * 提交打款账户信息到服务器。
     */
    private void submit() {
        // Validation passes when the wxaccount input is filled, or the alipay input is, or both
        // the name and a new photo are present. For example, a name without a new photo shows the
        // prompt.
        if (TextUtils.isEmpty(wxAccountInput.getText()) && TextUtils.isEmpty(aliAccountInput.getText()) &&
                (TextUtils.isEmpty(nameInput.getText()) || bankBitmap == null)) {
            Toast.makeText(this, getString(R.string.input_apply_info), Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until onSubmitResult enables it, which blocks duplicate
        // uploads.
        submitButton.setEnabled(false);
        submitButton.setClickable(false);

        HashMap<String, String> postParams = new HashMap<>();

        // All three text fields are always sent, even when empty.
        postParams.put("wxaccount", wxAccountInput.getText().toString());
        postParams.put("alipay", aliAccountInput.getText().toString());
        postParams.put("cardname", nameInput.getText().toString());

        String urlParams = "workerid=" + workerId;
        String url = ApiConfig.buildUrl("/weekpay/payment.php", urlParams);
        // bankBitmap may be null here when one of the account inputs passed validation. Request
        // code 1 sends the reply to onSubmitResult.
        HttpManager.getInstance().upload(url, 1, handler, postParams, bankBitmap);
    }

    /**
     * 监听提交打款账户信息返回的结果。
     *
     * @param result 返回的结果
     */
    private void onSubmitResult(String result) {
        // The button is enabled again on every reply, before the result is checked.
        submitButton.setEnabled(true);
        submitButton.setClickable(true);

        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);

            // A missing ret reads as 0 through optInt and counts as a failure. The "save is error"
            // reason shows the card upload failure message, and any other reason shows the input
            // prompt. Any other ret closes the screen.
            if (jsonObject.optInt("ret") == 0) {
                String reason = jsonObject.optString("reason");

                if (reason.equals("save is error")) {
                    Toast.makeText(this, getString(R.string.upload_bank_card_fail), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.input_apply_info), Toast.LENGTH_SHORT).show();
                }

            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打款账户请求结果回调处理器。
     */
    private static class PaymentResultHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while a request is pending; a reply
         * that arrives after that is dropped.
         */
        private final WeakReference<WeekpayPaymentActivity> activityRef;

        public PaymentResultHandler(WeekpayPaymentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }

            // The what values match the codes used in loadWorkerInfo (0) and submit (1); any other
            // value is ignored.
            switch (msg.what) {
                case 0:
                    activityRef.get().onWorkerInfoLoaded((String) msg.obj);
                    break;

                case 1:
                    activityRef.get().onSubmitResult((String) msg.obj);
                    break;
            }
        }
    }
}
