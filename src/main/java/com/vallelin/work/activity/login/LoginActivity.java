/*
 * Drives phone-number login in two modes, SMS code or password, plus WeChat and QQ sign-in, all on
 * one screen. Every server call goes through RequestManager with a what-code and loginHandler,
 * which routes code 0 replies to handleLoginResult and code 2 replies to handleSnsLoginResult.
 * smsMode, set by the two tabs, decides which input is checked, which fallback error text is shown
 * and what is stored. A successful login writes to userPrefs and broadcasts LOGIN and RADAR
 * locally; because this activity also listens for LOGIN, that broadcast finishes it. A QQ account
 * without a phone number is instead handed on to MobileVerifyActivity with its profile data.
 */
package com.vallelin.work.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.setting.PrivacyActivity;
import com.vallelin.work.activity.setting.TermsActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ColorClickableSpan;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.WxApiManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private EditText mobileEdit;
    private EditText codeEdit;
    private EditText passEdit;
    private TextView sendCodeButton;
    private TextView resetPassView;
    private LinearLayout codeLayout;
    private LinearLayout passLayout;
    private TextView smsLoginTab;
    private TextView passLoginTab;
    private CheckBox agreeCheckBox;
    /**
     * True while the SMS-code tab is active, which is the initial state; login() validates the
     * code field instead of the password field in this mode, handleLoginResult picks code_error
     * over login_error as fallback text, and the value is stored through setSmsLogin.
     */
    private boolean smsMode = true;

    /* 来源 */
    private int loginIndex = -1;
    /* QQ授权 */
    private Tencent tencent;
    /**
     * Kept in a field so onActivityResult can pass the QQ SDK's result data to the same listener
     * that qqLogin gave to tencent.login.
     */
    private IUiListener qqListener;

    /* 进度显示 */
    private UploadProgressDialog loadingDialog;
    /* 短信计时器 */
    private LoginCodeTimer codeTimer;

    /* 登录广播接收器 */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        // Any LOGIN broadcast sent through LocalBroadcastManager while this receiver is registered
        // closes this screen, including the one saveUserInfo sends from this activity and the one
        // MobileVerifyActivity sends after sign-up.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored so the string switch below never receives
            // null, which would throw a NullPointerException.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "LOGIN":
                    finish();
                    break;
            }
        }
    };
    /**
     * Shared by every request this screen sends; onDestroy clears its weak reference so replies
     * arriving later are dropped.
     */
    private LoginHandler loginHandler = new LoginHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        /* 来源赋值 */
        if (getIntent().hasExtra("index")) {
            // The default 0 is never used because hasExtra was checked first; without the extra
            // loginIndex stays -1, and that value is forwarded to registration, the WeChat state
            // and the LOGIN broadcast.
            loginIndex = getIntent().getIntExtra("index", 0);
        }
        /* 定制控件 */
        mobileEdit = (EditText) findViewById(R.id.mobile);
        codeEdit = (EditText) findViewById(R.id.code);
        passEdit = (EditText) findViewById(R.id.pass);
        smsLoginTab = (TextView) findViewById(R.id.sms_login);
        passLoginTab = (TextView) findViewById(R.id.pass_login);
        codeLayout = (LinearLayout) findViewById(R.id.code_layout);
        passLayout = (LinearLayout) findViewById(R.id.pass_layout);
        agreeCheckBox = (CheckBox) findViewById(R.id.check);
        resetPassView = (TextView) findViewById(R.id.reset_pass);
        smsLoginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab state, highlight and visible rows change together; the reset link is set
                // INVISIBLE rather than GONE, so it keeps its space in the layout.
                smsMode = true;
                smsLoginTab.setBackgroundResource(R.drawable.layer_bottom_main);
                passLoginTab.setBackgroundResource(R.drawable.layer_bottom);
                codeLayout.setVisibility(View.VISIBLE);
                passLayout.setVisibility(View.GONE);
                resetPassView.setVisibility(View.INVISIBLE);
                passEdit.setText("");
            }
        });
        passLoginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Password mode mirrors the SMS tab: the code field is cleared and the
                // reset-password link becomes visible.
                smsMode = false;
                smsLoginTab.setBackgroundResource(R.drawable.layer_bottom);
                passLoginTab.setBackgroundResource(R.drawable.layer_bottom_main);
                codeLayout.setVisibility(View.GONE);
                passLayout.setVisibility(View.VISIBLE);
                resetPassView.setVisibility(View.VISIBLE);
                codeEdit.setText("");
            }
        });
        // One listener serves the register, login, send-code and reset-password views, dispatching
        // on view id; registration passes loginIndex along so the origin is kept.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.code_send:
                        requestSmsCode();
                        break;
                    case R.id.reset_pass:
                        Intent intent = new Intent(LoginActivity.this, PassResetActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.login_button:
                        login();
                        break;
                    case R.id.reg_button:
                        /* 跳转到注册页面 */
                        Intent mIntent = new Intent(LoginActivity.this, RegActivity.class);
                        mIntent.putExtra("index", loginIndex);
                        startActivity(mIntent);
                        break;
                }
            }
        };
        ((TextView) findViewById(R.id.reg_button)).setOnClickListener(onClick);
        ((TextView) findViewById(R.id.login_button)).setOnClickListener(onClick);

        TextView mTextView = (TextView) findViewById(R.id.terms_privacy);
        SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(
                getString(R.string.user_read_terms));
        // 1.获取文本文件中高亮部分的起始位置
        String terms1 = getString(R.string.terms1);
        // indexOf must find terms1 inside user_read_terms; a result of -1 would give setSpan a
        // negative start, which it rejects with an exception.
        int indexTerms = getString(R.string.user_read_terms).indexOf(terms1);
        // 2.为部分字符串设置高亮
        mSpannableStringBuilder
                .setSpan(
                        new ColorClickableSpan(
                                ContextCompat.getColor(this, R.color.main3)) {

                            @Override
                            public void onClick(View widget) {
                                /* 跳转到用户协议 */
                                Intent intent = new Intent(LoginActivity.this,
                                        TermsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }, indexTerms, terms1.length() + indexTerms,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 1.获取文本文件中高亮部分的起始位置
        String privacy1 = getString(R.string.privacy1);
        // The same requirement holds for privacy1: it must occur inside user_read_terms for the
        // span range to be valid.
        int indexPrivacy = getString(R.string.user_read_terms).indexOf(privacy1);
        // 2.为部分字符串设置高亮
        mSpannableStringBuilder
                .setSpan(
                        new ColorClickableSpan(
                                ContextCompat.getColor(this, R.color.main3)) {

                            @Override
                            public void onClick(View widget) {
                                /* 跳转到隐私协议 */
                                Intent intent = new Intent(
                                        LoginActivity.this, PrivacyActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }, indexPrivacy,
                        privacy1.length() + indexPrivacy,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 4.将含有超链接的标签文本应用于textview
        mTextView.setText(mSpannableStringBuilder);
        // Without LinkMovementMethod the clickable spans would render in colour but ignore taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        /*
         * 点击时的高亮背景设为透明
         */
        mTextView.setHighlightColor(ContextCompat.getColor(this,
                android.R.color.transparent));
        /*
         * 发送验证码
         */
        sendCodeButton = (TextView) findViewById(R.id.code_send);
        // The send-code view is held in a field because LoginCodeTimer updates it on every tick.
        sendCodeButton.setOnClickListener(onClick);
        resetPassView.setOnClickListener(onClick);


        /* 加载动画 */
        loadingDialog = new UploadProgressDialog(this, getString(R.string.logining)
                , R.drawable.upload_anim, R.style.Custom_Progress);

        /* 设置Sns信息 */
        setupSnsGrid();
        /* 微信授权码(WXEntryActivity带回)登陆 */
        if (getIntent().hasExtra("code")) {
            // A WeChat authorisation code arriving as an extra is exchanged at once with type=1
            // and what-code 2, so the reply lands in handleSnsLoginResult just like the QQ path.
            RequestManager.getInstance().get(ApiUrls.buildApiUrl("/login/sns_login.php",
                    "code=" + getIntent().getStringExtra("code") + "&type=1"), 2, loginHandler);
            loadingDialog.show();
        }



        /* 注册广播监听器 */
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN");
        // Registered in onCreate and removed in onDestroy, which bounds the receiver to this
        // activity's lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /* 注销广播监听器 */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        /* 停止计时与消息 */
        if (codeTimer != null) {
            codeTimer.cancel();
        }
        // Clearing the weak reference makes handleMessage return early for replies still in
        // flight, so the result handlers are not run on a destroyed activity.
        loginHandler.activityRef.clear();
        /* 销毁进度显示 */
        if(loadingDialog!=null && loadingDialog.isShowing()){
            // The dialog is dismissed and the field nulled only when it is still showing;
            // otherwise the field keeps its instance.
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Only request code 12 is handled here and it returns without calling super;
            // grantResults can be empty when the request is interrupted, hence the length check
            // before reading index 0.
            case 12:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fillPhoneNumber();
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //读取本机电话号码并填入
    private void fillPhoneNumber(){
        /* 读取本机电话号码 */
        TelephonyManager tm = (TelephonyManager)getSystemService(this.TELEPHONY_SERVICE);
        // The line number is read only when the service exists and READ_PHONE_STATE is held;
        // getLine1Number can return null or empty, and then the field is left untouched.
        if(tm!=null && helper.hasPermission("android.permission.READ_PHONE_STATE")){
            String mobile = tm.getLine1Number();
            if(!TextUtils.isEmpty(mobile)){
                mobileEdit.setText(mobile);
                // Puts the cursor after the filled number, e.g. at position 11 for an eleven-digit
                // number.
                mobileEdit.setSelection(mobile.length());
            }
        }
    }

    /**
     * 请求短信验证码
     */
    private void requestSmsCode() {
        // An empty input and a failed CommonUtils.isMobileNumber check each stop with a toast
        // before any request is sent.
        String mobile = mobileEdit.getText().toString();
        final String mobileEmpty = getString(R.string.mobile_empty);
        final String mobileError = getString(R.string.mobile_error);
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(LoginActivity.this, mobileEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isMobileNumber(mobile)) {
            Toast.makeText(LoginActivity.this, mobileError, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        // Posted with what-code 1, for which LoginHandler has no case, so the server reply is not
        // read here.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/reg/mobile_code.php", ""),
                1, loginHandler, params);
        // The countdown starts right after posting, without waiting for the reply: 180000 ms in
        // 1000 ms steps keeps the button disabled for 180 seconds unless onDestroy cancels it
        // first.
        codeTimer = new LoginCodeTimer(180000, 1000);
        codeTimer.start();
    }

    // 短信发送计时器
    class LoginCodeTimer extends CountDownTimer {
        public LoginCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick re-applies the disabled look and state; the label shows whole seconds
            // left, e.g. 179400 ms gives 179 followed by the code_input text.
            sendCodeButton.setBackgroundResource(R.drawable.button_unable_circle);
            sendCodeButton.setClickable(false);
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(millisUntilFinished / 1000 +
                    getString(R.string.code_input));
        }

        @Override
        public void onFinish() {
            // Restores text, clickability and background so the user can request another code.
            sendCodeButton.setText(getString(R.string.code_get_again));
            sendCodeButton.setClickable(true);
            sendCodeButton.setEnabled(true);
            sendCodeButton.setBackgroundResource(R.drawable.selector_button_main_circle);
        }
    }

    /**
     * 登录操作
     */
    private void login() {
        // Checks run in a fixed order and the first failure shows its toast and returns: agreement
        // box, empty mobile, mobile format, then code or password depending on smsMode.
        if (!agreeCheckBox.isChecked()) {
            Toast.makeText(LoginActivity.this,
                    getString(R.string.check_privacy_terms), Toast.LENGTH_SHORT).show();
            return;
        }
        /* 判断手机号码 */
        if (TextUtils.isEmpty(mobileEdit.getText().toString())) {
            Toast.makeText(LoginActivity.this,
                    getString(R.string.input_mobile), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isMobileNumber(mobileEdit.getText().toString())) {
            Toast.makeText(LoginActivity.this,
                    getString(R.string.mobile_error), Toast.LENGTH_SHORT).show();
            return;
        }
        /* 判断输入信息 */
        if (smsMode && TextUtils.isEmpty(codeEdit.getText().toString())) {
            Toast.makeText(LoginActivity.this,
                    getString(R.string.input_code), Toast.LENGTH_SHORT).show();
            return;
        }
        /* 判断密码*/
        if (!smsMode && TextUtils.isEmpty(passEdit.getText().toString())) {
            Toast.makeText(LoginActivity.this,
                    getString(R.string.input_pass), Toast.LENGTH_SHORT).show();
            return;
        }
        /* 提交请求 */
        Map<String, String> params = new HashMap<>();
        // All three fields go into every request; the field that belongs to the inactive mode is
        // empty because switching tabs cleared it.
        params.put("mobile", mobileEdit.getText().toString());
        params.put("pass", passEdit.getText().toString());
        params.put("code", codeEdit.getText().toString());
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/login/login.php", ""),
                0, loginHandler, params);
        // The dialog stays up until handleLoginResult dismisses it when the code-0 reply arrives.
        loadingDialog.show();
    }

    /**
     * 解析登录结果
     */
    private void handleLoginResult(String response) {
        // Dismissed first so every exit below leaves no dialog; a reply equal to "error" returns
        // without a toast.
        loadingDialog.dismiss();
        if (TextUtils.equals("error", response)) {
            return;
        }
        try {
            JSONObject result = new JSONObject(response);
            // ret 0 means failure: the server's msg is shown, or, when it is empty or missing, a
            // mode-specific fallback. Any other ret is taken as success.
            if (result.getInt("ret") == 0) {
                String errorMessage = result.optString("msg");
                if(TextUtils.isEmpty(errorMessage)){
                    if (smsMode) {
                        errorMessage = getString(R.string.code_error);
                    } else {
                        errorMessage = getString(R.string.login_error);
                    }
                }
                Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }

            // uid, user_token and userInfo are required: getString and getJSONObject throw when a
            // key is missing, which lands in the catch with a network_error toast. rank is
            // optional and becomes 0 when absent.
            String uid = result.getString("uid");
            String user_token = result.getString("user_token");
            int rank = result.optInt("rank");
            JSONObject userInfo = result.getJSONObject("userInfo");
            /* 保存信息 */
            userPrefs.setUid(uid);
            userPrefs.setUserToken(user_token);
            userPrefs.setSmsLogin(smsMode);
            userPrefs.setRank(rank);
            saveUserInfo(userInfo);
            // Both finish() here and the LOGIN broadcast from saveUserInfo close this screen; the
            // broadcast also reaches the app's other LOGIN receivers.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(LoginActivity.this,
                    getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存用户信息
     *
     * @param userInfo
     */
    private void saveUserInfo(JSONObject userInfo) {
        try {
            // optString and optInt return an empty string or 0 for missing keys, so each setter
            // below is still called when userInfo lacks that key.
            userPrefs.setNick(userInfo.optString("nick"));
            userPrefs.setGender(userInfo.optString("gender"));
            userPrefs.setIcon(userInfo.optString("icon"));
            userPrefs.setBirthday(userInfo.optString("birthday"));
            userPrefs.setIconurl(userInfo.optString("iconurl"));
            userPrefs.setIntro(userInfo.optString("intro"));
            /* 姓名值 */
            userPrefs.setName(userInfo.optString("name"));
            /* 手机 */
            userPrefs.setMobile(userInfo.optString("mobile"));
            /* 密码 */
            userPrefs.setPass(userInfo.optString("pwdmd5"));
            /* 身份 */
            userPrefs.setType(userInfo.optString("type"));
            /* 时间 */
            userPrefs.setCtime(userInfo.optString("ctime"));
            /* 微信信息 */
            userPrefs.setWxOpenid(userInfo.optString("appopenid"));
            userPrefs.setWxNick(userInfo.optString("wxnick"));
            /* 阿里信息 */
            userPrefs.setAlipayUserid(userInfo.optString("aliuserid"));
            userPrefs.setAliNick(userInfo.optString("alinick"));
            /* 累计金币 */
            userPrefs.setAccgold(userInfo.optInt("accgold"));
            /* 现有金币 */
            userPrefs.setNowgold(userInfo.optInt("nowgold"));

            /* 发送刷新点 */
            Intent intent = new Intent();
            // LOGIN carries loginIndex as "index"; RADAR has no extras. Both reach only receivers
            // inside this app, because they are sent through LocalBroadcastManager.
            intent.setAction("LOGIN");
            intent.putExtra("index", loginIndex);
            Intent intentRdar = new Intent();
            intentRdar.setAction("RADAR");

            LocalBroadcastManager mLoaclBroadcast = LocalBroadcastManager.getInstance(this);
            mLoaclBroadcast.sendBroadcast(intent);
            mLoaclBroadcast.sendBroadcast(intentRdar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 其他登陆方式
     */
    private void setupSnsGrid() {
        /* 各磁贴 */
        int[] idArray = {R.string.ico_weixin, R.string.ico_qq};
        // The arrays are index-aligned with the grid positions: position 0 is WeChat and position
        // 1 is QQ, both in these arrays and in the click handler below.
        int[] colorArray = {R.color.green_login, R.color.blue_login};
        String[] labelArray = getResources().getStringArray(R.array.sns_login);
        GridView gridView = (GridView) findViewById(R.id.gv_login_nav);
        gridView.setAdapter(new IconTextAdapter(R.layout.item_login_nav
                , idArray, colorArray, labelArray, LoginActivity.this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions follow idArray order; any other position does nothing.
                switch (position) {
                    case 0:
                        /* 微信登陆 */
                        weixinLogin();
                        break;
                    case 1:
                        /* QQ登陆 */
                        qqLogin();
                        break;
                }
            }
        });
    }

    /**
     * QQ登陆
     */
    private void qqLogin() {
        // A new Tencent instance is created on every tap. If it already reports a valid session,
        // this tap only logs out, and the next tap starts the login.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        if (!tencent.isSessionValid()) {
            qqListener = new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    Log.e("%%%%%%%%%%", "##onComplete");
                    // The SDK's result object is cast straight to JSONObject and read by
                    // handleQqToken.
                    onQqAuthComplete((JSONObject) o);
                }

                @Override
                public void onError(UiError uiError) {
                    Log.e("%%%%%%%%%%", "##onError " + uiError.errorMessage);
                }

                @Override
                public void onCancel() {
                }
            };
            // The result returns through onActivityResult, which forwards it to qqListener.
            tencent.login(this, "all", qqListener);
        } else {
            tencent.logout(this);
        }
    }

    /**
     * QQ 登陆成功
     *
     * @param response
     */
    private void onQqAuthComplete(JSONObject response) {
        handleQqToken(response);
    }

    /**
     * 处理QQ授权登陆结果
     *
     * @param object
     */
    private void handleQqToken(JSONObject object) {
        try {
            // getString throws if any of the three keys is missing, which skips the server request
            // altogether. The token is applied to tencent only when all three values are
            // non-empty, but the sns_login request is sent either way.
            String token = object.getString("access_token");
            String expires = object.getString("expires_in");
            String openId = object.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);
            }
            // type=0 is used for QQ here and type=1 for the WeChat code in onCreate; the reply
            // arrives as what-code 2.
            String params = "openid=" + openId + "&type=0";
            RequestManager.getInstance().get(ApiUrls.buildApiUrl("/login/sns_login.php", params),
                    2, loginHandler);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理QQ(或微信)登录结果
     *
     * @param response
     */
    private void handleSnsLoginResult(String response) {
        // The dialog is dismissed in each branch separately because the missing-mobile branch
        // keeps it showing until openMobileVerify dismisses it.
        if (TextUtils.equals("error", response)) {
            loadingDialog.dismiss();
            return;
        }
        try {
            JSONObject result = new JSONObject(response);
            // ret 1 means success here, whereas handleLoginResult treats only ret 0 as failure;
            // any other ret shows network_error.
            if (result.getInt("ret") == 1) {
                String uid = result.getString("uid");
                String user_token = result.getString("user_token");
                JSONObject userInfo = result.getJSONObject("userInfo");
                String mobile = userInfo.optString("mobile");
                // An account with no mobile on record is not logged in yet: the QQ profile is
                // fetched and the user is sent to verify a phone number. Otherwise uid and token
                // are stored, and the LOGIN broadcast from saveUserInfo closes this screen.
                if(TextUtils.isEmpty(mobile)){
                    /* 补充授权信息 */
                    fetchQqUserInfo();
                }else{
                    /* 保存基本信息 */
                    userPrefs.setUid(uid);
                    userPrefs.setUserToken(user_token);
                    userPrefs.setSnsLogin(true);
                    /* 删除loading */
                    loadingDialog.dismiss();
                    /* 保存用户信息 */
                    saveUserInfo(userInfo);
                }

            } else {
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this,
                        getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            Toast.makeText(LoginActivity.this,
                    getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * QQ授权信息获取
     */
    private void fetchQqUserInfo() {
        // Uses the token and openid that handleQqToken set on tencent. Only onComplete continues
        // the flow; cancel and error are left empty.
        QQToken mQQToken = tencent.getQQToken();
        UserInfo mInfo = new UserInfo(getApplicationContext(), mQQToken);
        mInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                Log.e("%%%%#######", "##onComplete " + o);
                openMobileVerify((JSONObject) o);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(UiError uiError) {

            }
        });
    }

    /**
     * 打开手机验证页面
     *
     * @param response
     */
    private void openMobileVerify(JSONObject response) {
        /* 删除loading */
        loadingDialog.dismiss();
        try {
            String gender = "0";
            // Maps the QQ gender text to codes: 男 gives "1", 女 gives "2", anything else gives "0".
            // A missing gender, nickname or figureurl_qq_2 key throws and is caught, so no verify
            // screen opens.
            if (response.getString("gender").equals("男")) {
                gender = "1";
            } else if (response.getString("gender").equals("女")) {
                gender = "2";
            }
            Intent intent = new Intent(LoginActivity.this,
                    MobileVerifyActivity.class);
            intent.putExtra("openid", tencent.getOpenId());
            intent.putExtra("token", tencent.getAccessToken());
            intent.putExtra("nick", response.getString("nickname"));
            intent.putExtra("iconurl",
                    response.getString("figureurl_qq_2"));
            intent.putExtra("gender", gender);
            // type "0", the openid and the token travel to MobileVerifyActivity, which posts them
            // in its sign-up request as received.
            intent.putExtra("type", "0");
            intent.putExtra("index", loginIndex);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 微信登陆关键实现
     */
    private void weixinLogin() {
        final IWXAPI msgApi = WxApiManager.getInstance().getWxApi();
        // 如果没安装微信, 显示没安装的描述并且返回
        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(LoginActivity.this,
                    getString(R.string.weixin_not_install), Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // 授权读取用户信息
        req.scope = "snsapi_userinfo";
        // 自定义信息
        req.state = "weixin_login" + loginIndex;
        // 向微信发送请求
        msgApi.sendReq(req);
        // The screen closes right after sending, so the reply cannot come back to this instance;
        // onCreate handles the code when it arrives as an extra.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only these two request codes are handed to the QQ SDK, which delivers the result to
        // qqListener.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }


    /*
     * 登录消息Handler
     */
    private static class LoginHandler extends Handler {
        /* 内部引用 */
        private final WeakReference<LoginActivity> activityRef;

        public LoginHandler(LoginActivity activity) {
            // The handler is static and holds only a WeakReference, so queued replies do not keep
            // the activity in memory.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the activity is gone or onDestroy has cleared the
            // reference. Only code 0 (phone login) and code 2 (WeChat or QQ login) are handled;
            // code 1 from requestSmsCode falls through.
            if (activityRef.get() == null) return;
            switch (msg.what) {
                /* 登录消息接收*/
                case 0:
                    activityRef.get().handleLoginResult((String) msg.obj);
                    break;
                /* QQ(或微信)登录消息接收 */
                case 2:
                    activityRef.get().handleSnsLoginResult((String) msg.obj);
                    break;
            }
        }
    }
}
