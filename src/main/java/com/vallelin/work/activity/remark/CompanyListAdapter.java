/*
 * Shows a list of companies in a RecyclerView, one row per Company, and opens AddRemarkActivity
 * for the tapped company. onCreateViewHolder and onBindViewHolder hand their work to the public
 * create and bind methods. The row count follows the size of the list passed to the constructor,
 * which the adapter reads but never changes.
 */
package com.vallelin.work.activity.remark;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.model.Company;

import java.util.List;

public class CompanyListAdapter extends RecyclerView.Adapter<CompanyListAdapter.CompanyListViewHolder> {

    private Context context;
    private List<Company> companies;

    public CompanyListAdapter(Context context, List<Company> companies) {
        this.context = context;
        this.companies = companies;
    }

    /**
     * Inflates item_job_search, the same row layout JobSearchAdapter uses; parent only supplies
     * layout params, since attachToRoot is false.
     */
    public CompanyListViewHolder createCompanyViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job_search, parent, false);
        return new CompanyListViewHolder(v);
    }

    public void bindCompanyViewHolder(final CompanyListViewHolder holder, int position) {
        final Company company = companies.get(position);
        String name;
        // Prefers the short name and falls back to the full name when the short name is null or
        // empty, so a company with an empty short name shows its full name.
        if (!TextUtils.isEmpty(company.getShortname())) {
            name = company.getShortname();
        } else {
            name = company.getName();
        }
        holder.nameView.setText(name);

        // The click goes through LoginCheckClickListener's click callback rather
        // than a plain click listener.
        holder.itemView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                Intent i = new Intent(context, AddRemarkActivity.class);
                // The whole Company object travels under the key companyInfo, so AddRemarkActivity
                // has to read that exact key.
                i.putExtra("companyInfo", company);
                // NEW_TASK lets startActivity succeed when context is not an Activity, such as an
                // application context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the base value, RecyclerView.NO_ID, so rows have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public CompanyListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCompanyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CompanyListViewHolder holder, int position) {
        bindCompanyViewHolder(holder, position);
    }


    public class CompanyListViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView cateView;
        public TextView stateView;

        public CompanyListViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.company);
            cateView = (TextView) v.findViewById(R.id.cate);
            stateView = (TextView) v.findViewById(R.id.state);
        }
    }
}
