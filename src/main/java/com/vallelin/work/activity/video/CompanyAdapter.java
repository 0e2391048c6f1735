/*
 * Binds each Company of a shared list to a one-text row and turns a tap on that row into a local
 * broadcast carrying the whole Company object. RecyclerView calls onCreateViewHolder to inflate
 * rows and onBindViewHolder to fill them, and it reads the size through getItemCount, so the
 * list's current length counts at each layout.
 */
package com.vallelin.work.activity.video;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Company;

import java.util.List;

/**
 * Rows of CompanyActivity's picker. Reads the list owned by CompanyActivity, which edits it in
 * place. A tap broadcasts COMPANY_SELECT with the company; the picker closes on it and the publish
 * screen takes the company.
 */
public class CompanyAdapter extends RecyclerView.Adapter<CompanyAdapter.CompanyViewHolder> {

    private Context context;

    /**
     * Held by reference, not copied; the rows change only after the adapter is notified of edits
     * to this list.
     */
    private List<Company> companies;

    public CompanyAdapter(Context context, List<Company> companies) {
        this.context = context;
        this.companies = companies;
    }

    @Override
    public CompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_video_company, parent, false);
        return new CompanyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CompanyViewHolder holder, int position) {
        // Final so the anonymous listener can capture it; each bind sets a new listener, so a
        // recycled row sends the company it now shows.
        final Company company = companies.get(position);

        holder.nameView.setText(company.getShortname());

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("COMPANY_SELECT");
                // Put as a Serializable, the form VideoPublishActivity reads back with
                // getSerializableExtra.
                intent.putExtra("company", company);
                // Only receivers registered with LocalBroadcastManager in this process get it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    public class CompanyViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;

        public CompanyViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
        }
    }
}
