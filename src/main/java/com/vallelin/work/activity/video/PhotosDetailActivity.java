/*
 * Shows one photo post. It loads the post from the server and fills a header row holding the
 * author, a photo pager, the text, topic and company links and the likes. The header sits above a
 * paged comment list, and the user can like, follow, share and delete the post. Each network call
 * goes through RequestManager with a request code from 0 to 5 and the WeakActivityHandler, which
 * passes each reply to the matching handler method. videoPost is the shared state: it stays null
 * until handleVideoInfo parses a successful reply, and a post that carries a video id is handed
 * over to VideoDetailActivity instead. A local broadcast receiver keeps comments, login and follow
 * state in step with other screens, and the activity sends its own like, follow and delete
 * broadcasts.
 */
package com.vallelin.work.activity.video;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.activity.comment.CommentAdapter;
import com.vallelin.work.activity.general.LikeListActivity;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.activity.video.topic.TopicDetailActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.WrapLinearLayout;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.custom.viewpager.Mu5ViewPager;
import com.vallelin.work.custom.viewpager.PhotoPagerListener;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.model.CommentListRet;
import com.vallelin.work.model.Photo;
import com.vallelin.work.model.User;
import com.vallelin.work.model.VideoPost;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.StatusBarUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Comment paging comes from BaseListActivity (bindViews, setUrl, setParams, reload, refresh and
 * the inherited offset, total and recyclerView); the overrides below merge the comment JSON into
 * the local list, and PhotoPagerListener lets the pager call back here to load each photo.
 */
public class PhotosDetailActivity extends BaseListActivity implements PhotoPagerListener {
    /**
     * Post id taken from the "vpostid" intent extra; it is used for the info request, the comment
     * list parameters and the comment adapter.
     */
    private String vpostId;
    private VideoPost videoPost;
    private SharePopup shareDialog;
    private MyRecyclerView commentRecycler;
    private WriteBoxView writeBox;
    /**
     * Mirrors the server's isFollow flag; follow and unfollow results and USER_FOLLOW /
     * USER_UNFOLLOW broadcasts change it, and the follow button uses it to choose between
     * following at once and asking to unfollow.
     */
    private boolean following = false;
    /**
     * Holds the activity only weakly, so replies that arrive after the activity has been collected
     * are dropped instead of keeping it alive.
     */
    private WeakActivityHandler handler = new WeakActivityHandler(this);

    private ImageLoader imageLoader;
    private CircleImageView avatarView;
    private TextView nickView;
    private TextView timeView;
    private TextView followButton;

    private HeaderFooterAdapter commentAdapter;
    /**
     * Backing list shared with CommentAdapter; list index i is adapter position i + 1, because the
     * header view takes adapter position 0.
     */
    private List<CommentInfo> comments = new ArrayList<>();

    /**
     * Set by loadPhotoImage when photo 0 finishes loading and passed to SharePopup when the popup
     * is first built; it is still null if share is tapped before that photo loads.
     */
    private Bitmap firstPhotoBitmap;

    private View headerView;
    private Mu5ViewPager photoPager;
    private WrapLinearLayout extraLayout;
    private TextView topicText;
    private LinearLayout topicLayout;
    private TextView companyText;
    private LinearLayout companyLayout;
    private TextView likeIcon;
    private TextView likeCountText;
    private LinearLayout likeUserLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        vpostId = getIntent().getStringExtra("vpostid");
        imageLoader = RequestManager2.getInstance().getImageLoader();
        StatusBarUtil.setTranslucent(this, true);
        StatusBarUtil.setTransparent(this);
        StatusBarUtil.setLightMode(this, true);
        avatarView = (CircleImageView) findViewById(R.id.icon);
        nickView = (TextView) findViewById(R.id.nick);
        timeView = (TextView) findViewById(R.id.time);
        followButton = (TextView) findViewById(R.id.follow);
        // Kept invisible until refreshFollowButton runs after the post loads, because only then is
        // it known whether the post belongs to the current user.
        followButton.setVisibility(View.INVISIBLE);
        followButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // videoPost is null until the info request succeeds, so taps made before that do
                // nothing.
                if (videoPost == null) {
                    return;
                }
                // Following goes straight to the request, while unfollowing first asks for
                // confirmation.
                if (!following) {
                    followUser();
                } else {
                    confirmUnfollow();
                }
            }
        });
        IconTextView shareTextView = (IconTextView) findViewById(R.id.tv_share);
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoPost == null) {
                    return;
                }
                // The popup is built once and then reused, so the text and image chosen below
                // reflect the post as it was on the first tap.
                if (shareDialog != null) {
                    shareDialog.show();
                    return;
                }

                // Image priority: vphotourl when vphotoid > 0, else url2 of the first photo, else
                // the app logo from the static host.
                String imageUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";
                if (videoPost.getVphotoid() > 0) {
                    imageUrl = videoPost.getVphotourl();
                } else if (videoPost.getPhotoList().size() > 0) {
                    imageUrl = videoPost.getPhotoList().get(0).getUrl2();
                }
                String webUrl = ApiUrls.webHost();
                String content = videoPost.getContent();
                // Share title: empty content falls back to the author's nick joined to the
                // short_video string; longer content is cut to its first 20 chars, so 25 chars
                // become 20. The full content is still passed as the next argument.
                if (TextUtils.isEmpty(content)) {
                    content = videoPost.getUserInfo().getNick() + "的" + getString(R.string.short_video);
                } else if (content.length() > 20) {
                    content = content.substring(0, 20);
                }

                // Path string carrying this post's id, given to SharePopup as its last argument.
                String miniPath = "/pages/video/detail/detail?vpostid=" + videoPost.getVpostid();
                shareDialog = new SharePopup(PhotosDetailActivity.this, findViewById(R.id.tv_share), webUrl, content, videoPost.getContent(), imageUrl, firstPhotoBitmap, miniPath);

                // Only the post's author gets the extra option, configured with
                // setActionOptions(false, true, false); choosing it opens the delete confirmation.
                if (TextUtils.equals(userPrefs.getUid(), videoPost.getUid())) {
                    shareDialog.setActionOptions(false, true, false);
                    shareDialog.setOnOptionClickListener(new SharePopup.OnOptionClickListener() {
                        @Override
                        public void onOptionClick() {
                            confirmDelete(videoPost.getVpostid());
                        }
                    });
                }
                shareDialog.show();
            }
        });
        writeBox = (WriteBoxView) findViewById(R.id.writebox);
        // The write box and comment list stay hidden until handleVideoInfo succeeds, and both are
        // shown there together.
        writeBox.setVisibility(View.GONE);
        writeBox.setOuterScrollView(findViewById(R.id.layout_recycler));

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        commentRecycler = (MyRecyclerView) findViewById(R.id.recycler_list);
        commentRecycler.setVisibility(View.GONE);
        commentRecycler.setLayoutManager(new LinearLayoutManager(this));
        // CommentAdapter shares the comments list and the write box; HeaderFooterAdapter wraps it,
        // so the header view can sit at position 0 above the comments.
        CommentAdapter adapter = new CommentAdapter(this, comments, vpostId, "8", writeBox);
        commentAdapter = new HeaderFooterAdapter(this, adapter);
        commentRecycler.setAdapter(commentAdapter);
        super.bindViews(swipeRefreshLayout, commentRecycler);
        super.setUrl("/comment/detail_comment.php");
        // Pull to refresh is off; the params tie the comment list to this post id with otype "8",
        // the same otype passed to the adapter and the like requests.
        super.setRefreshEnabled(false);
        super.setParams("oid=" + vpostId + "&otype=8");

        // Must run after commentAdapter exists, because it adds the header to that adapter.
        initHeaderView();

        // The post info and the first comment page are requested together and complete
        // independently of each other.
        loadVideoInfo();
        reload();
        IntentFilter filter = new IntentFilter();
        filter.addAction("COMMENT");
        filter.addAction("COMMENT_DELETE");
        filter.addAction("LOGIN");
        filter.addAction("USER_FOLLOW");
        filter.addAction("USER_UNFOLLOW");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup is dismissed and its bitmaps recycled before the reference is dropped.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    /**
     * Shows the loading state; the reply comes back with request code 0 and reaches
     * handleVideoInfo. It is also run again after a LOGIN broadcast.
     */
    private void loadVideoInfo() {
        showLoading();
        String url = ApiUrls.buildApiUrl("/video/info.php", "vpostid=" + vpostId);
        RequestManager.getInstance().get(url, 0, handler);
    }

    /**
     * Handles ret 1 by parsing vpostInfo and either redirecting or binding. Any other ret shows
     * the deleted state when reason is "deleted" and the fail state otherwise. A parse exception
     * also shows the fail state.
     */
    private void handleVideoInfo(String result) {
        hideLoading();
        try {
            JSONObject resultObj = new JSONObject(result);
            int ret = resultObj.optInt("ret");
            if (ret == 1) {
                Gson gson = new Gson();
                videoPost = gson.fromJson(resultObj.optString("vpostInfo"), VideoPost.class);
                // A post with a positive video id belongs on the video screen, so the same id is
                // forwarded there and this activity finishes, leaving it out of the back stack.
                if (videoPost.getVideoid() > 0) {
                    Intent intent = new Intent(this, VideoDetailActivity.class);
                    intent.putExtra("vpostid", vpostId);
                    startActivity(intent);
                    finish();
                    return;
                }
                // Binding comes first so that videoPost is set before refreshFollowButton checks
                // whether the post is the user's own.
                bindVideoData();
                following = resultObj.optBoolean("isFollow", false);
                refreshFollowButton();
                commentRecycler.setVisibility(View.VISIBLE);
                writeBox.setVisibility(View.VISIBLE);
            } else {
                String reason = resultObj.optString("reason");
                if ("deleted".equals(reason)) {
                    showDelete();
                } else {
                    showFail();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showFail();
        }
    }

    /**
     * Styles the button for the current following value; on the user's own post the button is
     * removed (GONE) whatever the value.
     */
    private void refreshFollowButton() {
        if (following) {
            followButton.setText(getString(R.string.followed));
            followButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            followButton.setBackgroundResource(R.drawable.button_unable_circle);
        } else {
            followButton.setText(getString(R.string.unfollow));
            followButton.setTextColor(ContextCompat.getColor(this, R.color.main2));
            followButton.setBackgroundResource(R.drawable.shape_main_circle);
        }
        if (videoPost != null && TextUtils.equals(videoPost.getUid(), userPrefs.getUid())) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The header is inflated with no parent, so its layout params (full width, wrapped height,
     * 10dp bottom margin) are set by hand.
     */
    @SuppressLint("InflateParams")
    private void initHeaderView() {
        headerView = LayoutInflater.from(this).inflate(R.layout.head_vphoto_detail, null, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = DensityUtil.dp2px(this, 10.0F);
        headerView.setLayoutParams(layoutParams);
        photoPager = (Mu5ViewPager) headerView.findViewById(R.id.viewpager);
        extraLayout = (WrapLinearLayout) headerView.findViewById(R.id.layout_extra);
        topicText = (TextView) headerView.findViewById(R.id.topic);
        topicLayout = (LinearLayout) headerView.findViewById(R.id.layout_topic);
        topicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the topic only when a topic name is present, passing topicid as a string.
                if (videoPost == null || TextUtils.isEmpty(videoPost.getTopicname())) {
                    return;
                }
                Intent intent = new Intent(PhotosDetailActivity.this, TopicDetailActivity.class);
                intent.putExtra("topicid", String.valueOf(videoPost.getTopicid()));
                startActivity(intent);
            }
        });
        companyLayout = (LinearLayout) headerView.findViewById(R.id.layout_company);
        companyText = (TextView) headerView.findViewById(R.id.company);
        companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The company row opens the job screen only when the post has a job id, and also
                // passes the company id and name.
                if (videoPost == null || TextUtils.isEmpty(videoPost.getJobid())) {
                    return;
                }
                Intent intent = new Intent(PhotosDetailActivity.this, JobDetailActivity.class);
                intent.putExtra("jobid", videoPost.getJobid());
                intent.putExtra("companyid", String.valueOf(videoPost.getCompanyid()));
                intent.putExtra("companyname", videoPost.getCompanyname());
                startActivity(intent);
            }
        });
        LinearLayout likeLayout = (LinearLayout) headerView.findViewById(R.id.layout_like);
        likeLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // Toggles from the like state the post currently holds; likeVideo and unlikeVideo
                // flip that state at once.
                if (videoPost.isLike()) {
                    unlikeVideo();
                } else {
                    likeVideo();
                }
            }
        });
        likeIcon = (TextView) headerView.findViewById(R.id.like_icon);
        likeCountText = (TextView) headerView.findViewById(R.id.like_num);
        likeUserLayout = (LinearLayout) headerView.findViewById(R.id.like_list);

        LinearLayout contentLayout = (LinearLayout) headerView.findViewById(R.id.like_container);
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full list of likers for this post, with the same otype used everywhere
                // in this screen.
                Intent intent = new Intent(PhotosDetailActivity.this, LikeListActivity.class);
                intent.putExtra("oid", videoPost.getVpostid());
                intent.putExtra("otype", "8");
                startActivity(intent);
            }
        });
        // Added once here; bindVideoData fills the same views later and again on each reload.
        commentAdapter.addHeaderView(headerView);
    }

    private void bindVideoData() {
        User userInfo = videoPost.getUserInfo();
        avatarView.setDefaultImageResId(R.drawable.user_default);
        avatarView.setErrorImageResId(R.drawable.user_default);
        avatarView.setImageUrl(userInfo.getIconurl(), imageLoader);
        nickView.setText(userInfo.getNick());
        timeView.setText(videoPost.getCtime());

        List<String> urls = new ArrayList<>();
        // The pager shows each photo's url, while sharing uses url2 of the first photo.
        for (Photo photo : videoPost.getPhotoList()) {
            urls.add(photo.getUrl());
        }
        photoPager.setPhotoUrls(urls, this);
        // Sizes the pager once the URLs are set, using the post's ratio.
        updatePagerSize();

        TextView contentView = (TextView) headerView.findViewById(R.id.content);
        contentView.setText(EmojiHelper.showEmojiText(videoPost.getContent(), this, contentView));
        // The text view is hidden when the post has no content, so no empty line is left.
        if (!TextUtils.isEmpty(videoPost.getContent())) {
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }

        likeCountText.setText(String.valueOf(videoPost.getLikenum()));
        // Same colours and icons as likeVideo and unlikeVideo use: main4 when liked, gray_999
        // otherwise.
        if (videoPost.isLike()) {
            likeIcon.setText(getString(R.string.ico_collect_selected));
            likeIcon.setTextColor(ContextCompat.getColor(this, R.color.main4));
            likeCountText.setTextColor(ContextCompat.getColor(this, R.color.main4));
        } else {
            likeIcon.setText(getString(R.string.ico_collect));
            likeIcon.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
            likeCountText.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
        }

        // The extra row is hidden only when both the topic and the company are empty; either one
        // alone keeps it visible.
        if (TextUtils.isEmpty(videoPost.getTopicname()) && TextUtils.isEmpty(videoPost.getCompanyname())) {
            extraLayout.setVisibility(View.GONE);
        } else {
            extraLayout.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(videoPost.getTopicname())) {
            topicLayout.setVisibility(View.VISIBLE);
            topicText.setText(videoPost.getTopicname());
        } else {
            topicLayout.setVisibility(View.GONE);
            topicText.setText("");
        }
        if (!TextUtils.isEmpty(videoPost.getCompanyname())) {
            companyLayout.setVisibility(View.VISIBLE);
            companyText.setText(videoPost.getCompanyname());
        } else {
            companyLayout.setVisibility(View.GONE);
            companyText.setText("");
        }
        // Old avatars are cleared first so that rebinding, for example after a LOGIN reload, does
        // not add duplicates.
        likeUserLayout.removeAllViews();
        addLikeAvatars();
    }

    /**
     * Height is screen width divided by the post ratio, and a ratio of zero or below counts as 1,
     * giving a square. For example, width 1080 with ratio 0.75 gives 1440, and ratio 1.5 gives
     * 720.
     */
    public void updatePagerSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        float ratio = 1.0f;
        if (videoPost.getRatio() > 0.0f) {
            ratio = videoPost.getRatio();
        }
        // The int cast truncates, so 1080 / 0.7f = 1542.857 becomes 1542.
        int height = (int) (width / ratio);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        photoPager.setLayoutParams(params);
    }

    @SuppressLint("InflateParams")
    private void addLikeAvatars() {
        int max = Math.min(videoPost.getLikeUserList().size(), 8);
        for (int j = 0; j < max; j++) {
            final View item = LayoutInflater.from(this).inflate(R.layout.item_icon2, null);
            CircleImageView iconView = (CircleImageView) item.findViewById(R.id.icon);
            iconView.setDefaultImageResId(R.drawable.user_default);
            iconView.setErrorImageResId(R.drawable.user_default);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            iconView.setImageUrl(videoPost.getLikeUserList().get(j).getIconurl(), imageLoader);
            // The avatar view is tagged with the liker's uid.
            item.setTag(videoPost.getLikeUserList().get(j).getUid());
            final RelativeLayout staffLayout = (RelativeLayout) item.findViewById(R.id.layout_staff_flag);
            // Likers whose type is 2 also get layout_staff_flag shown on their avatar.
            if (videoPost.getLikeUserList().get(j).getType() == 2) {
                staffLayout.setVisibility(View.VISIBLE);
            }

            // Copied into a final local so each avatar's click opens the profile of its own liker.
            final String uid = videoPost.getLikeUserList().get(j).getUid();
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PhotosDetailActivity.this, ProfileActivity.class);
                    intent.putExtra("uid", uid);
                    startActivity(intent);
                }
            });
            likeUserLayout.addView(item);
        }
    }

    /**
     * Posted to the main looper so the scroll runs after the pending insert has been handled;
     * position 1 is the first comment, because the header takes position 0.
     */
    private void scrollToFirstComment() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(1);
            }
        });
    }

    /**
     * Merges a fresh first page into comments in place. Positions whose CommentInfo is not equal
     * are replaced, new positions are appended, and extra old entries are removed from the end,
     * which keeps lower indices valid. For example, with 5 old and 3 new entries, indices 0–2 are
     * compared, then index 4 and index 3 are removed (adapter positions 5 and 4).
     */
    @Override
    public void onDataReceived(String result) {
        Gson gson = new Gson();
        CommentListRet commentListRet = gson.fromJson(result, CommentListRet.class);
        List<CommentInfo> commentInfoList = commentListRet.getCommentList();
        for (int i = 0; i < commentInfoList.size(); i++) {
            CommentInfo newCommentInfo = commentInfoList.get(i);
            if (i < comments.size()) {
                CommentInfo oldCommentInfo = comments.get(i);
                if (!oldCommentInfo.equals(newCommentInfo)) {
                    comments.set(i, newCommentInfo);
                    // Adapter positions are offset by one for the header.
                    commentAdapter.notifyItemChanged(i + 1);
                }
            } else {
                comments.add(i, newCommentInfo);
                commentAdapter.notifyItemInserted(i + 1);
            }
        }
        int oldSize = comments.size();
        int newSize = commentInfoList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                comments.remove(i);
                commentAdapter.notifyItemRemoved(i + 1);
            }
        }
        // The base class runs only after the local list and the adapter agree.
        super.onDataReceived(result);
        // The write box is shown only when the comment list is already visible, which means the
        // post info has loaded.
        if (commentRecycler.getVisibility() == View.VISIBLE) {
            writeBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMoreDataReceived(String result) {
        Gson gson = new Gson();
        CommentListRet commentListRet = gson.fromJson(result, CommentListRet.class);
        // Gson returns null for an empty reply, and then nothing is appended.
        if (commentListRet == null) {
            return;
        }
        // The start position is taken before addAll and shifted by one for the header, so 10
        // existing comments plus 5 more notify the range that starts at 11 and has 5 items.
        int start = comments.size() + 1;
        int add = commentListRet.getCommentList().size();
        comments.addAll(commentListRet.getCommentList());
        commentAdapter.notifyItemRangeInserted(start, add);
    }

    /**
     * Updates the UI at once without waiting for the server. It sends request code 1, broadcasts
     * LIKE to other screens, raises the count, switches the icon and plays the animation. The
     * reply never undoes this; onLikeResult only shows a toast.
     */
    private void likeVideo() {
        String url = ApiUrls.buildApiUrl("/like/like.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", videoPost.getVpostid());
        params.put("otype", "8");
        RequestManager.getInstance().postForm(url, 1, handler, params);
        Intent intent = new Intent();
        intent.setAction("LIKE");
        intent.putExtra("oid", videoPost.getVpostid());
        intent.putExtra("otype", "8");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        likeIcon.setTextColor(ContextCompat.getColor(this, R.color.main4));
        int likeNum = videoPost.getLikenum();
        videoPost.setLikenum(++likeNum);
        videoPost.setLike(true);
        likeCountText.setText(String.valueOf(videoPost.getLikenum()));
        likeCountText.setTextColor(ContextCompat.getColor(this, R.color.main4));
        likeIcon.setText(getString(R.string.ico_collect_selected));
        likeIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.like));
        // show the new like user immediately
        User user = new User();
        user.setUid(userPrefs.getUid());
        user.setIconurl(userPrefs.getIconurl());
        // Placed at index 0 so the current user is among the first 8 avatars that addLikeAvatars
        // shows.
        videoPost.getLikeUserList().add(0, user);
        likeUserLayout.removeAllViews();
        addLikeAvatars();
    }

    /**
     * Shows has_liked only when ret is 0; other values pass silently, and parse errors are only
     * logged.
     */
    private void onLikeResult(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            int ret = resultObj.getInt("ret");
            if (ret == 0) {
                Toast.makeText(this, getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of likeVideo with request code 2 and an UNLIKE broadcast.
     */
    private void unlikeVideo() {
        String url = ApiUrls.buildApiUrl("/like/unlike.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", videoPost.getVpostid());
        params.put("otype", "8");
        RequestManager.getInstance().postForm(url, 2, handler, params);
        Intent intent = new Intent();
        intent.setAction("UNLIKE");
        intent.putExtra("oid", videoPost.getVpostid());
        intent.putExtra("otype", "8");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        likeIcon.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
        int likeNum = videoPost.getLikenum();
        // The count is floored at 0, so an unlike at 0 still shows 0.
        likeNum = Math.max(likeNum - 1, 0);
        videoPost.setLikenum(likeNum);
        videoPost.setLike(false);
        likeCountText.setText(String.valueOf(likeNum));
        likeCountText.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
        likeIcon.setText(getString(R.string.ico_collect));
        likeIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.like));
        // remove the current user from the like list immediately
        for (User user : videoPost.getLikeUserList()) {
            if (TextUtils.equals(userPrefs.getUid(), user.getUid())) {
                videoPost.getLikeUserList().remove(user);
                break;
            }
        }
        likeUserLayout.removeAllViews();
        addLikeAvatars();
    }

    /**
     * Shows has_unliked only when ret is 0; otherwise it stays silent or only logs the error.
     */
    private void onUnlikeResult(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            int ret = resultObj.getInt("ret");
            if (ret == 0) {
                Toast.makeText(this, getString(R.string.has_unliked), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void followUser() {
        // The button is disabled until onFollowResult runs, so repeated taps cannot send
        // overlapping follow requests.
        followButton.setClickable(false);
        followButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("fuid", videoPost.getUid());
        String apiUrl = ApiUrls.buildApiUrl("/follow/follow.php", "");
        // Request code 3 routes the reply to onFollowResult.
        RequestManager.getInstance().postForm(apiUrl, 3, handler, params);
    }

    private void onFollowResult(String result) {
        // The button is enabled again before any early return, so a failed request does not leave
        // it stuck.
        followButton.setClickable(true);
        followButton.setEnabled(true);
        // A reply equal to "error" is ignored, leaving the follow state as it was.
        if (TextUtils.equals(result, "error")) {
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(result);
            int ret = resultObj.getInt("ret");
            // On ret 1 the button takes the followed style directly and USER_FOLLOW is broadcast;
            // this activity's own receiver also gets it and sets following to true again.
            if (ret == 1) {
                following = true;
                followButton.setText(getString(R.string.followed));
                followButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                followButton.setBackgroundResource(R.drawable.button_unable_circle);
                // notify other activities
                Intent intent = new Intent();
                intent.setAction("USER_FOLLOW");
                intent.putExtra("uid", videoPost.getUid());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                // Any other ret shows the server's msg, if there is one.
                String msg = resultObj.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unfollowing only starts after the user confirms in the dialog.
     */
    private void confirmUnfollow() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.confirm_unfollow));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                unfollowUser();
            }
        });
        confirmDialog.show();
    }

    private void unfollowUser() {
        followButton.setClickable(false);
        followButton.setEnabled(false);
        Map<String, String> params = new HashMap<>();
        params.put("fuid", videoPost.getUid());
        String apiUrl = ApiUrls.buildApiUrl("/follow/cancel.php", "");
        // Request code 4 routes the reply to onUnfollowResult.
        RequestManager.getInstance().postForm(apiUrl, 4, handler, params);
    }

    /**
     * Mirror of onFollowResult: on ret 1 it resets the button to the unfollowed style and
     * broadcasts USER_UNFOLLOW.
     */
    private void onUnfollowResult(String result) {
        followButton.setClickable(true);
        followButton.setEnabled(true);
        if (TextUtils.equals(result, "error")) {
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(result);
            int ret = resultObj.getInt("ret");
            if (ret == 1) {
                following = false;
                followButton.setText(getString(R.string.unfollow));
                followButton.setTextColor(ContextCompat.getColor(this, R.color.main2));
                followButton.setBackgroundResource(R.drawable.shape_main_circle);
                // notify other activities
                Intent intent = new Intent();
                intent.setAction("USER_UNFOLLOW");
                intent.putExtra("uid", videoPost.getUid());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                String msg = resultObj.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter is final so the dialog's listener can use it.
     */
    private void confirmDelete(final String vpostId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.confirm_delete));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deleteVideo(vpostId);
            }
        });
        confirmDialog.show();
    }

    private void deleteVideo(String vpostId) {
        Map<String, String> params = new HashMap<>();
        params.put("vpostid", vpostId);
        String url = ApiUrls.buildApiUrl("/video/delete.php", "");
        // Request code 5 routes the reply to onDeleteResult.
        RequestManager.getInstance().postForm(url, 5, handler, params);
    }

    /**
     * On ret 1 it broadcasts VIDEO_DELETE with the post id and closes the screen; any other ret
     * leaves the screen open with no message.
     */
    public void onDeleteResult(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            int ret = resultObj.getInt("ret");
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("VIDEO_DELETE");
                intent.putExtra("vpostid", videoPost.getVpostid());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads all three extras up front; each action uses only the ones it needs.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");
            String uid = intent.getStringExtra("uid");
            switch (intent.getAction()) {
                case "COMMENT":
                    CommentInfo newCommentInfo = (CommentInfo) intent.getSerializableExtra("commentInfo");
                    // A new comment on this post is put at list index 0, which is adapter position
                    // 1; the inherited offset moves by one to match the longer list, and total
                    // moves only when it is already positive.
                    if (videoPost != null && TextUtils.equals(oid, videoPost.getVpostid()) && TextUtils.equals(otype, "8")) {
                        comments.add(0, newCommentInfo);
                        commentAdapter.notifyItemInserted(1);
                        offset += 1;
                        if (total > 0) {
                            total += 1;
                        }
                    }
                    // Scrolls to the first comment on every COMMENT broadcast.
                    scrollToFirstComment();
                    break;
                case "COMMENT_DELETE":
                    if (videoPost != null && TextUtils.equals(oid, videoPost.getVpostid()) && TextUtils.equals(otype, "8")) {
                        String cid = intent.getStringExtra("cid");
                        for (int i = 0; i < comments.size(); i++) {
                            // Matches the cid extra against each comment's thread cid and removes
                            // only the first match, moving offset and a positive total back by
                            // one.
                            if (TextUtils.equals(cid, comments.get(i).getThread_cid())) {
                                comments.remove(i);
                                commentAdapter.notifyItemRemoved(i + 1);
                                offset -= 1;
                                if (total > 0) {
                                    total -= 1;
                                }
                                break;
                            }
                        }
                    }
                    break;
                // After login, the post info is reloaded, which brings the follow and like state
                // for the new user, and the comment list is refreshed.
                case "LOGIN":
                    loadVideoInfo();
                    refresh();
                    break;
                case "USER_FOLLOW":
                    // Follow changes made on any screen apply only when they are for this post's
                    // author.
                    if (videoPost != null && TextUtils.equals(uid, videoPost.getUid())) {
                        following = true;
                        refreshFollowButton();
                    }
                    break;
                case "USER_UNFOLLOW":
                    if (videoPost != null && TextUtils.equals(uid, videoPost.getUid())) {
                        following = false;
                        refreshFollowButton();
                    }
                    break;
            }
        }
    };

    @Override
    public void onPhotoSelected(int selectedPosition) {

    }

    @Override
    public void loadPhotoImage(final ImageView imageView, String url, final int index) {
        Glide.with(getApplicationContext()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (index == 0) {
                    firstPhotoBitmap = resource;
                }
                photoPager.showPhoto(resource, index, imageView, 0.75f);
            }
        });
    }


    /**
     * Maps request codes to handlers: 0 is post info, 1 like, 2 unlike, 3 follow, 4 unfollow and 5
     * delete. Other codes are ignored, and msg.obj is cast to a String reply.
     */
    private static class WeakActivityHandler extends Handler {
        private final WeakReference<PhotosDetailActivity> activityRef;

        public WeakActivityHandler(PhotosDetailActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity has already been collected, so the reply is dropped.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activityRef.get().handleVideoInfo((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().onLikeResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().onUnlikeResult((String) msg.obj);
                    break;
                case 3:
                    activityRef.get().onFollowResult((String) msg.obj);
                    break;
                case 4:
                    activityRef.get().onUnfollowResult((String) msg.obj);
                    break;
                case 5:
                    activityRef.get().onDeleteResult((String) msg.obj);
                    break;
            }
        }
    }
}
