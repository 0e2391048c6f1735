/*
 * Shows invited users in a RecyclerView, one row per User, with an avatar, nickname, a labelled
 * creation time and an invite count. onCreateViewHolder inflates a row and ViewHolder caches its
 * child views, then onBindViewHolder fills them from the list entry at the given position. Tapping
 * the avatar or nickname opens ProfileActivity with that user's uid. When the invite count is
 * above zero, tapping the whole row opens SecondInviteeActivity with the uid and nick.
 */
package com.vallelin.work.activity.invite;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.MyImageLoader;

import java.util.List;

public class InviteeAdapter extends RecyclerView.Adapter<InviteeAdapter.ViewHolder> {
    /**
     * Read on every bind and by getItemCount, so the row count follows this list's current size.
     */
    private List<User> mInviteeList;
    /**
     * Used to start ProfileActivity from the avatar and nickname listeners.
     */
    private Context mContext;

    public InviteeAdapter(Context context, List<User> inviteeList) {
        mContext = context;
        mInviteeList = inviteeList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Default and error images are set on every bind because rows are recycled and may hold
        // another user's settings.
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);

        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        // An icon value of "0" passes an empty URL rather than the user's icon URL; the call still
        // runs, so a recycled row's earlier URL is replaced.
        if(!mInviteeList.get(position).getIcon().equals("0")){
            holder.icon.setImageUrl(mInviteeList.get(position).getIconurl(), imageLoader);
        }
        else{
            holder.icon.setImageUrl("", imageLoader);
        }
        // Each listener captures the position given at bind time and reads the list entry at that
        // index when tapped.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("uid", mInviteeList.get(position).getUid());
                mContext.startActivity(intent);
            }
        });

        holder.nick.setText(mInviteeList.get(position).getNick());
        holder.nick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("uid", mInviteeList.get(position).getUid());
                mContext.startActivity(intent);
            }
        });

        holder.time.setText("注册时间：" + mInviteeList.get(position).getCtime());

        // The invite count arrives as a string and is both shown and parsed, so it must be a
        // decimal integer or parseInt throws NumberFormatException. For example, "3" shows the
        // invite section and arrow and makes the row clickable, while "0" hides both.
        String inviteNum = mInviteeList.get(position).getInvitenum();
        holder.invitenum.setText(inviteNum);
        if(Integer.parseInt(inviteNum) > 0) {
            holder.invite.setVisibility(View.VISIBLE);
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), SecondInviteeActivity.class);
                    intent.putExtra("uid", mInviteeList.get(position).getUid());
                    intent.putExtra("nick", mInviteeList.get(position).getNick());
                    v.getContext().startActivity(intent);
                }
            });
        }
        else {
            holder.invite.setVisibility(View.GONE);
            holder.arrowIcon.setVisibility(View.GONE);
            // Clears any listener left from an earlier bind of this recycled row, so a row with no
            // invitees does not open the second-level list.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mInviteeList.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binds reuse them without calling
     * findViewById again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView nick;
        public TextView time;
        public LinearLayout invite;
        public TextView invitenum;
        public IconTextView arrowIcon;

        public ViewHolder(View view) {
            super(view);
            icon = (CircleImageView) view.findViewById(R.id.icon);
            nick = (TextView) view.findViewById(R.id.nick);
            time = (TextView) view.findViewById(R.id.time);
            invite = (LinearLayout) view.findViewById(R.id.invite);
            invitenum = (TextView) view.findViewById(R.id.invite_num);
            arrowIcon = (IconTextView)view.findViewById(R.id.icon_arrow);
        }
    }
}
