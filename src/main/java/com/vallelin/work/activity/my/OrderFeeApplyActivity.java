/*
 * Shows one order's fee for the kind chosen by the "type" extra, lets the user attach a work-card
 * photo, and submits a payout request. onCreate restores the camera file path, reads the order,
 * fills the header and wires every click in initViews, then registers bindReceiver. A gallery or
 * camera result is decoded into pickedBitmap, shown, and uploaded at once. ActivityHandler routes
 * each network reply by code to handleApplyResult or handleWorkCardUploadResult. payType and the
 * card-number text are shared by the row taps, bindReceiver and submitApply, which validates them
 * before posting.
 */
package com.vallelin.work.activity.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.activity.money.BindAlipayActivity;
import com.vallelin.work.activity.money.BindWxActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Apply;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.Order;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 订单费用申请
 */
public class OrderFeeApplyActivity extends BaseActivity {
    /**
     * Values 1 to 4 each pick a different prepay field, title and broadcast action. Types 2 and 3
     * also hide the work-card row and skip the work-card check in submitApply. MyBankActivity
     * receives this value as a string.
     */
    private int orderType;
    /**
     * Its work-photo id and url are overwritten in place after a successful upload, so a later
     * submitApply sees the new id without reloading the order.
     */
    private Order order;
    private IconTextView wxCheck;
    private IconTextView alipayCheck;
    private TextView aliBind;
    private TextView wxBind;
    private TextView cardNoText;
    /**
     * Starts with the server's work-card url and switches to the locally decoded bitmap once a
     * photo is chosen.
     */
    private MyNetworkImageView workCardImage;

    /**
     * The same bitmap is displayed and uploaded, so what the user sees is what
     * requestWorkCardUpload sends. It is recycled in onDestroy.
     */
    private Bitmap pickedBitmap;
    private ImageLoader imageLoader;

    /**
     * openCamera sets this path and the capture result reads it back. onCreate restores it from
     * saved state, so a result that arrives after the activity was recreated still finds the file.
     */
    private File photoFile;
    private TextView submitButton;

    /**
     * openCamera uses this to choose the file name: 1 gives work_card.jpg and any other value
     * gives bank_card.jpg. Both work-card taps set it to 1 before the dialog opens.
     */
    private int photoTarget = 0;
    // 0 none, 1 WeChat, 2 Alipay, 4 bank card
    private int payType = 0;

    /**
     * Built with the no-argument Handler constructor during field initialisation, so it is bound
     * to the main thread's looper and replies touch views on that thread.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_fee_apply);
        // The key "photoFile" matches the one written in onSaveInstanceState. A null string means
        // no capture was pending.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        // The order extra is required. initViews and every click handler dereference it.
        order = (Order) getIntent().getSerializableExtra("order");
        // With the default 0, no case in initViews matches, so only the currency sign is shown
        // and the title is left as laid out.
        orderType = getIntent().getIntExtra("type", 0);
        // This must be assigned before initViews, because the logo and the work-card image both
        // load their urls through this loader.
        imageLoader = RequestManager2.getInstance().getImageLoader();

        // This must run before the receiver is registered, because onReceive writes to views that
        // initViews looks up.
        initViews();

        // Only these five actions reach bindReceiver. The unregister call in onDestroy pairs with
        // this registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction("WX_BIND");
        filter.addAction("WX_UNBIND");
        filter.addAction("ALIPAY_BIND");
        filter.addAction("ALIPAY_UNBIND");
        filter.addAction("BANK_SELECT");
        LocalBroadcastManager.getInstance(this).registerReceiver(bindReceiver, filter);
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

        // Recycling frees the pixel memory right away. Setting the field to null keeps anything
        // from drawing a recycled bitmap.
        if (pickedBitmap != null && !pickedBitmap.isRecycled()) {
            pickedBitmap.recycle();
            pickedBitmap = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bindReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture changes nothing: the old image stays and no upload starts.
        if (resultCode == RESULT_OK) {
            String filePath;
            switch (requestCode) {
                // Request 0 is the gallery pick from showPhotoDialog. Its uri is turned into a
                // file path, and an empty path shows and uploads nothing.
                case 0:
                    try {
                        filePath = CommonUtils.getPathFromUri(this, data.getData());
                        if (!TextUtils.isEmpty(filePath)) {
                            pickedBitmap = BitmapUtils.decodeSampledBitmap(filePath, 1080,1920);
                            workCardImage.setLocalImageBitmap(pickedBitmap);

                            // The upload starts as soon as the image is decoded. There is no
                            // separate confirm step.
                            requestWorkCardUpload();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        // Only a capture started by openCamera sets photoFile, which is kept in the
                        // saved state, and the camera writes its output to that path.
                        if (photoFile != null) {
                            filePath = photoFile.getAbsolutePath();

                            if (!TextUtils.isEmpty(filePath)) {
                                pickedBitmap = BitmapUtils.decodeSampledBitmap(filePath, 1080,1920);
                                workCardImage.setLocalImageBitmap(pickedBitmap);
                                requestWorkCardUpload();
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        // The job info, its company and the order's ctime must all be present, or the setup below
        // throws before any listener is wired.
        Job job = order.getJobInfo();
        Company company = job.getCompanyinfo();
        String jobName = company.getShortname() + " " + job.getJobcatename();

        MyNetworkImageView logo = (MyNetworkImageView) findViewById(R.id.logo);
        logo.setDefaultImageResId(R.drawable.logo_default);
        logo.setErrorImageResId(R.drawable.logo_default);
        // An icon id of 0 or an icon flag of 1 makes a text bitmap from the short name and colour.
        // Otherwise the url is loaded, with logo_default shown while loading and on error.
        if (company.getIcon() == 0 || company.getIconflag() == 1) {
            Bitmap bm = BitmapUtils.createTextBitmap(company.getShortname(), company.getColor());
            logo.setLocalImageBitmap(bm);
        } else {
            logo.setImageUrl(company.getIconurl(), imageLoader);
        }

        TextView company_text = (TextView) findViewById(R.id.company);
        company_text.setText(jobName);
        TextView time = (TextView) findViewById(R.id.time);
        // Keeps the first 16 characters of the creation time. A shorter string throws
        // StringIndexOutOfBoundsException.
        time.setText(order.getCtime().substring(0, 16));

        TextView title = (TextView) findViewById(R.id.title);
        TextView fee = (TextView) findViewById(R.id.fee);
        TextView money = (TextView) findViewById(R.id.money);

        // "0.##" drops trailing zeros and allows up to two decimals, so a prepay of 30.0 shows as
        // the sign, a space, then "30", and 12.5 shows as "12.5".
        DecimalFormat format = new DecimalFormat("0.##");
        String moneyStr = getString(R.string.sign_yuan) + " ";
        String feeStr = "";
        switch (orderType) {
            case 1:
                moneyStr += format.format(order.getPrepay());
                // Type 1 shows the order's own description as-is. Types 2 to 4 substitute the
                // formatted amount for the {money} placeholder in a string resource.
                feeStr = order.getSubsidydesc();
                title.setText(getString(R.string.subsidy_apply));
                break;
            case 2:
                moneyStr += format.format(order.getRprepay());
                feeStr = getString(R.string.recommend_fee).replace("{money}", format.format(order.getRprepay()));
                title.setText(getString(R.string.recommend_apply));
                break;
            case 3:
                moneyStr += format.format(order.getPprepay());
                feeStr = getString(R.string.proxy_fee).replace("{money}", format.format(order.getPprepay()));
                title.setText(getString(R.string.proxy_apply));
                break;
            case 4:
                moneyStr += format.format(order.getBprepay());
                feeStr = getString(R.string.balance_fee).replace("{money}", format.format(order.getBprepay()));
                title.setText(getString(R.string.balance_apply));
                break;
        }

        money.setText(moneyStr);
        fee.setText(feeStr);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_work_card);
        // This hides the row for the same two types that submitApply exempts from the work-card
        // check, so the two conditions must change together.
        if (orderType == 2 || orderType == 3) {
            layout.setVisibility(View.GONE);
        }
        workCardImage = (MyNetworkImageView) findViewById(R.id.work_card);
        workCardImage.setDefaultImageResId(R.drawable.add_pic3);
        // With no saved photo url, the add_pic3 default is what the user taps to upload.
        workCardImage.setImageUrl(order.getWophotourl(), imageLoader);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTarget = 1;
                showPhotoDialog(getString(R.string.upload_work_card));
            }
        });

        workCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A photo id of 0 means nothing is uploaded yet, so the tap opens the picker.
                // Otherwise it opens PhotoActivity with a one-item list holding the current url,
                // and "copy" set to false.
                if (order.getWophotoid() == 0) {
                    photoTarget = 1;
                    showPhotoDialog(getString(R.string.upload_work_card));
                } else {
                    ArrayList<String> img_list = new ArrayList<>();
                    img_list.add(order.getWophotourl());
                    Intent intent = new Intent(OrderFeeApplyActivity.this, PhotoActivity.class);
                    intent.putStringArrayListExtra("imgList", img_list);
                    intent.putExtra("copy", false);
                    startActivity(intent);
                }
            }
        });

        wxCheck = (IconTextView) findViewById(R.id.wxpay_check);
        alipayCheck = (IconTextView) findViewById(R.id.alipay_check);

        LinearLayout wxLayout = (LinearLayout) findViewById(R.id.layout_bind_wxpay);
        wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no WeChat binding, the tap opens the binding screen instead of selecting
                // WeChat. The selection arrives later when bindReceiver handles WX_BIND.
                if (TextUtils.isEmpty(userPrefs.getWxOpenid())) {
                    Intent intent = new Intent(OrderFeeApplyActivity.this, BindWxActivity.class);
                    startActivity(intent);
                } else {
                    payType = 1;
                    wxCheck.setVisibility(View.VISIBLE);
                    alipayCheck.setVisibility(View.GONE);
                }
            }
        });

        LinearLayout aliLayout = (LinearLayout) findViewById(R.id.layout_bind_alipay);
        aliLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(userPrefs.getAlipayUserid())) {
                    Intent intent = new Intent(OrderFeeApplyActivity.this, BindAlipayActivity.class);
                    startActivity(intent);
                } else {
                    payType = 2;
                    wxCheck.setVisibility(View.GONE);
                    alipayCheck.setVisibility(View.VISIBLE);
                }
            }
        });

        cardNoText = (TextView) findViewById(R.id.cardno);
        cardNoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order id and type go to the bank screen. Its answer comes back as a
                // BANK_SELECT broadcast that bindReceiver accepts only for this order id.
                Intent intent = new Intent(OrderFeeApplyActivity.this, MyBankActivity.class);
                intent.putExtra("select", true);
                intent.putExtra("id", order.getOrdid());
                intent.putExtra("type", String.valueOf(orderType));
                startActivity(intent);
            }
        });

        submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitApply();
            }
        });

        wxBind = (TextView) findViewById(R.id.wx_bind);
        // The rebind link appears only when a WeChat openid is stored.
        if (!TextUtils.isEmpty(userPrefs.getWxOpenid())) {
            wxBind.setVisibility(View.VISIBLE);
        }
        wxBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderFeeApplyActivity.this, BindWxActivity.class);
                startActivity(intent);
            }
        });

        aliBind = (TextView) findViewById(R.id.ali_bind);
        if (!TextUtils.isEmpty(userPrefs.getAlipayUserid())) {
            aliBind.setVisibility(View.VISIBLE);
        }
        aliBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderFeeApplyActivity.this, BindAlipayActivity.class);
                startActivity(intent);
            }
        });
        // Sets the starting transfer type: WeChat wins when both accounts are bound. With neither
        // bound, payType stays 0 and submitApply refuses until a choice is made.
        if (!TextUtils.isEmpty(userPrefs.getWxOpenid())) {
            payType = 1;
            wxBind.setVisibility(View.VISIBLE);
            wxCheck.setVisibility(View.VISIBLE);
            alipayCheck.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(userPrefs.getAlipayUserid())) {
            payType = 2;
            aliBind.setVisibility(View.VISIBLE);
            wxCheck.setVisibility(View.GONE);
            alipayCheck.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("InflateParams")
    private void showPhotoDialog(String title) {
        String[] items = getResources().getStringArray(R.array.dialog_photo);
        String negativeBtn = getString(R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The custom title layout is picked by comparing the title text, so callers must pass
        // exactly the upload_work_card string to get it.
        if (TextUtils.equals(title, getString(R.string.upload_work_card))) {
            builder.setCustomTitle(LayoutInflater.from(this).inflate(R.layout.title_take_photo, null));
        } else {
            builder.setTitle(title);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When permissions still have to be requested, the chosen item is dropped. The
                // user must pick it again after answering the system prompt.
                boolean result = checkPermissions();
                if (result) {
                    switch (which) {
                        // Index 0 starts the gallery pick and index 1 the camera, so the entries
                        // of R.array.dialog_photo are read in that order.
                        case 0:
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, 0);
                            break;
                        case 1:
                            openCamera();
                            break;
                    }
                }
            }
        }).setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Collects only the permissions that are missing and that helper allows asking for again,
     * recording each request. It returns true whenever that list is empty, which includes a
     * missing permission helper declines to ask for.
     */
    private boolean checkPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.clear();
        if (!helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (helper.shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                helper.recordPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (!helper.hasPermission(Manifest.permission.CAMERA)) {
            if (helper.shouldRequestPermission(Manifest.permission.CAMERA)) {
                permissions.add(Manifest.permission.CAMERA);
                helper.recordPermissionRequest(Manifest.permission.CAMERA);
            }
        }
        if (permissions.size() > 0) {
            // Request code 12 asks for every collected permission in one system prompt.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[]{}), 12);
            return false;
        } else {
            return true;
        }
    }

    private void openCamera() {
        // Without external storage no capture file can be placed, so this shows a toast and
        // returns before photoFile changes.
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        if (photoTarget == 1) {
            photoFile = new File(Environment.getExternalStorageDirectory(), "work_card.jpg");
        } else {
            photoFile = new File(Environment.getExternalStorageDirectory(), "bank_card.jpg");
        }

        // The uri is passed as EXTRA_OUTPUT, so the camera writes the full image to photoFile.
        // onActivityResult reads that file rather than the returned intent.
        Uri uri = CommonUtils.getUriForFile(this, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(intent, 1);
    }

    private void requestWorkCardUpload() {
        // The order id goes in the query string and the bitmap in the body.
        String url = ApiUrls.buildUrl("/user/order_work_card.php", "ordid=" + order.getOrdid());
        // Code 2 routes the reply to handleWorkCardUploadResult.
        RequestManager.getInstance().uploadImage(url, 2, handler, pickedBitmap);
    }

    private void handleWorkCardUploadResult(String result) {
        String uploadSuccess = getString(R.string.upload_work_card_success);
        String uploadFailed = getString(R.string.upload_work_card_fail);
        try {
            JSONObject json = new JSONObject(result);
            // getInt throws when "ret" is absent, and the catch below swallows it with no toast. A
            // ret of 0 means failure and any other value means success.
            int ret = json.getInt("ret");
            if (ret == 0) {
                Toast.makeText(OrderFeeApplyActivity.this, uploadFailed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(OrderFeeApplyActivity.this, uploadSuccess, Toast.LENGTH_SHORT).show();

                // optInt gives 0 when "photoid" is missing, so a reply without it leaves
                // submitApply still asking for a work card.
                order.setWophotoid(json.optInt("photoid"));
                order.setWophotourl(json.optString("photourl"));

                Intent intent = new Intent();
                // Sends the new photo id and url, keyed by ordid, to any local receiver of this
                // action.
                intent.setAction("ORDER_WORK_CARD_COMPLETE");
                intent.putExtra("ordid", order.getOrdid());
                intent.putExtra("photoid", order.getWophotoid());
                intent.putExtra("photourl", order.getWophotourl());

                LocalBroadcastManager.getInstance(OrderFeeApplyActivity.this).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitApply() {
        // The checks run in order: work card (types other than 2 and 3), then non-empty
        // card-number text, then a chosen payType. The first failure shows its toast and stops.
        if (orderType != 2 && orderType != 3 && order.getWophotoid() == 0) {
            Toast.makeText(this, getString(R.string.please_upload_work_card), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(cardNoText.getText().toString())) {
            Toast.makeText(this, getString(R.string.select_bank_card), Toast.LENGTH_SHORT).show();
            return;
        }
        if (payType == 0) {
            Toast.makeText(this, getString(R.string.select_transfer_type), Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until handleApplyResult runs, which blocks a second post while
        // one is in flight.
        submitButton.setEnabled(false);
        submitButton.setClickable(false);

        HashMap<String, String> params = new HashMap<>();
        // paytype and cardno are posted as form fields. ordid and type travel in the query string.
        params.put("paytype", String.valueOf(payType));
        params.put("cardno", cardNoText.getText().toString());

        String param = "ordid=" + order.getOrdid() + "&type=" + orderType;
        String url = ApiUrls.buildUrl("/user/order_fee_apply.php", param);
        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    private void handleApplyResult(String result) {
        // The button is re-enabled before any other step, so every reply, including "error" and
        // rejected applies, lets the user try again.
        submitButton.setEnabled(true);
        submitButton.setClickable(true);

        // A literal "error" reply ends here with no message.
        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            // optInt turns a missing ret into 0, which is treated as failure. The server's reason
            // is shown if present, otherwise a generic prompt.
            int ret = json.optInt("ret");
            if (ret == 0) {
                String reason = json.optString("reason");
                if (!TextUtils.isEmpty(reason)) {
                    Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.input_apply_info), Toast.LENGTH_SHORT).show();
                }
            } else {
                // This Apply record, with state 1 and the chosen pay type, is carried in the
                // broadcast as "applyInfo".
                Apply apply = new Apply();
                apply.setOrdid(order.getOrdid());
                apply.setPaytype(payType);
                apply.setState(1);
                apply.setType(orderType);

                String action = "";
                switch (orderType) {
                    case 1:
                        action = "SUBSIDY_APPLY";
                        break;
                    case 2:
                        action = "RECOMMEND_APPLY";
                        break;
                    case 3:
                        action = "PROXY_APPLY";
                        break;
                    case 4:
                        action = "BALANCE_APPLY";
                        break;
                }
                // A type outside 1 to 4 sends no broadcast but still shows the success dialog.
                if (!TextUtils.isEmpty(action)) {
                    Intent intent = new Intent();
                    intent.setAction(action);
                    intent.putExtra("ordid", order.getOrdid());
                    intent.putExtra("applyInfo", apply);

                    LocalBroadcastManager.getInstance(OrderFeeApplyActivity.this).sendBroadcast(intent);
                }
                showSuccessDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSuccessDialog() {
        // Confirming the dialog finishes the activity. That is the only way this class closes
        // itself after a successful apply.
        HintDialog dialog = new HintDialog(this, getString(R.string.apply_success));
        dialog.setListener(new HintDialog.HintListener() {
            @Override
            public void onEnsure() {
                finish();
            }
        });
        dialog.show();
    }

    private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored, because the switch below cannot handle a null
            // string.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "WX_BIND":
                    payType = 1;
                    wxBind.setVisibility(View.VISIBLE);
                    wxCheck.setVisibility(View.VISIBLE);
                    alipayCheck.setVisibility(View.GONE);
                    // Binding a wallet clears the card-number text, whichever account was bound.
                    cardNoText.setText("");
                    break;
                case "WX_UNBIND":
                    // Unbinding clears payType only if that wallet was the current choice, so a
                    // bank-card selection survives.
                    if (payType == 1) payType = 0;
                    wxBind.setVisibility(View.GONE);
                    wxCheck.setVisibility(View.GONE);
                    break;
                case "ALIPAY_BIND":
                    payType = 2;
                    aliBind.setVisibility(View.VISIBLE);
                    wxCheck.setVisibility(View.GONE);
                    alipayCheck.setVisibility(View.VISIBLE);
                    cardNoText.setText("");
                    break;
                case "ALIPAY_UNBIND":
                    if (payType == 2) payType = 0;
                    aliBind.setVisibility(View.GONE);
                    alipayCheck.setVisibility(View.GONE);
                    break;
                case "BANK_SELECT":
                    String id = intent.getStringExtra("id");
                    // The id comes back from MyBankActivity, which was given this order's id.
                    // TextUtils.equals also copes with a null extra.
                    if (TextUtils.equals(id, order.getOrdid())) {
                        payType = 4;
                        cardNoText.setText(intent.getStringExtra("cardno"));
                    }
                    break;
            }
        }
    };

    /**
     * Static, and holding only a weak reference, so queued replies do not keep a destroyed
     * activity alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<OrderFeeApplyActivity> activityRef;

        public ActivityHandler(OrderFeeApplyActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity is collected, every late reply is dropped.
            if (activityRef.get() == null) {
                return;
            }
            // Codes 1 and 2 match the ones passed to postForm and uploadImage. Any other code is
            // ignored.
            switch (msg.what) {
                case 1:
                    activityRef.get().handleApplyResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handleWorkCardUploadResult((String) msg.obj);
                    break;
            }
        }
    }
}
