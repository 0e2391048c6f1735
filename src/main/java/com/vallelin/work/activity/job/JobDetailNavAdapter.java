/*
 * Pager adapter that gives JobDetailActivity two pages of shortcut buttons, each opening another
 * screen about the shown job or its company. instantiateItem inflates one of two layouts, attaches
 * a single shared click listener to every button on it, adds the page to the container and returns
 * the view itself as the page key, which isViewFromObject matches by identity. Clicks are routed
 * by view id: most pass the whole job as the "job" extra, the ask button passes only the company
 * id and short name, and the circle button uses the activity's separate company object.
 */
package com.vallelin.work.activity.job;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vallelin.work.R;
import com.vallelin.work.activity.ask.QuestionIndexActivity;
import com.vallelin.work.activity.forum.ChannelDetailActivity;

/**
 * Two-page pager of shortcut buttons for JobDetailActivity. It reads the activity's job and
 * company at click time, not when a page is built, so pages can exist before the job has
 * loaded.
 */
public class JobDetailNavAdapter extends PagerAdapter {
    /**
     * Owning activity, used as the Context for inflation and Intents and read for its job and
     * company fields on each tap.
     */
    private JobDetailActivity mActivity;

    public JobDetailNavAdapter(JobDetailActivity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        // Fixed at two pages, so position is only ever 0 or 1: 0 gets the first layout, and every
        // other value falls to the second.
        return 2;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {}

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Sound only because instantiateItem returns the inflated page view as its key object, so
        // a reference comparison identifies the page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // One listener instance per page, shared by all of that page's buttons and told apart by
        // view id in the switch below.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null job makes every button inert, including circle, which itself only reads
                // the company.
                if (mActivity.job == null) {
                    return;
                }
                
                switch (view.getId()) {
                    case R.id.job_entry: {
                        // Six buttons open JobInfoActivity and differ only in the "type" key
                        // (entry, intro, eat, room, leave, welfare) and the localized title sent
                        // as "typeStr"; a new info section needs both extras.
                        Intent intent = new Intent(mActivity, JobInfoActivity.class);
                        intent.putExtra("job", mActivity.job);
                        intent.putExtra("type", "entry");
                        intent.putExtra("typeStr", mActivity.getString(R.string.job_entry));
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_paybill: {
                        // Paybill, comment and history fee each get just the job object and read
                        // whatever they need from it.
                        Intent intent = new Intent(mActivity, PaybillActivity.class);
                        intent.putExtra("job", mActivity.job);
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_intro: {
                        Intent intent = new Intent(mActivity, JobInfoActivity.class);
                        intent.putExtra("job", mActivity.job);
                        intent.putExtra("type", "intro");
                        intent.putExtra("typeStr", mActivity.getString(R.string.job_intro));
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_eat: {
                        Intent intent = new Intent(mActivity, JobInfoActivity.class);
                        intent.putExtra("job", mActivity.job);
                        intent.putExtra("type", "eat");
                        intent.putExtra("typeStr", mActivity.getString(R.string.job_eat));
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_room: {
                        Intent intent = new Intent(mActivity, JobInfoActivity.class);
                        intent.putExtra("job", mActivity.job);
                        intent.putExtra("type", "room");
                        intent.putExtra("typeStr", mActivity.getString(R.string.job_room));
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_ask: {
                        // Unlike the other buttons, ask passes no job object, only the company id
                        // from the job and the short name from its company info.
                        Intent intent = new Intent(mActivity, QuestionIndexActivity.class);
                        // Only job was checked above, so getCompanyinfo() must be non-null
                        // here or the tap throws.
                        intent.putExtra("companyid", mActivity.job.getCompanyid()); 
                        intent.putExtra("companyname", mActivity.job.getCompanyinfo().getShortname());
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_comment: {
                        Intent intent = new Intent(mActivity, CompanyRemarkActivity.class);
                        intent.putExtra("job", mActivity.job);
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_circle: {
                        // The circle button depends on the separately held company having a
                        // post channel. Without one the tap does nothing.
                        if (mActivity.company != null && !TextUtils.isEmpty(mActivity.company.getPostchannel())) {
                            // Both the channel id and the title come from the company object, not
                            // from the job.
                            Intent intent = new Intent(mActivity, ChannelDetailActivity.class);
                            intent.putExtra("channelid", mActivity.company.getPostchannel());
                            intent.putExtra("name", mActivity.company.getShortname());
                            mActivity.startActivity(intent);
                        }
                        break;
                    }
                    case R.id.job_leave: {
                        Intent intent = new Intent(mActivity, JobInfoActivity.class);
                        intent.putExtra("job", mActivity.job);
                        intent.putExtra("type", "leave");
                        intent.putExtra("typeStr", mActivity.getString(R.string.job_leave));
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_welfare: {
                        Intent intent = new Intent(mActivity, JobInfoActivity.class);
                        intent.putExtra("job", mActivity.job);
                        intent.putExtra("type", "welfare");
                        intent.putExtra("typeStr", mActivity.getString(R.string.job_welfare));
                        mActivity.startActivity(intent);
                        break;
                    }
                    case R.id.job_history_fee: {
                        Intent intent = new Intent(mActivity, FeeActivity.class);
                        intent.putExtra("job", mActivity.job);
                        mActivity.startActivity(intent);
                        break;
                    }
                }
            }
        };

        // Assigned on both branches, so it is always non-null when added to the container.
        View view;

        if (position == 0) {
            // Inflated with a null parent, so the layout's root params are not applied here; the
            // container supplies them when the view is added below.
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_job_detail_nave, null);

            // Each findViewById result is cast to LinearLayout without a check, so these ids must
            // exist in this layout as LinearLayouts or page creation throws.
            LinearLayout jobEntry = (LinearLayout) view.findViewById(R.id.job_entry);
            jobEntry.setOnClickListener(onClickListener);
            
            LinearLayout jobPaybill = (LinearLayout) view.findViewById(R.id.job_paybill);
            jobPaybill.setOnClickListener(onClickListener);

            LinearLayout jobIntro = (LinearLayout) view.findViewById(R.id.job_intro);
            jobIntro.setOnClickListener(onClickListener);

            LinearLayout jobEat = (LinearLayout) view.findViewById(R.id.job_eat);
            jobEat.setOnClickListener(onClickListener);

            LinearLayout jobRoom = (LinearLayout) view.findViewById(R.id.job_room);
            jobRoom.setOnClickListener(onClickListener);

            LinearLayout jobAsk = (LinearLayout) view.findViewById(R.id.job_ask);
            jobAsk.setOnClickListener(onClickListener);

            LinearLayout jobComment = (LinearLayout) view.findViewById(R.id.job_comment);
            jobComment.setOnClickListener(onClickListener);

            LinearLayout jobCircle = (LinearLayout) view.findViewById(R.id.job_circle);
            jobCircle.setOnClickListener(onClickListener);
        } else {
            // Second page holds only the leave, welfare and history fee buttons; ids from the
            // first page are not looked up here.
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_job_detail_nave2, null);

            LinearLayout jobLeave = (LinearLayout) view.findViewById(R.id.job_leave);
            jobLeave.setOnClickListener(onClickListener);

            LinearLayout jobWelfare = (LinearLayout) view.findViewById(R.id.job_welfare);
            jobWelfare.setOnClickListener(onClickListener);

            LinearLayout jobHistroy = (LinearLayout) view.findViewById(R.id.job_history_fee);
            jobHistroy.setOnClickListener(onClickListener);
        }

        // The page must be in the container before it is returned, because the pager shows
        // whatever instantiateItem has attached.
        container.addView(view);

        return view;
    }
}
