/*
 * Shows PackStat entries in a RecyclerView, one row each, with the entry's name and a formatted
 * count. The count text comes from a string resource template with its placeholder filled. The
 * adapter only displays data: it has no listeners and never changes the list.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.PackStat;

import java.util.List;

public class PackStatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<PackStat> stats;

    public PackStatAdapter(Context context, List<PackStat> stats){
        this.context = context;
        this.stats = stats;
    }

    public PackStatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_package_stat, parent, false);
        PackStatViewHolder holder = new PackStatViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PackStatViewHolder)holder, position);
    }

    public void bindViewHolder(PackStatViewHolder holder, int position){
        final PackStat stat = stats.get(position);

        holder.nameText.setText(stat.getName());

        // Every "{num}" in the template is replaced by the count. For example, a template "Total
        // {num}" with num 3 gives "Total 3". A template without the placeholder is shown
        // unchanged.
        String num = context.getString(R.string.package_num).replace("{num}", String.valueOf(stat.getNum()));
        holder.numText.setText(num);

    }

    @Override
    public int getItemCount() {
        return stats.size();
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class PackStatViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView numText;

        public PackStatViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView)itemView.findViewById(R.id.name);
            numText = (TextView)itemView.findViewById(R.id.num);
        }
    }

}
