/*
 * Binds each Topic in the list it was given to a row that shows the topic name. A row tap sends a
 * local TOPIC_SELECT broadcast that carries the Topic. The list is owned and changed by
 * TopicActivity, which also sends the change notifications.
 */
package com.vallelin.work.activity.video.topic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Topic;

import java.util.List;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {

    private Context context;

    /**
     * The caller's list, held by reference; positions here index it directly, without any header
     * offset.
     */
    private List<Topic> topics;

    public TopicAdapter(Context context, List<Topic> topics) {
        this.context = context;
        this.topics = topics;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_topic, parent, false);
        return new TopicViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        final Topic topic = topics.get(position);

        holder.nameView.setText(topic.getName());

        // The listener captures this position's Topic, so it is set again on every bind and a
        // recycled row never sends a stale topic.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("TOPIC_SELECT");
                intent.putExtra("topic", topic);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public long getItemId(int id) {
        return super.getItemId(id);
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;

        public TopicViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
