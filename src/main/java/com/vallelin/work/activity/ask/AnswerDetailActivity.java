/*
 * Shows one answer with its question and a list of comments, and lets the user share, like and
 * comment on it. The answer and question come either from the intent or from the first
 * comment-list response; the title bar, list header and comment/like bar are built once both are
 * known. Comments live in commentList, which is shown through a header/footer adapter whose row 0
 * is the answer header, so comment i is notified as row i + 1. Like and comment replies and the
 * body-image thread report back through a handler with codes 1, 3 and 4. A local broadcast
 * receiver removes deleted comments.
 */
package com.vallelin.work.activity.ask;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.PhotoSpan;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.model.Answer;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.model.CommentListRet;
import com.vallelin.work.model.Question;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Suppressed for the touch listener on bodyView, which handles taps on images itself.
 */
@SuppressLint("ClickableViewAccessibility")
public class AnswerDetailActivity extends BaseListActivity {

    private String answerId;
    private Question question; // 此回答的问题
    private Answer answer; // 此回答
    private LinearLayout writeCommentView; // 点击后弹出评论框
    /**
     * Passed to CommentAdapter. Every change made here is followed by a notify call shifted by one
     * for the header.
     */
    private List<CommentInfo> commentList = new ArrayList<>();
    private TextView commentCountView;
    private IconTextView likeIcon;
    private TextView likeCountView;
    private InputMethodManager inputMethodManager;
    private SharePopup shareDialog;
    private HeaderFooterAdapter adapter;
    private TextView bodyView; // 文字的View
    /**
     * Holds the activity weakly. Code 1 is a like reply, 3 a comment reply, and 4 the body text
     * built with its images.
     */
    private AnswerDetailHandler handler = new AnswerDetailHandler(this);

    // 设置评论的广播接收器
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, since the switch below cannot take a null
            // string.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "COMMENT_DELETE":
                    String otype = intent.getStringExtra("otype");
                    String cid = intent.getStringExtra("cid");

                    // Only deletions for otype 5 are applied, to the first comment whose thread
                    // cid matches. Comment i is row i + 1, one past the single header view added
                    // in setupRecyclerView.
                    for (int i = 0; TextUtils.equals(otype, "5") && i < commentList.size(); i++) {
                        if (TextUtils.equals(cid, commentList.get(i).getThread_cid())) {
                            commentList.remove(i);
                            adapter.notifyItemRemoved(i + 1);
                            break;
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_detail);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        MySwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh);
        recyclerView = findViewById(R.id.recycler_list);

        // Two entry paths exist. With serialized answer and question extras, the screen is built
        // at once. With only an answerid, building waits for onDataReceived, which sees question
        // and answer still null.
        if (getIntent().hasExtra("answer")) {
            question = (Question) getIntent().getSerializableExtra("question");
            answer = (Answer) getIntent().getSerializableExtra("answer");
            answerId = answer.getAnswerid();
            setupTitleBar();
            setupRecyclerView();
            setupCommentAndLike();
        } else {
            answerId = getIntent().getStringExtra("answerid");
        }
        // The base list is given the comment endpoint and this answer's id with object type 5, the
        // same type used for likes and comments below. reload() then starts the first request.
        bindViews(swipeRefreshLayout, recyclerView);
        setUrl("/comment/detail_comment.php");
        setParams("oid=" + answerId + "&otype=5");
        reload();

        // 设置删除评论的广播接收器
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter commentIntentFilter = new IntentFilter();
        commentIntentFilter.addAction("COMMENT_DELETE");
        localBroadcastManager.registerReceiver(commentReceiver, commentIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
        // Paired with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commentReceiver);
    }

    // 设置标题栏
    private void setupTitleBar() {
        TextView title = findViewById(R.id.title);
        String template = getString(R.string.answer_num);
        // Every "{num}" in the string resource is replaced by the question's answer count.
        title.setText(template.replace("{num}", String.valueOf(question.getAnswernum())));
        // Tapping the title closes the screen.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 设置分享功能
        IconTextView share = findViewById(R.id.tv_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answer == null || question == null) {
                    return;
                }
                String url = ApiUrls.webHost() + "/ask/answer_detail.php?answerid=" + answerId;
                String picUrl;
                // The first photo of the question is used as the share image, or the app logo when
                // the question has none.
                if (question.getPhotoList().size() > 0) {
                    picUrl = question.getPhotoList().get(0).getUrl();
                } else {
                    picUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";
                }
                String shareTitle = question.getQuestion();
                String description = answer.getBody();
                // Builds the share text from the answer body. Single-quoted img tags are removed,
                // runs of newlines collapse to one, and leading and trailing newlines are trimmed.
                // For example, "\n\nHi<img src='x'>\n\n\nthere\n" becomes "Hi\nthere".
                description = description.replaceAll("<img src='(.+?)'>", "");
                description = description.replaceAll("(\\n)+", "\n");
                description = description.replaceAll("^(\\n)+", "");
                description = description.replaceAll("(\\n)+$", "");

                // Created on the first tap only; later taps reuse the same popup and its texts.
                if (shareDialog == null) {
                    shareDialog = new SharePopup(AnswerDetailActivity.this, findViewById(R.id.tv_share), url, shareTitle, description, picUrl);
                }
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });
    }

    // 设置写评论和点赞功能
    private void setupCommentAndLike() {
        // 初始化写评论按钮
        writeCommentView = (LinearLayout) findViewById(R.id.write_comment);
        writeCommentView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View view) {
                // "0" as the reply target opens the box for a top-level comment. showCommentBox
                // treats any value above 0 as a reply.
                showCommentBox("0", "");
            }
        });

        // 底部点击评论计数
        final LinearLayout layoutComment = findViewById(R.id.layout_comment);
        layoutComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the comment count scrolls to the first comment row.
                loadMoreComments();
            }
        });
        commentCountView = findViewById(R.id.comment_num);

        // 设置点赞数量
        likeIcon = findViewById(R.id.icon_like);
        likeCountView = findViewById(R.id.like_num);
        likeCountView.setText(String.valueOf(answer.getLikenum()));
        commentCountView.setText(String.valueOf(answer.getCommentnum()));

        // 如果已经喜欢过此答案，不能再喜欢
        if (TextUtils.equals(answer.getIsLike(), "1")) {
            likeIcon.setTextColor(ContextCompat.getColor(this, R.color.main4));
            likeIcon.setText(getString(R.string.ico_collect_selected));
            likeCountView.setTextColor(ContextCompat.getColor(this, R.color.main4));
        }
        final LinearLayout layoutLike = findViewById(R.id.layout_like);
        layoutLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.equals(answer.getIsLike(), "1")) {
                    likeAnswer();
                }
            }
        });
    }

    private void setupRecyclerView() {
        // 设置RecyclerView
        CommentAdapter commentAdapter = new CommentAdapter(this, commentList, answer.getAnswerid(), "5");
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HeaderFooterAdapter(this, commentAdapter);
        recyclerView.setAdapter(adapter);

        // 创建HeaderView
        View header = createHeaderView();
        // Exactly one header is added, which is what the +1 row offset used throughout this class
        // relies on.
        adapter.addHeaderView(header);
    }

    // 创建HeaderView
    @SuppressLint("InflateParams")
    private View createHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, so full-width layout params are set explicitly.
        View headView = inflater.inflate(R.layout.head_answer_detail, null);
        headView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView questionTextView = headView.findViewById(R.id.question); //问题
        CircleImageView icon = headView.findViewById(R.id.icon); // 头像
        TextView name = headView.findViewById(R.id.name);
        // bodyView must be assigned before loadBodyImages starts, because that thread's result
        // (code 4) is written into this view.
        bodyView = headView.findViewById(R.id.answer);
        TextView time = headView.findViewById(R.id.time); //修改时间
        RelativeLayout officialTagLayout = headView.findViewById(R.id.layout_staff_flag);
        // An author of user type 2 shows the staff flag.
        if (answer.getUserInfo().getType() == 2) {
            officialTagLayout.setVisibility(View.VISIBLE);
        }

        // 设置问题内容
        questionTextView.setText(question.getQuestion());

        // 开线程，加载内容中的图片
        loadBodyImages();

        // 设置答案的发布人
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        icon.setDefaultImageResId(R.drawable.user_default);
        icon.setErrorImageResId(R.drawable.user_default);
        icon.setImageUrl(answer.getUserInfo().getIconurl(), imageLoader);
        name.setText(answer.getUserInfo().getNick());

        // 设置答案发布时间
        time.setText(getString(R.string.create_at) + answer.getMtime().substring(0, 10));

        // 设置触摸效果
        bodyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Maps the touch point to a character offset in the text and opens the PhotoSpan
                // found there, if any.
                TextView widget = (TextView) v;
                CharSequence text = widget.getText();
                SpannableStringBuilder buffer = new SpannableStringBuilder(text);

                int action = event.getAction();

                if (action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Converts view coordinates to layout coordinates: padding is subtracted and
                    // scroll is added. A touch at x 40 with 16 px of left padding and no scroll
                    // becomes layout x 24.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    // Spans are read from a copy of the current text, at the single character
                    // under the touch.
                    PhotoSpan[] link = buffer.getSpans(off, off, PhotoSpan.class);

                    // Over an image, both DOWN and UP are consumed so the gesture stays with this
                    // listener, but the photo opens only on UP. Elsewhere false is returned and
                    // the TextView handles the touch normally.
                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            link[0].openPhoto(v);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        return headView;
    }

    // 滚动到第一条评论
    private void loadMoreComments() {
        // A count above 1 means there is at least one comment row after the header.
        if (adapter.getItemCount() > 1) {
            recyclerView.smoothScrollToPosition(1);
        }
    }

    @Override
    public void onDataReceived(String message) {
        CommentListRet commentListRet = (new Gson()).fromJson(message, CommentListRet.class);

        // 设置question和answer
        if (question == null || answer == null) {
            question = commentListRet.getQuestionInfo();
            answer = commentListRet.getAnswerInfo();
            setupTitleBar();
            setupRecyclerView();
            setupCommentAndLike();
        }

        List<CommentInfo> newCommentList = commentListRet.getCommentList();

        // 更新评论
        for (int i = 0; i < newCommentList.size(); i++) {
            CommentInfo newComment = newCommentList.get(i);
            if (i < commentList.size()) {
                if (!commentList.get(i).equals(newComment)) {
                    commentList.set(i, newComment);
                    adapter.notifyItemChanged(i + 1);
                }
            } else {
                commentList.add(i, newComment);
                adapter.notifyItemInserted(i + 1);
            }
        }

        int count = commentList.size();
        int size = newCommentList.size();
        if (count > size) {
            // Removes from the end so the indexes still to be removed stay valid.
            for (int i = count - 1; i >= size; i--) {
                commentList.remove(i);
                adapter.notifyItemRemoved(i + 1);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String message) {
        CommentListRet commentListRet = (new Gson()).fromJson(message, CommentListRet.class);
        // Appends the next page after the current comments. The first new row is the old size plus
        // one for the header, so 10 comments plus 10 more inserts rows 11 to 20.
        int positionStart = commentList.size() + 1;
        int itemCount = commentListRet.getCommentList().size();
        commentList.addAll(commentListRet.getCommentList());
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    // 点赞
    private void likeAnswer() {
        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("oid", answer.getAnswerid());
        params.put("otype", "5");
        // Sent with code 1. The icon, count and isLike are updated right away, without waiting for
        // the reply.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/like/like.php", ""), 1, handler, params);

        likeIcon.setTextColor(ContextCompat.getColor(this, R.color.main4));
        int likeNum = answer.getLikenum() + 1;
        answer.setLikenum(likeNum);
        likeCountView.setText(String.valueOf(likeNum));
        // Setting isLike to "1" makes the like tap handler ignore further taps.
        answer.setIsLike("1");

        likeIcon.setText(getString(R.string.ico_collect_selected));
        likeCountView.setTextColor(ContextCompat.getColor(this, R.color.main4));
        likeIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.like));

        // 点赞广播
        Intent broadcastIntent = new Intent();
        // Broadcast through LocalBroadcastManager with the answer id and type 5.
        broadcastIntent.setAction("LIKE");
        broadcastIntent.putExtra("oid", answer.getAnswerid());
        broadcastIntent.putExtra("otype", "5");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    // 处理点赞的响应
    private void handleLikeResponse(String message) {
        // A ret of 0 only shows a toast; the local count and highlighted state stay as likeAnswer
        // set them.
        if (TextUtils.equals(message, "error")) {
            return;
        }

        try {
            JSONObject result = new JSONObject(message);
            int ret = result.getInt("ret");
            if (ret == 0) {
                Toast.makeText(this, getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 显示评论框
    public void showCommentBox(final String replyToId, String replyToName) {
        final WriteBoxView contentView = new WriteBoxView(this);
        // Focusable so the text box can take keyboard input. The popup is shown at the bottom of
        // writeCommentView's window, so setupCommentAndLike must have run first.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(writeCommentView, Gravity.BOTTOM, 0, 0);

        // replyToId must be an integer string; "0" gives the comment texts, and a positive id
        // gives the reply texts with the target's name.
        if (Integer.parseInt(replyToId) > 0) {
            String reply = getString(R.string.reply);
            contentView.setSendText(reply);
            contentView.setContentHint(reply + replyToName);
        } else {
            String comment = getString(R.string.comment);
            String writeSomething = getString(R.string.write_something);
            contentView.setSendText(comment);
            contentView.setContentHint(writeSomething);
        }

        // 强制显示软键盘
        inputMethodManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
        // The keyboard is forced open when the box appears, and hidden through writeCommentView's
        // window token when the popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 强制隐藏软键盘
                inputMethodManager.hideSoftInputFromWindow(writeCommentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        contentView.setOnSendListener(new WriteBoxView.OnSendListener() {
            @Override
            public void onSend(String text) {
                // When offline, only a toast is shown and the box stays open.
                if (AppUpdater.isNetworkAvailable(AnswerDetailActivity.this)) {
                    postComment(text, replyToId);
                    // The box is closed right after postComment returns, before any reply arrives.
                    popupWindow.dismiss();
                } else {
                    Toast.makeText(AnswerDetailActivity.this, getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 发表评论
    private void postComment(final String content, final String replayToId) {
        // Empty text and text longer than 300 UTF-16 chars are rejected with a toast, and nothing
        // is sent.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, getString(R.string.comment_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        if (content.length() > 300) {
            Toast.makeText(this, getString(R.string.comment_too_long), Toast.LENGTH_SHORT).show();
            return;
        }

        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("oid", answer.getAnswerid());
        params.put("otype", "5");
        params.put("content", content);
        // Carries the reply target id, which is "0" for a top-level comment.
        params.put("touid", replayToId);
        // Sent with code 3, which the handler routes to handleCommentResponse.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/comment/comment.php", ""), 3, handler, params);
    }

    // 处理评论的结果
    private void handleCommentResponse(String message) {
        // The message goes straight to JSON parsing; a reply that is not JSON ends in the catch
        // and is only logged.
        try {
            JSONObject result = new JSONObject(message);
            int ret = result.getInt("ret");
            if (ret == 1) {
                Toast.makeText(this, getString(R.string.comment_success), Toast.LENGTH_SHORT).show();

                String commentInfoString = result.getString("commentInfo");
                CommentInfo info = (new Gson()).fromJson(commentInfoString, CommentInfo.class);

                // The new comment goes to index 0, which is row 1 under the header. The count is
                // bumped, a COMMENT broadcast is sent, and the list scrolls to the comment.
                commentList.add(0, info);
                adapter.notifyItemInserted(1);

                int commentNum = answer.getCommentnum() + 1;
                answer.setCommentnum(commentNum);
                commentCountView.setText(String.valueOf(commentNum));

                // 广播更新
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("COMMENT");
                broadcastIntent.putExtra("oid", answer.getAnswerid());
                broadcastIntent.putExtra("otype", "5");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                loadMoreComments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Body图片加载
    private void loadBodyImages() {
        // Runs on a background thread because every image is downloaded there one after another.
        // Only the finished text goes back to the UI thread, as a code 4 message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = answer.getBody();  //答案
                // Matches single-quoted img tags, the same form the share text removes.
                String pattern = "<img src='(.+?)'>";
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(body);

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(body);

                //依次下载图片，并显示出来
                while (m.find()) {
                    String imgStr = m.group();
                    // The URL is the text between the first and last single quote of the matched
                    // tag.
                    int begin = imgStr.indexOf("'");
                    int end = imgStr.lastIndexOf("'");
                    String imgUrl = imgStr.substring(begin + 1, end);
                    Bitmap picture = BitmapUtils.downloadBitmap(imgUrl);
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // The content width is the screen width minus 15 dp on each side. At 1080 px
                    // and density 3 this gives 990 px, so a 495 px wide image is scaled by 2 on
                    // both axes, keeping its aspect ratio.
                    int width = dm.widthPixels - (int) (15 * dm.density * 2); //内容区域的宽度
                    Matrix matrix = new Matrix();
                    matrix.postScale((float) width / picture.getWidth(), (float) width / picture.getWidth());
                    Bitmap finalPicture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
                    PhotoSpan span = new PhotoSpan(AnswerDetailActivity.this, finalPicture);
                    span.setPath(imgUrl);
                    // The span covers exactly the tag's characters. Matcher offsets stay valid
                    // because the builder starts as the same body text and is never edited.
                    int startIndex = m.start();
                    int endIndex = startIndex + imgStr.length();
                    spannableStringBuilder.setSpan(span, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Posted only after all images have been processed, so the body text is shown in
                // one step.
                Message message = new Message();
                message.obj = spannableStringBuilder;
                message.what = 4;
                handler.sendMessage(message);
            }
        }).start();
    }

    private static class AnswerDetailHandler extends Handler {
        private final WeakReference<AnswerDetailActivity> activityReference;

        public AnswerDetailHandler(AnswerDetailActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activityReference.get().handleLikeResponse((String) msg.obj);
                    break;
                case 3:
                    activityReference.get().handleCommentResponse((String) msg.obj);
                    break;
                case 4:
                    //显示图片
                    activityReference.get().bodyView.setText((SpannableStringBuilder) msg.obj);
                    break;
            }
        }
    }
}
