/*
 * Shows one job posting and lets the user act on it: the fragment reads a jobid from its
 * arguments, requests the job detail, and fills a scrolling page with a photo banner, pay and
 * subsidy info, typed description blocks, and question, remark, post, dispatch-contact and
 * applicant sections. Network replies come back through MessageHandler keyed by a request code,
 * and onDetailLoaded is the single place that replaces the shared job, company, worker and list
 * state before every bind method runs. Click handlers read that shared state and return early
 * until the first response has filled it. Two tab strips (inline and pinned) and the scroll
 * position are kept in step through currentTab and isUserTouching. Local broadcasts for remarks,
 * questions, posts, login and ID updates trigger a full reload.
 */
package com.vallelin.work.activity.job;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.ask.AskQuestionActivity;
import com.vallelin.work.activity.ask.QuestionDetailActivity;
import com.vallelin.work.activity.ask.QuestionTagActivity;
import com.vallelin.work.activity.forum.PostDetailActivity;
import com.vallelin.work.activity.forum.channel.ChannelDetailActivity;
import com.vallelin.work.activity.general.MapActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.activity.recommend.RecommendActivity;
import com.vallelin.work.activity.remark.AddRemarkActivity;
import com.vallelin.work.activity.remark.CompanyRemarkActivity;
import com.vallelin.work.activity.remark.CompanyRemarkDetailActivity;
import com.vallelin.work.activity.store.StoreStaffActivity;
import com.vallelin.work.activity.user.ResumeInfoActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.activity.video.VideoRecorderActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.BannerViewPager;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.DeliverSuccessDialog;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.MyScrollView;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.custom.SelectDialog;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyPhoto;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.Dispatch;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobDetailRet;
import com.vallelin.work.model.Photo;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.Question;
import com.vallelin.work.model.Store;
import com.vallelin.work.model.User;
import com.vallelin.work.model.Worker;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public fields job, company, worker, deliverState, remindState and deliveryUsers are assigned
 * only in onDetailLoaded, so before the first reply job, company and worker are null; that is why
 * the click handlers check job or company for null before using them.
 */
public class JobDetailFragment extends BaseFragment {
    private View rootView;
    private TextView titleView;
    private TabLayout tabLayout;
    private TabLayout topTabLayout;
    private LinearLayout infoLayout;
    private LinearLayout remarkWrapLayout;
    private LinearLayout postWrapLayout;
    private LinearLayout questionWrapLayout;
    private MyScrollView scrollView;
    private SharePopup shareDialog;
    private BannerViewPager bannerPager;

    /**
     * Group key from the detail reply; while it is empty the group row's click does nothing.
     */
    private String qunKey = "";

    public Job job;
    public Company company;
    public Worker worker;
    /**
     * Compared against the literal "deliver" in updateActionStates; any other non-null value shows
     * the button as already delivered.
     */
    public String deliverState;
    /**
     * Compared against "remind" and "remind again" in updateActionStates; any other non-null value
     * shows the cancel-remind text.
     */
    public String remindState;
    public List<User> deliveryUsers = new ArrayList<>();

    private LinearLayout questionListLayout;
    private LinearLayout questionLayout;
    private LinearLayout noQuestionLayout;
    private TextView allQuestionText;

    private LinearLayout remarkListLayout;
    private LinearLayout remarkLayout;
    private LinearLayout noRemarkLayout;
    private TextView allRemarkText;

    private LinearLayout postListLayout;
    private LinearLayout postLayout;
    private LinearLayout noPostLayout;
    private TextView allPostText;

    private LinearLayout dispatchListLayout;
    private LinearLayout dispatchLayout;

    private TextView enrollButton;
    private TextView remindButton;

    private String jobId;
    private String companyName;
    private Bundle arguments;

    // 顶部tab跟滚动的内容是否同步
    private boolean isUserTouching = false;
    /**
     * Created once in onCreateView, shown by deliverJob and dismissed by onDeliverResult;
     * onDeliverResult returns early when onDestroy has already set it to null.
     */
    private UploadProgressDialog loadingDialog;
    /**
     * Index 0 to 3 of the tab whose indicator was last moved; both selectTab and scrollToTab
     * return early when asked for this index, so it must be updated together with both tab strips.
     */
    private int currentTab = 0;

    private List<CompanyPhoto> photos = new ArrayList<>();
    private List<CompanyRemark> remarks = new ArrayList<>();
    private List<Post> posts = new ArrayList<>();
    private List<Question> questions = new ArrayList<>();
    private List<Dispatch> dispatches = new ArrayList<>();
    private List<Store> stores = new ArrayList<>();

    /**
     * Totals reported by the server, shown in the "all" labels through the {num} placeholder; they
     * can be larger than the number of items actually listed.
     */
    private int questionNum = 0;
    private int remarkNum = 0;
    private int postNum = 0;

    private List<ImageView> bannerImages = new ArrayList<>();
    /**
     * Every request passes a code (1 to 8) with this handler; handleMessage acts on codes 1, 2, 7
     * and 8, and replies with other codes fall through its switch with no effect.
     */
    private MessageHandler handler = new MessageHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and removed in onDestroy, so the receiver lives as long as the
        // fragment instance rather than its view; it uses the application context so the same
        // LocalBroadcastManager instance is used for both calls.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("COMPANY_REMARK");
        intentFilter.addAction("ASK_QUESTION");
        intentFilter.addAction("POST_PUBLISH");
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("IDCARDNO_UPDATE");
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so when the framework asks for the view again
        // the same tree is returned and neither initViews nor requestDetail runs a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_job_detail, container, false);
            arguments = getArguments();
            // Precondition: the fragment must be created with an arguments bundle holding "jobid";
            // "companyname" and "post" are optional.
            assert arguments != null;
            jobId = arguments.getString("jobid");
            companyName = arguments.getString("companyname");
            if (companyName != null)
                companyName = companyName.replaceFirst("^[\\d]+", "").trim();//去除企业名称中前面的数字

            // The dialog is built once with the delivering text and reused for every delivery
            // attempt.
            loadingDialog = new UploadProgressDialog(getActivity(), getString(R.string.delivering), R.drawable.upload_anim, R.style.Custom_Progress);
            // initViews must run before requestDetail, because the reply handler writes into the
            // views and tab strips that initViews looks up and stores in fields.
            initViews();
            requestDetail();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Auto play starts on resume and stops in onStop, so the banner keeps turning while the
        // fragment is paused but still visible.
        bannerPager.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();

        bannerPager.stopAutoPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The popup holds the screenshot bitmap taken on the first share click; it is dismissed
        // and its bitmaps recycled before the reference is dropped.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }

        // loadingDialog is set to null only when it was showing; a dialog that is not on screen
        // keeps its reference, and onDeliverResult's null check depends on this.
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        // Matches the registration in onCreate on the same application-context manager.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        titleView = rootView.findViewById(R.id.title);
        titleView.setText(companyName);

        IconTextView shareView = rootView.findViewById(R.id.tv_share);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs the loaded job; company is assigned in the same onDetailLoaded
                // call, so it is read below without its own check.
                if (job == null) {
                    return;
                }

                String shareUrl = ApiUrls.webHost() + "/job/detail.php?jobid=" + jobId;
                String shareText = job.getShare();
                // The company's own icon URL is used only when getIcon() is positive and
                // getIconflag() is zero; in every other case the static app logo path is used.
                String iconUrl = company.getIcon() > 0 && company.getIconflag() == 0 ? company.getIconurl() : ApiUrls.staticHost() + "/imgm/app_logo.png";
                String shareName = companyName;
                // With companyName "North Plant" and category "Operator" the shared title is
                // "North Plant-Operator"; with an empty category it stays "North Plant".
                if (!TextUtils.isEmpty(job.getJobcatename())) {
                    shareName = companyName + "-" + job.getJobcatename();
                }
                // A screenshot is taken on each click, but it reaches SharePopup only when the
                // popup is first created; later clicks reuse that popup and the bitmap it was
                // built with.
                Bitmap bitmap = BitmapUtils.captureActivityTop(getActivity());

                String miniPath = "/pages/job/detail/detail?jobid=" + job.getJobid();
                if (shareDialog == null) {
                    shareDialog = new SharePopup(getActivity(), rootView.findViewById(R.id.tv_share), shareUrl, shareName, shareText, iconUrl, bitmap, miniPath);
                }
                // The popup is shown only when it reports itself ready; otherwise the click has no
                // visible effect.
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });

        scrollView = rootView.findViewById(R.id.scroll);
        tabLayout = rootView.findViewById(R.id.tabs);
        topTabLayout = rootView.findViewById(R.id.top_tabs);
        // Both strips receive the same titles in the same order, so an index means the same
        // section in either: 0 the top info, 1 posts, 2 remarks, 3 questions, as mapped in
        // scrollToTab and syncTabWithScroll.
        String[] tabTitles = getResources().getStringArray(R.array.tab_job_detail);
        for (String title : tabTitles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
            topTabLayout.addTab(topTabLayout.newTab().setText(title));
        }

        remarkWrapLayout = rootView.findViewById(R.id.layout_remark_wrap);
        postWrapLayout = rootView.findViewById(R.id.layout_post_wrap);
        questionWrapLayout = rootView.findViewById(R.id.layout_question_wrap);

        scrollView.setOnScrollChangedListener(new MyScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView v, int x, int y, int oldx, int oldy) {
                // Tab highlighting is re-evaluated on every scroll step; selectTab ignores it
                // unless the user is dragging.
                syncTabWithScroll(scrollView);

                // The pinned strip appears once the scroll offset passes the inline strip's top;
                // with the inline strip at 600 px it shows at y = 601 and hides again at y = 600.
                if (y > tabLayout.getTop()) {
                    topTabLayout.setVisibility(View.VISIBLE);
                } else {
                    topTabLayout.setVisibility(View.GONE);
                }
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a drag sets the flag, so a plain tap does not count as user scrolling;
                // returning false leaves the event to the ScrollView so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    isUserTouching = true;
                }
                return false;
            }
        });

        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Clearing the flag before scrolling keeps the smooth scroll started by
                // scrollToTab from moving the indicators through intermediate sections while it
                // animates.
                isUserTouching = false;

                int selectIndex = tab.getPosition();
                scrollToTab(selectIndex);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // setScrollPosition only moves the indicator, so the strip's selected tab can lag
                // behind currentTab; handling reselection the same way lets a tap on that stale
                // tab still jump to its section.
                isUserTouching = false;

                int selectIndex = tab.getPosition();
                scrollToTab(selectIndex);
            }
        };

        // One listener serves both strips; a selection in one does not select the other, so
        // scrollToTab moves the indicators of both.
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        topTabLayout.addOnTabSelectedListener(onTabSelectedListener);


        bannerPager = rootView.findViewById(R.id.banner);

        RelativeLayout addressLayout = rootView.findViewById(R.id.layout_address);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击地址
                if (company == null) {
                    return;
                }

                // A company without position data ignores the tap instead of opening an empty map.
                if (!TextUtils.isEmpty(company.getPos())) {
                    Intent intent = new Intent(getActivity(), MapActivity.class);
                    intent.putExtra("pos", company.getPos());
                    startActivity(intent);
                }
            }
        });

        infoLayout = rootView.findViewById(R.id.layout_info);

        LinearLayout feeLayout = rootView.findViewById(R.id.layout_fee);
        feeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击补贴
                if (job == null) {
                    return;
                }

                // The whole Job object is passed as an extra, so Job must stay Serializable or
                // Parcelable for this call to compile.
                Intent intent = new Intent(getActivity(), FeeActivity.class);
                intent.putExtra("job", job);
                startActivity(intent);
            }
        });


        questionListLayout = rootView.findViewById(R.id.layout_question_list);
        questionLayout = rootView.findViewById(R.id.layout_question);
        questionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击所有提问
                if (job == null) {
                    return;
                }

                // This row and the "all questions" label below open the same tag screen for the
                // job's company.
                Intent intent = new Intent(getActivity(), QuestionTagActivity.class);
                intent.putExtra("companyid", job.getCompanyid());
                startActivity(intent);
            }
        });

        allQuestionText = rootView.findViewById(R.id.all_question);
        allQuestionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击所有提问
                if (job == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), QuestionTagActivity.class);
                intent.putExtra("companyid", job.getCompanyid());
                startActivity(intent);
            }
        });

        noQuestionLayout = rootView.findViewById(R.id.layout_no_question);
        TextView addQuestionButton = rootView.findViewById(R.id.add_question);
        addQuestionButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                // The empty-state button and the ask button below start the same question screen
                // with the company id and short name.
                Intent intent = new Intent(getActivity(), AskQuestionActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);
            }
        });

        TextView askButton = rootView.findViewById(R.id.ask_question);
        askButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), AskQuestionActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);
            }
        });

        remarkListLayout = rootView.findViewById(R.id.layout_remark_list);
        remarkLayout = rootView.findViewById(R.id.layout_remark);
        remarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击所有评论
                if (job == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), CompanyRemarkActivity.class);
                // job.getCompanyinfo() is the same company object that onDetailLoaded attached to
                // the job.
                intent.putExtra("company", job.getCompanyinfo());
                startActivity(intent);
            }
        });

        noRemarkLayout = rootView.findViewById(R.id.layout_no_remark);
        TextView addRemarkButton = rootView.findViewById(R.id.add_remark);
        addRemarkButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                // The add-remark screen receives the full company object rather than only its id.
                Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
                intent.putExtra("companyInfo", company);
                startActivity(intent);
            }
        });

        TextView remarkButton = rootView.findViewById(R.id.remark);
        remarkButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
                intent.putExtra("companyInfo", company);
                startActivity(intent);
            }
        });

        allRemarkText = rootView.findViewById(R.id.all_remark);
        allRemarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击全部评论
                if (job == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), CompanyRemarkActivity.class);
                intent.putExtra("company", job.getCompanyinfo());
                startActivity(intent);
            }
        });

        postListLayout = rootView.findViewById(R.id.layout_post_list);
        postLayout = rootView.findViewById(R.id.layout_post);
        postLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击所有帖子
                if (company == null || TextUtils.isEmpty(company.getPostchannel())) {
                    return;
                }

                Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
                intent.putExtra("channelid", company.getPostchannel());
                intent.putExtra("name", company.getShortname());
                startActivity(intent);
            }
        });

        noPostLayout = rootView.findViewById(R.id.layout_no_post);
        TextView addPostButton = rootView.findViewById(R.id.add_post);
        addPostButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                // Adding a post opens the video recorder, given the company id and short name.
                Intent intent = new Intent(getActivity(), VideoRecorderActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);

            }
        });

        TextView postButton = rootView.findViewById(R.id.post);
        postButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), VideoRecorderActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);
            }
        });

        allPostText = rootView.findViewById(R.id.all_post);
        allPostText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击所有帖子
                if (company == null || TextUtils.isEmpty(company.getPostchannel())) {
                    return;
                }

                Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
                intent.putExtra("channelid", company.getPostchannel());
                intent.putExtra("name", company.getShortname());
                startActivity(intent);
            }
        });

        dispatchLayout = rootView.findViewById(R.id.layout_dispatch);
        dispatchListLayout = rootView.findViewById(R.id.layout_dispatch_list);

        // bindActions needs rootView to be inflated; it wires the bottom action bar and the enroll
        // and remind buttons.
        bindActions();
    }

    private void bindActions() {
        // The bottom bar repeats the ask, remark and post entry points of the sections above;
        // these listeners call super.click(v) before their own body.
        LinearLayout askButton = rootView.findViewById(R.id.layout_ask);
        askButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                super.click(v);

                if (company == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), AskQuestionActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);
            }
        });

        LinearLayout remarkButton = rootView.findViewById(R.id.layout_remark2);
        remarkButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                super.click(v);

                if (company == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), AddRemarkActivity.class);
                intent.putExtra("companyInfo", company);
                startActivity(intent);
            }
        });

        LinearLayout postButton = rootView.findViewById(R.id.layout_post2);
        postButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                super.click(v);

                if (company == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), VideoRecorderActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);
            }
        });

        enrollButton = rootView.findViewById(R.id.enroll);
        enrollButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (job == null) {
                    return;
                }

                // The button's current text is the state: job_delivered asks to cancel,
                // job_stop_recruit does nothing, and any other text (job_deliver) starts a
                // delivery; renaming these strings or setting the text elsewhere changes what a
                // tap does.
                if (TextUtils.equals(enrollButton.getText().toString(), getString(R.string.job_delivered))) {
                    confirmCancelDeliver();
                } else if (!TextUtils.equals(enrollButton.getText().toString(), getString(R.string.job_stop_recruit))) {
                    //判断是否有简历，若没有显示提示，否则选择门店送达
                    if(worker == null || TextUtils.isEmpty(worker.getIdcard()) || TextUtils.isEmpty(worker.getName())){
                        showResumeHint();
                    }else{
                        chooseStore();
                    }
                }
            }
        });

        remindButton = rootView.findViewById(R.id.remind);
        remindButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (job == null) {
                    return;
                }

                // The text decides the request: job_remind calls remindEmployer, job_remind_again
                // calls remindAgain, and any other text, in practice job_remind_cancel, calls
                // cancelRemind.
                if (remindButton.getText().toString().equals(getString(R.string.job_remind))) {
                    remindEmployer();
                } else if (remindButton.getText().toString().equals(getString(R.string.job_remind_again))) {
                    remindAgain();
                } else {
                    cancelRemind();
                }
            }
        });
    }

    private void syncTabWithScroll(ScrollView scrollView) {
        if (scrollView == null)
            return;

        // Sections are tested from the lowest one upward so the deepest section already passed
        // wins. With tab height 120 and tops of 1500 (posts), 2500 (remarks) and 3500 (questions),
        // scrollY 1400 passes 1380 and selects 1, 2390 selects 2, 3390 selects 3, and 1380 or less
        // selects 0.
        int scrollY = scrollView.getScrollY();
        if (scrollY > (questionWrapLayout.getTop() - tabLayout.getMeasuredHeight())) {
            selectTab(3);
        } else if (scrollY > (remarkWrapLayout.getTop() - tabLayout.getMeasuredHeight())) {
            selectTab(2);
        } else if (scrollY > (postWrapLayout.getTop() - tabLayout.getMeasuredHeight())) {
            selectTab(1);
        } else {
            selectTab(0);
        }
    }

    private void selectTab(int index) {
        // Repeating the current index does nothing, so scroll events inside one section cost no
        // work.
        if (currentTab == index)
            return;

        // Indicators follow the scroll only while the user is dragging; during a scroll started by
        // a tab tap the flag is false, and currentTab keeps the index scrollToTab set.
        if (isUserTouching) {
            tabLayout.setScrollPosition(index, 0, true);
            topTabLayout.setScrollPosition(index, 0, true);

            currentTab = index;
        }
    }

    private void scrollToTab(int index) {
        if (currentTab == index)
            return;

        // Indexes outside 0 to 3 leave y at 0 and scroll to the very top.
        int y = 0;
        switch(index){
            case 0:
                y = tabLayout.getTop();
                break;
            case 1:
                // Each target is the section top minus the tab strip height, so the section starts
                // just under the pinned strip.
                y = postWrapLayout.getTop() - tabLayout.getMeasuredHeight();
                break;
            case 2:
                y = remarkWrapLayout.getTop() - tabLayout.getMeasuredHeight();
                break;
            case 3:
                y = questionWrapLayout.getTop() - tabLayout.getMeasuredHeight();
                break;
        }

        // The extra pixel pushes the position past syncTabWithScroll's strict greater-than test:
        // posts at top 1500 with a 120 px strip scroll to 1381, which is above 1380 and maps to
        // tab 1; for tab 0 it also moves past the inline strip's top so the pinned strip appears.
        scrollView.smoothScrollTo(0, y + 1);

        tabLayout.setScrollPosition(index, 0, true);
        topTabLayout.setScrollPosition(index, 0, true);

        currentTab = index;
    }

    private void requestDetail() {
        String url = "/job/detail.php";
        // The jobid comes from the fragment arguments; the receiver calls this again to reload the
        // whole page.
        String params = "jobid=" + jobId;
        url = ApiUrls.buildApiUrl(url, params);

        // Code 1 routes the reply to onDetailLoaded through MessageHandler.
        RequestManager.getInstance().get(url, 1, handler);
    }

    private void onDetailLoaded(String result) {
        // A reply equal to "error" is dropped, and all previously loaded state and views stay as
        // they were.
        if (TextUtils.equals(result, "error")){
            return;
        }

        // The reply is parsed twice: Gson gives the typed JobDetailRet, and the raw JSONObject
        // keeps the jobInfo keys whose names are built at run time in bindJobDesc. If either parse
        // throws, the method returns before any field changes.
        Gson gson = new Gson();
        JSONObject obj;
        JobDetailRet data;
        try {
            obj = new JSONObject(result);
            data = gson.fromJson(result, JobDetailRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Every shared field is replaced from the new reply; lists absent from the reply can
        // become null, which the section bind methods for questions, remarks, posts and dispatches
        // check for.
        worker = data.getWorkerInfo();
        job = data.getJobInfo();
        company = data.getCompanyInfo();
        // Attaching the fresh company to the job keeps job.getCompanyinfo(), used by the remark
        // screens, pointing at the latest company data.
        job.setCompanyinfo(company);
        deliveryUsers = data.getDeliveryUserList();
        photos = data.getPhotoList();
        deliverState = data.getDeliver();
        remindState = data.getRemind();
        questions = data.getQuestionList();
        questionNum = data.getQuestionNum();
        remarks = data.getRemarkList();
        remarkNum = data.getRemarkNum();
        posts = data.getPostList();
        postNum = data.getPostNum();
        dispatches = data.getDispatchList();
        stores = data.getStoreList();
        qunKey = data.getQunKey();

        // The title changes when the arguments gave no name or a name different from the server's
        // short name; companyName is updated too, because sharing and bindQuestions read it
        // afterwards.
        if (TextUtils.isEmpty(companyName) || !companyName.equals(company.getShortname())) {
            titleView.setText(company.getShortname());
            companyName = company.getShortname();
        }

        // refreshBanner needs photos, bindQuestions needs the companyName set above, and
        // updateActionStates needs job, deliverState and remindState, so all assignments come
        // first.
        refreshBanner();
        bindJobInfo();
        bindJobDesc(obj.optJSONObject("jobInfo"), obj.optJSONArray("typeList"));
        bindQuestions();
        bindRemarks();
        bindPosts();
        bindDispatches();
        bindDelivery();
        updateActionStates();

        // The 200 ms delay gives the newly added section views a layout pass so their getTop
        // values are valid before scrollToTab(1) jumps to the posts; it runs on every reload whose
        // arguments carry "post" as true.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (arguments.containsKey("post") && arguments.getBoolean("post", false)){
                    scrollToTab(1);
                }
            }
        }, 200);
    }

    /**
     * Builds one description paragraph: full width, 15 dp side padding, 10 dp vertical padding, 14
     * dip gray text and 3 dp extra line spacing.
     */
    private TextView createDescView(){
        TextView descView = new TextView(getActivity());
        descView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int padding = DensityUtil.dip2px(MyApplication.getAppContext(), 15);
        int paddingVertical = DensityUtil.dip2px(MyApplication.getAppContext(), 10);
        descView.setPadding(padding, paddingVertical, padding, paddingVertical);
        descView.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_666));
        descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        float lineSpacing = DensityUtil.dip2px(MyApplication.getAppContext(), 3);
        descView.setLineSpacing(lineSpacing, 1f);

        return descView;
    }

    /**
     * Wraps a photo grid with 15 dp side and bottom padding and 7 dp top padding; the padding must
     * be set before fillPhotoGrid, which subtracts it from the screen width.
     */
    private RelativeLayout createPhotoRow(List<Photo> photos){
        RelativeLayout photoRow = new RelativeLayout(getActivity());
        photoRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        int padding = DensityUtil.dip2px(MyApplication.getAppContext(), 15);
        int paddingTop = DensityUtil.dip2px(MyApplication.getAppContext(), 7);
        photoRow.setPadding(padding, paddingTop, padding, padding);

        fillPhotoGrid(photoRow, photos);
        return photoRow;
    }

    public void refreshBanner(){
        // The banner uses the getUrl value of each photo in the order received; an empty list
        // gives the banner no images.
        List<String> images = new ArrayList<>();
        for (int i=0; i<photos.size(); i++) {
            images.add(photos.get(i).getUrl());
        }
        bannerPager.setImages(images);
        bannerPager.refresh();
    }

    @SuppressLint("InflateParams")
    private void fillPhotoGrid(RelativeLayout photoGrid, List<Photo> photos){
        // Tile sizes are derived from the screen width minus the grid padding. At density 3 on a
        // 1080 px screen with 45 px padding per side the width is 990, the 5 dp gap is 15 px, each
        // tile is (990 - 30) / 3 = 320 px wide and 75 dp = 225 px tall.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float scale = dm.density;
        int width = dm.widthPixels - photoGrid.getPaddingLeft() - photoGrid.getPaddingRight();
        int imgVerticalGap = 5;
        int imgVerticalGapPx = (int) (imgVerticalGap * scale + 0.5f);
        int imgWidth = (width - imgVerticalGapPx * 2) / 3;
        float marginHeightDp = 75;
        int marginHeightPx = (int) (marginHeightDp * scale + 0.5f);

        // At most three tiles are drawn, so every tile sits in row 0 and topMargin stays 0; left
        // margins in the example above are 0, 335 and 670.
        int count = photos.size();
        if (photos.size() > 3){
            count = 3;
        }
        List<String> urls = new ArrayList<>();
        // The viewer list holds every photo, not only the shown three, so a tile's position
        // indexes the full list.
        for (int i=0; i<photos.size(); i++) {
            urls.add(photos.get(i).getUrl());
        }

        // getContext() is null once the fragment is detached; the application context is used then
        // so inflation still works.
        Context context = getContext();
        if (context == null)
            context = MyApplication.getAppContext();

        photoGrid.removeAllViews();
        for (int i=0; i<count; i++){
            // Tiles load getUrl2 while the viewer list uses getUrl, so the grid and the
            // full-screen viewer read different URL fields of each photo.
            final String src = photos.get(i).getUrl2();
            final List<String> imgList = urls;
            final int position = i;
            int row = i / 3;
            int col = i % 3;

            LayoutInflater inflater = LayoutInflater.from(context);
            View photoView = inflater.inflate(R.layout.item_post_photo, null);
            photoView.measure(FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED), FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED));             // 计算列表项中子元素的宽高

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imgWidth, marginHeightPx);
            layoutParams.leftMargin = col * (imgWidth + imgVerticalGapPx);
            layoutParams.topMargin = row * (marginHeightPx + imgVerticalGapPx);
            photoView.setLayoutParams(layoutParams);

            NetworkImageView photoImage = photoView.findViewById(R.id.post_photo_show);
            photoImage.setDefaultImageResId(R.color.gray_eee);
            photoImage.setErrorImageResId(R.color.gray_eee);
            photoImage.setImageUrl(src, RequestManager2.getInstance().getImageLoader());
            photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PhotoActivity.class);
                    intent.putStringArrayListExtra("imgList", (ArrayList<String>) imgList);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });

            photoGrid.addView(photoView);
        }
    }

    private void bindJobInfo() {
        TextView jobCateText = rootView.findViewById(R.id.jobcatename);
        TextView salaryText = rootView.findViewById(R.id.salary);
        TextView payUnitText = rootView.findViewById(R.id.pay_unit);
        jobCateText.setText(job.getJobcatename());
        salaryText.setText(job.getPay());
        payUnitText.setText(job.getPayunit());

        TextView feeText = rootView.findViewById(R.id.tv_fee);
        SpannableStringBuilder feeBuilder = new SpannableStringBuilder();
        // Each subsidy entry becomes a bold line; an empty entry reads "免费", and when there are
        // several entries each is prefixed "模式N：". For entries ["", "500"] with memos ["", "note"]
        // the text is "模式1：免费", a blank line, then "模式2：500" followed by "note" on the next line.
        for (int i = 0; i < job.getSubsidyList().size(); i++){
            String fee = job.getSubsidyList().get(i);
            if (TextUtils.isEmpty(fee)){
                fee = "免费";
            }
            feeBuilder.append(i > 0 ? "\n\n" : "");
            int start = feeBuilder.length();
            if (job.getSubsidyList().size() > 1){
                fee = "模式" + (i + 1) + "：" + fee;
            }
            feeBuilder.append(fee);

            // The bold span covers only the fee line from start; the memo appended after it stays
            // in normal weight.
            feeBuilder.setSpan(new TextAppearanceSpan(MyApplication.getAppContext(), R.style.text_bold), start, start + fee.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The memo list may be shorter than the subsidy list, so the index is checked before
            // reading it.
            if (job.getSubsidymemoList().size() > i && !TextUtils.isEmpty(job.getSubsidymemoList().get(i))){
                feeBuilder.append("\n" + job.getSubsidymemoList().get(i));
            }
        }
        // An empty subsidy list shows the free string resource instead of blank text.
        if (feeBuilder.length() > 0) {
            feeText.setText(feeBuilder);
        }else{
            feeText.setText(getString(R.string.free));
        }

        //入职满期后补贴
        LinearLayout subsidyCycleLayout = rootView.findViewById(R.id.layout_subsidy_cycle);
        TextView subsidyCycleText = rootView.findViewById(R.id.tv_subsidy_cycle);
        subsidyCycleText.setText(job.getSubsidycycle());
        // The subsidy-cycle row is hidden when the job has no cycle text.
        if (TextUtils.isEmpty(job.getSubsidycycle())){
            subsidyCycleLayout.setVisibility(View.GONE);
        }else{
            subsidyCycleLayout.setVisibility(View.VISIBLE);
        }

        TextView addressText = rootView.findViewById(R.id.address);
        addressText.setText(job.getAddress());

        TextView townText = rootView.findViewById(R.id.town);
        townText.setText(company.getDistrict());

        LinearLayout recommendFeeLayout = rootView.findViewById(R.id.layout_recommend);
        TextView recommendFeeText = rootView.findViewById(R.id.fee_recommend);
        recommendFeeText.setText(job.getRecommendfee());
        recommendFeeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击推荐补贴
                Intent intent = new Intent(getActivity(), RecommendActivity.class);
                startActivity(intent);
            }
        });
        //是否显示推荐补贴
        if (TextUtils.isEmpty(job.getRecommendfee())) {
            recommendFeeLayout.setVisibility(View.GONE);
        } else {
            recommendFeeLayout.setVisibility(View.VISIBLE);
        }

        LinearLayout shortintroLayout = rootView.findViewById(R.id.layout_shortintro);
        TextView shortintroText = rootView.findViewById(R.id.shortintro);
        shortintroText.setText(job.getShortintro());
        // The short intro row is shown only for temporary jobs that have intro text.
        if (job.isTemp() && !TextUtils.isEmpty(job.getShortintro())){
            shortintroLayout.setVisibility(View.VISIBLE);
        }else{
            shortintroLayout.setVisibility(View.GONE);
        }

        LinearLayout qunLayout = rootView.findViewById(R.id.layout_qqun);
        qunLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //加入群
                if (!TextUtils.isEmpty(qunKey)) {
                    openQqGroup(qunKey);
                }
            }
        });

        LinearLayout agentLayout = rootView.findViewById(R.id.layout_agent);
        agentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StoreStaffActivity.class);
                startActivity(intent);
            }
        });
    }

    private void bindJobDesc(JSONObject jobInfo, JSONArray typeList) {
        // Previous description views are cleared so a reload does not duplicate them.
        infoLayout.removeAllViews();
        Gson gson = new Gson();
        // typeList gives the order of description blocks; each type name x is used as a prefix to
        // read jobInfo keys "xdesc" (text) and "xphoto" (photo array). Empty type names are
        // skipped.
        for (int i=0; i<typeList.length(); i++){
            String type = typeList.optString(i);
            if (!TextUtils.isEmpty(type)){
                String desc = jobInfo.optString(type + "desc");
                if (!TextUtils.isEmpty(desc)) {
                    // The description text is passed through CommonUtils.applyBoldTags before
                    // display.
                    SpannableStringBuilder sb = CommonUtils.applyBoldTags(MyApplication.getAppContext(), desc);
                    TextView descView = createDescView();
                    descView.setText(sb);
                    infoLayout.addView(descView);
                }

                JSONArray photos = jobInfo.optJSONArray(type + "photo");
                if (photos != null && photos.length() > 0) {
                    List<Photo> photoList = new ArrayList<>();
                    for (int j=0; j<photos.length(); j++){
                        // optString returns a nested JSON object as its JSON text, so each array
                        // element, whether an object or a string, can be handed to Gson; empty
                        // elements are skipped.
                        String photoJson = photos.optString(j);
                        if (!TextUtils.isEmpty(photoJson)){
                            Photo photo = gson.fromJson(photoJson, Photo.class);
                            photoList.add(photo);
                        }
                    }
                    RelativeLayout photoRow = createPhotoRow(photoList);
                    infoLayout.addView(photoRow);
                }
            }
        }

        // The "desctip" hint is appended only after at least one text or photo block was added, so
        // a job without descriptions shows nothing here.
        if (infoLayout.getChildCount() > 0) {
            TextView descView = createDescView();
            String hint = jobInfo.optString("desctip");
            descView.setText(hint);
            infoLayout.addView(descView);
        }
    }

    @SuppressLint("InflateParams")
    private void bindQuestions() {
        TextView companyFeelText = rootView.findViewById(R.id.company_feel);
        // The {company} placeholder is filled before the empty check, so the header is updated
        // even when there are no questions.
        companyFeelText.setText(getString(R.string.company_feel).replace("{company}", companyName));

        // With no questions the list section is hidden and the empty-state layout shown; old
        // question views are left in the hidden list.
        if (questions == null || questions.size() == 0) {
            questionLayout.setVisibility(View.GONE);
            noQuestionLayout.setVisibility(View.VISIBLE);
            return;
        }

        questionLayout.setVisibility(View.VISIBLE);
        noQuestionLayout.setVisibility(View.GONE);

        questionListLayout.removeAllViews();
        for (int i = 0; i < questions.size(); i++) {
            final Question question = questions.get(i);

            View questionView = getLayoutInflater().inflate(R.layout.item_job_detail_question, null);
            questionView.measure(FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED), FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED));             // 计算列表项中子元素的宽高
            // Every item after the first gets the top-border background, which draws separators
            // between items.
            if (i > 0) {
                questionView.setBackgroundResource(R.drawable.layer_top);
            }

            TextView questionText = questionView.findViewById(R.id.question);
            TextView answerText = questionView.findViewById(R.id.answer);
            LinearLayout answerLayout = questionView.findViewById(R.id.layout_answer);

            questionText.setText(question.getQuestion());
            if (question.getAnswerInfo() != null) {
                //去掉图片跟不合适的换行，用一个text显示文字内容
                String answer = question.getAnswerInfo().getBody().replaceAll("<img src='(.+?)'>", "").replaceAll("^(\\n)+", "").replaceAll("(\\n)+$", "").replaceAll("(\\n)+", "\n");
                answerText.setText(answer);
                answerLayout.setVisibility(View.VISIBLE);
            } else {
                answerLayout.setVisibility(View.GONE);
            }

            questionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击某一个提问
                    Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
                    intent.putExtra("questionid", question.getQuestionid());
                    startActivity(intent);
                }
            });

            questionListLayout.addView(questionView);
        }

        // Shows the server total questionNum, not the number of questions listed above.
        String allQuestionStr = getString(R.string.all_question).replace("{num}", String.valueOf(questionNum));
        allQuestionText.setText(allQuestionStr);
    }

    @SuppressLint("InflateParams")
    private void bindRemarks() {
        if (remarks == null || remarks.size() == 0) {
            remarkLayout.setVisibility(View.GONE);
            noRemarkLayout.setVisibility(View.VISIBLE);
            return;
        }

        remarkLayout.setVisibility(View.VISIBLE);
        noRemarkLayout.setVisibility(View.GONE);

        remarkListLayout.removeAllViews();
        for (int i = 0; i < remarks.size(); i++) {
            final CompanyRemark remark = remarks.get(i);

            View remarkView = getLayoutInflater().inflate(R.layout.item_company_remark, null);
            remarkView.measure(FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED), FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED));             // 计算列表项中子元素的宽高
            if (i > 0) {
                remarkView.setBackgroundResource(R.drawable.layer_top);
            } else {
                // The first item's background is cleared explicitly so it has no top border.
                remarkView.setBackgroundResource(0);
            }

            CircleImageView remarkIcon = remarkView.findViewById(R.id.icon);
            RelativeLayout staffFlagLayout = remarkView.findViewById(R.id.layout_staff_flag);

            remarkIcon.setDefaultImageResId(R.drawable.user_default);
            remarkIcon.setErrorImageResId(R.drawable.user_default);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            // Each remark is expected to carry its user info; the avatar opens that user's profile
            // by uid.
            remarkIcon.setImageUrl(remark.getUserInfo().getIconurl(), imageLoader);
            remarkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("uid", remark.getUid());
                    startActivity(intent);
                }
            });

            // User type 2 shows the staff flag; there is no else branch, so other types keep the
            // visibility set in the item layout.
            if (remark.getUserInfo().getType() == 2) {
                staffFlagLayout.setVisibility(View.VISIBLE);
            }

            TextView nameText = remarkView.findViewById(R.id.name);
            nameText.setText(remark.getUserInfo().getNick());

            TextView timeText = remarkView.findViewById(R.id.time);
            // Keeps only the first ten characters of ctime, so ctime must be at least that long.
            timeText.setText(remark.getCtime().substring(0, 10));

            TextView contentText = remarkView.findViewById(R.id.content);
            CharSequence contentStr = EmojiHelper.showEmojiText(remark.getContent(), MyApplication.getAppContext(), contentText);
            contentText.setText(contentStr);

            MyRatingBar ratingBar = remarkView.findViewById(R.id.rating_bar);
            ratingBar.setStar(remark.getTotalscore());

            TextView scoreText = remarkView.findViewById(R.id.score);
            String[] scoreStr = getResources().getStringArray(R.array.score_list);
            // Sub-scores are 1-based: a score of 1 reads score_list[0], so each of the four scores
            // must lie between 1 and the array length.
            String score = getString(R.string.job_eat) + ":" + scoreStr[remark.getEatscore() - 1] + " " +
                    getString(R.string.job_room) + ":" + scoreStr[remark.getRoomscore() - 1] + " " +
                    getString(R.string.job) + ":" + scoreStr[remark.getJobscore() - 1] + " " +
                    getString(R.string.job_pay) + ":" + scoreStr[remark.getPayscore() - 1];
            scoreText.setText(score);

            PhotoListView remarkPhotos = remarkView.findViewById(R.id.photo_list);
            remarkPhotos.setPhotoList(remark.getPhotoList());

            final LinearLayout likeLayout = remarkView.findViewById(R.id.like);
            final IconTextView likeIcon = remarkView.findViewById(R.id.like_icon);
            final TextView likeNumText = remarkView.findViewById(R.id.like_num);
            if (remark.getLikenum() > 0) {
                likeNumText.setVisibility(View.VISIBLE);
                likeNumText.setText(String.valueOf(remark.getLikenum()));
            } else {
                likeNumText.setVisibility(View.INVISIBLE);
                likeNumText.setText("");
            }
            // isLike equal to "1" means the current user has already liked the remark; that
            // selects the highlighted style.
            if (remark.getIsLike().equals("1")) {
                likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
                likeIcon.setText(getString(R.string.ico_collect_selected));
                likeIcon.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.main4));
                likeNumText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.main4));
            } else {
                likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
                likeIcon.setText(getString(R.string.ico_collect));
                likeIcon.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_999));
                likeNumText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_999));
            }
            likeLayout.setOnClickListener(new LoginCheckClickListener() {
                @Override
                public void click(View v) {
                    // 评价只能点赞，不能取消
                    if (!remark.getIsLike().equals("1")) {
                        // Remark likes send type code "7", post likes send "6".
                        likeItem(likeLayout, likeIcon, likeNumText, remark.getRemarkid(), "7", remark.getLikenum());
                        remark.setIsLike("1");
                    }
                }
            });

            TextView commentNumText = remarkView.findViewById(R.id.comment_num);
            if (remark.getCommentnum() > 0) {
                commentNumText.setVisibility(View.VISIBLE);
                commentNumText.setText(String.valueOf(remark.getCommentnum()));
            } else {
                commentNumText.setVisibility(View.INVISIBLE);
                commentNumText.setText("");
            }
            remarkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击某一个评论
                    Intent intent = new Intent(getActivity(), CompanyRemarkDetailActivity.class);
                    intent.putExtra("remarkid", remark.getRemarkid());
                    startActivity(intent);
                }
            });

            remarkListLayout.addView(remarkView);
        }

        String allRemarkStr = getString(R.string.all_remark).replace("{num}", String.valueOf(remarkNum));
        allRemarkText.setText(allRemarkStr);
    }

    @SuppressLint("InflateParams")
    private void bindPosts() {
        if (posts == null || posts.size() == 0) {
            postLayout.setVisibility(View.GONE);
            noPostLayout.setVisibility(View.VISIBLE);
            return;
        }

        postLayout.setVisibility(View.VISIBLE);
        noPostLayout.setVisibility(View.GONE);

        postListLayout.removeAllViews();
        for (int i = 0; i < posts.size(); i++) {
            final Post post = posts.get(i);

            View postView = getLayoutInflater().inflate(R.layout.item_post, null);
            postView.measure(FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED), FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED));             // 计算列表项中子元素的宽高
            if (i > 0) {
                postView.setBackgroundResource(R.drawable.layer_top);
            } else {
                // The first post's background is cleared so no top border is drawn above it.
                postView.setBackgroundResource(0);
            }

            CircleImageView remarkIcon = postView.findViewById(R.id.icon);
            remarkIcon.setDefaultImageResId(R.drawable.user_default);
            remarkIcon.setErrorImageResId(R.drawable.user_default);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            remarkIcon.setImageUrl(post.getUserInfo().getIconurl(), imageLoader);
            remarkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("uid", post.getUid());
                    startActivity(intent);
                }
            });

            TextView usernameText = postView.findViewById(R.id.username);
            usernameText.setText(post.getUserInfo().getNick());

            TextView remarkContentText = postView.findViewById(R.id.content);
            CharSequence contentStr = EmojiHelper.showEmojiText(post.getContent(), MyApplication.getAppContext(), remarkContentText);
            remarkContentText.setText(contentStr);

            TextView posText = postView.findViewById(R.id.pos);
            posText.setText(post.getAddress());
            LinearLayout posContainer = postView.findViewById(R.id.pos_container);
            if (TextUtils.isEmpty(post.getAddress())) {
                posContainer.setVisibility(View.GONE);
            } else {
                posContainer.setVisibility(View.VISIBLE);
            }

            PhotoListView remarkPhotos = postView.findViewById(R.id.post_photo_list);
            remarkPhotos.setPhotoList(post.getPhotoList());

            LinearLayout channelLayout = postView.findViewById(R.id.layout_channel);
            TextView channelName = postView.findViewById(R.id.tv_channel);
            String channelNameStr = post.getName();
            // The channel row appears only when the post has a channel name.
            if (!TextUtils.isEmpty(channelNameStr)) {
                channelLayout.setVisibility(View.VISIBLE);
            } else {
                channelLayout.setVisibility(View.GONE);
            }
            channelName.setText(channelNameStr);

            final LinearLayout likeLayout = postView.findViewById(R.id.like);
            final IconTextView likeIcon = postView.findViewById(R.id.like_icon);
            final TextView likeNumText = postView.findViewById(R.id.like_num);
            if (post.getLikenum() > 0) {
                likeNumText.setVisibility(View.VISIBLE);
                likeNumText.setText(String.valueOf(post.getLikenum()));
            } else {
                likeNumText.setVisibility(View.INVISIBLE);
                likeNumText.setText("");
            }
            if (post.getIsLike().equals("1")) {
                likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
                likeIcon.setText(getString(R.string.ico_collect_selected));
                likeIcon.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.main4));
                likeNumText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.main4));
            } else {
                likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
                likeIcon.setText(getString(R.string.ico_collect));
                likeIcon.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_999));
                likeNumText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_999));
            }
            // One-element arrays let the final-captured listener keep its own toggling like state
            // and count; the Post model is not changed, so a reload shows the server values again.
            final String[] likeState = {post.getIsLike()};
            final int[] likeCount = {post.getLikenum()};
            likeLayout.setOnClickListener(new LoginCheckClickListener() {
                @Override
                public void click(View v) {
                    // Each tap flips the state and adjusts the local count. Starting liked with
                    // count 3, a tap calls unlikeItem and shows 2; the next tap calls likeItem
                    // with 2 and shows 3.
                    if (likeState[0].equals("1")) {
                        unlikeItem(likeLayout, likeIcon, likeNumText, post.getPostid(), "6", likeCount[0]);
                        likeState[0] = "0";
                        likeCount[0]--;
                    } else {
                        likeItem(likeLayout, likeIcon, likeNumText, post.getPostid(), "6", likeCount[0]);
                        likeState[0] = "1";
                        likeCount[0]++;
                    }
                }
            });

            TextView commentNumText = postView.findViewById(R.id.comment_num);
            if (post.getCommentnum() > 0) {
                commentNumText.setVisibility(View.VISIBLE);
                commentNumText.setText(String.valueOf(post.getCommentnum()));
            } else {
                commentNumText.setVisibility(View.INVISIBLE);
                commentNumText.setText("");
            }
            postView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击某一个帖子
                    Intent intent = new Intent(getActivity(), PostDetailActivity.class);
                    intent.putExtra("postid", post.getPostid());
                    startActivity(intent);
                }
            });

            postListLayout.addView(postView);
        }

        String morePost = getString(R.string.all_post).replace("{num}", String.valueOf(postNum));
        allPostText.setText(morePost);
    }

    @SuppressLint("InflateParams")
    private void bindDispatches() {
        // The dispatch section is hidden entirely when there are no dispatch entries.
        if (dispatches == null || dispatches.size() == 0) {
            dispatchLayout.setVisibility(View.GONE);
            return;
        }

        dispatchLayout.setVisibility(View.VISIBLE);

        dispatchListLayout.removeAllViews();
        for (int i = 0; i < dispatches.size(); i++) {
            final Dispatch dispatch = dispatches.get(i);

            View dispatchView = getLayoutInflater().inflate(R.layout.item_dispatch, null);
            dispatchView.measure(FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED), FrameLayout.MeasureSpec.makeMeasureSpec(0, FrameLayout.MeasureSpec.UNSPECIFIED));             // 计算列表项中子元素的宽高
            dispatchView.setBackgroundResource(R.drawable.layer_bottom);

            TextView nameText = dispatchView.findViewById(R.id.name);
            nameText.setText(dispatch.getName());

            LinearLayout mobileList = dispatchView.findViewById(R.id.layout_mobile);
            mobileList.removeAllViews();
            for (int j=0; j<dispatch.getMobileList().size(); j++) {
                final String mobile = dispatch.getMobileList().get(j);

                View mobileView = getLayoutInflater().inflate(R.layout.item_mobile, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Phone rows after the first get a 5 dp top margin to space them apart.
                if (j > 0) {
                    layoutParams.topMargin = DensityUtil.dip2px(MyApplication.getAppContext(), 5);
                }
                mobileView.setLayoutParams(layoutParams);

                TextView mobileText = mobileView.findViewById(R.id.mobile);
                mobileText.setText(mobile);

                mobileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //拨打电话
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call.
                        intent.setData(Uri.parse("tel:" + mobile));
                        startActivity(intent);
                    }
                });

                mobileList.addView(mobileView);
            }

            dispatchListLayout.addView(dispatchView);
        }
    }

    @SuppressLint("InflateParams")
    private void bindDelivery() {
        LinearLayout deliverLayout = rootView.findViewById(R.id.layout_deliver);
        LinearLayout deliveryListLayout = rootView.findViewById(R.id.layout_delivery_list);
        TextView deliveryNumText = rootView.findViewById(R.id.delivery_num);

        // The section is hidden with no applicants. At most six avatars are drawn: nine applicants
        // show the ellipsis, a count of 9 and six icons, while four applicants show a count of 4
        // and four icons.
        if (deliveryUsers.size() == 0) {
            deliverLayout.setVisibility(View.GONE);
        } else {
            deliverLayout.setVisibility(View.VISIBLE);
            int num;
            if (deliveryUsers.size() > 6) {
                String n = getString(R.string.ellipsis) + getString(R.string.delivery_num).replace("{num}", String.valueOf(deliveryUsers.size()));
                deliveryNumText.setText(n);
                num = 6;
            }else{
                num = deliveryUsers.size();
                String n = getString(R.string.delivery_num).replace("{num}", String.valueOf(deliveryUsers.size()));
                deliveryNumText.setText(n);
            }

            // As in fillPhotoGrid, a detached fragment falls back to the application context for
            // inflation.
            Context context = getContext();
            if (context == null)
                context = MyApplication.getAppContext();
            deliveryListLayout.removeAllViews();
            for (int i = 0; i < num; i++) {
                final User user = deliveryUsers.get(i);

                View deliveryIconView = LayoutInflater.from(context).inflate(R.layout.item_icon, null);
                CircleImageView deliveryIcon = deliveryIconView.findViewById(R.id.icon);
                deliveryIcon.setDefaultImageResId(R.drawable.user_default);
                deliveryIcon.setErrorImageResId(R.drawable.user_default);
                ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
                deliveryIcon.setImageUrl(user.getIconurl(), imageLoader);
                deliveryIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("uid", user.getUid());
                        startActivity(intent);
                    }
                });
                deliveryListLayout.addView(deliveryIconView);
            }
        }
    }

    private void updateActionStates(){
        // A stopped job (stop == 1) shows the stop state whatever the delivery state is; otherwise
        // "deliver" means the user can still deliver (state 0) and anything else means already
        // delivered (state 1).
        if (job.getStop() == 1){
            setEnrollState(2);
        }else{
            if (deliverState.equals("deliver")) {
                setEnrollState(0);
            } else {
                setEnrollState(1);
            }
        }

        // "remind" maps to 0, "remind again" to 1, and any other value to the cancel state 2; the
        // remind click handler reads the resulting text back to choose its request.
        if (remindState.equals("remind")) {
            setRemindState(0);
        }else if (remindState.equals("remind again")){
            setRemindState(1);
        }else{
            setRemindState(2);
        }
    }

    private void setEnrollState(int state){
        // 0 shows the active deliver style, 1 the gray delivered style, 2 the gray stop-recruiting
        // style; any other value leaves the button unchanged.
        if (state == 0) {
            enrollButton.setText(getString(R.string.job_deliver));
            enrollButton.setBackgroundResource(R.drawable.selector_button_main_rect);
            enrollButton.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.main2));
        } else if (1 == state){
            enrollButton.setText(getString(R.string.job_delivered));
            enrollButton.setBackgroundResource(R.color.gray_ccc);
            enrollButton.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.white));
        } else if (2 == state){
            enrollButton.setText(getString(R.string.job_stop_recruit));
            enrollButton.setBackgroundResource(R.color.gray_ccc);
            enrollButton.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.white));
        }
    }

    private void setRemindState(int state){
        // The text set here is what the remind click handler compares against.
        if (state == 0) {
            remindButton.setText(getString(R.string.job_remind));
        } else if (state == 1) {
            remindButton.setText(getString(R.string.job_remind_again));
        } else {
            remindButton.setText(getString(R.string.job_remind_cancel));
        }
    }

    private void deliverJob(String storeId) {
        String url = "/job/deliver.php";
        Map<String, String> params = new HashMap<>();
        // Sends the job, the current user and the chosen store as a form post with code 2, then
        // shows the loading dialog until onDeliverResult dismisses it.
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());
        params.put("storeid", storeId);

        String urlStr = ApiUrls.buildApiUrl(url, "");
        RequestManager.getInstance().postForm(urlStr, 2, handler, params);

        loadingDialog.show();
    }

    private void onDeliverResult(String result){
        // loadingDialog is null only after onDestroy cleared it, so a reply arriving then is
        // ignored.
        if (loadingDialog == null)
            return;
        loadingDialog.dismiss();

        // The dialog is dismissed before the "error" check, so a failed request still clears it.
        if (result.equals("error"))
            return;
        try {
            JSONObject obj = new JSONObject(result);
            int ret = obj.optInt("ret");
            String mobile = obj.optString("mobile");
            // ret 1 marks the job delivered and shows the success dialog with the returned mobile
            // number.
            if (ret == 1) {
                //送达成功
                setEnrollState(1);
                showDeliverDone(mobile);
            } else {
                //送达失败，按原因处理
                String reason = obj.optString("reason");
                // Failure reasons: "info empty" asks for a resume, "has order" shows the server's
                // message, and "delivered" is treated like success; any other reason leaves the
                // screen unchanged.
                switch (reason) {
                    case "info empty":
                        showResumeHint();
                        break;
                    case "has order":
                        String message = obj.optString("message");
                        showMessage(message);
                        break;
                    case "delivered":
                        setEnrollState(1);
                        showDeliverDone(mobile);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelDeliver() {
        String url = "/job/deliver_cancel.php";
        Map<String, String> params = new HashMap<>();
        // Sent with code 3; confirmCancelDeliver switches the button back to the deliver state
        // right after calling this, without waiting for the reply.
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());

        String urlStr = ApiUrls.buildApiUrl(url, "");
        RequestManager.getInstance().postForm(urlStr, 3, handler, params);
    }

    /**
     * The toast, the switch to the cancel state and the JOB_REMIND broadcast happen right after
     * the request is queued, without waiting for its reply; this broadcast carries no extras.
     */
    private void remindEmployer() {
        String url = "/job/remind.php";
        Map<String, String> params = new HashMap<>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());

        String urlStr = ApiUrls.buildApiUrl(url, "");
        RequestManager.getInstance().postForm(urlStr, 4, handler, params);

        Toast.makeText(getActivity(), getString(R.string.job_remind_success), Toast.LENGTH_SHORT).show();

        setRemindState(2);

        Intent intent = new Intent();
        intent.setAction("JOB_REMIND");
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Like remindEmployer, it updates the UI at once and notifies listeners, here with
     * JOB_REMIND_AGAIN carrying the jobid.
     */
    private void remindAgain() {
        String url = "/job/remind_again.php";
        Map<String, String> params = new HashMap<>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());

        String urlStr = ApiUrls.buildApiUrl(url, "");
        RequestManager.getInstance().postForm(urlStr, 5, handler, params);

        Toast.makeText(getActivity(), getString(R.string.job_remind_again_success), Toast.LENGTH_SHORT).show();

        setRemindState(2);

        Intent intent = new Intent();
        intent.setAction("JOB_REMIND_AGAIN");
        intent.putExtra("jobid", job.getJobid());
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Sets the button back to job_remind at once and broadcasts JOB_REMIND_CANCEL with the jobid.
     */
    private void cancelRemind(){
        String url = "/job/remind_cancel.php";
        Map<String, String> params = new HashMap<>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());

        String urlStr = ApiUrls.buildApiUrl(url, "");
        RequestManager.getInstance().postForm(urlStr, 6, handler, params);

        Toast.makeText(getActivity(), getString(R.string.job_remind_cancel_success), Toast.LENGTH_SHORT).show();

        setRemindState(0);

        Intent intent = new Intent();
        intent.setAction("JOB_REMIND_CANCEL");
        intent.putExtra("jobid", job.getJobid());
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The like is applied in the UI right away: the request goes out with code 7, a LIKE broadcast
     * carries oid and otype for other listeners, and the count shows likeNum + 1 before the server
     * answers.
     */
    private void likeItem(final LinearLayout likeLayout, final IconTextView likeIcon, final TextView likeNumText, String id, String type, int likeNum) {
        String url = "/like/like.php";
        String urlStr = ApiUrls.buildApiUrl(url, "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", id);
        params.put("otype", type);
        RequestManager.getInstance().postForm(urlStr, 7, handler, params);

        Intent intent = new Intent();
        intent.setAction("LIKE");
        intent.putExtra("oid", id);
        intent.putExtra("otype", type);
        // 发送广播
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
        likeIcon.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.main4));
        likeNumText.setText(String.valueOf(likeNum + 1));
        likeNumText.setVisibility(View.VISIBLE);

        likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
        likeIcon.setText(getString(R.string.ico_collect_selected));
        likeNumText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.main4));

        // The like animation runs on the icon after its text and color are set.
        likeIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.like));
    }

    private void onLikeResult(String result){
        // ret 0 shows the has-liked toast; the optimistic UI from likeItem is not reverted.
        String hasLiked = getString(R.string.has_liked);

        try {
            JSONObject obj = new JSONObject(result);
            int ret = obj.getInt("ret");
            if (ret == 0) {
                //点赞失败
                Toast.makeText(getActivity(), hasLiked, Toast.LENGTH_SHORT).show();
            } else {
                // getInt throws when taskret is missing, so a successful reply without it skips
                // this block through the catch.
                if (obj.getInt("taskret") == 1){
                    // 发送广播
                    Intent intent = new Intent();
                    intent.setAction("TASK_COMPLETE");
                    LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);

                    // The task gold from the reply is added to the locally stored gold after the
                    // TASK_COMPLETE broadcast.
                    int taskGold = obj.getInt("taskgoldnum");
                    userPrefs.addGold(taskGold);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of likeItem with code 8 and an UNLIKE broadcast; the count drops to likeNum - 1 and
     * is hidden when that is 0 or less, so 1 becomes a hidden count.
     */
    private void unlikeItem(final LinearLayout likeLayout, final IconTextView likeIcon, final TextView likeNumText, String id, String type, int likeNum) {
        String url = "/like/unlike.php";
        String urlStr = ApiUrls.buildApiUrl(url, "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", id);
        params.put("otype", type);
        RequestManager.getInstance().postForm(urlStr, 8, handler, params);

        Intent intent = new Intent();
        intent.setAction("UNLIKE");
        intent.putExtra("oid", id);
        intent.putExtra("otype", type);
        // 发送广播
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
        likeIcon.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_999));
        likeNumText.setText(String.valueOf(likeNum - 1));
        if ((likeNum - 1) <= 0) {
            likeNumText.setVisibility(View.INVISIBLE);
            likeNumText.setText("");
        }

        likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
        likeIcon.setText(getString(R.string.ico_collect));
        likeNumText.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_999));

        likeIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.like));
    }

    /**
     * Only a ret of 0 produces feedback; the UI change made in unlikeItem stays either way.
     */
    private void onUnlikeResult(String result){
        String hasUnliked = getString(R.string.has_unliked);

        try {
            JSONObject obj = new JSONObject(result);
            int ret = obj.getInt("ret");
            if (ret == 0) {
                //取消点赞失败
                Toast.makeText(getActivity(), hasUnliked, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // Each of the five registered actions reloads the whole detail, which rebinds every
            // section and the action buttons.
            switch (intent.getAction()) {
                case "COMPANY_REMARK"://企业评价
                case "ASK_QUESTION"://提出问题
                case "POST_PUBLISH"://发布帖子
                case "LOGIN"://登录
                case "IDCARDNO_UPDATE"://更新身份证号码
                    //重新请求职位详情
                    requestDetail();
                    break;
            }
        }
    };

    private void chooseStore(){
        // Names are collected in the same order as stores, so the selected position maps straight
        // back to its store id.
        List<String> storeList = new ArrayList<>();
        for (Store store : stores) {
            storeList.add(store.getName());
        }
        SelectDialog selectDialog = new SelectDialog(getActivity());
        String[] storeNames = storeList.toArray(new String[0]);
        selectDialog.setTitleText(getString(R.string.select_store));
        selectDialog.setItems(storeNames);
        selectDialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, String name) {
                confirmDeliver(stores.get(position).getStoreid());
            }
        });
        selectDialog.show();
    }

    //确认是否送达
    private void confirmDeliver(final String storeId) {
        // Delivery starts only after the user confirms; deliverJob then posts the chosen store id.
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.deliver_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                //确认送达
                deliverJob(storeId);
            }
        });
        confirmDialog.show();
    }

    private void confirmCancelDeliver() {
        // Confirmation sends the cancel request and flips the button back to the deliver state at
        // once.
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.deliver_cancel_confirm));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                cancelDeliver();
                setEnrollState(0);
            }
        });
        confirmDialog.show();
    }

    private void showDeliverDone(String mobile){
        // Shows the mobile number returned by the deliver reply; the ensure button only closes the
        // dialog.
        final DeliverSuccessDialog successDialog = new DeliverSuccessDialog(getActivity(), mobile);
        successDialog.setEnsureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
            }
        });
        successDialog.show();
    }

    /**
     * Shown both before delivery, when the worker lacks an ID card number or name, and after a
     * server "info empty" reply.
     */
    private void showResumeHint(){
        String message = getString(R.string.deliver_info);
        String buttonText = getString(R.string.known);
        HintDialog hintDialog = new HintDialog(getActivity(), message, buttonText);
        hintDialog.setListener(new HintDialog.HintListener() {
            @Override
            public void onEnsure() {
                //更新简历
                Intent intent = new Intent(getActivity(), ResumeInfoActivity.class);
                // The resume editor receives the current worker object from the last detail load.
                intent.putExtra("workerInfo", worker);
                startActivity(intent);
            }
        });
        hintDialog.show();
    }

    private void showMessage(String message){
        // Shows the server's message text in a hint dialog with no listener.
        HintDialog dialog = new HintDialog(getActivity(), message);
        dialog.show();
    }

    public void openQqGroup(String key) {
        // String.format puts the key in place of %s and turns each %% into a single %, giving a
        // percent-encoded query inside the URI.
        String urlTemplate = "mqqopensdkapi://bizAgent/qm/qr?url=http%%3A%%2F%%2Fqm.qq.com%%2Fcgi-bin%%2Fqm%%2Fqr%%3Ffrom%%3Dapp%%26p%%3Dandroid%%26k%%3D%s";
        Intent intent = new Intent();
        intent.setData(Uri.parse(String.format(urlTemplate, key)));
        try {
            // When no installed app can handle the URI, startActivity throws and the exception is
            // caught so the tap has no effect.
            startActivity(intent);
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            e.printStackTrace();
        }
    }

    /**
     * Static with a weak reference, so queued replies do not keep the fragment alive; the
     * no-argument Handler constructor binds to the Looper of the thread that creates the fragment.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<JobDetailFragment> ref;

        public MessageHandler(JobDetailFragment fragment) {
            super();
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment may have been collected before the reply arrives; the message is then
            // dropped.
            if (ref.get() == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    // Each case expects msg.obj to be the response body as a String.
                    ref.get().onDetailLoaded((String) msg.obj);
                    break;
                case 2:
                    ref.get().onDeliverResult((String) msg.obj);
                    break;
                case 7:
                    ref.get().onLikeResult((String) msg.obj);
                    break;
                case 8:
                    ref.get().onUnlikeResult((String) msg.obj);
                    break;
            }
        }
    }
}
