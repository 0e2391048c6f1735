/*
 * Binds each FormSource from a list shared with its caller to an item_form_source row. The name is
 * drawn with a 1-based position prefix, the second content field beneath it, both with the
 * source's keyword highlighted through CommonUtils.
 */
package com.vallelin.work.activity.form;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.FormSource;
import com.vallelin.work.util.CommonUtils;

import java.util.List;

public class FormSourceAdapter extends RecyclerView.Adapter<FormSourceAdapter.FormSourceHolder> {

    private Context context;
    /**
     * Held by reference; the caller changes this list and sends the matching notify calls.
     */
    private List<FormSource> sources;
    
    public FormSourceAdapter(Context context, List<FormSource> sources) {
        this.context = context;
        this.sources = sources;
    }
    
    @Override
    public FormSourceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_form_source, parent, false);
        FormSourceHolder holder = new FormSourceHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(FormSourceHolder holder, int position) {
        FormSource source = sources.get(position);
        // Rows are numbered from 1, so position 0 with the name "Alpha" shows "1 Alpha".
        String name = (position + 1) + " " + source.getName();
        holder.nameView.setText(CommonUtils.highlightText(context, name, source.getKeyword()));
        holder.contentView.setText(CommonUtils.highlightText(context, source.getContent2(), source.getKeyword()));
    }

    @Override
    public int getItemCount() {
        return sources.size();
    }

    @Override
    public long getItemId(int position) {
        // Delegates to RecyclerView.Adapter, which returns NO_ID while stable ids are off.
        return super.getItemId(position);
    }
    
    /**
     * Finds the two text views once per inflated row, so that binding does not search the view
     * tree again.
     */
    public static class FormSourceHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView contentView;
        
        public FormSourceHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            contentView = (TextView) view.findViewById(R.id.content);
        }
    }
}
