/*
 * Shows one company remark from the launching intent, with a header built from it and a paged list
 * of its comments below, and lets the user like, comment on, reply within or share the remark. The
 * base swipe activity drives loading: onCreate gives it the refresh layout, list, comment API and
 * query arguments, and it later calls initRecyclerView for a refreshed page and addRecyclerView
 * for a following page. Like and comment posts are queued with request codes 1 and 3, and
 * MyHandler routes their replies to likeComplete and commentComplete, which broadcast REMARK_LIKE
 * or REMARK_COMMENT locally. Header counters change as soon as a request is queued, before any
 * reply. Comment list index i is shown at adapter position i + 1 because the header takes position
 * 0.
 */
package com.vallelin.work.activity.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.activity.ask.CommentDetailAdapter;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.model.CommentListRet;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.User;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.EmojiManager;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.VersionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CompanyRemarkDetailActivity extends BaseSwipeActivity {

    /**
     * Comments in display order. The same list object is handed to CommentDetailAdapter in
     * onCreate, and every change here is followed by an adapter notification shifted by one for
     * the header.
     */
    private List<CommentInfo> mCommentInfoList = new ArrayList<>();
    private TextView tvCommentNum;
    private IconTextView ivLike;
    private TextView tvLikeNum;
    private WriteBoxView mWriteBox;

    private CompanyRemark remarkInfo;
    private Job mJobInfo;
    /**
     * Target user id of the next comment: "0" sends a plain comment on the remark, a positive id
     * makes it a reply. write sets it, and it is reset to "0" after each send.
     */
    private String touid = "0";

    private SharePopup mSharePopup;
    /**
     * Receives the results of the like and comment requests, keyed by msg.what.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Wraps the comment adapter so a header view can sit at position 0.
     */
    private MyRecyclerViewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_comment_detail);

        // The remark extra is required: remarkInfo is dereferenced without a null check later in
        // onCreate and initHeader.
        remarkInfo = (CompanyRemark) getIntent().getSerializableExtra("remark");
        // The job extra is optional and only feeds the share title and icon.
        if (getIntent().hasExtra("job")) {
            mJobInfo = (Job) getIntent().getSerializableExtra("job");
        }

        initTitle();
        initBottom();

        MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        // "7" is the object type for a remark; it is sent as otype on every request from this
        // screen and checked again in the delete receiver.
        CommentDetailAdapter adapter = new CommentDetailAdapter(this, mCommentInfoList, remarkInfo.getRemarkid(), "7");
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MyRecyclerViewAdapter(this, adapter);
        myRecyclerView.setAdapter(mAdapter);

        // initHeader also assigns tvCommentNum, ivLike and tvLikeNum, which like, comment and the
        // receiver update later.
        View headView = initHeader();
        mAdapter.addHeader(headView);

        super.setRefreshAndMore(mySwipeRefreshLayout, myRecyclerView);
        super.setUrlApi(ApiConf.DETAIL_COMMENT);
        // With remark id 42 the argument string is "oid=42&otype=7".
        String arg = "oid=" + remarkInfo.getRemarkid() + "&otype=7";
        super.setUrlArg(arg);
        init();

        // Registered here and unregistered in onDestroy, so deletions are only handled while the
        // activity exists.
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("DETAIL_COMMENT_DELETE");
        lb.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each tap creates a new popup, so only the most recent one is dismissed here.
        if (mSharePopup != null) {
            mSharePopup.dismiss();
            mSharePopup = null;
        }
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this);
        lb.unregisterReceiver(mReceiver);

    }

    private void initTitle() {
        IconTextView shareIcon = (IconTextView) findViewById(R.id.tv_share);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With remark id 42 the shared link is M_DOMAIN() followed by
                // "/job/remark_detail.php?remarkid=42".
                if (remarkInfo != null) {
                    String url = ApiConf.M_DOMAIN() + "/job/remark_detail.php?remarkid=" + remarkInfo.getRemarkid();
                    String iconUrl;

                    // Only a positive icon value uses the company's own icon URL, otherwise the
                    // app logo is shared.
                    if (mJobInfo != null && mJobInfo.getCompanyinfo().getIcon() > 0) {
                        iconUrl = mJobInfo.getCompanyinfo().getIconurl();
                    } else {
                        iconUrl = ApiConf.STATIC_DOMAIN() + "/imgm/app_logo.png";
                    }

                    String title;
                    // The job's company short name is preferred; without a job extra the company
                    // name stored on the remark is used.
                    if (mJobInfo != null) {
                        title = mJobInfo.getCompanyinfo().getShortname() + "-" + getString(R.string.job_remark);
                    } else {
                        title = remarkInfo.getCompany() + "-" + getString(R.string.job_remark);
                    }

                    String text = EmojiManager.convertToUnicode(remarkInfo.getContent());
                    mSharePopup = new SharePopup(CompanyRemarkDetailActivity.this, findViewById(R.id.tv_share), url, title, text, iconUrl);
                    mSharePopup.show();
                }
            }
        });
    }

    private void initBottom() {
        mWriteBox = (WriteBoxView) findViewById(R.id.writebox);
        mWriteBox.setOnSendListener(new WriteBoxView.OnSendListener() {
            @Override
            public void onSend(String content) {
                // When offline nothing is sent and the box keeps its reply labels and touid.
                if (VersionManager.isNetworkAvailable(CompanyRemarkDetailActivity.this)) {
                    // comment may still reject empty or overlong text, yet the labels and touid
                    // below are reset either way.
                    comment(content, touid);
                    // The box goes back to plain comment labels right after a send, and touid is
                    // reset with it.
                    mWriteBox.setSendText(getString(R.string.comment));
                    mWriteBox.setContentHint(getString(R.string.write_something));
                    touid = "0";
                } else {
                    Toast.makeText(CompanyRemarkDetailActivity.this, getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private View initHeader() {
        // Inflated without a parent, so the root's layout params are lost; they are set explicitly
        // to full width and wrapped height.
        View view = LayoutInflater.from(this).inflate(R.layout.item_company_remark, null);
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(vlp);

        CircleImageView icon = (CircleImageView) view.findViewById(R.id.icon);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView time = (TextView) view.findViewById(R.id.time);
        MyRatingBar mRatingBar = (MyRatingBar) view.findViewById(R.id.rating_bar);
        TextView score = (TextView) view.findViewById(R.id.score);
        TextView content = (TextView) view.findViewById(R.id.content);
        PhotoListView photoList = (PhotoListView) view.findViewById(R.id.photo_list);
        tvCommentNum = (TextView) view.findViewById(R.id.comment_num);
        LinearLayout likeLayout = (LinearLayout) view.findViewById(R.id.like);
        ivLike = (IconTextView) view.findViewById(R.id.like_icon);
        tvLikeNum = (TextView) view.findViewById(R.id.like_num);

        // The remark's user info must be present; its icon, uid and nick are read without checks.
        final User user = remarkInfo.getUserInfo();
        icon.setDefaultImageResId(R.drawable.user_default);
        icon.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        icon.setImageUrl(user.getIconurl(), imageLoader);
        final String uid = user.getUid();
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profile = new Intent(CompanyRemarkDetailActivity.this, ProfileActivity.class);
                profile.putExtra("uid", uid);
                startActivity(profile);
            }
        });

        name.setText(user.getNick());
        // Only the first ten characters of ctime are shown, so ctime must be at least ten
        // characters long or substring throws.
        time.setText(remarkInfo.getCtime().substring(0, 10));
        content.setText(EmojiManager.convertEmoji(remarkInfo.getContent(), this, content));
        mRatingBar.setStar(remarkInfo.getTotalscore());
        // Each sub-score is a 1-based index into score_list: a score of 1 picks the first entry,
        // while 0 or a value above the array length throws.
        String[] scores = getResources().getStringArray(R.array.score_list);
        String tmpScore = getString(R.string.job_eat) + ":" + scores[remarkInfo.getEatscore() - 1] + " "
                + getString(R.string.job_room) + ":" + scores[remarkInfo.getRoomscore() - 1] + " "
                + getString(R.string.job) + ":" + scores[remarkInfo.getJobscore() - 1] + " "
                + getString(R.string.job_pay) + ":" + scores[remarkInfo.getPayscore() - 1];
        score.setText(tmpScore);

        photoList.setClick(true);
        photoList.setPhotoList(remarkInfo.getPhotoList());

        tvLikeNum.setText(String.valueOf(remarkInfo.getLikenum()));
        // A zero count is hidden with INVISIBLE rather than GONE, so the row keeps its space.
        if (remarkInfo.getLikenum() > 0) {
            tvLikeNum.setVisibility(View.VISIBLE);
        } else {
            tvLikeNum.setVisibility(View.INVISIBLE);
        }
        // "1" marks a remark the current user has already liked; getIsLike must not be null here.
        if (remarkInfo.getIsLike().equals("1")) {
            likeLayout.setBackgroundResource(R.drawable.border_main4_circle_tran);
            ivLike.setText(getString(R.string.ico_collect_selected));
            ivLike.setTextColor(ContextCompat.getColor(this, R.color.main4));
            tvLikeNum.setTextColor(ContextCompat.getColor(this, R.color.main4));
        } else {
            likeLayout.setBackgroundResource(R.drawable.border_gray_circle_tran);
            ivLike.setText(getString(R.string.ico_collect));
            ivLike.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
            tvLikeNum.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
        }
        likeLayout.setOnClickListener(new LoginOnClickListener() {
            @Override
            public void click(View v) {
                // Taps on an already liked remark do nothing, so the counter cannot be raised
                // twice from this screen.
                if (!remarkInfo.getIsLike().equals("1")) {
                    like();
                }
            }
        });

        tvCommentNum.setText(String.valueOf(remarkInfo.getCommentnum()));
        if (remarkInfo.getCommentnum() > 0) {
            tvCommentNum.setVisibility(View.VISIBLE);
        } else {
            tvCommentNum.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private void scroll() {
        // A count above 1 means at least one comment row exists besides the header.
        if (mAdapter.getItemCount() > 1) {
            //因为header是多余的，所以要加1
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    // Position 1 is the newest comment, the one commentComplete has just put at
                    // the head of the list.
                    mRecyclerView.smoothScrollToPosition(1);
                }
            });
        }
    }

    @Override
    public void initRecyclerView(String response) {
        Gson gson = new Gson();
        CommentListRet listRet = gson.fromJson(response, CommentListRet.class);
        List<CommentInfo> newList = listRet.getCommentList();
        for (int i = 0; i < newList.size(); i++) {
            CommentInfo newItem = newList.get(i);
            if (i < mCommentInfoList.size()) {
                CommentInfo oldItem = mCommentInfoList.get(i);
                // Rows are compared with CommentInfo.equals, so an unchanged row is neither
                // replaced nor rebound.
                if (!oldItem.equals(newItem)) {
                    mCommentInfoList.set(i, newItem);
                    //因为header是多余的，所以刷新位置就是i+1
                    mAdapter.notifyItemChanged(i + 1);
                }
            } else {
                // Here i equals the list size, so this appends.
                mCommentInfoList.add(i, newItem);
                mAdapter.notifyItemInserted(i + 1);
            }
        }
        // Measured after the loop, which only grows the list up to the new size, so oldSize is
        // never below newSize.
        int oldSize = mCommentInfoList.size();
        int newSize = newList.size();
        if (oldSize > newSize) {
            // Trimming runs from the end so the indices still to be removed stay valid.
            for (int i = oldSize - 1; i >= newSize; i--) {
                mCommentInfoList.remove(i);
                mAdapter.notifyItemRemoved(i + 1);
            }
        }
    }

    @Override
    public void addRecyclerView(String response) {
        Gson gson = new Gson();
        CommentListRet listRet = gson.fromJson(response, CommentListRet.class);
        //因为header是多余的，所以总计就+1
        int positionStart = mCommentInfoList.size() + 1;
        // Example: with 10 comments held and a page of 10, rows are inserted at adapter positions
        // 11 to 20.
        int itemCount = listRet.getCommentList().size();
        for (int i = 0; i < listRet.getCommentList().size(); i++) {
            mCommentInfoList.add(listRet.getCommentList().get(i));
        }
        mAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    private void like() {
        // The uid comes from the "user" preferences and is sent with the remark id and otype 7.
        String uid = SharePreferenceUtil.getInstance(this, "user").getUid();
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("oid", remarkInfo.getRemarkid());
        map.put("otype", "7");
        // Request code 1 is matched by MyHandler and leads to likeComplete.
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.LIKE, ""), 1, mHandler, map);
        // The model and header are updated at once, before the server replies.
        remarkInfo.setIsLike("1");

        ivLike.setTextColor(ContextCompat.getColor(this, R.color.red));
        int likeNum = remarkInfo.getLikenum() + 1;
        remarkInfo.setLikenum(likeNum);
        tvLikeNum.setText(String.valueOf(likeNum));
        tvLikeNum.setVisibility(View.VISIBLE);
        ivLike.setText(getString(R.string.ico_collect_selected));
        tvLikeNum.setTextColor(ContextCompat.getColor(this, R.color.main4));
        ivLike.startAnimation(AnimationUtils.loadAnimation(this, R.anim.like_anim));
    }

    private void likeComplete(String response) {
        // A reply of exactly "error" is skipped without any message.
        if (!response.equals("error")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int ret = jsonObject.getInt("ret");
                // ret 1 tells other listeners which remark was liked; any other ret shows the
                // already-liked toast.
                if (ret == 1) {
                    Intent intent = new Intent();
                    intent.setAction("REMARK_LIKE");
                    intent.putExtra("remarkid", remarkInfo.getRemarkid());
                    LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this);
                    lb.sendBroadcast(intent);
                } else {
                    Toast.makeText(this, getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A touid above zero switches the box to reply mode with the hint made of the reply text
     * directly followed by tonick; zero or a negative id restores the plain comment labels. touid
     * must be numeric or parseInt throws.
     */
    public void write(String touid, String tonick) {
        this.touid = touid;
        if (Integer.parseInt(touid) > 0) {
            String reply = getString(R.string.reply);
            mWriteBox.setSendText(reply);
            mWriteBox.setContentHint(reply + tonick);
        } else {
            String comment = getString(R.string.comment);
            String contentHint = getString(R.string.write_something);
            mWriteBox.setSendText(comment);
            mWriteBox.setContentHint(contentHint);
        }
        mWriteBox.showSoftInput();
    }

    private void comment(String content, String touid) {
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, getString(R.string.remark_empty), Toast.LENGTH_SHORT).show();
        } else if (content.length() > 300) {
            Toast.makeText(this, getString(R.string.remark_too_long), Toast.LENGTH_SHORT).show();
        } else {
            String uid = SharePreferenceUtil.getInstance(this, "user").getUid();
            Map<String, String> map = new HashMap<>();
            map.put("uid", uid);
            map.put("oid", remarkInfo.getRemarkid());
            map.put("otype", "7");
            map.put("content", content);
            map.put("touid", touid);
            // Request code 3 is matched by MyHandler and leads to commentComplete.
            ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.COMMENT, ""), 3, mHandler, map);

            // The counter is raised as soon as the request is queued, and touid is cleared for the
            // next comment.
            int commentNum = remarkInfo.getCommentnum() + 1;
            remarkInfo.setCommentnum(commentNum);
            tvCommentNum.setText(String.valueOf(commentNum));
            tvCommentNum.setVisibility(View.VISIBLE);
            this.touid = "0";
        }
    }

    /**
     * Any reply that is not JSON, including "error", ends in the catch block with no toast.
     */
    private void commentComplete(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.getInt("ret");
            // Only ret 1 adds a row; other values are ignored silently.
            if (ret == 1) {
                Toast.makeText(this, getString(R.string.remark_success), Toast.LENGTH_SHORT).show();
                Gson gson = new Gson();
                CommentInfo commentInfo = gson.fromJson(jsonObject.getString("commentInfo"), CommentInfo.class);
                // The server's new comment goes to the head of the list, which is adapter position
                // 1 below the header.
                mCommentInfoList.add(0, commentInfo);
                mAdapter.notifyItemInserted(1);

                scroll();

                Intent intent = new Intent();
                intent.setAction("REMARK_COMMENT");
                intent.putExtra("remarkid", remarkInfo.getRemarkid());
                LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this);
                lb.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DETAIL_COMMENT_DELETE":
                    String otype = intent.getStringExtra("otype");
                    int position = intent.getIntExtra("position", -1);
                    // otype must be "7" because the same action is used for other object types; a
                    // missing position extra yields -1 and is ignored. The otype extra must be
                    // present, or equals throws.
                    if (otype.equals("7") && position >= 0) {
                        // position is a list index; its row sits one place lower in the adapter.
                        mCommentInfoList.remove(position);
                        mAdapter.notifyItemRemoved(position + 1);
                        int commentNum = remarkInfo.getCommentnum() - 1;
                        remarkInfo.setCommentnum(commentNum);
                        tvCommentNum.setText(String.valueOf(commentNum));
                    }
                    break;
            }
        }
    };


    /**
     * Static and holding the activity only weakly, so queued replies do not keep a finished
     * activity alive; replies arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanyRemarkDetailActivity> mActivity;

        public MyHandler(CompanyRemarkDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                // Codes 1 and 3 match the request codes passed in like and comment; any other code
                // is ignored.
                switch (msg.what) {
                    case 1:
                        mActivity.get().likeComplete((String) msg.obj);
                        break;
                    case 3:
                        mActivity.get().commentComplete((String) msg.obj);
                        break;
                }
            }
        }
    }


}
