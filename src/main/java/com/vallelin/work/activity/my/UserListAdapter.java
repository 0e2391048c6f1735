/*
 * Shows users in a RecyclerView as a circular avatar with the nickname beside it. Avatars load
 * from each user's icon URL through the ImageLoader shared by RequestManager2. Tapping a row opens
 * ProfileActivity for that user's uid. The list passed in is read by position and never changed
 * here.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<User> users;

    public UserListAdapter(Context context, List<User> users){
        this.context = context;
        this.users = users;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_icon_list, parent, false);
        UserViewHolder holder = new UserViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((UserViewHolder)holder, position);
    }

    public void bindViewHolder(UserViewHolder holder, int position){
        final User user = users.get(position);

        // The default and error images are set on every bind, so a recycled holder shows the
        // placeholder until the new URL loads, or if it fails.
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.icon.setImageUrl(user.getIconurl(), imageLoader);
        holder.name.setText(user.getNick());

        // The listener captures the User from this bind. Rebinding a recycled holder replaces it,
        // so a tap always opens the profile of the row currently shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", user.getUid());
                // NEW_TASK is required if `context` is not an Activity. Starting an activity from
                // a plain context without it throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    /**
     * Non-static inner class, so each holder keeps a reference to the adapter. Both views are
     * looked up once here rather than on every bind.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView name;

        public UserViewHolder(View itemView) {
            super(itemView);

            icon = (CircleImageView)itemView.findViewById(R.id.icon);
            name = (TextView)itemView.findViewById(R.id.name);
        }
    }

}
