/*
 * Binds a list of users to rows showing avatar, nickname and a relative time derived from each
 * user's vtime. The time falls into now, minutes, hours or days ago, then a month-day date after
 * four days. Tapping a row opens ProfileActivity for the user at the holder's current position.
 * Avatars load through a shared Volley ImageLoader.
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

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    /**
     * Held by reference; the click handler reads it at click time, so it must still match what the
     * adapter was last notified about.
     */
    private List<User> users;
    private Context context;

    public UserAdapter(Context context, List<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_icon_list, parent, false);
        UserViewHolder vh = new UserViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, int position) {
        final User user = users.get(position);
        // Default and error images are set before the URL, so the placeholder shows while loading
        // and stays if loading fails.
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.icon.setImageUrl(user.getIconurl(), imageLoader);
        holder.nameView.setText(user.getNick());

        String timeStr;
        // vtime is treated as epoch seconds in a string; a null or non-numeric value makes
        // Long.parseLong throw NumberFormatException. A vtime in the future gives a negative
        // difference and shows as now.
        long timeDif = System.currentTimeMillis() / 1000 - Long.parseLong(user.getVtime());
        // Integer division truncates. 200 seconds gives 3 minutes, 7500 seconds gives 2 hours, and
        // 300000 seconds gives 3 days; from 345600 seconds (4 days) on, a date is shown.
        if (timeDif < 60) {
            // 1分钟内
            timeStr = context.getString(R.string.now);
        } else  if (timeDif < 60*60) {
            // 1小时内
            timeStr = timeDif / 60 + context.getString(R.string.minute) + context.getString(R.string.before);
        } else if (timeDif < 60*60*24) {
            // 1天内
            timeStr = timeDif / (60*60) + context.getString(R.string.hour) + context.getString(R.string.before);
        } else if (timeDif < 60*60*24*4) {
            // 4天内
            timeStr = timeDif / (60*60*24) + context.getString(R.string.day) + context.getString(R.string.before);
        } else {
            // 显示月份-日
            Calendar cal = Calendar.getInstance();
            // Converts seconds back to milliseconds; the Calendar uses the device's default time
            // zone.
            cal.setTimeInMillis(Long.parseLong(user.getVtime()) * 1000);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, hence the +1 above. Each part is zero-padded to two
            // digits, so March 5 becomes 03-05.
            timeStr = String.format(Locale.CHINA, "%02d", month) + "-" + String.format(Locale.CHINA, "%02d", day);
        }
        holder.timeView.setText(timeStr);

        // 点击跳转
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens rather than captured at bind time,
                // so it stays right after inserts or removals. NO_POSITION means the holder is no
                // longer bound to an item.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", users.get(position).getUid());
                // Required because context may not be an Activity, and Android rejects
                // startActivity from a non-Activity context without this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView nameView;
        public TextView timeView;

        public UserViewHolder(View itemView) {
            super(itemView);
            icon = (CircleImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            timeView = (TextView) itemView.findViewById(R.id.time);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns RecyclerView.Adapter's default NO_ID; stable ids are not used.
        return super.getItemId(position);
    }
}
