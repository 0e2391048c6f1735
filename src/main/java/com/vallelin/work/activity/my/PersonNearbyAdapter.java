/*
 * Binds each nearby-user row from a map with the keys uid, distance and userInfo, plus post when
 * the user has one. A row shows the avatar, nick, gender tag, age, distance text and online state,
 * then either the first photo or the text of the post. The list is the activity's mNearbyList,
 * held by reference, so rows change only when the activity edits that list and notifies. Tapping a
 * post opens PostDetailActivity with its postid; tapping elsewhere on the row opens
 * ProfileActivity with the uid.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.forum.PostDetailActivity;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.User;
import com.vallelin.work.util.EmojiManager;
import com.vallelin.work.util.MyImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PersonNearbyAdapter extends RecyclerView.Adapter<PersonNearbyAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<HashMap<String, Object>> mNearbyList;

    public PersonNearbyAdapter(Context context, ArrayList<HashMap<String, Object>> nearbyList) {
        mContext = context;
        mNearbyList = nearbyList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView name;
        public LinearLayout tag;
        public IconTextView gender;
        public TextView age;
        public TextView distance;
        public IconTextView online;
        public TextView time;
        public NetworkImageView photo;
        public TextView content;

        public ViewHolder(View view) {
            super(view);
            icon = (CircleImageView) view.findViewById(R.id.user_icon);
            name = (TextView) view.findViewById(R.id.name);
            tag = (LinearLayout) view.findViewById(R.id.tag);
            gender = (IconTextView) view.findViewById(R.id.gender);
            age = (TextView) view.findViewById(R.id.age);
            distance = (TextView) view.findViewById(R.id.distance);
            online = (IconTextView) view.findViewById(R.id.online);
            time = (TextView) view.findViewById(R.id.time);
            photo = (NetworkImageView) view.findViewById(R.id.post_photo);
            content = (TextView) view.findViewById(R.id.post_content);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person_nearby, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HashMap<String, Object> map = mNearbyList.get(position);
        final User user = (User) map.get("userInfo");
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        // An icon value of "0" sets an empty URL, so the default image shows; any other value
        // loads iconurl.
        if (user.getIcon().equals("0")) {
            holder.icon.setImageUrl("", imageLoader);
        } else {
            holder.icon.setImageUrl(user.getIconurl(), imageLoader);
        }

        holder.name.setText(user.getNick());
        // Gender "1" gets the man icon on a blue tag; any other value gets the woman icon on a red
        // tag.
        if (user.getGender().equals("1")) {
            holder.gender.setText(R.string.ico_man);
            holder.tag.setBackgroundResource(R.drawable.bg_text_blue);
        } else {
            holder.gender.setText(R.string.ico_woman);
            holder.tag.setBackgroundResource(R.drawable.bg_text_red);
        }
        // Age is a string that must hold an integer. The text is always set but shown only when
        // the number is above 0.
        holder.age.setText(user.getAge());
        if (Integer.parseInt(user.getAge()) > 0) {
            holder.age.setVisibility(View.VISIBLE);
        } else {
            holder.age.setVisibility(View.GONE);
        }

        // A distance above 1000 is shown in km with one decimal, so 1534 gives 1.534 and then
        // "1.5km". A distance of 1000 or less stays in metres, as in "1000m".
        int dis = (Integer) map.get("distance");
        String disStr;
        if (dis > 1000) {
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            disStr = decimalFormat.format(dis / 1000f) + "km";
        } else {
            disStr = dis + "m";
        }
        holder.distance.setText(disStr);

        if (user.isOnline()) {
            holder.online.setText(R.string.ico_all);
            holder.online.setTextColor(ContextCompat.getColor(mContext, R.color.green));
            holder.time.setText(mContext.getString(R.string.online));
        } else {
            holder.online.setText(R.string.ico_leave);
            holder.online.setTextColor(ContextCompat.getColor(mContext, R.color.blue_light));
            holder.time.setText(mContext.getString(R.string.leave));
        }

        // Holders are reused, so both branches set the visibility of the photo and the text to
        // clear whatever a previous row left.
        if (map.containsKey("post")) {
            Post post = (Post) map.get("post");
            // A post with photos shows only its first photo on a gray placeholder; a post without
            // photos shows its text with emoji converted.
            if (post.getPhotoList().size() > 0) {
                holder.photo.setDefaultImageResId(R.color.gray_eee);
                holder.photo.setErrorImageResId(R.color.gray_eee);
                holder.photo.setImageUrl(post.getPhotoList().get(0).getUrl(), imageLoader);
                holder.photo.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
            } else {
                holder.content.setText(EmojiManager.convertEmoji(post.getContent(), mContext, holder.content));
                holder.photo.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
            }

            // The postid is copied into a final local so that each listener opens the post bound
            // to this row.
            final String postid = post.getPostid();
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PostDetailActivity.class);
                    intent.putExtra("postid", postid);
                    mContext.startActivity(intent);
                }
            });
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PostDetailActivity.class);
                    intent.putExtra("postid", postid);
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.photo.setVisibility(View.GONE);
            holder.content.setVisibility(View.GONE);
        }

        // The uid is captured at bind time, so a click opens the profile of the row this holder
        // was last bound to.
        final String uid = user.getUid();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("uid", uid);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mNearbyList.size();
    }
}
