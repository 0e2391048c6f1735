/*
 * Shows a list of FAQ entries as rows that each display a title, and opens FAQDetailActivity with
 * the entry's id when a row is tapped. The RecyclerView callbacks onCreateViewHolder and
 * onBindViewHolder hand off to inflateViewHolder and bindViewHolder, which work on the list given
 * to the constructor.
 */
package com.vallelin.work.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.FAQ;

import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<FAQ> faqs;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only place holders are made, and the
        // adapter has a single view type.
        bindViewHolder((FaqViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public FaqViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.faq);
        }
    }

    public FaqAdapter(Context context, List<FAQ> faqs) {
        this.context = context;
        this.faqs = faqs;
    }

    public FaqViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_faq, parent, false);
        return new FaqViewHolder(itemView);
    }

    public void bindViewHolder(FaqViewHolder holder, int position) {
        // The position indexes straight into faqs, so the list must not change size without a
        // matching notify call, or get can throw IndexOutOfBoundsException.
        final FAQ faq = faqs.get(position);
        holder.title.setText(faq.getTitle());
        // A fresh listener is set on every bind and captures this row's faq, so a recycled view
        // opens the entry it shows now rather than an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FAQDetailActivity.class);
                intent.putExtra("faqid", faq.getFaqid());
                // NEW_TASK lets startActivity work when the stored context is not an Activity,
                // such as an application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // The row count follows faqs.size(), so an empty list shows no rows.
        return faqs.size();
    }

}
