/*
 * Binds job postings to list rows. Each row shows a company logo or text avatar, the pay, the
 * district, the distance from the user, order and remark counts, a fee type and tappable labels.
 * Two pieces of shared state shape the rows: the location set through setUserLocation drives the
 * distance text, and the query string given to setKeyword is parsed into single-value and
 * multi-value filters that decide which labels are highlighted. Tapping a label sends a local
 * "JOB_ITEM_LABEL_CLICK" broadcast carrying that label's item, and tapping the row opens a job
 * detail screen. Rows change only when they are bound again, so callers must issue a notify call
 * after changing the location or the keyword.
 */
package com.vallelin.work.activity.job;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.vallelin.work.R;
import com.vallelin.work.custom.MultipleTextViewGroup;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.SearchItem;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UrlUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JobAdapter extends RecyclerView.Adapter<JobAdapter.JobViewHolder> {

    private List<Job> jobs;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayMetrics displayMetrics;
    /**
     * When true, a row tap opens JobDetailListActivity with query; when false it opens
     * JobDetailActivity.
     */
    private boolean isFiltered = false;
    private String keyword;
    /**
     * Maps each filter key to its value, parsed from the keyword. A label counts as selected when
     * its key maps to exactly its value.
     */
    private Map<String, String> selectedFilters = new HashMap<>();
    /**
     * Maps each filter key, with its trailing "s" removed, to its listed values. A label counts as
     * selected when its value is in its key's list.
     */
    private Map<String, List<String>> selectedMultiFilters = new HashMap<>();
    private String query;
    /**
     * Null until setUserLocation is called; while it is null every distance text stays empty.
     */
    private LatLng userLocation;

    public static class JobViewHolder extends RecyclerView.ViewHolder {
        public MyNetworkImageView logoImage;
        public TextView stopText;
        public TextView advpayText;
        public TextView advpayWeekText;
        public TextView canAdvpayText;
        public TextView indexText;
        public TextView companyText;
        public TextView cateText;
        public TextView addressText;
        public TextView distanceText;
        public LinearLayout salaryLayout;
        public TextView salaryText;
        public TextView payUnitText;
        public TextView numText;
        public TextView timeText;
        public TextView expensesText;
        public TextView recommendText;
        public LinearLayout recommendLayout;
        public LinearLayout tagsLayout;
        public TextView feeTypeText;
        public MultipleTextViewGroup labelsGroup;

        public JobViewHolder(View v) {
            super(v);
            logoImage = (MyNetworkImageView) v.findViewById(R.id.item_job_logo);
            indexText = (TextView) v.findViewById(R.id.item_job_index);
            companyText = (TextView) v.findViewById(R.id.item_job_company);
            stopText = (TextView) v.findViewById(R.id.stop);
            advpayText = (TextView) v.findViewById(R.id.advpay);
            advpayWeekText = (TextView) v.findViewById(R.id.advpay_week);
            canAdvpayText = (TextView) v.findViewById(R.id.canadvpay);
            cateText = (TextView) v.findViewById(R.id.item_job_cate);
            distanceText = (TextView) v.findViewById(R.id.distance);
            salaryLayout = (LinearLayout) v.findViewById(R.id.layout_salary);
            salaryText = (TextView) v.findViewById(R.id.item_job_salary);
            payUnitText = (TextView) v.findViewById(R.id.pay_unit);
            addressText = (TextView) v.findViewById(R.id.address);
            numText = (TextView) v.findViewById(R.id.num);
            timeText = (TextView) v.findViewById(R.id.time);
            expensesText = (TextView) v.findViewById(R.id.item_job_expenses);
            recommendText = (TextView) v.findViewById(R.id.item_job_recommend);
            recommendLayout = (LinearLayout) v.findViewById(R.id.layout_recommend);
            tagsLayout = (LinearLayout) v.findViewById(R.id.layout_tags);
            feeTypeText = (TextView) v.findViewById(R.id.fee_type);
            labelsGroup = (MultipleTextViewGroup) v.findViewById(R.id.labels);
        }
    }

    public JobAdapter(Context context, List<Job> jobs) {
        this.context = context;
        this.jobs = jobs;
        // The shared Volley image loader, used for network logos.
        imageLoader = RequestManager2.getInstance().getImageLoader();
        // The screen width from these metrics sets the width that the labels wrap within.
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    public void setUserLocation(LatLng userLocation) {
        this.userLocation = userLocation;
    }

    /**
     * Stores the raw query and rebuilds both filter maps from it. An empty or null keyword leaves
     * both maps empty, so no label is highlighted. For example, if parseQuery yields {cate=3,
     * areas=1,2}, then selectedFilters holds both entries and selectedMultiFilters becomes
     * {area=[1, 2]}.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;

        selectedFilters.clear();
        selectedMultiFilters.clear();
        if (!TextUtils.isEmpty(keyword)) {
            selectedFilters = UrlUtils.parseQuery(keyword);

            // keys ending in "s" carry comma-separated values for the singular key
            Map<String, List<String>> selectedMultiFilters_ = new HashMap<>();
            try {
                for (Map.Entry<String, String> entry : selectedFilters.entrySet()) {
                    String value = entry.getValue();
                    String key = entry.getKey();
                    // Any key ending in "s" is treated as plural, so a single-value key that
                    // happens to end in "s" also gets an entry here.
                    if (key.endsWith("s")) {
                        selectedMultiFilters_.put(key.substring(0, key.length() - 1), Arrays.asList(value.split(",")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when parsing fails part way, so the multi-value map keeps whatever
                // entries were built before the failure.
                selectedMultiFilters = selectedMultiFilters_;
            }
        }
    }

    public String getKeyword() {
        return keyword;
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job, parent, false);
        return new JobViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final JobViewHolder holder, int position) {
        final Job job = jobs.get(position);
        final Company company = job.getCompanyinfo();
        // The index shown is 1-based: position 0 displays "1".
        holder.indexText.setText(String.valueOf(position + 1));
        holder.companyText.setText(company.getShortname());
        // A stopped job (stop == 1) shows the stop badge in place of the salary block. Both
        // branches set visibility because holders are reused.
        if (job.getStop() == 1) {
            holder.stopText.setVisibility(View.VISIBLE);
            holder.salaryLayout.setVisibility(View.GONE);
        } else {
            holder.stopText.setVisibility(View.GONE);
            holder.salaryLayout.setVisibility(View.VISIBLE);
        }
        // All three pay badges are hidden first, so a recycled row never keeps a badge from its
        // previous job. advpay 1 and advpay 2 each reveal one badge, and any other value shows
        // none.
        holder.advpayText.setVisibility(View.GONE);
        holder.advpayWeekText.setVisibility(View.GONE);
        holder.canAdvpayText.setVisibility(View.GONE);
        if (job.getAdvpay() == 1) {
            holder.advpayText.setVisibility(View.VISIBLE);
        } else if (job.getAdvpay() == 2) {
            holder.advpayWeekText.setVisibility(View.VISIBLE);
        }
        holder.logoImage.setDefaultImageResId(R.drawable.logo_default);
        holder.logoImage.setErrorImageResId(R.drawable.logo_default);
        // With no icon (0) or with iconflag 1, a bitmap drawn from the short name and the company
        // color replaces the network logo.
        if (company.getIcon() == 0 || company.getIconflag() == 1) {
            Bitmap bitmap = BitmapUtils.createTextAvatar(company.getShortname(), company.getColor());
            holder.logoImage.setLocalImageBitmap(bitmap);
        } else {
            holder.logoImage.setImageUrl(company.getIconurl(), imageLoader);
        }
        holder.cateText.setText(job.getJobcatename());
        // An empty pay string shows the negotiable text and clears the unit, so a reused row keeps
        // no old unit.
        if (TextUtils.isEmpty(job.getPay())) {
            holder.salaryText.setText(context.getString(R.string.salary_negotiable));
            holder.payUnitText.setText("");
        } else {
            holder.salaryText.setText(job.getPay());
            holder.payUnitText.setText(job.getPayunit());
        }
        String distrct = company.getDistrict();
        holder.addressText.setText(distrct);
        // Hidden when the company has no district.
        holder.addressText.setVisibility(!TextUtils.isEmpty(distrct) ? View.VISIBLE : View.GONE);
        String distance = "";
        // pos holds "longitude,latitude", as the swapped order passed to LatLng shows. The
        // distance stays blank if there is no comma, if the comma is at index 0, or if the split
        // does not give exactly two parts.
        if (TextUtils.indexOf(job.getPos(), ",") > 0) {
            String[] tmp = job.getPos().split(",");
            if (tmp.length == 2) {
                LatLng latLng = new LatLng(Double.parseDouble(tmp[1]), Double.parseDouble(tmp[0]));
                if (userLocation != null) {
                    DecimalFormat df = new DecimalFormat("#0.#");
                    // The result is treated as metres. From 100 up it is shown in km with one
                    // decimal, so 1500 gives "1.5km". Above 100 km it is rounded to whole km, so
                    // 123456 gives "123km". A distance of 0 or less leaves the text empty.
                    double d = DistanceUtil.getDistance(latLng, userLocation);
                    if (d > 0) {
                        if (d >= 100) {
                            double f = d / 1000;
                            distance = df.format(f) + "km";
                            if (f > 100) {
                                distance = Math.round(f) + "km";
                            }
                        } else {
                            // Below 100 m the value is shown in km with two decimals and trailing
                            // zeros cut off, so 50 gives "0.05km". Any distance of 10 m or less is
                            // floored to "0.01km".
                            if (d <= 10) {
                                distance = "0.01";
                            } else {
                                df = new DecimalFormat("#0.00");
                                distance = df.format(d / 1000).replaceAll("0+?$", "");
                            }
                            distance = distance + "km";
                        }
                    }
                }
            }
        }
        holder.distanceText.setText(distance);
        // The labels group wraps within the screen width minus 112dp.
        int width = displayMetrics.widthPixels - DensityUtil.dp2px(context, 112.0F);
        holder.labelsGroup.setLayoutWidth(width);
        // An empty label list removes old label views and hides the group. getLabelList must not
        // return null here.
        if (job.getLabelList().size() == 0) {
            holder.labelsGroup.removeAllViews();
            holder.labelsGroup.setVisibility(View.GONE);
        } else {
            bindLabels(holder, job.getLabelList());
            holder.labelsGroup.setVisibility(View.VISIBLE);
        }
        // pos indexes the job's label list, in the same order that bindLabels passed the names.
        // The clicked SearchItem is cast to Serializable so it can travel in the intent.
        holder.labelsGroup.setOnMultipleTVItemClickListener(new MultipleTextViewGroup.OnMultipleTVItemClickListener() {
            @Override
            public void onMultipleTVItemClick(View v, int pos) {
                SearchItem searchItem = job.getLabelList().get(pos);
                Intent intent = new Intent();
                intent.setAction("JOB_ITEM_LABEL_CLICK");
                intent.putExtra("item", (Serializable) searchItem);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        String mTimeStr = job.getMtimestr();
        if (TextUtils.isEmpty(mTimeStr)) {
            // This fallback keeps characters 5 through 15 of mtime. mtime must then have at least
            // 16 characters, or substring throws.
            mTimeStr = job.getMtime().substring(5, 16);
        }
        mTimeStr = mTimeStr + context.getString(R.string.update);
        holder.timeText.setText(mTimeStr);
        String numStr;
        // Zero or fewer orders shows the newly online text. Otherwise "{num}" in the template is
        // replaced by the order count.
        if (company.getOrdernum() <= 0) {
            numStr = context.getString(R.string.new_online);
        } else {
            numStr = context.getString(R.string.job_order_num).replace("{num}", String.valueOf(company.getOrdernum()));
        }
        if (company.getRemarknum() > 0) {
            // The remark count is appended after an ideographic space (U+3000), and only when it
            // is positive.
            numStr = numStr + "\u3000" + context.getString(R.string.company_remark_num).replace("{num}", String.valueOf(company.getRemarknum()));
        }
        holder.numText.setText(numStr);

        // A non-empty subsidy shows the subsidy flag on the main color with the subsidy amount.
        // Otherwise the collect flag is shown on main3 with the expenses.
        if (!TextUtils.isEmpty(job.getSubsidy())) {
            holder.feeTypeText.setText(context.getString(R.string.subsidy_flag));
            holder.feeTypeText.setBackgroundColor(ContextCompat.getColor(context, R.color.main));
            holder.expensesText.setText(job.getSubsidy());
        } else {
            holder.feeTypeText.setText(context.getString(R.string.collect_flag));
            holder.feeTypeText.setBackgroundColor(ContextCompat.getColor(context, R.color.main3));
            holder.expensesText.setText(job.getExpenses());
        }

        if (!TextUtils.isEmpty(job.getRecommendfee())) {
            holder.recommendLayout.setVisibility(View.VISIBLE);
            holder.recommendText.setText(job.getRecommendfee());
        } else {
            holder.recommendLayout.setVisibility(View.GONE);
            holder.recommendText.setText("");
        }

        holder.recommendLayout.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (isFiltered) {
                    intent = new Intent(v.getContext(), JobDetailListActivity.class);
                    intent.putExtra("query", query);
                } else {
                    intent = new Intent(v.getContext(), JobDetailActivity.class);
                }
                intent.putExtra("jobid", job.getJobid());
                intent.putExtra("companyid", job.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                // NEW_TASK lets the start succeed even when the view's context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Checks each label's SearchItem against both filter maps and writes the result back into its
     * selected flag. It then hands the group the names with matching text colors and backgrounds:
     * selected labels get the green shape and white text, the rest get the gray layer and gray_999
     * text.
     */
    @SuppressLint("InflateParams")
    private void bindLabels(JobViewHolder holder, List<SearchItem> tagList) {
        final List<String> labels = new ArrayList<>();
        List<Integer> textColorIds = new ArrayList<>();
        List<Integer> bgIds = new ArrayList<>();
        try {
            for (SearchItem item : tagList) {
                labels.add(item.name);
                boolean selected = selectedFilters.containsKey(item.key) && TextUtils.equals(selectedFilters.get(item.key), item.value)
                        || (selectedMultiFilters.containsKey(item.key) && Objects.requireNonNull(selectedMultiFilters.get(item.key)).contains(item.value));
                item.selected = selected;
                if (selected) {
                    bgIds.add(R.drawable.shape_green_little);
                    textColorIds.add(ContextCompat.getColor(context, R.color.white));
                } else {
                    bgIds.add(R.drawable.layer_gray_little);
                    textColorIds.add(ContextCompat.getColor(context, R.color.gray_999));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Always clears the group and then sets whatever labels were gathered, even when an
            // exception stopped the loop part way.
            holder.labelsGroup.removeAllViews();
            if (labels.size() > 0) {
                holder.labelsGroup.setTextViews(labels, textColorIds, bgIds);
            }
        }
    }
}
