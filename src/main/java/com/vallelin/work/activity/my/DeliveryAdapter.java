/*
 * Binds a list of Remind records to delivery cards in a RecyclerView, each card showing the
 * reminded job's company, recruiting state, pay, address, fee type and recorded time. The remind
 * flag on each record decides whether the card's button sends the reminder again straight away or
 * asks for confirmation before cancelling it. Both actions post a form through RequestManager with
 * this adapter's handler, then at once broadcast a local intent and show a success toast without
 * waiting for the server's reply, so the hosting screen must listen for those broadcasts to update
 * the list. Tapping anywhere else on a card opens JobDetailActivity for that job.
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
import com.vallelin.work.model.Job;
import com.vallelin.work.model.Remind;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeliveryAdapter extends RecyclerView.Adapter<DeliveryAdapter.DeliveryViewHolder> {

    private Context context;
    /**
     * Receives the server replies for the remind posts and holds this adapter only through a weak
     * reference.
     */
    private DeliveryHandler handler = new DeliveryHandler(this);
    /**
     * The caller's list is kept as given and read by position, so the caller must notify the
     * adapter after changing it.
     */
    private List<Remind> reminds;
    /**
     * Supplies the uid sent with every remind request.
     */
    private UserPrefs userPrefs;

    public DeliveryAdapter(Context context, List<Remind> reminds) {
        this.context = context;
        this.reminds = reminds;
        userPrefs = UserPrefs.getInstance(context, "user");
    }

    @Override
    public DeliveryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_delivery, parent, false);
        return new DeliveryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeliveryViewHolder holder, final int position) {
        // Each Remind must carry job info, and that job must carry company info; a null at either
        // level throws while binding.
        final Remind remind = reminds.get(position);

        final Job job = remind.getJobInfo();
        final Company companyinfo = job.getCompanyinfo();

        // Short name and job category are joined by one space, e.g. "ABC" and "Welder" give "ABC
        // Welder".
        String job_name = companyinfo.getShortname() + " " + job.getJobcatename();
        holder.jobText.setText(job_name);

        // Recruiting only when both stop and del are 0; a nonzero value in either one shows the
        // stopped text in gray.
        if (job.getStop() == 0 && job.getDel() == 0) {
            holder.stateText.setText(context.getString(R.string.job_start_recruit));
            holder.stateText.setTextColor(ContextCompat.getColor(context, R.color.main4));
        } else {
            holder.stateText.setText(context.getString(R.string.job_stop_recruit));
            holder.stateText.setTextColor(ContextCompat.getColor(context, R.color.gray_666));
        }

        // A remind value of 1 offers "remind again"; any other value offers cancel, with a
        // different background.
        if (remind.getRemind() == 1) {
            holder.deliveryButton.setText(context.getString(R.string.job_remind_again));
            holder.deliveryButton.setBackgroundResource(R.drawable.selector_button_main_circle);
        } else {
            holder.deliveryButton.setText(context.getString(R.string.job_remind_cancel));
            holder.deliveryButton.setBackgroundResource(R.drawable.layer_main2_bgwhite);
        }

        holder.deliveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time rather than taken from the bind argument, because
                // rows can move after binding; it is -1 (NO_POSITION) if the item has already been
                // removed.
                final int pos = holder.getAdapterPosition();
                // This checks the remind value captured at bind time, so the branch follows the
                // data as it was when the row was bound.
                if (remind.getRemind() == 1) {
                    remindAgain(job, pos);
                } else {
                    showCancelDialog(job, pos);
                }
            }
        });

        // Default and error images are set again on every bind because holders are recycled
        // between rows.
        holder.logo.setDefaultImageResId(R.drawable.logo_default);
        holder.logo.setErrorImageResId(R.drawable.logo_default);

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // The remote icon loads only when icon is nonzero and iconflag is not 1; every other case
        // draws the text avatar.
        if (companyinfo.getIcon() != 0 && companyinfo.getIconflag() != 1) {
            holder.logo.setImageUrl(companyinfo.getIconurl(), imageLoader);
        } else {
            // No usable icon: draw a local logo from the company's short name and color
            Bitmap bitmap = BitmapUtils.createTextAvatar(companyinfo.getShortname(), companyinfo.getColor());
            holder.logo.setLocalImageBitmap(bitmap);
        }

        holder.salaryText.setText(job.getPay());
        holder.payUnitText.setText(job.getPayunit());

        // Joins city, district and town, skipping empty parts; later parts get a leading space, so
        // an empty city and district "X" give " X".
        String address = "";
        if (!TextUtils.isEmpty(job.getCitystr())) {
            address += job.getCitystr();
        }
        if (!TextUtils.isEmpty(job.getDiststr())) {
            address += " " + job.getDiststr();
        }
        if (!TextUtils.isEmpty(companyinfo.getTown())) {
            address += " " + companyinfo.getTown();
        }
        holder.addressText.setText(address);

        // A non-empty subsidy wins: the card shows the subsidy flag and amount, otherwise the
        // collect flag with the expenses value.
        if (!TextUtils.isEmpty(job.getSubsidy())) {
            holder.feeTypeText.setText(context.getString(R.string.subsidy_flag));
            holder.feeTypeText.setBackgroundColor(ContextCompat.getColor(context, R.color.main));
            holder.expensesText.setText(job.getSubsidy());
        } else {
            holder.feeTypeText.setText(context.getString(R.string.collect_flag));
            holder.feeTypeText.setBackgroundColor(ContextCompat.getColor(context, R.color.main3));
            holder.expensesText.setText(job.getExpenses());
        }

        // The text is cleared as well as hidden so a recycled holder never shows an older row's
        // fee.
        if (!TextUtils.isEmpty(job.getRecommendfee())) {
            holder.recommendLayout.setVisibility(View.VISIBLE);
            holder.recommendText.setText(job.getRecommendfee());
        } else {
            holder.recommendLayout.setVisibility(View.GONE);
            holder.recommendText.setText("");
        }

        // Keeps the first 16 characters of ctime; a null or shorter string throws here.
        String publisTime = remind.getCtime().substring(0, 16);
        holder.timeText.setText(publisTime);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), JobDetailActivity.class);
                intent.putExtra("jobid", job.getJobid());
                intent.putExtra("companyname", companyinfo.getShortname());
                // NEW_TASK lets the start succeed when the view's context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return reminds.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the default id; stable ids are not enabled here.
        return super.getItemId(position);
    }

    /**
     * cancelRemind runs only when the user confirms; dismissing the dialog sends nothing.
     */
    private void showCancelDialog(final Job job, final int position) {
        ConfirmDialog dialog = new ConfirmDialog(context, context.getString(R.string.job_remind_cancel_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                cancelRemind(job, position);
            }
        });
        dialog.show();
    }

    /**
     * Posts jobid and uid with message code 1, then broadcasts JOB_REMIND_CANCEL with the position
     * and jobid and shows the success toast, all before any reply arrives.
     */
    private void cancelRemind(Job job, int position) {
        String url = ApiUrls.buildApiUrl("/job/remind_cancel.php", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());
        RequestManager.getInstance().postForm(url, 1, handler, params);

        Intent intent = new Intent();
        intent.setAction("JOB_REMIND_CANCEL");
        intent.putExtra("position", position);
        intent.putExtra("jobid", job.getJobid());
        // not_stop is added only for jobs whose stop value is 0; for others the extra is absent,
        // not false.
        if (job.getStop() == 0) {
            intent.putExtra("not_stop", true);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Toast.makeText(context, context.getString(R.string.job_remind_cancel_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same request-then-broadcast shape as cancelRemind but with no confirmation step, the
     * JOB_REMIND_AGAIN action and no not_stop extra.
     */
    private void remindAgain(Job job, int position) {
        String url = ApiUrls.buildApiUrl("/job/remind_again.php", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());
        RequestManager.getInstance().postForm(url, 1, handler, params);

        Intent intent = new Intent();
        intent.setAction("JOB_REMIND_AGAIN");
        intent.putExtra("position", position);
        intent.putExtra("jobid", job.getJobid());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Toast.makeText(context, context.getString(R.string.job_remind_again_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the item_delivery views once per holder so binding does not repeat findViewById.
     */
    public static class DeliveryViewHolder extends RecyclerView.ViewHolder {
        public TextView jobText;
        public TextView stateText;
        public MyNetworkImageView logo;
        public TextView salaryText;
        public TextView addressText;
        public TextView payUnitText;
        public TextView feeTypeText;
        public TextView expensesText;
        public TextView recommendText;
        public LinearLayout recommendLayout;
        public TextView timeText;
        /**
         * A TextView styled as the card's action button; its text, background and listener are
         * replaced on every bind.
         */
        public TextView deliveryButton;

        public DeliveryViewHolder(View itemView) {
            super(itemView);
            jobText = (TextView) itemView.findViewById(R.id.job);
            stateText = (TextView) itemView.findViewById(R.id.state);
            logo = (MyNetworkImageView) itemView.findViewById(R.id.logo);
            salaryText = (TextView) itemView.findViewById(R.id.salary);
            addressText = (TextView) itemView.findViewById(R.id.address);
            payUnitText = (TextView) itemView.findViewById(R.id.pay_unit);
            expensesText = (TextView) itemView.findViewById(R.id.expenses);
            feeTypeText = (TextView) itemView.findViewById(R.id.fee_type);
            recommendText = (TextView) itemView.findViewById(R.id.recommend);
            recommendLayout = (LinearLayout) itemView.findViewById(R.id.layout_recommend);
            timeText = (TextView) itemView.findViewById(R.id.time);
            deliveryButton = (TextView) itemView.findViewById(R.id.delivery);
        }

    }

    /**
     * Holds the adapter weakly so queued replies do not keep it, or its context, alive; replies
     * are consumed without further handling, as the switch has only a default branch.
     */
    private static class DeliveryHandler extends Handler {

        private final WeakReference<DeliveryAdapter> adapterRef;

        public DeliveryHandler(DeliveryAdapter adapter) {
            adapterRef = new WeakReference<DeliveryAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (adapterRef.get() == null)
                return;
            switch (msg.what) {
                default:
                    break;
            }
        }
    }
}
