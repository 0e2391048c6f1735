/*
 * Shows suggested users as RecyclerView rows and lets the viewer send each one a friend request.
 * Binding fills the avatar, nickname, gender tag, age, online state and hometown from the User
 * record. It sets the add button from mRequested, the uids already requested through this adapter.
 * A click posts the request through ActivityApiRequest with mHandler as the reply target, records
 * the uid, restyles the button at once and sends a local SUGGEST_CLICK broadcast.
 */
package com.vallelin.work.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.StrUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SuggestAdapter extends RecyclerView.Adapter<SuggestAdapter.ViewHolder> {
    private ArrayList<User> mSuggestList;
    private Context mContext;
    /**
     * Passed to ActivityApiRequest along with each friend request.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Uids requested through this adapter instance. The set is a field, so it resets when the
     * adapter is recreated.
     */
    private HashSet<String> mRequested = new HashSet<>();

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView name;
        public LinearLayout tag;
        public IconTextView gender;
        public TextView age;
        public IconTextView online;
        public TextView time;
        public LinearLayout bottom;
        public TextView hometown;
        public TextView add;

        public ViewHolder(View v) {
            super(v);
            icon = (CircleImageView)v.findViewById(R.id.user_icon);
            name = (TextView)v.findViewById(R.id.name);
            tag = (LinearLayout)v.findViewById(R.id.tag);
            gender = (IconTextView)v.findViewById(R.id.gender);
            age = (TextView)v.findViewById(R.id.age);
            online = (IconTextView)v.findViewById(R.id.online);
            time = (TextView)v.findViewById(R.id.time);
            bottom = (LinearLayout)v.findViewById(R.id.bottom);
            hometown = (TextView)v.findViewById(R.id.hometown);
            add = (TextView)v.findViewById(R.id.add_friend);
        }
    }

    /**
     * The class is static and holds the adapter through a weak reference, so queued messages do
     * not keep the adapter, and through it the context, from being collected.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SuggestAdapter> mAdapter;

        public MyHandler(SuggestAdapter adapter) {
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg){
            if (mAdapter.get() != null) {
                int rspId = msg.what;
            }
        }
    }

    public SuggestAdapter(Context context, ArrayList<User> userArrayList) {
        mContext = context;
        mSuggestList = userArrayList;
    }

    @Override
    public SuggestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggest, parent, false);
        SuggestAdapter.ViewHolder holder = new SuggestAdapter.ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final SuggestAdapter.ViewHolder holder, int position) {
        final User user = mSuggestList.get(position);
        ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();
        // The default and error avatar are the same drawable. An icon value of "0" still passes an
        // empty URL so a recycled holder drops its previous user's avatar.
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        if (! user.getIcon().equals("0")) {
            holder.icon.setImageUrl(user.getIconurl(), mImageLoader);
        } else {
            holder.icon.setImageUrl("", mImageLoader);
        }
        holder.name.setText(user.getNick());
        // Gender "1" gets the male glyph on a blue tag; every other value, including an empty one,
        // gets the female glyph on red.
        if (user.getGender().equals("1")) {
            holder.gender.setText(R.string.ico_man);
            holder.tag.setBackgroundResource(R.drawable.bg_text_blue);
        } else {
            holder.gender.setText(R.string.ico_woman);
            holder.tag.setBackgroundResource(R.drawable.bg_text_red);
        }
        holder.age.setText(user.getAge());
        // The age text must parse as an integer. An age of 0 or less hides the label, while the
        // tag still shows the gender.
        if (Integer.parseInt(user.getAge()) > 0) {
            holder.age.setVisibility(View.VISIBLE);
        } else {
            holder.age.setVisibility(View.GONE);
        }

        // Each branch sets glyph, color and label together, so a recycled row never mixes online
        // and away styling.
        if (user.isOnline()) {
            holder.online.setText(R.string.ico_all);
            holder.online.setTextColor(ContextCompat.getColor(mContext, R.color.green));
            holder.time.setText(mContext.getString(R.string.online));
        } else {
            holder.online.setText(R.string.ico_leave);
            holder.online.setTextColor(ContextCompat.getColor(mContext, R.color.blue_light));
            holder.time.setText(mContext.getString(R.string.leave));
        }
        String hometown = StrUtil.getPlaceStr(user.getHometownstr(), "");
        holder.hometown.setText(hometown);
        // When the place string comes back empty, the whole bottom row is hidden so no blank line
        // is left.
        if (TextUtils.isEmpty(hometown)) {
            holder.bottom.setVisibility(View.GONE);
        } else {
            holder.bottom.setVisibility(View.VISIBLE);
        }
        // The state comes from mRequested, not from the view. A recycled holder is therefore reset
        // both ways: requested users get a disabled gray button, and others get an enabled one.
        if (mRequested.contains(user.getUid())) {
            holder.add.setText(mContext.getString(R.string.has_request));
            holder.add.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
            holder.add.setBackgroundResource(R.drawable.border_gray_layer_circle);
            holder.add.setEnabled(false);
        } else {
            holder.add.setText(mContext.getString(R.string.acc_add_friend));
            holder.add.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            holder.add.setBackgroundResource(R.drawable.selector_button_main_circle);
            holder.add.setEnabled(true);
        }
        // The listener is set on every bind, so it always captures the user at the position being
        // bound.
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sender uid is read from the "user" preferences when the button is clicked,
                // not when the row is bound.
                String uid = SharePreferenceUtil.getInstance(mContext, "user").getUid();
                TextView text = (TextView) v;
                requestAddFriend(uid, user.getUid());
                // The uid is recorded as soon as the request is queued, without waiting for a
                // reply, so later binds of this user show the requested state.
                mRequested.add(user.getUid());
                text.setText(mContext.getString(R.string.has_request));
                text.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
                text.setBackgroundResource(R.drawable.border_gray_layer_circle);
                text.setEnabled(false);

                // The broadcast goes through LocalBroadcastManager, so only receivers registered
                // in this app for SUGGEST_CLICK hear that a request was sent.
                Intent intent = new Intent();
                intent.setAction("SUGGEST_CLICK");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                localBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSuggestList.size();
    }

    /**
     * Sends the sender as uid and the suggested user as fuid in a POST to the FRIEND_REQUEST API,
     * with code 1 and mHandler passed along.
     */
    private void requestAddFriend(String uid, String fuid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("fuid", fuid);
        String api = ApiConf.api(ApiConf.FRIEND_REQUEST, "");
        ActivityApiRequest.getInstance().addPostRequestQueue(api, 1, mHandler, params);
    }
}
