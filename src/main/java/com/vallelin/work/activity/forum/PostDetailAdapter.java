/*
 * Displays one forum post and its comments in a RecyclerView, and sends comment, like, unlike and
 * delete requests for that post. Rows are fixed by position: 0 is the post body, 1 the
 * view/like/comment counters, 2 the liker avatars, and 3 onward the comments, where position p
 * shows comments.get(p - 3). User actions update the Post model and rows at once, then call
 * RequestManager.postForm with a numeric code and the shared ResultHandler. The handler routes
 * each reply by that code to the matching handle*Result method. Those methods show toasts,
 * broadcast events through LocalBroadcastManager and add task gold. setPost must be called before
 * the post rows or any network action can use the post.
 */
package com.vallelin.work.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.forum.channel.ChannelDetailActivity;
import com.vallelin.work.activity.general.LikeListActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.custom.PostEchoDialog;
import com.vallelin.work.custom.WriteBoxView;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.User;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The post rows (0 to 2) bind nothing while post is null, but getItemCount still counts them, so
 * the list always has three leading rows.
 */
public class PostDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The caller's list is used directly, not copied; newest comments are inserted at index 0 and
     * deletions remove from it.
     */
    private List<CommentInfo> comments;
    private Post post;
    private WriteBoxView writeBox;
    /**
     * User id that the next comment replies to; "0" means a plain comment. submitComment resets it
     * to "0" after each send.
     */
    private String replyToId = "0";

    /**
     * Turns postForm replies into adapter calls on the handler's thread; msg.what is the code each
     * request passed (0 comment, 1 like, 2 unlike, 3 delete) and msg.obj is the reply text.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<PostDetailAdapter> adapterRef;

        public ResultHandler(PostDetailAdapter adapter) {
            adapterRef = new WeakReference<PostDetailAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only a weak reference is held, so a pending reply does not keep the adapter alive;
            // once it has been collected, the message is dropped.
            if (adapterRef.get() == null) {
                return;
            }
            int what = msg.what;
            switch (what) {
                case 0:
                    adapterRef.get().handleCommentResult((String) msg.obj);
                    break;
                case 1:
                    adapterRef.get().handleLikeResult((String) msg.obj);
                    break;
                case 2:
                    adapterRef.get().handleUnlikeResult((String) msg.obj);
                    break;
                case 3:
                    adapterRef.get().handleDeleteResult((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Built in the field initializer with the no-argument Handler constructor, so it binds to the
     * Looper of the thread that creates the adapter.
     */
    private ResultHandler handler = new ResultHandler(this);

    /**
     * Hooks the write box's send action to submitComment using the current replyToId; when the
     * network is down, only a toast is shown and the reply target and text stay as they are.
     */
    public PostDetailAdapter(final Context ctx, List<CommentInfo> item, final WriteBoxView writeBox) {
        this.context = ctx;
        this.comments = item;
        this.writeBox = writeBox;
        this.writeBox.setOnSendListener(new WriteBoxView.OnSendListener() {
            @Override
            public void onSend(String content) {
                //判断网络是否可用
                if (AppUpdater.isNetworkAvailable(context)) {
                    submitComment(content, replyToId);
                    // After sending, the button text and hint go back to plain comment mode,
                    // matching the replyToId reset inside submitComment.
                    writeBox.setSendText(context.getString(R.string.send));
                    writeBox.setContentHint(context.getString(R.string.write_something));
                } else {
                    Toast.makeText(context, context.getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public void setPost(Post post) {
        this.post = post;
    }

    /**
     * The view type from getItemViewType picks the layout: 0 post, 1 stats, 2 likes, and any other
     * value a comment.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_detail_content, parent, false);
            return new PostHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_detail_echo, parent, false);
            return new StatsHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_detail_like, parent, false);
            return new LikeHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
            return new CommentHolder(view);
        }
    }

    /**
     * Each branch checks the view type for this position; the post branches also require a
     * non-null post and a holder of the expected class, so they leave rows blank until setPost.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == 3) {
            final CommentHolder commentHolder = (CommentHolder) holder;
            // Comment rows start at position 3, so position 3 shows comments.get(0), the newest
            // after an insert.
            CommentInfo ci = comments.get(position - 3);
            commentHolder.icon.setDefaultImageResId(R.drawable.user_default);
            commentHolder.icon.setErrorImageResId(R.drawable.user_default);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            commentHolder.icon.setImageUrl(ci.getUserInfo().getIconurl(), imageLoader);
            final String uid = ci.getUserInfo().getUid();
            commentHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("uid", uid);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            if (ci.getUserInfo().getType() == 2) {
                commentHolder.staffFlag.setVisibility(View.VISIBLE);
            } else {
                commentHolder.staffFlag.setVisibility(View.GONE);
            }
            String uname = ci.getUserInfo().getNick();
            commentHolder.username.setText(uname);

            String replyToUsername = "";
            if (ci.getToUserInfo() != null) {
                replyToUsername = ci.getToUserInfo().getNick();
            }

            String replyToStr = context.getString(R.string.reply);
            if (TextUtils.isEmpty(replyToUsername)) {
                SpannableStringBuilder str = EmojiHelper.showEmojiText(ci.getContent(), context, commentHolder.content);
                commentHolder.content.setText(str);
            } else {
                // The reply prefix, target name and a full-width colon are joined before emoji
                // processing. The style span then covers the name and the colon: with a 2-char
                // prefix and the name "Ann", it spans offsets 2 to 6.
                SpannableStringBuilder str = EmojiHelper.showEmojiText(replyToStr + replyToUsername + "：" + ci.getContent(), context, commentHolder.content);
                str.setSpan(new TextAppearanceSpan(context, R.style.item_comment),
                        replyToStr.length(), replyToStr.length() + replyToUsername.length() + "：".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentHolder.content.setText(str);
            }

            commentHolder.time.setText(ci.getCtime());

            // A tap on your own comment only hints that a long press deletes it; a tap on anyone
            // else's comment makes its author the reply target.
            holder.itemView.setOnClickListener(new LoginCheckClickListener() {
                @Override
                public void click(View v) {
                    // The position is read at click time, not captured at bind, so the index stays
                    // right after comments are inserted or removed above this row.
                    int newPos = holder.getAdapterPosition() - 3;
                    String deleteMsg = context.getString(R.string.long_click_delete);

                    String currentUid = UserPrefs.getInstance(context, "user").getUid();
                    String commentUid = comments.get(newPos).getUserInfo().getUid();
                    String commentUsername = comments.get(newPos).getUserInfo().getNick();

                    if (currentUid.equals(commentUid)) {
                        Toast.makeText(context, deleteMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        setReplyTarget(commentUid, commentUsername);
                    }
                }
            });
            // Long press offers deletion only when the comment's author uid equals the logged-in
            // uid from the "user" prefs.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int newPos = holder.getAdapterPosition() - 3;

                    String currentUid = UserPrefs.getInstance(context, "user").getUid();
                    String commentUid = comments.get(newPos).getUserInfo().getUid();

                    if (currentUid.equals(commentUid)) {
                        confirmDelete(currentUid, comments.get(newPos).getCid(), newPos);
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        if (getItemViewType(position) == 0 && post != null && holder instanceof PostHolder) {
            PostHolder postHolder = (PostHolder) holder;
            postHolder.userIcon.setDefaultImageResId(R.drawable.user_default);
            postHolder.userIcon.setErrorImageResId(R.drawable.user_default);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            // The user's icon field is parsed as an integer; a value above 0 loads iconurl,
            // otherwise an empty URL is passed.
            if (Integer.parseInt(post.getUserInfo().getIcon()) > 0) {
                postHolder.userIcon.setImageUrl(post.getUserInfo().getIconurl(), imageLoader);
            } else {
                postHolder.userIcon.setImageUrl("", imageLoader);
            }
            postHolder.userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("uid", post.getUid());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            if (post.getUserInfo().getType() == 2) {
                postHolder.staffFlag.setVisibility(View.VISIBLE);
            } else {
                postHolder.staffFlag.setVisibility(View.GONE);
            }
            postHolder.username.setText(post.getUserInfo().getNick());
            User user = post.getUserInfo();
            if (TextUtils.isEmpty(user.getCompany())) {
                postHolder.company.setVisibility(View.GONE);
                postHolder.company.setText("");
            } else {
                postHolder.company.setVisibility(View.VISIBLE);
                postHolder.company.setText(user.getCompany());
            }
            // The address container is hidden when there is no address, but pos is set either way
            // so a recycled holder never shows a previous post's address.
            if (TextUtils.isEmpty(post.getAddress())) {
                postHolder.posContainer.setVisibility(View.GONE);
            } else {
                postHolder.posContainer.setVisibility(View.VISIBLE);
            }
            postHolder.pos.setText(post.getAddress());
            postHolder.content.setText(EmojiHelper.showEmojiText(post.getContent(), context, postHolder.content));
            postHolder.photoList.setClick(true);
            postHolder.photoList.setPhotoList(post.getPhotoList());

            final String channelName = post.getName();
            final String channelId = post.getChannelid();
            if (!TextUtils.isEmpty(channelName)) {
                postHolder.channelLayout.setVisibility(View.VISIBLE);
                postHolder.channelName.setText(channelName);
                postHolder.channelLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ChannelDetailActivity.class);
                        intent.putExtra("name", channelName);
                        intent.putExtra("channelid", channelId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            } else {
                postHolder.channelLayout.setVisibility(View.GONE);
                // Clearing the listener stops a recycled holder from opening the channel of an
                // earlier bind.
                postHolder.channelLayout.setOnClickListener(null);
            }
        }

        // The stats row shows the view count, a like toggle and the comment count. likePost and
        // unlikePost also restyle this holder directly, without rebinding it.
        if (getItemViewType(position) == 1 && post != null && holder instanceof StatsHolder) {
            final StatsHolder statsHolder = (StatsHolder) holder;
            statsHolder.scanNum.setText(String.valueOf(post.getScannum()));
            if (post.getScannum() > 0) {
                statsHolder.scanLayout.setVisibility(View.VISIBLE);
            } else {
                statsHolder.scanLayout.setVisibility(View.GONE);
            }

            //点赞数
            if (post.getIsLike().equals("1")) {
                statsHolder.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
                statsHolder.likeIcon.setText(context.getString(R.string.ico_collect_selected));
                statsHolder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.main4));
                statsHolder.likeNum.setTextColor(ContextCompat.getColor(context, R.color.main4));
            } else {
                statsHolder.likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
                statsHolder.likeIcon.setText(context.getString(R.string.ico_collect));
                statsHolder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
                statsHolder.likeNum.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            }
            // INVISIBLE rather than GONE keeps the count's space, so the row layout does not shift
            // when the count reaches or leaves zero.
            if (post.getLikenum() > 0) {
                statsHolder.likeNum.setVisibility(View.VISIBLE);
                statsHolder.likeNum.setText(String.valueOf(post.getLikenum()));
            } else {
                statsHolder.likeNum.setVisibility(View.INVISIBLE);
                statsHolder.likeNum.setText("");
            }
            // The toggle reads isLike at click time, so consecutive taps alternate between
            // likePost and unlikePost.
            statsHolder.likeLayout.setOnClickListener(new LoginCheckClickListener() {
                @Override
                public void click(View v) {
                    if (post.getIsLike().equals("1")) {
                        unlikePost(statsHolder);
                    } else {
                        likePost(statsHolder);
                    }
                }
            });
            //评论数
            if (post.getCommentnum() > 0) {
                statsHolder.commentNum.setVisibility(View.VISIBLE);
                statsHolder.commentNum.setText(String.valueOf(post.getCommentnum()));
            } else {
                statsHolder.commentNum.setVisibility(View.INVISIBLE);
                statsHolder.commentNum.setText("");
            }
            // Tapping the comment counter only opens the soft keyboard; the reply target is left
            // as it is.
            statsHolder.commentLayout.setOnClickListener(new LoginCheckClickListener() {
                @Override
                public void click(View v) {
                    writeBox.showSoftInput();
                }
            });


        }

        // Avatars are removed before being added again, because a recycled or rebound holder would
        // otherwise stack duplicate avatars.
        if (getItemViewType(position) == 2 && post != null && holder instanceof LikeHolder) {
            LikeHolder likeHolder = (LikeHolder) holder;
            likeHolder.likeList.removeAllViews();
            addLikeAvatars(likeHolder.likeList);
            likeHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, LikeListActivity.class);
                    intent.putExtra("oid", post.getPostid());
                    intent.putExtra("otype", "6");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            // The {num} placeholder is replaced with the like count, e.g. 5 likes puts "5" in its
            // place, after the ellipsis text.
            String likeStr = context.getString(R.string.ellipsis)
                    + context.getString(R.string.like_num).replace("{num}", String.valueOf(post.getLikenum()));
            likeHolder.likeText.setText(likeStr);

            // The whole like row is hidden when the liker list is null or empty, even though
            // avatars and text were set above.
            if (post.getLikeUserList() != null && post.getLikeUserList().size() > 0) {
                likeHolder.likeLayout.setVisibility(View.VISIBLE);
            } else {
                likeHolder.likeLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The three fixed rows come first, so 5 comments give 8 rows and an empty list still gives
        // 3.
        return comments.size() + 3;
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, which returns RecyclerView.NO_ID when stable ids are not
        // enabled.
        return super.getItemId(position);
    }

    /**
     * Positions 0, 1 and 2 map to their own types; every later position is a comment row (type 3).
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == 1) {
            return 1;
        } else if (position == 2) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Caches the views of the post body row so binding does not repeat findViewById lookups.
     */
    public class PostHolder extends RecyclerView.ViewHolder {
        public CircleImageView userIcon;
        public RelativeLayout staffFlag;
        public TextView username;
        public TextView company;//公司
        public LinearLayout posContainer;
        public TextView pos;
        public TextView content;//内容
        public PhotoListView photoList;//文章图片列表

        public LinearLayout channelLayout;//文章频道 布局
        public TextView channelName;//文章频道 名

        public PostHolder(View v) {
            super(v);
            userIcon = (CircleImageView) v.findViewById(R.id.user_icon);
            staffFlag = (RelativeLayout) v.findViewById(R.id.layout_staff_flag);
            username = (TextView) v.findViewById(R.id.username);
            company = (TextView) v.findViewById(R.id.company);
            posContainer = (LinearLayout) v.findViewById(R.id.pos_container);
            pos = (TextView) v.findViewById(R.id.pos);
            photoList = (PhotoListView) v.findViewById(R.id.post_photo_list);
            content = (TextView) v.findViewById(R.id.content);

            channelLayout = (LinearLayout) v.findViewById(R.id.layout_channel);
            channelName = (TextView) v.findViewById(R.id.tv_channel);
        }
    }

    /**
     * Caches the views of one comment row, including the staff badge shown for user type 2.
     */
    public class CommentHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public RelativeLayout staffFlag;
        public TextView username;
        public TextView content;
        public TextView time;

        public CommentHolder(View v) {
            super(v);
            icon = (CircleImageView) v.findViewById(R.id.comment_icon);
            staffFlag = (RelativeLayout) v.findViewById(R.id.layout_staff_flag);
            username = (TextView) v.findViewById(R.id.username);
            content = (TextView) v.findViewById(R.id.content);
            time = (TextView) v.findViewById(R.id.time);
        }
    }

    /**
     * Holds the counter row's views; likePost and unlikePost receive this holder to restyle it on
     * the spot.
     */
    public class StatsHolder extends RecyclerView.ViewHolder {
        //访问数
        public LinearLayout scanLayout;
        public TextView scanNum;
        //评论数
        public LinearLayout commentLayout;
        public TextView commentNum;

        //点赞
        public LinearLayout likeLayout;
        public IconTextView likeIcon;
        public TextView likeNum;

        public StatsHolder(View v) {
            super(v);
            scanLayout = (LinearLayout) v.findViewById(R.id.scan);
            scanNum = (TextView) v.findViewById(R.id.scan_num);
            commentLayout = (LinearLayout) v.findViewById(R.id.comment);
            commentNum = (TextView) v.findViewById(R.id.comment_num);
            likeLayout = (LinearLayout) v.findViewById(R.id.like);
            likeIcon = (IconTextView) v.findViewById(R.id.like_icon);
            likeNum = (TextView) v.findViewById(R.id.like_num);
        }
    }

    /**
     * Holds the liker row; likeList is the container that addLikeAvatars fills.
     */
    public class LikeHolder extends RecyclerView.ViewHolder {
        public LinearLayout likeLayout;
        public LinearLayout likeList;
        public TextView likeText;

        public LikeHolder(View v) {
            super(v);
            likeLayout = (LinearLayout) v.findViewById(R.id.like_container);
            likeList = (LinearLayout) v.findViewById(R.id.like_list);
            likeText = (TextView) v.findViewById(R.id.like_text);
        }
    }

    //点赞名单
    private void addLikeAvatars(LinearLayout likeList) {
        // At most 8 avatars are added: 12 likers show the first 8, and 3 likers show all 3. The
        // liker list is read in its order, and likePost puts the current user first.
        int num = 0;
        if (post.getLikeUserList().size() > 8) {
            num = 8;
        } else {
            num = post.getLikeUserList().size();
        }
        for (int i = 0; i < num; i++) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_icon, null);
            CircleImageView circleImageView = (CircleImageView) v.findViewById(R.id.icon);
            circleImageView.setDefaultImageResId(R.drawable.user_default);
            circleImageView.setErrorImageResId(R.drawable.user_default);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            circleImageView.setImageUrl(post.getLikeUserList().get(i).getIconurl(), imageLoader);
            // Each avatar view is tagged with its uid; clicks use the captured uid below instead
            // of the tag.
            v.setTag(post.getLikeUserList().get(i).getUid());
            RelativeLayout staffFlag = (RelativeLayout) v.findViewById(R.id.layout_staff_flag);
            if (post.getLikeUserList().get(i).getType() == 2) {
                staffFlag.setVisibility(View.VISIBLE);
            }
            final String uid = post.getLikeUserList().get(i).getUid();
            circleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("uid", uid);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            likeList.addView(v);
        }
    }

    //设置回复人和焦点
    private void setReplyTarget(String commentUid, String commentUsername) {
        replyToId = commentUid;
        // The uid is parsed as an integer: above 0 switches the box to reply mode with the
        // author's name in the hint, otherwise it falls back to plain comment texts. A non-numeric
        // uid throws here.
        if (Integer.parseInt(replyToId) > 0) {
            String replyStr = context.getString(R.string.reply);
            writeBox.setSendText(replyStr);
            writeBox.setContentHint(replyStr + commentUsername);
        } else {
            String commentStr = context.getString(R.string.comment);
            String hintStr = context.getString(R.string.write_something);
            writeBox.setSendText(commentStr);
            writeBox.setContentHint(hintStr);
        }
        // A saved draft is loaded from the "editText" prefs under the post id joined with the
        // target uid (post "15", uid "7" gives key "157"). The cursor is then placed at its end.
        SpannableStringBuilder str = EmojiHelper.showEmojiText(
                UserPrefs.getInstance(context, "editText")
                        .getPostComment(post.getPostid() + commentUid), context, writeBox.getContent());
        writeBox.setContentText(str);
        writeBox.setContentSelection(str.length());
        writeBox.showSoftInput();
    }

    //提交文章评论
    private void submitComment(String comment, String touid) {
        String emptyMsg = context.getString(R.string.comment_empty);
        String errorMsg = context.getString(R.string.comment_too_long);

        // Only an exactly empty string is rejected; whitespace-only text passes this check.
        if (comment.equals("")) {
            Toast.makeText(context, emptyMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        // The limit counts Java chars: 300 is accepted and 301 is rejected with a toast.
        if (comment.length() > 300) {
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = UserPrefs.getInstance(context, "user").getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("oid", post.getPostid());
        params.put("otype", "6");
        params.put("content", comment);
        params.put("touid", touid);
        String url = ApiUrls.buildApiUrl("/comment/comment.php", "");
        // Code 0 makes ResultHandler pass the reply to handleCommentResult.
        RequestManager.getInstance().postForm(url, 0, handler, params);

        // The count is raised and row 1 refreshed before the server answers; the new comment row
        // itself only appears in handleCommentResult.
        int commentNum = post.getCommentnum() + 1;
        post.setCommentnum(commentNum);
        notifyItemChanged(1);
        // Reset after each submission, so the next send is a plain comment unless a comment is
        // tapped again.
        replyToId = "0";
    }

    //发表文章评论成功后
    private void handleCommentResult(String result) {
        // The literal reply "error" ends handling here, before enableSend runs.
        if (TextUtils.equals("error", result)) {
            return;
        }
        // Sending is turned back on for any other reply, even one that later fails to parse.
        writeBox.enableSend();
        String successMsg = context.getString(R.string.comment_success);
        try {
            JSONObject json = new JSONObject(result);
            // Only ret == 1 counts as success. When taskret is 1, a TASK_COMPLETE broadcast and a
            // gold award replace the success toast.
            if (json.getInt("ret") == 1) {
                if (json.getInt("taskret") == 1) {
                    Intent intent = new Intent();
                    intent.setAction("TASK_COMPLETE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    int taskGoldNum = json.getInt("taskgoldnum");
                    UserPrefs userPrefs = UserPrefs.getInstance(context, "user");
                    userPrefs.addGold(taskGoldNum);
                } else {
                    Toast.makeText(context, successMsg, Toast.LENGTH_SHORT).show();
                }
                CommentInfo info = new Gson().fromJson(json.getString("commentInfo"), CommentInfo.class);
                // The server's CommentInfo goes to the front of the list, which is adapter
                // position 3 because three fixed rows come first.
                comments.add(0, info);
                notifyItemInserted(3);

                // A COMMENT broadcast carries the post id and otype so other screens can react.
                Intent intent = new Intent();
                intent.setAction("COMMENT");
                intent.putExtra("oid", post.getPostid());
                intent.putExtra("otype", "6");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //提交文章点赞
    private void likePost(final StatsHolder statsHolder) {
        // Updates the model and the stats row at once, then sends the request with code 1, which
        // routes to handleLikeResult.
        String uid = UserPrefs.getInstance(context, "user").getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("oid", post.getPostid());
        params.put("otype", "6");
        String url = ApiUrls.buildApiUrl("/like/like.php", "");
        // Count, isLike and styling change without waiting for the reply; with 4 likes the row
        // shows 5 right after the tap.
        RequestManager.getInstance().postForm(url, 1, handler, params);
        int likeNum = post.getLikenum() + 1;
        post.setLikenum(likeNum);
        post.setIsLike("1");

        statsHolder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.main4));
        statsHolder.likeNum.setText(String.valueOf(likeNum));
        statsHolder.likeNum.setVisibility(View.VISIBLE);
        statsHolder.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
        statsHolder.likeIcon.setText(context.getString(R.string.ico_collect_selected));
        statsHolder.likeNum.setTextColor(ContextCompat.getColor(context, R.color.main4));
        statsHolder.likeIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like));

        // A minimal User with only uid and iconurl is put first in the liker list so row 2 shows
        // the current user's avatar on rebind.
        User user = new User();
        String icon = UserPrefs.getInstance(context, "user").getIconurl();
        user.setUid(uid);
        user.setIconurl(icon);
        post.getLikeUserList().add(0, user);
        notifyItemChanged(2);
    }

    private void handleLikeResult(String result) {
        String errorMsg = context.getString(R.string.has_liked);
        try {
            JSONObject json = new JSONObject(result);
            // ret == 0 shows the already-liked toast. Any other ret sends a LIKE broadcast and,
            // when taskret is 1, a TASK_COMPLETE broadcast plus a gold award.
            if (json.getInt("ret") == 0) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            } else {
                Intent likeIntent = new Intent();
                likeIntent.setAction("LIKE");
                likeIntent.putExtra("oid", post.getPostid());
                likeIntent.putExtra("otype", "6");
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                broadcastManager.sendBroadcast(likeIntent);

                if (json.getInt("taskret") == 1) {
                    Intent intent = new Intent();
                    intent.setAction("TASK_COMPLETE");
                    broadcastManager.sendBroadcast(intent);
                    int taskGoldNum = json.getInt("taskgoldnum");
                    UserPrefs userPrefs = UserPrefs.getInstance(context, "user");
                    userPrefs.addGold(taskGoldNum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors likePost: sends code 2 (routed to handleUnlikeResult), lowers the count, clears
     * isLike and restyles the row.
     */
    private void unlikePost(final StatsHolder statsHolder) {
        String url = ApiUrls.buildApiUrl("/like/unlike.php", "");

        Map<String, String> params = new HashMap<String, String>();
        String uid = UserPrefs.getInstance(context, "user").getUid();
        params.put("uid", uid);
        params.put("oid", post.getPostid());
        params.put("otype", "6");
        RequestManager.getInstance().postForm(url, 2, handler, params);

        int likeNum = post.getLikenum() - 1;
        post.setLikenum(likeNum);
        post.setIsLike("0");

        statsHolder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        statsHolder.likeNum.setText(String.valueOf(likeNum));
        // At zero or below, the count is blanked and made INVISIBLE, as onBindViewHolder does for
        // a count of 0.
        if (likeNum <= 0) {
            statsHolder.likeNum.setVisibility(View.INVISIBLE);
            statsHolder.likeNum.setText("");
        }
        statsHolder.likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
        statsHolder.likeIcon.setText(context.getString(R.string.ico_collect));
        statsHolder.likeNum.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        statsHolder.likeIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like));

        // Entries whose uid equals the current user's are removed from the liker list before row 2
        // is refreshed.
        for (int i = 0; i < post.getLikeUserList().size(); i++) {
            if (TextUtils.equals(post.getLikeUserList().get(i).getUid(), uid)) {
                post.getLikeUserList().remove(i);
            }
        }
        notifyItemChanged(2);
    }

    private void handleUnlikeResult(String result) {
        String errorMsg = context.getString(R.string.has_unliked);
        try {
            JSONObject json = new JSONObject(result);
            // ret == 0 shows the already-unliked toast; any other ret sends an UNLIKE broadcast
            // with the post id and otype.
            if (json.getInt("ret") == 0) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            } else {
                Intent rescissionIntent = new Intent();
                rescissionIntent.setAction("UNLIKE");
                rescissionIntent.putExtra("oid", post.getPostid());
                rescissionIntent.putExtra("otype", "6");
                LocalBroadcastManager.getInstance(context).sendBroadcast(rescissionIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmDelete(final String uid, final String cid, final int position) {
        // The shared post dialog is shown with its report and share buttons hidden, so only the
        // delete action remains.
        final PostEchoDialog dialog = new PostEchoDialog(context);
        dialog.hideReportButton();
        dialog.hideShareButton();
        dialog.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is looked up again by cid, since the list may have changed since
                // the long press.
                int index = -1;
                for (int i = 0; i < comments.size(); i++) {
                    if (TextUtils.equals(comments.get(i).getCid(), cid)) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    deleteComment(uid, cid, index);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends code 3 (routed to handleDeleteResult), then removes the comment locally before any
     * reply arrives.
     */
    private void deleteComment(String uid, String cid, int commentPosition) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("thread_cid", cid);
        params.put("oid", post.getPostid());
        params.put("otype", "6");
        String url = ApiUrls.buildApiUrl("/comment/delete.php", "");
        RequestManager.getInstance().postForm(url, 3, handler, params);

        comments.remove(commentPosition);
        // List index i sits at adapter position i + 3, so removing index 0 removes row 3. Row 1 is
        // then refreshed with the lowered count.
        notifyItemRemoved(commentPosition+3);
        int commentNum = post.getCommentnum() - 1;
        post.setCommentnum(commentNum);
        notifyItemChanged(1);
    }

    private void handleDeleteResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // ret == 1 shows a success toast and sends a COMMENT_DELETE broadcast. Any other ret,
            // or a parse failure, shows the delete-error toast.
            if (json.getInt("ret") == 1) {
                Toast.makeText(context, context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("COMMENT_DELETE");
                intent.putExtra("oid", post.getPostid());
                intent.putExtra("otype", "6");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Toast.makeText(context, context.getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
        }
    }
}
