/*
 * Renders each followed topic as a row with a photo, a name and a follow button, and sends topic
 * follow or unfollow requests. Like FansAdapter, it passes code 1 or 2 to RequestManager.postForm,
 * and TopicFollowHandler routes the reply to onFollowResponse or onUnfollowResponse. Unfollowing
 * asks for confirmation first. A success is only announced as a TOPIC_FOLLOW or TOPIC_UNFOLLOW
 * local broadcast with the topic id. This adapter never changes a topic's follow flag or notifies
 * itself, so a row changes only when the list's owner reacts to that broadcast.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.video.topic.TopicDetailActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Topic;
import com.vallelin.work.model.TopicFollow;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TopicFollowAdapter extends RecyclerView.Adapter<TopicFollowAdapter.TopicViewHolder> {
    private Context context;
    /**
     * Held by reference from the caller and only read here.
     */
    private List<TopicFollow> topics;
    /**
     * Created with this adapter, so replies reach it for as long as it is still referenced.
     */
    private TopicFollowHandler handler = new TopicFollowHandler(this);

    /**
     * Weak reference so that pending replies don't keep the adapter alive; replies are dropped
     * once the adapter is gone.
     */
    private static class TopicFollowHandler extends Handler {
        private final WeakReference<TopicFollowAdapter> adapterRef;

        public TopicFollowHandler(TopicFollowAdapter adapter) {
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

    public TopicFollowAdapter(Context context, List<TopicFollow> topics) {
        this.context = context;
        this.topics = topics;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_topic_follow, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        // Final so that both listeners use this row's topic; the follow flag is read when the
        // button is clicked.
        final Topic topic = topics.get(position).getTopicInfo();
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.photo.setDefaultImageResId(R.drawable.topic_default);
        holder.photo.setErrorImageResId(R.drawable.topic_default);
        // A photoid of 0 or less loads an empty URL instead of the topic URL; both branches call
        // setImageUrl so that recycled holders get this row's image.
        if (topic.getPhotoid() > 0)
            holder.photo.setImageUrl(topic.getUrl(), imageLoader);
        else
            holder.photo.setImageUrl("", imageLoader);
        holder.nameText.setText(topic.getName());
        // Both states set text, colour and background, so a recycled holder never shows a mix of
        // the two.
        if (topic.isFollow()) {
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
                // Following is immediate, while unfollowing waits for the dialog's confirmation.
                if (!topic.isFollow()) {
                    requestFollow(topic.getTopicid());
                } else {
                    confirmUnfollow(topic.getTopicid());
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TopicDetailActivity.class);
                intent.putExtra("topicid", topic.getTopicid());
                // Needed because context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    private void requestFollow(String topicId) {
        Map<String, String> params = new HashMap<>();
        params.put("topicid", topicId);
        // Code 1 is dispatched by TopicFollowHandler to onFollowResponse.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/topic/follow.php", ""), 1, handler, params);
    }

    private void onFollowResponse(String response) {
        // A reply of exactly "error" is dropped silently.
        if (TextUtils.equals(response, "error")) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing or non-numeric "ret" throws into the catch, which only prints the stack
            // trace.
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("TOPIC_FOLLOW");
                // The id broadcast is the one echoed in the reply; optString returns an empty
                // string if it is absent.
                intent.putExtra("topicid", jsonObject.optString("topicid"));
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

    private void confirmUnfollow(final String topicId) {
        ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.confirm_unfollow));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // requestUnfollow runs only from onConfirm.
                requestUnfollow(topicId);
            }
        });
        dialog.show();
    }

    private void requestUnfollow(String topicId) {
        Map<String, String> params = new HashMap<>();
        params.put("topicid", topicId);
        // Code 2 routes the reply to onUnfollowResponse.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/topic/follow_cancel.php", ""), 2, handler, params);
    }

    private void onUnfollowResponse(String response) {
        if (TextUtils.equals(response, "error")) return;
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.getInt("ret");
            // Same handling as onFollowResponse, but announcing TOPIC_UNFOLLOW instead.
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("TOPIC_UNFOLLOW");
                intent.putExtra("topicid", jsonObject.optString("topicid"));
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
     * Holds the three views, found once per inflated row.
     */
    public class TopicViewHolder extends RecyclerView.ViewHolder {
        public MyNetworkImageView photo;
        public TextView nameText;
        public TextView followButton;

        public TopicViewHolder(View itemView) {
            super(itemView);
            photo = (MyNetworkImageView) itemView.findViewById(R.id.photo);
            nameText = (TextView) itemView.findViewById(R.id.name);
            followButton = (TextView) itemView.findViewById(R.id.follow);
        }
    }
}
