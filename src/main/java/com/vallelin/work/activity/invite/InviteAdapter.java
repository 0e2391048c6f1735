/*
 * Binds a list of User records to invite rows in a RecyclerView. Each row shows an avatar, nick,
 * registration time and invite count. The list is held by reference, so the owning activity
 * changes it and sends the change notifications itself. Tapping the avatar or nick opens that
 * user's profile. Tapping the whole row opens that user's own invitees, but only when their invite
 * count is above zero. Holders are reused, so every bind resets images, visibility and listeners.
 */
package com.vallelin.work.activity.invite;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * This is the same list object the caller passed in; the constructor does not copy it.
     * Additions and removals made by the activity therefore show up here.
     */
    private List<User> users;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates InviteViewHolder instances.
        // viewType is ignored.
        bindViewHolder((InviteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    public InviteAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    public InviteViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite, parent, false);
        return new InviteViewHolder(view);
    }

    public void bindViewHolder(InviteViewHolder holder, int position) {
        final User user = users.get(position);

        // The placeholder and error images are set before the URL, so they apply both while
        // loading and when the load fails.
        holder.avatar.setDefaultImageResId(R.drawable.user_default);
        holder.avatar.setErrorImageResId(R.drawable.user_default);

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // An icon value of exactly "0" takes the else branch and gets an empty URL instead of
        // getIconurl(). Any other value, including null, loads the icon URL.
        if (!TextUtils.equals("0", user.getIcon())) {
            holder.avatar.setImageUrl(user.getIconurl(), imageLoader);
        } else {
            holder.avatar.setImageUrl("", imageLoader);

        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", user.getUid());
                // The flag lets startActivity run from whatever Context the adapter was given,
                // even one that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        holder.nick.setText(users.get(position).getNick());
        holder.nick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", user.getUid());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        String time = "注册时间：" + user.getCtime();
        holder.time.setText(time);

        String inviteNumStr = users.get(position).getInvitenum();
        holder.inviteNum.setText(inviteNumStr);

        // The count must be a decimal integer string; parseInt throws NumberFormatException on
        // null or non-numeric text. For example, "3" shows the invite block and arrow and makes
        // the row open SecondInviteeActivity for this user, while "0" hides both.
        if (Integer.parseInt(inviteNumStr) > 0) {
            holder.inviteLayout.setVisibility(View.VISIBLE);
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), SecondInviteeActivity.class);
                    intent.putExtra("uid", user.getUid());
                    intent.putExtra("nick", user.getNick());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            });
        } else {
            holder.inviteLayout.setVisibility(View.GONE);
            holder.arrowIcon.setVisibility(View.GONE);
            // Clearing the listener matters because holders are recycled. Without it, a
            // zero-invite row could keep the click handler of an earlier user bound to the same
            // holder.
            holder.itemView.setOnClickListener(null);
        }

    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up the row's child views once when the holder is created, so binding does not repeat
     * findViewById.
     */
    public class InviteViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatar;
        public TextView nick, time, inviteNum;
        public LinearLayout inviteLayout;
        public IconTextView arrowIcon;

        public InviteViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.icon);
            nick = (TextView) itemView.findViewById(R.id.nick);
            time = (TextView) itemView.findViewById(R.id.time);
            inviteLayout = (LinearLayout) itemView.findViewById(R.id.invite);
            inviteNum = (TextView) itemView.findViewById(R.id.invite_num);
            arrowIcon = (IconTextView) itemView.findViewById(R.id.icon_arrow);
        }
    }
}
