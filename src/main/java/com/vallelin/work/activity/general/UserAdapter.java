/*
 * Binds a list of User objects into rows showing avatar, staff badge, nickname and optional intro,
 * and opens ProfileActivity for the tapped user. Avatars are loaded through the Volley ImageLoader
 * shared by RequestManager2, with a default picture used when the user has none. The stored
 * Context, not the parent view's, inflates rows and starts the profile screen.
 */
package com.vallelin.work.activity.general;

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
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<User> users;

    public UserAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateViewHolder(viewGroup, i);
    }

    public UserViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating with the stored context means row theming follows that context rather than the
        // RecyclerView's.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_user_list, viewGroup, false);

        return new UserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindUser((UserViewHolder)viewHolder, i);
    }

    public void bindUser(UserViewHolder holder, int i) {
        final User user = users.get(i);

        // Default and error images are set before the URL so every outcome, including a failed or
        // empty load, ends on the stock user picture.
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);

        String icon = user.getIcon();
        String iconurl = user.getIconurl();

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

        // An icon value of "0" marks a user without an uploaded avatar; an empty URL is passed
        // then so a recycled row drops the previous user's picture. A null icon would throw here.
        if (!icon.equals("0")) {
            holder.icon.setImageUrl(iconurl, imageLoader);
        } else {
            holder.icon.setImageUrl("", imageLoader);
        }

        // Only users of type 2 show the staff badge; every other type hides it.
        if (user.getType() == 2) {
            holder.staffFlag.setVisibility(View.VISIBLE);
        } else {
            holder.staffFlag.setVisibility(View.GONE);
        }


        String intro = user.getIntro();
        String nick = user.getNick();

        // The nickname is set in both branches; the intro line is shown only when non-empty, so an
        // empty or null intro collapses the row to the name alone.
        if (!TextUtils.isEmpty(intro)) {
            holder.nick.setText(nick);
            holder.intro.setText(intro);
            holder.intro.setVisibility(View.VISIBLE);
        } else {
            holder.nick.setText(nick);
            holder.intro.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", user.getUid());
                // The stored context may not be an Activity, so the profile screen is started in a
                // new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public RelativeLayout staffFlag;
        public TextView nick;
        public TextView intro;

        public UserViewHolder(View view) {
            super(view);

            icon = (CircleImageView) view.findViewById(R.id.icon);
            staffFlag = (RelativeLayout) view.findViewById(R.id.layout_staff_flag);
            nick = (TextView) view.findViewById(R.id.nick);
            intro = (TextView) view.findViewById(R.id.intro);
        }

    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }



}
