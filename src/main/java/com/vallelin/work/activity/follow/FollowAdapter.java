/*
 * Binds each followed user's row in a follow list and posts follow or unfollow requests when its
 * button is clicked. The adapter only reads the caller's List<Follow>; onBindViewHolder takes each
 * entry's user for the avatar, staff badge, nickname and button style. A click calls requestFollow
 * directly, or confirmUnfollow, which calls requestUnfollow only on confirm; both post a form
 * through RequestManager with FollowHandler and request code 1 or 2. FollowHandler routes each
 * reply by that code to onFollowResult or onUnfollowResult. On success these send a local
 * USER_FOLLOW or USER_UNFOLLOW broadcast rather than changing rows themselves.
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
import com.vallelin.work.model.Follow;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowHolder> {

    /**
     * One handler is shared by every request this adapter posts, so replies to follow and unfollow
     * arrive in the same handleMessage.
     */
    private FollowHandler handler = new FollowHandler(this);
    private Context context;
    private List<Follow> follows;
    /**
     * Gives the viewer's uid, which onBindViewHolder compares with each row's uid to hide the
     * button on the viewer's own entry.
     */
    private UserPrefs userPrefs;

    public FollowAdapter(Context context, List<Follow> follows){
        this.context = context;
        this.follows = follows;
        userPrefs = UserPrefs.getInstance(this.context, "user");
    }

    @Override
    public FollowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_fans, parent, false);
        return new FollowHolder(view);
    }

    @Override
    public void onBindViewHolder(FollowHolder holder, int position) {
        // This is the same User object the list holds, and both click listeners capture it, so
        // they see later changes to its follow flag without a rebind.
        final User user = follows.get(position).getFuserInfo();
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // Rows are recycled, so every branch below sets each view's state both ways; leaving one
        // out would let a previous row's avatar, badge or button style show through.
        holder.avatar.setDefaultImageResId(R.drawable.user_default);
        holder.avatar.setErrorImageResId(R.drawable.user_default);
        // An icon value of "0" means the user has no custom avatar
        if(!TextUtils.equals(user.getIcon(), "0")) {
            holder.avatar.setImageUrl(user.getIconurl(), imageLoader);
        }
        else {
            holder.avatar.setImageUrl("", imageLoader);
        }
        // The badge shows only for type 2; any other type hides it with GONE, so it takes no
        // space.
        if(user.getType() == 2) {
            holder.staffFlag.setVisibility(View.VISIBLE);
        }
        else {
            holder.staffFlag.setVisibility(View.GONE);
        }

        holder.nick.setText(user.getNick());
        // No follow button for the current user's own entry
        if(TextUtils.equals(user.getUid(), userPrefs.getUid())) {
            // INVISIBLE rather than GONE keeps the button's space in the row.
            holder.followButton.setVisibility(View.INVISIBLE);
        }
        else {
            holder.followButton.setVisibility(View.VISIBLE);
        }

        if(user.isFollow()) {
            holder.followButton.setText(context.getString(R.string.followed));
            holder.followButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.followButton.setBackgroundResource(R.drawable.button_unable_circle);
        }
        else {
            holder.followButton.setText(context.getString(R.string.follow));
            holder.followButton.setTextColor(ContextCompat.getColor(context, R.color.main2));
            holder.followButton.setBackgroundResource(R.drawable.shape_main_circle);
        }

        // isFollow is read when the click happens, not at bind time. Unfollowing goes through a
        // confirmation dialog first, while following posts at once.
        holder.followButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if(!user.isFollow()) {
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
                // context may not be an Activity, and starting an activity from a non-Activity
                // context without this flag throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        return follows.size();
    }

    /**
     * Sends the row's uid as fuid with request code 1, which FollowHandler routes to
     * onFollowResult.
     */
    private void requestFollow(String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("fuid", uid);
        RequestManager.getInstance().postForm(
                ApiUrls.buildApiUrl("/follow/follow.php", ""),
                1,
                handler,
                params);
    }

    /**
     * A body of "error" ends here silently. With ret 1, the fuid the server returns is broadcast
     * so that lists holding that user can update. Any other ret shows the server's msg when it is
     * non-empty. A body that isn't JSON or lacks an int ret throws JSONException, which is only
     * logged.
     */
    private void onFollowResult(String body) {
        if (TextUtils.equals(body, "error")) {
            return;
        }

        try {
            JSONObject ret = new JSONObject(body);
            if(ret.getInt("ret") == 1) {
                Intent intent = new Intent();
                intent.setAction("USER_FOLLOW");
                // optString gives "" when fuid is absent, so the broadcast then carries an empty
                // uid.
                intent.putExtra("uid", ret.optString("fuid"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            else {
                String msg = ret.optString("msg");
                if(!TextUtils.isEmpty(msg)) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is sent unless the dialog's onConfirm runs.
     */
    private void confirmUnfollow(final String uid) {
        ConfirmDialog dialog = new ConfirmDialog(context,
                context.getString(R.string.confirm_unfollow));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestUnfollow(uid);
            }
        });
        dialog.show();
    }

    /**
     * Same form as requestFollow, but sent to the cancel endpoint with code 2, which is routed to
     * onUnfollowResult.
     */
    private void requestUnfollow(String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("fuid", uid);
        RequestManager.getInstance().postForm(
                ApiUrls.buildApiUrl("/follow/cancel.php", ""),
                2,
                handler,
                params);
    }

    /**
     * Mirrors onFollowResult, but success broadcasts USER_UNFOLLOW, which UserFollowFragment
     * answers by removing the row when it shows the viewer's own list.
     */
    private void onUnfollowResult(String body) {
        if (TextUtils.equals(body, "error")) {
            return;
        }

        try {
            JSONObject ret = new JSONObject(body);
            if(ret.getInt("ret") == 1) {
                Intent intent = new Intent();
                intent.setAction("USER_UNFOLLOW");
                intent.putExtra("uid", ret.optString("fuid"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            else {
                String msg = ret.optString("msg");
                if(!TextUtils.isEmpty(msg)) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the row's child views once per inflated item_fans view, so binding does no repeated
     * findViewById.
     */
    public class FollowHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatar;
        public RelativeLayout staffFlag;
        public TextView nick;
        public TextView followButton;

        public FollowHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView)itemView.findViewById(R.id.icon);
            staffFlag = (RelativeLayout)itemView.findViewById(R.id.layout_staff_flag);
            nick = (TextView)itemView.findViewById(R.id.nick);
            followButton = (TextView)itemView.findViewById(R.id.follow);
        }
    }

    // Holds the adapter weakly so pending requests don't keep it alive
    private static class FollowHandler extends Handler {

        /**
         * When the adapter has already been collected, get() returns null and the reply is dropped
         * by the check in handleMessage.
         */
        private final WeakReference<FollowAdapter> adapterRef;

        public FollowHandler(FollowAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if(adapterRef.get() == null) {
                return;
            }

            // msg.what is the request code given to postForm (1 for follow, 2 for unfollow), and
            // other codes are ignored. msg.obj is cast to the response body String.
            switch(msg.what) {
                case 1: {
                    (adapterRef.get()).onFollowResult((String)msg.obj);
                }
                break;

                case 2: {
                    (adapterRef.get()).onUnfollowResult((String)msg.obj);
                }
                break;
            }
        }
    }
}
