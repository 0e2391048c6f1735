/*
 * Binds comment rows and drives a shared write box for posting, replying and deleting. Tapping
 * another user's row stores their uid in replyToUid through setReplyTarget. The box's send
 * callback then posts with that uid and resets it to "0", and closing the box resets it too.
 * Long-pressing one's own row opens a delete dialog. Posts and deletes return through
 * CommentHandler with codes 1 and 2. Success leaves the comments list unchanged here and is
 * announced as COMMENT or COMMENT_DELETE local broadcasts carrying oid and otype.
 */
package com.vallelin.work.activity.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.PostEchoDialog;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<CommentInfo> comments;
    private String objectId, objectType;
    private WriteBoxView writeBox;
    /**
     * Uid of the commenter being answered, or "0" for a plain comment. sendComment posts it as
     * touid, and setReplyTarget parses it as an int.
     */
    private String replyToUid = "0";

    /**
     * Holds the adapter weakly, so a reply that comes in after the adapter is collected is
     * dropped.
     */
    private CommentHandler handler = new CommentHandler(this);

    /**
     * Both write-box listeners are installed here, so send and close behaviour is set as soon as
     * the adapter exists.
     */
    public CommentAdapter(Context context, List<CommentInfo> comments, String objectId, String objectType, WriteBoxView writeBox) {

        this.context = context;
        this.comments = comments;
        this.objectId = objectId;
        this.objectType = objectType;
        this.writeBox = writeBox;

        writeBox.setOnSendListener(new WriteBoxView.OnSendListener() {
            @Override
            public void onSend(String replyContentTemp) {
                // When offline, this only shows a toast; replyToUid and the box labels stay as they
                // were.
                if (AppUpdater.isNetworkAvailable(context)) {
                    // sendComment returns before resetting replyToUid on empty or over-300-char
                    // content, and the labels below are reset only when replyToUid was cleared.
                    sendComment(replyContentTemp, replyToUid);
                    if ("0".equals(replyToUid)) {
                        writeBox.setSendText(context.getString(R.string.send));
                        writeBox.setContentHint(context.getString(R.string.write_something));
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        });

        writeBox.setOnCloseListener(new WriteBoxView.OnCloseListener() {
            @Override
            public void onClose() {
                // Closing drops any reply target, so the next send is a plain comment with the
                // default labels.
                replyToUid = "0";
                writeBox.setSendText(context.getString(R.string.send));
                writeBox.setContentHint(context.getString(R.string.write_something));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderOrigin, int position) {
        CommentViewHolder holder = (CommentViewHolder) holderOrigin;
        final CommentInfo info = comments.get(position);
        holder.avatar.setDefaultImageResId(R.drawable.user_default);
        holder.avatar.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // The placeholder and error images are set before the URL, so a missing or failing avatar
        // falls back to user_default.
        holder.avatar.setImageUrl(info.getUserInfo().getIconurl(), imageLoader);
        final String uid = info.getUserInfo().getUid();
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", uid);
                // NEW_TASK is needed because context may not be an Activity, and starting an
                // activity from a non-Activity context requires that flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // Users of type 2 get the staff badge. The else branch hides it explicitly because
        // recycled rows keep their previous visibility.
        if (info.getUserInfo().getType() == 2) {
            holder.staffFlag.setVisibility(View.VISIBLE);
        } else {
            holder.staffFlag.setVisibility(View.GONE);
        }
        String userName = info.getUserInfo().getNick();
        holder.username.setText(userName);
        String replyUsername = "";
        if (info.getToUserInfo() != null) {
            replyUsername = info.getToUserInfo().getNick();
        }
        String reply = context.getString(R.string.reply);
        SpannableStringBuilder emojiText;
        // Without a reply target, only the content is shown. With one, the text is prefixed with
        // the reply string and the nick followed by a full-width colon.
        if (TextUtils.isEmpty(replyUsername)) {
            emojiText = EmojiHelper.showEmojiText(info.getContent(), context, holder.content);
            holder.content.setText(emojiText);
        } else {
            emojiText = EmojiHelper.showEmojiText(reply + replyUsername + "：" + info.getContent(), context, holder.content);
            // The styled span starts after the reply prefix and covers the nick plus the colon.
            // With a 2-char reply string and nick "Ann", it runs from index 2 to 6.
            emojiText.setSpan(new TextAppearanceSpan(context, R.style.item_comment), reply.length(), reply.length() + replyUsername.length() + "：".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.content.setText(emojiText);
        }
        holder.time.setText(info.getCtime());

        holder.itemView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                String longClickDelete = context.getString(R.string.long_click_delete);
                // Tapping one's own comment only hints that a long press deletes it, so a user can
                // never set themselves as the reply target.
                String myUid = UserPrefs.getInstance(context, "user").getUid();
                String touid = info.getUserInfo().getUid();
                String nick = info.getUserInfo().getNick();
                if (myUid.equals(touid)) {
                    Toast.makeText(context, longClickDelete, Toast.LENGTH_SHORT).show();
                } else {
                    // The commenter's uid is passed as replyToUid and the nickname as the hint
                    // suffix.
                    if (writeBox != null) {
                        // 对他人评论进行回复
                        setReplyTarget(touid, nick);
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String myUid = UserPrefs.getInstance(context, "user").getUid();
                // The method returns false for other users' comments, so the long press is not
                // consumed and no dialog opens.
                if (myUid.equals(info.getUserInfo().getUid())) {
                    // 对自己的评论进行删除
                    showDeleteDialog(myUid, info.getCid());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Caches the row's views once per inflated item_comment layout, so binding does no lookups.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatar;
        public RelativeLayout staffFlag;
        public TextView username, content, time;

        public CommentViewHolder(View v) {
            super(v);
            avatar = (CircleImageView) v.findViewById(R.id.comment_icon);
            staffFlag = (RelativeLayout) v.findViewById(R.id.layout_staff_flag);
            username = (TextView) v.findViewById(R.id.username);
            content = (TextView) v.findViewById(R.id.content);
            time = (TextView) v.findViewById(R.id.time);
        }
    }

    /**
     * replyToUid must be a decimal integer string, or parseInt throws NumberFormatException. A value
     * above 0 switches the box to reply mode and appends the second argument to the hint. A value
     * of 0 or less restores the default labels.
     */
    private void setReplyTarget(String replyToUid, String replyToNick) {
        this.replyToUid = replyToUid;
        // A value above 0 switches the box to reply mode; "0", as from a reset, restores the plain
        // labels. The keyboard is shown in both cases.
        if (Integer.parseInt(replyToUid) > 0) {
            String reply = context.getString(R.string.reply);
            writeBox.setSendText(reply);
            writeBox.setContentHint(reply + replyToNick);
        } else {
            String send = context.getString(R.string.send);
            String writeSomething = context.getString(R.string.write_something);
            writeBox.setSendText(send);
            writeBox.setContentHint(writeSomething);
        }
        writeBox.showSoftInput();
    }

    private void sendComment(String content, String replyToUid) {
        // Content must be 1 to 300 chars, counted in UTF-16 units, so some emoji count as 2.
        // Rejected content returns here and keeps replyToUid.
        if (content.equals("")) {
            Toast.makeText(context, context.getString(R.string.comment_empty), Toast.LENGTH_SHORT).show();
            return;
        } else if (content.length() > 300) {
            Toast.makeText(context, context.getString(R.string.comment_too_long), Toast.LENGTH_SHORT).show();
            return;
        }
        // The form carries the current user, the target object, the content and touid, and the
        // reply arrives as message 1.
        String myUid = UserPrefs.getInstance(context, "user").getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", myUid);
        params.put("oid", objectId);
        params.put("otype", objectType);
        params.put("content", content);
        params.put("touid", replyToUid);
        String apiUrl = ApiUrls.buildApiUrl("/comment/comment.php", "");
        RequestManager.getInstance().postForm(apiUrl, 1, handler, params);
        // The target is reset right after the request is queued, before any reply comes. The
        // onSend caller checks for "0" to restore the labels, so a failed post still leaves
        // plain-comment mode.
        this.replyToUid = "0";
    }

    private static class CommentHandler extends Handler {
        private final WeakReference<CommentAdapter> activityRef;

        public CommentHandler(CommentAdapter activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference means the adapter is gone, and the reply is discarded.
            if (activityRef.get() == null) {
                return;
            }
            // The codes match sendComment (1) and deleteComment (2).
            switch (msg.what) {
                case 1:
                    activityRef.get().handleCommentResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handleDeleteResult((String) msg.obj);
                    break;
            }
        }
    }

    private void handleCommentResult(String response) {
        if (TextUtils.equals("error", response)) {
            return;
        }
        // enableSend runs for any reply other than "error" and before parsing, so even a reply
        // that fails to parse re-enables the button; after "error" the box is left as it was.
        writeBox.enableSend();
        try {
            JSONObject obj = new JSONObject(response);
            int ret = obj.getInt("ret");
            if (ret == 1) {
                // The new comment is decoded with Gson and only broadcast, and comments itself is
                // not changed here. A ret of 0 or a missing commentInfo ends silently.
                CommentInfo info = new Gson().fromJson(obj.getString("commentInfo"), CommentInfo.class);
                Intent intent = new Intent();
                intent.setAction("COMMENT");
                intent.putExtra("oid", objectId);
                intent.putExtra("otype", objectType);
                intent.putExtra("commentInfo", info);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the delete action stays in the dialog, since report and share are hidden. Callers pass
     * the current user's uid and the comment's cid.
     */
    private void showDeleteDialog(final String uid, final String cid) {
        final PostEchoDialog dialog = new PostEchoDialog(context);
        dialog.hideReportButton();
        dialog.hideShareButton();
        dialog.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request is queued before the dialog is dismissed, and its reply
                // arrives as message 2.
                deleteComment(uid, cid);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The comment id is sent as thread_cid, together with the caller's uid and this adapter's
     * object id and type.
     */
    private void deleteComment(String uid, String thread_cid) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("thread_cid", thread_cid);
        params.put("oid", objectId);
        params.put("otype", objectType);
        String apiUrl = ApiUrls.buildApiUrl("/comment/delete.php", "");
        RequestManager.getInstance().postForm(apiUrl, 2, handler, params);
    }

    private void handleDeleteResult(String response) {
        // There is no "error" check here: that string fails JSON parsing and ends in the catch,
        // which shows the delete error toast.
        try {
            JSONObject obj = new JSONObject(response);
            int ret = obj.getInt("ret");
            if (ret == 1) {
                Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("COMMENT_DELETE");
                intent.putExtra("oid", objectId);
                intent.putExtra("otype", objectType);
                // The broadcast cid comes from the reply rather than from the id that was sent; a
                // missing cid broadcasts "".
                intent.putExtra("cid", obj.optString("cid"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Toast.makeText(context, context.getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
        }
    }
}
