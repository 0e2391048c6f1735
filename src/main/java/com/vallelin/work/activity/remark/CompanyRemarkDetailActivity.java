/*
 * Shows one company remark as a header row above its paged comment list, and lets the user like
 * it, comment on it or share it. The remark comes either from the "remark" intent extra, in which
 * case the adapter is built in onCreate, or from the first server response, in which case
 * onDataReceived builds it. The like and comment posts return through DetailHandler as message
 * codes 1 and 3. Their handlers update the shared comments list and adapter and send local "LIKE"
 * and "COMMENT" broadcasts. A local "COMMENT_DELETE" broadcast, listened to between onCreate and
 * onDestroy, removes a deleted comment from the same list.
 */
package com.vallelin.work.activity.remark;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.activity.ask.CommentAdapter;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.model.CommentListRet;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.User;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.VolleyManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CompanyRemarkDetailActivity extends BaseListActivity {

    /**
     * Wraps the CommentAdapter with the remark header at adapter position 0, so the comment at
     * list index i is always at adapter position i + 1. It stays null until initCommentAdapter
     * runs.
     */
    private HeaderFooterAdapter commentAdapter;
    private List<CommentInfo> comments = new ArrayList<>();
    private WriteBoxView writeBox;
    /**
     * "0" means a plain comment rather than a reply. setReplyTarget sets it to a user id, and it
     * goes back to "0" after each send.
     */
    private String replyToId = "0";
    private MyRecyclerView remarkRecyclerView;
    private TextView commentNumView, likeNumView;
    private IconTextView likeIcon;
    private CompanyRemark remark;
    private Company company;
    private String remarkId;
    private SharePopup shareDialog;

    /**
     * The requests in likeRemark and sendComment post their results to this handler, using the
     * codes its switch expects.
     */
    private DetailHandler detailHandler = new DetailHandler(this);

    /**
     * Holds the activity only weakly, so a request still in flight does not keep a closed screen
     * alive. Once the activity is collected, results are dropped.
     */
    private static class DetailHandler extends Handler {

        private final WeakReference<CompanyRemarkDetailActivity> activityRef;

        public DetailHandler(CompanyRemarkDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1: // like result
                    String response = (String) msg.obj;
                    activityRef.get().handleLikeResult(response);
                    break;
                case 3: // comment result
                    String commentResponse = (String) msg.obj;
                    activityRef.get().handleCommentResult(commentResponse);
                    break;
            }
        }
    }

    /**
     * Keeps the list in step with comment deletions made elsewhere, but only when the broadcast's
     * oid and otype match this remark and "7".
     */
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");
            switch (intent.getAction()) {
                case "COMMENT_DELETE":
                    if (TextUtils.equals(oid, remarkId) && TextUtils.equals(otype, "7")) {
                        String cid = intent.getStringExtra("cid");
                        for (int i = 0; i < comments.size(); i++) {
                            if (TextUtils.equals(cid, comments.get(i).getThread_cid())) {
                                comments.remove(i);
                                // The + 1 skips the header row.
                                commentAdapter.notifyItemRemoved(i + 1);
                                // offset and total are the base list's counters, and they shrink
                                // with the list. total is not allowed to go below zero.
                                offset--;
                                if (total > 0) {
                                    total--;
                                }
                                // Only the first comment whose thread cid matches is removed.
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_comment_detail);
        // The company is optional. Without it, the share title falls back to the company name
        // stored on the remark.
        if (getIntent().hasExtra("company")) {
            company = (Company) getIntent().getSerializableExtra("company");
        }
        bindShareButton();
        initWriteBox();

        MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        remarkRecyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        // Without a remark extra, only the id is known here, so the header and adapter wait for
        // onDataReceived. Until then, commentAdapter is null.
        if (getIntent().hasExtra("remark")) {
            remark = (CompanyRemark) getIntent().getSerializableExtra("remark");
            remarkId = remark.getRemarkid();
            initCommentAdapter();
        } else {
            remarkId = getIntent().getStringExtra("remarkid");
        }

        super.bindViews(mySwipeRefreshLayout, remarkRecyclerView);
        setUrl("/comment/detail_comment.php");

        // The oid/otype pair with type "7" identifies this remark's comments. The same pair is
        // sent with the like and comment posts and in every broadcast.
        setParams("oid=" + remarkId + "&otype=7");

        reload();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter counterFilter = new IntentFilter();
        counterFilter.addAction("COMMENT_DELETE");
        manager.registerReceiver(commentReceiver, counterFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the popup before its bitmaps are recycled, and clears the field so nothing
        // reuses the recycled popup.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(commentReceiver);
    }

    private void bindShareButton() {
        IconTextView shareButton = (IconTextView) findViewById(R.id.tv_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remark is null until the intent or the first response supplies it, so a tap
                // before then does nothing.
                if (remark == null) {
                    return;
                }
                String webUrl = ApiUrls.webHost() + "/job/" + "remark_detail.php?remarkid=" + remark.getRemarkid();
                String imgUrl;
                // The company's own icon URL is used only when a company is known, its icon is
                // positive and its icon flag is 0. Every other case uses the app logo.
                if (company == null || company.getIcon() <= 0 || company.getIconflag() != 0) {
                    imgUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";
                } else {
                    imgUrl = company.getIconurl();
                }
                String title = company != null ? company.getShortname() + "-" + getString(R.string.job_remark)
                        : remark.getCompany() + "-" + getString(R.string.job_remark);
                String desc = EmojiHelper.decodeEmoji(remark.getContent());
                // The popup is built once, with the link, title and image from the first tap.
                // Later taps reuse it.
                if (shareDialog == null) {
                    shareDialog = new SharePopup(CompanyRemarkDetailActivity.this, findViewById(R.id.tv_share), webUrl, title, desc, imgUrl);
                }
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });
    }

    private void initWriteBox() {
        writeBox = (WriteBoxView) findViewById(R.id.writebox);
        // Stays hidden until onDataReceived has the remark, because sendComment needs it.
        writeBox.setVisibility(View.GONE);
        writeBox.setOuterScrollView(findViewById(R.id.body));
        writeBox.setOnSendListener(new WriteBoxView.OnSendListener() {
            @Override
            public void onSend(String sendText) {
                // Returning here keeps replyToId and the reply labels, so the user can retry the
                // same reply.
                if (!AppUpdater.isNetworkAvailable(CompanyRemarkDetailActivity.this)) {
                    Toast.makeText(CompanyRemarkDetailActivity.this, getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                    return;
                }
                // This runs even when sendComment rejects empty or too-long text. In that case the
                // reply target is still cleared and the labels are reset.
                sendComment(sendText, replyToId);
                replyToId = "0";
                // Labels go back to plain comment mode after each send, matching replyToId being
                // reset above.
                writeBox.setSendText(getString(R.string.send));
                writeBox.setContentHint(getString(R.string.write_something));
            }
        });
    }

    private void initCommentAdapter() {
        // Gives the inner adapter the remark id and type "7", the same pair this screen uses for
        // its own requests.
        CommentAdapter innerAdapter = new CommentAdapter(this, comments, remarkId, "7");
        remarkRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentAdapter = new HeaderFooterAdapter(this, innerAdapter);
        remarkRecyclerView.setAdapter(commentAdapter);
        View headerView = createHeaderView();
        commentAdapter.addHeaderView(headerView);
    }

    /**
     * Needs remark and its user to be non-null. It keeps commentNumView, likeIcon and likeNumView
     * in fields so that likeRemark and sendComment can update the header later.
     */
    private View createHeaderView() {
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_company_remark, null);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CircleImageView icon = (CircleImageView) itemView.findViewById(R.id.icon);
        RelativeLayout staffFlag = (RelativeLayout) itemView.findViewById(R.id.layout_staff_flag);
        TextView name = (TextView) itemView.findViewById(R.id.name);
        TextView time = (TextView) itemView.findViewById(R.id.time);
        MyRatingBar star = (MyRatingBar) itemView.findViewById(R.id.rating_bar);
        TextView score = (TextView) itemView.findViewById(R.id.score);
        TextView content = (TextView) itemView.findViewById(R.id.content);
        PhotoListView photoListView = (PhotoListView) itemView.findViewById(R.id.photo_list);
        commentNumView = (TextView) itemView.findViewById(R.id.comment_num);
        LinearLayout like = (LinearLayout) itemView.findViewById(R.id.like);
        likeIcon = (IconTextView) itemView.findViewById(R.id.like_icon);
        likeNumView = (TextView) itemView.findViewById(R.id.like_num);

        User user = remark.getUserInfo();

        if (user.getType() == 2) {
            staffFlag.setVisibility(View.VISIBLE);
        }
        icon.setDefaultImageResId(R.drawable.user_default);
        icon.setErrorImageResId(R.drawable.user_default);
        ImageLoader mImageLoader = VolleyManager.getInstance().getImageLoader();
        icon.setImageUrl(user.getIconurl(), mImageLoader);
        final String uid = user.getUid();
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CompanyRemarkDetailActivity.this, ProfileActivity.class);
                intent.putExtra("uid", uid);
                startActivity(intent);
            }
        });
        name.setText(user.getNick());
        // Shows only the first 10 characters of ctime. A shorter ctime would throw
        // StringIndexOutOfBoundsException.
        time.setText(remark.getCtime().substring(0, 10));
        content.setText(EmojiHelper.showEmojiText(remark.getContent(), this, content));
        star.setStar(remark.getTotalscore());

        // Sub-scores are 1-based indexes into score_list, so a score of 1 reads scores[0]. A score
        // of 0, or one larger than the array, throws.
        String[] scores = getResources().getStringArray(R.array.score_list);
        String text = getString(R.string.job_eat) + ":" + scores[remark.getEatscore() - 1] + " " +
                getString(R.string.job_room) + ":" + scores[remark.getRoomscore() - 1] + " " +
                getString(R.string.job) + ":" + scores[remark.getJobscore() - 1] + " " +
                getString(R.string.job_pay) + ":" + scores[remark.getPayscore() - 1];
        score.setText(text);

        photoListView.setClick(true);
        photoListView.setPhotoList(remark.getPhotoList());

        likeNumView.setText(String.valueOf(remark.getLikenum()));
        // The count is hidden at zero and shown from 1 upward.
        if (remark.getLikenum() > 0) {
            likeNumView.setVisibility(View.VISIBLE);
        } else {
            likeNumView.setVisibility(View.GONE);
        }
        // An isLike of "1" means the current user has already liked the remark, which selects the
        // highlighted style.
        if (TextUtils.equals("1", remark.getIsLike())) {
            like.setBackgroundResource(R.drawable.circle_main4_tran);
            likeIcon.setText(getString(R.string.ico_collect_selected));
            likeIcon.setTextColor(ContextCompat.getColor(this, R.color.main4));
            likeNumView.setTextColor(ContextCompat.getColor(this, R.color.main4));
        } else {
            like.setBackgroundResource(R.drawable.circle_gray_tran);
            likeIcon.setText(getString(R.string.ico_collect));
            likeIcon.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
            likeNumView.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
        }
        like.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // Once the remark is liked, isLike is "1" and further taps do nothing. likeRemark
                // sets this flag itself, so even rapid taps send only one request.
                if (!TextUtils.equals("1", remark.getIsLike())) {
                    likeRemark();
                }
            }
        });

        commentNumView.setText(String.valueOf(remark.getCommentnum()));
        if (remark.getCommentnum() > 0) {
            commentNumView.setVisibility(View.VISIBLE);
        } else {
            commentNumView.setVisibility(View.GONE);
        }

        return itemView;
    }

    private void scrollToTop() {
        // A count above 1 means at least one comment below the header. Posting the scroll lets the
        // just-inserted row be laid out first, and position 1 is that newest comment.
        if (commentAdapter.getItemCount() > 1) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(1);
                }
            });
        }
    }

    @Override
    public void onDataReceived(String data) {
        // Handles a first-page load or refresh. It also shows the write box, since by this point a
        // remark is available.
        CommentListRet commentListRet = new Gson().fromJson(data, CommentListRet.class);
        writeBox.setVisibility(View.VISIBLE);
        if (remark == null) {
            remark = commentListRet.getRemarkInfo();
            company = commentListRet.getCompanyInfo();
            initCommentAdapter();
        }
        // Merges the response into the existing list by index: differing entries are replaced,
        // extra entries are appended and leftover entries are removed. Each change is reported at
        // index + 1. For example, with 5 old comments and 3 new ones, indexes 0 to 2 are compared
        // and then indexes 4 and 3 are removed (positions 5 and 4).
        List<CommentInfo> newList = commentListRet.getCommentList();
        int j;
        for (j = 0; j < newList.size(); j++) {
            CommentInfo item = newList.get(j);
            if (j < comments.size()) {
                // Entries equal under CommentInfo.equals are left in place, so their rows are not
                // rebound.
                if (!comments.get(j).equals(item)) {
                    comments.set(j, item);
                    commentAdapter.notifyItemChanged(j + 1);
                }
            } else {
                comments.add(j, item);
                commentAdapter.notifyItemInserted(j + 1);
            }
        }
        int oldSize = comments.size();
        int newSize = newList.size();
        if (oldSize > newSize) {
            // Removes from the end so that the indexes still to be removed stay valid.
            for (int i = oldSize - 1; i >= newSize; i--) {
                comments.remove(i);
                commentAdapter.notifyItemRemoved(i + 1);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        CommentListRet commentListRet = new Gson().fromJson(data, CommentListRet.class);
        // The + 1 accounts for the header. With 10 comments, the new rows start at adapter
        // position 11.
        int start = comments.size() + 1;
        int newSize;
        newSize = commentListRet.getCommentList().size();
        comments.addAll(commentListRet.getCommentList());
        commentAdapter.notifyItemRangeInserted(start, newSize);
    }

    /**
     * Updates the header optimistically, before the server answers: the count goes up by one,
     * isLike becomes "1" and the icon animates. handleLikeResult does not change these views
     * again.
     */
    private void likeRemark() {
        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("oid", remark.getRemarkid());
        params.put("otype", "7");
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/like/like.php", ""), 1, detailHandler, params);

        likeIcon.setTextColor(ContextCompat.getColor(this, R.color.main4));
        int likeNum = remark.getLikenum() + 1;
        remark.setLikenum(likeNum);
        remark.setIsLike("1");
        likeNumView.setText(String.valueOf(likeNum));
        likeNumView.setVisibility(View.VISIBLE);
        likeIcon.setText(getString(R.string.ico_collect_selected));
        likeNumView.setTextColor(ContextCompat.getColor(this, R.color.main4));
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.like);
        likeIcon.startAnimation(animation);
    }

    private void handleLikeResult(String result) {
        // The literal "error" response is ignored with no message. A success broadcasts "LIKE" so
        // other screens can update, and any other ret shows the has_liked toast.
        if (TextUtils.equals("error", result)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            int ret = json.getInt("ret");
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("LIKE");
                intent.putExtra("oid", remark.getRemarkid());
                intent.putExtra("otype", "7");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                manager.sendBroadcast(intent);
            } else {
                Toast.makeText(this, getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A uid that parses to a value above 0 switches the write box to reply mode and names the
     * target. Zero or a negative value restores plain comment mode. A non-numeric uid throws
     * NumberFormatException. The soft keyboard is opened in both cases.
     */
    public void setReplyTarget(String replyToUid, String replyToNick) {
        replyToId = replyToUid;
        if (Integer.parseInt(replyToUid) > 0) {
            String replyStr = getString(R.string.reply);
            writeBox.setSendText(replyStr);
            writeBox.setContentHint(replyStr + replyToNick);
        } else {
            String comment = getString(R.string.comment);
            String hintStr = getString(R.string.write_something);
            writeBox.setSendText(comment);
            writeBox.setContentHint(hintStr);
        }
        writeBox.showSoftInput();
    }

    private void sendComment(String content, String replyToUid) {
        // Empty text, or text over 300 characters, shows a toast and sends nothing.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, getString(R.string.remark_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.length() > 300) {
            Toast.makeText(this, getString(R.string.remark_too_long), Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("oid", remark.getRemarkid());
        params.put("otype", "7");
        params.put("content", content);
        params.put("touid", replyToUid);
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/comment/comment.php", ""), 3, detailHandler, params);

        // The comment count goes up as soon as the request is sent, before the result is known.
        int commentNum = remark.getCommentnum() + 1;
        remark.setCommentnum(commentNum);
        commentNumView.setText(String.valueOf(commentNum));
        commentNumView.setVisibility(View.VISIBLE);
        replyToId = "0";
    }

    /**
     * On ret 1, the returned comment is placed first, at adapter position 1. offset grows by one
     * to match, the list scrolls to it and a "COMMENT" broadcast goes out. Any other ret changes
     * nothing here. An "error" or unparsable response fails in the JSON parse and is only logged.
     */
    private void handleCommentResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int ret = json.getInt("ret");
            if (ret == 1) {
                Toast.makeText(this, getString(R.string.remark_success), Toast.LENGTH_SHORT).show();

                String commentInfo = json.getString("commentInfo");
                CommentInfo newComment = new Gson().fromJson(commentInfo, CommentInfo.class);
                comments.add(0, newComment);
                commentAdapter.notifyItemInserted(1);
                offset++;

                scrollToTop();

                Intent intent = new Intent();
                intent.setAction("COMMENT");
                intent.putExtra("oid", remark.getRemarkid());
                intent.putExtra("otype", "7");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                manager.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
