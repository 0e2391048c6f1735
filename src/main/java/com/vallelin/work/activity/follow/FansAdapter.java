/*
 * Renders each fan as a row with an avatar, a staff flag, a nickname and a follow button, and
 * sends follow or unfollow requests for that fan's user. Requests go through
 * RequestManager.postForm with a code and FanFollowHandler, and the handler routes code 1 to
 * onFollowResponse and code 2 to onUnfollowResponse. Unfollowing first asks for confirmation in a
 * ConfirmDialog. A successful reply is not applied to the list here: it is announced as a
 * USER_FOLLOW or USER_UNFOLLOW local broadcast carrying the uid, and the list's owner, such as
 * FansActivity, updates the flag and notifies the row. A failed reply shows the server's message
 * as a toast when there is one.
 */
package com.vallelin.work.activity.follow;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.model.Fans;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FansAdapter extends RecyclerView.Adapter<FansAdapter.FanViewHolder> {
    private Context context;
    /**
     * Shared with the list's owner; this adapter only reads it, and changes to it come from the
     * owner.
     */
    private List<Fans> fans;
    /**
     * Supplies the signed-in uid, which is used to hide the follow button on the user's own row.
     */
    private UserPrefs prefs;
    /**
     * Created in the field initializer with this adapter, so each adapter has its own handler.
     */
    private FanFollowHandler handler = new FanFollowHandler(this);

    /**
     * Static and holding only a weak reference, so queued replies don't keep the adapter alive;
     * once the adapter is collected, replies are dropped by the null check.
     */
    private static class FanFollowHandler extends Handler {
        private final WeakReference<FansAdapter> adapterRef;

        public FanFollowHandler(FansAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (adapterRef.get() == null) return;
            // 1: follow response, 2: unfollow response
            switch (msg.what) {
                case 1:
                    adapterRef.get().onFollowResponse((String) msg.obj);
                    break;
                case 2:
                    adapterRef.get().onUnfollowResponse((String) msg.obj);
                    break;
            }
        }
    }

    public FansAdapter(Context context, List<Fans> fans) {
        this.context = context;
        this.fans = fans;
        prefs = UserPrefs.getInstance(this.context, "user");
    }

    @Override
    public FanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_fans, parent, false);
        return new FanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FanViewHolder holder, int position) {
        // The User is final so that both click listeners capture this row's user; they read its
        // follow flag when clicked, not when bound.
        final User user = fans.get(position).getFuserInfo();
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        // An icon value of "0" loads an empty URL instead of iconurl; setImageUrl is called in
        // both branches so that a recycled holder always gets this row's URL.
        if (!TextUtils.equals(user.getIcon(), "0"))
            holder.icon.setImageUrl(user.getIconurl(), imageLoader);
        else
            holder.icon.setImageUrl("", imageLoader);
        // Both branches set the visibility, so a recycled holder doesn't keep the previous row's
        // staff flag.
        if (user.getType() == 2)
            holder.staffFlag.setVisibility(View.VISIBLE);
        else
            holder.staffFlag.setVisibility(View.GONE);
        holder.nick.setText(user.getNick());
        // INVISIBLE rather than GONE keeps the button's space, so the user's own row lines up with
        // the others.
        if (TextUtils.equals(user.getUid(), prefs.getUid())) {
            holder.followButton.setVisibility(View.INVISIBLE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
        }
        // Text, colour and background are all set in both branches, because a recycled holder may
        // carry the other state.
        if (user.isFollow()) {
            holder.followButton.setText(context.getString(R.string.followed));
            holder.followButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.followButton.setBackgroundResource(R.drawable.button_unable_circle);
        } else {
            holder.followButton.setText(context.getString(R.string.follow));
            holder.followButton.setTextColor(ContextCompat.getColor(context, R.color.main2));
            holder.followButton.setBackgroundResource(R.drawable.shape_main_circle);
        }
        holder.followButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // A follow is sent at once, but an unfollow goes through the confirmation dialog
                // first.
                if (!user.isFollow()) {
                    requestFollow(user.getUid());
                } else {
                    confirmUnfollow(user.getUid());
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", user.getUid());
                // Lets startActivity run even when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return fans.size();
    }

    private void requestFollow(String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("fuid", uid);
        // Code 1 is the value FanFollowHandler dispatches to onFollowResponse.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/follow/follow.php", ""), 1, handler, params);
    }

    private void onFollowResponse(String response) {
        // A reply equal to "error" is ignored without any message to the user.
        if (TextUtils.equals(response, "error")) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt throws when "ret" is missing or not a number, and the catch below only prints
            // the stack trace.
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("USER_FOLLOW");
                // The broadcast carries the fuid echoed in the reply, not the uid this request
                // sent; optString yields an empty string if it is absent.
                intent.putExtra("uid", jsonObject.optString("fuid"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                String msg = jsonObject.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmUnfollow(final String uid) {
        ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.confirm_unfollow));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // requestUnfollow runs only from onConfirm.
                requestUnfollow(uid);
            }
        });
        dialog.show();
    }

    private void requestUnfollow(String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("fuid", uid);
        // Code 2 routes the reply to onUnfollowResponse.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/follow/cancel.php", ""), 2, handler, params);
    }

    private void onUnfollowResponse(String response) {
        if (TextUtils.equals(response, "error")) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.getInt("ret");
            // Mirrors onFollowResponse but broadcasts USER_UNFOLLOW, so the list's owner clears
            // the follow flag.
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("USER_UNFOLLOW");
                intent.putExtra("uid", jsonObject.optString("fuid"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                String msg = jsonObject.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the four views once per inflated row; onBindViewHolder only fills them.
     */
    public class FanViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public RelativeLayout staffFlag;
        public TextView nick;
        public TextView followButton;

        public FanViewHolder(View itemView) {
            super(itemView);
            icon = (CircleImageView) itemView.findViewById(R.id.icon);
            staffFlag = (RelativeLayout) itemView.findViewById(R.id.layout_staff_flag);
            nick = (TextView) itemView.findViewById(R.id.nick);
            followButton = (TextView) itemView.findViewById(R.id.follow);
        }
    }
}
