/*
 * Shows the worker's current weekly-pay order and lets them punch in or out with their location
 * attached. onCreate requests the order info, and the shared handler routes message 1 to
 * onInfoLoaded, which fills in the job, the daily rate and the pay totals, and disables any punch
 * button already used. Tapping a punch button stores that button and its type, checks location
 * permission, then starts a location client whose callback calls submitPunch. The reply comes back
 * as message 2 in onPunchResult, which either greys the button out or re-enables it. A local
 * broadcast with action WEEKPAY_UPLOAD_WORKCARD hides the missing-work-card notice.
 */
package com.vallelin.work.activity.weekpay;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.api.ApiConfig;
import com.vallelin.work.custom.LoadingDialog;
import com.vallelin.work.custom.PunchSuccessDialog;
import com.vallelin.work.util.HttpManager;
import com.vallelin.work.util.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 周结打卡。
 */
public class WeekpayActivity extends BaseActivity {

    /**
     * Created in onCreate and shown for the whole locate-and-submit sequence. onDestroy sets it to
     * null only when it was still showing, and onPunchResult reads null as a destroyed screen.
     */
    private LoadingDialog loadingDialog;
    /**
     * Replaced on every punch attempt; onDestroy stops it and clears it.
     */
    private LocationClient locationClient;
    private TextView onPunchView;
    private TextView offPunchView;
    private TextView jobView;
    private TextView payView;
    private TextView weekPayView;
    private TextView advPayView;
    private TextView timeView;
    private TextView noWorkerCardView;

    // 用于定位的经度和纬度和地址
    private String location;
    /**
     * Set only when a fix has valid coordinates. submitPunch passes it through String.valueOf, so
     * an unset address is sent as the text "null".
     */
    private String address;

    /**
     * Stays empty until an info reply with ret 1 arrives; until then the record, punch-list and
     * work-card panels ignore taps.
     */
    private String orderId;
    private String workerId;
    // 0-未定义；1-上班打卡；2-下班打卡
    private int punchType = 0;
    // 当前按下的打卡按钮
    private TextView punchView = null;

    /**
     * Receives what=1 for the info reply and what=2 for the punch reply, on the main thread.
     */
    private WeekpayResultHandler handler = new WeekpayResultHandler(this);

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only runs while the screen
     * exists.
     */
    private BroadcastReceiver punchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "WEEKPAY_UPLOAD_WORKCARD":
                    // INVISIBLE rather than GONE, so the notice keeps its space in the layout.
                    noWorkerCardView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised with the application context before the layout is inflated and
        // before any LocationClient is built.
        SDKInitializer.initialize(MyApplication.getAppContext());
        setContentView(R.layout.activity_weekpay);

        bindViews();
        // The info request goes out before loadingDialog exists; that is fine because onInfoLoaded
        // never touches the dialog.
        loadInfo();

        // 加载打卡提示
        loadingDialog = new LoadingDialog(this, getString(R.string.location_punching), R.drawable.upload_anim,
                R.style.Custom_Progress);

        // 注册广播
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("WEEKPAY_UPLOAD_WORKCARD");
        // Paired with the unregister call in onDestroy, which keeps the receiver from outliving
        // the activity.
        localBroadcastManager.registerReceiver(punchReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here stops the dialog from outliving the window, and clearing it makes a late
        // punch reply return early.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (locationClient != null) {
            // Stopping the client stops location callbacks, which would otherwise call submitPunch
            // on a destroyed screen.
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            locationClient = null;
        }

        // 注销广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(punchReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 12 comes from both punch buttons. On grant, requestLocation continues with
        // the punchView and punchType stored before the prompt. Only the first result is checked
        // because a single permission was requested.
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                Toast.makeText(this, getString(R.string.location_denied2), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 绑定视图控件。
     */
    private void bindViews() {
        onPunchView = (TextView) findViewById(R.id.on_punch);
        onPunchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view and its type are stored before the permission check because the
                // permission callback continues from these fields.
                punchView = (TextView) v;
                punchType = 1;
                PermissionChecker checker = new PermissionChecker(WeekpayActivity.this);
                boolean isGranted = checker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (!isGranted) {
                    ActivityCompat.requestPermissions(WeekpayActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                } else {
                    requestLocation();
                }
            }
        });

        // Same flow as the on-punch button, but with type 2.
        offPunchView = (TextView) findViewById(R.id.off_punch);
        offPunchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                punchView = (TextView) v;
                punchType = 2;
                PermissionChecker checker = new PermissionChecker(WeekpayActivity.this);
                boolean isGranted = checker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (!isGranted) {
                    ActivityCompat.requestPermissions(WeekpayActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                } else {
                    requestLocation();
                }
            }
        });

        jobView = (TextView) findViewById(R.id.job);
        payView = (TextView) findViewById(R.id.pay);
        weekPayView = (TextView) findViewById(R.id.week_pay);
        // The totals show "0" unless the info reply has a positive punchDay or lastPunchDay.
        weekPayView.setText("0");
        advPayView = (TextView) findViewById(R.id.adv_pay);
        advPayView.setText("0");
        timeView = (TextView) findViewById(R.id.time);
        noWorkerCardView = (TextView) findViewById(R.id.none_worker_card);

        // The punch-list, record and work-card panels all pass orderId as the "ordid" extra.
        LinearLayout weekpayPunch = (LinearLayout) findViewById(R.id.weekpay_punch);
        weekpayPunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(orderId)) {
                    return;
                }

                Intent intent = new Intent(WeekpayActivity.this, WeekpayPunchActivity.class);
                intent.putExtra("ordid", orderId);
                startActivity(intent);
            }
        });

        LinearLayout weekpayRecord = (LinearLayout) findViewById(R.id.weekpay_record);
        weekpayRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(orderId)) {
                    return;
                }

                Intent intent = new Intent(WeekpayActivity.this, WeekpayRecordActivity.class);
                intent.putExtra("ordid", orderId);
                startActivity(intent);
            }
        });

        // This panel depends on workerId rather than orderId, so it opens even when only workerId
        // was filled.
        LinearLayout weekpayBank = (LinearLayout) findViewById(R.id.weekpay_bank);
        weekpayBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(workerId)) {
                    return;
                }

                Intent intent = new Intent(WeekpayActivity.this, WeekpayPaymentActivity.class);
                intent.putExtra("workerid", workerId);
                startActivity(intent);
            }
        });

        LinearLayout weekpayWorkcard = (LinearLayout) findViewById(R.id.weekpay_work_card);
        weekpayWorkcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(orderId)) {
                    return;
                }

                Intent intent = new Intent(WeekpayActivity.this, WeekpayWorkcardActivity.class);
                intent.putExtra("ordid", orderId);
                startActivity(intent);
            }
        });
    }

    /**
     * 加载打卡信息。
     */
    private void loadInfo() {
        // Request code 1 makes the handler send the reply to onInfoLoaded.
        String url = ApiConfig.buildUrl("/weekpay/info.php", "");
        HttpManager.getInstance().get(url, 1, handler);
    }

    /**
     * 监听打卡信息请求结果。
     *
     * @param result 打卡信息请求的返回结果
     */
    private void onInfoLoaded(String result) {
        // The default text is set first, so an "error" reply, a ret other than 1 or a parse
        // failure all leave this message showing.
        timeView.setText(getString(R.string.cannot_adv_pay));
        if (TextUtils.equals("error", result)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.optInt("ret");
            if (ret != 1) {
                return;
            }

            // getJSONObject throws when the key is missing. The catch below then stops processing,
            // and every later field keeps its current value.
            JSONObject orderInfoObjet = jsonObject.getJSONObject("orderInfo");
            orderId = orderInfoObjet.optString("ordid");
            workerId = orderInfoObjet.optString("workerid");

            // Any positive photo id hides the notice; zero or a missing value leaves it as it is.
            int wopPhotoId = orderInfoObjet.optInt("wophotoid");
            if (wopPhotoId > 0) {
                noWorkerCardView.setVisibility(View.INVISIBLE);
            }

            JSONObject jobInfo = jsonObject.getJSONObject("jobInfo");
            jobView.setText(jobInfo.optString("companyname"));
            // The job's weekpay value is used as a per-day rate. For example, 150 produces the pay
            // text "150" followed by the daypay unit string.
            int dayPay = jobInfo.optInt("weekpay");
            String pay = dayPay + getString(R.string.daypay_unit);
            payView.setText(pay);

            if (jsonObject.has("onPunch")) {
                // The time label must be the second child of the button's parent view; a layout
                // change there breaks this cast.
                TextView onPunchTime = (TextView) ((ViewGroup) onPunchView.getParent()).getChildAt(1);
                JSONObject onPunchJson = jsonObject.optJSONObject("onPunch");
                onPunchTime.setText(onPunchJson.optString("punchTime"));

                // An existing on-punch record disables the button for as long as the screen
                // exists, because nothing in this class re-enables it after this.
                onPunchView.setEnabled(false);
                onPunchView.setClickable(false);
                onPunchView.setTextColor(ContextCompat.getColor(this, R.color.white));
                onPunchView.setBackgroundResource(R.drawable.shape_unable_circle);
            }

            if (jsonObject.has("offPunch")) {
                TextView offPunchTime = (TextView) ((ViewGroup) offPunchView.getParent()).getChildAt(1);
                JSONObject offPunchJson = jsonObject.optJSONObject("offPunch");
                offPunchTime.setText(offPunchJson.optString("punchTime"));

                offPunchView.setEnabled(false);
                offPunchView.setClickable(false);
                offPunchView.setTextColor(ContextCompat.getColor(this, R.color.white));
                offPunchView.setBackgroundResource(R.drawable.shape_unable_circle);
            }

            if (jsonObject.optInt("punchDay") > 0) {
                // Earned pay is punchDay times the daily rate. For example, 4 days at 150 shows
                // "600".
                int weekPay = jsonObject.optInt("punchDay") * dayPay;
                weekPayView.setText(String.valueOf(weekPay));
            }
            if (jsonObject.optInt("lastPunchDay") > 0) {
                // This uses the same formula with lastPunchDay. For example, 5 days at 150 shows
                // "750" as the advance amount.
                int advPay = jsonObject.optInt("lastPunchDay") * dayPay;
                advPayView.setText(String.valueOf(advPay));
            }

            // advTime replaces the default text only when the key is present.
            if (jsonObject.has("advTime")) {
                timeView.setText(jsonObject.optString("advTime"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 申请定位。
     */
    private void requestLocation() {
        // Disabling the tapped button blocks double punches until the null-location path or
        // onPunchResult enables it again.
        punchView.setClickable(false);
        punchView.setEnabled(false);
        loadingDialog.show();
        // Any earlier client is stopped before it is replaced, so a previous attempt cannot
        // deliver a second fix.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        // An address is requested because submitPunch sends it together with the coordinates.
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // A null location closes the dialog, re-enables the button and submits nothing.
                if (location == null) {
                    loadingDialog.dismiss();
                    punchView.setClickable(true);
                    punchView.setEnabled(true);
                    return;
                }
                // Double.MIN_VALUE marks a missing coordinate. In that case location and address
                // keep their earlier values (null on the first attempt), and the punch is still
                // submitted.
                if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                    // Longitude comes first, so the value looks like "116.40,39.91".
                    WeekpayActivity.this.location = location.getLongitude() + "," + location.getLatitude();
                    address = location.getAddrStr();
                }
                submitPunch();
            }
        });
        locationClient.start();
    }

    /**
     * 提交打卡信息。
     */
    private void submitPunch() {
        // The type is 1 for punching in and 2 for punching out, from whichever button was tapped.
        Map<String, String> postParams = new HashMap<>();
        postParams.put("ordid", orderId);
        postParams.put("type", String.valueOf(punchType));
        postParams.put("pos", location);
        postParams.put("address", String.valueOf(address));
        String url = ApiConfig.buildUrl("/weekpay/punch.php", "");
        // Request code 2 sends the reply to onPunchResult.
        HttpManager.getInstance().post(url, 2, handler, postParams);
    }

    /**
     * 监听打卡返回的结果。
     *
     * @param result 打卡返回的结果
     */
    private void onPunchResult(String result) {
        // A reply after onDestroy is dropped. Otherwise the dialog is closed first so that every
        // outcome, including parse failures, removes it.
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.dismiss();
        // "error" marks a failed request; the button is enabled again so the user can retry.
        if (TextUtils.equals("error", result)) {
            punchView.setClickable(true);
            punchView.setEnabled(true);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result);

            int ret = jsonObject.optInt("ret");
            if (ret == 1) {
                // On success the button is never re-enabled; it only takes the greyed style and
                // shows the returned time.
                TextView punchTime = (TextView) ((ViewGroup) punchView.getParent()).getChildAt(1);
                punchTime.setText(jsonObject.optString("punchTime"));

                punchView.setTextColor(ContextCompat.getColor(this, R.color.white));
                punchView.setBackgroundResource(R.drawable.shape_unable_circle);

                showPunchSuccess();
            } else {
                // Any ret other than 1 lets the user retry. Only the "no on punch" reason shows a
                // message; other reasons fail without one.
                punchView.setClickable(true);
                punchView.setEnabled(true);
                String reason = jsonObject.optString("reason");
                if (reason.equals("no on punch")) {
                    Toast.makeText(this, getString(R.string.no_on_punch), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed reply also enables the button again, so the user is not left without a
            // way to retry.
            punchView.setClickable(true);
            punchView.setEnabled(true);
        }
    }

    private void showPunchSuccess() {
        PunchSuccessDialog punchDialog = new PunchSuccessDialog(this, getString(R.string.punch_success));
        // prepare is called before show on every new dialog.
        punchDialog.prepare();
        punchDialog.show();
    }

    /**
     * 打卡信息请求结果回调处理器。
     */
    private static class WeekpayResultHandler extends Handler {
        /**
         * A weak reference keeps pending replies from holding the activity in memory; replies that
         * arrive after it is collected are dropped.
         */
        private final WeakReference<WeekpayActivity> activityRef;

        public WeekpayResultHandler(WeekpayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }

            // The what values match the codes passed in loadInfo (1) and submitPunch (2); any
            // other value is ignored.
            switch (msg.what) {
                case 1:
                    activityRef.get().onInfoLoaded((String) msg.obj);
                    break;

                case 2:
                    activityRef.get().onPunchResult((String) msg.obj);
                    break;
            }
        }
    }
}
