/*
 * Shows one forum post with its comments in a swipe-to-refresh list, and lets the viewer page in
 * more comments, share the post, delete it if it is their own, or report it. Every network call
 * goes through RequestManager with a request code and the shared MessageHandler, which sends the
 * string response back to the matching handler method here. The loading flag stops detail, refresh
 * and paging requests from overlapping, and finishLoading clears it and runs any refresh that a
 * login broadcast put off. The adapter's first three rows belong to the post, so comment i sits at
 * adapter position i + 3 in every notify call.
 */
package com.vallelin.work.activity.forum;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.model.CommentListRet;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostDetailRet;
import com.vallelin.work.model.User;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostDetailActivity extends BaseActivity {

    /**
     * Request codes sent with each request and returned as msg.what, so MessageHandler knows which
     * handler method gets the response.
     */
    private final static int FORUM_DETAIL = 0;
    private final static int FORUM_REFRESH_POST = 1;
    private final static int FORUM_COMMENTS = 2;

    private final static int FORUM_DELETE = 4;
    private final static int FORUM_REPORT = 5;

    private String postId;
    private MySwipeRefreshLayout refreshLayout;
    private MyRecyclerView rvComment;
    private WriteBoxView writeBox;

    private PostDetailAdapter adapter;

    private Post post;

    private SharePopup shareDialog;

    private List<CommentInfo> comments = new ArrayList<>();

    /**
     * True from the start of a detail, refresh or paging request until finishLoading; swipe
     * refresh, load more and the LOGIN broadcast all check it.
     */
    private boolean loading = false;
    /**
     * Offset sent as start to comment.php. It moves by 10 for each page and by one for each
     * comment added or deleted, and goes back to 0 whenever the post is fetched again.
     */
    private int commentStart = 0;
    /**
     * Set when LOGIN arrives while a request is running, so the refresh waits until finishLoading.
     */
    private boolean reloadAfterLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        // The loading view stays up until onPostLoaded calls hideLoading, on success or failure.
        showLoading();

        // The receiver is registered before the first request so that no broadcast sent during
        // loading is lost; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("COMMENT");
        intentFilter.addAction("COMMENT_DELETE");
        LocalBroadcastManager.getInstance(this).registerReceiver(commentReceiver, intentFilter);

        postId = getIntent().getStringExtra("postid");

        IconTextView shareBtn = (IconTextView) findViewById(R.id.tv_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (post == null) return;
                String default_image_path = ApiUrls.staticHost() + "/imgm/forum_default.jpg";
                String url = ApiUrls.webHost() + "/forum/detail.php?postid=" + post.getPostid();
                String img_path = default_image_path;
                // The first attached photo is used as the share image, and the default forum image
                // when the post has none.
                if (post.getPhotoList().size() > 0) {
                    img_path = post.getPhotoList().get(0).getUrl();
                }
                final String uid = userPrefs.getUid();
                final boolean isReport;
                boolean isDelete;
                // the author may delete the post, anyone else may report it
                if (post.getUid().equals(uid)) {
                    isReport = false;
                    isDelete = true;
                } else {
                    isReport = true;
                    isDelete = false;
                }

                String title = "【小豹社区】-" + post.getUserInfo().getNick() + "的动态";
                String desc = EmojiHelper.decodeEmoji(post.getContent());
                SharePopup.OnOptionClickListener listener = new SharePopup.OnOptionClickListener() {
                    @Override
                    public void onOptionClick() {
                        if(isReport) {
                            showReportDialog(uid, post.getPostid());
                        }else{
                            confirmDelete(uid, post.getPostid());
                        }
                    }
                };

                // Built only on the first tap, so url, title and image stay as they were then, even
                // after later refreshes; the report or delete option follows the current user.
                if(shareDialog == null) {
                    shareDialog = new SharePopup(PostDetailActivity.this, findViewById(R.id.tv_share), url, title, desc, img_path);
                }
                shareDialog.setActionOptions(isReport, isDelete, false);
                shareDialog.setOnOptionClickListener(listener);
                // The popup is shown only once it reports ready; otherwise this tap does nothing
                // visible.
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });

        refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe while another request is running sends nothing and only stops the
                // spinner, so two responses can never change the list at once.
                if (!loading) {
                    refreshPost();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        rvComment = (MyRecyclerView) findViewById(R.id.comment_list);
        rvComment.setLayoutManager(new LinearLayoutManager(this));
        RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.body);
        writeBox = (WriteBoxView) findViewById(R.id.writebox);
        // The write box stays hidden until the post loads; onPostLoaded shows it on success and
        // hides it again on failure.
        writeBox.setVisibility(View.GONE);
        writeBox.setOuterScrollView(baseLayout);
        adapter = new PostDetailAdapter(this, comments, writeBox);
        rvComment.setAdapter(adapter);
        rvComment.setLoadMoreListener(new MyRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!loading) {
                    loadMoreComments();
                }
            }
        });

        // The first fetch, handled in onPostLoaded.
        loadPostDetail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commentReceiver);
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }

    /**
     * Sets commentStart to 0 because the detail response carries the first batch of comments
     * itself.
     */
    private void loadPostDetail() {
        loading = true;
        commentStart = 0;
        RequestManager.getInstance().get(
                ApiUrls.buildApiUrl("/forum/detail.php", "postid="+postId),
                FORUM_DETAIL, handler);
    }

    /**
     * The literal string "error" marks a failed request. On success the post is bound to the three
     * header rows and its comments are added after them; for example, two comments are inserted at
     * positions 3 and 4. If the screen was opened from a comment tap, it also scrolls to the
     * comments and opens the keyboard.
     */
    private void onPostLoaded(String response) {
        hideLoading();
        if (!TextUtils.equals("error", response)) {
            PostDetailRet detailInfo = new Gson().fromJson(response, PostDetailRet.class);
            post = detailInfo.getPostInfo();
            adapter.setPost(post);
            adapter.notifyItemChanged(0);
            adapter.notifyItemChanged(1);
            adapter.notifyItemChanged(2);
            for (int i = 0; i < post.getCommentList().size(); i++) {
                comments.add(post.getCommentList().get(i));
                adapter.notifyItemInserted(i + 3);
            }

            writeBox.setVisibility(View.VISIBLE);
            if(getIntent().getBooleanExtra("isCommentClick", false)){
                scrollToCommentTop();
                writeBox.showSoftInput();
            }
        }else{
            writeBox.setVisibility(View.GONE);
            showFail();
        }
        finishLoading();
    }

    /**
     * Uses the same URL as loadPostDetail but a different code, so onPostRefreshed merges the
     * response into the current list instead of adding to it.
     */
    private void refreshPost() {
        loading = true;
        commentStart = 0;
        RequestManager.getInstance().get(
                ApiUrls.buildApiUrl("/forum/detail.php", "postid="+postId),
                FORUM_REFRESH_POST, handler);
    }

    /**
     * If the first load failed and post is still null, this binds the post as a first load would.
     * Otherwise it compares the old and new post and redraws only the rows that changed. On
     * "error" nothing changes, but the spinner stops and loading is cleared.
     */
    private void onPostRefreshed(String response) {
        if (!TextUtils.equals("error", response)) {
            PostDetailRet detailInfo = new Gson().fromJson(response, PostDetailRet.class);

            if (post == null) {
                post = detailInfo.getPostInfo();
                adapter.setPost(post);
                adapter.notifyItemChanged(0);
                adapter.notifyItemChanged(1);
                adapter.notifyItemChanged(2);
                for (int i = 0; i < post.getCommentList().size(); i++) {
                    comments.add(post.getCommentList().get(i));
                    adapter.notifyItemInserted(i + 3);
                }
            } else {
                int likenum = post.getLikenum();
                int commentnum = post.getCommentnum();
                String isLike = post.getIsLike();
                List<User> likeUserList = post.getLikeUserList();

                Post curPost = detailInfo.getPostInfo();
                int likenum2 = curPost.getLikenum();
                int commentnum2 = curPost.getCommentnum();
                String isLike2 = curPost.getIsLike();
                List<User> likeUserList2 = curPost.getLikeUserList();

                post = curPost;
                adapter.setPost(post);

                // Row 1 is redrawn when the like count, comment count or liked state changes. Row
                // 2 is redrawn when the like-user list differs, compared by its toString form.
                if(likenum != likenum2 || commentnum != commentnum2 || !isLike.equals(isLike2)){
                    adapter.notifyItemChanged(1);
                }
                if(!likeUserList.toString().equals(likeUserList2.toString())) {
                    adapter.notifyItemChanged(2);
                }

                // comment rows follow the three header rows
                for (int i = 0; i < post.getCommentList().size(); i++) {
                    CommentInfo curComment = post.getCommentList().get(i);
                    if(i < comments.size()) {
                        if(!comments.get(i).getThread_cid().equals(curComment.getThread_cid())) {
                            comments.set(i, curComment);
                            adapter.notifyItemChanged(i + 3);
                        }
                    }else{
                        // New comments beyond the old list's length are appended at the end.
                        comments.add(i, curComment);
                        adapter.notifyItemInserted(i + 3);
                    }
                }

                // Extra old entries are removed from the end backwards so that each index still to
                // be removed stays valid. Any comments paged in earlier are dropped here, and
                // paging starts again from offset 0.
                int originalSize = comments.size();
                int latestSize = post.getCommentList().size();
                if (originalSize > latestSize) {
                    for (int i = originalSize - 1; i >= latestSize; i--) {
                        comments.remove(i);
                        adapter.notifyItemRemoved(i + 3);
                    }
                }
            }
        }
        refreshLayout.setRefreshing(false);
        finishLoading();
    }

    /**
     * The offset moves forward before the request. For example, after the first load it is 0, so
     * this asks for start=10.
     */
    private void loadMoreComments() {
        loading = true;
        commentStart += 10;
        RequestManager.getInstance().get(
                ApiUrls.buildApiUrl("/forum/comment.php", "postid="+postId+"&start="+commentStart),
                FORUM_COMMENTS, handler);
    }

    /**
     * A successful page is added after the current comments. On failure the offset steps back by
     * 10.
     */
    private void onCommentsLoaded(String response) {
        if (!TextUtils.equals("error", response)) {
            appendComments(response);
        } else {
            commentStart -= 10;
        }
        // Cleared even on "error", so a failed page can be retried by scrolling again; the offset
        // is stepped back so the retry asks for the same page.
        finishLoading();
    }

    /**
     * A refresh put off by a login runs here, and refreshPost sets loading again straight away, so
     * no other request can slip in between.
     */
    private void finishLoading() {
        loading = false;
        if (reloadAfterLogin) {
            reloadAfterLogin = false;
            refreshPost();
        }
    }

    /**
     * Posted to the main looper so that it runs after the current message, once the notify calls
     * above have reached the list. Position 2 is the last header row, just above the first
     * comment.
     */
    private void scrollToCommentTop(){
        new Handler().post(new Runnable(){
            @Override
            public void run() {
                rvComment.scrollToPosition(2);
            }});
    }

    /**
     * New rows begin after the headers and the existing comments. For example, 3 headers and 10
     * comments put the first new row at position 13, and the rows are announced in a single range.
     */
    private void appendComments(String response) {
        CommentListRet commentInfo = new Gson().fromJson(response, CommentListRet.class);
        int startIndex = 3 + comments.size();
        int addedCount = commentInfo.getCommentList().size();
        comments.addAll(commentInfo.getCommentList());
        adapter.notifyItemRangeInserted(startIndex, addedCount);
    }

    /**
     * COMMENT moves the paging offset forward by one and scrolls to the comment top, and
     * COMMENT_DELETE moves it back by one. LOGIN refreshes at once, or after the running request
     * through reloadAfterLogin. Any other action is ignored.
     */
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();

            switch (action) {
                case "COMMENT":
                    commentStart ++;
                    scrollToCommentTop();
                    break;
                case "COMMENT_DELETE":
                    commentStart --;
                    break;
                case "LOGIN":
                    if (loading) {
                        reloadAfterLogin = true;
                    } else {
                        refreshPost();
                    }
                    break;
            }
        }
    };

    /**
     * The post is deleted only after the user confirms in the dialog; dismissing it sends nothing.
     */
    private void confirmDelete(final String uid, final String postId) {
        ConfirmDialog confirmDialog = new ConfirmDialog(PostDetailActivity.this, getString(R.string.confirm_delete));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                deletePost(uid, postId);
            }
        });
        confirmDialog.show();
    }

    /**
     * Sends uid and postid as a form post; the reply is handled by onDeleteResult.
     */
    private void deletePost(String uid, String postid){
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("uid", uid);
        queryMap.put("postid", postid);
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/forum/delete.php", ""), FORUM_DELETE, handler, queryMap);
    }

    /**
     * When ret is 1, this broadcasts POST_DELETE with the post id so that other screens can drop
     * the post, then closes. Any other ret, or a reply that cannot be parsed, leaves the screen
     * open without a message, and parse errors are only printed.
     */
    public void onDeleteResult(String response) {
        try {
            JSONObject retJson = new JSONObject(response);
            int ret = retJson.getInt("ret");
            if (ret == 1) {
                Intent intent = new Intent();
                intent.setAction("POST_DELETE");
                intent.putExtra("postid", post.getPostid());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index of the chosen list item is sent as the report type. Indexes 0 to 5 map to "0" to
     * "5"; any other index shows the report error toast and sends nothing.
     */
    private void showReportDialog(final String uid, final String postId){
        final String[] reportArray = getResources().getStringArray(R.array.report_type);
        String reportReason = getString(R.string.report_reason);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(reportReason);
        builder.setItems(reportArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String reportType = "";
                switch (which) {
                    case 0:
                        reportType = "0";
                        break;
                    case 1:
                        reportType = "1";
                        break;
                    case 2:
                        reportType = "2";
                        break;
                    case 3:
                        reportType = "3";
                        break;
                    case 4:
                        reportType = "4";
                        break;
                    case 5:
                        reportType = "5";
                        break;
                }
                if (!reportType.equals("")) {
                    reportPost(uid, postId, reportType);
                }else{
                    Toast.makeText(PostDetailActivity.this, getString(R.string.report_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setCancelable(true).show();
    }

    /**
     * Sends uid, postid and type as a form post; the reply is handled by onReportResult.
     */
    private void reportPost(String uid, String postId, String reportType){
        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("uid", uid);
        queryMap.put("postid", postId);
        queryMap.put("type", reportType);
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/forum/report.php", ""), FORUM_REPORT, handler, queryMap);
    }

    /**
     * Shows the success toast when ret is 1 and the error toast for any other ret. A reply that
     * cannot be parsed shows nothing and is only printed.
     */
    private void onReportResult(String response) {
        try {
            JSONObject retJson = new JSONObject(response);
            int ret = retJson.getInt("ret");
            if (ret == 1) {
                Toast.makeText(this, getString(R.string.report_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.report_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MessageHandler handler = new MessageHandler(this);

    /**
     * A static class holding a weak reference, so a request still pending does not keep a
     * destroyed activity reachable. Messages that arrive after the activity has been collected are
     * dropped, and msg.obj is read as the response string.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<PostDetailActivity> activityRef;

        public MessageHandler(PostDetailActivity activity) {
            activityRef = new WeakReference<PostDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) return;

            String response;
            switch (msg.what) {
                case FORUM_DETAIL:
                    response = (String) msg.obj;
                    activityRef.get().onPostLoaded(response);
                    break;
                case FORUM_REFRESH_POST:
                    response = (String) msg.obj;
                    activityRef.get().onPostRefreshed(response);
                    break;
                case FORUM_COMMENTS:
                    response = (String) msg.obj;
                    activityRef.get().onCommentsLoaded(response);
                    break;
                case FORUM_DELETE:
                    response = (String) msg.obj;
                    activityRef.get().onDeleteResult(response);
                    break;
                case FORUM_REPORT:
                    response = (String) msg.obj;
                    activityRef.get().onReportResult(response);
                    break;
            }
        }
    }
}
