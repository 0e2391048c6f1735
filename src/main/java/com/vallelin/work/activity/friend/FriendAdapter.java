/*
 * Binds User objects to friend rows, showing the avatar, a staff marker and the note or nickname,
 * and routes taps on them. A tap opens the profile screen for that user. A long tap records the
 * row's position and shows a NoteEditDialog whose layout click opens NoteActivity for that friend.
 * The users list is owned by the caller, which changes it and issues the notify calls, while this
 * adapter only reads it. FriendActivity uses it wrapped in a HeaderFooterAdapter, so positions
 * reported by a holder include the header.
 */
package com.vallelin.work.activity.friend;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.NoteEditDialog;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<User> users;
    /**
     * Adapter position of the last long-pressed row as reported through the wrapping adapter; read
     * later by the dialog's click listener.
     */
    private int selectedPosition;

    public FriendAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateItemView(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((FriendViewHolder) viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public RelativeLayout staffFlag;
        public TextView nickView;

        public FriendViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.icon);
            staffFlag = (RelativeLayout) itemView.findViewById(R.id.layout_staff_flag);
            nickView = (TextView) itemView.findViewById(R.id.nick);
        }
    }

    public FriendViewHolder inflateItemView(ViewGroup viewGroup, int i) {
        View viewItem = LayoutInflater.from(context).inflate(R.layout.item_friend, viewGroup, false);
        return new FriendViewHolder(viewItem);
    }

    public void bindItem(final FriendViewHolder holder, final int position) {
        final User user = users.get(position);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // Default and error images are set before the URL, so a blank or failing icon falls back
        // to the stock portrait.
        holder.avatar.setDefaultImageResId(R.drawable.user_default);
        holder.avatar.setErrorImageResId(R.drawable.user_default);
        // When the icon field equals "0" the URL is blanked so the default image shows; otherwise
        // the full icon URL is loaded.
        if (!TextUtils.equals(user.getIcon(), "0")) {
            holder.avatar.setImageUrl(user.getIconurl(), imageLoader);
        } else {
            holder.avatar.setImageUrl("", imageLoader);  // empty icon string, set default portrait image
        }
        // Only users whose type is 2 get the staff marker; visibility is set both ways because
        // recycled holders keep the previous row's state.
        if (user.getType() == 2) {
            holder.staffFlag.setVisibility(View.VISIBLE);
        } else {
            holder.staffFlag.setVisibility(View.GONE);
        }
        String note = users.get(position).getNote();
        // A non-empty note replaces the nickname as the displayed name.
        if (!TextUtils.isEmpty(note)) {
            holder.nickView.setText(note);
        } else {
            holder.nickView.setText(users.get(position).getNick());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", user.getUid());
                // The flag lets startActivity work even when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Read when the long press happens rather than captured from position, so the
                // value stays correct after inserts or removals shift rows.
                selectedPosition = holder.getAdapterPosition();
                showNoteDialog();
                return true;
            }
        });
    }

    /**
     * Depends on selectedPosition having been set by the long-press handler just before. The
     * extras carry the friend's uid and nickname, which NoteActivity uses as the request target
     * and as the initial text.
     */
    private void showNoteDialog() {
        final NoteEditDialog dialog = new NoteEditDialog(context);
        dialog.setLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position includes the header, hence the -1
                Intent intent = new Intent(context, NoteActivity.class);
                intent.putExtra("fuid", users.get(selectedPosition-1).getUid());
                intent.putExtra("nick", users.get(selectedPosition-1).getNick());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
