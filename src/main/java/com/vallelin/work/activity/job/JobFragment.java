/*
 * Builds a job index screen and fills it from one network request. On first view creation it wires
 * the fixed controls (fading header, search box, navigation grid, "more" and recommend links),
 * then init queues a GET through ActivityApiRequest. The reply returns as message 0 on MyHandler
 * and is drawn by initComplete into the headline, type-card, filter-tile and job-list sections.
 * While a request is pending, showLoadingView hides those sections behind an animated loading view
 * placed above the job list, and hideLoadingView undoes this. A local "INDEX_TAB_CLICK" broadcast
 * with index 0 runs the same request again, and the headline switcher rotates only between
 * onResume and onPause.
 */
package com.vallelin.work.activity.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.ask.QuestionIndexActivity;
import com.vallelin.work.activity.overtime.OvertimeActivity;
import com.vallelin.work.activity.recommend.RecommendActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.GridNavAdapter;
import com.vallelin.work.custom.HeadlineSwitcher;
import com.vallelin.work.custom.MyScrollView;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobFilter;
import com.vallelin.work.model.JobListRet;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.MyImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The view fields are filled once in onCreateView and then reused for the fragment's whole life,
 * so every refresh writes into the same view tree.
 */
public class JobFragment extends BaseFragment {
    /**
     * Cached root view. onCreateView inflates it only while this is null, and onDestroyView
     * detaches it so the same tree can be returned again.
     */
    private View mFragmentView;
    /**
     * Inflated lazily by showLoadingView and then reused. It moves in and out of the job list's
     * parent on each request.
     */
    private View mLoadingview;
    /**
     * Assigned in initJobNav. Both init and the lifecycle callbacks call into it, so initJobNav
     * has to run before init.
     */
    private HeadlineSwitcher mSwitcher;
    private LinearLayout mHeadlineLayout;
    private RelativeLayout mTypeLayout;
    private RelativeLayout mFilterLayout;
    private TextView mTvHot;
    private LinearLayout mJobListTopView;
    private LinearLayout mJobListLayout;
    private TextView mTvMore;
    /**
     * Replaced as a whole by each successful reply. The one-shot layout listener in initComplete
     * iterates over whatever list is current.
     */
    private List<Job> mJobList = new ArrayList<>();

    /* 异步线程通信 */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives across view
        // re-creation, unlike the view-bound setup in onCreateView.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INDEX_TAB_CLICK");
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view from the back stack skips all setup, so no second request or duplicate
        // listeners occur. The order inside matters: initJobNav sets mSwitcher and mJobListLayout
        // is found before init needs both.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_job, container, false);
            mHeadlineLayout = (LinearLayout) mFragmentView.findViewById(R.id.layout_headline);
            mTypeLayout = (RelativeLayout) mFragmentView.findViewById(R.id.layout_type);
            mTvHot = (TextView) mFragmentView.findViewById(R.id.hot_filter);
            mFilterLayout = (RelativeLayout) mFragmentView.findViewById(R.id.layout_filter);
            mJobListTopView = (LinearLayout) mFragmentView.findViewById(R.id.joblist_top);
            mJobListLayout = (LinearLayout) mFragmentView.findViewById(R.id.rv_joblist);
            mTvMore = (TextView) mFragmentView.findViewById(R.id.job_more);
            initHead();
            initSearcher();
            initJobNav();
            initJobTitle();
            init();
            initJobMore();
            initRecommend();
        }

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The same root view is handed out again by onCreateView, so it must leave its old parent
        // first, because adding a view that still has a parent throws IllegalStateException.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rotation runs only while the fragment is resumed and is paired with stopAutoScroll in
        // onPause.
        if (mSwitcher != null)
            mSwitcher.startRotation();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSwitcher != null)
            mSwitcher.stopAutoScroll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "INDEX_TAB_CLICK":
                    // The default of -1 means a broadcast without an "index" extra never reloads.
                    // Only an explicit 0 re-runs init.
                    int index = intent.getIntExtra("index", -1);
                    if (index == 0) {
                        init();
                    }
                    break;
            }
        }
    };

    private void initHead() {
        MyScrollView scrollView = (MyScrollView) mFragmentView.findViewById(R.id.sv_job);
        scrollView.smoothScrollTo(0, 0);
        final RelativeLayout layoutHead = (RelativeLayout) mFragmentView.findViewById(R.id.layout_searcher);
        // mutate gives this view its own drawable state, so changing its alpha leaves other users
        // of the same background resource alone. The header starts fully transparent.
        layoutHead.getBackground().mutate().setAlpha(0);
        scrollView.setOnScrollChangedListener(new MyScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView view, int x, int y, int oldx, int oldy) {
                // Alpha grows linearly with the scroll offset, which is clamped to 0..400 px, and
                // it tops out at 220 rather than 255. For example, y=200 gives 200*220/400=110,
                // y=600 is clamped to 400 and gives 220, and a negative overscroll gives 0.
                int changeHeight = 400;
                if (y < 0) {
                    y = 0;
                } else if (y > changeHeight) {
                    y = changeHeight;
                }
                int alpha = y * 220 / changeHeight;
                layoutHead.getBackground().setAlpha(alpha);
            }
        });
    }

    private void initSearcher() {
        LinearLayout searcher = (LinearLayout) mFragmentView.findViewById(R.id.searchbox);
        searcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JobSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initJobNav() {
        String[] mTextList = getResources().getStringArray(R.array.nav_job);
        // The icons are paired by position with the R.array.nav_job strings and with the click
        // cases 0 to 4 below. Reordering one without the others mismatches icon, label and target.
        int[] mImgList = new int[]{
                R.drawable.job_index_all,
                R.drawable.job_index_store,
                R.drawable.job_index_overtime,
                R.drawable.job_index_subsidy,
                R.drawable.nav_ask
        };
        GridView mGridView = (GridView) mFragmentView.findViewById(R.id.gv_job_nav);
        GridNavAdapter mGridAdapter = new GridNavAdapter(R.layout.item_job_nav, mImgList, mTextList, getActivity());
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside 0 to 4 fall through without starting anything.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(getActivity(), JobFilterActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), StoreActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), OvertimeActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(getActivity(), RankActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(getActivity(), QuestionIndexActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        mSwitcher = (HeadlineSwitcher) mFragmentView.findViewById(R.id.switcher);
    }


    private void initJobTitle() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TextView title = (TextView) mFragmentView.findViewById(R.id.job_title);
        String title_str;
        // The first clause covers 21:30 to 21:59 and the second covers 22:00 onward. For example,
        // 21:29 shows hire_today, while 21:45 and 23:05 show hire_tomorrow.
        if ((hour >= 21 && minute >= 30) || (hour >= 22)) {
            title_str = getString(R.string.hire_tomorrow);
        } else if (hour >= 14) {
            title_str = getString(R.string.hire_today);
        } else {
            title_str = getString(R.string.hire_today);
        }
        title.setText(title_str);
    }

    private void init() {
        // The loading view goes up first and the GET runs asynchronously. Headline rotation is
        // halted because initComplete may replace the switcher's data, and it restarts on the next
        // onResume.
        showLoadingView();
        String url = ApiConf.api(ApiConf.JOB_INDEX, "");
        ActivityApiRequest.getInstance().addGetRequestQueue(url, 0, mHandler);
        mSwitcher.stopAutoScroll();
    }

    private void initComplete(String jsonData) {
        // The loading view is removed on both outcomes. The literal "error" marks a failed
        // request, and in that case the else branch clears every dynamic section.
        hideLoadingView();
        if (!jsonData.equals("error")) {

            Gson gson = new Gson();
            JobListRet jobListRet = gson.fromJson(jsonData, JobListRet.class);
            // hideLoadingView never makes the headline visible again, so only this branch shows
            // it, and only when the list has entries.
            if (jobListRet.getHeadlineList().size() > 0) {
                mHeadlineLayout.setVisibility(View.VISIBLE);
                mSwitcher.setDataList(jobListRet.getHeadlineList());
            } else {
                mHeadlineLayout.setVisibility(View.GONE);
            }

            final List<com.vallelin.work.model.Job> mTypeJobList = jobListRet.getTypeJobList();
            // Type cards are placed absolutely inside a RelativeLayout, two per row, using margins
            // computed from their index.
            mTypeLayout.removeAllViews();
            DisplayMetrics dm = MyApplication.getAppContext().getResources().getDisplayMetrics();
            float density = dm.density;
            int COLUMN_COUNT = 2;
            int cw = dm.widthPixels - mTypeLayout.getPaddingLeft() - mTypeLayout.getPaddingRight() - (int) (15 * density + 0.5f);
            int width = cw / COLUMN_COUNT;
            int height = (int) (90 * density + 0.5f);
            for (int i = 0; i < mTypeJobList.size(); i++) {
                int line = i / COLUMN_COUNT;
                int column = i % COLUMN_COUNT;
                final com.vallelin.work.model.Job job = mTypeJobList.get(i);
                final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_job_type, null);
                view.measure(0, 0);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                lp.leftMargin = (int) (width + (15 * density + 0.5f)) * column;
                lp.topMargin = (int) (height + (10 * density + 0.5f)) * line;
                view.setLayoutParams(lp);

                TextView type = (TextView) view.findViewById(R.id.type);
                NetworkImageView logo = (NetworkImageView) view.findViewById(R.id.logo);
                TextView company = (TextView) view.findViewById(R.id.company);
                TextView info = (TextView) view.findViewById(R.id.info);
                type.setText(job.getTypedesc());
                company.setText(job.getCompanyinfo().getShortname());
                ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
                logo.setDefaultImageResId(R.drawable.company_default);
                logo.setErrorImageResId(R.drawable.company_default);
                // A companyid of "0" or an icon of 0 means no company logo. An empty URL leaves
                // the default image set just above.
                if (!job.getCompanyid().equals("0") && (job.getCompanyinfo().getIcon() > 0)) {
                    logo.setImageUrl(job.getCompanyinfo().getIconurl(), imageLoader);
                } else {
                    logo.setImageUrl("", imageLoader);
                }

                // Subsidy cards show the subsidy text. Other cards show pay followed by unit, and
                // a unit equal to the literal here is swapped for R.string.yuan on the Job object
                // itself.
                if (job.getType().equals("subsidy")) {
                    info.setText(job.getSubsidy());
                } else {
                    if (job.getPayunit().equals("元/月")) {
                        job.setPayunit(getString(R.string.yuan));
                    }
                    String payStr = job.getPay() + job.getPayunit();
                    info.setText(payStr);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target screen receives the card's type and description as the extras
                        // "type" and "typedesc".
                        Intent intent = new Intent(getActivity(), JobTypeActivity.class);
                        intent.putExtra("type", job.getType());
                        intent.putExtra("typedesc", job.getTypedesc());
                        startActivity(intent);
                    }
                });

                mTypeLayout.addView(view);

            }

            final List<JobFilter> mFilterList = jobListRet.getFilterList();
            mFilterLayout.removeAllViews();
            // Filter tiles use four columns across the full screen width with no gutter, each
            // 115dp tall. For 1080 px at density 3, each tile is 270 wide and 345 tall, so i=5
            // sits at left 270 and top 345.
            int COLUMN_COUNT_2 = 4;
            width = dm.widthPixels / COLUMN_COUNT_2;
            height = (int) (115 * density + 0.5f);
            for (int i = 0; i < mFilterList.size(); i++) {
                int line = i / COLUMN_COUNT_2;
                int column = i % COLUMN_COUNT_2;
                final JobFilter filter = mFilterList.get(i);
                final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_job_filter, null);
                view.measure(0, 0);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                lp.leftMargin = width * column;
                lp.topMargin = height * line;
                view.setLayoutParams(lp);
                // Only column 3, the last one, gets a bottom border alone. The other columns also
                // get a right border, which draws the dividers between tiles.
                if (column == 3) {
                    view.setBackgroundResource(R.drawable.border_bottom_layer_list);
                } else {
                    view.setBackgroundResource(R.drawable.border_bottom_right_layer_list);
                }
                TextView title = (TextView) view.findViewById(R.id.title);
                NetworkImageView logo = (NetworkImageView) view.findViewById(R.id.logo);
                TextView job_num = (TextView) view.findViewById(R.id.job_num);
                title.setText(filter.getName());
                // The span styles the first getNum().length() characters. That lines up with the
                // number when the template starts with the {num} placeholder.
                String num_str = getString(R.string.job_num2).replace("{num}", filter.getNum());
                SpannableStringBuilder ssb = new SpannableStringBuilder(num_str);
                ssb.setSpan(new TextAppearanceSpan(getActivity(), R.style.item_job_num), 0, filter.getNum().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                job_num.setText(ssb);
                ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
                logo.setDefaultImageResId(R.drawable.company_default);
                logo.setErrorImageResId(R.drawable.company_default);
                logo.setImageUrl(filter.getUrl(), imageLoader);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), JobFilterActivity.class);
                        // Filters of type "jobcate" pass tag and name. Every other type passes its
                        // name as "position" along with id, city and dist.
                        if (filter.getType().equals("jobcate")) {
                            intent.putExtra("tag", filter.getId());
                            intent.putExtra("name", filter.getName());
                        } else {
                            intent.putExtra("position", filter.getName());
                            intent.putExtra("id", filter.getId());
                            intent.putExtra("city", filter.getCity());
                            intent.putExtra("dist", filter.getDist());
                        }
                        startActivity(intent);
                    }
                });

                mFilterLayout.addView(view);
            }

            // An empty list gets a 240dp empty-state view and the "more" link is hidden. The loop
            // that follows then adds nothing.
            mJobList = jobListRet.getJobList();
            mJobListLayout.removeAllViews();
            if (mJobList.size() == 0) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.empty, null);
                TextView empty = (TextView) view.findViewById(R.id.list_empty);
                int h = DisplayUtil.dip2px(getActivity(), 240);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                view.setLayoutParams(layoutParams);
                empty.setText(getString(R.string.job_list_empty));
                mJobListLayout.addView(view);
                mTvMore.setVisibility(View.GONE);
            }
            for (int i = 0; i < mJobList.size(); i++) {
                final Job job = mJobList.get(i);
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_job, null);
                NetworkImageView logo = (NetworkImageView) view.findViewById(R.id.item_job_logo);
                TextView company = (TextView) view.findViewById(R.id.item_job_company);
                TextView state = (TextView) view.findViewById(R.id.state);
                TextView jobcate = (TextView) view.findViewById(R.id.item_job_cate);
                TextView salary = (TextView) view.findViewById(R.id.item_job_salary);
                TextView address = (TextView) view.findViewById(R.id.address);
                TextView unit = (TextView) view.findViewById(R.id.pay_unit);
                TextView expenses = (TextView) view.findViewById(R.id.item_job_expenses);
                TextView feeType = (TextView) view.findViewById(R.id.fee_type);
                TextView recommend = (TextView) view.findViewById(R.id.item_job_recommend);
                LinearLayout recommendLayout = (LinearLayout) view.findViewById(R.id.layout_recommend);

                company.setText(job.getCompanyinfo().getShortname());
                // Only a stop value of 1 shows the gray stopped badge. Any other value hides it.
                if (job.getStop() == 1) {
                    state.setText(getString(R.string.job_stop));
                    state.setBackgroundResource(R.drawable.text_gray_shape);
                    state.setVisibility(View.VISIBLE);
                } else {
                    state.setText("");
                    state.setVisibility(View.GONE);
                }
                ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
                logo.setDefaultImageResId(R.drawable.company_default);
                logo.setErrorImageResId(R.drawable.company_default);
                // Same logo rule as the type cards: a companyid of "0" or an icon of 0 or less
                // keeps the default image.
                if (!job.getCompanyid().equals("0") && (job.getCompanyinfo().getIcon() > 0)) {
                    logo.setImageUrl(job.getCompanyinfo().getIconurl(), imageLoader);
                } else {
                    logo.setImageUrl("", imageLoader);
                }
                jobcate.setText(job.getJobcatename());
                salary.setText(job.getPay());
                unit.setText(job.getPayunit());
                Company companyInfo = job.getCompanyinfo();
                // Joins city, district and company town, skipping empty parts and putting a space
                // before the second and third. For example, an empty city with district "A" and
                // town "B" gives " A B".
                String addressStr = "";
                if (!TextUtils.isEmpty(job.getCitystr())) {
                    addressStr += job.getCitystr();
                }
                if (!TextUtils.isEmpty(job.getDiststr())) {
                    addressStr += " " + job.getDiststr();
                }
                if (!TextUtils.isEmpty(companyInfo.getTown())) {
                    addressStr += " " + companyInfo.getTown();
                }
                address.setText(addressStr);
                // A non-empty subsidy shows the subsidy flag in the main color with the subsidy
                // amount. Otherwise the collect flag appears in main3 with the expenses value.
                if (!TextUtils.isEmpty(job.getSubsidy())) {
                    feeType.setText(getString(R.string.subsidy_flag));
                    feeType.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.main));
                    expenses.setText(job.getSubsidy());
                } else {
                    feeType.setText(getString(R.string.collect_flag));
                    feeType.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.main3));
                    expenses.setText(job.getExpenses());
                }

                // The recommend-fee row appears only when a fee string is present. Its text is
                // cleared when hidden.
                if (!TextUtils.isEmpty(job.getRecommendfee())) {
                    recommendLayout.setVisibility(View.VISIBLE);
                    recommend.setText(job.getRecommendfee());
                } else {
                    recommendLayout.setVisibility(View.GONE);
                    recommend.setText("");
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is started from the clicked view's context. The job,
                        // company id and short name travel as extras.
                        Intent intent = new Intent(v.getContext(), JobDetailActivity.class);
                        intent.putExtra("jobid", job.getJobid());
                        intent.putExtra("companyid", job.getCompanyid());
                        intent.putExtra("companyname", job.getCompanyinfo().getShortname());
                        v.getContext().startActivity(intent);
                    }
                });

                mJobListLayout.addView(view);
            }

            // This listener removes itself after the first global layout pass that follows the
            // rebuild, so it runs once per reply.
            mJobListLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            for (int i = 0; i < mJobList.size(); i++) {
                                NetworkImageView view = (NetworkImageView) mJobListLayout.getChildAt(i).findViewById(R.id.item_job_logo);
                            }
                            // removeOnGlobalLayoutListener exists from API 16, and older devices
                            // need the earlier method name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mJobListLayout.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                mJobListLayout.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
        } else {
            // On failure the type, filter and job sections are emptied. The headline and "more"
            // link are hidden, undoing the visibility hideLoadingView just set.
            mJobListLayout.removeAllViews();
            mTypeLayout.removeAllViews();
            mFilterLayout.removeAllViews();
            mHeadlineLayout.setVisibility(View.GONE);
            mTvMore.setVisibility(View.GONE);
        }
    }

    /**
     * Both the "more" text and the more layout open JobFilterActivity with no extras, the same as
     * navigation position 0.
     */
    private void initJobMore() {
        mTvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JobFilterActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout moreLayout = (LinearLayout) mFragmentView.findViewById(R.id.more);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JobFilterActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initRecommend() {
        // This layout_recommend belongs to the fragment's own view. The same id inside each job
        // item view is a different, per-item row.
        RelativeLayout recommendLayout = (RelativeLayout) mFragmentView.findViewById(R.id.layout_recommend);
        recommendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RecommendActivity.class);
                startActivity(intent);
            }
        });
    }

    private void showLoadingView() {
        // On first use the view is inflated with the application context. Starting the animation
        // is posted, so it runs on a later main-loop pass after the view has been added below.
        if (mLoadingview == null) {
            mLoadingview = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.loading, null, false);
            ImageView loading = (ImageView) mLoadingview.findViewById(R.id.loading);

            final AnimationDrawable drawable = (AnimationDrawable) loading.getBackground();
            loading.post(new Runnable() {
                @Override
                public void run() {
                    drawable.start();
                }
            });
        } else {
            // On later calls the view may still sit in a parent from an earlier request, and it
            // must be detached before addView.
            ViewGroup vg = (ViewGroup) mLoadingview.getParent();
            if (vg != null) {
                vg.removeView(mLoadingview);
            }
        }

        int height = DisplayUtil.dip2px(getActivity(), 270);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        mLoadingview.setLayoutParams(params);

        // Inserting at the job list's own index places the 270dp loading view exactly where the
        // list sits, just before it.
        ViewGroup vg = (ViewGroup) mJobListLayout.getParent();
        int index = vg.indexOfChild(mJobListLayout);
        vg.addView(mLoadingview, index);

        // Every content section is hidden, including the headline, so only the loading view shows
        // until the reply is handled.
        mHeadlineLayout.setVisibility(View.GONE);
        mTypeLayout.setVisibility(View.GONE);
        mTvHot.setVisibility(View.GONE);
        mFilterLayout.setVisibility(View.GONE);
        mJobListTopView.setVisibility(View.GONE);
        mJobListLayout.setVisibility(View.GONE);
        mTvMore.setVisibility(View.GONE);
    }

    private void hideLoadingView() {
        // ViewGroup.removeView does nothing when the view isn't a child. The headline stays hidden
        // here because initComplete decides its visibility.
        ViewGroup vg = (ViewGroup) mJobListLayout.getParent();
        vg.removeView(mLoadingview);
        mTypeLayout.setVisibility(View.VISIBLE);
        mTvHot.setVisibility(View.VISIBLE);
        mFilterLayout.setVisibility(View.VISIBLE);
        mJobListTopView.setVisibility(View.VISIBLE);
        mJobListLayout.setVisibility(View.VISIBLE);
        mTvMore.setVisibility(View.VISIBLE);
    }

    /**
     * Static, and holds the fragment only weakly, so queued replies don't keep a destroyed
     * fragment alive. A reply that arrives after the fragment is detached or collected is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<JobFragment> mFragment;

        public MyHandler(JobFragment fragment) {
            mFragment = new WeakReference<JobFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            JobFragment fragment = mFragment.get();
            // An attached activity is required because initComplete uses getActivity and
            // getString. msg.obj must be the response String, and other what codes are ignored.
            if (fragment != null && fragment.getActivity() != null) {
                switch (msg.what) {
                    case 0:
                        fragment.initComplete((String) msg.obj);
                        break;
                }
            }
        }
    }
}
