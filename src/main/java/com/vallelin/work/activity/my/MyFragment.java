/*
 * Builds the account tab: a screen of counters, badges and shortcuts to other activities for the
 * current user. onCreateView inflates the layout once, keeps it in rootView and wires two shared
 * click listeners. It then shows a logged-in or logged-out state depending on whether userPrefs
 * holds a uid. The logged-in path calls fetchIndexData, whose response reaches ResultHandler as
 * message 0; parseIndexData then fills the views, caches counters and the User, and copies profile
 * fields into userPrefs. A local broadcast receiver, registered from onCreate to onDestroy,
 * adjusts the cached counters in place or sets payPending so the next onResume refetches.
 */
package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.advpay.AdvpayActivity;
import com.vallelin.work.activity.digiccy.DigiccyActivity;
import com.vallelin.work.activity.follow.FansActivity;
import com.vallelin.work.activity.follow.FollowActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.activity.money.BindWxActivity;
import com.vallelin.work.activity.notice.NoticeActivity;
import com.vallelin.work.activity.setting.BusinessActivity;
import com.vallelin.work.activity.setting.MobileChangeActivity;
import com.vallelin.work.activity.setting.SettingActivity;
import com.vallelin.work.activity.store.ComplainActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.activity.zxing.CaptureActivity;
import com.vallelin.work.activity.zxing.WebActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.QrCodeDialog2;
import com.vallelin.work.model.User;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * View fields stay null until onCreateView first runs; after that they keep pointing into the
 * single cached rootView, which the receiver, parseIndexData and the reset methods all write to.
 */
public class MyFragment extends BaseFragment {

    /**
     * Inflated once and returned again on every later onCreateView; onDestroyView detaches it from
     * its parent so the same instance can be attached to a new container.
     */
    private View rootView;
    private TextView fanNumView;
    private TextView followNumView;
    private TextView recommendNumView;
    private TextView interviewNumView;
    private TextView subsidyNumView;
    private TextView feeNumView;
    private TextView remarkNumView;
    private TextView remindNumView;
    private TextView digiccyNumView;
    private TextView feeTotalView;
    private TextView usernameView;
    private TextView bankNumView;
    private TextView bindWxView;
    private CircleImageView avatarView;
    private LinearLayout loginLayout;
    private ImageView advpayIconView;
    private TextView successRecommendNumView;
    private TextView wxRecommendNumView;
    /**
     * Assigned only by a successful parseIndexData and null before that, which is why the digiccy
     * click returns without opening anything until the first load completes.
     */
    private User user;
    /**
     * Mirrors the bank badge: loaded from bankNum, then moved by one on BANK_ADD or BANK_DEL
     * without a network call.
     */
    private int bankCount;
    /**
     * These counters hold the last server values so single-item broadcasts can decrement them
     * locally; each badge is shown with the number only while its counter is above zero and hidden
     * otherwise.
     */
    private int interviewCount = 0;
    private int remarkCount = 0;
    private int remindCount = 0;
    /**
     * Loaded from followNum and changed by one on user or topic follow and unfollow broadcasts,
     * clamped at zero on the way down.
     */
    private int followCount;
    /**
     * Gate for the bank shortcut; it stays false until index data reports hasIdcard, so a click
     * before loading shows the bank_tip toast instead of opening the bank screen.
     */
    private boolean hasIdcard = false;
    /**
     * Gate for the advpay order entry and the choice between its enabled and disabled icon; false
     * until index data says otherwise.
     */
    private boolean hasAdvpayOrder = false;
    /**
     * Raised by payment and cash-completion broadcasts, which may arrive while another screen is
     * in front; onResume consumes it with a single refetch, so several such events in a row cost
     * one request.
     */
    private boolean payPending = false;

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * fragment, and request results for both index data and the QR code are dispatched through it.
     */
    private ResultHandler resultHandler = new ResultHandler(this);

    /**
     * Handles every local broadcast this fragment subscribes to; counter events update the cached
     * field and its view directly rather than refetching, and payment events only set payPending.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action would make the string switch throw, so such intents are dropped
            // here.
            if ((intent == null) || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "LOGIN":
                    showLoggedIn();
                    break;
                case "INDEX_TAB_CLICK":
                    // Without the extra the index defaults to -1 and nothing is fetched; only a
                    // click on tab 3 refreshes the data.
                    int index = intent.getIntExtra("index", -1);
                    if (index == 3) {
                        fetchIndexData();
                    }
                    break;
                case "LOGOUT":
                    showLoggedOut();
                    break;
                case "USER_INFO_UPDATE":
                    refreshUserInfo();
                    break;
                case "NOTICE_UPDATE":
                    updateNoticeDot();
                    break;
                case "ORDER_INTERVIEW_RESULT":
                    // Example: with interviewCount 2 one event shows 1, and the next takes it to 0
                    // and hides the badge.
                    interviewCount--;
                    if (interviewCount > 0) {
                        interviewNumView.setText(String.valueOf(interviewCount));
                        interviewNumView.setVisibility(View.VISIBLE);
                    } else {
                        interviewNumView.setVisibility(View.GONE);
                    }
                    break;
                // Hides the badge and clears interviewCount, so a later
                // ORDER_INTERVIEW_RESULT keeps it hidden.
                case "ORDER_INTERVIEW_NONE":
                    interviewCount = 0;
                    interviewNumView.setText("");
                    interviewNumView.setVisibility(View.GONE);
                    break;
                case "COMPANY_REMARK":
                    // Same pattern as the interview badge: remarkCount 1 goes to 0 and the remark
                    // badge is hidden.
                    remarkCount--;
                    if (remarkCount > 0) {
                        remarkNumView.setText(String.valueOf(remarkCount));
                        remarkNumView.setVisibility(View.VISIBLE);
                    } else {
                        remarkNumView.setVisibility(View.GONE);
                    }
                    break;
                case "BANK_ADD":
                    bankCount++;
                    bankNumView.setText(String.valueOf(bankCount));
                    break;
                case "BANK_DEL":
                    // Example: bankCount 0 becomes -1, is clamped back to 0, and the badge shows
                    // "0".
                    bankCount--;
                    if (bankCount < 0) {
                        bankCount = 0;
                    }
                    bankNumView.setText(String.valueOf(bankCount));
                    break;
                case "JOB_REMIND_CANCEL":
                    // Only the presence of the extra matters, not its value; without it the remind
                    // counter and badge are left unchanged.
                    boolean noTayStop = intent.hasExtra("not_stop");
                    if (noTayStop) {
                        remindCount--;
                        if (remindCount > 0) {
                            remindNumView.setText(String.valueOf(remindCount));
                            remindNumView.setVisibility(View.VISIBLE);
                        } else {
                            remindNumView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case "USER_FOLLOW":
                case "TOPIC_FOLLOW":
                    followCount++;
                    followNumView.setText(String.valueOf(followCount));
                    break;
                case "USER_UNFOLLOW":
                case "TOPIC_UNFOLLOW":
                    followCount--;
                    // Example: followCount 0 becomes -1 and is raised back to 0 before being
                    // shown.
                    followCount = Math.max(followCount, 0);
                    followNumView.setText(String.valueOf(followCount));
                    break;
                // These actions are subscribed to but have no effect on this screen.
                case "QUESTION_ANSWERED":
                case "FRIEND_REQUEST":
                case "PUNCH":
                case "PUNCH_CANCEL":
                    break;
                case "WX_BIND":
                case "WX_UNBIND":
                    // The label comes from the openid stored in userPrefs rather than from the
                    // intent, so it reflects whatever the bind screen saved there.
                    String bstr = TextUtils.isEmpty(userPrefs.getWxOpenid()) ? getString(R.string.unbind2) : getString(R.string.has_bind);
                    bindWxView.setText(bstr);
                    break;
                case "ORDER_LOTTERY_COMPLETE":
                case "DIGICCY_CASH_COMPLETE":
                case "ORDER_PAY":
                case "OO_ORDER_PAY":
                case "OO_ORDER_EXPAY":
                case "ORDER_ADVPAY":
                    // Deferred: the refetch happens in onResume, when this screen is in front
                    // again.
                    payPending = true;
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered on the application context's LocalBroadcastManager and
        // removed from the same instance in onDestroy, so it keeps receiving while the view is
        // detached, writing into the cached views.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("LOGOUT");
        intentFilter.addAction("INDEX_TAB_CLICK");
        intentFilter.addAction("USER_INFO_UPDATE");
        intentFilter.addAction("FRIEND_REQUEST");
        intentFilter.addAction("QUESTION_ANSWERED");
        intentFilter.addAction("DISTRICT_SELECTED");
        intentFilter.addAction("ORDER_INTERVIEW_RESULT");
        intentFilter.addAction("ORDER_INTERVIEW_NONE");
        intentFilter.addAction("ORDER_LOTTERY_COMPLETE");
        intentFilter.addAction("DIGICCY_CASH_COMPLETE");
        intentFilter.addAction("COMPANY_REMARK");
        intentFilter.addAction("JOB_REMIND_CANCEL");
        intentFilter.addAction("PUNCH");
        intentFilter.addAction("PUNCH_CANCEL");
        intentFilter.addAction("BANK_ADD");
        intentFilter.addAction("BANK_DEL");
        intentFilter.addAction("USER_FOLLOW");
        intentFilter.addAction("USER_UNFOLLOW");
        intentFilter.addAction("TOPIC_FOLLOW");
        intentFilter.addAction("TOPIC_UNFOLLOW");
        intentFilter.addAction("ORDER_PAY");
        intentFilter.addAction("OO_ORDER_PAY");
        intentFilter.addAction("OO_ORDER_EXPAY");
        intentFilter.addAction("ORDER_ADVPAY");
        intentFilter.addAction("WX_BIND");
        intentFilter.addAction("WX_UNBIND");
        localBroadcastManager.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout inflation and all listener wiring happen only on the first call; later calls
        // reuse rootView and skip straight to the login check.
        if (rootView == null) {
            // attachToRoot is false because the caller attaches the returned view to the container
            // itself.
            rootView = inflater.inflate(R.layout.fragment_my, container, false);
            //扫一扫
            IconTextView scan = (IconTextView) rootView.findViewById(R.id.scan);
            scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    startActivity(intent);
                }
            });
            //设置
            TextView setting = (TextView) rootView.findViewById(R.id.setting);
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intent);
                }
            });
            RelativeLayout noticeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_notice);
            noticeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), NoticeActivity.class);
                    startActivity(intent);
                }
            });
            //头部信息点击事件
            LoginCheckClickListener profileListener = new LoginCheckClickListener() {
                @Override
                public void click(View v) {
                    switch (v.getId()) {
                        case R.id.layout_profile:
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                            // Passes the logged-in uid so the profile, follow and fans screens
                            // open on the current user.
                            intent.putExtra("uid", userPrefs.getUid());
                            startActivity(intent);
                            break;
                        case R.id.layout_login:
                            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(loginIntent);
                            break;
                        case R.id.iv_usericon:
                            // A one-element list holding the stored avatar URL from getIconurl2,
                            // handed to the photo viewer together with the no_order flag.
                            ArrayList<String> imgList = new ArrayList<>();
                            imgList.add(userPrefs.getIconurl2());
                            Intent photoIntent = new Intent(getActivity(), PhotoActivity.class);
                            photoIntent.putStringArrayListExtra("imgList", imgList);
                            photoIntent.putExtra("no_order", true);
                            startActivity(photoIntent);
                            break;
                        case R.id.layout_follow_num:
                            Intent intent2 = new Intent(getActivity(), FollowActivity.class);
                            intent2.putExtra("uid", userPrefs.getUid());
                            startActivity(intent2);
                            break;

                        case R.id.layout_fans_num:
                            Intent intent3 = new Intent(getActivity(), FansActivity.class);
                            intent3.putExtra("uid", userPrefs.getUid());
                            startActivity(intent3);
                            break;

                        case R.id.layout_recommend_num:
                            Intent recommendIntent = new Intent(getActivity(), MyRecommendActivity.class);
                            startActivity(recommendIntent);
                            break;

                        case R.id.layout_fee:
                            Intent intent4 = new Intent(getActivity(), MyReceiveActivity.class);
                            startActivity(intent4);
                            break;

                        case R.id.layout_digiccy:
                            // Returns instead of opening the screen because the balance extras
                            // come from user, which exists only after index data has loaded.
                            if (user == null) {
                                return;
                            }
                            Intent intent8 = new Intent(getActivity(), DigiccyActivity.class);
                            intent8.putExtra("digiccy", user.getDigiccy());
                            intent8.putExtra("money", user.getMoney());
                            startActivity(intent8);
                            break;

                        //我的银行
                        case R.id.layout_bank:
                            // hasIdcard comes from index data, so the bank screen opens only after
                            // the server has reported an ID card.
                            if (!hasIdcard) {
                                Toast.makeText(getContext(), getString(R.string.bank_tip), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                Intent myBankIntent = new Intent(getActivity(), MyBankActivity.class);
                                startActivity(myBankIntent);
                            }
                            break;

                        case R.id.layout_wx:
                            //绑定微信
                            Intent bindWxIntent = new Intent(getActivity(), BindWxActivity.class);
                            startActivity(bindWxIntent);
                            break;

                        //查看转账记录
                        case R.id.layout_fee_list:
                            Intent feeListIntent = new Intent(getActivity(), MyFeeListActivity.class);
                            startActivity(feeListIntent);
                            break;

                        //邀请微信好友规则
                        case R.id.layout_recommend_rule:
                            Intent ruleIntent = new Intent(getActivity(), WxRecommendRuleActivity.class);
                            startActivity(ruleIntent);
                            break;

                        case R.id.layout_qrcode:
                            // The request is asynchronous; the dialog appears later, when
                            // ResultHandler delivers message 1 to handleQrcodeResult.
                            fetchWxQrcode();
                            break;

                        //推荐的微信好友
                        case R.id.layout_scan:
                            Intent wxRecommendIntent = new Intent(getActivity(), MyWxRecommendActivity.class);
                            startActivity(wxRecommendIntent);
                            break;

                        //成功推荐的微信
                        case R.id.layout_success_recommend:
                            Intent successIntent = new Intent(getActivity(), MySuccessRecommendActivity.class);
                            startActivity(successIntent);
                            break;

                        //投诉
                        case R.id.layout_complain:
                            Intent complainIntent = new Intent(getActivity(), ComplainActivity.class);
                            startActivity(complainIntent);
                            break;

                        //更换绑定手机
                        case R.id.layout_mobile_change:
                            Intent mobileIntent = new Intent(getActivity(), MobileChangeActivity.class);
                            startActivity(mobileIntent);
                            break;

                        //微信公众号
                        case R.id.layout_wx_account:
                            Intent wxIntent = new Intent(getActivity(), BindWxActivity.class);
                            startActivity(wxIntent);
                            break;

                        //微信订阅号
                        case R.id.layout_wx_subscribe:
                            Intent webIntent = new Intent(getActivity(), WebActivity.class);
                            webIntent.putExtra("url", "https://mp.weixin.qq.com/s/EXAMPLE_ARTICLE_ID");
                            startActivity(webIntent);
                            break;

                        //商务合作
                        case R.id.layout_business:
                            Intent businessIntent = new Intent(getActivity(), BusinessActivity.class);
                            startActivity(businessIntent);
                            break;
                    }
                }
            };
            // Each view registered below must have a matching case in profileListener's switch for
            // its click to do anything.
            LinearLayout layoutProfile = (LinearLayout) rootView.findViewById(R.id.layout_profile);
            layoutProfile.setOnClickListener(profileListener);
            loginLayout = (LinearLayout) rootView.findViewById(R.id.layout_login);
            loginLayout.setOnClickListener(profileListener);
            usernameView = (TextView) rootView.findViewById(R.id.tv_username);
            avatarView = (CircleImageView) rootView.findViewById(R.id.iv_usericon);
            avatarView.setOnClickListener(profileListener);
            LinearLayout layout_fans_num = (LinearLayout) rootView.findViewById(R.id.layout_fans_num);
            layout_fans_num.setOnClickListener(profileListener);
            LinearLayout layout_follow_num = (LinearLayout) rootView.findViewById(R.id.layout_follow_num);
            layout_follow_num.setOnClickListener(profileListener);
            LinearLayout layout_recommend_num = (LinearLayout) rootView.findViewById(R.id.layout_recommend_num);
            layout_recommend_num.setOnClickListener(profileListener);
            fanNumView = (TextView) rootView.findViewById(R.id.fan_num);
            followNumView = (TextView) rootView.findViewById(R.id.follow_num);
            recommendNumView = (TextView) rootView.findViewById(R.id.recommend_num);
            LinearLayout feeLayout = (LinearLayout) rootView.findViewById(R.id.layout_fee);
            feeLayout.setOnClickListener(profileListener);
            LinearLayout digiccyLayout = (LinearLayout) rootView.findViewById(R.id.layout_digiccy);
            digiccyLayout.setOnClickListener(profileListener);
            LinearLayout layout_bank = (LinearLayout) rootView.findViewById(R.id.layout_bank);
            layout_bank.setOnClickListener(profileListener);
            LinearLayout layout_wx = (LinearLayout) rootView.findViewById(R.id.layout_wx);
            layout_wx.setOnClickListener(profileListener);
            LinearLayout layout_fee_list = (LinearLayout) rootView.findViewById(R.id.layout_fee_list);
            layout_fee_list.setOnClickListener(profileListener);
            LinearLayout layout_recommend_rule = (LinearLayout) rootView.findViewById(R.id.layout_recommend_rule);
            layout_recommend_rule.setOnClickListener(profileListener);
            LinearLayout layout_qrcode = (LinearLayout) rootView.findViewById(R.id.layout_qrcode);
            layout_qrcode.setOnClickListener(profileListener);
            LinearLayout layout_scan = (LinearLayout) rootView.findViewById(R.id.layout_scan);
            layout_scan.setOnClickListener(profileListener);
            LinearLayout layout_success_recommend = (LinearLayout) rootView.findViewById(R.id.layout_success_recommend);
            layout_success_recommend.setOnClickListener(profileListener);
            LinearLayout layout_complain = (LinearLayout) rootView.findViewById(R.id.layout_complain);
            layout_complain.setOnClickListener(profileListener);
            LinearLayout layout_mobile_change = (LinearLayout) rootView.findViewById(R.id.layout_mobile_change);
            layout_mobile_change.setOnClickListener(profileListener);
            LinearLayout layout_wx_account = (LinearLayout) rootView.findViewById(R.id.layout_wx_account);
            layout_wx_account.setOnClickListener(profileListener);
            LinearLayout layout_wx_subscribe = (LinearLayout) rootView.findViewById(R.id.layout_wx_subscribe);
            layout_wx_subscribe.setOnClickListener(profileListener);
            LinearLayout layout_business = (LinearLayout) rootView.findViewById(R.id.layout_business);
            layout_business.setOnClickListener(profileListener);

            // These two counters are filled by parseIndexData and reset to "0" by
            // resetLoggedOutViews.
            wxRecommendNumView = (TextView) rootView.findViewById(R.id.wx_recommend_num);
            successRecommendNumView = (TextView) rootView.findViewById(R.id.success_recommend_num);

            //订单
            //全部
            LinearLayout all = (LinearLayout) rootView.findViewById(R.id.all);
            //点击事件
            LoginCheckClickListener orderListener = new LoginCheckClickListener() {
                @Override
                public void click(View v) {
                    Intent intent = new Intent(getActivity(), MyOrderActivity.class);
                    switch (v.getId()) {
                        case R.id.my_interview:
                            intent.putExtra("interview", true);
                            break;
                        case R.id.my_subsidy:
                            intent.putExtra("subsidy", true);
                            break;
                        case R.id.my_remark:
                            intent.putExtra("remark", true);
                            break;
                        case R.id.my_deliver:
                            intent = new Intent(getActivity(), MyDeliverActivity.class);
                            break;
                        case R.id.my_advpay:
                            // Without an advpay order the toast is shown and the method returns
                            // before startActivity.
                            if (hasAdvpayOrder) {
                                intent = new Intent(getActivity(), AdvpayActivity.class);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.no_adv_pay), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;
                        case R.id.my_oo_order:
                            intent = new Intent(getActivity(), MyOOOrderActivity.class);
                            break;
                    }
                    startActivity(intent);
                }
            };
            all.setOnClickListener(orderListener);
            interviewNumView = (TextView) rootView.findViewById(R.id.interview_num);
            RelativeLayout my_interview = (RelativeLayout) rootView.findViewById(R.id.my_interview);
            my_interview.setOnClickListener(orderListener);

            subsidyNumView = (TextView) rootView.findViewById(R.id.subsidy_num);
            RelativeLayout my_subsidy = (RelativeLayout) rootView.findViewById(R.id.my_subsidy);
            my_subsidy.setOnClickListener(orderListener);

            remarkNumView = (TextView) rootView.findViewById(R.id.remark_num);
            RelativeLayout my_remark = (RelativeLayout) rootView.findViewById(R.id.my_remark);
            my_remark.setOnClickListener(orderListener);

            remindNumView = (TextView) rootView.findViewById(R.id.remind_num);

            LinearLayout my_deliver = (LinearLayout) rootView.findViewById(R.id.my_deliver);
            my_deliver.setOnClickListener(orderListener);

            //广告单
            LinearLayout my_advpay = (LinearLayout) rootView.findViewById(R.id.my_advpay);
            my_advpay.setOnClickListener(orderListener);

            RelativeLayout my_oo_order = (RelativeLayout) rootView.findViewById(R.id.my_oo_order);
            my_oo_order.setOnClickListener(orderListener);
            //数字币
            digiccyNumView = (TextView) rootView.findViewById(R.id.digiccy_num);
            //收益
            feeTotalView = (TextView) rootView.findViewById(R.id.fee_total);
            //银行
            bankNumView = (TextView) rootView.findViewById(R.id.bank_num);
            feeNumView = (TextView) rootView.findViewById(R.id.fee_num);
            //绑定微信
            bindWxView = (TextView) rootView.findViewById(R.id.bind_wx);
            // The initial label is set from the stored openid; WX_BIND and WX_UNBIND broadcasts
            // recompute it the same way later.
            String bstr = TextUtils.isEmpty(userPrefs.getWxOpenid()) ? getString(R.string.unbind2) : getString(R.string.has_bind);
            bindWxView.setText(bstr);
            //广告单
            advpayIconView = (ImageView) rootView.findViewById(R.id.iv_advpay);
        }
        // Runs on every onCreateView, including when the cached view is reused, so the displayed
        // state always follows the uid currently stored; the logged-in branch also starts a
        // network fetch each time.
        if (TextUtils.isEmpty(userPrefs.getUid())) {
            showLoggedOut();
        } else {
            showLoggedIn();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the notice dot from userPrefs on every return to this screen.
        updateNoticeDot();
        if (payPending) {
            fetchIndexData();
            // Cleared right after scheduling the fetch, so further resumes do not refetch until
            // another payment event arrives.
            payPending = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A View can have only one parent, so the cached rootView is removed from the old
        // container to allow onCreateView to return it again.
        if (rootView != null) {                                //保存的当前视图需要移掉
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate; after this the receiver no longer touches the
        // cached views.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(actionReceiver);
    }

    private void fetchIndexData() {
        // The int 0 passed with the request is the message code ResultHandler routes to
        // parseIndexData.
        String url = ApiUrls.buildApiUrl("/user/index.php", "");
        RequestManager.getInstance().get(url, 0, resultHandler);
    }

    private void parseIndexData(String result) {
        // The literal "error" marks a failed request; in that case every view and counter keeps
        // its previous value.
        if (!TextUtils.equals("error", result)) {
            try {
                JSONObject obj = new JSONObject(result);
                // getInt throws when ret is absent, which lands in the catch below; the optInt and
                // optBoolean reads that follow default to 0 or false for missing keys.
                int ret = obj.getInt("ret");
                if (ret == 1) {
                    //我的粉丝
                    int fansNum = obj.optInt("fansNum");
                    fanNumView.setText(String.valueOf(fansNum));
                    //我的关注
                    followCount = obj.optInt("followNum");
                    followNumView.setText(String.valueOf(followCount));
                    //我的推荐数量
                    int recommendNum = obj.optInt("recommendNum");
                    recommendNumView.setText(String.valueOf(recommendNum));
                    //待面试
                    interviewCount = obj.optInt("interviewNum");
                    if (interviewCount > 0) {
                        interviewNumView.setText(String.valueOf(interviewCount));
                        interviewNumView.setVisibility(View.VISIBLE);
                    } else {
                        interviewNumView.setVisibility(View.GONE);
                    }
                    //待发补贴
                    int subsidyNum = obj.optInt("subsidyNum");
                    if (subsidyNum > 0) {
                        subsidyNumView.setText(String.valueOf(subsidyNum));
                        subsidyNumView.setVisibility(View.VISIBLE);
                    } else {
                        subsidyNumView.setVisibility(View.GONE);
                    }

                    //评价
                    remarkCount = obj.optInt("remarkNum");
                    if (remarkCount > 0) {
                        remarkNumView.setText(String.valueOf(remarkCount));
                        remarkNumView.setVisibility(View.VISIBLE);
                    } else {
                        remarkNumView.setVisibility(View.GONE);
                    }
                    //提醒
                    remindCount = obj.optInt("remindNum");
                    if (remindCount > 0) {
                        remindNumView.setText(String.valueOf(remindCount));
                        remindNumView.setVisibility(View.VISIBLE);
                    } else {
                        remindNumView.setVisibility(View.GONE);
                    }
                    hasIdcard = obj.optBoolean("hasIdcard", false);
                    //是否有广告单
                    hasAdvpayOrder = obj.optBoolean("hasAdvpayOrder", false);
                    if (hasAdvpayOrder) {
                        advpayIconView.setImageResource(R.drawable.advpay);
                    } else {
                        advpayIconView.setImageResource(R.drawable.advpay_unable);
                    }
                    // 用户Info
                    String userStr = obj.optString("userInfo");
                    // The nested userInfo JSON is deserialized into the User that the digiccy
                    // shortcut and the preference copy below both read.
                    user = new Gson().fromJson(userStr, User.class);
                    //数字币
                    String money = new StringBuilder()
                            .append(getString(R.string.sign_yuan))
                            .append(TextUtils.isEmpty(user.getMoney()) ? "0" : user.getMoney()).toString();
                    // Shows the user's money prefixed with the sign_yuan string, using "0" when
                    // the field is empty.
                    digiccyNumView.setText(money);
                    //收益合计
                    double feeTotal = obj.optDouble("feeTotal", 0);
                    // feeTotal defaults to 0 when missing and is formatted by
                    // CommonUtils.formatDecimal after the sign_yuan prefix.
                    String receiveText = getString(R.string.sign_yuan) + CommonUtils.formatDecimal(feeTotal);
                    feeTotalView.setText(receiveText);
                    //收益数量
                    int feeNum = obj.optInt("feeNum");
                    if (feeNum > 0) {
                        feeNumView.setText(String.valueOf(feeNum));
                        feeNumView.setVisibility(View.VISIBLE);
                    } else {
                        feeNumView.setVisibility(View.GONE);
                    }
                    //我的银行
                    bankCount = obj.optInt("bankNum", 0);
                    bankNumView.setText(String.valueOf(bankCount));
                    //成功推荐数量
                    successRecommendNumView.setText(String.valueOf(recommendNum));
                    //邀请微信好友数量
                    int wxRecommendNum = obj.optInt("wxRecommendNum");
                    wxRecommendNumView.setText(String.valueOf(wxRecommendNum));
                    // 保存数据
                    String icon = user.getIcon();
                    String iconurl = user.getIconurl();
                    String iconurl2 = user.getIconurl2();
                    // Copies profile fields into userPrefs so showHeaderLoggedIn, refreshUserInfo
                    // and other screens read current values; the header views themselves are not
                    // redrawn here.
                    userPrefs.setIcon(icon);
                    userPrefs.setIconurl(iconurl);
                    userPrefs.setIconurl2(iconurl2);
                    String nick = user.getNick();
                    userPrefs.setNick(nick);
                    String name = user.getName();
                    userPrefs.setName(name);
                    String birthday = user.getBirthday();
                    userPrefs.setBirthday(birthday);
                    String gender = user.getGender();
                    String genderstr = user.getGenderstr();
                    userPrefs.setGender(gender);
                    userPrefs.setGenderstr(genderstr);
                    String ctime = user.getCtime();
                    userPrefs.setCtime(ctime);
                }
            } catch (Exception e) {
                // Any exception here is only printed; views already updated before the failure
                // keep their new values, and the rest keep their old ones.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取微信二维码
     */
    private void fetchWxQrcode() {
        String url = ApiUrls.buildApiUrl("/user/wx_qrcode.php", "");
        // The int 1 passed with the request routes the response to handleQrcodeResult through
        // ResultHandler.
        RequestManager.getInstance().get(url, 1, resultHandler);
    }

    /**
     * 处理二维码获取结果
     *
     * @param result json字符串
     */
    private void handleQrcodeResult(String result) {
        // The response can arrive after the fragment has left its activity; with no activity there
        // is nothing to show a toast or dialog on.
        if (getActivity() == null) {
            return;
        }
        // Both the "error" string and a ret other than 1 produce the same failure toast; a JSON
        // parse error only prints its stack trace.
        if (TextUtils.equals("error", result)) {
            Toast.makeText(getActivity(), "获取二维码失败！", Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optInt("ret") == 1) {
                    String qrcodeUrl = jsonObject.optString("qrcode_url");
                    showQrcodeDialog(qrcodeUrl);
                } else {
                    Toast.makeText(getActivity(), "获取二维码失败！", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示二维码弹出窗
     */
    private void showQrcodeDialog(String imgUrl) {
        // The caller returns early when the fragment is no longer attached to an activity.
        QrCodeDialog2 popWindow = new QrCodeDialog2(Objects.requireNonNull(getActivity()), imgUrl);
        popWindow.show();
    }

    /**
     * 刷新显示数据
     */
    public void showLoggedIn() {
        // The header is drawn at once from values already in userPrefs, while the counters update
        // later when the index response arrives.
        showHeaderLoggedIn();
        fetchIndexData();
    }

    /**
     * 重置数据，退出登录时调用
     */
    public void showLoggedOut() {
        // Only views are reset; the cached counter fields keep their values until the next
        // successful parseIndexData.
        resetLoggedOutViews();
    }

    /**
     * 刷新用户信息
     */
    public void refreshUserInfo() {
        // Unlike showHeaderLoggedIn, this always makes the username visible, even when the stored
        // nick is empty.
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        String icon = userPrefs.getIconurl();
        avatarView.setImageUrl(icon, imageLoader);
        String username = userPrefs.getNick();
        usernameView.setText(username);
        usernameView.setVisibility(View.VISIBLE);
    }

    /**
     * 更新消息提醒
     */
    private void updateNoticeDot() {
        // The dot is looked up in rootView on each call instead of being cached in a field.
        int unreadNotice = userPrefs.getTotalNoticeNum();
        View noticeDot = rootView.findViewById(R.id.notice_dot);
        // Nothing changes while the fragment is not visible, so onResume calls this again when the
        // screen returns; INVISIBLE keeps the dot's space in the layout.
        if (isVisible() && noticeDot != null) {
            if (unreadNotice > 0) {
                noticeDot.setVisibility(View.VISIBLE);
            } else {
                noticeDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 显示用户信息
     */
    private void showHeaderLoggedIn() {
        // Loads the avatar from the stored icon URL through the image loader's shared instance.
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

        CircleImageView ivProfile = (CircleImageView) rootView.findViewById(R.id.iv_usericon);
        String icon = userPrefs.getIconurl();
        ivProfile.setImageUrl(icon, imageLoader);

        // Hides the login prompt that resetLoggedOutViews shows.
        loginLayout.setVisibility(View.GONE);
        String username = userPrefs.getNick();
        usernameView.setText(username);
        // INVISIBLE rather than GONE keeps the header layout from shifting when the nick is empty.
        if (TextUtils.isEmpty(username)) {
            usernameView.setVisibility(View.INVISIBLE);
        } else {
            usernameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 登出,重置数据
     */
    private void resetLoggedOutViews() {
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

        CircleImageView ivProfile = (CircleImageView) rootView.findViewById(R.id.iv_usericon);
        // The default and error images are set before the URL is cleared, so the avatar falls back
        // to user_default.
        ivProfile.setDefaultImageResId(R.drawable.user_default);
        ivProfile.setErrorImageResId(R.drawable.user_default);
        ivProfile.setImageUrl("", imageLoader);

        // The login prompt becomes visible, and its click goes to LoginActivity through
        // profileListener.
        loginLayout.setVisibility(View.VISIBLE);

        // All five order and fee badges are hidden, and the text counters below are set to zero
        // values.
        remindNumView.setVisibility(View.GONE);
        remarkNumView.setVisibility(View.GONE);
        interviewNumView.setVisibility(View.GONE);
        subsidyNumView.setVisibility(View.GONE);
        feeNumView.setVisibility(View.GONE);
        feeTotalView.setText(getString(R.string.sign_zero));
        digiccyNumView.setText(getString(R.string.sign_zero));
        bankNumView.setText("0");
        bindWxView.setText(getString(R.string.unbind2));
        wxRecommendNumView.setText("0");
        successRecommendNumView.setText("0");
        // The advpay icon is set to the enabled drawable here; the disabled one is applied only by
        // parseIndexData.
        advpayIconView.setImageResource(R.drawable.advpay);
    }

    /**
     * 自定义Handler
     */
    private static class ResultHandler extends Handler {

        /**
         * A weak reference lets the fragment be garbage-collected while a request is still
         * pending; results arriving after that are dropped.
         */
        final WeakReference<MyFragment> activityRef;

        public ResultHandler(MyFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns when the fragment has already been collected, so late responses do nothing.
            if ((activityRef.get() == null)) {
                return;
            }
            // msg.what is the int passed to RequestManager.get: 0 for index data and 1 for the QR
            // code; any other code is ignored.
            switch (msg.what) {
                //首页数据
                case 0:
                    String result = (String) msg.obj;
                    activityRef.get().parseIndexData(result);
                    break;
                //二维码数据
                case 1:
                    String qrcodeResult = (String) msg.obj;
                    activityRef.get().handleQrcodeResult(qrcodeResult);
                    break;
            }
        }
    }
}
