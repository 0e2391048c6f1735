/*
 * Collects a friend's name and mobile number, checks them locally, and posts them as a
 * recommendation request. A click on the recommend view runs the checks and calls recommend, which
 * queues a POST tagged with what 0 and this dialog's handler. MyHandler sends a what-0 message
 * back to recommendComplete with the response text. recommendComplete shows a toast for the
 * outcome, sends a local RECOMMEND broadcast on success, and dismisses the dialog once a JSON
 * reply has been parsed. setName and setMobile fill in the two fields after construction.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.StrUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class RecommendDialog extends Dialog {

    /**
     * Created with the dialog and passed to each request so replies come back on this handler,
     * which holds the dialog only weakly.
     */
    private MyHandler mHandler = new MyHandler(this);

    private EditText mEtName, mEtMobile;

    public RecommendDialog(Context context) {
        super(context);
        setCustomDialog();
    }

    private void setCustomDialog() {
        // Inflated without a parent; its root view becomes the dialog content at the end of this
        // method.
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_recommend, null);
        mEtName = (EditText) mView.findViewById(R.id.friend_name);
        mEtMobile = (EditText) mView.findViewById(R.id.friend_mobile);
        TextView tvRecommend = (TextView) mView.findViewById(R.id.recommend);
        tvRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sender's own number is read from the "user" preferences so a user cannot
                // recommend themselves.
                SharePreferenceUtil util = SharePreferenceUtil.getInstance(getContext(), "user");
                // Checks run in order and stop at the first failure with a toast: empty name,
                // empty mobile, mobile rejected by StrUtil.isMobile, then mobile equal to the
                // stored own number; the request is sent only when all of them pass.
                if (TextUtils.isEmpty(mEtName.getText().toString())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.input_friend_name), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mEtMobile.getText().toString())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.input_friend_mobile), Toast.LENGTH_SHORT).show();
                } else if (!StrUtil.isMobile(mEtMobile.getText().toString())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.input_real_mobile), Toast.LENGTH_SHORT).show();
                } else if (mEtMobile.getText().toString().equals(util.getMobile())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.recommend_not_self), Toast.LENGTH_SHORT).show();
                } else {
                    recommend(mEtName.getText().toString(), mEtMobile.getText().toString());
                }
            }
        });

        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(mView);
    }

    public void setName(String name) {
        mEtName.setText(name);
        // Places the cursor after the text; name must be non-null because its length is read.
        mEtName.setSelection(name.length());
    }

    public void setMobile(String mobile) {
        mEtMobile.setText(mobile);
        mEtMobile.setSelection(mobile.length());
    }

    private void recommend(String name, String mobile) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("mobile", mobile);
        // Tag 0 must match the only case MyHandler dispatches; a different tag would leave the
        // reply unhandled.
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.RECOMMEND, ""), 0, mHandler, map);
    }

    private void recommendComplete(String jsonData) {
        // The literal "error" is treated as a failed request: a failure toast shows and the dialog
        // stays open.
        if (jsonData.equals("error")) {
            Toast.makeText(getContext(), getContext().getString(R.string.recommend_fail), Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject object = new JSONObject(jsonData);
                // optInt yields 0 when ret is missing, so a reply without ret takes the failure
                // branch.
                int ret = object.optInt("ret");
                if (ret == 1) {
                    Toast.makeText(getContext(), getContext().getString(R.string.recommend_success), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent();
                    intent.setAction("RECOMMEND");
                    // optString yields an empty string if the reply has no mobile, so receivers
                    // may get "".
                    intent.putExtra("mobile", object.optString("mobile"));
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    String reason = object.optString("reason");
                    // The reason text is first mapped to a code and the code then to a message; an
                    // unknown reason keeps -1, so no toast shows but the dialog still closes.
                    int type = -1;
                    switch (reason) {
                        case "name empty":
                            type = 2;
                            break;
                        case "has recommended":
                            type = 1;
                            break;
                        case "other recommended":
                            type = 0;
                            break;
                        case "not self":
                            type = 4;
                            break;
                        case "mobile error":
                            type = 3;
                            break;
                    }
                    switch (type) {
                        case 0:
                            Toast.makeText(getContext(), getContext().getString(R.string.other_recommended), Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            Toast.makeText(getContext(), getContext().getString(R.string.has_recommended), Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(getContext(), getContext().getString(R.string.input_friend_name), Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(getContext(), getContext().getString(R.string.input_real_mobile), Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(getContext(), getContext().getString(R.string.recommend_not_self), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                // Reached after both a success and a server-reported failure; a JSON parse error
                // skips it and leaves the dialog open.
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class MyHandler extends Handler {

        /**
         * Weak so a pending request does not keep a closed dialog alive; replies that arrive after
         * the dialog is collected are dropped.
         */
        private final WeakReference<RecommendDialog> mDialog;

        public MyHandler(RecommendDialog dialog) {
            mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mDialog.get() != null) {
                switch (msg.what) {
                    case 0:
                        mDialog.get().recommendComplete((String) msg.obj);
                        break;
                }
            }
        }

    }
}
