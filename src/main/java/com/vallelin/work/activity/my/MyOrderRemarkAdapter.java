/*
 * Binds each Order in a list to an item_order_remark row, showing the company short name with the
 * job category, a state label looked up from a string array, the company logo, a fee line and the
 * interview date. The list is kept as the caller passed it and is read again on every bind. Three
 * click targets start activities: the company text opens job detail, the remark button opens the
 * add-remark screen with order and company data, and the whole row opens order detail.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.job.AddRemarkActivity;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.Order;
import com.vallelin.work.util.MyImageLoader;

import java.util.List;

public class MyOrderRemarkAdapter extends RecyclerView.Adapter<MyOrderRemarkAdapter.ViewHolder> {

    private Context mContext;
    private List<Order> mOrderList;
    /**
     * Indexed directly by order.getState(), so every order state must be a valid index into the
     * order_states array or binding throws.
     */
    private String[] mOrderStates;

    public MyOrderRemarkAdapter(Context context, List<Order> orderList) {
        mContext = context;
        mOrderList = orderList;
        mOrderStates = context.getResources().getStringArray(R.array.order_states);
    }

    /**
     * Looks up the row's views once per inflated row so that rebinding a recycled row only sets
     * their contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView time, state, company, fee;
        public NetworkImageView logo;
        public TextView remark;
        public ViewHolder(View view){
            super(view);
            time = (TextView) view.findViewById(R.id.time);
            state = (TextView) view.findViewById(R.id.state);
            logo = (NetworkImageView) view.findViewById(R.id.logo);
            company = (TextView) view.findViewById(R.id.company);
            fee = (TextView) view.findViewById(R.id.fee);
            remark = (TextView) view.findViewById(R.id.remark);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent with attachToRoot false, so the parent's layout params apply
        // but RecyclerView itself adds the view.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_order_remark, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each order is expected to carry job info, and that job to carry company info; these are
        // final so the click listeners below can capture them.
        final Order order = mOrderList.get(position);
        final Job job = order.getJobInfo();
        final Company company = job.getCompanyinfo();
        String jobcom = company.getShortname()+" "+job.getJobcatename();
        holder.company.setText(jobcom);
        holder.company.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, JobDetailActivity.class);
                intent.putExtra("jobid", job.getJobid());
                intent.putExtra("companyname", company.getShortname());
                mContext.startActivity(intent);
            }
        });
        holder.state.setText(mOrderStates[order.getState()]);
        // Default and error images are set before the URL, so an empty or failing URL falls back
        // to the company placeholder.
        holder.logo.setDefaultImageResId(R.drawable.company_default);
        holder.logo.setErrorImageResId(R.drawable.company_default);
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        // A company id of "0" or a non-positive icon number means no logo, so the empty URL leaves
        // the default image. The icon is only read when the company id is not "0".
        if(job.getCompanyid().equals("0") || job.getCompanyinfo().getIcon()<=0) {
            holder.logo.setImageUrl("", imageLoader);
        }else {
            holder.logo.setImageUrl(company.getIconurl(), imageLoader);
        }
        // The three fees are summed; for example 100 + 50 + 0 gives 150, which shows as the
        // collect_fee text, then 150, then the yuan text.
        int price = order.getAgencyfee()+order.getServicefee()+order.getBaseprice();
        String fee = "";
        // A subsidy description wins unless it is empty or equals that literal marker string;
        // otherwise a positive price shows the collected fee, and zero or less shows the free
        // text.
        if(!TextUtils.isEmpty(order.getSubsidydesc()) && !order.getSubsidydesc().equals("无返费")){
            fee = order.getSubsidydesc();
        }else if(price > 0) {
            fee = mContext.getString(R.string.collect_fee)+price+mContext.getString(R.string.yuan);
        }else{
            fee = mContext.getString(R.string.free);
        }
        holder.fee.setText(fee);
        // The fee variable is reused for the time label; only the first ten characters of ctime
        // are kept, so ctime must be at least that long or substring throws.
        fee = mContext.getString(R.string.interview_time)+"："+order.getCtime().substring(0, 10);
        holder.time.setText(fee);
        holder.remark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, AddRemarkActivity.class);
                i.putExtra("ordid", order.getOrdid());
                i.putExtra("companyid", company.getCompanyid());
                i.putExtra("iconurl", company.getIconurl());
                i.putExtra("companyname", company.getShortname());
                mContext.startActivity(i);
            }
        });
        // A remark flag of 1 hides the button with INVISIBLE, keeping its space; both branches set
        // visibility because holders are recycled and may carry the other state.
        if(order.getRemark() == 1){
            holder.remark.setVisibility(View.INVISIBLE);
        }else{
            holder.remark.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, OrderDetailActivity.class);
                intent.putExtra("ordid", order.getOrdid());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mOrderList.size();
    }

    @Override
    public long getItemId(int position) {
        // Delegating to the superclass returns RecyclerView.NO_ID, so items have no stable ids.
        return super.getItemId(position);
    }
}
