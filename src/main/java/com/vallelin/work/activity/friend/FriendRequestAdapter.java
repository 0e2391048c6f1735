/*
 * Shows incoming friend requests as rows with avatar, staff marker, nickname and an accept button
 * whose label and style follow each request's state. Clicking accept parses the request's creation
 * time. A request older than seven days goes through a confirmation dialog that posts a new friend
 * request and marks the row as applied. A newer one is accepted at once: it is recorded in
 * acceptedRequests so later binds keep showing it as added, it is posted to the add endpoint, and
 * a successful response sends a local broadcast carrying the user. The uid field is reloaded on
 * every bind and read by the click handlers, and the position field is written just before
 * addFriend reads it.
 */
package com.vallelin.work.activity.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.vallelin.work.R;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.DeleteDialog;
import com.vallelin.work.model.FriendRequest;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The adapter is declared over the raw ViewHolder type, so onBindViewHolder casts each holder; the
 * cast holds because onCreateViewHolder only ever returns FriendViewHolder.
 */
public class FriendRequestAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<FriendRequest> requests;
    /**
     * Adapter position of the row last accepted directly, written in the click handler immediately
     * before it is passed to addFriend.
     */
    private int position;
    // 用户id
    private String uid;
    // Requests accepted from this list, shown as added on later binds.
    private Set<FriendRequest> acceptedRequests = new HashSet<>();

    /**
     * Caches the four views found in item_friend_request so binding a recycled row does no view
     * lookups.
     */
    public class FriendViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public RelativeLayout staffFlag;
        public TextView nick;
        public TextView acceptButton;

        public FriendViewHolder(View rootView) {
            super(rootView);
            this.icon = (CircleImageView) rootView.findViewById(R.id.icon);
            this.staffFlag = (RelativeLayout) rootView.findViewById(R.id.layout_staff_flag);
            this.nick = (TextView) rootView.findViewById(R.id.nick);
            this.acceptButton = (TextView) rootView.findViewById(R.id.accept);
        }
    }

    /**
     * The list is kept by reference, so getItemCount and binding read the caller's list as it is
     * at that moment; after changing it the caller must notify the adapter.
     */
    public FriendRequestAdapter(Context context, List<FriendRequest> requests) {
        this.context = context;
        this.requests = requests;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItemView((FriendViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    public FriendViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // while leaving the attach step to RecyclerView.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_friend_request, parent, false);
        return new FriendViewHolder(itemView);
    }

    public void bindItemView(final FriendViewHolder holder, int position) {
        final User user = requests.get(position).getUserInfo();
        final FriendRequest request = requests.get(position);
        // Re-read on every bind; the click handlers use whatever value the field holds when they
        // run.
        uid = UserPrefs.getInstance(context, "user").getUid();

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

        // Default and error images are set before any URL, so an absent or failing avatar falls
        // back to user_default; an icon value of "0" sends an empty URL instead of getIconurl().
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        if (!TextUtils.equals("0", user.getIcon())) {
            holder.icon.setImageUrl(user.getIconurl(), imageLoader);
        } else {
            holder.icon.setImageUrl("", imageLoader);
        }
        // Type 2 shows the staff flag. The explicit GONE for every other type matters because a
        // recycled holder may still show the flag from an earlier row.
        if (user.getType() == 2) {
            holder.staffFlag.setVisibility(View.VISIBLE);
        } else {
            holder.staffFlag.setVisibility(View.GONE);
        }
        holder.nick.setText(user.getNick());
        // State "1" or a request accepted here shows added and "2" shows applied, both disabled;
        // any other value, including null, shows an enabled accept button.
        if (TextUtils.equals("1", request.getState()) || acceptedRequests.contains(request)) {
            holder.acceptButton.setEnabled(false);
            holder.acceptButton.setText(R.string.added);
            holder.acceptButton.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            // Resource 0 clears the background. Each branch sets enabled state, text, colour,
            // background and gravity, so nothing carries over from the row this view last showed.
            holder.acceptButton.setBackgroundResource(0);//去掉背景色
            holder.acceptButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else if (TextUtils.equals("2", request.getState())) {
            holder.acceptButton.setEnabled(false);
            holder.acceptButton.setText(R.string.applied);
            holder.acceptButton.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.acceptButton.setBackgroundResource(0);
            holder.acceptButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            holder.acceptButton.setEnabled(true);
            holder.acceptButton.setText(R.string.accept);
            holder.acceptButton.setTextColor(ContextCompat.getColor(context, R.color.main2));
            holder.acceptButton.setBackgroundResource(R.drawable.selector_button_main_circle);
            holder.acceptButton.setGravity(Gravity.CENTER);
        }
        // A fresh listener is set on each bind, capturing this row's request, user and holder.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date nowTime = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    // ctime must match yyyy-MM-dd HH:mm:ss. If it cannot be parsed, the
                    // ParseException is caught below and the click changes nothing.
                    long end = format.parse(request.getCtime()).getTime();
                    // 7 * 24 * 3600 * 1000 = 604,800,000 ms, which fits in an int. A request made
                    // eight days ago gives about 691,200,000 ms and opens the dialog; one made two
                    // days ago is accepted directly.
                    if (nowTime.getTime() - end > 7 * 24 * 3600 * 1000) {// 超过 7 天的对方的邀请
                        confirmAccept(uid, user.getUid(), holder);
                    } else {
                        // Uses the holder's current adapter position rather than the bind-time
                        // index, since rows may have moved since binding.
                        FriendRequestAdapter.this.position = holder.getAdapterPosition();
                        // Recorded before the network call and never removed, so the row keeps
                        // showing added on rebind even if the request fails. Membership relies on
                        // FriendRequest's equals and hashCode.
                        acceptedRequests.add(requests.get(FriendRequestAdapter.this.position));
                        addFriend(uid, FriendRequestAdapter.this.position);
                        // The button changes at once, without waiting for the server's reply.
                        holder.acceptButton.setEnabled(false);
                        holder.acceptButton.setText(R.string.added);
                        holder.acceptButton.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
                        holder.acceptButton.setBackgroundResource(0);//去掉背景色
                        holder.acceptButton.setGravity(Gravity.END);
                    }
                } catch (ParseException e) {
                    // The only handling is the printed stack trace; the button stays as it was.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * 添加好友
     */
    private void addFriend(final String uid, int position) {
        // The user is looked up by position when the call is made, so the position must still
        // index the same request.
        final User user = requests.get(position).getUserInfo();
        String url = ApiUrls.buildApiUrl("/friend/friend_add.php", "");
        RequestManager requestManager = RequestManager.getInstance();
        requestManager.getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is not inspected; any successful response triggers the
                        // broadcast.
                        onAcceptResponse(response);
                    }

                    public void onAcceptResponse(String response) {
                        // 发送广播
                        Intent intent = new Intent();
                        // Receivers of ACCEPT_FRIEND_COMPLETE find the accepted User under "user";
                        // putSerializable requires User to be Serializable.
                        intent.setAction("ACCEPT_FRIEND_COMPLETE");
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }, new Response.ErrorListener() {
            // Failures are dropped; the row stays shown as added because acceptedRequests already
            // holds it.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("fuid", user.getUid());

                return params;
            }
        });
    }

    /**
     * Confirmation for stale requests. Cancel only dismisses and leaves the button enabled.
     */
    private void confirmAccept(final String uid, final String fuid, final FriendViewHolder holder) {
        final DeleteDialog dialog = new DeleteDialog(context, context.getString(R.string.confirm_add_friend));
        dialog.setSureText(context.getString(R.string.add));
        dialog.setCancelable(false);
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setSureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Sends a new request rather than accepting. The row is not added to
                // acceptedRequests, so a later bind falls back to the request's own state.
                sendFriendRequest(uid, fuid);
                holder.acceptButton.setEnabled(false);
                holder.acceptButton.setText(R.string.applied);
                holder.acceptButton.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
                holder.acceptButton.setBackgroundResource(0);//去掉背景色
                holder.acceptButton.setGravity(Gravity.END);
            }
        });
        dialog.show();
    }

    private void sendFriendRequest(final String uid, final String fuid) {
        // Same uid and fuid parameters as addFriend but a different endpoint; both the response
        // and any error are ignored.
        String url = ApiUrls.buildApiUrl("/friend/friend_request.php", "");
        RequestManager requestManager = RequestManager.getInstance();
        requestManager.getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onFriendRequestResponse(response);
                    }

                    public void onFriendRequestResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("fuid", fuid);

                return params;
            }
        });
    }
}
