/*
 * Shows the signed-in user's balances, fee and bank counts, WeChat binding, recommendation counts
 * and current order, and lets the user upload a work card photo for that order. Server calls go
 * through RequestManager with a request code that comes back as msg.what on ResultHandler, which
 * routes the response string to handleUserInfo, handleQrcodeResult or handleUploadResult. Local
 * broadcasts registered in onCreate either update a view directly or set needsRefresh, which
 * onResume turns into a new user-info request. The photo flow runs showPhotoDialog, then
 * checkPermissions, then either the gallery (request 0) or the camera (request 1), then
 * onActivityResult, uploadWorkCard and handleUploadResult. The view tree is inflated once and
 * reused each time the view is recreated.
 */
package com.vallelin.work.activity.digiccy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.activity.advpay.AdvpayActivity;
import com.vallelin.work.activity.money.BindWxActivity;
import com.vallelin.work.activity.my.MyBankActivity;
import com.vallelin.work.activity.my.MyFeeListActivity;
import com.vallelin.work.activity.my.MyReceiveActivity;
import com.vallelin.work.activity.my.MySuccessRecommendActivity;
import com.vallelin.work.activity.my.MyWxRecommendActivity;
import com.vallelin.work.activity.my.OrderDetailActivity;
import com.vallelin.work.activity.my.WxRecommendRuleActivity;
import com.vallelin.work.activity.remark.AddRemarkActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.QrCodeDialog2;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.User;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The fields order, company, user, hasIdCard and bankCount are filled from the latest user-info
 * response. The click handlers read them, so until the first response arrives most clicks that
 * depend on them do nothing.
 */
public class DigiccyFragment extends BaseFragment {

    private View rootView;
    // 钱包
    private TextView feeNumView;
    private TextView feeTotalView;
    private TextView digiccyNumView;
    private ImageView cashTipView;
    private TextView bankNumView;
    /**
     * Local copy of the bank count shown in bankNumView. handleUserInfo sets it from "bankNum",
     * and BANK_ADD and BANK_DEL adjust it without a server call. BANK_DEL never lets it drop below
     * 0, so from 0 it stays at 0.
     */
    private int bankCount;
    private TextView bindWxView;
    // 推荐
    private TextView wxRecommendNumView;
    private TextView successRecommendNumView;
    // 订单
    private LinearLayout orderLayout;
    private LinearLayout advpayLayout;
    private MyNetworkImageView companyIcon;
    private TextView companyTitleView;
    private TextView companyNameView;
    private TextView advpayView;
    private TextView advpayWeekView;
    private TextView timeView;
    private TextView advpayPunchView;
    private TextView workCardView;
    /**
     * Target file for the camera app. takeWorkCardPhoto sets it, and onSaveInstanceState saves its
     * path so request 1 can still find the image if the fragment is recreated while the camera is
     * open.
     */
    private File workCardFile;
    /**
     * Decoded, downsampled image kept between onActivityResult and uploadWorkCard, which passes it
     * to RequestManager.
     */
    private Bitmap photo;
    private TextView remarkView;

    /**
     * handleUserInfo sets this back to null before parsing, so a successful response without
     * "orderInfo" leaves no order and hides the order card.
     */
    private Order order;
    /**
     * Unlike order, this is not cleared at the start of handleUserInfo, so it keeps its previous
     * value when a response has no "companyInfo".
     */
    private Company company;

    private User user;
    /**
     * Read from "hasIdcard". It is false until a response sets it, so the bank entry shows the
     * bank_tip toast instead of opening MyBankActivity.
     */
    private boolean hasIdCard = false;
    /**
     * Set by order and payment broadcasts that may arrive while another screen is in front. It is
     * checked and cleared in onResume, so the reload happens once, when this fragment is next
     * visible.
     */
    private boolean needsRefresh = false;

    /**
     * Registered on the application-wide LocalBroadcastManager from onCreate until onDestroy.
     * Because the view tree is kept, the view fields used here exist from the first onCreateView
     * until then.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "LOGIN":
                    requestUserInfo();
                    break;
                case "LOGOUT":
                    resetViews();
                    break;
                case "INDEX_TAB_CLICK":
                    // Only a repeat click on the digiccy tab (index 2) triggers a reload. The
                    // default of -1 ignores intents without an index.
                    int index = intent.getIntExtra("index", -1);
                    if (index == 2) {
                        requestUserInfo();
                    }
                    break;
                case "BANK_ADD":
                    bankCount += 1;
                    bankNumView.setText(String.valueOf(bankCount));
                    break;
                case "BANK_DEL":
                    bankCount -= 1;
                    if (bankCount < 0) {
                        bankCount = 0;
                    }
                    bankNumView.setText(String.valueOf(bankCount));
                    break;
                // These actions only mark the data as stale. The actual reload waits for onResume,
                // so several broadcasts in a row lead to a single request.
                case "ORDER_ADVPAY":
                case "ORDER_LOTTERY_COMPLETE":
                case "DIGICCY_CASH_COMPLETE":
                case "ORDER_PAY":
                case "OO_ORDER_PAY":
                case "OO_ORDER_EXPAY":
                    needsRefresh = true;
                    break;
                case "WX_BIND":
                case "WX_UNBIND":
                    // The label comes from the openid stored in userPrefs when the broadcast
                    // arrives, not from any extra in the intent.
                    String wxInfo = TextUtils.isEmpty(userPrefs.getWxOpenid()) ? getString(R.string.unbind2) : getString(R.string.has_bind);
                    bindWxView.setText(wxInfo);
                    break;
            }
        }
    };

    /**
     * Receives every server response from this fragment. The request code passed to RequestManager
     * comes back as msg.what, and the response body comes back as a String in msg.obj.
     */
    private ResultHandler handler = new ResultHandler(this);

    /**
     * Static, and holds the fragment only through a WeakReference, so messages still in the queue
     * do not keep the fragment strongly reachable. The codes 0, 1 and 2 match requestUserInfo,
     * requestWxQrcode and uploadWorkCard, and any other code is ignored.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<DigiccyFragment> activityRef;

        public ResultHandler(DigiccyFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been garbage-collected, responses that arrive late are
            // dropped.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activityRef.get().handleUserInfo((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().handleQrcodeResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handleUploadResult((String) msg.obj);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order is restored only when a work-card path was saved, because onSaveInstanceState
        // writes the two together. uploadWorkCard needs the order to build its URL after a camera
        // capture.
        if (savedInstanceState != null && savedInstanceState.getString("workCardFile") != null) {
            workCardFile = new File(savedInstanceState.getString("workCardFile"));
            order = (Order) savedInstanceState.getSerializable("order");
        }
        // Registering in onCreate instead of onCreateView keeps one receiver for the fragment's
        // whole life, even when its view is destroyed and created again.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN");
        filter.addAction("LOGOUT");
        filter.addAction("INDEX_TAB_CLICK");
        filter.addAction("ORDER_LOTTERY_COMPLETE");
        filter.addAction("DIGICCY_CASH_COMPLETE");
        filter.addAction("BANK_ADD");
        filter.addAction("BANK_DEL");
        filter.addAction("ORDER_PAY");
        filter.addAction("OO_ORDER_PAY");
        filter.addAction("OO_ORDER_EXPAY");
        filter.addAction("ORDER_ADVPAY");
        filter.addAction("WX_BIND");
        filter.addAction("WX_UNBIND");
        manager.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and wired only the first time. Later calls return the same
        // rootView, which onDestroyView has detached from its old parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_digiccy, container, false);
            setupClickListeners();
            bindViews();
            bindOrderViews();
        }
        // Each call to onCreateView either clears the screen, when no uid is stored, or starts a
        // fresh user-info request, whose result arrives later through the handler.
        if (TextUtils.isEmpty(userPrefs.getUid())) {
            resetViews();
        } else {
            requestUserInfo();
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved unless a camera capture was started. The order is stored next to the
        // file path so a restored upload still has its ordid.
        if (workCardFile != null) {
            outState.putString("workCardFile", workCardFile.getAbsolutePath());
            outState.putSerializable("order", order);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared as soon as the request is sent, not when the response arrives, so a
        // failed request is not retried on the next resume.
        if (needsRefresh) {
            requestUserInfo();
            needsRefresh = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view can have only one parent. Detaching the kept rootView here lets the next
        // onCreateView attach it to a new container.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and cancelled captures are ignored. Request 0 comes from the gallery
        // choice in showPhotoDialog and request 1 from takeWorkCardPhoto. Both decode the image
        // down to fit within 1080 by 1920 before uploading.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        // The gallery returns a content Uri, which CommonUtils turns into a file
                        // path. If the path is empty, nothing is decoded or uploaded, and a decode
                        // IOException is only logged.
                        Uri uri = data.getData();
                        String path = CommonUtils.getPathFromUri(MyApplication.getAppContext(), uri);
                        if (!TextUtils.isEmpty(path)) {
                            photo = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
                            uploadWorkCard();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        // The camera writes into workCardFile, set by takeWorkCardPhoto and kept in
                        // the saved state. If that field is null here, the capture result is
                        // ignored.
                        if (workCardFile != null) {
                            String path = workCardFile.getAbsolutePath();
                            if (!TextUtils.isEmpty(path)) {
                                photo = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
                                uploadWorkCard();
                            }
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupClickListeners() {
        // One listener serves all nine layouts wired below and picks the screen to open from the
        // clicked view's id.
        LoginCheckClickListener listener = new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                switch (v.getId()) {
                    case R.id.layout_digiccy:
                        // The extras come from the loaded user, so a click before the first
                        // successful response does nothing.
                        if (user == null) {
                            return;
                        }
                        Intent digiccyIntent = new Intent(getActivity(), DigiccyActivity.class);
                        digiccyIntent.putExtra("digiccy", user.getDigiccy());
                        digiccyIntent.putExtra("money", user.getMoney());
                        startActivity(digiccyIntent);
                        break;
                    case R.id.layout_fee:
                        Intent intent = new Intent(getActivity(), MyReceiveActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.layout_fee_list:
                        Intent feeIntent = new Intent(getActivity(), MyFeeListActivity.class);
                        startActivity(feeIntent);
                        break;
                    case R.id.layout_wx:
                        Intent bindWxIntent = new Intent(getActivity(), BindWxActivity.class);
                        startActivity(bindWxIntent);
                        break;
                    case R.id.layout_bank:
                        // The bank screen opens only after a response reported "hasIdcard" as
                        // true. Otherwise only the bank_tip toast is shown.
                        if (!hasIdCard) {
                            Toast.makeText(getContext(), getString(R.string.bank_tip), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent bankIntent = new Intent(getActivity(), MyBankActivity.class);
                            startActivity(bankIntent);
                        }
                        break;
                    case R.id.layout_recommend_rule:
                        Intent ruleIntent = new Intent(getActivity(), WxRecommendRuleActivity.class);
                        startActivity(ruleIntent);
                        break;
                    case R.id.layout_qrcode:
                        requestWxQrcode();
                        break;
                    case R.id.layout_scan:
                        Intent scanIntent = new Intent(getActivity(), MyWxRecommendActivity.class);
                        startActivity(scanIntent);
                        break;
                    case R.id.layout_success_recommend:
                        Intent successIntent = new Intent(getActivity(), MySuccessRecommendActivity.class);
                        startActivity(successIntent);
                        break;
                }
            }
        };

        // Each cast must match the view type declared in fragment_digiccy for that id, or it fails
        // when the view is first created.
        LinearLayout layoutFee = (LinearLayout) rootView.findViewById(R.id.layout_fee);
        layoutFee.setOnClickListener(listener);
        RelativeLayout layoutDigiccy = (RelativeLayout) rootView.findViewById(R.id.layout_digiccy);
        layoutDigiccy.setOnClickListener(listener);
        LinearLayout layoutBank = (LinearLayout) rootView.findViewById(R.id.layout_bank);
        layoutBank.setOnClickListener(listener);
        LinearLayout layoutWx = (LinearLayout) rootView.findViewById(R.id.layout_wx);
        layoutWx.setOnClickListener(listener);
        LinearLayout layoutFeeList = (LinearLayout) rootView.findViewById(R.id.layout_fee_list);
        layoutFeeList.setOnClickListener(listener);
        LinearLayout layoutRecommendRule = (LinearLayout) rootView.findViewById(R.id.layout_recommend_rule);
        layoutRecommendRule.setOnClickListener(listener);
        LinearLayout layoutQrcode = (LinearLayout) rootView.findViewById(R.id.layout_qrcode);
        layoutQrcode.setOnClickListener(listener);
        LinearLayout layoutScan = (LinearLayout) rootView.findViewById(R.id.layout_scan);
        layoutScan.setOnClickListener(listener);
        LinearLayout layoutSuccessRecommend = (LinearLayout) rootView.findViewById(R.id.layout_success_recommend);
        layoutSuccessRecommend.setOnClickListener(listener);
    }

    private void bindViews() {
        wxRecommendNumView = (TextView) rootView.findViewById(R.id.wx_recommend_num);
        successRecommendNumView = (TextView) rootView.findViewById(R.id.success_recommend_num);
        digiccyNumView = (TextView) rootView.findViewById(R.id.digiccy_num);
        cashTipView = (ImageView) rootView.findViewById(R.id.cash_tip);
        feeTotalView = (TextView) rootView.findViewById(R.id.fee_total);
        bankNumView = (TextView) rootView.findViewById(R.id.bank_num);
        feeNumView = (TextView) rootView.findViewById(R.id.fee_num);
        bindWxView = (TextView) rootView.findViewById(R.id.bind_wx);
        // Sets the first label from userPrefs. WX_BIND and WX_UNBIND broadcasts later update it
        // the same way.
        String wxInfo = TextUtils.isEmpty(userPrefs.getWxOpenid()) ? getString(R.string.unbind2) : getString(R.string.has_bind);
        bindWxView.setText(wxInfo);
        TextView deliveryView = (TextView) rootView.findViewById(R.id.delivery);
        deliveryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends INDEX_CHANGE_TAB with index 0 for another component to switch tabs. This
                // fragment does not listen for that action itself.
                Intent intent = new Intent();
                intent.setAction("INDEX_CHANGE_TAB");
                intent.putExtra("index", 0);
                LocalBroadcastManager manager =
                        LocalBroadcastManager.getInstance(MyApplication.getAppContext());
                manager.sendBroadcast(intent);
            }
        });
        TextView inviteView = (TextView) rootView.findViewById(R.id.invite);
        inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestWxQrcode();
            }
        });
    }

    private void bindOrderViews() {
        orderLayout = (LinearLayout) rootView.findViewById(R.id.layout_order);
        LinearLayout layoutOrderDetail = (LinearLayout) rootView.findViewById(R.id.layout_order_detail);
        layoutOrderDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens until handleUserInfo has loaded an order, since the detail screen
                // needs its ordid.
                if (order == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                intent.putExtra("ordid", order.getOrdid());
                startActivity(intent);
            }
        });
        advpayLayout = (LinearLayout) rootView.findViewById(R.id.layout_advpay);
        advpayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order == null) {
                    return;
                }
                // An advpay value of 0 matches the case where handleUserInfo hides this layout, so
                // a click in that state does nothing.
                if (order.getAdvpay() == 0) {
                    return;
                }
                Intent intent = new Intent(getActivity(), AdvpayActivity.class);
                intent.putExtra("ordid", order.getOrdid());
                startActivity(intent);
            }
        });
        companyIcon = (MyNetworkImageView) rootView.findViewById(R.id.company_icon);
        companyTitleView = (TextView) rootView.findViewById(R.id.company_title);
        companyNameView = (TextView) rootView.findViewById(R.id.company_name);
        timeView = (TextView) rootView.findViewById(R.id.time);
        advpayView = (TextView) rootView.findViewById(R.id.advpay);
        advpayWeekView = (TextView) rootView.findViewById(R.id.advpay_week);
        advpayPunchView = (TextView) rootView.findViewById(R.id.advpay_punch);
        workCardView = (TextView) rootView.findViewById(R.id.work_card);
        remarkView = (TextView) rootView.findViewById(R.id.remark);

        advpayPunchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order == null) {
                    return;
                }
                if (order.getAdvpay() == 0) {
                    return;
                }
                // Unlike the advpay layout click above, this intent carries no ordid extra and
                // adds FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(getActivity(), AdvpayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        workCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown whether or not an order is loaded. uploadWorkCard checks for
                // the order later.
                showPhotoDialog();
            }
        });

        remarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddRemarkActivity gets both the ordid and the whole Company object, so both must
                // have been loaded.
                if (company == null || order == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
                intent.putExtra("ordid", order.getOrdid());
                intent.putExtra("companyInfo", company);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private void requestUserInfo() {
        // Code 0 sends the response to handleUserInfo through the handler. The empty second
        // argument adds no query parameters.
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/user/index.php", ""), 0, handler);
    }

    private void handleUserInfo(String response) {
        // The literal "error" is the failure value delivered for this request. On failure the
        // method returns before touching order or any view, so the screen keeps its last state.
        if (TextUtils.equals("error", response)) {
            return;
        }
        // The order is cleared before parsing. If "ret" is not 1, order stays null and the
        // order-related clicks do nothing, but the order card keeps its current visibility.
        order = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt throws when "ret" is missing. The catch at the end handles that, like any
            // other parse error.
            if (jsonObject.getInt("ret") == 1) {

                hasIdCard = jsonObject.optBoolean("hasIdcard", false);

                Gson gson = new Gson();
                String userInfo = jsonObject.optString("userInfo");
                user = gson.fromJson(userInfo, User.class);

                // For example, money "12.5" shows as the sign_yuan string followed by "12.5", and
                // an empty or missing money field shows "0" after the sign.
                String moneyString = getString(R.string.sign_yuan) + (TextUtils.isEmpty(user.getMoney()) ? "0" : user.getMoney());
                digiccyNumView.setText(moneyString);
                // The cash tip icon depends on the digiccy value, while the amount shown comes
                // from money. A digiccy of 0 or less hides the icon.
                if (user.getDigiccy() > 0) {
                    cashTipView.setVisibility(View.VISIBLE);
                } else {
                    cashTipView.setVisibility(View.GONE);
                }

                // A missing "feeTotal" becomes 0 and is formatted by CommonUtils.formatDecimal
                // before the currency sign is added.
                double fee = jsonObject.optDouble("feeTotal", 0);
                String moneyStr = getString(R.string.sign_yuan) + CommonUtils.formatDecimal(fee);
                feeTotalView.setText(moneyStr);

                // optInt returns 0 for a missing key, so the badge is hidden both when "feeNum" is
                // 0 and when it is absent. For example, 3 shows a visible badge reading "3".
                int feeNum = jsonObject.optInt("feeNum");
                if (feeNum > 0) {
                    feeNumView.setText(String.valueOf(feeNum));
                    feeNumView.setVisibility(View.VISIBLE);
                } else {
                    feeNumView.setVisibility(View.GONE);
                }

                bankCount = jsonObject.optInt("bankNum", 0);
                bankNumView.setText(String.valueOf(bankCount));

                int recommendNum = jsonObject.optInt("recommendNum");
                successRecommendNumView.setText(String.valueOf(recommendNum));

                int wxRecommendNum = jsonObject.optInt("wxRecommendNum");
                wxRecommendNumView.setText(String.valueOf(wxRecommendNum));

                // Order and company are parsed only when their keys are present. Otherwise order
                // stays null from the reset above, and company keeps its previous value.
                if (jsonObject.has("orderInfo")) {
                    order = gson.fromJson(jsonObject.optString("orderInfo"), Order.class);
                }

                if (jsonObject.has("companyInfo")) {
                    company = gson.fromJson(jsonObject.optString("companyInfo"), Company.class);
                }

                if (order != null) {
                    orderLayout.setVisibility(View.VISIBLE);
                    // An advpay of 0 hides the whole advpay section. Any other value shows the
                    // layout and the punch button, with advpayView for 1 and advpayWeekView for 2.
                    // For example, advpay 3 shows the layout and the punch button but neither
                    // label.
                    if (order.getAdvpay() == 0) {
                        advpayLayout.setVisibility(View.GONE);
                        advpayPunchView.setVisibility(View.GONE);
                        advpayView.setVisibility(View.GONE);
                        advpayWeekView.setVisibility(View.GONE);
                    } else {
                        advpayLayout.setVisibility(View.VISIBLE);
                        advpayPunchView.setVisibility(View.VISIBLE);
                        advpayView.setVisibility(View.GONE);
                        advpayWeekView.setVisibility(View.GONE);
                        if (order.getAdvpay() == 1) {
                            advpayView.setVisibility(View.VISIBLE);
                        } else if (order.getAdvpay() == 2) {
                            advpayWeekView.setVisibility(View.VISIBLE);
                        }
                    }
                    // A remark value of 1 gives the filled blue style with the "remarked" text.
                    // Any other value gives the outlined style with the "remark" text.
                    if (order.getRemark() == 1) {
                        remarkView.setText(getString(R.string.remarked));
                        remarkView.setBackgroundResource(R.drawable.shape_blue_circle);
                        remarkView.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.white));
                    } else {
                        remarkView.setText(getString(R.string.remark));
                        remarkView.setBackgroundResource(R.drawable.layer_blue_circle);
                        remarkView.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.blue_link));
                    }
                    // The upload button is shown only for order state 6, but its text and style
                    // are always updated from wophotoid. A positive wophotoid means a photo is
                    // already stored, which gives the same done style that handleUploadResult
                    // applies.
                    if (order.getState() == 6) {
                        workCardView.setVisibility(View.VISIBLE);
                    } else {
                        workCardView.setVisibility(View.GONE);
                    }
                    if (order.getWophotoid() > 0) {
                        workCardView.setText(getString(R.string.upload_work_card_done));
                        workCardView.setBackgroundResource(R.drawable.shape_blue_circle);
                        workCardView.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.white));
                    } else {
                        workCardView.setText(getString(R.string.upload_work_card));
                        workCardView.setBackgroundResource(R.drawable.layer_blue_circle);
                        workCardView.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.blue_link));
                    }
                    if (company != null) {
                        // The placeholder and error images must be set before an image is
                        // assigned, so loading and failed network images fall back to
                        // logo_default.
                        companyIcon.setDefaultImageResId(R.drawable.logo_default);
                        companyIcon.setErrorImageResId(R.drawable.logo_default);
                        // With no icon id, or with iconflag 1, a text avatar is drawn locally from
                        // the short name and colour. Otherwise the image is loaded from iconurl
                        // through the shared Volley ImageLoader.
                        if (company.getIcon() == 0 || company.getIconflag() == 1) {
                            Bitmap localImage = BitmapUtils.createTextAvatar(company.getShortname(), company.getColor());
                            companyIcon.setLocalImageBitmap(localImage);
                        } else {
                            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
                            companyIcon.setImageUrl(company.getIconurl(), imageLoader);
                        }
                        // The title puts fixed Chinese text around the company short name.
                        String title = "正在" + company.getShortname() + "工作中";
                        companyTitleView.setText(title);
                        companyNameView.setText(company.getShortname());
                    }
                    timeView.setText(order.getCtime());
                } else {
                    orderLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestWxQrcode() {
        // Code 1 sends the response to handleQrcodeResult, which shows the QR code dialog when the
        // request succeeds.
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/user/wx_qrcode.php", ""), 1, handler);
    }

    private void handleQrcodeResult(String response) {
        // The "error" value and a "ret" other than 1 both show the same failure toast. A response
        // that is not valid JSON is only logged, with no toast.
        if (TextUtils.equals("error", response)) {
            Toast.makeText(getActivity(), "获取二维码失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optInt("ret") == 1) {
                showQrcodeDialog(jsonObject.optString("qrcode_url"));
            } else {
                Toast.makeText(getActivity(), "获取二维码失败！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InflateParams")
    private void showPhotoDialog() {
        // Item 0 of dialog_photo opens the gallery and item 1 opens the camera, as the switch
        // below expects. The order of the array must stay the same.
        String[] selectPhoto = getResources().getStringArray(R.array.dialog_photo);
        String cancelText = getString(R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View titleView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.title_take_photo, null);
        builder.setCustomTitle(titleView)
                .setItems(selectPhoto, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Permissions are checked for each choice. If a request has to be made,
                        // the choice is dropped, and the user must pick again after granting.
                        if (!checkPermissions()) {
                            return;
                        }
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, 0);
                                break;
                            case 1:
                                takeWorkCardPhoto();
                                break;
                        }
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Collects the storage and camera permissions that are missing and that PermissionHelper says
     * may be requested, and records each request. It returns false after asking for them with code
     * 12. A missing permission the helper says not to request is left out, so the method can
     * return true without it.
     */
    private boolean checkPermissions() {
        if (getActivity() == null) {
            return false;
        }
        List<String> requestList = new ArrayList<>();
        requestList.clear();
        PermissionHelper helper = new PermissionHelper(getActivity());
        if (!helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (helper.shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                helper.recordPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (!helper.hasPermission(Manifest.permission.CAMERA)) {
            if (helper.shouldRequestPermission(Manifest.permission.CAMERA)) {
                requestList.add(Manifest.permission.CAMERA);
                helper.recordPermissionRequest(Manifest.permission.CAMERA);
            }
        }
        if (requestList.size() > 0) {
            // The request goes through the host activity with code 12, so the grant result is
            // delivered there rather than to this fragment.
            ActivityCompat.requestPermissions(Objects.requireNonNull(getActivity()), requestList.toArray(new String[0]), 12);
            return false;
        }
        return true;
    }

    private void takeWorkCardPhoto() {
        // The photo is written to external storage, so without an SD card the capture stops here
        // with a toast.
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name is fixed, so each capture overwrites the previous work_card.jpg.
        // CommonUtils.getFileUri gives the camera app a Uri it can write to.
        workCardFile = new File(Environment.getExternalStorageDirectory(), "work_card.jpg");
        Uri outUri = CommonUtils.getFileUri(getActivity(), workCardFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        startActivityForResult(intent, 1);
    }

    private void uploadWorkCard() {
        // Without a loaded order there is no ordid, so the decoded photo is kept but not sent.
        if (order == null) {
            return;
        }
        // The ordid goes in the query string, and code 2 sends the server's reply to
        // handleUploadResult.
        String url = ApiUrls.buildApiUrl("/user/order_work_card.php", "ordid=" + order.getOrdid());
        RequestManager.getInstance().uploadImageKeepBitmap(url, 2, handler, photo);
    }

    /**
     * There is no check for the "error" value here. That text fails to parse as JSON, so the
     * exception is only logged and no toast appears.
     */
    private void handleUploadResult(String response) {
        String successText = getString(R.string.upload_work_card_success);
        String failText = getString(R.string.upload_work_card_fail);
        try {
            JSONObject object = new JSONObject(response);
            int result = object.getInt("ret");
            // A "ret" of 0 means failure, and any other value counts as success. On success the
            // button gets the same done style that handleUserInfo uses when wophotoid is positive.
            if (result == 0) {
                Toast.makeText(getActivity(), failText, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), successText, Toast.LENGTH_SHORT).show();
                workCardView.setText(getString(R.string.upload_work_card_done));
                workCardView.setBackgroundResource(R.drawable.shape_blue_circle);
                workCardView.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.white));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showQrcodeDialog(String url) {
        // requireNonNull throws if the reply arrives after the fragment has left its activity.
        QrCodeDialog2 dialog = new QrCodeDialog2(Objects.requireNonNull(getActivity()), url);
        dialog.show();
    }

    /**
     * Restores the signed-out display. Only views change: bankCount, user, order and company keep
     * their values until the next handleUserInfo.
     */
    private void resetViews() {
        feeNumView.setVisibility(View.GONE);
        feeTotalView.setText(getString(R.string.sign_zero));
        digiccyNumView.setText(getString(R.string.sign_zero));
        cashTipView.setVisibility(View.GONE);
        bankNumView.setText("0");
        bindWxView.setText(getString(R.string.unbind2));
        wxRecommendNumView.setText("0");
        successRecommendNumView.setText("0");
        orderLayout.setVisibility(View.GONE);
    }

}
