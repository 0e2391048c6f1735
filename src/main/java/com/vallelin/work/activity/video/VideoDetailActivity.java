/*
 * Shows one video post by the id passed in the intent: it requests the post details, binds them
 * into a header view that holds an inline player, and lists the post's comments below it through
 * the paged list logic inherited from BaseListActivity. Each network request passes a message code
 * and the shared handler, whose messages route each response to its matching method, while code
 * 919 drives a self-rescheduling progress-bar tick. videoPost stays null until the detail response
 * arrives, so most click handlers return early before that. Like and follow changes update the
 * screen at once and are broadcast locally, and a registered receiver keeps comments and follow
 * state in step with other screens.
 */
package com.vallelin.work.activity.video;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.activity.comment.CommentAdapter;
import com.vallelin.work.activity.general.LikeListActivity;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.activity.video.topic.TopicDetailActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.WrapLinearLayout;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.custom.video.IjkVideoView;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.model.CommentListRet;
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

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements OnPreparedListener so the inline player reports back to onPrepared once the video is
 * ready to play.
 */
public class VideoDetailActivity extends BaseListActivity implements IMediaPlayer.OnPreparedListener {

    /**
     * Parsed from the detail response; null until handleVideoInfo succeeds, and replaced whenever
     * the details are reloaded, such as after a login broadcast.
     */
    private VideoPost videoPost;
    private CircleImageView authorIcon;
    private RelativeLayout staffFlagLayout;
    private TextView nickText;
    private TextView timeText;
    private TextView followButton;
    /**
     * Follow state of the viewer toward the post's author, set from the "isFollow" field of the
     * detail response and from follow broadcasts; refreshFollowButton renders it.
     */
    private boolean isFollowed = false;

    private ProgressBar progressBar;

    /**
     * Assigned in initHeadView rather than with the direct lookups in onCreate, because the player
     * lives in the inflated header view, not in the activity layout.
     */
    private IjkVideoView player;
    private TextView likeIcon;
    private TextView likeCount;
    private LinearLayout likeListLayout;

    private RelativeLayout videoLayout;
    private ImageView audioButton;
    private MyNetworkImageView previewImage;
    private WrapLinearLayout extraLayout;

    private LinearLayout topicLayout;
    private TextView topicText;

    private LinearLayout companyLayout;
    private TextView companyText;

    /**
     * Inflated once in initHeadView and added as the adapter's header, so it sits at adapter
     * position 0 and every comment index maps to adapter position index + 1.
     */
    private View headView;
    /**
     * Built lazily on the first share tap and reused afterwards; onDestroy dismisses it and
     * recycles its bitmaps.
     */
    private SharePopup shareDialog;

    /**
     * Comment rows backing CommentAdapter; every change made to this list here is paired with a
     * notify call on commentAdapter at the index shifted by one for the header.
     */
    private List<CommentInfo> comments = new ArrayList<>();
    private HeaderFooterAdapter commentAdapter;
    private WriteBoxView writeBox;
    private MyRecyclerView commentRecycler;
    /**
     * Post id from the "vpostid" intent extra; used for the detail request and the comment list
     * parameters, while later id comparisons use videoPost.getVpostid().
     */
    private String vpostId;
    private ImageLoader imageLoader;

    /**
     * Order matters here: commentAdapter must exist before initHeadView adds the header to it, and
     * the header views must exist before the detail response reaches bindVideoInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        vpostId = getIntent().getStringExtra("vpostid");
        imageLoader = RequestManager2.getInstance().getImageLoader();

        StatusBarUtil.setTranslucent(this, true);
        StatusBarUtil.fitStatusBar(this);
        StatusBarUtil.setLightMode(this, true);

        // The native player libraries are loaded before the IjkVideoView plays anything; the
        // profiling begun here is ended in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        authorIcon = (CircleImageView) findViewById(R.id.icon);
        staffFlagLayout = (RelativeLayout) findViewById(R.id.layout_staff_flag);
        nickText = (TextView) findViewById(R.id.nick);
        timeText = (TextView) findViewById(R.id.time);
        // Opens the author's profile; ignored until the details are loaded, since the uid comes
        // from videoPost.
        authorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPost == null) {
                    return;
                }
                Intent intent = new Intent(VideoDetailActivity.this, com.vallelin.work.activity.user.profile.ProfileActivity.class);
                intent.putExtra("uid", videoPost.getUserInfo().getUid());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        followButton = (TextView) findViewById(R.id.follow);
        // Hidden until refreshFollowButton runs with loaded details, which also keeps it out of
        // view on the viewer's own post.
        followButton.setVisibility(View.INVISIBLE);
        // The same button follows directly or, when already following, asks for confirmation
        // before unfollowing.
        followButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View view) {
                if (videoPost == null) {
                    return;
                }
                if (!isFollowed) {
                    follow();
                } else {
                    confirmUnfollow();
                }
            }
        });

        IconTextView shareButton = (IconTextView) findViewById(R.id.tv_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoPost == null) {
                    return;
                }
                // The popup is built only once; later taps show the cached instance, so its title
                // and images reflect the post as it was at the first tap.
                if (shareDialog != null) {
                    shareDialog.show();
                    return;
                }

                // Share image fallback order: the video cover when vphotoid is positive, else the
                // first photo's url2, else the app logo on the static host.
                String imageUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";
                if (videoPost.getVphotoid() > 0) {
                    imageUrl = videoPost.getVphotourl();
                } else if (videoPost.getPhotoList().size() > 0) {
                    imageUrl = videoPost.getPhotoList().get(0).getUrl2();
                }
                String targetUrl = ApiUrls.webHost();
                Bitmap previewImg = null;
                // Uses the currently displayed preview bitmap, if any, as the local share
                // thumbnail; the cast expects the preview to hold a BitmapDrawable.
                if (previewImage.getDrawable() != null) {
                    previewImg = ((BitmapDrawable)previewImage.getDrawable()).getBitmap();
                }
                String title;
                String content = videoPost.getContent();
                // With no text, the title is the author's nickname plus the short-video label;
                // otherwise it is the text cut to 20 characters, so a 35-character caption keeps
                // characters 0 to 19.
                if (TextUtils.isEmpty(content)) {
                    title = videoPost.getUserInfo().getNick() + "的" + getString(R.string.short_video);
                } else {
                    title = content.length() > 20 ? content.substring(0, 20) : content;
                }
                String path = "/pages/video/detail/detail?vpostid=" + videoPost.getVpostid();
                shareDialog = new SharePopup(VideoDetailActivity.this, findViewById(R.id.tv_share),
                        targetUrl, title, videoPost.getContent(), imageUrl, previewImg, path);

                // Only when the logged-in viewer is the post's author does the popup get the
                // alternate option set, whose option click asks to delete the post; an empty uid
                // never matches.
                String uid = userPrefs.getUid();
                if (!TextUtils.isEmpty(uid) && TextUtils.equals(uid, videoPost.getUid())) {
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

        // The write box and comment list stay hidden until handleVideoInfo has bound a valid post.
        writeBox = (WriteBoxView) findViewById(R.id.writebox);
        writeBox.setVisibility(View.GONE);
        writeBox.setOuterScrollView(findViewById(R.id.layout_recycler));

        MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        commentRecycler = (MyRecyclerView) findViewById(R.id.recycler_list);
        commentRecycler.setVisibility(View.GONE);
        commentRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The "8" passed here is the same otype used in the comment list parameters, like
        // requests, like list and broadcast checks below, so all of them must change together.
        CommentAdapter adapter = new CommentAdapter(this, comments, vpostId, "8", writeBox);
        // The header wrapper puts headView at position 0, ahead of the comment rows.
        commentAdapter = new HeaderFooterAdapter(this, adapter);
        commentRecycler.setAdapter(commentAdapter);
        super.bindViews(swipeRefresh, commentRecycler);

        // The list endpoint, disabled pull-to-refresh and oid/otype parameters are all set before
        // reload() below fetches the first page.
        super.setUrl("/comment/detail_comment.php");
        super.setRefreshEnabled(false);
        super.setParams("oid=" + vpostId + "&otype=8");

        // initHeadView runs before loadVideoInfo so the header views that bindVideoInfo fills
        // already exist when the response arrives; the details and the first comment page are
        // requested side by side.
        initHeadView();
        loadVideoInfo();
        reload();

        // Registered for the whole activity lifetime and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("COMMENT");
        intentFilter.addAction("COMMENT_DELETE");
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("USER_FOLLOW");
        intentFilter.addAction("USER_UNFOLLOW");
        LocalBroadcastManager.getInstance(this).registerReceiver(commentReceiver, intentFilter);
    }

    /**
     * Branches that touch the comment list check both the post id and otype "8", since other
     * screens send the same actions for other objects.
     */
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");
            String uid = intent.getStringExtra("uid");
            switch (intent.getAction()) {
                // A new comment on this post goes to the top: list index 0, adapter position 1
                // below the header. offset grows by one so the next page request skips the row
                // that shifted down, and total is adjusted only when it is already positive.
                case "COMMENT":
                    CommentInfo commentInfo = (CommentInfo) intent.getSerializableExtra("commentInfo");
                    if (videoPost != null && TextUtils.equals(oid, videoPost.getVpostid())
                            && TextUtils.equals(otype, "8")) {
                        comments.add(0, commentInfo);
                        commentAdapter.notifyItemInserted(1);

                        offset += 1;
                        if (total > 0) {
                            total += 1;
                        }
                    }
                    // Runs for every COMMENT broadcast, whether or not it matched this post.
                    scrollToFirstComment();
                    break;
                // Removes only the first row whose thread cid matches and stops there; the adapter
                // position is i + 1 for the header, and offset and total shrink to mirror the
                // insert case.
                case "COMMENT_DELETE":
                    if (videoPost != null && TextUtils.equals(oid, videoPost.getVpostid())
                            && TextUtils.equals(otype, "8")) {
                        String cid = intent.getStringExtra("cid");
                        for (int i = 0; i < comments.size(); i++) {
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
                // Liked and followed state depend on the viewer, so both the details and the
                // comment list are fetched again after a login.
                case "LOGIN":
                    loadVideoInfo();
                    refresh();
                    break;
                // Follow changes from any screen, including this activity's own broadcasts, are
                // applied only when they concern this post's author.
                case "USER_FOLLOW":
                    if (videoPost != null && TextUtils.equals(uid, videoPost.getUid())) {
                        isFollowed = true;
                        refreshFollowButton();
                    }
                    break;
                case "USER_UNFOLLOW":
                    if (videoPost != null && TextUtils.equals(uid, videoPost.getUid())) {
                        isFollowed = false;
                        refreshFollowButton();
                    }
                    break;
            }
        }
    };

    /**
     * Resumes the inline player each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        player.resume();
    }

    /**
     * Shows the preview cover over the paused player; onPrepared hides it again after the next
     * preparation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
        previewImage.setVisibility(View.VISIBLE);
    }

    /**
     * Stops and releases the player, and ends the native profiling begun in onCreate.
     */
    @Override
    protected void onStop() {
        super.onStop();
        player.stopPlayback();
        player.release(true);
        IjkMediaPlayer.native_profileEnd();
    }

    /**
     * Unregisters the receiver registered in onCreate and frees the share popup together with the
     * bitmaps it holds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commentReceiver);
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
    }

    /**
     * Static with a weak reference so queued responses and ticks do not keep a finished activity
     * in memory; once the activity is collected, messages are dropped. Codes 0 to 5 match the
     * codes passed with each request, and each carries the response body as a String in obj.
     */
    private static class VideoHandler extends Handler {
        private final WeakReference<VideoDetailActivity> activityRef;

        public VideoHandler(VideoDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activityRef.get().handleVideoInfo((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().onLikeResponse((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().onUnlikeResponse((String) msg.obj);
                    break;
                case 3:
                    activityRef.get().onFollowResponse((String) msg.obj);
                    break;
                case 4:
                    activityRef.get().onUnfollowResponse((String) msg.obj);
                    break;
                case 5:
                    activityRef.get().onDeleteResponse((String) msg.obj);
                    break;
                // The progress tick updates the bar and posts the next tick, so one call to
                // scheduleProgressTick starts a loop that repeats every 40 ms.
                case 919:
                    activityRef.get().updateProgress();
                    activityRef.get().scheduleProgressTick();
                    break;
            }
        }
    }

    /**
     * Shared by every request in this activity; the message code selects the response method.
     */
    private VideoHandler handler = new VideoHandler(this);

    /**
     * 加载视频详情信息
     */
    private void loadVideoInfo() {
        // The loading state shown here is cleared first thing in handleVideoInfo; the response
        // comes back as message 0.
        showLoading();
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/video/info.php", "vpostid=" + vpostId), 0, handler);
    }

    /**
     * 处理视频详情信息
     * @param json 视频详情信息JSON文本
     */
    private void handleVideoInfo(final String json) {
        // Cleared before parsing so the loading state goes away on every outcome.
        hideLoading();
        try {
            JSONObject response = new JSONObject(json);
            // ret 1 means success; otherwise a "deleted" reason shows the deleted state and any
            // other reason shows the failure state.
            if (response.optInt("ret") == 1) {
                videoPost = new Gson().fromJson(response.optString("vpostInfo"), VideoPost.class);
                // A post with videoid 0 is handled by PhotosDetailActivity instead: the same id is
                // handed over and this screen finishes without binding anything.
                if (videoPost.getVideoid() == 0) {
                    Intent intent = new Intent(VideoDetailActivity.this, PhotosDetailActivity.class);
                    intent.putExtra("vpostid", vpostId);
                    startActivity(intent);
                    finish();
                    return;
                }
                bindVideoInfo();
                // Follow state is read after binding and defaults to false when the field is
                // absent.
                isFollowed = response.optBoolean("isFollow", false);
                refreshFollowButton();
                commentRecycler.setVisibility(View.VISIBLE);
                writeBox.setVisibility(View.VISIBLE);
            } else {
                if ("deleted".equals(response.optString("reason"))) {
                    showDelete();
                } else {
                    showFail();
                }
            }
        } catch (Exception e) {
            // Malformed JSON or a missing field lands here and shows the failure state.
            e.printStackTrace();
            showFail();
        }
    }

    /**
     * Renders isFollowed as text, colour and background, then hides the button entirely when the
     * post's author is the logged-in viewer.
     */
    private void refreshFollowButton() {
        if (isFollowed) {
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
     * Builds the header once: it finds the player, preview, topic, company and like views and
     * wires their clicks, then registers the header with commentAdapter, which must already exist.
     * Fields assigned here are read later by bindVideoInfo, onPrepared and the like methods.
     */
    @SuppressLint("InflateParams")
    private void initHeadView() {
        headView = LayoutInflater.from(this).inflate(R.layout.head_video_detail, null, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 10 dp margin separates the header from the first comment.
        lp.bottomMargin = DensityUtil.dp2px(this, 10.0F);
        headView.setLayoutParams(lp);

        videoLayout = (RelativeLayout) headView.findViewById(R.id.layout_video);
        player = (IjkVideoView) headView.findViewById(R.id.player);
        progressBar = (ProgressBar) headView.findViewById(R.id.progressBar);
        // Tapping the inline video opens the full player with the video url and cover.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoPost == null) {
                    return;
                }
                Intent intent = new Intent(VideoDetailActivity.this, VideoPlayerActivity.class);
                intent.putExtra("path", videoPost.getVideourl());
                intent.putExtra("preview", videoPost.getVphotourl());
                startActivity(intent);
            }
        });

        // The button's tag stores its mute state as "voice" or "quiet", seeded from the saved
        // preference; the click handler reads the tag and flips the player, tag, preference and
        // icon together.
        audioButton = (ImageView) headView.findViewById(R.id.audio);
        if (userPrefs.isVideoVoice()) {
            audioButton.setTag("voice");
            audioButton.setImageResource(R.drawable.video_audio_voice);
        } else {
            audioButton.setTag("quiet");
            audioButton.setImageResource(R.drawable.video_audio_quiet);
        }
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("quiet".equals(audioButton.getTag())) {
                    player.unmute();
                    audioButton.setTag("voice");
                    userPrefs.setVideoVoice(true);
                    audioButton.setImageResource(R.drawable.video_audio_voice);
                } else {
                    player.mute();
                    audioButton.setTag("quiet");
                    userPrefs.setVideoVoice(false);
                    audioButton.setImageResource(R.drawable.video_audio_quiet);
                }
            }
        });

        previewImage = (MyNetworkImageView) headView.findViewById(R.id.preview);
        extraLayout = (WrapLinearLayout) headView.findViewById(R.id.layout_extra);
        topicText = (TextView) headView.findViewById(R.id.topic);
        topicLayout = (LinearLayout) headView.findViewById(R.id.layout_topic);
        // Ignored when the post has no topic name, the same case in which bindVideoInfo hides this
        // row.
        topicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPost == null || TextUtils.isEmpty(videoPost.getTopicname())) {
                    return;
                }
                Intent intent = new Intent(VideoDetailActivity.this, TopicDetailActivity.class);
                intent.putExtra("topicid", String.valueOf(videoPost.getTopicid()));
                startActivity(intent);
            }
        });

        companyLayout = (LinearLayout) headView.findViewById(R.id.layout_company);
        companyText = (TextView) headView.findViewById(R.id.company);
        // Requires a job id; the company id and name are passed along with it.
        companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPost == null || TextUtils.isEmpty(videoPost.getJobid())) {
                    return;
                }
                Intent intent = new Intent(VideoDetailActivity.this, JobDetailActivity.class);
                intent.putExtra("jobid", videoPost.getJobid());
                intent.putExtra("companyid", String.valueOf(videoPost.getCompanyid()));
                intent.putExtra("companyname", videoPost.getCompanyname());
                startActivity(intent);
            }
        });

        // Chooses like or unlike from the post's current liked flag, which like() and unlike()
        // flip immediately.
        LinearLayout likeLayout = (LinearLayout) headView.findViewById(R.id.layout_like);
        likeLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View view) {
                if (videoPost.isLike()) {
                    unlike();
                } else {
                    like();
                }
            }
        });

        likeIcon = (TextView) headView.findViewById(R.id.like_icon);
        likeCount = (TextView) headView.findViewById(R.id.like_num);
        likeListLayout = (LinearLayout) headView.findViewById(R.id.like_list);
        LinearLayout likeContainer = (LinearLayout) headView.findViewById(R.id.like_container);
        // Opens the full list of users who liked this post, identified by post id and otype "8".
        likeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoDetailActivity.this, LikeListActivity.class);
                intent.putExtra("oid", videoPost.getVpostid());
                intent.putExtra("otype", "8");
                startActivity(intent);
            }
        });

        // Makes the header position 0 of the comment list.
        commentAdapter.addHeaderView(headView);
    }

    /**
     * Copies the loaded post into the header and author views, then sizes and starts the inline
     * player; it needs videoPost set and initHeadView already run. Calling it again after a reload
     * rebuilds the like avatars and restarts playback from the new url.
     */
    private void bindVideoInfo() {
        User videoOwner = videoPost.getUserInfo();
        authorIcon.setDefaultImageResId(R.drawable.user_default);
        authorIcon.setErrorImageResId(R.drawable.user_default);
        authorIcon.setImageUrl(videoOwner.getIconurl(), imageLoader);
        // Author type 2 shows staffFlagLayout; other types hide it while keeping its space.
        if (videoOwner.getType() == 2) {
            staffFlagLayout.setVisibility(View.VISIBLE);
        } else {
            staffFlagLayout.setVisibility(View.INVISIBLE);
        }
        nickText.setText(videoOwner.getNick());
        timeText.setText(videoPost.getCtime());
        previewImage.setImageUrl(videoPost.getVphotourl(), imageLoader);
        TextView contentText = (TextView) headView.findViewById(R.id.content);
        // Text goes through EmojiHelper before display, and the view is hidden when there is no
        // text.
        contentText.setText(EmojiHelper.showEmojiText(videoPost.getContent(), VideoDetailActivity.this, contentText));
        if (!TextUtils.isEmpty(videoPost.getContent())) {
            contentText.setVisibility(View.VISIBLE);
        } else {
            contentText.setVisibility(View.GONE);
        }
        likeCount.setText(String.valueOf(videoPost.getLikenum()));
        if (videoPost.isLike()) {
            likeIcon.setText(getString(R.string.ico_collect_selected));
            likeIcon.setTextColor(ContextCompat.getColor(VideoDetailActivity.this, R.color.main4));
            likeCount.setTextColor(ContextCompat.getColor(VideoDetailActivity.this, R.color.main4));
        } else {
            likeIcon.setText(getString(R.string.ico_collect));
            likeIcon.setTextColor(ContextCompat.getColor(VideoDetailActivity.this, R.color.gray_999));
            likeCount.setTextColor(ContextCompat.getColor(VideoDetailActivity.this, R.color.gray_999));
        }

        // The extra row shows when at least one of topic or company exists; the topic and company
        // rows are then shown or hidden each on their own.
        if (!TextUtils.isEmpty(videoPost.getTopicname()) || !TextUtils.isEmpty(videoPost.getCompanyname())) {
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            extraLayout.setVisibility(View.GONE);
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

        // Existing avatars are removed first so a reload does not stack duplicates.
        likeListLayout.removeAllViews();
        addLikeAvatars();

        adjustVideoSize();
        player.setOnPreparedListener(this);
        player.setVideoPath(videoPost.getVideourl());
        player.start();
    }

    /**
     * Applies the saved mute preference, starts the progress tick loop and removes the cover image
     * 300 ms later, so the cover stays over the player briefly after preparation.
     */
    @Override
    public void onPrepared(IMediaPlayer mediaPlayer) {
        if (!userPrefs.isVideoVoice()) {
            player.mute();
        }
        scheduleProgressTick();
        previewImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                previewImage.setVisibility(View.GONE);
            }
        }, 300);
    }

    /**
     * Height is the screen width divided by the post's ratio, with the ratio floored at 3/4 so the
     * height is at most 4/3 of the width. For a 1080 px screen, ratio 16/9 gives 607 px, and ratio
     * 0.5 is raised to 0.75, giving 1440 px.
     */
    public void adjustVideoSize() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = (int)(width / Math.max(videoPost.getRatio(), 3f / 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        videoLayout.setLayoutParams(lp);
    }

    /**
     * Appends at most eight avatars from the head of the like list, so twelve likers show the
     * first eight. Each avatar is tagged with and opens its liker's uid; the flag is only ever
     * turned visible, leaving the freshly inflated default otherwise.
     */
    @SuppressLint("InflateParams")
    private void addLikeAvatars() {
        int likeNum = Math.min(videoPost.getLikeUserList().size(), 8);
        for (int i = 0; i < likeNum; i++) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.item_icon2, null);
            CircleImageView avatarView = (CircleImageView) itemView.findViewById(R.id.icon);
            avatarView.setDefaultImageResId(R.drawable.user_default);
            avatarView.setErrorImageResId(R.drawable.user_default);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            avatarView.setImageUrl(videoPost.getLikeUserList().get(i).getIconurl(), imageLoader);
            itemView.setTag(videoPost.getLikeUserList().get(i).getUid());

            RelativeLayout staffFlagLayout = (RelativeLayout) itemView.findViewById(R.id.layout_staff_flag);
            if (videoPost.getLikeUserList().get(i).getType() == 2) {
                staffFlagLayout.setVisibility(View.VISIBLE);
            }

            final String uid = videoPost.getLikeUserList().get(i).getUid();
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(VideoDetailActivity.this, com.vallelin.work.activity.user.profile.ProfileActivity.class);
                    intent.putExtra("uid", uid);
                    startActivity(intent);
                }
            });

            likeListLayout.addView(itemView);
        }
    }

    /**
     * Posting to a Handler defers the scroll until the current broadcast handling finishes;
     * position 1 is the first comment below the header.
     */
    private void scrollToFirstComment() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(1);
            }
        });
    }

    /**
     * Posts the next 919 tick 40 ms out, about 25 progress updates per second.
     */
    public void scheduleProgressTick() {
        handler.sendEmptyMessageDelayed(919, 40);
    }

    /**
     * Progress is position over duration in thousandths: 15000 ms into a 60000 ms video gives 1000
     * × 15000 / 60000 = 250. Multiplying before dividing keeps the long arithmetic from truncating
     * to 0; a zero duration throws ArithmeticException, which the catch absorbs, so that tick is
     * skipped. Nothing changes while playback is paused.
     */
    private void updateProgress() {
        try {
            if (player.isPlaying()) {
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                int pos = (int) (1000 * position / duration);
                progressBar.setProgress(pos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a fresh first page into comments in place rather than clearing: matching indices are
     * replaced only when unequal, extra rows are inserted, and leftover rows are removed from the
     * end so earlier indices stay valid. For example, 5 held rows and 3 received replace changed
     * rows at 0 to 2, then remove indices 4 and 3 (adapter positions 5 and 4).
     */
    @Override
    public void onDataReceived(String response) {
        CommentListRet commentListRet = new Gson().fromJson(response, CommentListRet.class);
        List<CommentInfo> commentList = commentListRet.getCommentList();
        for (int i = 0; i < commentList.size(); i++) {
            CommentInfo commentInfo = commentList.get(i);
            if (i < comments.size()) {
                if (!comments.get(i).equals(commentInfo)) {
                    comments.set(i, commentInfo);
                    commentAdapter.notifyItemChanged(i + 1);
                }
            } else {
                comments.add(i, commentInfo);
                commentAdapter.notifyItemInserted(i + 1);
            }
        }
        int size = comments.size();
        int newSize = commentList.size();
        if (size > newSize) {
            for (int i = size - 1; i >= newSize; i--) {
                comments.remove(i);
                commentAdapter.notifyItemRemoved(i + 1);
            }
        }

        // The superclass handling runs after the list is updated; the write box is shown again
        // only if the details have already made the list visible.
        super.onDataReceived(response);
        if (commentRecycler.getVisibility() == View.VISIBLE) {
            writeBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends a following page; the inserted range starts after the header offset, so 10 held and
     * 10 received notify positions 11 through 20. A null parse result leaves the list unchanged.
     */
    @Override
    public void onMoreDataReceived(String response) {
        CommentListRet commentListRet = new Gson().fromJson(response, CommentListRet.class);
        if (commentListRet == null) {
            return;
        }
        int prevSize = comments.size();
        int thisSize = commentListRet.getCommentList().size();
        comments.addAll(commentListRet.getCommentList());
        commentAdapter.notifyItemRangeInserted(prevSize + 1, thisSize);
    }

    /**
     * Likes optimistically: sends the request as message 1, broadcasts LIKE for other screens and
     * updates count, colours, icon and avatars without waiting for the reply. The viewer is
     * inserted at the head of the like users, so their avatar shows first.
     */
    private void like() {
        String url = "/like/like.php";
        String queryUrl = ApiUrls.buildApiUrl(url, "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", videoPost.getVpostid());
        params.put("otype", "8");
        RequestManager.getInstance().postForm(queryUrl, 1, handler, params);

        Intent intent = new Intent();
        intent.setAction("LIKE");
        intent.putExtra("oid", videoPost.getVpostid());
        intent.putExtra("otype", "8");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        likeIcon.setTextColor(ContextCompat.getColor(VideoDetailActivity.this, R.color.main4));
        int likeNum = videoPost.getLikenum();
        videoPost.setLikenum(likeNum + 1);
        videoPost.setLike(true);
        likeCount.setText(String.valueOf(videoPost.getLikenum()));
        likeCount.setTextColor(ContextCompat.getColor(VideoDetailActivity.this, R.color.main4));
        likeIcon.setText(getString(R.string.ico_collect_selected));
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.like);
        likeIcon.startAnimation(anim);

        User user = new User();
        user.setUid(userPrefs.getUid());
        user.setIconurl(userPrefs.getIconurl());
        videoPost.getLikeUserList().add(0, user);
        likeListLayout.removeAllViews();
        addLikeAvatars();
    }

    /**
     * The like state was already changed locally; ret 0 only shows the already-liked toast, and
     * other results change nothing.
     */
    private void onLikeResponse(String json) {
        try {
            JSONObject response = new JSONObject(json);
            int ret = response.getInt("ret");
            if (ret == 0) {
                Toast.makeText(this, getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of like(): request as message 2, an UNLIKE broadcast and an immediate local update.
     * The count is clamped at zero, so a count of 0 stays 0 instead of showing -1.
     */
    private void unlike() {
        String url = "/like/unlike.php";
        String queryUrl = ApiUrls.buildApiUrl(url, "");
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oid", videoPost.getVpostid());
        params.put("otype", "8");
        RequestManager.getInstance().postForm(queryUrl, 2, handler, params);

        Intent intent = new Intent();
        intent.setAction("UNLIKE");
        intent.putExtra("oid", videoPost.getVpostid());
        intent.putExtra("otype", "8");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        likeIcon.setTextColor(ContextCompat.getColor(VideoDetailActivity.this, R.color.gray_999));
        int likeNum = videoPost.getLikenum() - 1;
        likeNum = Math.max(likeNum, 0);
        videoPost.setLikenum(likeNum);
        videoPost.setLike(false);
        likeCount.setText(String.valueOf(videoPost.getLikenum()));
        likeCount.setTextColor(ContextCompat.getColor(VideoDetailActivity.this, R.color.gray_999));
        likeIcon.setText(getString(R.string.ico_collect));
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.like);
        likeIcon.startAnimation(anim);

        // Removes only the viewer's first entry; the break right after remove ends the for-each
        // before its iterator advances, which could otherwise throw
        // ConcurrentModificationException.
        for (User user : videoPost.getLikeUserList()) {
            if (TextUtils.equals(userPrefs.getUid(), user.getUid())) {
                videoPost.getLikeUserList().remove(user);
                break;
            }
        }
        likeListLayout.removeAllViews();
        addLikeAvatars();
    }

    /**
     * As with onLikeResponse, ret 0 only shows a toast.
     */
    private void onUnlikeResponse(String json) {
        try {
            JSONObject response = new JSONObject(json);
            int ret = response.getInt("ret");
            if (ret == 0) {
                Toast.makeText(this, getString(R.string.has_unliked), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the button until onFollowResponse re-enables it, so repeated taps cannot send
     * duplicate requests; the author's uid goes as fuid with message code 3.
     */
    private void follow() {
        followButton.setClickable(false);
        followButton.setEnabled(false);
        String url = "/follow/follow.php";
        String queryUrl = ApiUrls.buildApiUrl(url, "");
        Map<String, String> params = new HashMap<>();
        params.put("fuid", videoPost.getUid());
        RequestManager.getInstance().postForm(queryUrl, 3, handler, params);
    }

    /**
     * The button is re-enabled first, so it recovers on every path, including the "error" body, a
     * parse failure and a rejected request. Only ret 1 changes state and broadcasts USER_FOLLOW,
     * which this activity's own receiver also gets and applies again with the same result.
     */
    private void onFollowResponse(String json) {
        followButton.setClickable(true);
        followButton.setEnabled(true);
        if (TextUtils.equals(json, "error")) {
            return;
        }
        try {
            JSONObject response = new JSONObject(json);
            int ret = response.getInt("ret");
            if (ret == 1) {
                isFollowed = true;
                refreshFollowButton();

                Intent intent = new Intent();
                intent.setAction("USER_FOLLOW");
                intent.putExtra("uid", videoPost.getUid());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                // A rejection shows the server's msg only when it is non-empty.
                String msg = response.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unfollowing needs confirmation; following does not.
     */
    private void confirmUnfollow() {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.confirm_unfollow));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                unfollow();
            }
        });
        dialog.show();
    }

    /**
     * Same disable-until-response pattern as follow(), with message code 4.
     */
    private void unfollow() {
        followButton.setClickable(false);
        followButton.setEnabled(false);
        String url = "/follow/cancel.php";
        String queryUrl = ApiUrls.buildApiUrl(url, "");
        Map<String, String> params = new HashMap<>();
        params.put("fuid", videoPost.getUid());
        RequestManager.getInstance().postForm(queryUrl, 4, handler, params);
    }

    /**
     * Mirror of onFollowResponse for unfollowing, broadcasting USER_UNFOLLOW on ret 1.
     */
    private void onUnfollowResponse(String json) {
        followButton.setClickable(true);
        followButton.setEnabled(true);
        if (TextUtils.equals(json, "error")) {
            return;
        }
        try {
            JSONObject response = new JSONObject(json);
            int ret = response.getInt("ret");
            if (ret == 1) {
                isFollowed = false;
                refreshFollowButton();

                Intent intent = new Intent();
                intent.setAction("USER_UNFOLLOW");
                intent.putExtra("uid", videoPost.getUid());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                String msg = response.optString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached only from the share popup's option for the post's own author; postId is final so the
     * dialog callback can capture it.
     */
    private void confirmDelete(final String postId) {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.confirm_delete));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deleteVideo(postId);
            }
        });
        dialog.show();
    }

    /**
     * Sends the deletion as message code 5; the screen stays open until the response arrives.
     */
    private void deleteVideo(String postId) {
        String url = "/video/delete.php";
        String queryUrl = ApiUrls.buildApiUrl(url, "");
        Map<String, String> params = new HashMap<>();
        params.put("vpostid", postId);
        RequestManager.getInstance().postForm(queryUrl, 5, handler, params);
    }

    /**
     * On ret 1, broadcasts VIDEO_DELETE with the post id for other screens and closes; any other
     * ret or a parse error leaves the screen as it is.
     */
    public void onDeleteResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            int ret = responseObject.getInt("ret");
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

}
