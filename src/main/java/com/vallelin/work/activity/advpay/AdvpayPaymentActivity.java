/*
 * Lets a worker enter payout details for an advance-pay request: a WeChat account, an Alipay
 * account, and a bank card holder name with a card photo. On start it restores the camera file
 * path, binds views in initViews and fetches the worker's saved details, which PaymentHandler
 * passes to handleWorkerInfoResult to prefill the fields and card image. The card photo comes from
 * the gallery or the camera through showPhotoSourceDialog and onActivityResult and is kept in
 * photoBitmap. submit posts the fields and bitmap, and handleSubmitResult either shows a toast or
 * finishes the screen.
 */
package com.vallelin.work.activity.advpay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.VolleyManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AdvpayPaymentActivity extends BaseActivity {
    /**
     * Taken from the workerid extra and sent with both the info request and the submit request.
     */
    private String workerId;

    private LinearLayout wxLayout;
    private LinearLayout aliLayout;
    private LinearLayout bankLayout;
    private IconTextView wxArrow;
    private IconTextView aliArrow;
    private IconTextView bankArrow;

    private EditText wxAccountInput;
    private EditText aliAccountInput;
    private EditText cardNameInput;


    private MyNetworkImageView bankCardImage;
    private TextView submitButton;
    /**
     * Card photo decoded from the gallery or the camera; submit uploads it and onDestroy recycles
     * it.
     */
    private Bitmap photoBitmap;
    /**
     * Output file for the camera; it survives recreation through the photoFile key in the saved
     * state.
     */
    private File photoFile;

    /**
     * Created along with the activity on the main thread, so its messages are handled on that
     * thread's looper.
     */
    private PaymentHandler paymentHandler = new PaymentHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advpay_payment);
        // The system can recreate the activity while the camera app is in front; restoring the
        // path lets the camera result in onActivityResult still find the file.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        workerId = getIntent().getStringExtra("workerid");

        // initViews binds the views and listeners. It must run before any worker-info response
        // reaches handleWorkerInfoResult, which writes into those views.
        initViews();
        loadWorkerInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The isRecycled check keeps an already released bitmap from being recycled again.
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the gallery pick and 1 the camera capture, matching
        // showPhotoSourceDialog and takePhoto; cancelled results change nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        // The picked image's Uri is turned into a file path; an empty path is
                        // skipped, and a decode IOException leaves the previous photo in place.
                        String filePath = CommonUtils.getPathFromUri(this, data.getData());
                        if (!TextUtils.isEmpty(filePath)) {
                            // Both sources decode through BitmapUtils.loadSampledBitmap with 1080
                            // and 1920, and the view shows the local bitmap instead of a URL.
                            photoBitmap = BitmapUtils.loadSampledBitmap(filePath, 1080, 1920);
                            bankCardImage.setLocalImageBitmap(photoBitmap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        // The camera writes to photoFile, which is set by takePhoto and kept in the
                        // saved state. If the field is null, the capture is ignored.
                        if (photoFile != null) {
                            String tmpPath = photoFile.getAbsolutePath();
                            if (!TextUtils.isEmpty(tmpPath)) {
                                photoBitmap = BitmapUtils.loadSampledBitmap(tmpPath, 1080, 1920);
                                bankCardImage.setLocalImageBitmap(photoBitmap);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // super runs for every result, whatever the request code or result code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {

        wxArrow = (IconTextView) findViewById(R.id.wx_arrow);
        aliArrow = (IconTextView) findViewById(R.id.alipay_arrow);
        bankArrow = (IconTextView) findViewById(R.id.bank_arrow);

        wxLayout = (LinearLayout) findViewById(R.id.layout_wx_account);
        aliLayout = (LinearLayout) findViewById(R.id.layout_ali_account);
        bankLayout = (LinearLayout) findViewById(R.id.layout_bank);

        wxAccountInput = (EditText) findViewById(R.id.wx_account);
        aliAccountInput = (EditText) findViewById(R.id.ali_account);
        cardNameInput = (EditText) findViewById(R.id.name);

        // Each of the three arrows toggles its section the same way: a GONE section becomes
        // visible with the pack-up icon, and any other state collapses it to GONE with the more
        // icon.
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

        aliArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aliLayout.getVisibility() == View.GONE) {
                    aliLayout.setVisibility(View.VISIBLE);
                    aliArrow.setText(getString(R.string.ico_pack_up));
                } else {
                    aliLayout.setVisibility(View.GONE);
                    aliArrow.setText(getString(R.string.ico_more));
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
        // The add placeholder shows until a photo is chosen or the saved card image loads.
        bankCardImage.setDefaultImageResId(R.drawable.add_pic3);
        bankCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSourceDialog(getString(R.string.upload_bank_card));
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

    private void loadWorkerInfo() {
        String param = "workerid=" + workerId;
        String url = ApiUrls.buildApiUrl("/user/worker_info.php", param);
        // What 0 routes to handleWorkerInfoResult, and what 1 routes to handleSubmitResult.
        RequestManager.getInstance().get(url, 0, paymentHandler);
    }

    private void handleWorkerInfoResult(String result) {
        if (TextUtils.equals("error", result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.optInt("ret");

            // Only ret 1 fills the form; any other ret, an "error" result or a parse failure
            // leaves the fields as they are, and getJSONObject throws when workerInfo is missing,
            // which the catch swallows before any field is set.
            if (ret == 1) {
                // 加载数据
                JSONObject workerInfo = jsonObject.getJSONObject("workerInfo");
                // optString gives an empty string for missing keys; each field's caret is moved to
                // the end of its text.
                wxAccountInput.setText(workerInfo.optString("wxaccount"));
                wxAccountInput.setSelection(workerInfo.optString("wxaccount").length());

                aliAccountInput.setText(workerInfo.optString("alipay"));
                aliAccountInput.setSelection(workerInfo.optString("alipay").length());

                cardNameInput.setText(workerInfo.optString("cardname"));
                cardNameInput.setSelection(workerInfo.optString("cardname").length());

                // A failed image load shows the same add placeholder as the default.
                bankCardImage.setErrorImageResId(R.drawable.add_pic3);
                ImageLoader imageLoader = VolleyManager.getInstance().getImageLoader();
                bankCardImage.setImageUrl(workerInfo.optString("bankphotourl"), imageLoader);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items come from the dialog_photo array: index 0 opens the gallery picker with request code
     * 0, and index 1 starts the camera. If checkPermissions sends a permission request, the choice
     * is dropped and the user has to pick again.
     */
    private void showPhotoSourceDialog(String title) {
        String[] mItems = getResources().getStringArray(R.array.dialog_photo);
        String negativeBtn = getString(R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setItems(mItems,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (checkPermissions()) {
                                    switch (which) {
                                        case 0:
                                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    "image/*");
                                            startActivityForResult(intent, 0);
                                            break;
                                        case 1:
                                            takePhoto();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        })
                .setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true);
        AlertDialog noticeDialog = builder.create();
        noticeDialog.setCanceledOnTouchOutside(true);
        noticeDialog.show();
    }

    /**
     * Collects storage and camera permissions that are not held and for which
     * shouldRequestPermission is true, records each one, and requests them with code 12. It
     * returns false only when a request was sent; true means none was sent, which also covers a
     * permission that is not held but for which shouldRequestPermission is false.
     */
    private boolean checkPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.clear();

        if (!helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && helper.shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            helper.recordPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!helper.hasPermission(Manifest.permission.CAMERA)
                && helper.shouldRequestPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
            helper.recordPermissionRequest(Manifest.permission.CAMERA);
        }

        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 12);
            return false;
        }

        return true;
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // Without external storage the camera is not started and a toast is shown.
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }

        // Every capture goes to bank_card.jpg in the external storage root, replacing the previous
        // file.
        photoFile = new File(Environment.getExternalStorageDirectory(), "bank_card.jpg");
        Uri uri = CommonUtils.getFileUri(this, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to this Uri, which is why case 1
        // reads photoFile instead of the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 1);
    }

    /**
     * 申请垫资
     */
    private void submit() {
        // Submits when a WeChat or Alipay account is filled in, or when a card name is filled in
        // together with a photo; for example, a card name without a photo only shows the input
        // toast.
        if (!TextUtils.isEmpty(wxAccountInput.getText())
                || !TextUtils.isEmpty(aliAccountInput.getText())
                || (!TextUtils.isEmpty(cardNameInput.getText())
                && photoBitmap != null)) {

            // The button stays disabled until handleSubmitResult re-enables it, so a pending
            // upload is not sent twice from the button.
            submitButton.setEnabled(false);
            submitButton.setClickable(false);

            HashMap<String, String> params = new HashMap<>();
            // All three fields are sent, empty ones as empty strings, and photoBitmap can be null
            // when an account alone met the check above.
            params.put("wxaccount", wxAccountInput.getText().toString());
            params.put("alipay", aliAccountInput.getText().toString());
            params.put("cardname", cardNameInput.getText().toString());

            String param = "workerid=" + workerId;
            String url = ApiUrls.buildApiUrl("/advpay/payment.php", param);
            // The reply arrives as what 1 on paymentHandler.
            RequestManager.getInstance().uploadFormAndImage(url, 1,
                    paymentHandler, params, photoBitmap);
        } else {
            Toast.makeText(this, getString(R.string.input_apply_info), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleSubmitResult(String result) {
        // Re-enabled first, so an "error" result or a parse failure still leaves the button
        // usable.
        submitButton.setEnabled(true);
        submitButton.setClickable(true);
        if (TextUtils.equals("error", result)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.optInt("ret");

            // A missing ret reads as 0 and counts as failure: a reason of "save is error" shows
            // the card upload failure, any other reason shows the input prompt, and any non-zero
            // ret closes the screen.
            if (ret == 0) {
                String reason = jsonObject.optString("reason");
                if (reason.equals("save is error")) {
                    Toast.makeText(AdvpayPaymentActivity.this,
                            getString(R.string.upload_bank_card_fail),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AdvpayPaymentActivity.this,
                            getString(R.string.input_apply_info),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly so a pending request does not keep a destroyed activity alive;
     * replies are dropped only once the activity has been collected.
     */
    private static class PaymentHandler extends Handler {
        private final WeakReference<AdvpayPaymentActivity> activityRef;

        public PaymentHandler(AdvpayPaymentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // 加载数据
                    activityRef.get().handleWorkerInfoResult((String) msg.obj);
                    break;

                case 1:
                    // 申请垫资
                    activityRef.get().handleSubmitResult((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
