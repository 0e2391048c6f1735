/*
 * Shows comments in a RecyclerView and lets the current user reply to or delete them. Binding
 * fills each row from a CommentInfo. A tap hands the author's uid and nick to the hosting screen
 * as a reply target. A long press on one's own comment opens a confirm dialog that posts a delete
 * request, whose reply comes back through CommentHandler as message 3. A successful delete is
 * announced with a local COMMENT_DELETE broadcast and the list itself is not changed here, so any
 * removal is left to whoever receives that broadcast.
 */
package com.vallelin.work.activity.ask;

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
import com.vallelin.work.R;
import com.vallelin.work.activity.remark.CompanyRemarkDetailActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.PostEchoDialog;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommentAdapter extends RecyclerView.Adapter {
    /**
     * Id and type of the item these comments belong to; they are sent with every delete request
     * and echoed in the delete broadcast.
     */
    private String objectId;
    private String objectType;
    private Context context;
    /**
     * Backing list supplied by the caller; the adapter only reads it, so row count and contents
     * follow whatever the caller puts there.
     */
    private List<CommentInfo> comments;
    /**
     * Receives the delete request's response; it holds the adapter only weakly, see
     * CommentHandler.
     */
    private CommentHandler handler = new CommentHandler(this);

    public CommentAdapter(Context context, List<CommentInfo> comments, String objectId, String objectType) {
        this.context = context;
        this.comments = comments;
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarView;
        public TextView nickView;
        public TextView contentView;
        public TextView timeView;
        public RelativeLayout staffFlagLayout;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.comment_icon);
            staffFlagLayout = (RelativeLayout) itemView.findViewById(R.id.layout_staff_flag);
            nickView = (TextView) itemView.findViewById(R.id.username);
            contentView = (TextView) itemView.findViewById(R.id.content);
            timeView = (TextView) itemView.findViewById(R.id.time);
        }
    }

    public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(itemView);
    }

    /**
     * Every view in the row is set on each bind, because holders are recycled and would otherwise
     * keep values from an earlier comment.
     */
    public void bindViewHolder(CommentViewHolder holder, int position) {
        final CommentInfo commentInfo = comments.get(position);

        // Default and error images keep a recycled row from showing a previous user's avatar while
        // loading or after a failed load.
        holder.avatarView.setDefaultImageResId(R.drawable.user_default);
        holder.avatarView.setErrorImageResId(R.drawable.user_default);
        final ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.avatarView.setImageUrl(commentInfo.getUserInfo().getIconurl(), imageLoader);

        final String userId = commentInfo.getUserInfo().getUid();
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", userId);
                // The adapter holds a plain Context that may not be an Activity, and starting an
                // activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // Both branches set visibility so a recycled row does not keep the flag from another
        // comment; only type 2 shows it.
        if (commentInfo.getUserInfo().getType() == 2) {
            holder.staffFlagLayout.setVisibility(View.VISIBLE);
        } else {
            holder.staffFlagLayout.setVisibility(View.GONE);
        }

        String nick = commentInfo.getUserInfo().getNick();
        holder.nickView.setText(nick);

        // A missing reply target becomes an empty nick, which selects the plain-content branch
        // below.
        String toNick;
        if (commentInfo.getToUserInfo() != null) {
            toNick = commentInfo.getToUserInfo().getNick();
        } else {
            toNick = "";
        }

        final String messageHead = context.getString(R.string.reply);

        if (TextUtils.isEmpty(toNick)) {
            SpannableStringBuilder content = EmojiHelper.showEmojiText(commentInfo.getContent(), context, holder.contentView);
            holder.contentView.setText(content);
        } else {
            SpannableStringBuilder content = EmojiHelper.showEmojiText(messageHead + toNick + "：" + commentInfo.getContent(), context, holder.contentView);
            // Styles the target nick plus the full-width colon, leaving the head text and the
            // content unstyled; for a head of length 2 and nick "Ann" the span covers characters 2
            // to 6.
            content.setSpan(new TextAppearanceSpan(context, R.style.item_comment), messageHead.length(), messageHead.length() + toNick.length() + "：".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.contentView.setText(content);
        }

        holder.timeView.setText(commentInfo.getCtime());

        holder.itemView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View view) {
                UserPrefs userPrefs = UserPrefs.getInstance(context, "user");
                String myUid = userPrefs.getUid();
                // The author is read from the list at tap time rather than from the captured
                // commentInfo.
                String uid = comments.get(position).getUserInfo().getUid();
                String nick = comments.get(position).getUserInfo().getNick();
                // Tapping one's own comment does not start a reply; the toast points the user to
                // long press, which offers delete.
                if (myUid.equals(uid)) {
                    Toast.makeText(context, context.getString(R.string.long_click_delete), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The reply box belongs to the host screen; if the context is neither of these
                // activities, the tap does nothing more.
                if (context instanceof AnswerDetailActivity) {
                    ((AnswerDetailActivity) context).showCommentBox(uid, nick);
                }
                if (context instanceof CompanyRemarkDetailActivity) {
                    ((CompanyRemarkDetailActivity) context).setReplyTarget(uid, nick);
                }
            }
        });

        // Delete is offered only when the comment's uid equals the stored uid. Then returning true
        // consumes the long press, so the tap listener does not also run.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UserPrefs userPrefs = UserPrefs.getInstance(context, "user");
                String myUid = userPrefs.getUid();
                if (myUid.equals(comments.get(position).getUserInfo().getUid())) {
                    showDeleteConfirm(myUid, comments.get(position).getCid());
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Reuses the post dialog with report and share hidden, so delete is the only action it offers.
     */
    private void showDeleteConfirm(final String uid, final String cid) {
        final PostEchoDialog dialog = new PostEchoDialog(context);
        dialog.hideReportButton();
        dialog.hideShareButton();
        dialog.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent before the dialog closes; its outcome arrives later on the
                // handler, not here.
                deleteComment(uid, cid);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteComment(final String uid, final String cid) {
        Map<String, String> postMap = new HashMap<>();
        postMap.put("uid", uid);
        postMap.put("thread_cid", cid);
        postMap.put("oid", objectId);
        postMap.put("otype", objectType);
        // The value 3 is the message code the response is delivered with, and it must match the
        // case in CommentHandler.handleMessage.
        RequestManager.getInstance().postForm(ApiUrls.getUrl("/comment/delete.php", ""),
                3, handler, postMap);
    }

    private void handleDeleteResponse(String response) {
        try {
            JSONObject responseJson = new JSONObject(response);
            // getInt throws when ret is absent or not a number, which lands in the catch below
            // with no toast shown.
            int ret = responseJson.getInt("ret");
            if (ret == 1) {
                Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("COMMENT_DELETE");
                intent.putExtra("oid", objectId);
                intent.putExtra("otype", objectType);
                // The cid comes from the response rather than from the deleted comment; optString
                // yields an empty string when the field is missing.
                intent.putExtra("cid", responseJson.optString("cid"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Toast.makeText(context, context.getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Malformed JSON is only logged; the user sees neither the success nor the error
            // toast.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((CommentViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommentViewHolder(parent, viewType);
    }

    /**
     * Holds the adapter through a WeakReference so pending messages do not keep the adapter and
     * its context alive; once the adapter is collected, messages are dropped.
     */
    private static class CommentHandler extends Handler {
        private final WeakReference<CommentAdapter> activityRef;

        public CommentHandler(CommentAdapter adapter) {
            activityRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            // Only message 3, the delete response, is handled; any other code is ignored.
            switch (msg.what) {
                case 3:
                    activityRef.get().handleDeleteResponse((String) msg.obj);
                    break;
            }
        }
    }
}
