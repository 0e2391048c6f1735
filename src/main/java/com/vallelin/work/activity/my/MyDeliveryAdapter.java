/*
 * A RecyclerView adapter that lists the user's job deliveries, binding each Delivery with its Job
 * and that job's Company into one item_delivery row. Each row's action button depends on the
 * delivery state: state 1 offers delivering again, and any other state offers cancelling. A tap
 * opens a ConfirmDialog, and on confirm the adapter queues a POST through ActivityApiRequest with
 * mHandler as the reply target, then sends a local broadcast carrying the row position. Tapping
 * anywhere else on the row opens JobDetailActivity for that job.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Delivery;
import com.vallelin.work.model.Job;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDeliveryAdapter extends RecyclerView.Adapter<MyDeliveryAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference, not copied, so the caller's changes to this list show up in getItemCount
     * and onBindViewHolder, and the caller must notify the adapter of them.
     */
    private List<Delivery> mDeliveryList;
    /**
     * Reads the "user" preferences, which supply the uid sent with every deliver and cancel
     * request.
     */
    private SharePreferenceUtil util;

    public MyDeliveryAdapter(Context context, List<Delivery> list) {
        mContext = context;
        mDeliveryList = list;
        util = SharePreferenceUtil.getInstance(context, "user");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_delivery, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Job and company are read without null checks, so each Delivery must carry job info with
        // company info, or binding throws.
        final Delivery delivery = mDeliveryList.get(position);
        final Job job = delivery.getJobInfo();
        final Company company = job.getCompanyinfo();

        String jobStr = company.getShortname() + " " + job.getJobcatename();
        holder.job.setText(jobStr);

        // State 1 shows the overdue text and a filled re-deliver button. Every other state value
        // shows the delivered text and an outlined cancel button, so a recycled row is fully reset
        // either way.
        if (delivery.getState() == 1) {
            holder.state.setText(mContext.getString(R.string.job_deliver_overdue));
            holder.delivery.setText(mContext.getString(R.string.job_deliver_again));
            holder.delivery.setBackgroundResource(R.drawable.button_selector_main);
        } else {
            holder.state.setText(mContext.getString(R.string.job_delivered));
            holder.delivery.setText(mContext.getString(R.string.job_deliver_cancel));
            holder.delivery.setBackgroundResource(R.drawable.border_main2_layer_bgwhite);
        }

        holder.delivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bound position,
                // because rows can shift between binding and the click. RecyclerView returns
                // NO_POSITION (-1) if the item is no longer in the adapter.
                int index = holder.getAdapterPosition();
                if (delivery.getState() == 1) {
                    // Delivering again is allowed only while both stop and del are 0. A stopped or
                    // deleted job shows a toast instead of the dialog.
                    if ((job.getStop() == 0) && (job.getDel() == 0)) {
                        // 再投
                        showDeliverConfirmDialog(delivery.getJobid(), index);
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.job_has_stop), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 取消投递
                    showCancelConfirmDialog(delivery.getJobid(), index);
                }
            }
        });

        holder.logo.setDefaultImageResId(R.drawable.company_default);
        holder.logo.setErrorImageResId(R.drawable.company_default);
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        // An icon value above 0 loads the company logo. Otherwise an empty URL leaves the default
        // image.
        if (job.getCompanyinfo().getIcon() > 0) {        // 有头像
            holder.logo.setImageUrl(company.getIconurl(), imageLoader);
        } else {
            holder.logo.setImageUrl("", imageLoader);
        }
        holder.company.setText(company.getShortname());
        holder.jobcate.setText(job.getJobcatename());
        holder.salary.setText(job.getPay());
        holder.unit.setText(job.getPayunit());
        // Joins the non-empty parts with spaces. For example, city "A", an empty district and town
        // "T" give "A T". With an empty city and district "D", the result starts with a space: "
        // D".
        String addressStr = "";
        if (!TextUtils.isEmpty(job.getCitystr())) {
            addressStr += job.getCitystr();
        }
        if (!TextUtils.isEmpty(job.getDiststr())) {
            addressStr += " " + job.getDiststr();
        }
        if (!TextUtils.isEmpty(company.getTown())) {
            addressStr += " " + company.getTown();
        }
        holder.address.setText(addressStr);

        // A non-empty subsidy shows the subsidy flag on the main colour with the subsidy amount.
        // Otherwise the collect flag on main3 is shown with the expenses value.
        if (!TextUtils.isEmpty(job.getSubsidy())) {
            holder.feeType.setText(mContext.getString(R.string.subsidy_flag));
            holder.feeType.setBackgroundColor(ContextCompat.getColor(mContext, R.color.main));
            holder.expenses.setText(job.getSubsidy());
        } else {
            holder.feeType.setText(mContext.getString(R.string.collect_flag));
            holder.feeType.setBackgroundColor(ContextCompat.getColor(mContext, R.color.main3));
            holder.expenses.setText(job.getExpenses());
        }

        if (!TextUtils.isEmpty(job.getRecommendfee())) {
            holder.recommendLayout.setVisibility(View.VISIBLE);
            holder.recommend.setText(job.getRecommendfee());
        } else {
            // The text is cleared as well as hidden, so a recycled row carries no recommend fee
            // from its previous item.
            holder.recommendLayout.setVisibility(View.GONE);
            holder.recommend.setText("");
        }
        // Keeps the first 16 characters, for example "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd
        // HH:mm". A ctime shorter than 16 characters throws StringIndexOutOfBoundsException.
        holder.time.setText(delivery.getCtime().substring(0, 16));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives the job id and the company's short name as the extras
                // "jobid" and "companyname".
                Intent intent = new Intent(v.getContext(), JobDetailActivity.class);
                intent.putExtra("jobid", job.getJobid());
                intent.putExtra("companyname", company.getShortname());
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDeliveryList.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base class, which returns RecyclerView.NO_ID when stable ids are not
        // enabled.
        return super.getItemId(position);
    }

    /**
     * Looks up every child view once when the row is inflated, so binding only sets values on
     * cached references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView job;
        public TextView state;
        public NetworkImageView logo;
        public TextView company;
        public TextView jobcate;
        public TextView salary;
        public TextView address;
        public TextView unit;
        public TextView expenses;
        public TextView feeType;

        public TextView recommend;
        public LinearLayout recommendLayout;
        public TextView time;
        public TextView delivery;

        public ViewHolder(View view) {
            super(view);
            job = (TextView) view.findViewById(R.id.job);
            state = (TextView) view.findViewById(R.id.state);
            logo = (NetworkImageView) view.findViewById(R.id.logo);
            company = (TextView) view.findViewById(R.id.company);
            jobcate = (TextView) view.findViewById(R.id.job_cate);
            salary = (TextView) view.findViewById(R.id.salary);
            address = (TextView) view.findViewById(R.id.address);
            unit = (TextView) view.findViewById(R.id.pay_unit);
            expenses = (TextView) view.findViewById(R.id.expenses);
            feeType = (TextView) view.findViewById(R.id.fee_type);
            recommend = (TextView) view.findViewById(R.id.recommend);
            recommendLayout = (LinearLayout) view.findViewById(R.id.layout_recommend);
            time = (TextView) view.findViewById(R.id.time);
            delivery = (TextView) view.findViewById(R.id.delivery);
        }
    }

    /**
     * Created with the adapter and handed to every request as the target for its reply message.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Static, with only a weak reference to the adapter, so messages still queued after the screen
     * goes away do not keep the adapter and its Context alive. Replies are handled only while the
     * adapter is still reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MyDeliveryAdapter> mAdapter;

        public MyHandler(MyDeliveryAdapter adapter) {
            mAdapter = new WeakReference<MyDeliveryAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mAdapter.get() != null) {
                switch (msg.what) {
                    case 1:
                        break;
                    case 2:
                        break;
                }
            }
        }
    }

    /**
     * Sends jobid and uid with request code 1. The JOB_DELIVER broadcast goes out right after the
     * request is queued, so receivers hear of the position before any server reply arrives.
     */
    private void deliver(String jobid, int position) {
        Map<String, String> map = new HashMap<>();
        map.put("jobid", jobid);
        map.put("uid", util.getUid());
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.JOB_DELIVER, ""), 1, mHandler, map);

        Intent intent = new Intent();
        intent.setAction("JOB_DELIVER");
        intent.putExtra("position", position);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.sendBroadcast(intent);
    }

    /**
     * Mirrors deliver with request code 2 and the JOB_DELIVER_CANCEL action. The receiver gets the
     * position taken when the button was clicked.
     */
    private void deliverCancel(String jobid, int position) {
        Map<String, String> map = new HashMap<>();
        map.put("jobid", jobid);
        map.put("uid", util.getUid());
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.JOB_DELIVER_CANCEL, ""), 2, mHandler, map);

        Intent intent = new Intent();
        intent.setAction("JOB_DELIVER_CANCEL");
        intent.putExtra("position", position);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.sendBroadcast(intent);
    }

    /**
     * Only the confirm callback sends the request. It runs deliver first and dismisses the dialog
     * afterwards.
     */
    private void showDeliverConfirmDialog(final String jobid, final int position) {
        final ConfirmDialog dialog = new ConfirmDialog(mContext, mContext.getString(R.string.deliver_again_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deliver(jobid, position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same flow as the re-deliver dialog, with the cancel prompt, calling deliverCancel on
     * confirm.
     */
    private void showCancelConfirmDialog(final String jobid, final int position) {
        final ConfirmDialog dialog = new ConfirmDialog(mContext, mContext.getString(R.string.deliver_cancel_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deliverCancel(jobid, position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
