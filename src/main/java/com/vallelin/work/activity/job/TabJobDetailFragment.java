/*
 * Renders the job detail tab from data held by the host JobDetailActivity. It fills in the company
 * photo carousel, the basic job info and tags, the fees, up to six applicant avatars and the
 * descriptive texts. onCreateView registers a local receiver for the JOB_DATA_COMPLETE action and
 * inflates the view only once. setView runs on that first inflation and again on each broadcast,
 * but it fills the page only when all four of the activity's data fields are non-null. A
 * background thread bumps mCount every five seconds and messages mHandler, which turns the counter
 * into a ViewPager page, while a page listener keeps the dot indicators in step.
 */
package com.vallelin.work.activity.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.MultipleTextViewGroup;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyPhoto;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.User;
import com.vallelin.work.util.MyImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabJobDetailFragment extends BaseFragment {
    private View mFragmentView;
    /**
     * Pages of the photo carousel. setCompanyPhoto clears and refills it, and its size is the
     * divisor the handler uses to wrap mCount into a page index.
     */
    private List<View> mViewList = new ArrayList<View>();
    /**
     * Holds one dot per photo page and is built by initIndicator. It stays null until a non-empty
     * photo list has been shown.
     */
    private ImageView[] mIndicatorImgs;
    private ViewPager mPager;
    /**
     * Ticks counted by the scroll thread. The counter is never reset, so the shown page is always
     * mCount modulo the page count.
     */
    private int mCount = 0;
    private LayoutInflater mLayoutInflater;
    /**
     * The current auto-scroll thread. It is interrupted before a replacement starts and again in
     * onDestroy.
     */
    private Thread mScrollThread;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receiver is registered on every creation, matching its unregistration in
        // onDestroyView. The view is inflated once and cached, so the first render happens only on
        // the first creation. Later calls return the same view.
        //广播
        initBroadcastReceiver();

        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_job_detail, null);
            // Kept so that setCompanyPhoto can inflate one page per photo on later renders
            // triggered by the broadcast, after onCreateView has returned.
            mLayoutInflater = inflater;

            //创建页面
            setView();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroy() {
        // Interrupting ends the thread's sleep loop, so no more page-change messages are posted
        // after the fragment is destroyed.
        if (mScrollThread != null) {
            mScrollThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //注销广播
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(mReceiver);

        // Detaches the cached view from its old container so the next onCreateView can return it
        // again, because a View may have only one parent.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    private void initBroadcastReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        // Must match the case label checked in mReceiver.
        intentFilter.addAction("JOB_DATA_COMPLETE");

        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only JOB_DATA_COMPLETE triggers work; any other action is ignored.
            switch (intent.getAction()) {
                case "JOB_DATA_COMPLETE":
                    onJobDataComplete();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Re-renders with the activity's current data and leaves it to setView to decide whether
     * everything has loaded.
     */
    private void onJobDataComplete() {
        setView();
    }

    private void setView() {
        // Requires the host to be a JobDetailActivity, since its job, company, deliveryUserList
        // and photoList fields are read directly.
        JobDetailActivity activity = (JobDetailActivity) getContext();
        // If any of the four is still null nothing is drawn, and the next JOB_DATA_COMPLETE
        // broadcast calls setView again.
        if (activity.job != null && activity.company != null && activity.deliveryUserList != null && activity.photoList != null) {
            setCompanyPhoto(activity.photoList);
            setJobBasicInfo(activity.job, activity.company);
            setJobFeeInfo(activity.job);
            setDeliveryUser(activity.deliveryUserList);
            setJobExtraInfo(activity.job);

        }
    }

    /**
     * 企业图片
     */
    public void setCompanyPhoto(List<CompanyPhoto> companyPhotoList) {
        ImageLoader imageLoader = MyImageLoader.getInstance(getActivity()).getImageLoader();
        mPager = (ViewPager) mFragmentView.findViewById(R.id.viewPager_pic);

        // Each call installs a new adapter and page listener, then clears and refills mViewList
        // and notifies the adapter.
        CompanyPhotoAdapter headAdapter = new CompanyPhotoAdapter(mViewList);
        mPager.setAdapter(headAdapter);
        mPager.addOnPageChangeListener(new MyListener());
        mViewList.clear();//每次都要清空
        // With no photos, a single placeholder page with the default and error drawables is shown,
        // and no indicator dots or scroll thread are created.
        if (companyPhotoList.size() == 0) {
            View item = mLayoutInflater.inflate(R.layout.item_company_detail_head, null);
            NetworkImageView img = (NetworkImageView) item.findViewById(
                    R.id.item_company_detail_head_pic);
            img.setDefaultImageResId(R.drawable.company_photo_default);
            img.setErrorImageResId(R.drawable.company_photo_default);
            img.setImageUrl("", imageLoader);

            mViewList.add(item);
            headAdapter.notifyDataSetChanged();
        } else {

            for (int i = 0; i < companyPhotoList.size(); i++) {
                View item = mLayoutInflater.inflate(R.layout.item_company_detail_head, null);
                NetworkImageView img = (NetworkImageView) item.findViewById(
                        R.id.item_company_detail_head_pic);
                img.setDefaultImageResId(R.drawable.company_photo_default);
                img.setErrorImageResId(R.drawable.company_photo_default);
                img.setImageUrl(companyPhotoList.get(i).getUrl(), imageLoader);
                mViewList.add(item);
            }
            // Sized to the page count so that the listener's position index always fits the array.
            mIndicatorImgs = new ImageView[mViewList.size()];
            initIndicator(mFragmentView);
            headAdapter.notifyDataSetChanged();

            // Only one scroll thread should advance the pager, so the one from an earlier render
            // is stopped first.
            if (mScrollThread != null) {
                mScrollThread.interrupt();
            }
            mScrollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each tick sleeps 5000 ms, increments mCount and sends an empty message; the
                    // message's arrival alone tells mHandler to move the pager.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(5000);
                            mCount++;
                            Message message = new Message();
                            mHandler.sendMessage(message);
                        } catch (InterruptedException e) {
                            // Thread.sleep clears the interrupt flag when it throws, so the loop
                            // condition would not see it and the catch has to break out itself.
                            break;
                        }
                    }
                }
            });
            mScrollThread.start();
        }
    }

    private void initIndicator(View view) {
        LinearLayout indicatorLayout = (LinearLayout) view.findViewById(R.id.indicator_pic);
        // Old dots are removed first so that repeated renders do not stack up indicators.
        indicatorLayout.removeAllViews();
        for (int i = 0; i < mIndicatorImgs.length; i++) {
            ImageView imgView = new ImageView(getActivity());
            // LayoutParams sizes are in pixels, so each dot is 15 by 15 px with 7 px left and
            // right margins and 10 px top and bottom margins.
            LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(15, 15);
            params_linear.setMargins(7, 10, 7, 10);
            imgView.setLayoutParams(params_linear);
            mIndicatorImgs[i] = imgView;
            // The first dot starts green to match page 0, which the pager shows first.
            if (i == 0) {
                mIndicatorImgs[i].setBackgroundResource(R.drawable.dotgreen);
            } else {
                mIndicatorImgs[i].setBackgroundResource(R.drawable.dotwhite);
            }
            indicatorLayout.addView(mIndicatorImgs[i]);
        }
    }

    private class MyListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Resets every dot to white and then marks the selected one green; for example,
            // selecting page 2 of 4 leaves only dot index 2 green.
            for (int i = 0; i < mIndicatorImgs.length; i++) {
                mIndicatorImgs[i].setBackgroundResource(R.drawable.dotwhite);
            }
            mIndicatorImgs[position].setBackgroundResource(R.drawable.dotgreen);
        }
    }

    /**
     * Created when the fragment is constructed, so the no-argument Handler binds to that thread's
     * looper and handleMessage runs there instead of on the scroll thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a destroyed fragment reachable; a
         * cleared reference makes the message a no-op.
         */
        private final WeakReference<TabJobDetailFragment> mFragment;

        public MyHandler(TabJobDetailFragment activity) {
            mFragment = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFragment.get() != null) {
                // Wraps the ever-growing counter into a page index; for example, with 3 photos and
                // mCount 7, page 7 % 3 = 1 is shown.
                mFragment.get().mPager.setCurrentItem(mFragment.get().mCount % mFragment.get().mViewList.size());
            }
        }
    }

    /**
     * 工作基本信息
     */
    private void setJobBasicInfo(final Job job, final Company company) {
        TextView tvJobcatename = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_jobcatename);
        TextView tvEnroll = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_enrollnum);
        TextView tvTime = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_time);
        TextView tvSalary = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_salary);
        TextView tvPayunit = (TextView) mFragmentView.findViewById(R.id.pay_unit);
        TextView tvAddress = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_address);
        LinearLayout layoutMap = (LinearLayout) mFragmentView.findViewById(R.id.layout_map);

        tvJobcatename.setText(job.getJobcateinfo().getName());

        // The applicant count followed by the deliver string, so a count of 12 shows 12 directly
        // followed by that text.
        String mEnroll = job.getDeliverynum() + getString(R.string.deliver);
        tvEnroll.setText(mEnroll);

        String mTime = getString(R.string.update) + job.getMtimestr();
        tvTime.setText(mTime);

        tvSalary.setText(job.getPay());

        tvPayunit.setText(job.getPayunit());

        String andress = getString(R.string.job_address) + company.getAddress();
        tvAddress.setText(andress);

        // Opens the company map screen and passes the company id under the companyid extra.
        layoutMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CompanyMapActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                startActivity(intent);
            }
        });

        List<String> tagList = new ArrayList<>();
        List<Integer> colorList = new ArrayList<>();
        List<Integer> backgroundList = new ArrayList<>();

        // Builds three parallel lists with one entry per tag at the same index, as
        // MultipleTextViewGroup expects.
        if (job.getJobtagList() != null) {
            for (int i = 0; i < job.getJobtagList().size(); i++) {
                String tag = job.getJobtagList().get(i).getName();
                // Keeps only the character at index 1 of each tag name, so every name must have at
                // least two characters; this one-character text is what gets shown and compared
                // below.
                tag = tag.substring(1, 2);
                tagList.add(tag);

                // The short tag is matched against the eat2 and stay2 strings to pick red or blue
                // styling, and any other tag gets green.
                if (tag.equals(getString(R.string.eat2))) {
                    colorList.add(ContextCompat.getColor(getActivity(), R.color.red_tag));
                    backgroundList.add(R.drawable.circle_red_shape);
                } else if (tag.equals(getString(R.string.stay2))) {
                    colorList.add(ContextCompat.getColor(getActivity(), R.color.blue));
                    backgroundList.add(R.drawable.circle_blue_shape);
                } else {
                    colorList.add(ContextCompat.getColor(getActivity(), R.color.green));
                    backgroundList.add(R.drawable.circle_green_shape);
                }
            }
        }

        MultipleTextViewGroup tvTags = (MultipleTextViewGroup) mFragmentView.findViewById(R.id.tvg_fragment_job_detail_jobtag);
        tvTags.setTextViews(tagList, colorList, backgroundList);
    }

    /**
     * 佣金
     */
    private void setJobFeeInfo(Job job) {
        TextView tvMemServiceFee = (TextView) mFragmentView.findViewById(R.id.member_servicefee);
        TextView tvMemAgencyFee = (TextView) mFragmentView.findViewById(R.id.member_agencyfee);
        TextView tvMemReturnFee = (TextView) mFragmentView.findViewById(R.id.member_returnfee);
        TextView tvNotMemServiceFee = (TextView) mFragmentView.findViewById(R.id.not_member_servicefee);
        TextView tvNotMemAgencyFee = (TextView) mFragmentView.findViewById(R.id.not_member_agencyfee);
        TextView tvNotMemReturnFee = (TextView) mFragmentView.findViewById(R.id.not_member_returnfee);

        tvMemServiceFee.setText(job.getServicefee());
        tvMemAgencyFee.setText(job.getAgencyfee());
        tvMemReturnFee.setText(job.getSubsidy());
        // String.valueOf makes sure setText receives text rather than a number, which TextView
        // would treat as a string resource id.
        tvNotMemServiceFee.setText(String.valueOf(job.getNservicefee()));
        tvNotMemAgencyFee.setText(String.valueOf(job.getNagencyfee()));
        tvNotMemReturnFee.setText(job.getNreturnfee());
    }

    /**
     * 投递用户列表
     */
    private void setDeliveryUser(final List<User> deliveryUser) {
        LinearLayout layoutDelivery = (LinearLayout) mFragmentView.findViewById(R.id.layout_delivery_list);
        final TextView deliveryNum = (TextView) mFragmentView.findViewById(R.id.delivery_num);
        LinearLayout followLayout = (LinearLayout) mFragmentView.findViewById(R.id.layout_fragment_job_detail_fansIcon);

        // With no applicants, the whole avatar row is hidden.
        if (deliveryUser.isEmpty()) {
            followLayout.setVisibility(View.GONE);
        } else {
            final int size;
            // At most six avatars are drawn. Above six, the label shows the ellipsis string plus
            // delivery_num with {num} replaced by the full size, so 9 users give 6 avatars and the
            // number 9. With six or fewer, the label is emptied.
            if (deliveryUser.size() > 6) {
                size = 6;
                String deliveryNumStr = getString(R.string.ellipsis) + getString(R.string.delivery_num).replace("{num}", String.valueOf(deliveryUser.size()));
                deliveryNum.setText(deliveryNumStr);
            } else {
                size = deliveryUser.size();
                deliveryNum.setText("");
            }

            // Cleared before adding, so a re-render replaces the avatars instead of appending to
            // them.
            layoutDelivery.removeAllViews();

            for (int i = 0; i < size; i++) {
                final User user = deliveryUser.get(i);

                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_icon, null);
                CircleImageView imageView = (CircleImageView) view.findViewById(R.id.icon);
                imageView.setDefaultImageResId(R.drawable.user_default);
                imageView.setErrorImageResId(R.drawable.user_default);
                ImageLoader imageLoader = MyImageLoader.getInstance(getContext()).getImageLoader();
                imageView.setImageUrl(user.getIconurl(), imageLoader);

                // Each avatar opens that user's profile and passes the uid extra.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("uid", user.getUid());
                        startActivity(intent);
                    }
                });

                layoutDelivery.addView(view);
            }
        }
    }

    /**
     * expensesdesc：费用说明
     * paydesc：工资发放说明
     * jobdesc：工作介绍
     * roomdesc：住宿提供
     * welfaredesc：福利说明
     * hiredesc：录用条件
     */
    private void setJobExtraInfo(Job job) {
        // Each description is written unchanged into its own TextView, following the
        // field-to-section mapping in the method's doc comment.
        TextView tvExpenses = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_expensesdesc);
        tvExpenses.setText(job.getExpensesdesc());

        TextView tvPay = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_paydesc);
        tvPay.setText(job.getPaydesc());

        TextView tvIntro = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_intro);
        tvIntro.setText(job.getJobdesc());

        TextView tvRoom = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_room);
        tvRoom.setText(job.getRoomdesc());

        TextView tvWelfare = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_welfare);
        tvWelfare.setText(job.getWelfaredesc());

        TextView tvHiredesc = (TextView) mFragmentView.findViewById(R.id.tv_fragment_job_detail_hiredesc);
        tvHiredesc.setText(job.getHiredesc());
    }
}
