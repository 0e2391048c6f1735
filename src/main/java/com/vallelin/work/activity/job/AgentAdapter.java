/*
 * Binds staff entries to RecyclerView rows showing a round avatar, the agent name and a mobile
 * number followed by a fixed text from resources. Views are looked up once per holder in
 * ViewHolder. onBindViewHolder fills them for the agent at the given position and wires the mobile
 * area to the system dialer.
 */
package com.vallelin.work.activity.job;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.Staff;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

/**
 * Agent rows of AgentActivity in the item_agent layout: avatar, name and mobile; tapping the
 * mobile opens the dialer. Holds the caller's list, so the caller notifies after changing it.
 */
public class AgentAdapter extends RecyclerView.Adapter<AgentAdapter.ViewHolder> {
    private Context mContext;
    private List<Staff> mAgentList;

    /**
     * An inner, non-static class; it looks up the row's four views once, and later binds reuse
     * them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView name;
        public TextView mobile;
        public LinearLayout mobileLayout;

        public ViewHolder(View v) {
            super(v);
            icon = (CircleImageView) v.findViewById(R.id.icon);
            name = (TextView) v.findViewById(R.id.name);
            mobile = (TextView) v.findViewById(R.id.mobile);
            mobileLayout = (LinearLayout) v.findViewById(R.id.layout_mobile);
        }
    }

    public AgentAdapter(Context context, List<Staff> agentList) {
        mContext = context;
        mAgentList = agentList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the parent's context and attachToRoot false, because RecyclerView adds the
        // row view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_agent, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Staff agent = mAgentList.get(position);

        // The default and error images are set before the URL, so a row shows the default avatar
        // while loading or when the load fails.
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.icon.setImageUrl(agent.getIconurl(), imageLoader);

        holder.name.setText(agent.getAgentname());
        // The number is followed by the wechat_as_same text in parentheses; a mobile of "123"
        // becomes "123(" plus that text plus ")".
        String mobileStr = agent.getMobile() + "(" + mContext.getString(R.string.wechat_as_same) + ")";
        holder.mobile.setText(mobileStr);
        // Set on every bind, since holders are recycled: a row always dials its current agent.
        holder.mobileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialer with the number; the user still places the
                // call, so no call permission is needed here.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + agent.getMobile()));
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAgentList.size();
    }
}
