/*
 * Binds the user's job reminders into cards built from item_delivery, showing the company, pay,
 * address, fees and creation time, and whether the job is still recruiting. The card's button
 * either asks to cancel the reminder through a confirmation dialog or sends a remind-again request
 * at once. Both requests are queued through ActivityApiRequest with a what code and the shared
 * MyHandler, after storing the row index in pendingPosition. When the reply arrives, the handler
 * reads that index, sends a local broadcast carrying it, and shows a toast. Updating the list
 * itself is left to whoever receives the broadcast.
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
import com.vallelin.work.model.Job;
import com.vallelin.work.model.Remind;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRemindAdapter extends RecyclerView.Adapter<MyRemindAdapter.ViewHolder>  {

    private Context mContext;
    private List<Remind> mRemindList;
    /**
     * The handler keeps only a weak reference to the adapter, so a reply still in flight does not
     * keep the adapter alive. If the adapter has already been collected, the reply is dropped.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Preferences stored under "user". They supply the uid sent with each request.
     */
    private SharePreferenceUtil util;
    // The list index of the remind whose cancel or remind-again request is waiting for its reply.
    private int pendingPosition;

    public MyRemindAdapter(Context context, List<Remind> remindList) {
        mContext = context;
        mRemindList = remindList;
        util = SharePreferenceUtil.getInstance(context, "user");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_delivery, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyRemindAdapter.ViewHolder holder, int position) {
        // The remind's job and that job's company are dereferenced without null checks, so every
        // remind must carry both.
        final Remind remind = mRemindList.get(position);
        final Job job = remind.getJobInfo();
        final Company company = job.getCompanyinfo();
        String job_title = company.getShortname()+" "+job.getJobcatename();
        holder.job.setText(job_title);
        // A job counts as recruiting only when both stop and del are 0. While it recruits, the
        // button is INVISIBLE, which keeps its space in the layout. Otherwise the button is shown.
        if (job.getStop()==0&&job.getDel()==0) {
            holder.state.setText(mContext.getString(R.string.job_start_recruit));
            holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.green));
            holder.delivery.setVisibility(View.INVISIBLE);
        }else{
            holder.state.setText(mContext.getString(R.string.job_stop_recruit));
            holder.state.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
            holder.delivery.setVisibility(View.VISIBLE);
        }


        // A remind flag of 1 offers "remind again". Any other value offers "cancel".
        if(remind.getRemind()==1){
            holder.delivery.setText(mContext.getString(R.string.job_remind_again));
            holder.delivery.setBackgroundResource(R.drawable.button_selector_main);
        }else {
            holder.delivery.setText(mContext.getString(R.string.job_remind_cancel));
            holder.delivery.setBackgroundResource(R.drawable.border_main2_layer_bgwhite);
        }

        holder.delivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than at bind time, because items may
                // have moved since the bind. The captured remind's flag is also read again at
                // click time to pick the action.
                final int index = holder.getAdapterPosition();
                if(remind.getRemind()==1){
                    remindAgain(job,index);
                }else {
                    showCancelConfirmDialog(job,index);
                }

            }
        });



        // The default and error images are set on every bind, so a recycled holder shows the
        // placeholder until its logo loads.
        holder.logo.setDefaultImageResId(R.drawable.company_default);
        holder.logo.setErrorImageResId(R.drawable.company_default);
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        // An icon value above 0 loads the logo. An empty URL makes NetworkImageView show the
        // default image instead.
        if (job.getCompanyinfo().getIcon()>0) {
            holder.logo.setImageUrl(company.getIconurl(), imageLoader);
        }else {
            holder.logo.setImageUrl("", imageLoader);
        }

        holder.company.setText(company.getShortname());

        holder.jobcate.setText(job.getJobcatename());
        holder.salary.setText(job.getPay());
        holder.unit.setText(job.getPayunit());

        // The address joins city, district and town with spaces and skips empty parts. For
        // example, city "A", no district and town "T" give "A T". If the city is empty, the result
        // starts with a space, such as " D" for a district alone.
        String str_address = "";
        if (!TextUtils.isEmpty(job.getCitystr())) {
            str_address += job.getCitystr();
        }
        if (!TextUtils.isEmpty(job.getDiststr())) {
            str_address += " "+job.getDiststr();
        }
        if (!TextUtils.isEmpty(company.getTown())) {
            str_address += " "+company.getTown();
        }
        holder.address.setText(str_address);

        // A non-empty subsidy takes precedence: it shows the subsidy flag on the main colour.
        // Otherwise the row shows the collect flag and the expenses value.
        if (!TextUtils.isEmpty(job.getSubsidy())) {
            holder.feeType.setText(mContext.getString(R.string.subsidy_flag));
            holder.feeType.setBackgroundColor(ContextCompat.getColor(mContext, R.color.main));
            holder.expenses.setText(job.getSubsidy());
        }else {
            holder.feeType.setText(mContext.getString(R.string.collect_flag));
            holder.feeType.setBackgroundColor(ContextCompat.getColor(mContext, R.color.main3));
            holder.expenses.setText(job.getExpenses());
        }

        // The recommend block collapses with GONE when there is no fee, and its text is cleared so
        // a recycled view shows nothing stale.
        if (!TextUtils.isEmpty(job.getRecommendfee())){
            holder.recommendLayout.setVisibility(View.VISIBLE);
            holder.recommend.setText(job.getRecommendfee());
        }else {
            holder.recommendLayout.setVisibility(View.GONE);
            holder.recommend.setText("");
        }

        // Only the first 16 characters of ctime are shown. A ctime shorter than 16 characters
        // throws StringIndexOutOfBoundsException here.
        holder.time.setText(remind.getCtime().substring(0,16));

        // Tapping the card opens JobDetailActivity with the job id and the company's short name.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), JobDetailActivity.class);
                intent.putExtra("jobid", job.getJobid());
                intent.putExtra("companyname", company.getShortname());
                view.getContext().startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mRemindList.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, which returns RecyclerView.NO_ID, so items have no stable
        // ids.
        return super.getItemId(position);
    }

    /**
     * Static, so it holds no implicit reference to the adapter. It runs replies on the thread
     * whose Looper it was created on.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MyRemindAdapter> mAdapter;

        public MyHandler(MyRemindAdapter adapter) {
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            MyRemindAdapter adapter = mAdapter.get();
            if (adapter != null) {
                int what = msg.what;
                // what 1 answers a cancel and 2 a remind again. Only ret 1 sends the broadcast and
                // the success toast; receivers read the "position" extra.
                try {
                    // msg.obj is expected to be a JSON string. If it does not parse or lacks
                    // "ret", the JSONException is printed and no broadcast or toast follows.
                    if (new JSONObject((String) msg.obj).getInt("ret") == 1) {
                        Intent intent = new Intent();
                        intent.setAction(what == 1 ? "JOB_REMIND_CANCEL" : "JOB_REMIND_AGAIN");
                        intent.putExtra("position", adapter.pendingPosition);
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(adapter.mContext);
                        localBroadcastManager.sendBroadcast(intent);
                        Toast.makeText(adapter.mContext, adapter.mContext.getString(what == 1
                                ? R.string.job_remind_cancel_success : R.string.job_remind_again_success), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The cancel request is queued only after the user confirms. The dialog is dismissed after the
     * request is queued.
     */
    private void showCancelConfirmDialog(final Job job, final int position) {
        final ConfirmDialog dialog = new ConfirmDialog(mContext, mContext.getString(R.string.job_remind_cancel_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                remindCancel(job,position);
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Queues the cancel request. The handler reports it once the server confirms it.
     */
    private void remindCancel(Job job,int position) {
        Map<String, String> map = new HashMap<>();
        map.put("jobid", job.getJobid());
        map.put("uid", util.getUid());
        // The position is stored before queueing so the handler finds it when the reply arrives.
        // Only one value is held, so each new request replaces it.
        pendingPosition = position;
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.JOB_REMIND_CANCEL, ""), 1, mHandler, map);
    }

    /**
     * Same flow as remindCancel, but for JOB_REMIND_AGAIN, answered as what 2.
     */
    private void remindAgain(Job job, int position) {
        Map<String, String> map = new HashMap<>();
        map.put("jobid", job.getJobid());
        map.put("uid", util.getUid());
        pendingPosition = position;
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.JOB_REMIND_AGAIN, ""), 2, mHandler, map);
    }

    /**
     * Looks up all child views once per inflated row, so each bind can reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView job;
        public NetworkImageView logo;
        public TextView company;
        public TextView jobcate;
        public TextView salary;
        public TextView unit;
        public TextView address;
        public TextView time;
        public TextView state;
        public TextView expenses;
        public TextView feeType;
        public TextView recommend;
        public LinearLayout recommendLayout;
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
}
