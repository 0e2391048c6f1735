/*
 * Shows one order, fetched from "/user/order_detail.php" using the "ordid" extra, and lets the
 * user upload a work-card photo for it. onCreate looks up views, wires click handlers and starts
 * the detail request; the static ActivityHandler receives replies tagged 0 and 1 and passes them
 * to handleOrderDetailResult and handleUploadResult. The detail reply fills order and company,
 * which several click handlers check before they act. The photo path runs from showPhotoDialog
 * through requestPermissions to the gallery (request code 0) or the camera (request code 1,
 * writing into photoFile), and then onActivityResult decodes a bitmap, shows it and calls
 * uploadWorkCard.
 */
package com.vallelin.work.activity.my;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.advpay.AdvpayActivity;
import com.vallelin.work.activity.advpay.AdvpayPunchCalendarActivity;
import com.vallelin.work.activity.advpay.AdvpaySalaryActivity;
import com.vallelin.work.activity.advpay.AttendanceCalendarActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.activity.remark.AddRemarkActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.SelectDialog;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Order;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    /**
     * Null until a successful detail reply is parsed; the work-card image and advpay punch
     * handlers return early while it is null.
     */
    private Order order; //订单信息
    /**
     * Parsed from "companyInfo" in the same reply; the remark button does nothing while it is null
     * and otherwise passes it to AddRemarkActivity.
     */
    public Company company;
    private String orderId;
    private TextView stateText;
    private TextView companyText;
    private TextView advpayText;
    private TextView advpayWeekText;
    private TextView feeText;
    private TextView nameText;
    private TextView mobileText;
    private TextView timeText;
    private TextView ordidText;
    private TextView storeText;
    private TextView advpayPunchText;
    private TextView workCardText;
    private TextView remarkText;
    private LinearLayout workCardLayout;
    private MyNetworkImageView workCardImage;
    private LinearLayout advpayIntroLayout;
    private LinearLayout punchLayout;
    private LinearLayout attendanceLayout;
    private LinearLayout salaryLayout;

    /**
     * Target file for the camera; saved in onSaveInstanceState and restored in onCreate so the
     * path outlives the activity being recreated while the camera is open.
     */
    private File photoFile;
    /**
     * Bitmap decoded in onActivityResult and read by uploadWorkCard.
     */
    private Bitmap workCardBitmap;

    /**
     * Created with the activity; holds it only weakly, so a reply that arrives late does not keep
     * a finished activity alive.
     */
    private ActivityHandler handler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Restores the camera target saved by onSaveInstanceState, so a result with request code 1
        // can still find the file.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        // Stays visible until the detail reply arrives; handleOrderDetailResult hides it before any
        // early return.
        showLoading();
        Intent intent = getIntent();
        orderId = intent.getStringExtra("ordid");

        workCardLayout = (LinearLayout) findViewById(R.id.layout_work_card);
        workCardImage = (MyNetworkImageView) findViewById(R.id.niv_work_card);
        workCardImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing before the detail reply or when the order has no work-card URL.
                if (order == null || TextUtils.isEmpty(order.getWophotourl())) {
                    return;
                }
                ArrayList<String> imgList = new ArrayList<>();
                imgList.add(order.getWophotourl());
                Intent intent = new Intent(OrderDetailActivity.this, PhotoActivity.class);
                intent.putStringArrayListExtra("imgList", imgList);
                // Opens the viewer with copy set to false, unlike showQrcode, which sets it to
                // true.
                intent.putExtra("copy", false);
                startActivity(intent);
            }
        });

        advpayIntroLayout = (LinearLayout) findViewById(R.id.layout_advpay_intro);
        punchLayout = (LinearLayout) findViewById(R.id.layout_punch);
        punchLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this, AdvpayPunchCalendarActivity.class);
                // The punch, attendance and salary screens get orderId from the launching intent,
                // so these taps do not wait for the detail reply.
                intent.putExtra("ordid", orderId);
                startActivity(intent);
            }
        });
        attendanceLayout = (LinearLayout) findViewById(R.id.layout_attendance);
        attendanceLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(OrderDetailActivity.this, AttendanceCalendarActivity.class);
                intent.putExtra("ordid", orderId);
                startActivity(intent);
            }
        });

        salaryLayout = (LinearLayout) findViewById(R.id.layout_salary);
        salaryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this, AdvpaySalaryActivity.class);
                intent.putExtra("ordid", orderId);
                startActivity(intent);
            }
        });

        stateText = (TextView) findViewById(R.id.state);
        companyText = (TextView) findViewById(R.id.company);
        advpayText = (TextView) findViewById(R.id.advpay);
        advpayWeekText = (TextView) findViewById(R.id.advpay_week);
        feeText = (TextView) findViewById(R.id.fee);
        nameText = (TextView) findViewById(R.id.name);
        mobileText = (TextView) findViewById(R.id.mobile);
        timeText = (TextView) findViewById(R.id.time);
        ordidText = (TextView) findViewById(R.id.ordid);
        storeText = (TextView) findViewById(R.id.store);

        advpayPunchText = (TextView) findViewById(R.id.advpay_punch);
        workCardText = (TextView) findViewById(R.id.work_card);
        remarkText = ((TextView) findViewById(R.id.remark));

        advpayPunchText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only for a loaded order whose advpay is non-zero.
                if (order == null || order.getAdvpay() == 0) {
                    return;
                }
                int state = order.getState();
                // Only state 6 opens AdvpayActivity; lower and higher states each show a toast and
                // stay on this screen.
                if (state < 6) {
                    Toast.makeText(OrderDetailActivity.this,
                            "订单状态未显示“入职成功”！请联系经纪人更改状态后重试！", Toast.LENGTH_SHORT).show();
                } else if (state > 6) {
                    Toast.makeText(OrderDetailActivity.this, "订单已完成", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(OrderDetailActivity.this, AdvpayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        workCardText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });
        remarkText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the order id and the parsed company to the remark screen.
                if (company == null) {
                    return;
                }
                Intent intent = new Intent(OrderDetailActivity.this, AddRemarkActivity.class);
                intent.putExtra("ordid", order.getOrdid());
                intent.putExtra("companyInfo", company);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // Started only after every view is looked up and every handler is set, so the reply
        // handler finds all the fields it fills.
        loadOrderDetail();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled pick, leaves the image and the
        // upload untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        // Gallery pick: the returned content Uri is resolved to a file path, and
                        // an empty path skips the decode and the upload.
                        String fileSrc = CommonUtils.getPathFromUri(MyApplication.getAppContext(), data.getData());
                        if (!TextUtils.isEmpty(fileSrc)) {
                            workCardBitmap = BitmapUtils.loadSampledBitmap(fileSrc, 1080, 1920);
                            workCardImage.setLocalImageBitmap(workCardBitmap);
                            uploadWorkCard();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        // photoFile is set by openCamera and kept in the saved state; the camera
                        // writes into it instead of returning data.
                        if (photoFile != null) {
                            String fileSrc = photoFile.getAbsolutePath();
                            if (!TextUtils.isEmpty(fileSrc)) {
                                // The same decode, display and upload steps as the gallery case,
                                // but reading the file the camera wrote.
                                workCardBitmap = BitmapUtils.loadSampledBitmap(fileSrc, 1080, 1920);
                                workCardImage.setLocalImageBitmap(workCardBitmap);
                                uploadWorkCard();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        // super is called for every request code, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 请求订单详情
     */
    private void loadOrderDetail() {
        // The reply is tagged 0, which the handler routes to handleOrderDetailResult.
        String url = ApiUrls.buildApiUrl("/user/order_detail.php", "ordid=" + orderId);
        RequestManager.getInstance().get(url, 0, handler);
    }

    /**
     * 处理订单详情请求返回的信息
     *
     * @param jsonRet json格式的返回信息
     */
    private void handleOrderDetailResult(String jsonRet) {
        // Hidden first so that both the "error" early return and any exception below still clear
        // the loading view.
        hideLoading();
        // The literal string "error" is the reply that marks a failed request.
        if (TextUtils.equals("error", jsonRet)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(jsonRet);
            // optInt gives 0 when "ret" is missing, so only a reply with ret equal to 1 fills the
            // screen; any other value leaves the layout as inflated.
            int ret = object.optInt("ret");
            if (ret == 1) {
                String orderInfo = object.optString("orderInfo");
                Gson gson = new Gson();
                order = gson.fromJson(orderInfo, Order.class);
                company = gson.fromJson(object.optString("companyInfo"), Company.class);
                final JSONObject jobInfo = object.optJSONObject("jobInfo");
                JSONObject storeInfo = object.optJSONObject("storeInfo");
                final JSONArray staffList = object.optJSONArray("staffList");
                final String qrcodeUrl = object.optString("qrcodeurl");

                stateText.setText(order.getStatestr());
                String jobStr = company.getShortname() + " " + jobInfo.optString("jobcatename");
                companyText.setText(jobStr);
                // advpay 0 hides every advpay view. Any positive value shows the intro, punch and
                // salary rows and a label: 1 shows advpayText and 2 shows advpayWeekText. For
                // example, advpay 2 with state 3 shows the punch button, the weekly label and all
                // three rows.
                int advpay = order.getAdvpay();
                if (advpay > 0) {
                    int state = order.getState();
                    if (state == 1 || state == 3 || state == 6) {
                        advpayPunchText.setVisibility(View.VISIBLE);
                    } else {
                        advpayPunchText.setVisibility(View.GONE);
                    }
                    // Both labels are hidden first so at most one is visible; a value above 2
                    // shows neither label.
                    advpayText.setVisibility(View.GONE);
                    advpayWeekText.setVisibility(View.GONE);
                    if (advpay == 1) {
                        advpayText.setVisibility(View.VISIBLE);
                    } else if (advpay == 2) {
                        advpayWeekText.setVisibility(View.VISIBLE);
                    }
                    advpayIntroLayout.setVisibility(View.VISIBLE);
                    punchLayout.setVisibility(View.VISIBLE);
                    salaryLayout.setVisibility(View.VISIBLE);
                } else {
                    advpayPunchText.setVisibility(View.GONE);
                    advpayText.setVisibility(View.GONE);
                    advpayWeekText.setVisibility(View.GONE);
                    advpayIntroLayout.setVisibility(View.GONE);
                    punchLayout.setVisibility(View.GONE);
                    salaryLayout.setVisibility(View.GONE);
                }

                String fee = order.getSubsidydesc();
                // An empty description and one equal to the no_subsidy text both end up showing
                // the no_subsidy string.
                if (!TextUtils.isEmpty(fee)
                        && !fee.equals(getString(R.string.no_subsidy))) {
                    feeText.setText(fee);
                } else {
                    feeText.setText(getString(R.string.no_subsidy));
                }

                LinearLayout payLayout = (LinearLayout) findViewById(R.id.layout_pay);
                TextView payText = (TextView) findViewById(R.id.job_pay);
                String jobpay = order.getJobpay();
                // The pay row is shown only when jobpay has text; the layout is looked up here
                // because no field holds it.
                if (TextUtils.isEmpty(jobpay)) {
                    payLayout.setVisibility(View.GONE);
                } else {
                    payText.setText(jobpay);
                    payLayout.setVisibility(View.VISIBLE);
                }

                // With no "storeInfo" object, the store text is cleared and hidden.
                if (storeInfo == null) {
                    storeText.setText("");
                    storeText.setVisibility(View.GONE);
                } else {
                    String store = storeInfo.optString("name");
                    storeText.setText(store);
                    storeText.setVisibility(View.VISIBLE);
                }

                LinearLayout subsidymemoLayout = (LinearLayout) findViewById(R.id.layout_subsidymemo);
                TextView subsidymemoText = (TextView) findViewById(R.id.subsidymemo);
                String subsidymemo = order.getSubsidymemo();
                if (TextUtils.isEmpty(subsidymemo)) {
                    subsidymemoLayout.setVisibility(View.GONE);
                } else {
                    subsidymemoText.setText(subsidymemo);
                    subsidymemoLayout.setVisibility(View.VISIBLE);
                }

                nameText.setText(order.getName());
                mobileText.setText(order.getMobile());
                timeText.setText(order.getCtime());
                ordidText.setText(order.getOrdid());
                ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
                // The work-card layout is made visible only when a photo id is present and is
                // never hidden here, so it keeps the visibility set by the layout otherwise.
                if (order.getWophotoid() > 0) {
                    workCardImage.setImageUrl(order.getWophotourl(), imageLoader);
                    workCardLayout.setVisibility(View.VISIBLE);
                }

                // A remark value of 1 gives the filled "remarked" style; any other value gives the
                // outlined "remark" style.
                if (order.getRemark() == 1) {
                    remarkText.setText(getString(R.string.remarked));
                    remarkText.setBackgroundResource(R.drawable.shape_blue_circle);
                    remarkText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.white));
                } else {
                    remarkText.setText(getString(R.string.remark));
                    remarkText.setBackgroundResource(R.drawable.layer_blue_circle);
                    remarkText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.blue_link));
                }

                // The upload button appears only in state 6; its label and style depend on whether
                // a work-card photo id exists.
                if (order.getState() == 6) {
                    workCardText.setVisibility(View.VISIBLE);
                } else {
                    workCardText.setVisibility(View.GONE);
                }
                if (order.getWophotoid() > 0) {
                    workCardText.setText(getString(R.string.upload_work_card_done));
                    workCardText.setBackgroundResource(R.drawable.shape_blue_circle);
                    workCardText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.white));
                } else {
                    workCardText.setText(getString(R.string.upload_work_card));
                    workCardText.setBackgroundResource(R.drawable.layer_blue_circle);
                    workCardText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.blue_link));
                }

                // The attendance row is always hidden once a reply is shown, although its click
                // handler stays wired.
                attendanceLayout.setVisibility(View.GONE);

                LinearLayout agentWeixinLayout = (LinearLayout) findViewById(R.id.layout_agent_weixin);
                // Set only after a successful reply so the handler can capture staffList and
                // qrcodeUrl; before that, this class gives the row no click handler.
                agentWeixinLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A missing or empty staff list falls back to the QR code from the
                        // top-level "qrcodeurl".
                        if (staffList == null || staffList.length() == 0) {
                            showQrcode(qrcodeUrl);
                        } else {
                            showAgentDialog(staffList);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty URL does nothing; otherwise the image opens in PhotoActivity with copying enabled
     * and a hint toast passed along.
     */
    private void showQrcode(String qrcodeUrl) {
        if (TextUtils.isEmpty(qrcodeUrl)) {
            return;
        }
        ArrayList<String> imgList = new ArrayList<>();
        imgList.add(qrcodeUrl);
        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putStringArrayListExtra("imgList", imgList);
        intent.putExtra("copy", true);
        intent.putExtra("toast", "请长按保存后在微信中识别");
        startActivity(intent);
    }

    /**
     * Lists agents by "agentname", adding the off-work suffix where "offwork" is "1". A null entry
     * stops the method before any dialog is shown, so a dialog that does appear has a row for each
     * staffList index and a selected position maps straight back to it.
     */
    private void showAgentDialog(final JSONArray staffList) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < staffList.length(); i++) {
            JSONObject staff = staffList.optJSONObject(i);
            if (staff == null) {
                return;
            }
            String name = staff.optString("agentname");
            if ("1".equals(staff.optString("offwork"))) {
                name += "(" + getString(R.string.off_work) + ")";
            }
            items.add(name);
        }
        SelectDialog dialog = new SelectDialog(this);
        dialog.setTitleText(getString(R.string.agent));
        dialog.setItems(items.toArray(new String[0]));
        dialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, String item) {
                JSONObject staff = staffList.optJSONObject(position);
                if (staff == null) {
                    return;
                }
                // An off-work agent gives a toast and no QR code.
                if ("1".equals(staff.optString("offwork"))) {
                    String message = staff.optString("agentname") + getString(R.string.off_work);
                    Toast.makeText(OrderDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                String qrcodeUrl = staff.optString("qrcodeurl");
                showQrcode(qrcodeUrl);
            }
        });
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showPhotoDialog() {
        // Entries come from the dialog_photo array; choice 0 opens the gallery and choice 1 the
        // camera, and other positions do nothing.
        final String[] items = getResources().getStringArray(R.array.dialog_photo);
        String cancel = getString(R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View titleView = LayoutInflater.from(this).inflate(R.layout.title_take_photo, null);
        builder.setCustomTitle(titleView);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When permissions still have to be asked for, the request is sent and this choice
                // is dropped; the user must choose again after answering.
                if (!requestPermissions()) {
                    return;
                }
                switch (which) {
                    case 0:
                        Intent intent1 = new Intent(Intent.ACTION_PICK, null);
                        intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent1, 0);
                        break;
                    case 1:
                        openCamera();
                        break;
                }
            }
        }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Collects storage and camera permissions that are missing and that
     * helper.shouldRequestPermission allows, recording each one with helper. Returns true when the
     * list is empty. A permission that is missing but not allowed to be requested is left out, so
     * true can come back without it. A non-empty list is requested with request code 12 and false
     * is returned.
     */
    private boolean requestPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.clear();
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!helper.hasPermission(write) && helper.shouldRequestPermission(write)) {
            permissions.add(write);
            helper.recordPermissionRequest(write);
        }
        String camera = Manifest.permission.CAMERA;
        if (!helper.hasPermission(camera) && helper.shouldRequestPermission(camera)) {
            permissions.add(camera);
            helper.recordPermissionRequest(camera);
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 12);
            return false;
        }
        return true;
    }

    private void openCamera() {
        // Without an SD card a toast is shown and the camera is not opened.
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        // A fixed file name, so each capture overwrites the previous work_card.jpg on external
        // storage.
        photoFile = new File(Environment.getExternalStorageDirectory(), "work_card.jpg");
        // The Uri from CommonUtils.getFileUri is passed as EXTRA_OUTPUT, so the camera writes the
        // full image into photoFile and onActivityResult reads that file instead of the result
        // data.
        Uri fileUri = CommonUtils.getFileUri(OrderDetailActivity.this, photoFile);
        Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent2.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent2, 1);
    }

    private void uploadWorkCard() {
        // The order id from the launching intent is sent as a query parameter.
        String param = "ordid=" + orderId;
        String url = ApiUrls.buildApiUrl("/user/order_work_card.php", param);
        // Uploads the bitmap decoded in onActivityResult, tagged with request code 1, which the
        // handler routes to handleUploadResult.
        RequestManager.getInstance().uploadImageKeepBitmap(url, 1, handler, workCardBitmap);
    }

    /**
     * A "ret" of 0 shows the failure toast and any other value shows success. A missing "ret" or a
     * non-JSON reply such as "error" throws and is caught, so no toast appears.
     */
    private void handleUploadResult(String jsonRet) {
        String success = getString(R.string.upload_work_card_success);
        String fail = getString(R.string.upload_work_card_fail);
        try {
            JSONObject ret = new JSONObject(jsonRet);
            if (ret.getInt("ret") == 0) {
                Toast.makeText(OrderDetailActivity.this, fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(OrderDetailActivity.this, success, Toast.LENGTH_SHORT).show();
                // Mirrors the uploaded-state styling from handleOrderDetailResult, without reloading
                // the order.
                workCardText.setText(getString(R.string.upload_work_card_done));
                workCardText.setBackgroundResource(R.drawable.shape_blue_circle);
                workCardText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.white));
                workCardLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes network replies on the main thread by msg.what, with msg.obj holding the raw reply
     * string.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<OrderDetailActivity> activityRef;

        public ActivityHandler(OrderDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity has been collected, so the reply is dropped.
            if (activityRef.get() == null) {
                return;
            }
            // 0 is the detail reply from loadOrderDetail and 1 the upload reply from
            // uploadWorkCard; other codes are ignored.
            switch (msg.what) {
                case 0:
                    activityRef.get().handleOrderDetailResult((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().handleUploadResult((String) msg.obj);
                    break;
            }
        }
    }
}
