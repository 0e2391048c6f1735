/*
 * Loads one job posting by its ooid, fills the detail views, and runs the sign-up and cancel steps
 * for it. loadDetail fills oo, stores and users. For a posting without an order, the deliver
 * button fetches worker info, then a store is picked and confirmed and the form is posted. For a
 * posting whose order is in state 1, the button sends a confirmed delete request instead. Each
 * successful add or cancel updates oo, redraws the button and sends a local broadcast that
 * OOActivity uses to patch its list, and a LOGIN broadcast reloads the detail.
 */
package com.vallelin.work.activity.oo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.user.ResumeInfoActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.SelectDialog;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.OO;
import com.vallelin.work.model.OODetailRet;
import com.vallelin.work.model.Store;
import com.vallelin.work.model.User;
import com.vallelin.work.model.Worker;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows one job posting and drives the sign-up and cancel flow. Every request goes through
 * handler with a code that selects the result method: 0 detail, 1 pre-order info, 2 order add, 3
 * order delete.
 */
public class OODetailActivity extends BaseActivity {

    /**
     * Id sent with every request. It comes from the OO passed in the intent, or from an ooid extra
     * when no OO is passed.
     */
    private String ooid;

    /**
     * Null until the intent supplies a posting or the detail response arrives; the click handlers
     * return early while it is null.
     */
    private OO oo;
    /**
     * Replaced by each detail response. The store picker lists these in order, so a picked
     * position indexes straight back into this list.
     */
    private List<Store> stores = new ArrayList<>();
    private List<User> users = new ArrayList<>();
    /**
     * Set from the pre-order info response and kept when a later info response lacks workerInfo.
     * Its name and mobile go into the order form.
     */
    private Worker worker;

    /**
     * Holds this activity only weakly; onDestroy clears that reference so late responses are
     * dropped.
     */
    private DetailHandler handler = new DetailHandler(this);

    private SharePopup shareDialog;

    private LinearLayout regionLayout;
    private LinearLayout userContainer;
    private LinearLayout userList;


    private TextView companyView;
    private TextView priceView;
    private TextView soleView;
    private TextView deliverView;
    private TextView dutyView;
    private TextView gatherTimeView;
    private TextView workTimeView;
    private TextView timeView;
    private TextView introView;

    private UploadProgressDialog uploadDialog;


    /**
     * Fetches the detail again whenever a LOGIN broadcast arrives while this screen exists.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "LOGIN":
                    loadDetail();

                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oo_detail);

        // With a passed-in OO, initViews binds it at once, and loadDetail below then replaces it
        // with the server's copy.
        if (getIntent().hasExtra("oo")) {
            oo = (OO) getIntent().getSerializableExtra("oo");
            ooid = oo.getOoid();
        } else {
            ooid = getIntent().getStringExtra("ooid");
        }

        initViews();
        loadDetail();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN");
        localBroadcastManager.registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After this, DetailHandler drops any response still in flight, so no result method
        // touches the destroyed views.
        handler.activityRef.clear();
        // Dismissed here so no progress dialog outlives the activity.
        hideUploadDialog();

        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    private void initViews() {
        companyView = (TextView) findViewById(R.id.company);
        priceView = (TextView) findViewById(R.id.price);
        soleView = (TextView) findViewById(R.id.sole);
        deliverView = (TextView) findViewById(R.id.deliver);
        dutyView = (TextView) findViewById(R.id.duty);
        gatherTimeView = (TextView) findViewById(R.id.gathertime);
        workTimeView = (TextView) findViewById(R.id.worktime);
        timeView = (TextView) findViewById(R.id.time);
        introView = (TextView) findViewById(R.id.intro);
        regionLayout = (LinearLayout) findViewById(R.id.layout_region);
        userContainer = (LinearLayout) findViewById(R.id.user_container);
        userList = (LinearLayout) findViewById(R.id.user_list);

        // An existing order (orderid > 0) sends the tap down the cancel path; otherwise the tap
        // starts sign-up.
        deliverView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (oo == null) {
                    return;
                }

                if (oo.getOrderid() > 0) {
                    onDeliverClicked(oo.getOrderid(), oo.getOostate(), oo.getOostatestr());
                } else {
                    requestOrderAdd();
                }
            }
        });

        ((IconTextView) findViewById(R.id.tv_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (oo == null) {
                    return;
                }

                String webOOUrl = ApiUrls.webHost();
                String shareImage = ApiUrls.staticHost() + "/imgxcx/oo_share.jpg";
                String miniPath = "/pages/oo/detail/detail?ooid=" + ooid;
                String miniImage = ApiUrls.staticHost() + "/imgxcx/oo_share.jpg";

                String webOOTitle = oo.getCompany() + getString(R.string.one_one) + " " + oo.getPrice();
                String webOOIntro = oo.getIntro();

                if (shareDialog == null) {
                    shareDialog = new SharePopup(OODetailActivity.this, findViewById(R.id.tv_share),
                            webOOUrl, webOOTitle, webOOIntro, shareImage, miniImage, miniPath);
                }

                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });

        ((LinearLayout) findViewById(R.id.user_wrapper)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full participant list opens only when the summary holds at least one user.
                if (oo == null || users.size() == 0) {
                    return;
                }

                Intent intent = new Intent(OODetailActivity.this, UserListActivity.class);
                intent.putExtra("ooid", ooid);
                startActivity(intent);
            }
        });

        // True only when the intent carried an OO; otherwise binding waits for the detail
        // response.
        if (oo != null) {
            bindDetail();
        }
    }

    private void loadDetail() {
        String params = "ooid=" + ooid;
        // Called on create and again after each LOGIN broadcast.
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/oo/info.php", params), 0, handler);
    }

    /**
     * "error" is the failure marker in the response string. On ret 1, the whole response is parsed
     * only when ooInfo is present and non-empty; otherwise showDelete() runs. Any other ret is
     * ignored, and parse failures are only logged.
     */
    private void handleDetailResult(String response) {
        if (TextUtils.equals("error", response)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int retCode = jsonObject.optInt("ret");
            if (retCode == 1) {
                if (jsonObject.has("ooInfo") && !TextUtils.isEmpty(jsonObject.optString("ooInfo"))) {
                    // The whole response is parsed, not just ooInfo, because the store and user
                    // lists sit beside it. All three fields are replaced before binding.
                    OODetailRet detailRet = new Gson().fromJson(response, OODetailRet.class);
                    oo = detailRet.getOoInfo();
                    stores = detailRet.getStoreList();
                    users = detailRet.getUserList();
                    bindDetail();
                } else {
                    showDelete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requires oo to be non-null and the views from initViews to be looked up. It can run twice
     * (intent data, then server data), so every view is fully reset each time.
     */
    private void bindDetail() {
        companyView.setText(oo.getCompany());
        priceView.setText(oo.getPrice());

        showRegions();

        // sole
        if (oo.getSole() != 0) {
            soleView.setVisibility(View.VISIBLE);
        } else {
            soleView.setVisibility(View.GONE);
        }

        dutyView.setText(oo.getTypestr());

        updateDeliverButton();

        // gather time
        if (!TextUtils.isEmpty(oo.getGathertime())) {
            // The string resource holds a {gather} token that is swapped for the time text. When
            // the time is empty, the view is cleared and hidden so text from an earlier bind does
            // not linger.
            String str = getString(R.string.oo_gather_time).replace("{gather}", oo.getGathertime());
            gatherTimeView.setText(str);
            gatherTimeView.setVisibility(View.VISIBLE);
        } else {
            gatherTimeView.setText("");
            gatherTimeView.setVisibility(View.GONE);
        }

        // work time
        if (!TextUtils.isEmpty(oo.getWorktime())) {
            // Same pattern as the gather time, with a {work} token.
            String str = getString(R.string.oo_work_time).replace("{work}", oo.getWorktime());
            workTimeView.setText(str);
            workTimeView.setVisibility(View.VISIBLE);
        } else {
            workTimeView.setText("");
            workTimeView.setVisibility(View.GONE);
        }

        timeView.setText(oo.getCtime());
        introView.setText(oo.getIntro());
        if (users.size() == 0) {
            userContainer.setVisibility(View.GONE);
        } else {
            userContainer.setVisibility(View.VISIBLE);
        }

        // showUserIcons only appends, so the old avatars are removed first to avoid duplicates on
        // a second bind.
        userList.removeAllViews();
        showUserIcons();
    }

    /**
     * Reflects oo's order state. With an order, the button shows the server's state text on gray;
     * with orderid 0 or -1, it shows the default sign-up label. Called by bindDetail and after
     * each add or cancel result.
     */
    private void updateDeliverButton() {
        if (oo.getOrderid() > 0) {
            deliverView.setText(oo.getOostatestr());
            deliverView.setBackgroundResource(R.color.gray_ccc);
            deliverView.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            deliverView.setText(getString(R.string.deliver));
            deliverView.setBackgroundResource(R.drawable.selector_button_main_rect);
            deliverView.setTextColor(ContextCompat.getColor(this, R.color.main2));
        }
    }

    @SuppressLint("InflateParams")
    private void showRegions() {
        // Cleared first because bindDetail can run more than once.
        regionLayout.removeAllViews();

        List<String> regionList = oo.getRegionList();

        if (regionList.size() > 0) {
            regionLayout.setVisibility(View.VISIBLE);

            // 3 dp is converted to pixels once and used as the left gap before each tag.
            int margin = DensityUtil.dp2px(this, 3.0F);
            for (String region : regionList) {
                // Inflated with no parent, which is why InflateParams is suppressed; the layout
                // params are set by hand just below.
                View itemView = LayoutInflater.from(this).inflate(R.layout.item_mark, null);
                TextView tvMark = (TextView) itemView.findViewById(R.id.mark);
                tvMark.setText(region);
                tvMark.setGravity(Gravity.CENTER);
                tvMark.setBackgroundResource(R.drawable.shape_main_little);
                LinearLayout.LayoutParams parm =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parm.leftMargin = margin;
                tvMark.setLayoutParams(parm);

                regionLayout.addView(itemView);
            }
        } else {
            regionLayout.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    private void showUserIcons() {
        // At most 8 avatars are shown. Example: 12 users give 8 icons, and the rest are reachable
        // through UserListActivity.
        int size = Math.min(users.size(), 8);

        for (int i = 0; i < size; i++) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_icon2, null);
            CircleImageView userImage = (CircleImageView) itemView.findViewById(R.id.icon);

            userImage.setDefaultImageResId(R.drawable.user_default);
            userImage.setErrorImageResId(R.drawable.user_default);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            userImage.setImageUrl(users.get(i).getIconurl(), imageLoader);
            itemView.setTag(users.get(i).getUid());

            // The listener gets its own final copy of the uid, since the loop index cannot be
            // captured by the inner class.
            final String uid = users.get(i).getUid();
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OODetailActivity.this, ProfileActivity.class);
                    intent.putExtra("uid", uid);
                    startActivity(intent);
                }
            });

            userList.addView(itemView);
        }
    }

    private void showUploadDialog() {
        // Built once and reused until hideUploadDialog discards it. Outside touches do not close
        // it, so it stays up until the order response arrives.
        if (uploadDialog == null) {
            uploadDialog = new UploadProgressDialog(this, getString(R.string.uploading2), R.drawable.upload_anim, R.style.dialog);
            uploadDialog.setCanceledOnTouchOutside(false);
        }

        uploadDialog.show();
    }

    private void hideUploadDialog() {
        if (uploadDialog != null) {
            uploadDialog.dismiss();
            // Set to null so the next show builds a fresh dialog.
            uploadDialog = null;
        }
    }

    /**
     * Shown when the worker's info lacks a name or an id card. Confirming opens ResumeInfoActivity
     * with the current worker, which may be null.
     */
    private void showDeliverInfoDialog() {
        String hint = getString(R.string.deliver_info);
        String okeBtn = getString(R.string.known);
        HintDialog dialog = new HintDialog(this, hint, okeBtn);
        dialog.setListener(new HintDialog.HintListener() {
            @Override
            public void onEnsure() {
                Intent intent = new Intent(OODetailActivity.this, ResumeInfoActivity.class);
                intent.putExtra("workerInfo", worker);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Sign-up starts by fetching the worker's info (code 1), not by placing the order.
     * handleOrderAddInfoResult then decides which step comes next.
     */
    private void requestOrderAdd() {
        String params = "ooid=" + ooid;
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/oo/order_add_info.php", params), 1, handler);
    }

    private void handleOrderAddInfoResult(String response) {
        if (TextUtils.equals(response, "error")) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int retCode = jsonObject.optInt("ret");
            if (retCode == 1) {
                // Parsed only when present; without it, the earlier worker, possibly null, is
                // kept.
                if (jsonObject.has("workerInfo")) {
                    worker = new Gson().fromJson(jsonObject.optString("workerInfo"), Worker.class);
                }

                // Both an id card and a name are needed before an order can be placed, so
                // incomplete info goes to the resume prompt instead of the store picker.
                if (worker == null || TextUtils.isEmpty(worker.getIdcard()) || TextUtils.isEmpty(worker.getName())) {
                    showDeliverInfoDialog();
                } else {
                    showStorePicker();
                }
            } else {
                // Any ret other than 1 shows the server's msg, if one was sent.
                String msg = jsonObject.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStorePicker() {
        // Names are added in the same order as stores, so the dialog position maps straight back.
        // Example: picking the third name uses stores.get(2).
        List<String> stringList = new ArrayList<>();
        for (Store store : stores) {
            stringList.add(store.getName());
        }

        SelectDialog dialog = new SelectDialog(this);
        String[] storeArray = stringList.toArray(new String[]{});
        dialog.setTitleText(getString(R.string.select_store));
        dialog.setItems(storeArray);
        dialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, String result) {
                String storeid = stores.get(position).getStoreid();
                confirmOrderAdd(storeid);
            }
        });
        dialog.show();
    }

    private void confirmOrderAdd(final String storeid) {
        // The {company} token in the confirm text is replaced with the posting's company name.
        String confirmStr = getString(R.string.confirm_oo_order_add).replace("{company}", oo.getCompany());
        ConfirmDialog confirmDialog = new ConfirmDialog(this, confirmStr);
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                submitOrderAdd(storeid);
            }
        });
        confirmDialog.show();
    }

    private void submitOrderAdd(String storeid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ooid", ooid);
        // worker is non-null here, because this point is only reached through the store picker,
        // which requires complete worker info.
        params.put("name", worker.getName());
        params.put("mobile", worker.getMobile());
        params.put("storeid", storeid);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/oo/order_add.php", ""), 2, handler, params);
        // Shown after the post is queued; onOrderAddResult hides it.
        showUploadDialog();
    }

    private void onOrderAddResult(String response) {
        // Hidden before any check, so the dialog also closes on an error response or a parse
        // failure.
        hideUploadDialog();

        if (response.equals("error")) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Only ret 1 counts as success. A missing ret defaults to 0 and is ignored without a
            // message.
            int retCode = jsonObject.optInt("ret", 0);
            if (retCode == 1) {
                int orderid = jsonObject.optInt("orderid");
                int oostate = jsonObject.optInt("oostate");
                String oostatestr = jsonObject.optString("oostatestr");

                // The local copy takes the new order fields, so the button updates without a
                // reload.
                oo.setOrderid(orderid);
                oo.setOostate(oostate);
                oo.setOostatestr(oostatestr);
                updateDeliverButton();

                // OOActivity's receiver patches its row in place only with the "state" key and
                // positive orderid and state values; otherwise it refreshes the whole list.
                Intent intent = new Intent();
                intent.setAction("OO_ORDER_ADD");
                intent.putExtra("ooid", ooid);
                intent.putExtra("orderid", orderid);
                intent.putExtra("state", oostate);
                intent.putExtra("oostatestr", oostatestr);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                Toast.makeText(this, getString(R.string.oo_order_add_complete), Toast.LENGTH_SHORT).show();
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeliverClicked(final int orderid, int orderState, String orderStateStr) {
        // Only state 1 can be cancelled; for any other state, a toast shows the current state
        // text.
        if (orderState == 1) {
            confirmOrderDel(orderid);
        } else {
            Toast.makeText(this, "当前状态为“" + orderStateStr + "”，不能取消报名！", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmOrderDel(final int orderid) {
        String confirmStr = getString(R.string.confirm_oo_order_del);
        ConfirmDialog confirmDialog = new ConfirmDialog(this, confirmStr);
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                submitOrderDel(orderid);
            }
        });
        confirmDialog.show();
    }

    private void submitOrderDel(int orderid) {
        // The cancel is sent as a GET that carries only the order id.
        String params = "orderid=" + orderid;
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/oo/order_del.php", params), 3, handler);
    }

    private void onOrderDelResult(String response) {
        if (TextUtils.equals(response, "error")) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int retCode = jsonObject.optInt("ret");
            if (retCode == 1) {
                // These are the same -1, -1 and empty-string values OOActivity uses for a posting
                // with no order, and they make updateDeliverButton show the default label.
                oo.setOrderid(-1);
                oo.setOostate(-1);
                oo.setOostatestr("");
                updateDeliverButton();

                Intent intent = new Intent();
                intent.setAction("OO_ORDER_DEL");
                // The orderid comes from the response, not from the request. OOActivity refreshes
                // its whole list when this value is zero or missing.
                intent.putExtra("orderid", jsonObject.optInt("orderid"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Toast.makeText(this, getString(R.string.oo_order_del_complete), Toast.LENGTH_SHORT).show();
            } else {
                String msg = jsonObject.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * in memory.
     */
    private static class DetailHandler extends Handler {
        private final WeakReference<OODetailActivity> activityRef;

        public DetailHandler(OODetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }

            // msg.obj carries the response text; codes other than 0 to 3 are ignored.
            switch (msg.what) {
                case 0:
                    activityRef.get().handleDetailResult((String) msg.obj);
                    break;

                case 1:
                    activityRef.get().handleOrderAddInfoResult((String) msg.obj);
                    break;

                case 2:
                    activityRef.get().onOrderAddResult((String) msg.obj);
                    break;

                case 3:
                    activityRef.get().onOrderDelResult((String) msg.obj);
                    break;
            }
        }
    }
}
