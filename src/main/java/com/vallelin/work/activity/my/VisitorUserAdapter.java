/*
 * Binds a list of visitor User records to rows showing an avatar, a nickname and how long ago the
 * visit was. Tapping a row opens ProfileActivity for that visitor's uid. The list is held by
 * reference, so whoever changes it must notify this adapter.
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
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.MyImageLoader;

import java.util.Calendar;
import java.util.List;

public class VisitorUserAdapter extends RecyclerView.Adapter<VisitorUserAdapter.ViewHolder> {
    private Context mContext;
    /**
     * The caller's list itself, not a copy; getItemCount and click handling read it live.
     */
    private List<User> mVisitorList;

    public VisitorUserAdapter(Context context, List<User> visitorlist) {
        mContext = context;
        mVisitorList = visitorlist;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivIcon;

        public TextView tvName;
        public TextView tvTime;

        public ViewHolder(View view) {
            super(view);

            ivIcon = (CircleImageView)view.findViewById(R.id.icon);

            tvName = (TextView)view.findViewById(R.id.name);
            tvTime = (TextView)view.findViewById(R.id.time);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_icon_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        User visitor = mVisitorList.get(position);

        // Set before setImageUrl so a recycled row shows the default avatar while loading and when
        // the load fails.
        holder.ivIcon.setDefaultImageResId(R.drawable.user_default);
        holder.ivIcon.setErrorImageResId(R.drawable.user_default);

        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        holder.ivIcon.setImageUrl(visitor.getIconurl(), imageLoader);

        holder.tvName.setText(visitor.getNick());

        // Visit time in seconds: relative text for recent visits, otherwise MM-dd
        long vtime = Long.parseLong(visitor.getVtime());
        // vtime is parsed as whole seconds, and Long.parseLong throws if it is null or not
        // numeric. A visit time in the future gives a negative interval and is shown as now.
        long interval = System.currentTimeMillis()/1000 - vtime;
        if (interval < 60) {
            holder.tvTime.setText(mContext.getString(R.string.now));
        } else if (interval < 60*60) {
            String timeStr = (interval/60) + mContext.getString(R.string.minute) + mContext.getString(R.string.before);
            holder.tvTime.setText(timeStr);
        } else if (interval < 60*60*24) {
            String timeStr = (interval/(60*60)) + mContext.getString(R.string.hour) + mContext.getString(R.string.before);
            holder.tvTime.setText(timeStr);
        } else if (interval < 60*60*24*4) {
            String timeStr = (interval/(60*60*24)) + mContext.getString(R.string.day) + mContext.getString(R.string.before);
            holder.tvTime.setText(timeStr);
        } else {
            // Uses the device's default time zone; MONTH is zero-based, hence the +1, so 5 March
            // shows as 03-05.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(vtime*1000);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            String timeStr = String.format("%02d",month) + "-" + String.format("%02d", day);
            holder.tvTime.setText(timeStr);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, because the position passed to onBindViewHolder goes stale
                // after inserts or removals elsewhere in the list.
                int position = holder.getAdapterPosition();
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("uid", mVisitorList.get(position).getUid());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVisitorList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
