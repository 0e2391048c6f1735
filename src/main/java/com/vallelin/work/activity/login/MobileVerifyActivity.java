/*
 * Completes a third-party sign-in whose account has no phone number by binding a mobile number
 * verified with an SMS code. The caller's extras (openid, token, nick, iconurl, gender, type,
 * index) are copied into fields in onCreate and posted with the mobile number and code to the
 * sns_reg endpoint. Requests go through RequestManager with what-codes and MobileVerifyHandler:
 * code 0 is the code-send reply, which is ignored, and code 1 is the sign-up reply, parsed by
 * handleSnsRegResult. On success the profile is stored in userPrefs, LOGIN and RADAR are broadcast
 * locally and the screen closes.
 */
package com.vallelin.work.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 手机注册页面
 * <p>
 * 包含部分验证
 */
public class MobileVerifyActivity extends BaseActivity {

    /**
     * 确认按钮
     */
    private TextView ensureButton;

    /**
     * 综合参数
     */
    private String openid;
    /**
     * These are filled only when the launching intent has an "openid" extra; otherwise all six
     * stay null.
     */
    private String token;
    private String nick;
    private String iconUrl;
    private String gender;
    private String type;

    /* 来源页面的标记 */
    private int loginIndex = -1;

    /* 自定义消息回调Handler */
    private MobileVerifyHandler handler = new MobileVerifyHandler(this);

    /* 短信计时器 */
    private MobileVerifyCodeTimer timer;

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick from touching the send-code view after destruction.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verify);

        /* 来源 */
        if (getIntent().hasExtra("index")) {
            // Without the extra, loginIndex stays -1 and that value goes out in the LOGIN
            // broadcast.
            loginIndex = getIntent().getIntExtra("index", 0);
        }

        /* 基础定制 */
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.code_send:
                        sendVerifyCode();
                        break;
                    case R.id.ensure:
                        submitRegistration();
                        break;
                }
            }
        };
        /* 发送验证码 */
        ((TextView) findViewById(R.id.code_send)).setOnClickListener(onClick);
        /* 提交 */
        ensureButton = (TextView) findViewById(R.id.ensure);
        ensureButton.setOnClickListener(onClick);

        /* 参数初始化 */
        Intent intent = getIntent();
        if (intent.hasExtra("openid")) {
            openid = intent.getStringExtra("openid");
            token = intent.getStringExtra("token");
            nick = intent.getStringExtra("nick");
            iconUrl = intent.getStringExtra("iconurl");
            gender = intent.getStringExtra("gender");
            type = intent.getStringExtra("type");
        }
    }

    /**
     * 检测电话号码并发送验证码
     */
    private void sendVerifyCode() {
        EditText mobileEdit = (EditText) findViewById(R.id.mobile);
        String mobile = mobileEdit.getText().toString();
        final String mobileEmpty = getString(R.string.mobile_empty);
        final String mobileError = getString(R.string.mobile_error);
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(MobileVerifyActivity.this, mobileEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty input and a number failing isValidMobile each stop with a toast before anything
        // is sent.
        if (!isValidMobile(mobile)) {
            Toast.makeText(MobileVerifyActivity.this, mobileError, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobileEdit.getText().toString());
        // Sent with what-code 0, which the handler ignores; the countdown below starts without
        // waiting for the reply.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/reg/mobile_code.php", ""),
                0, handler, params);
        // 180000 ms in 1000 ms ticks keeps the button disabled for 180 seconds; onDestroy cancels
        // the timer.
        timer = new MobileVerifyCodeTimer(180000, 1000);
        timer.start();
    }

    /**
     * 提交注册
     */
    private void submitRegistration() {
        EditText mobileEdit = (EditText) findViewById(R.id.mobile);
        EditText codeEdit = (EditText) findViewById(R.id.code);
        String mobile = mobileEdit.getText().toString();
        String code = codeEdit.getText().toString();
        final String mobileEmpty = getString(R.string.mobile_empty);
        final String mobileError = getString(R.string.mobile_error);
        final String codeEmpty = getString(R.string.code_empty);
        // Validation runs in this order: empty mobile, mobile format, then empty code, each ending
        // with its own toast.
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(MobileVerifyActivity.this, mobileEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isValidMobile(mobile)) {
            Toast.makeText(MobileVerifyActivity.this, mobileError, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(MobileVerifyActivity.this, codeEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        /* 禁止点击 */
        ensureButton.setClickable(false);
        // Disabled before posting so further taps do nothing until handleSnsRegResult enables the
        // button again on a reply.
        ensureButton.setEnabled(false);
        /* 提交 */
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobileEdit.getText().toString());
        params.put("code", codeEdit.getText().toString());
        // The third-party fields come from the launching intent and are sent as received.
        params.put("openid", openid);
        params.put("token", token);
        params.put("nick", nick);
        params.put("iconurl", iconUrl);
        params.put("gender", gender);
        params.put("type", type);
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/reg/sns_reg.php", ""),
                1, handler, params);
    }

    /**
     * 处理注册结果
     */
    private void handleSnsRegResult(String response) {
        /* 恢复点击 */
        ensureButton.setClickable(true);
        // Re-enabled before parsing so every outcome, including a reply that is not JSON, lets the
        // user try again.
        ensureButton.setEnabled(true);
        try {
            JSONObject result = new JSONObject(response);
            int ret = result.getInt("ret");
            // ret 1 means success. getString and getInt throw on missing keys, so values stored
            // before a missing key stay saved and no broadcast is sent; appopenid, wxnick,
            // aliuserid and alinick use optString and may be absent.
            if (ret == 1) {
                /*保存用户登录信息*/
                String uid = result.getString("uid");
                String user_token = result.getString("user_token");
                JSONObject userInfo = result.getJSONObject("userInfo");
                userPrefs.setUid(uid);
                userPrefs.setUserToken(user_token);
                userPrefs.setSnsLogin(true);
                userPrefs.setNick(userInfo.getString("nick"));
                userPrefs.setGender(userInfo.getString("gender"));
                userPrefs.setIcon(userInfo.getString("icon"));
                userPrefs.setIconurl(userInfo.getString("iconurl"));
                userPrefs.setIntro(userInfo.getString("intro"));
                /* 姓名值 */
                userPrefs.setName(userInfo.getString("name"));
                /* 手机 */
                userPrefs.setMobile(userInfo.getString("mobile"));
                /* 密码 */
                userPrefs.setPass(userInfo.getString("pwdmd5"));
                /* 身份*/
                userPrefs.setType(userInfo.getString("type"));
                /* 微信信息 */
                userPrefs.setWxOpenid(userInfo.optString("appopenid"));
                userPrefs.setWxNick(userInfo.optString("wxnick"));
                /* 阿里信息 */
                userPrefs.setAlipayUserid(userInfo.optString("aliuserid"));
                userPrefs.setAliNick(userInfo.optString("alinick"));
                /* 累计金币 */
                userPrefs.setAccgold(userInfo.getInt("accgold"));
                /* 现有金币 */
                userPrefs.setNowgold(userInfo.getInt("nowgold"));

                /* 发送刷新点 */
                Intent intent = new Intent();
                intent.setAction("LOGIN");
                intent.putExtra("index", loginIndex);
                Intent intentRdar = new Intent();
                intentRdar.setAction("RADAR");

                LocalBroadcastManager mLoaclBroadcast = LocalBroadcastManager.getInstance(this);
                mLoaclBroadcast.sendBroadcast(intent);
                mLoaclBroadcast.sendBroadcast(intentRdar);
                // LOGIN also closes the LoginActivity that opened this screen if it is still
                // registered; finish() then closes this one.
                finish();
            } else if (ret == 0) {
                // With ret 0 only the reason "code error" shows a toast; other reasons and other
                // ret values show nothing.
                String reason = result.getString("reason");
                switch (reason) {
                    case "code error":
                        Toast.makeText(MobileVerifyActivity.this,
                                getString(R.string.code_error), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 短信发送计时器
    class MobileVerifyCodeTimer extends CountDownTimer {
        TextView sendCodeView;

        public MobileVerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The view is looked up once in the constructor, so the timer must be created after
            // setContentView.
            sendCodeView = (TextView) findViewById(R.id.code_send);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeView.setBackgroundResource(R.drawable.button_unable_circle);
            sendCodeView.setClickable(false);
            sendCodeView.setEnabled(false);
            // Shows whole seconds left, e.g. 45600 ms gives 45 followed by the code_input text.
            sendCodeView.setText(millisUntilFinished / 1000 +
                    getString(R.string.code_input));
        }

        @Override
        public void onFinish() {
            sendCodeView.setText(getString(R.string.code_get_again));
            sendCodeView.setClickable(true);
            sendCodeView.setEnabled(true);
            sendCodeView.setBackgroundResource(R.drawable.selector_button_main_circle);
        }
    }

    /* 校验手机号格式 */
    public static boolean isValidMobile(String mobiles) {
        // Accepts exactly eleven digits starting with 1: "12345678901" matches, while ten digits
        // or a leading 2 fail. The pattern is compiled on every call.
        Pattern p = Pattern.compile("^1[0-9]{10}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /*
     * 消息Handler配置
     */
    private static class MobileVerifyHandler extends Handler {
        /* 内部引用 */
        private final WeakReference<MobileVerifyActivity> activityRef;

        public MobileVerifyHandler(MobileVerifyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the activity has been collected are dropped; code 0, the
            // code-send reply, is accepted without any action.
            if (activityRef.get() == null) return;
            switch (msg.what) {
                /* 发送验证码 */
                case 0:
                    break;
                /* 手机号注册消息接收 */
                case 1:
                    activityRef.get().handleSnsRegResult((String) msg.obj);
                    break;
            }
        }
    }
}
