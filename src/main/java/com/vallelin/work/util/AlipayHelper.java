/*
 * Runs Alipay account binding and payment as a chain of messages through one Handler. bind asks
 * the app server to sign an auth request. The reply arrives as message 104 and goes to startAuth,
 * whose SDK result comes back as 103 and, on success, triggers a bind request to the server whose
 * reply arrives as 105. Payment follows the same pattern: a signed order reply arriving as 102
 * goes to startPay, whose SDK result comes back as 101 and ends in a toast. The SDK calls run on
 * short-lived threads and post back, so all result handling runs on the handler's thread.
 */
package com.vallelin.work.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.vallelin.work.R;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.AliPayResult;
import com.vallelin.work.model.AlipayAuthResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AlipayHelper {

    /**
     * Context for the SDK tasks, toasts, the progress dialog, user prefs and the local broadcast.
     */
    private Activity activity;
    /**
     * Created in bind, shown by sendBindRequest and dismissed by onBindResult, so bind must run
     * before any 103 message is handled.
     */
    private UploadProgressDialog progressDialog;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this helper; every
     * step below runs there, including replies posted from the SDK threads.
     */
    @SuppressLint("HandlerLeak") private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                // 104 and 102 carry the server's sign response as a String, while 103 and 101
                // carry the SDK's result map.
                case 104:
                    startAuth((String) msg.obj);
                    break;
                case 103:
                    AlipayAuthResult authResult = new AlipayAuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    authResult.getResultCode();
                     // 判断resultStatus 为“9000”且result_code
                     // 为“200”则代表授权成功
                     if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                         String userId = authResult.getAlipayUserId();
                         String authCode = authResult.getAuthCode();
                         sendBindRequest(userId, authCode);
                     } else {
                         // 其他状态值则为授权失败
                         Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
                     }
                    break;
                case 105:
                    onBindResult((String) msg.obj);
                    break;
                case 102:
                    startPay((String) msg.obj);
                    break;
                case 101:
                    AliPayResult aliPayResult = new AliPayResult((Map<String, String>) msg.obj);
                    String payResult = aliPayResult.getResult();
                    String payStatus = aliPayResult.getResultStatus();
                    // The raw payment result is logged before the status check, so it is recorded
                    // whether the payment succeeded or failed.
                    Log.i("Pay", "Pay:" + payResult);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(payStatus, "9000")) {
                        Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public AlipayHelper(Activity context) {
        this.activity = context;
    }

    /**
     * The dialog is only built here and not shown yet; requestSign tags the sign request with 104
     * so its reply is routed to startAuth.
     */
    public void bind(){
        String content = AlipayAuthUtil.buildParam(
                AlipayAuthUtil.buildAuthInfo("YOUR_ALIPAY_PID", "YOUR_ALIPAY_APP_ID", "YOUR_ALIPAY_TARGET_ID", true));

        progressDialog = new UploadProgressDialog(activity, activity.getString(R.string.binding), R.drawable.upload_anim, R.style.Custom_Progress);

        requestSign(content, 104);
    }

    /**
     * A response equal to "error" is dropped. For {"ret":1,"content":"a=1&b=2","sign":"xyz"} the
     * auth string becomes "a=1&b=2&sign=xyz". If ret is not 1 or the JSON fails to parse, payInfo
     * stays empty and no auth starts.
     */
    private void startAuth(String sign) {
        if (TextUtils.equals(sign, "error")){
            return;
        }
        String payInfo = "";
        try {
            JSONObject json = new JSONObject(sign);
            int ret = json.getInt("ret");
            if (ret == 1) {
                String content = json.optString("content");
                payInfo = content + "&sign=" + json.optString("sign");
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        if (!TextUtils.isEmpty(payInfo)) {
            final String authInfo = payInfo;
            Runnable authRunnable = new Runnable() {
                @Override
                public void run() {
                    // The SDK call runs on its own thread and hands its result map back as 103
                    // instead of touching the UI here.
                    AuthTask authTask = new AuthTask(activity);
                    Map<String, String> result = authTask.authV2(authInfo, true);
                    Message msg = new Message();
                    msg.what = 103;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };

            Thread authThread = new Thread(authRunnable);
            authThread.start();
        }
    }

    /**
     * Parses the reply the same way as startAuth, but a parse exception returns at once.
     */
    private void startPay(String sign) {
        if (TextUtils.equals(sign, "error")){
            return;
        }
        String payInfo = "";
        try {
            JSONObject json = new JSONObject(sign);
            int ret = json.getInt("ret");
            if (ret == 1) {
                String content = json.optString("content");
                payInfo = content + "&sign=" + json.optString("sign");
            }
        } catch (Exception ex){
            ex.printStackTrace();
            return;
        }

        if (!TextUtils.isEmpty(payInfo)) {
            final String orderInfo = payInfo;
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // The payment result map is posted back as 101 and checked for status "9000"
                    // on the handler thread.
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> result = alipay.payV2(orderInfo, true);

                    Message msg = new Message();
                    msg.what = 101;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    /**
     * The reply is delivered to this helper's handler under the given what code, which selects the
     * handler branch that processes it.
     */
    private void requestSign(String str, int what) {
        Map<String, String> params = new HashMap<>();
        params.put("content", str);
        String interfaceUrl = ApiUrls.buildApiUrl("/alipay/sign.php", "");

        RequestManager.getInstance().postForm(interfaceUrl, what, handler, params);
    }

    /**
     * The reply is tagged 105 so it reaches onBindResult. The dialog is shown after the request is
     * queued and stays up until that reply arrives.
     */
    private void sendBindRequest(String uid, String authCode){
        Map<String, String> params = new HashMap<>();
        params.put("userid", uid);
        params.put("authcode", authCode);

        String interfaceUrl = ApiUrls.buildApiUrl("/user/bind_ali.php", "");
        RequestManager.getInstance().postForm(interfaceUrl, 105, handler, params);

        progressDialog.show();
    }

    private void onBindResult(String result){
        // Dismissing first closes the dialog on every outcome, including an "error" reply or a
        // parse failure.
        progressDialog.dismiss();
        if (TextUtils.equals(result, "error")){
            return;
        }
        Log.e("AlipayInfo", result);
        try {
            JSONObject json = new JSONObject(result);
            int ret = json.getInt("ret");
            // On ret 1 the Alipay user id and nick are saved under the "user" prefs, and a local
            // "ALIPAY_BIND" broadcast tells in-app receivers that the binding changed.
            if (ret == 1) {
                UserPrefs userPrefs = UserPrefs.getInstance(activity, "user");
                userPrefs.setAlipayUserid(json.optString("userid"));
                userPrefs.setAliNick(json.optString("nick"));
                Intent intent = new Intent();
                intent.setAction("ALIPAY_BIND");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
