/*
 * A RecyclerView adapter that shows forum notices (avatar, nickname, time and two emoji-converted
 * text lines) and reacts to taps by opening the sender's profile, the post detail, or a hint
 * dialog for deleted posts. A second chain runs showPostNoticeDialog, then popup's write box, then
 * comment, which queues a POST request whose reply comes back through MyHandler into
 * commentComplete. popup anchors itself on mParent, which is only set once onCreateViewHolder has
 * run. commentComplete may add gold, play a reward animation and sound through the shared mPlayer,
 * and send local broadcasts.
 */
package com.vallelin.work.activity.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.forum.PostDetailActivity;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.PostNoticeDialog;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.model.FourmNotice;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.EmojiManager;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NoticeForumAdapter extends RecyclerView.Adapter<NoticeForumAdapter.ViewHolder> {
    /**
     * Static handler with a weak reference; it receives request results tagged with what 0 from
     * comment.
     */
    private MyHandler mHandler = new MyHandler(this);
    private Context mContext;
    private List<FourmNotice> mForumNoticeList;
    /**
     * Parent RecyclerView from the latest onCreateViewHolder call, used as the anchor for the
     * reply popup; it is null until the first holder is created.
     */
    private View mParent;
    /**
     * Created when the reward animation starts and stopped and released when it ends.
     */
    public MediaPlayer mPlayer;

    public NoticeForumAdapter(Context context, List<FourmNotice> notices) {
        this.mContext = context;
        this.mForumNoticeList = notices;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mParent = parent;
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_forum_notice, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The last row has its background cleared. Other rows get the original background back.
        if (mForumNoticeList.size() == position + 1) {
            holder.layout.setBackgroundResource(0);
        } else {
            holder.layout.setBackgroundResource(R.drawable.border_bottom_layer_list);
        }
        // The placeholder and error image are both the default avatar, so a missing or failed icon
        // still shows something.
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();
        // An icon value of "0" sets an empty URL rather than skipping the call, so a recycled
        // holder drops the previous row's image and falls back to the default avatar.
        if (mForumNoticeList.get(position).getUserInfo().getIcon().equals("0")) {
            holder.icon.setImageUrl("", mImageLoader);
        } else {
            holder.icon.setImageUrl(mForumNoticeList.get(position).getUserInfo().getIconurl(), mImageLoader);
        }
        holder.nick.setText(mForumNoticeList.get(position).getUserInfo().getNick());
        holder.time.setText(mForumNoticeList.get(position).getCtime());
        holder.content1.setText(EmojiManager.convertEmoji(mForumNoticeList.get(position).getContent1(),mContext,holder.content1));
        holder.content2.setText(EmojiManager.convertEmoji(mForumNoticeList.get(position).getContent2(), mContext, holder.content2));


        // Both listeners read the list at the position captured during binding, so the adapter
        // must be re-bound after the list changes or taps act on the wrong notice.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uid = mForumNoticeList.get(position).getUserInfo().getUid();
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("uid", uid);
                mContext.startActivity(intent);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleted notices only show a hint dialog; other notices open the post detail
                // using the post id from their content.
                if (mForumNoticeList.get(position).isDel()) {
                    showDeleteDialog();
                } else {
                    String postid = mForumNoticeList.get(position).getContent().getPostid();
                    Intent intent = new Intent(v.getContext(), PostDetailActivity.class);
                    intent.putExtra("postid", postid);
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mForumNoticeList.size();
    }

    /**
     * content1 is bound to the tv_type view and content2 to the tv_content view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nick;
        public NetworkImageView icon;
        public TextView time;
        public TextView content1;
        public TextView content2;
        public LinearLayout layout;

        public ViewHolder(View view) {
            super(view);
            nick = (TextView) view.findViewById(R.id.tv_nick);
            icon = (NetworkImageView) view.findViewById(R.id.user_icon);
            time = (TextView) view.findViewById(R.id.tv_time);
            content1 = (TextView) view.findViewById(R.id.tv_type);
            content2 = (TextView) view.findViewById(R.id.tv_content);
            layout = (LinearLayout) view.findViewById(R.id.layout_forum);

        }
    }

    /**
     * The dialog has a single ensure action that just closes it.
     */
    private void showDeleteDialog() {
        String message = mContext.getString(R.string.post_delete);
        String sure = mContext.getString(R.string.ensure);
        final HintDialog dialog = new HintDialog(mContext, message, sure);
        dialog.setListener(new HintDialog.HintListener() {
            @Override
            public void onEnsure() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Type "1301" hides the reply option; every other type shows it. Reply opens the write box
     * unless the target is the current user, and Detail opens the post; both dismiss the dialog.
     */
    private void showPostNoticeDialog(final String postid, final String touid, final String tonick, final String type) {
        final PostNoticeDialog postNoticeDialog = new PostNoticeDialog(mContext);
        if (type.equals("1301")) {
            postNoticeDialog.hideReplyLayout();
        } else {
            postNoticeDialog.showReplyLayout();
        }
        postNoticeDialog.setOnReplyListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(mContext, "user");
                String uid = sharePreferenceUtil.getUid();
                // The current uid comes from the "user" preferences; replying to oneself shows an
                // error toast, and the dialog still closes.
                if (touid.equals(uid)) {
                    Toast.makeText(mContext, mContext.getString(R.string.reply_error), Toast.LENGTH_SHORT).show();
                } else {
                    popup(postid, touid, tonick);
                }
                postNoticeDialog.dismiss();
            }
        });
        postNoticeDialog.setOnDetailListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), PostDetailActivity.class);
                intent.putExtra("postid", postid);
                v.getContext().startActivity(intent);
                postNoticeDialog.dismiss();
            }
        });
        postNoticeDialog.show();
    }

    /**
     * The write box sits at the bottom of mParent, and its send label and hint depend on the
     * target user. An unsent draft is stored in the "editText" preferences under postid followed
     * by touid, so postid "12" and touid "0" use the key "120".
     */
    private void popup(final String postid, final String touid, String tonick) {
        final InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        final WriteBoxView contentView = new WriteBoxView(mContext);
        final PopupWindow popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
        // touid must be numeric or parseInt throws; a value above zero means a reply to that user,
        // and zero or less means a plain comment on the post.
        if (Integer.parseInt(touid) > 0) {
            String reply = mContext.getString(R.string.reply);
            contentView.setSendText(reply);
            contentView.setContentHint(reply + tonick);
        } else {
            String comment = mContext.getString(R.string.comment);
            String hint = mContext.getString(R.string.write_something);
            contentView.setSendText(comment);
            contentView.setContentHint(hint);
        }

        SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(mContext, "editText");
        String content = sharePreferenceUtil.getPostComment(postid + touid);
        // Restores the saved draft with emoji spans and puts the cursor after its last character.
        SpannableStringBuilder span = EmojiManager.convertEmoji(content, mContext, contentView.getContent());
        contentView.setContentText(span);
        contentView.setContentSelection(span.length());
        // toggleSoftInput flips the keyboard state, so this call shows the keyboard and the same
        // call on dismiss hides it again.
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        // On every dismiss the current text is turned back into message form and saved as the
        // draft for this post and user.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(mContext, "editText");
                sharePreferenceUtil.setPostComment(postid + touid, EmojiManager.convertToMsg(contentView.getContentCS()));
            }
        });
        contentView.setOnSendListener(new WriteBoxView.OnSendListener() {
            @Override
            public void onSend(String str) {
                comment(str, postid, touid);
                // The text is cleared before dismiss so the dismiss listener saves an empty draft
                // after a send.
                contentView.setContentText("");
                popup.dismiss();
            }
        });
    }

    /**
     * Rejects empty text and text over 300 characters with a toast. Otherwise it posts the comment
     * with otype "6", the poster's uid, the post id and the target uid, and the reply is routed to
     * mHandler.
     */
    private void comment(String content, String postid, String touid) {
        String commentEmpty = mContext.getString(R.string.comment_empty);
        String commentLong = mContext.getString(R.string.comment_too_long);
        if (content.equals("")) {
            Toast.makeText(mContext, commentEmpty, Toast.LENGTH_SHORT).show();
            return;
        } else if (content.length() > 300) {
            Toast.makeText(mContext, commentLong, Toast.LENGTH_SHORT).show();
            return;
        }
        SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(mContext, "user");
        String uid = sharePreferenceUtil.getUid();
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("oid", postid);
        map.put("otype", "6");
        map.put("content", content);
        map.put("touid", touid);
        // Request code 0 is the message what that MyHandler maps to commentComplete.
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.COMMENT, ""), 0, mHandler, map);
    }

    /**
     * Acts only when "ret" is 1. If "taskret" is also 1, the "{goldnum}" placeholder is replaced
     * (taskgoldnum 5 gives "5"), the reward animation plays, the stored gold grows by that amount,
     * and TASK_COMPLETE is broadcast. Then POST_COMMENT is broadcast and a success toast is shown.
     * A parse error or a missing key is caught and printed, so a reply with ret 1 but no "taskret"
     * skips the broadcasts and the toast.
     */
    private void commentComplete(String result) {
        String success = mContext.getString(R.string.reply_success);
        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                int taskret = jsonObject.getInt("taskret");
                if (taskret == 1) {
                    int taskgoldnum = jsonObject.getInt("taskgoldnum");
                    String str = mContext.getString(R.string.obtain_gold);
                    str = str.replace("{goldnum}", String.valueOf(taskgoldnum));
                    alphaTranslate(str);
                    SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(mContext, "user");
                    sharePreferenceUtil.earnGold(taskgoldnum);
                    Intent intent = new Intent();
                    intent.setAction("TASK_COMPLETE");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    localBroadcastManager.sendBroadcast(intent);
                }
                Intent intent = new Intent();
                intent.setAction("POST_COMMENT");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                localBroadcastManager.sendBroadcast(intent);
                Toast.makeText(mContext, success, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only runs when the context is an Activity whose layout has layout_prize and tv_num_gold. It
     * shows that overlay with the gold text, runs the translate animation, plays the coffer sound
     * while it runs and hides the overlay afterwards.
     */
    private void alphaTranslate(String str) {
        if (mContext instanceof Activity) {
            final Activity activity = (Activity) mContext;
            final RelativeLayout prizeGold = (RelativeLayout) activity.findViewById(R.id.layout_prize);
            prizeGold.setVisibility(View.VISIBLE);
            final TextView tvGoldNum = (TextView) activity.findViewById(R.id.tv_num_gold);
            tvGoldNum.setText(str);
            AnimationSet animationSet = new AnimationSet(true);
            Animation animationTranslate = AnimationUtils.loadAnimation(mContext, R.anim.translate);
            animationSet.addAnimation(animationTranslate);
            prizeGold.setAnimation(animationSet);
            animationSet.startNow();
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mPlayer = MediaPlayer.create(mContext, R.raw.coffer);
                    mPlayer.start();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The overlay is looked up again on the activity to hide it once the animation
                    // ends.
                    RelativeLayout prizeGold = (RelativeLayout) activity.findViewById(R.id.layout_prize);
                    prizeGold.setVisibility(View.GONE);
                    // The player is stopped and released here, so a new one is created for each
                    // reward.
                    mPlayer.stop();
                    mPlayer.release();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

    }

    /**
     * The weak reference keeps a pending network reply from holding the adapter in memory; if the
     * adapter is gone, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<NoticeForumAdapter> mAdapter;

        public MyHandler(NoticeForumAdapter adapter) {
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            final NoticeForumAdapter adapter = mAdapter.get();
            if (adapter != null) {
                // Only what 0 (the comment reply) is handled; any other message is ignored.
                switch (msg.what) {
                    case 0:
                        adapter.commentComplete((String) msg.obj);
                        break;
                }
            }
        }
    }
}
