/*
 * Shows one job's detail page. onCreate reads the job id and an optional company name from the
 * launching intent, builds the views and requests the detail JSON. The reply comes back on the
 * main thread through ResultHandler. handleJobDetailResponse stores the job, company, worker and
 * lists in fields, then the bind methods rebuild each section from those fields. Two tab strips
 * (one inside the page, one pinned on top) and the scroll view are kept in step through currentTab
 * and userScrolling. Deliver, remind and like actions post forms tagged with a message code,
 * update their buttons at once and send local broadcasts. Five received broadcast actions trigger
 * a full reload.
 */
package com.vallelin.work.activity.job;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mapapi.SDKInitializer;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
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
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.DensityUtil;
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

@SuppressLint("InflateParams")
public class JobDetailActivity extends BaseActivity {

    /**
     * Replaced on every successful detail reply and null until the first one parses. Most click
     * listeners return early while it is still null.
     */
    public Job job;
    public Company company;
    public Worker worker;
    /**
     * Raw server strings that bindButtonStates compares against "deliver", "remind" and "remind
     * again" to choose the button texts.
     */
    public String deliverState;
    public String remindState;
    private BannerViewPager bannerViewPager;
    /**
     * Taken from the "jobid" extra and reused in the detail query, the share URL and no other
     * request; later requests send job.getJobid() instead.
     */
    private String jobId;
    private TextView titleView;
    private TextView enrollView;
    private TextView remindView;
    private LinearLayout dispatchLayout;
    private LinearLayout dispatchListLayout;
    private LinearLayout infoLayout;
    private TextView allQuestionView;
    private TextView allRemarkView;
    private TextView allPostView;
    private UploadProgressDialog progressDialog;
    private MyScrollView scrollView;
    private TabLayout tabs;
    private TabLayout topTabs;
    private LinearLayout remarkWrap;
    private LinearLayout postWrap;
    private LinearLayout questionWrap;
    /**
     * Seeds the title before the reply arrives; handleJobDetailResponse replaces it with the
     * company short name when the two differ, and bindQuestions substitutes it into the impression
     * text.
     */
    private String companyName = ""; // 企业名称
    /**
     * Set true by any ACTION_MOVE touch on the scroll view and false by a tab tap. selectTab only
     * moves the tab indicators while it is true, so the smooth scroll started by a tab tap does
     * not drag the indicators through the sections it passes.
     */
    private boolean userScrolling = false;
    /**
     * Index of the section the indicators show: 0 the top info, 1 posts, 2 remarks, 3 questions,
     * matching the positions scrollToTab and updateTabFromScroll use.
     */
    private int currentTab = 0;
    /**
     * Replaced by the reply's list; refreshBanner copies only the URLs of these entries into the
     * banner.
     */
    List<CompanyPhoto> photoList = new ArrayList<>();
    private LinearLayout remarkListLayout;
    private List<CompanyRemark> remarkList = new ArrayList<>();
    private LinearLayout remarkLayout;
    private LinearLayout noRemarkLayout;
    private LinearLayout postListLayout;
    private List<Post> postList = new ArrayList<>();
    private LinearLayout postLayout;
    private LinearLayout noPostLayout;
    private LinearLayout questionListWrap;
    private List<Question> questionList = new ArrayList<>();
    private LinearLayout questionLayout;
    private LinearLayout noQuestionLayout;
    private List<Dispatch> dispatchList = new ArrayList<>();
    private List<Store> storeList = new ArrayList<>();
    private int questionNum = 0; // 一共多少条问答
    private int remarkNum = 0; // 一共多少条点评
    private int postNum = 0; // 一共多少条帖子
    /**
     * Group key from the reply, appended to the link built in openQqGroup; while it is empty a tap
     * on the group row does nothing.
     */
    private String qunKey = "";

    private SharePopup shareDialog;
    private List<ImageView> imageViews = new ArrayList<>();

    // 投递用户列表
    public List<User> deliveryUserList = new ArrayList<>();

    /**
     * One handler receives every request's reply; the code passed as the second argument of get or
     * postForm comes back as msg.what and selects the method that handles it.
     */
    private ResultHandler resultHandler = new ResultHandler(this);
    /**
     * Any of these actions reloads the whole page, because content written elsewhere (a remark, a
     * question, a post) or a login change alters the counts, lists and button states in the detail
     * reply.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            switch (intent.getAction()) {
                case "COMPANY_REMARK":
                case "ASK_QUESTION":
                case "POST_PUBLISH":
                case "LOGIN":
                case "IDCARDNO_UPDATE":
                    loadJobDetail();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the map SDK with the application context before the layout is inflated.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_job_detail);

        Intent intent = getIntent();
        jobId = intent.getStringExtra("jobid");
        if (intent.hasExtra("companyname")) {
            // The extra only seeds the title. For example "12 Foo Co" becomes "Foo Co" once the
            // leading digits are stripped and the rest is trimmed.
            companyName = intent.getStringExtra("companyname");
            // 去掉开头的数字
            companyName = companyName.replaceFirst("^[\\d]+", "").trim();
        }
        // Views must be looked up before the request goes out, because the reply handler writes
        // straight into these fields.
        initViews();
        loadJobDetail();
        // Used only by the deliver flow: deliverJob shows it and handleDeliverResponse dismisses
        // it.
        progressDialog = new UploadProgressDialog(this, getString(R.string.delivering), R.drawable.upload_anim, R.style.Custom_Progress);
        // 注册广播接收事件
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The filter must list the same actions as the switch in receiver; an action added to one
        // but not the other is either never delivered or delivered and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("COMPANY_REMARK");
        filter.addAction("ASK_QUESTION");
        filter.addAction("POST_PUBLISH");
        filter.addAction("LOGIN");
        filter.addAction("IDCARDNO_UPDATE");
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Banner auto play runs only while the page is resumed and stops in onStop, so it does not
        // keep cycling in the background.
        bannerViewPager.startAutoPlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bannerViewPager.stopAutoPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The share popup holds bitmaps (the captured top of the screen), which are recycled here
        // before the reference is dropped.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
        // The dialog is dismissed and nulled only if it is showing; handleDeliverResponse then
        // sees null and drops a delivery reply that arrives late.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // 解注册监听事件
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Holds the activity through a WeakReference, so a request still in flight does not keep a
     * finished page in memory. Only codes 1, 2, 7 and 8 have cases. Replies tagged 3 to 6 (cancel
     * delivery and the three remind actions) fall through, because those actions already updated
     * the UI before sending.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<JobDetailActivity> activityRef;

        public ResultHandler(JobDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may have been collected while the request was running; the reply is
            // then discarded.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // msg.obj carries the raw response body, or the literal "error" that
                    // handleJobDetailResponse and handleDeliverResponse check for.
                    activityRef.get().handleJobDetailResponse((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handleDeliverResponse((String) msg.obj);
                    break;
                case 7:
                    activityRef.get().handleLikeResponse((String) msg.obj);
                    break;
                case 8:
                    activityRef.get().handleUnlikeResponse((String) msg.obj);
                    break;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Shows the intent's company name until the first reply, which may replace it with the
        // short name.
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(companyName);

        IconTextView shareView = (IconTextView) findViewById(R.id.tv_share);
        shareView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs the loaded job; job and company are filled from the same reply, so
                // company is set whenever job is.
                if (job == null) {
                    return;
                }
                String url = ApiUrls.webHost() + "/job/detail.php?jobid=" + jobId;
                String text = job.getShare();
                String img;
                // The company's own icon URL is used only when its icon number is positive and its
                // flag is zero; otherwise the app logo on the static host is shared instead.
                if (company.getIcon() > 0 && company.getIconflag() == 0) {
                    img = company.getIconurl();
                } else {
                    img = ApiUrls.staticHost() + "/imgm/app_logo.png";
                }
                // For example short name "Foo Co" and category "Welder" give the title "Foo
                // Co-Welder"; with an empty category the short name alone is used.
                String title = companyName;
                if (!TextUtils.isEmpty(job.getJobcatename())) {
                    title = title + "-" + job.getJobcatename();
                }
                Bitmap bm = BitmapUtils.captureActivityTop(JobDetailActivity.this);
                String path = "/pages/job/detail/detail?jobid=" + job.getJobid();
                // The popup is built once with this tap's values and reused afterwards, so the
                // URL, text and screen capture of the first tap are the ones it keeps.
                if (shareDialog == null) {
                    shareDialog = new SharePopup(JobDetailActivity.this, findViewById(R.id.tv_share), url, title, text, img, bm, path);
                }
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });

        scrollView = (MyScrollView) findViewById(R.id.scroll);
        tabs = (TabLayout) findViewById(R.id.tabs);
        topTabs = (TabLayout) findViewById(R.id.top_tabs);
        Resources res = getResources();
        // Both strips get the same titles in the same order, so one index names the same section
        // on either strip and a single listener can serve both.
        for (String title : res.getStringArray(R.array.tab_job_detail)) {
            tabs.addTab(tabs.newTab().setText(title));
            topTabs.addTab(topTabs.newTab().setText(title));
        }

        remarkWrap = (LinearLayout) findViewById(R.id.layout_remark_wrap);
        postWrap = (LinearLayout) findViewById(R.id.layout_post_wrap);
        questionWrap = (LinearLayout) findViewById(R.id.layout_question_wrap);
        // 滚动监听
        scrollView.setOnScrollChangedListener(new MyScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt) {
                // The field is passed rather than the callback parameter; both refer to the same
                // view.
                updateTabFromScroll(JobDetailActivity.this.scrollView);
                // The pinned strip appears once the scroll offset passes the in-page strip's top.
                // For example, with tabs at top 600 an offset of 601 shows it and 600 hides it.
                if (t > tabs.getTop()) {
                    topTabs.setVisibility(View.VISIBLE);
                } else {
                    topTabs.setVisibility(View.GONE);
                }
            }
        });
        // 手动滑动
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the scroll view; the listener only records
                // that the user is dragging.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    userScrolling = true;
                }
                return false;
            }
        });
        // Tab点击事件
        TabLayout.OnTabSelectedListener onTabSelected = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Cleared so the scroll callbacks fired during the following smooth scroll do not
                // move the indicators; scrollToTab sets them itself.
                userScrolling = false;
                final int index = tab.getPosition();
                scrollToTab(index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                userScrolling = false;
                final int index = tab.getPosition();
                scrollToTab(index);
            }
        };
        tabs.addOnTabSelectedListener(onTabSelected);
        topTabs.addOnTabSelectedListener(onTabSelected);

        // Banner
        bannerViewPager = (BannerViewPager) findViewById(R.id.banner);

        // Address
        RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.layout_address);
        // Opens the map only when the company has a non-empty pos string, which is passed on
        // unchanged as the "pos" extra.
        addressLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (company == null) {
                    return;
                }
                if (!TextUtils.isEmpty(company.getPos())) {
                    Intent in = new Intent(JobDetailActivity.this, MapActivity.class);
                    in.putExtra("pos", company.getPos());
                    startActivity(in);
                }
            }
        });

        // 详情页面绑定的View
        infoLayout = (LinearLayout) findViewById(R.id.layout_info);

        // 工资与福利
        LinearLayout feeLayout = (LinearLayout) findViewById(R.id.layout_fee);
        // The whole job object is passed as an extra to the fee screen.
        feeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job == null) {
                    return;
                }
                Intent in = new Intent(JobDetailActivity.this, FeeActivity.class);
                in.putExtra("job", job);
                startActivity(in);
            }
        });

        // 问答
        questionListWrap = (LinearLayout) findViewById(R.id.layout_question_list);

        questionLayout = (LinearLayout) findViewById(R.id.layout_question);
        // The question block and the all-questions link lead to the same tag screen keyed by
        // company id.
        questionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {
                    Intent in = new Intent(JobDetailActivity.this, QuestionTagActivity.class);
                    in.putExtra("companyid", job.getCompanyid());
                    startActivity(in);
                }
            }
        });
        allQuestionView = (TextView) findViewById(R.id.all_question);
        allQuestionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job != null) {
                    Intent in = new Intent(JobDetailActivity.this, QuestionTagActivity.class);
                    in.putExtra("companyid", job.getCompanyid());
                    startActivity(in);
                }
            }
        });

        noQuestionLayout = (LinearLayout) findViewById(R.id.layout_no_question);

        // 添加提问按钮
        TextView addQuestionBtn = (TextView) findViewById(R.id.add_question);
        // Overrides click rather than onClick. The add and ask buttons in the empty and filled
        // question states open the same ask screen.
        addQuestionBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                Intent toQuestion = new Intent(JobDetailActivity.this, AskQuestionActivity.class);
                toQuestion.putExtra("companyid", company.getCompanyid());
                toQuestion.putExtra("companyname", company.getShortname());
                startActivity(toQuestion);
            }
        });

        // 提问按钮
        TextView askQuestionBtn = (TextView) findViewById(R.id.ask_question);
        askQuestionBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }
                Intent toQuestion = new Intent(JobDetailActivity.this, AskQuestionActivity.class);
                toQuestion.putExtra("companyid", company.getCompanyid());
                toQuestion.putExtra("companyname", company.getShortname());
                startActivity(toQuestion);
            }
        });

        // 点评
        remarkListLayout = (LinearLayout) findViewById(R.id.layout_remark_list);

        remarkLayout = (LinearLayout) findViewById(R.id.layout_remark);
        // Remark screens receive the company through job.getCompanyinfo(), which
        // handleJobDetailResponse sets from the reply's company.
        remarkLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job == null) {
                    return;
                }
                Intent intent = new Intent(JobDetailActivity.this, CompanyRemarkActivity.class);
                intent.putExtra("company", job.getCompanyinfo());
                startActivity(intent);
            }
        });

        noRemarkLayout = (LinearLayout) findViewById(R.id.layout_no_remark);
        // 添加点评按钮
        TextView addRemarkBtn = (TextView) findViewById(R.id.add_remark);
        addRemarkBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                Intent intent = new Intent(JobDetailActivity.this, AddRemarkActivity.class);
                // The add-remark screen takes the company object itself under "companyInfo".
                intent.putExtra("companyInfo", company);
                startActivity(intent);
            }
        });

        // 点评按钮
        TextView remarkBtn = (TextView) findViewById(R.id.remark);
        remarkBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                Intent intent = new Intent(JobDetailActivity.this, AddRemarkActivity.class);
                intent.putExtra("companyInfo", company);
                startActivity(intent);
            }
        });

        allRemarkView = (TextView) findViewById(R.id.all_remark);
        allRemarkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job == null) {
                    return;
                }
                Intent intent = new Intent(JobDetailActivity.this, CompanyRemarkActivity.class);
                intent.putExtra("company", job.getCompanyinfo());
                startActivity(intent);
            }
        });

        // 社区帖子列表
        postListLayout = (LinearLayout) findViewById(R.id.layout_post_list);

        postLayout = (LinearLayout) findViewById(R.id.layout_post);
        postLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A company without a post channel has nowhere to link, so the tap is ignored.
                if (company == null || TextUtils.isEmpty(company.getPostchannel())) {
                    return;
                }
                Intent in = new Intent(JobDetailActivity.this, ChannelDetailActivity.class);
                in.putExtra("channelid", company.getPostchannel());
                in.putExtra("name", company.getShortname());
                startActivity(in);
            }
        });
        noPostLayout = (LinearLayout) findViewById(R.id.layout_no_post);
        // 添加帖子按钮
        TextView addPostBtn = (TextView) findViewById(R.id.add_post);
        addPostBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                // Both post buttons start the video recorder with the company's id and short name.
                Intent intent = new Intent(JobDetailActivity.this, VideoRecorderActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);
            }
        });

        // 发帖按钮
        TextView postBtn = (TextView) findViewById(R.id.post);
        postBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }

                Intent intent = new Intent(JobDetailActivity.this, VideoRecorderActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);
            }
        });

        allPostView = (TextView) findViewById(R.id.all_post);
        allPostView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (company == null || TextUtils.isEmpty(company.getPostchannel())) {
                    return;
                }
                Intent in = new Intent(JobDetailActivity.this, ChannelDetailActivity.class);
                in.putExtra("channelid", company.getPostchannel());
                in.putExtra("name", company.getShortname());
                startActivity(in);
            }
        });

        // 发派记录
        dispatchLayout = (LinearLayout) findViewById(R.id.layout_dispatch);
        // dispatchLayout wraps the whole block and is hidden when there are no records;
        // dispatchListLayout receives one row per record.
        dispatchListLayout = (LinearLayout) findViewById(R.id.layout_dispatch_list);

        // 绑定底部按钮事件
        bindActionButtons();
    }

    // 绑定底部按钮事件
    private void bindActionButtons() {
        // 底部按钮
        // 写提问的按钮
        LinearLayout askBtn = (LinearLayout) findViewById(R.id.layout_ask);
        // These bottom-bar handlers call super.click before their own logic, unlike the matching
        // buttons inside the page.
        askBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                super.click(v);
                if (company == null) {
                    return;
                }
                Intent toQuestion = new Intent(JobDetailActivity.this, AskQuestionActivity.class);
                toQuestion.putExtra("companyid", company.getCompanyid());
                toQuestion.putExtra("companyname", company.getShortname());
                startActivity(toQuestion);
            }
        });

        // 评点按钮
        LinearLayout remarkBtn = (LinearLayout) findViewById(R.id.layout_remark2);
        remarkBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                super.click(v);
                if (company == null) {
                    return;
                }

                Intent intent = new Intent(JobDetailActivity.this, AddRemarkActivity.class);
                intent.putExtra("companyInfo", company);
                startActivity(intent);
            }
        });

        // 发帖的按钮
        LinearLayout postBtn = (LinearLayout) findViewById(R.id.layout_post2);
        postBtn.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                super.click(v);
                if (company == null) {
                    return;
                }

                Intent intent = new Intent(JobDetailActivity.this, VideoRecorderActivity.class);
                intent.putExtra("companyid", company.getCompanyid());
                intent.putExtra("companyname", company.getShortname());
                startActivity(intent);
            }
        });

        // 投递按钮
        enrollView = (TextView) findViewById(R.id.enroll);
        // The action depends on the button text set by setEnrollState. The delivered text asks to
        // cancel; otherwise a worker with both an id card and a name goes on to choose a store,
        // and anyone else is sent to complete the resume. Stopped jobs (stop == 1) ignore taps.
        enrollView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (job == null || job.getStop() == 1) {
                    return;
                }
                // 如果已经投递了，则弹出取消投递的对话框
                if (TextUtils.equals(enrollView.getText().toString(), getString(R.string.job_delivered))) {
                    confirmCancelDeliver();
                } else {
                    // 用户没有填写简历时提示用户完善简历
                    if (worker != null && !TextUtils.isEmpty(worker.getIdcard()) && !TextUtils.isEmpty(worker.getName())) {
                        // 选择门店
                        showStorePicker();
                    } else {
                        showResumeRequired();
                    }
                }
            }
        });

        // 催一催按钮
        remindView = (TextView) findViewById(R.id.remind);
        // The button text written by setRemindState is the only state here: remind text sends a
        // reminder, remind-again text sends another, and any other text cancels.
        remindView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (job == null) {
                    return;
                }
                // 按当前状态提醒、再次提醒或取消提醒
                if (remindView.getText().toString().equals(getString(R.string.job_remind))) {
                    remindJob();
                } else if (remindView.getText().toString().equals(getString(R.string.job_remind_again))) {
                    remindAgain();
                } else {
                    cancelRemind();
                }
            }
        });
    }

    /**
     * Rebuilds the banner from the current photoList URLs; called after every detail reply so a
     * reload replaces the images.
     */
    public void refreshBanner() {
        List<String> list = new ArrayList<>();
        for (int index = 0; index < photoList.size(); index++) {
            list.add(photoList.get(index).getUrl());
        }
        bannerViewPager.setImages(list);
        bannerViewPager.refresh();
    }

    // 切换TAB时滚动到约定位置
    private void scrollToTab(int index) {
        // Tapping the section already shown does nothing; otherwise the scroll target is computed,
        // the indicators are moved and currentTab is updated.
        if (currentTab == index) {
            return;
        }
        int pos = 0;
        switch (index) {
            case 0:
                // Section 0 scrolls to the in-page strip's top, which is also the point where the
                // pinned strip starts to show.
                pos = tabs.getTop();
                break;
            case 1:
                // Sections 1 to 3 stop one strip height above the section's top, so the section
                // begins just under the pinned strip.
                pos = postWrap.getTop() - tabs.getMeasuredHeight();
                break;
            case 2:
                pos = remarkWrap.getTop() - tabs.getMeasuredHeight();
                break;
            case 3:
                pos = questionWrap.getTop() - tabs.getMeasuredHeight();
                break;
        }
        // The extra pixel puts scrollY strictly past the threshold that updateTabFromScroll tests
        // with ">". For example, postWrap top 1200 and strip height 100 give 1100; scrolling to
        // 1101 resolves to tab 1, while 1100 would resolve to tab 0.
        scrollView.smoothScrollTo(0, pos + 1);
        tabs.setScrollPosition(index, 0.0F, true);
        topTabs.setScrollPosition(index, 0.0F, true);
        currentTab = index;
    }

    // 滑动时检查滚动位置,并相应地滑动选项卡
    private void updateTabFromScroll(ScrollView mScrollView) {
        if (mScrollView == null) {
            return;
        }

        // Thresholds are tested from the lowest section upward, so the first match is the deepest
        // section passed. For example, with question, remark and post thresholds of 3000, 2000 and
        // 1100, scrollY 2500 selects tab 2.
        final int scrollY = mScrollView.getScrollY();
        if (scrollY > questionWrap.getTop() - tabs.getMeasuredHeight()) {
            selectTab(3);
        } else if (scrollY > remarkWrap.getTop() - tabs.getMeasuredHeight()) {
            selectTab(2);
        } else if (scrollY > postWrap.getTop() - tabs.getMeasuredHeight()) {
            selectTab(1);
        } else {
            selectTab(0);
        }
    }

    /**
     * Repeated calls with the same tab return at once, so the indicators are not re-set on every
     * scroll event.
     */
    private void selectTab(int tab) {
        if (currentTab == tab) {
            return;
        }
        // Without a user drag the scroll was started by scrollToTab, which has already set both
        // indicators and currentTab.
        if (userScrolling) {
            tabs.setScrollPosition(tab, 0.0F, true);
            topTabs.setScrollPosition(tab, 0.0F, true);
            currentTab = tab;
        }
    }

    // 载入职位详情
    private void loadJobDetail() {
        // Runs on create and on each matching broadcast; the reply comes back as message code 1
        // and clears the loading state in handleJobDetailResponse.
        showLoading();
        String query = "jobid=" + jobId;
        String url = ApiUrls.buildApiUrl("/job/detail.php", query);
        RequestManager.getInstance().get(url, 1, resultHandler);
    }

    // 加载完职位信息后要做的事情
    private void handleJobDetailResponse(String json) {
        // Loading is hidden first so that both the error path and a parse failure still clear it.
        hideLoading();
        if (TextUtils.equals(json, "error")) {
            return;
        }
        JSONObject jsonObject;
        Gson gson = new Gson();
        JobDetailRet result;
        try {
            // The body is parsed twice. The JSONObject keeps the raw jobInfo and typeList for
            // bindIntroSections, which reads keys built at run time, while Gson gives the typed
            // model for everything else.
            jsonObject = new JSONObject(json);
            result = gson.fromJson(json, JobDetailRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Every list and state field is overwritten together, so the bind calls below all see the
        // same reply.
        worker = result.getWorkerInfo();
        job = result.getJobInfo();
        company = result.getCompanyInfo();
        // Attaching the company to the job lets the remark links pass job.getCompanyinfo() without
        // a second lookup.
        job.setCompanyinfo(company);
        deliveryUserList = result.getDeliveryUserList();
        photoList = result.getPhotoList();
        deliverState = result.getDeliver();
        remindState = result.getRemind();
        questionList = result.getQuestionList();
        questionNum = result.getQuestionNum();
        remarkList = result.getRemarkList();
        remarkNum = result.getRemarkNum();
        postList = result.getPostList();
        postNum = result.getPostNum();
        dispatchList = result.getDispatchList();
        storeList = result.getStoreList();
        qunKey = result.getQunKey();

        // 标题与企业简称不一致时使用企业简称
        if (TextUtils.isEmpty(companyName) || !companyName.equals(company.getShortname())) {
            titleView.setText(company.getShortname());
            companyName = company.getShortname();
        }

        // The short name may be null; the title and question text expect a non-null string.
        if (companyName == null) {
            companyName = "";
        }

        // 更新轮播图
        refreshBanner();

        // Every bind call reads the fields just set; bindButtonStates comes last because it only
        // touches the two bottom buttons.
        bindJobInfo();
        bindIntroSections(jsonObject.optJSONObject("jobInfo"), jsonObject.optJSONArray("typeList"));
        bindQuestions();
        bindRemarks();
        bindPosts();
        bindDispatches();
        bindDeliveryUsers();
        bindButtonStates();
        // 需要时滚动到帖子栏目
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent().hasExtra("post") && getIntent().getBooleanExtra("post", false)) {
                    scrollToTab(1);
                }
            }
        }, 200);
    }

    /**
     * Shared style for the intro text and the closing tip: full width, 15 dp side padding, 10 dp
     * top and bottom padding, 14 dp grey text and 3 dp extra line spacing.
     */
    private TextView createDetailTextView() {
        TextView textView = new TextView(this);
        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int p = DensityUtil.dipToPx(this, 15);
        int p2 = DensityUtil.dipToPx(this, 10);
        textView.setPadding(p, p2, p, p2);
        textView.setTextColor(ContextCompat.getColor(this, R.color.gray_666));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setLineSpacing(DensityUtil.dipToPx(this, 3), 1.0f);
        return textView;
    }

    // 照片View
    private RelativeLayout createPhotoRow(List<Photo> photos) {
        // Padding must be set before fillPhotos, which subtracts the left and right padding from
        // the screen width to size the thumbnails.
        RelativeLayout photoRow = new RelativeLayout(this);
        photoRow.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        photoRow.setPadding(DensityUtil.dipToPx(this, 15), DensityUtil.dipToPx(this, 7), DensityUtil.dipToPx(this, 15), DensityUtil.dipToPx(this, 15));
        fillPhotos(photoRow, photos);
        return photoRow;
    }

    private void fillPhotos(RelativeLayout photoListLayout, List<Photo> photos) {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float minGap = 5;
        final float thumbnailHeight = 75;
        final float density = metrics.density;
        // Dips are converted to pixels with rounding. At density 3 the 5 dp gap becomes (int) 15.5
        // = 15 px.
        final int minGapPx = (int) (minGap * density + 0.5f);
        // Three columns share the screen width minus padding and two gaps. For example, width 1080
        // px with 45 px padding on each side gives (1080 - 90 - 30) / 3 = 320 px per thumbnail.
        final int thumbnailWidth = (metrics.widthPixels - photoListLayout.getPaddingLeft() - photoListLayout.getPaddingRight() - minGapPx * 2) / 3;
        final int thumbnailHeightPx = (int) (thumbnailHeight * density + 0.5f);
        final int MAX_NUM = 3;
        int count = photos.size();
        // At most three thumbnails are drawn, but urls holds every photo, so the viewer opened
        // from any thumbnail can page through them all.
        if (count > MAX_NUM) {
            count = MAX_NUM;
        }

        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0, n = photos.size(); i < n; i++) {
            urls.add(photos.get(i).getUrl());
        }

        photoListLayout.removeAllViews();

        for (int index = 0; index < count; index++) {
            // 缩略图地址
            String thumbnailUrl = photos.get(index).getUrl2();
            final int i = index;

            // 计算行列
            int row = index / MAX_NUM;
            int column = index % MAX_NUM;

            View facePhotoView = LayoutInflater.from(this).inflate(R.layout.item_post_photo, null);

            // 测量内容
            facePhotoView.measure(0, 0);
            RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailHeightPx);
            ll.leftMargin = (thumbnailWidth + minGapPx) * column;
            ll.topMargin = (thumbnailHeightPx + minGapPx) * row;
            facePhotoView.setLayoutParams(ll);

            // 设置默认显示的图片
            NetworkImageView photoView = (NetworkImageView) facePhotoView.findViewById(R.id.post_photo_show);
            // A grey colour fills the slot both while the thumbnail loads and if it fails.
            photoView.setDefaultImageResId(R.color.gray_eee);
            photoView.setErrorImageResId(R.color.gray_eee);
            // The thumbnail comes from getUrl2, while the full-screen viewer gets the getUrl list
            // built above.
            photoView.setImageUrl(thumbnailUrl, RequestManager2.getInstance().getImageLoader());
            photoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(JobDetailActivity.this, PhotoActivity.class);
                    intent.putStringArrayListExtra("imgList", urls);
                    // The thumbnail's index is passed so the viewer opens on the photo that was
                    // tapped.
                    intent.putExtra("position", i);
                    startActivity(intent);
                }
            });

            photoListLayout.addView(facePhotoView);
        }
    }

    // 头部信息
    private void bindJobInfo() {
        // Header fields are refreshed from job and company on every reply.
        TextView jobCateNameView = (TextView) findViewById(R.id.jobcatename);
        TextView salaryView = (TextView) findViewById(R.id.salary);
        TextView payUnitView = (TextView) findViewById(R.id.pay_unit);
        jobCateNameView.setText(job.getJobcatename());
        salaryView.setText(job.getPay());
        payUnitView.setText(job.getPayunit());

        TextView feeView = (TextView) findViewById(R.id.tv_fee);
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        // Each subsidy entry becomes a bold line followed by its memo on the next line, if a memo
        // exists at the same index. Entries are separated by a blank line, and an empty entry is
        // shown as the free label. When there are two or more entries each label gets a 1-based
        // mode prefix.
        for (int i = 0; i < job.getSubsidyList().size(); i++) {
            String subsidy = job.getSubsidyList().get(i);
            if (TextUtils.isEmpty(subsidy)) {
                subsidy = "免费";
            }
            spannableString.append(i > 0 ? "\n\n" : "");
            int start = spannableString.length();
            if (job.getSubsidyList().size() > 1) {
                subsidy = "模式" + (i + 1) + "：" + subsidy;
            }
            spannableString.append(subsidy);
            // The bold span covers only the label text, from start to start plus its length; memos
            // stay in the normal style.
            spannableString.setSpan(new TextAppearanceSpan(this, R.style.text_bold),
                start, start + subsidy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (job.getSubsidymemoList().size() > i && !TextUtils.isEmpty(job.getSubsidymemoList().get(i))) {
                spannableString.append("\n" + job.getSubsidymemoList().get(i));
            }
        }
        // An empty subsidy list leaves the builder empty, so the free string resource is shown
        // instead.
        if (spannableString.length() > 0) {
            feeView.setText(spannableString);
        } else {
            feeView.setText(getString(R.string.free));
        }

        LinearLayout subsidyCycleLayout = (LinearLayout) findViewById(R.id.layout_subsidy_cycle);
        TextView tvSubsidyCycle = (TextView) findViewById(R.id.tv_subsidy_cycle);
        tvSubsidyCycle.setText(job.getSubsidycycle());
        // The subsidy-cycle row is shown only when the job has cycle text.
        if (TextUtils.isEmpty(job.getSubsidycycle())) {
            subsidyCycleLayout.setVisibility(View.GONE);
        } else {
            subsidyCycleLayout.setVisibility(View.VISIBLE);
        }

        TextView addressView = (TextView) findViewById(R.id.address);
        addressView.setText(job.getAddress());
        TextView townView = (TextView) findViewById(R.id.town);
        townView.setText(company.getDistrict());

        // 推荐费
        LinearLayout recommendFeeLayout = (LinearLayout) findViewById(R.id.layout_recommend);
        TextView recommendFeeView = (TextView) findViewById(R.id.fee_recommend);
        recommendFeeView.setText(job.getRecommendfee());
        // The recommend row opens the recommendation screen without passing anything; the row is
        // hidden when the job has no recommend fee.
        recommendFeeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(JobDetailActivity.this, RecommendActivity.class);
                startActivity(in);
            }
        });

        if (TextUtils.isEmpty(job.getRecommendfee())) {
            recommendFeeLayout.setVisibility(View.GONE);
        } else {
            recommendFeeLayout.setVisibility(View.VISIBLE);
        }

        // 简介
        LinearLayout shortIntroLayout = (LinearLayout) findViewById(R.id.layout_shortintro);
        TextView shortIntroView = (TextView) findViewById(R.id.shortintro);
        shortIntroView.setText(job.getShortintro());
        // The short intro appears only for temporary jobs that have intro text.
        if (job.isTemp() && !TextUtils.isEmpty(job.getShortintro())) {
            shortIntroLayout.setVisibility(View.VISIBLE);
        } else {
            shortIntroLayout.setVisibility(View.GONE);
        }

        // 去Q群
        LinearLayout qunLayout = (LinearLayout) findViewById(R.id.layout_qqun);
        // Listeners here are replaced on each reply; the group key is read at tap time, so the
        // latest reply's key is used.
        qunLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(qunKey)) {
                    openQqGroup(qunKey);
                }
            }
        });

        // 门店人员
        LinearLayout agentLayout = (LinearLayout) findViewById(R.id.layout_agent);
        agentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(JobDetailActivity.this, StoreStaffActivity.class);
                startActivity(in);
            }
        });
    }

    // 条目信息绑定
    private void bindIntroSections(JSONObject introJson, JSONArray typeJson) {
        // 先清空
        infoLayout.removeAllViews();
        Gson gson = new Gson();
        // 循环读取typeJson信息
        for (int i = 0, n = typeJson.length(); i < n; i++) {
            String tag = typeJson.optString(i);
            // Empty tags are skipped, so a blank entry in typeList adds nothing.
            if (TextUtils.isEmpty(tag)) {
                continue;
            }
            // text
            String text = introJson.optString(tag + "desc");
            if (!TextUtils.isEmpty(text)) {
                // The description text goes through CommonUtils.applyBoldTags before it is shown.
                SpannableStringBuilder builder = CommonUtils.applyBoldTags(this, text);
                TextView textView = createDetailTextView();
                textView.setText(builder);
                infoLayout.addView(textView);
            }

            // photos
            JSONArray photosJson = introJson.optJSONArray(tag + "photo");
            if (photosJson != null && photosJson.length() > 0) {
                List<Photo> photos = new ArrayList<>();
                for (int j = 0, l = photosJson.length(); j < l; j++) {
                    // Each array element is itself a JSON string that Gson turns into a Photo;
                    // empty elements are skipped.
                    String photoJsonText = photosJson.optString(j);
                    if (TextUtils.isEmpty(photoJsonText)) {
                        continue;
                    }
                    Photo photo = gson.fromJson(photoJsonText, Photo.class);
                    photos.add(photo);
                }
                RelativeLayout photoLayout = createPhotoRow(photos);
                infoLayout.addView(photoLayout);
            }
        }
        // The closing tip is added only if at least one text or photo row was added above it.
        if (infoLayout.getChildCount() > 0) {
            TextView promptView = createDetailTextView();
            promptView.setText(introJson.optString("desctip"));
            infoLayout.addView(promptView);
        }
    }

    // 问答信息绑定
    private void bindQuestions() {
        // 对企业的印象
        TextView companyFeelView = (TextView) findViewById(R.id.company_feel);
        // The {company} placeholder in the string resource is replaced with the current company
        // name.
        companyFeelView.setText(getString(R.string.company_feel).replace("{company}", companyName));

        // A null or empty list shows the empty-state block with its ask button instead of the
        // list.
        if (questionList == null || questionList.size() == 0) {
            questionLayout.setVisibility(View.GONE);
            noQuestionLayout.setVisibility(View.VISIBLE);
        } else {
            questionLayout.setVisibility(View.VISIBLE);
            noQuestionLayout.setVisibility(View.GONE);

            // 先清空
            questionListWrap.removeAllViews();

            // 循环绑定信息
            for (int i = 0; i < questionList.size(); i++) {
                final Question question = questionList.get(i);
                View questionLayout = getLayoutInflater().inflate(R.layout.item_job_detail_question, null);
                questionLayout.measure(0, 0);

                // Every row after the first gets a top divider background.
                if (i > 0) {
                    questionLayout.setBackgroundResource(R.drawable.layer_top);
                }

                TextView questionView = (TextView) questionLayout.findViewById(R.id.question);
                TextView answerView = (TextView) questionLayout.findViewById(R.id.answer);
                LinearLayout answerLayout = (LinearLayout) questionLayout.findViewById(R.id.layout_answer);

                questionView.setText(question.getQuestion());
                if (question.getAnswerInfo() != null) {
                    String answer = question.getAnswerInfo().getBody();
                    if (answer != null) {
                        // The cleanup removes image tags and trims and collapses newlines. For
                        // example "\n\nA<img src='u'>\n\n\nB\n" becomes "A\nB".
                        answer = answer.replaceAll("<img src='(.+?)'>", ""); // 去掉图片标签
                        answer = answer.replaceAll("^(\\n)+", ""); // 干掉头部的换行
                        answer = answer.replaceAll("(\\n)+$", ""); // 干掉尾部的换行
                        answer = answer.replaceAll("(\\n)+", "\n"); // 把连续的换行换成一个
                    }
                    // A question without answer info hides the answer block; an answer with a null
                    // body is shown as empty text.
                    answerView.setText(answer);
                    answerLayout.setVisibility(View.VISIBLE);
                } else {
                    answerLayout.setVisibility(View.GONE);
                }

                questionLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(JobDetailActivity.this, QuestionDetailActivity.class);
                        in.putExtra("questionid", question.getQuestionid());
                        startActivity(in);
                    }
                });

                questionListWrap.addView(questionLayout);
            }
            // 设置一共多少条问答
            String allQuestionNum = getString(R.string.all_question).replace("{num}", String.valueOf(questionNum));
            allQuestionView.setText(allQuestionNum);
        }
    }

    // 评点绑定
    private void bindRemarks() {
        if (remarkList == null || remarkList.size() == 0) {
            remarkLayout.setVisibility(View.GONE);
            noRemarkLayout.setVisibility(View.VISIBLE);
        } else {
            remarkLayout.setVisibility(View.VISIBLE);
            noRemarkLayout.setVisibility(View.GONE);

            // 先清空
            remarkListLayout.removeAllViews();

            // 循环绑定信息
            for (int i = 0; i < remarkList.size(); i++) {
                final CompanyRemark remark = remarkList.get(i);
                View rootView = getLayoutInflater().inflate(R.layout.item_company_remark, null);
                rootView.measure(0, 0);

                // The first row's background is cleared, so only rows after the first carry the
                // top divider.
                if (i > 0) {
                    rootView.setBackgroundResource(R.drawable.layer_top);
                } else {
                    rootView.setBackgroundResource(0);
                }

                CircleImageView iv = (CircleImageView) rootView.findViewById(R.id.icon);
                RelativeLayout staffLayout = (RelativeLayout) rootView.findViewById(R.id.layout_staff_flag);
                iv.setDefaultImageResId(R.drawable.user_default);
                iv.setErrorImageResId(R.drawable.user_default);
                ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
                // The remark's user info must be present; its icon, nick and type fill the avatar,
                // the name and the staff flag.
                iv.setImageUrl(remark.getUserInfo().getIconurl(), imageLoader);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(JobDetailActivity.this, ProfileActivity.class);
                        in.putExtra("uid", remark.getUid());
                        startActivity(in);
                    }
                });

                // User type 2 shows the staff flag. Rows are newly inflated on each bind, so other
                // rows keep the layout's default visibility.
                if (remark.getUserInfo().getType() == 2) {
                    staffLayout.setVisibility(View.VISIBLE);
                }

                TextView nameView = (TextView) rootView.findViewById(R.id.name);
                nameView.setText(remark.getUserInfo().getNick());

                TextView timeView = (TextView) rootView.findViewById(R.id.time);
                // Only the first ten characters of the creation time are shown.
                timeView.setText(remark.getCtime().substring(0, 10));

                TextView remarkView = (TextView) rootView.findViewById(R.id.content);
                remarkView.setText(EmojiHelper.showEmojiText(remark.getContent(), this, remarkView));

                MyRatingBar ratingBar = (MyRatingBar) rootView.findViewById(R.id.rating_bar);
                ratingBar.setStar(remark.getTotalscore());

                TextView scoreView = (TextView) rootView.findViewById(R.id.score);
                Resources r = getResources();
                String[] scores = r.getStringArray(R.array.score_list);
                // Each sub-score is a 1-based index into score_list. For example, an eat score of
                // 3 shows scores[2], and the four labelled scores are joined with spaces.
                String scoreTxt = getString(R.string.job_eat) + ":" + scores[remark.getEatscore() - 1]
                    + " " +
                    getString(R.string.job_room) + ":" + scores[remark.getRoomscore() - 1]
                    + " " +
                    getString(R.string.job) + ":" + scores[remark.getJobscore() - 1]
                    + " " +
                    getString(R.string.job_pay) + ":" + scores[remark.getPayscore() - 1];
                scoreView.setText(scoreTxt);

                PhotoListView photoListView = (PhotoListView) rootView.findViewById(R.id.photo_list);
                photoListView.setPhotoList(remark.getPhotoList());

                final LinearLayout likeLayout = (LinearLayout) rootView.findViewById(R.id.like);
                final IconTextView likeIcon = (IconTextView) rootView.findViewById(R.id.like_icon);
                final TextView likeNumView = (TextView) rootView.findViewById(R.id.like_num);
                // A zero count hides the number with INVISIBLE, not GONE, so the row keeps its
                // spacing.
                if (remark.getLikenum() > 0) {
                    likeNumView.setVisibility(View.VISIBLE);
                    likeNumView.setText(String.valueOf(remark.getLikenum()));
                } else {
                    likeNumView.setVisibility(View.INVISIBLE);
                    likeNumView.setText("");
                }

                // isLike is compared as the string "1"; any other value is drawn as not liked.
                if (remark.getIsLike().equals("1")) {
                    // 已经喜欢过了
                    likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
                    likeIcon.setText(getString(R.string.ico_collect_selected));
                    likeIcon.setTextColor(ContextCompat.getColor(this, R.color.main4));
                    likeNumView.setTextColor(ContextCompat.getColor(this, R.color.main4));
                } else {
                    // 没有喜欢过
                    likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
                    likeIcon.setText(getString(R.string.ico_collect));
                    likeIcon.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                    likeNumView.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                }

                // Remarks can only be liked from here. The model is marked liked at once, so later
                // taps do nothing until a reload rebuilds the row from the server's flag.
                likeLayout.setOnClickListener(new LoginCheckClickListener() {
                    @Override
                    public void click(View v) {
                        if (!remark.getIsLike().equals("1")) {
                            likeItem(likeLayout, likeIcon, likeNumView, remark.getRemarkid(), "7", remark.getLikenum());
                            remark.setIsLike("1");
                        }
                    }
                });

                TextView commentNumView = (TextView) rootView.findViewById(R.id.comment_num);
                if (remark.getCommentnum() > 0) {
                    commentNumView.setVisibility(View.VISIBLE);
                    commentNumView.setText(String.valueOf(remark.getCommentnum()));
                } else {
                    commentNumView.setVisibility(View.INVISIBLE);
                    commentNumView.setText("");
                }

                // 点击跳转
                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(JobDetailActivity.this, CompanyRemarkDetailActivity.class);
                        in.putExtra("remarkid", remark.getRemarkid());
                        startActivity(in);
                    }
                });

                remarkListLayout.addView(rootView);
            }
            // 设置一共多少条点评
            String allRemarkNum = getString(R.string.all_remark).replace("{num}", String.valueOf(remarkNum));
            allRemarkView.setText(allRemarkNum);
        }
    }

    // 帖子绑定
    private void bindPosts() {
        // Same empty-versus-list switch as remarks, using the post block, its empty state and the
        // all-posts label.
        if (postList == null || postList.size() == 0) {
            postLayout.setVisibility(View.GONE);
            noPostLayout.setVisibility(View.VISIBLE);
        } else {
            postLayout.setVisibility(View.VISIBLE);
            noPostLayout.setVisibility(View.GONE);

            // 先清空
            postListLayout.removeAllViews();

            // 循环绑定信息
            for (int i = 0; i < postList.size(); i++) {
                final Post post = postList.get(i);
                View rootView = getLayoutInflater().inflate(R.layout.item_post, null);
                rootView.measure(0, 0);

                if (i > 0) {
                    rootView.setBackgroundResource(R.drawable.layer_top);
                } else {
                    rootView.setBackgroundResource(0);
                }

                CircleImageView iv = (CircleImageView) rootView.findViewById(R.id.icon);
                iv.setDefaultImageResId(R.drawable.user_default);
                iv.setErrorImageResId(R.drawable.user_default);
                ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
                iv.setImageUrl(post.getUserInfo().getIconurl(), imageLoader);
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent in = new Intent(JobDetailActivity.this, ProfileActivity.class);
                        in.putExtra("uid", post.getUid());
                        startActivity(in);
                    }
                });

                TextView userNameView = (TextView) rootView.findViewById(R.id.username);
                userNameView.setText(post.getUserInfo().getNick());

                TextView contentView = (TextView) rootView.findViewById(R.id.content);
                contentView.setText(EmojiHelper.showEmojiText(post.getContent(), this, contentView));

                TextView posView = (TextView) rootView.findViewById(R.id.pos);
                posView.setText(post.getAddress());

                LinearLayout posLayout = (LinearLayout) rootView.findViewById(R.id.pos_container);
                // The location row is hidden when the post has no address.
                if (TextUtils.isEmpty(post.getAddress())) {
                    posLayout.setVisibility(View.GONE);
                } else {
                    posLayout.setVisibility(View.VISIBLE);
                }
                PhotoListView photoListView = (PhotoListView) rootView.findViewById(R.id.post_photo_list);
                photoListView.setPhotoList(post.getPhotoList());

                LinearLayout channelLayout = (LinearLayout) rootView.findViewById(R.id.layout_channel);
                TextView channelView = (TextView) rootView.findViewById(R.id.tv_channel);
                // The channel row is shown only when the post has a name; the text is set either
                // way.
                String channelText = post.getName();
                if (!TextUtils.isEmpty(channelText)) {
                    channelLayout.setVisibility(View.VISIBLE);
                } else {
                    channelLayout.setVisibility(View.GONE);
                }
                channelView.setText(channelText);

                final LinearLayout likeLayout = (LinearLayout) rootView.findViewById(R.id.like);
                final IconTextView likeIcon = (IconTextView) rootView.findViewById(R.id.like_icon);
                final TextView likeNumView = (TextView) rootView.findViewById(R.id.like_num);
                if (post.getLikenum() > 0) {
                    likeNumView.setVisibility(View.VISIBLE);
                    likeNumView.setText(String.valueOf(post.getLikenum()));
                } else {
                    likeNumView.setVisibility(View.INVISIBLE);
                    likeNumView.setText("");
                }

                if (post.getIsLike().equals("1")) {
                    // 已经喜欢过了
                    likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
                    likeIcon.setText(getString(R.string.ico_collect_selected));
                    likeIcon.setTextColor(ContextCompat.getColor(this, R.color.main4));
                    likeNumView.setTextColor(ContextCompat.getColor(this, R.color.main4));
                } else {
                    // 没有喜欢过
                    likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
                    likeIcon.setText(getString(R.string.ico_collect));
                    likeIcon.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                    likeNumView.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                }

                likeLayout.setOnClickListener(new LoginCheckClickListener() {
                    // Both fields are captured once when the row is bound and then change locally
                    // with each tap, so the count shown stays consistent across repeated toggles.
                    private boolean liked = post.getIsLike().equals("1");
                    private int likeNum = post.getLikenum();

                    @Override
                    public void click(View v) {
                        if (liked) {
                            // A post toggles between unlike and like, starting from the isLike
                            // flag of the last detail reply.
                            unlikeItem(likeLayout, likeIcon, likeNumView, post.getPostid(), "6", likeNum);
                            // The count moves after the request is sent, so the next tap passes
                            // the value now on screen as its starting number.
                            likeNum--;
                        } else {
                            likeItem(likeLayout, likeIcon, likeNumView, post.getPostid(), "6", likeNum);
                            likeNum++;
                        }
                        liked = !liked;
                    }
                });

                TextView commentNumView = (TextView) rootView.findViewById(R.id.comment_num);
                if (post.getCommentnum() > 0) {
                    commentNumView.setVisibility(View.VISIBLE);
                    commentNumView.setText(String.valueOf(post.getCommentnum()));
                } else {
                    commentNumView.setVisibility(View.INVISIBLE);
                    commentNumView.setText("");
                }

                // 点击跳转
                rootView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(JobDetailActivity.this, PostDetailActivity.class);
                        i.putExtra("postid", post.getPostid());
                        startActivity(i);
                    }
                });

                postListLayout.addView(rootView);
            }
            // 设置一共多少条帖子
            String allPostNum = getString(R.string.all_post).replace("{num}", String.valueOf(postNum));
            allPostView.setText(allPostNum);
        }
    }

    // 发派记录
    private void bindDispatches() {
        // A null or empty list hides the whole dispatch block.
        if (dispatchList == null || dispatchList.size() == 0) {
            dispatchLayout.setVisibility(View.GONE);
        } else {
            dispatchLayout.setVisibility(View.VISIBLE);
            dispatchListLayout.removeAllViews();

            for (int i = 0, n = dispatchList.size(); i < n; i++) {
                final Dispatch dispatch = dispatchList.get(i);
                View rootView = getLayoutInflater().inflate(R.layout.item_dispatch, null);
                rootView.measure(0, 0);
                // Every dispatch row, the first included, gets the bottom divider.
                rootView.setBackgroundResource(R.drawable.layer_bottom);

                TextView nameView = (TextView) rootView.findViewById(R.id.name);
                nameView.setText(dispatch.getName());

                LinearLayout mobileListLayout = (LinearLayout) rootView.findViewById(R.id.layout_mobile);
                mobileListLayout.removeAllViews();
                // One row per phone number, with a 5 dp gap above every number after the first.
                for (int k = 0, o = dispatch.getMobileList().size(); k < o; k++) {
                    final String mobile = dispatch.getMobileList().get(k);
                    View mobileLayout = getLayoutInflater().inflate(R.layout.item_mobile, null);
                    LayoutParams params = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    if (k > 0) {
                        params.topMargin = DensityUtil.dipToPx(this, 5);
                    }
                    mobileLayout.setLayoutParams(params);
                    TextView mobileView = (TextView) mobileLayout.findViewById(R.id.mobile);
                    mobileView.setText(mobile);
                    mobileLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL opens the dialer with the number filled in; the user
                            // still places the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + mobile));
                            startActivity(intent);
                        }
                    });
                    mobileListLayout.addView(mobileLayout);
                }

                dispatchListLayout.addView(rootView);
            }
        }
    }

    // 投递用户信息绑定
    private void bindDeliveryUsers() {
        LinearLayout deliveryLayout = (LinearLayout) findViewById(R.id.layout_deliver);
        LinearLayout deliveryListLayout = (LinearLayout) findViewById(R.id.layout_delivery_list);

        TextView deliveryNumView = (TextView) findViewById(R.id.delivery_num);

        int showNum;
        String deliveryNum;
        // Nine users, for example, show six icons and a count text of the ellipsis followed by the
        // delivery text with 9; six or fewer show every icon and the plain count.
        if (deliveryUserList.size() == 0) {
            deliveryLayout.setVisibility(View.GONE);
        } else {
            deliveryLayout.setVisibility(View.VISIBLE);
            if (deliveryUserList.size() > 6) {
                showNum = 6;
                deliveryNum = getString(R.string.ellipsis) + getString(R.string.delivery_num).replace("{num}", String.valueOf(deliveryUserList.size()));
            } else {
                showNum = deliveryUserList.size();
                deliveryNum = getString(R.string.delivery_num).replace("{num}", String.valueOf(deliveryUserList.size()));
            }

            deliveryNumView.setText(deliveryNum);

            deliveryListLayout.removeAllViews();
            for (int i = 0; i < showNum; i++) {
                final User user = deliveryUserList.get(i);

                // Icons are inflated fresh on each bind after the list layout is cleared, so
                // reloads do not pile up icons.
                View iconView = LayoutInflater.from(this).inflate(R.layout.item_icon, null);

                CircleImageView userIcon = (CircleImageView) iconView.findViewById(R.id.icon);
                userIcon.setDefaultImageResId(R.drawable.user_default);
                userIcon.setErrorImageResId(R.drawable.user_default);
                ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
                userIcon.setImageUrl(user.getIconurl(), imageLoader);
                userIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(JobDetailActivity.this, ProfileActivity.class);
                        intent.putExtra("uid", user.getUid());
                        startActivity(intent);
                    }
                });

                deliveryListLayout.addView(iconView);
            }
        }
    }

    private void bindButtonStates() {
        // 0表示可投递，1表示已投递，2表示停止招聘
        if (job.getStop() == 1) {
            // 如果停止招聘
            setEnrollState(2);
        } else if (deliverState.equals("deliver")) {
            // 可以投递
            setEnrollState(0);
        } else {
            // 已投递
            setEnrollState(1);
        }

        // 催一催状态处理
        if (remindState.equals("remind")) {
            // "remind" maps to 0 and "remind again" to 1; any other value, including an empty one,
            // maps to 2 and shows the cancel text.
            setRemindState(0);
        } else if (remindState.equals("remind again")) {
            setRemindState(1);
        } else {
            setRemindState(2);
        }
    }

    // 设置投递按钮状态
    private void setEnrollState(int state) {
        // The text set here is what the enroll click handler compares, so the state chosen here
        // decides what the next tap does.
        if (state == 0) {
            enrollView.setText(getString(R.string.job_deliver));
            enrollView.setBackgroundResource(R.drawable.selector_button_main_rect);
            enrollView.setTextColor(ContextCompat.getColor(this, R.color.main2));
        } else if (1 == state) {
            enrollView.setText(getString(R.string.job_delivered));
            enrollView.setBackgroundResource(R.color.gray_ccc);
            enrollView.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else if (2 == state) {
            enrollView.setText(getString(R.string.job_stop_recruit));
            enrollView.setBackgroundResource(R.color.gray_ccc);
            enrollView.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    // 设置催一催按钮状态
    private void setRemindState(int state) {
        // The remind click handler reads this text back, so states 0, 1 and 2 decide whether the
        // next tap sends a reminder, another reminder or a cancel.
        if (state == 0) {
            remindView.setText(getString(R.string.job_remind));
        } else if (state == 1) {
            remindView.setText(getString(R.string.job_remind_again));
        } else {
            remindView.setText(getString(R.string.job_remind_cancel));
        }
    }

    // 投递职位
    private void deliverJob(String storeid) {
        // Posts the job, the user and the chosen store under code 2. The progress dialog then
        // stays up until handleDeliverResponse runs.
        String url = ApiUrls.buildApiUrl("/job/deliver.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());
        params.put("storeid", storeid);
        RequestManager.getInstance().postForm(url, 2, resultHandler, params);

        progressDialog.show();
    }

    // 投递处理
    private void handleDeliverResponse(String json) {
        // A null dialog means the page has been destroyed while it was showing, so the reply is
        // dropped.
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();

        // A failed request only dismisses the dialog; the button keeps its previous state.
        if (json.equals("error")) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            int ret = jsonObject.optInt("ret");
            String mobile = jsonObject.optString("mobile");
            // Success and the "delivered" reason are handled alike: the button switches to
            // delivered and the dialog shows the returned mobile. Reasons other than the three
            // listed are ignored.
            if (ret == 1) {
                setEnrollState(1);
                showMessageDialog(mobile);
            } else {
                String reason = jsonObject.optString("reason");
                switch (reason) {
                    case "info empty":
                        showResumeRequired();
                        break;
                    case "has order":
                        showMessage(jsonObject.optString("message"));
                        break;
                    case "delivered":
                        setEnrollState(1);
                        showMessageDialog(mobile);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取消投递职位
    private void cancelDelivery() {
        // Sent under code 3, for which ResultHandler has no case; confirmCancelDeliver resets the
        // button right after the call without waiting for the reply.
        String url = ApiUrls.buildApiUrl("/job/deliver_cancel.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());
        RequestManager.getInstance().postForm(url, 3, resultHandler, params);
    }

    // 催一催
    private void remindJob() {
        // The reply to code 4 is not handled. The toast, the new state (cancel text) and the
        // "JOB_REMIND" broadcast, which carries no job id, happen straight after sending.
        String url = ApiUrls.buildApiUrl("/job/remind.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());
        RequestManager.getInstance().postForm(url, 4, resultHandler, params);

        Toast.makeText(this, getString(R.string.job_remind_success), Toast.LENGTH_SHORT).show();
        setRemindState(2);

        // 发送提醒广播
        Intent intent = new Intent();
        intent.setAction("JOB_REMIND");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // 再次提醒
    private void remindAgain() {
        // Works like remindJob under code 5, but its broadcast carries the job id; the button also
        // moves to the cancel text.
        String url = ApiUrls.buildApiUrl("/job/remind_again.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());
        RequestManager.getInstance().postForm(url, 5, resultHandler, params);

        Toast.makeText(this, getString(R.string.job_remind_again_success), Toast.LENGTH_SHORT).show();
        setRemindState(2);

        // 发送再次提醒广播
        Intent intent = new Intent();
        intent.setAction("JOB_REMIND_AGAIN");
        intent.putExtra("jobid", job.getJobid());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // 取消提醒
    private void cancelRemind() {
        // Under code 6 the button goes back to the first remind text, so the next tap sends a new
        // reminder; the broadcast carries the job id.
        String url = ApiUrls.buildApiUrl("/job/remind_cancel.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("jobid", job.getJobid());
        params.put("uid", userPrefs.getUid());
        RequestManager.getInstance().postForm(url, 6, resultHandler, params);

        Toast.makeText(this, getString(R.string.job_remind_cancel_success), Toast.LENGTH_SHORT).show();
        setRemindState(0);

        // 发送取消提醒广播
        Intent intent = new Intent();
        intent.setAction("JOB_REMIND_CANCEL");
        intent.putExtra("jobid", job.getJobid());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the like under code 7, broadcasts "LIKE" with the object id and type, then redraws the
     * row as liked. The count shown is preNum + 1, so 4 becomes 5.
     */
    private void likeItem(final LinearLayout linearLayout, final IconTextView iconView, final TextView textView, String oid, String otype, int preNum) {
        String url = ApiUrls.buildApiUrl("/like/like.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", oid);
        params.put("otype", otype);
        RequestManager.getInstance().postForm(url, 7, resultHandler, params);

        // 发送喜欢广播
        Intent intent = new Intent();
        intent.setAction("LIKE");
        intent.putExtra("oid", oid);
        intent.putExtra("otype", otype);
        LocalBroadcastManager.getInstance(JobDetailActivity.this).sendBroadcast(intent);

        iconView.setTextColor(ContextCompat.getColor(this, R.color.main4));
        textView.setText(String.valueOf(preNum + 1));
        textView.setVisibility(View.VISIBLE);

        linearLayout.setBackgroundResource(R.drawable.circle_main4_tran);
        iconView.setText(getString(R.string.ico_collect_selected));
        textView.setTextColor(ContextCompat.getColor(this, R.color.main4));

        Animation mAnimation = AnimationUtils.loadAnimation(JobDetailActivity.this, R.anim.like);
        iconView.startAnimation(mAnimation);
    }

    // 处理喜欢
    private void handleLikeResponse(String json) {
        // ret 0 only shows the already-liked toast. Any other ret checks taskret, and when it is 1
        // a "TASK_COMPLETE" broadcast is sent and taskgoldnum is added to the user's gold. Missing
        // keys or the "error" body throw and are caught.
        String text = getString(R.string.has_liked);
        try {
            JSONObject jsonObject = new JSONObject(json);
            int status = jsonObject.getInt("ret");
            if (status == 0) {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            } else {
                int taskRet = jsonObject.getInt("taskret");
                if (taskRet == 1) {
                    Intent intent = new Intent();
                    intent.setAction("TASK_COMPLETE");
                    LocalBroadcastManager.getInstance(JobDetailActivity.this).sendBroadcast(intent);

                    int num = jsonObject.getInt("taskgoldnum");
                    userPrefs.addGold(num);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取消喜欢
    private void unlikeItem(final LinearLayout linearLayout, final IconTextView iconView, final TextView textView, String oid, String otype, int preNum) {
        // Sends the unlike under code 8 and broadcasts "UNLIKE", then redraws the row as not liked
        // with preNum - 1.
        String url = ApiUrls.buildApiUrl("/like/unlike.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", oid);
        params.put("otype", otype);
        RequestManager.getInstance().postForm(url, 8, resultHandler, params);

        // 发送取消喜欢广播
        Intent intent = new Intent();
        intent.setAction("UNLIKE");
        intent.putExtra("oid", oid);
        intent.putExtra("otype", otype);
        LocalBroadcastManager.getInstance(JobDetailActivity.this).sendBroadcast(intent);

        iconView.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
        textView.setText(String.valueOf(preNum - 1));
        // 如果变为0，则文本设为空
        if ((preNum - 1) <= 0) {
            textView.setVisibility(View.INVISIBLE);
            textView.setText("");
        }
        linearLayout.setBackgroundResource(R.drawable.circle_gray_tran);
        iconView.setText(getString(R.string.ico_collect));
        textView.setTextColor(ContextCompat.getColor(this, R.color.gray_999));

        Animation mAnimation = AnimationUtils.loadAnimation(JobDetailActivity.this, R.anim.like);
        iconView.startAnimation(mAnimation);
    }

    // 处理取消喜欢
    private void handleUnlikeResponse(String json) {
        String text = getString(R.string.has_unliked);
        try {
            JSONObject jsonObject = new JSONObject(json);
            int status = jsonObject.getInt("ret");
            // Only ret 0 reaches the user, as the already-unliked toast; other values are silent.
            if (status == 0) {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names are listed in storeList order, so the selected position indexes straight back into
     * storeList for the store id. An empty store list opens a dialog with no items.
     */
    private void showStorePicker() {
        List<String> storeNameList = new ArrayList<>();
        for (Store store : storeList) {
            storeNameList.add(store.getName());
        }
        SelectDialog dialog = new SelectDialog(this);
        String[] list = storeNameList.toArray(new String[0]);
        dialog.setTitleText(getString(R.string.select_store));
        dialog.setItems(list);
        dialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, String item) {
                final String storeid = storeList.get(position).getStoreid();
                confirmDeliver(storeid);
            }
        });
        dialog.show();
    }

    /**
     * Delivery goes out only after the user confirms; dismissing the dialog sends nothing.
     */
    private void confirmDeliver(final String storeid) {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.deliver_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deliverJob(storeid);
            }
        });
        dialog.show();
    }

    /**
     * On confirmation the cancel request is sent and the button returns to the deliver text at
     * once.
     */
    private void confirmCancelDeliver() {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.deliver_cancel_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                cancelDelivery();
                setEnrollState(0);
            }
        });
        dialog.show();
    }

    private void showMessageDialog(String mobile) {

        // The dialog shows the mobile from the deliver reply, and its ensure button only closes
        // it.
        final DeliverSuccessDialog dialog = new DeliverSuccessDialog(this, mobile);
        dialog.setEnsureListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 需要简历
    private void showResumeRequired() {
        String hint = getString(R.string.deliver_info);
        String ensure = getString(R.string.known);
        // Confirming opens the resume screen with the current worker, which may be null when the
        // reply had no worker info.
        HintDialog dialog = new HintDialog(this, hint, ensure);
        dialog.setListener(new HintDialog.HintListener() {
            @Override
            public void onEnsure() {
                Intent intent = new Intent(JobDetailActivity.this, ResumeInfoActivity.class);
                intent.putExtra("workerInfo", worker);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    private void showMessage(String hint) {
        // Shows the server's message text with the dialog's default button.
        HintDialog dialog = new HintDialog(this, hint);
        dialog.show();
    }

    /*
     * 跳转到手Q，加入指定群
     * */
    public void openQqGroup(String group) {
        // 使用Android API Intent Uri.parse中的URL进行跳转
        String url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + group;
        // The group key is appended to the URI unencoded, and the intent has data but no explicit
        // action. When no installed app handles the URI, startActivity throws and the exception is
        // only logged.
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            e.printStackTrace();
        }
    }
}
