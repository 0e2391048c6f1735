/*
 * Lists the user's delivery records, each showing its job, company logo, pay, address, fee and
 * time. A per-row button either re-delivers an overdue entry or cancels a current one. Both
 * actions run only after a confirmation dialog. Each action posts to the server and at once
 * broadcasts JOB_DELIVER or JOB_DELIVER_CANCEL with the row position, without waiting for the
 * reply. Replies are routed to DeliveryHandler by message code: 1 for deliver, 2 for cancel.
 * Tapping the row itself opens JobDetailActivity for that job.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.vallelin.work.R;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Delivery;
import com.vallelin.work.model.Job;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeliveryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Delivery> deliveries;
    /**
     * Built during field initialisation, so it binds to the Looper of the constructing thread. It
     * refers to the adapter only weakly.
     */
    private DeliveryHandler handler = new DeliveryHandler(this);
    private UserPrefs userSession;

    public DeliveryListAdapter(Context context, List<Delivery> deliveries){
        this.context = context;
        this.deliveries = deliveries;

        userSession = UserPrefs.getInstance(context, "user");
    }

    public DeliveryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_delivery, parent, false);
        DeliveryViewHolder holder = new DeliveryViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DeliveryViewHolder)holder, position);
    }

    public void bindViewHolder(final DeliveryViewHolder holder, int position){
        // Every Delivery must carry a job, and that job must carry company info, because both are
        // dereferenced below without a null check.
        final Delivery delivery = deliveries.get(position);
        final Job job = delivery.getJobInfo();
        final Company companyinfo = job.getCompanyinfo();

        // The short company name and the job category are joined with one space, e.g. "ABC" and
        // "Cook" give "ABC Cook".
        String jobTitle = companyinfo.getShortname() + " " + job.getJobcatename();
        holder.jobName.setText(jobTitle);

        // Any state value other than 1, not just 0, takes the delivered branch and shows the
        // cancel button.
        if(delivery.getState() == 1){ //已过期
            holder.stateText.setText(context.getString(R.string.job_deliver_overdue));
            holder.stateText.setTextColor(ContextCompat.getColor(context, R.color.main4));

            holder.deliveryButton.setText(context.getString(R.string.job_deliver_again));
            holder.deliveryButton.setBackgroundResource(R.drawable.selector_button_main_circle);
        }else{
            holder.stateText.setText(context.getString(R.string.job_delivered));
            holder.stateText.setTextColor(ContextCompat.getColor(context, R.color.gray_666));

            holder.deliveryButton.setText(context.getString(R.string.job_deliver_cancel));
            holder.deliveryButton.setBackgroundResource(R.drawable.layer_main2_bgwhite);
        }

        //点击重新投递或取消投递
        holder.deliveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, not at bind time, so it reflects the row's current place
                // after insertions or removals. During a removal it can be
                // RecyclerView.NO_POSITION (-1), which is passed on unchanged.
                int position = holder.getAdapterPosition();

                // `delivery` is the object captured at bind, but its state is read at click time,
                // so a change made to the object after binding decides the action.
                if(delivery.getState() == 1){ //重新投递

                    // Re-delivery is offered only when the job is neither stopped nor deleted,
                    // meaning both flags are 0. Otherwise only a toast is shown.
                    if(job.getStop()==0 && job.getDel()==0){
                        confirmDeliverAgain(delivery.getJobid(), position);
                    }else{
                        Toast.makeText(context, context.getString(R.string.job_has_stop), Toast.LENGTH_SHORT).show();
                    }
                }else{ //取消投递
                    confirmCancelDelivery(delivery.getJobid(), position);
                }

            }
        });

        // Reset on every bind so a recycled holder never keeps the previous row's placeholders.
        holder.logoImage.setDefaultImageResId(R.drawable.logo_default);
        holder.logoImage.setErrorImageResId(R.drawable.logo_default);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // With no icon (0) or iconflag 1, a text avatar is drawn from the short name and colour.
        // Otherwise the URL is loaded through RequestManager2's shared ImageLoader, with the
        // default and error images set above.
        if(companyinfo.getIcon() == 0 || companyinfo.getIconflag() == 1){
            Bitmap bitmap;
            bitmap = BitmapUtils.createTextAvatar(companyinfo.getShortname(), companyinfo.getColor());
            holder.logoImage.setLocalImageBitmap(bitmap);
        }else{
            holder.logoImage.setImageUrl(companyinfo.getIconurl(), imageLoader);
        }

        holder.salary.setText(job.getPay());
        holder.payUnit.setText(job.getPayunit());

        // Only non-empty parts are appended, each after a space. City "A", empty district and town
        // "T" give "A T". An empty city with district "D" gives " D", with a leading space.
        String address = "";
        if(!TextUtils.isEmpty(job.getCitystr())){
            address += job.getCitystr();
        }
        if(!TextUtils.isEmpty(job.getDiststr())){
            address += " " + job.getDiststr();
        }
        if(!TextUtils.isEmpty(companyinfo.getTown())){
            address += " " + companyinfo.getTown();
        }
        holder.address.setText(address);

        // A non-empty subsidy shows the subsidy flag and amount. Otherwise the collect flag is
        // shown with the job's expenses.
        if(!TextUtils.isEmpty(job.getSubsidy())){
            holder.feeType.setText(context.getString(R.string.subsidy_flag));
            holder.feeType.setBackgroundColor(ContextCompat.getColor(context, R.color.main));

            holder.expenses.setText(job.getSubsidy());
        }else{
            holder.feeType.setText(context.getString(R.string.collect_flag));
            holder.feeType.setBackgroundColor(ContextCompat.getColor(context, R.color.main3));

            holder.expenses.setText(job.getExpenses());
        }

        // The text is cleared as well as hidden, so a recycled holder cannot later reveal an old
        // fee.
        if(!TextUtils.isEmpty(job.getRecommendfee())){
            holder.recommendLayout.setVisibility(View.VISIBLE);
            holder.recommend.setText(job.getRecommendfee());
        }else{
            holder.recommendLayout.setVisibility(View.GONE);
            holder.recommend.setText("");
        }

        // Keeps the first 16 characters, e.g. "YYYY-MM-DD hh:mm:ss" becomes "YYYY-MM-DD hh:mm". A
        // shorter ctime throws StringIndexOutOfBoundsException.
        holder.time.setText(delivery.getCtime().substring(0, 16));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), JobDetailActivity.class);
                intent.putExtra("jobid", job.getJobid());
                intent.putExtra("companyname", companyinfo.getShortname());
                // NEW_TASK lets the activity start from the view's context even when it is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return deliveries.size();
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    /**
     * Posts with code 1 and then broadcasts JOB_DELIVER straight away. Receivers therefore learn
     * of the action whether or not the server later accepts it.
     */
    private void deliver(String jobId, int position){
        Map<String, String> params = new HashMap<>();
        params.put("jobid", jobId);
        params.put("uid", userSession.getUid());

        RequestManager.getInstance()
                .postForm(
                        ApiUrls.buildApiUrl("/job/deliver.php", ""),
                        1,
                        handler,
                        params);

        Intent intent = new Intent();
        intent.setAction("JOB_DELIVER");
        intent.putExtra("position", position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same pattern as deliver, but with code 2 and a JOB_DELIVER_CANCEL broadcast. The position is
     * the one read at click time.
     */
    private void cancelDelivery(String jobId, int position){
        Map<String, String> params = new HashMap<>();
        params.put("jobid", jobId);
        params.put("uid", userSession.getUid());

        RequestManager.getInstance()
                .postForm(
                        ApiUrls.buildApiUrl("/job/deliver_cancel.php", ""),
                        2,
                        handler,
                        params);

        Intent intent = new Intent();
        intent.setAction("JOB_DELIVER_CANCEL");
        intent.putExtra("position", position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Nothing is posted or broadcast unless the dialog is confirmed.
     */
    private void confirmDeliverAgain(final String jobId, final int position){
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.deliver_again_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deliver(jobId, position);
            }
        });
        confirmDialog.show();
    }

    private void confirmCancelDelivery(final String jobId, final int position){
        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getString(R.string.deliver_cancel_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                cancelDelivery(jobId, position);
            }
        });
        confirmDialog.show();
    }

    public static class DeliveryViewHolder extends RecyclerView.ViewHolder {
        public TextView jobName;
        public TextView stateText;
        public MyNetworkImageView logoImage;
        public TextView salary;
        public TextView address;
        public TextView payUnit;
        public TextView expenses;
        public TextView feeType;
        public TextView recommend;
        public LinearLayout recommendLayout;
        public TextView time;
        public TextView deliveryButton;

        public DeliveryViewHolder(View itemView) {
            super(itemView);

            jobName = (TextView) itemView.findViewById(R.id.job);
            stateText = (TextView) itemView.findViewById(R.id.state);
            logoImage = (MyNetworkImageView) itemView.findViewById(R.id.logo);
            salary = (TextView) itemView.findViewById(R.id.salary);
            address = (TextView) itemView.findViewById(R.id.address);
            payUnit = (TextView) itemView.findViewById(R.id.pay_unit);
            expenses = (TextView) itemView.findViewById(R.id.expenses);
            feeType = (TextView) itemView.findViewById(R.id.fee_type);
            recommend = (TextView) itemView.findViewById(R.id.recommend);
            recommendLayout = (LinearLayout) itemView.findViewById(R.id.layout_recommend);
            time = (TextView) itemView.findViewById(R.id.time);
            deliveryButton = (TextView) itemView.findViewById(R.id.delivery);
        }
    }

    /**
     * Receives the replies to both posts. Holding the adapter weakly means a late reply after the
     * adapter is gone is simply ignored.
     */
    private static class DeliveryHandler extends Handler {
        private final WeakReference<DeliveryListAdapter> adapterRef;

        public DeliveryHandler(DeliveryListAdapter adapter){
            adapterRef = new WeakReference<DeliveryListAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            DeliveryListAdapter adapter = adapterRef.get();
            if(adapter == null){
                return;
            }

            int what = msg.what;
        }
    }
}
