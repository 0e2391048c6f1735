/*
 * Shows one row per conversation from a list of Inbox objects: the other user's avatar, staff
 * flag, display name, last-message preview and unread badge. onCreateViewHolder and
 * onBindViewHolder simply forward to createHolder and bindInbox, and every row uses the same
 * item_message layout. Tapping a row opens DialogueActivity for that conversation's user.
 */
package com.vallelin.work.activity.notice;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.Inbox;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager2;

import java.util.List;
import java.util.Locale;

public class InboxAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Inbox> inboxes;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindInbox((InboxHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public InboxAdapter(Context context, List<Inbox> inboxes) {
        this.context = context;
        this.inboxes = inboxes;
    }

    public class InboxHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarView;
        public RelativeLayout staffFlagLayout;
        public TextView nickText;
        public TextView messageText;
        public TextView unreadText;


        public InboxHolder(View view) {
            super(view);

            avatarView = (CircleImageView) view.findViewById(R.id.icon);
            staffFlagLayout = (RelativeLayout) view.findViewById(R.id.layout_staff_flag);
            nickText = (TextView) view.findViewById(R.id.nick);
            messageText = (TextView) view.findViewById(R.id.message);
            unreadText = (TextView) view.findViewById(R.id.tv_message_num);

        }
    }

    /**
     * The view type is ignored because all rows share one layout.
     */
    public InboxHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message, viewGroup, false);
        InboxHolder holder = new InboxHolder(view);
        return holder;
    }

    public void bindInbox(final InboxHolder holder, final int position) {
        final Inbox inbox = inboxes.get(position);

        // Default and error images are set on every bind, so a recycled avatar shows user_default
        // while loading or after a failure instead of another user's picture.
        holder.avatarView.setDefaultImageResId(R.drawable.user_default);
        holder.avatarView.setErrorImageResId(R.drawable.user_default);


        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

        //显示头像
        if(!inbox.getToUserInfo().getIcon().equals("0")){
            // Only an icon value other than "0" loads iconurl. For "0" the else branch passes an
            // empty URL, and the Volley view then falls back to the default avatar.
            holder.avatarView.setImageUrl(inbox.getToUserInfo().getIconurl(), imageLoader);
        }
        else{
            holder.avatarView.setImageUrl("", imageLoader);
        }

        //员工标识
        if(inbox.getToUserInfo().getType() == 2){
            // A type of 2 on the other user shows the flag; the else branch hides it again on
            // recycled rows.
            holder.staffFlagLayout.setVisibility(View.VISIBLE);
        }
        else{
            holder.staffFlagLayout.setVisibility(View.GONE);
        }
        //显示备注名字
        if (!TextUtils.isEmpty(inbox.getToUserInfo().getNote())) {
            // A non-empty note takes precedence over the nickname.
            holder.nickText.setText(inbox.getToUserInfo().getNote());
        } else {
            holder.nickText.setText(inbox.getToUserInfo().getNick());
        }
        //显示消息

        if(inbox.getMessageInfo() != null){
            // Conversations without message info get an empty preview rather than keeping the
            // previous row's text.
            SpannableStringBuilder span = EmojiHelper.showEmojiText(inbox.getMessageInfo().getContent(), context, holder.messageText);
            holder.messageText.setText(span);
        }
        else{
            holder.messageText.setText("");
        }

        //显示未读数量
        int unread = Integer.parseInt(inbox.getUnreadnum());
        if(unread > 99){
            unread = 99;
        }
        holder.unreadText.setText(String.format(Locale.CHINA,
                "%d", unread));

        if(unread > 0){
            holder.unreadText.setVisibility(View.VISIBLE);
        }
        else{
            holder.unreadText.setVisibility(View.GONE);
        }

        //点击回复
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras carry the other user's uid and the position captured when the row was
                // bound, so the position reflects the list as it was at that bind.
                Intent intent = new Intent(view.getContext(), DialogueActivity.class);
                intent.putExtra("uid", inbox.getToUserInfo().getUid());
                intent.putExtra("position", position);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return inboxes.size();
    }

    /**
     * Defers to RecyclerView's default item id behaviour.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
