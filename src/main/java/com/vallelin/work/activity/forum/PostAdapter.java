/*
 * Fills recycled list rows from a shared list of forum posts and turns taps on each row into
 * navigation, like and unlike, comment, report, delete and share actions. bindPost fills a
 * PostViewHolder from the posts list. Its click listeners work out the list index again at click
 * time from the holder's adapter position, subtracting one when className names
 * ChannelDetailActivity or GoodFragment. Like, unlike, delete and report send form posts through
 * RequestManager tagged with codes 0, 3, 2 and 4, and PostHandler routes each reply by that code
 * to the matching handler. Like and unlike change the Post object and the row at once, before any
 * reply arrives, and some actions also send local broadcasts.
 */
package com.vallelin.work.activity.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.forum.channel.ChannelDetailActivity;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.GoldFlowView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.custom.PostEchoDialog;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.User;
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
 * 社区帖子Adapter
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

    /**
     * Used for strings, colors, animations, preferences, broadcasts and starting activities. Every
     * activity started here gets FLAG_ACTIVITY_NEW_TASK, which lets startActivity work even when
     * this context is not an Activity.
     */
    private Context context;
    /**
     * Shared with the caller. The adapter reads Post objects from it and changes their like count
     * and like flag, but never adds or removes entries.
     */
    private List<Post> posts;
    private GoldFlowView goldFlowView;
    /**
     * Compared against simple class names in two places: to decide whether click handlers shift
     * the index by one, and whether like and unlike send a broadcast.
     */
    private String className;
    /**
     * One handler per adapter. The request code passed with each postForm call decides which
     * result method the reply reaches.
     */
    private PostHandler handler = new PostHandler(this);

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        bindPost(holder, position);
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    public PostAdapter(Context context, List<Post> posts, GoldFlowView goldFlowView, String className) {
        this.posts = posts;
        this.context = context;
        this.className = className;
        this.goldFlowView = goldFlowView;
    }

    /**
     * Leaves goldFlowView null.
     */
    public PostAdapter(Context context, List<Post> posts, String className) {
        this.posts = posts;
        this.context = context;
        this.className = className;
    }

    public PostViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params and leaves attaching the row to RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        PostViewHolder vh = new PostViewHolder(v);
        return vh;
    }

    @Override
    public int getItemCount() {
        // The row count is exactly the list size; no extra row is counted here, even though some
        // click handlers subtract one from the position.
        return posts.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Binds by the position passed in, reading posts directly. The listeners set here ignore that
     * value and re-derive their index when clicked.
     */
    public void bindPost(final PostViewHolder p, int position) {
        final Post post = posts.get(position);
        User user = post.getUserInfo();

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

        // user icon
        p.icon.setDefaultImageResId(R.drawable.user_default);
        // The default and error images are the same placeholder, so a missing or failing icon URL
        // still shows user_default.
        p.icon.setErrorImageResId(R.drawable.user_default);
        p.icon.setImageUrl(user.getIconurl(), imageLoader);
        p.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because a recycled holder may now show a
                // different row. Under ChannelDetailActivity or GoodFragment, adapter position 3
                // becomes posts index 2.
                int position = p.getAdapterPosition();
                if (className.equals(ChannelDetailActivity.class.getSimpleName()) || className.equals(GoodFragment.class.getSimpleName())) {
                    position -= 1;
                }

                String uid = posts.get(position).getUid();
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("uid", uid);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // staff flag
        if (user.getType() == 2) {
            // A user type of 2 shows the staff badge. Both branches set visibility because a
            // recycled holder keeps whatever state the previous row left.
            p.staffFlag.setVisibility(View.VISIBLE);
        } else {
            p.staffFlag.setVisibility(View.GONE);
        }

        // location
        p.pos.setText(post.getAddress());
        // The text is set first. The container is hidden when the address is null or empty, since
        // TextUtils.isEmpty is true for both.
        if (TextUtils.isEmpty(post.getAddress())) {
            p.posContainer.setVisibility(View.GONE);
        } else {
            p.posContainer.setVisibility(View.VISIBLE);
        }

        // user info
        p.username.setText(user.getNick());

        // A blank company is hidden and its text cleared, so no old value remains on a reused row.
        if (TextUtils.isEmpty(user.getCompany())) {
            p.company.setVisibility(View.GONE);
            p.company.setText("");
        } else {
            p.company.setVisibility(View.VISIBLE);
            p.company.setText(user.getCompany());
        }

        // content
        SpannableStringBuilder str = EmojiHelper.showEmojiText(post.getContent(), context, p.content);
        p.content.setText(str);

        // photos
        p.photoList.setPhotoList(post.getPhotoList());

        // channel
        final String name = post.getName();
        final String channelId = post.getChannelid();
        // The channel name alone decides whether the channel chip shows. In the else branch the
        // listener is set to null so a reused row cannot open a previous post's channel.
        if (!TextUtils.isEmpty(name)) {
            p.channelLayout.setVisibility(View.VISIBLE);
            p.channelText.setText(name);
            p.channelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ChannelDetailActivity.class);
                    intent.putExtra("name", name);
                    intent.putExtra("channelid", channelId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        } else {
            p.channelLayout.setVisibility(View.GONE);
            p.channelLayout.setOnClickListener(null);
        }

        // 围观数
        p.scanNum.setText(String.valueOf(post.getScannum()));
        // The view count text is always set. The whole layout uses GONE when the count is zero or
        // less.
        if (post.getScannum() > 0) {
            p.scanLayout.setVisibility(View.VISIBLE);
        } else {
            p.scanLayout.setVisibility(View.GONE);
        }

        // 赞数
        if (post.getLikenum() > 0) {
            // Like and comment counts use INVISIBLE, which keeps their space in the layout, and
            // clear their text when the count is zero.
            p.likeNum.setVisibility(View.VISIBLE);
            p.likeNum.setText(String.valueOf(post.getLikenum()));
        } else {
            p.likeNum.setVisibility(View.INVISIBLE);
            p.likeNum.setText("");
        }

        // 是否赞
        if (posts.get(position).getIsLike().equals("1")) {
            // A post counts as liked only when isLike is the string "1". These are the same styles
            // likePost and unlikePost apply, so a rebind matches the state they left.
            p.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
            p.likeIcon.setText(context.getString(R.string.ico_collect_selected));
            p.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.main4));
            p.likeNum.setTextColor(ContextCompat.getColor(context, R.color.main4));
        } else {
            p.likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
            p.likeIcon.setText(context.getString(R.string.ico_collect));
            p.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            p.likeNum.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        }

        // 赞
        p.likeLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // The toggle reads the Post's current isLike. likePost and unlikePost flip that
                // flag at once, so a second tap reverses the first without waiting for the server.
                int position = p.getAdapterPosition();
                if (className.equals(ChannelDetailActivity.class.getSimpleName()) || className.equals(GoodFragment.class.getSimpleName())) {
                    position -= 1;
                }

                if (posts.get(position).getIsLike().equals("1")) { // 已赞，取消
                    unlikePost(p, position);
                } else { // 未赞，点赞
                    likePost(p, position);
                }
            }
        });

        // 評論
        if (post.getCommentnum() > 0) {
            // A count of 0 hides the number but keeps its space.
            p.commentNum.setVisibility(View.VISIBLE);
            p.commentNum.setText(String.valueOf(post.getCommentnum()));
        } else {
            p.commentNum.setVisibility(View.INVISIBLE);
            p.commentNum.setText("");
        }

        p.commentLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // Opens the detail page with isCommentClick true. A plain row tap opens the same
                // page without that extra.
                int position = p.getAdapterPosition();
                if (className.equals(ChannelDetailActivity.class.getSimpleName()) || className.equals(GoodFragment.class.getSimpleName())) {
                    position -= 1;
                }

                Intent intent = new Intent(context, PostDetailActivity.class);
                intent.putExtra("postid", posts.get(position).getPostid());
                intent.putExtra("isCommentClick", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // echo操作
        p.echoLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // The menu receives the shifted index, and its delete, report and share actions
                // all use that index later.
                int position = p.getAdapterPosition();
                if (className.equals(ChannelDetailActivity.class.getSimpleName()) || className.equals(GoodFragment.class.getSimpleName())) {
                    position -= 1;
                }

                showPostMenu(p, position);
            }
        });

        // 点击帖子移动到详情页面
        p.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the activity from the clicked view's context rather than the adapter's
                // context field.
                int position = p.getAdapterPosition();
                if (className.equals(ChannelDetailActivity.class.getSimpleName()) || className.equals(GoodFragment.class.getSimpleName())) {
                    position -= 1;
                }
                Post post = posts.get(position);
                Intent intent = new Intent(v.getContext(), PostDetailActivity.class);
                intent.putExtra("postid", post.getPostid());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Sends the like request tagged 0, then updates the model and row without waiting. For
     * example, likenum 4 becomes 5 and isLike becomes "1". The reply only drives a toast and
     * gold-task handling; it never touches this row.
     */
    private void likePost(PostViewHolder p, int position) {
        // 调用点赞API
        String url = ApiUrls.buildApiUrl("/like/like.php", "");
        Map<String, String> params = new HashMap<String, String>();
        // The uid comes from the "user" preferences. otype "6" is the fixed object type sent for
        // posts by both like and unlike.
        params.put("uid", UserPrefs.getInstance(context, "user").getUid());
        params.put("oid", posts.get(position).getPostid());
        params.put("otype", "6");
        RequestManager.getInstance().postForm(url, 0, handler, params);

        // A "LIKE" broadcast goes out only when className is GoodFragment, FriendFragment or
        // NearbyFragment. It carries className so the source list can be told apart.
        if (className.equals(GoodFragment.class.getSimpleName())
                || className.equals(FriendFragment.class.getSimpleName())
                || className.equals(NearbyFragment.class.getSimpleName())) {
            Intent intent = new Intent();
            intent.setAction("LIKE");
            intent.putExtra("oid", posts.get(position).getPostid());
            intent.putExtra("otype", "6");
            intent.putExtra("className", className);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        p.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.main4));

        // The pre-increment stores the new count in the model and reuses it for the text, so both
        // show the same value.
        int likenum = posts.get(position).getLikenum();
        posts.get(position).setLikenum(++likenum);
        posts.get(position).setIsLike("1");
        p.likeNum.setText(String.valueOf(likenum));
        p.likeNum.setVisibility(View.VISIBLE);
        p.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
        p.likeIcon.setText(context.getString(R.string.ico_collect_selected));
        p.likeNum.setTextColor(ContextCompat.getColor(context, R.color.main4));
        p.likeIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like));
    }

    /**
     * A ret of 0 shows the has_liked toast. Any other ret is treated as a new like. If taskret is
     * also 1, it broadcasts TASK_COMPLETE and adds taskgoldnum to the stored gold. A missing key
     * or bad JSON makes org.json throw, and the catch only prints the error.
     */
    private void handleLikeResult(String result) {
        String toastStr = context.getString(R.string.has_liked);

        try {
            JSONObject json = new JSONObject(result);
            int ret = json.getInt("ret");
            if (ret == 0) { // 已赞
                Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
            } else { // 点赞成功
                if (json.getInt("taskret") == 1) { // 金币任务
                    Intent intent = new Intent();
                    intent.setAction("TASK_COMPLETE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    int gold = json.getInt("taskgoldnum");
                    UserPrefs.getInstance(context, "user").addGold(gold);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The mirror of likePost with request code 3 and an "UNLIKE" broadcast. It lowers the count
     * and clears the flag before any reply.
     */
    private void unlikePost(PostViewHolder p, int position) {
        // 调用取消点赞API
        String url = ApiUrls.buildApiUrl("/like/unlike.php", "");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserPrefs.getInstance(context, "user").getUid());
        params.put("oid", posts.get(position).getPostid());
        params.put("otype", "6");
        RequestManager.getInstance().postForm(url, 3, handler, params);

        if (className.equals(GoodFragment.class.getSimpleName())
                || className.equals(FriendFragment.class.getSimpleName())
                || className.equals(NearbyFragment.class.getSimpleName())) {
            Intent intent = new Intent();
            intent.setAction("UNLIKE");
            intent.putExtra("oid", posts.get(position).getPostid());
            intent.putExtra("otype", "6");
            intent.putExtra("className", className);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        p.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.gray_999));

        int likenum = posts.get(position).getLikenum();
        // A count of 1 becomes 0. The next check then hides the number, and so would a count that
        // drops below zero.
        posts.get(position).setLikenum(--likenum);
        posts.get(position).setIsLike("0");
        p.likeNum.setText(String.valueOf(likenum));

        if (likenum <= 0) {
            p.likeNum.setVisibility(View.INVISIBLE);
            p.likeNum.setText("");
        }

        p.likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
        p.likeIcon.setText(context.getString(R.string.ico_collect));
        p.likeNum.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        p.likeIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like));
    }

    /**
     * Only ret 0 produces a toast. Any other reply is silent, and parse failures are only printed.
     */
    private void handleUnlikeResult(String result) {
        String toastStr = context.getString(R.string.has_unliked);

        try {
            JSONObject json = new JSONObject(result);
            int ret = json.getInt("ret");
            if (ret == 0) { // 已取消赞
                Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Comparing the stored uid with the post's uid decides the menu: the post's owner sees delete
     * instead of report, and everyone else sees report. The position is fixed when the menu opens.
     */
    private void showPostMenu(final PostViewHolder p, final int position) {
        final PostEchoDialog dialog = new PostEchoDialog(context);

        final String uid = UserPrefs.getInstance(context, "user").getUid();
        if (uid.equals(posts.get(position).getUid())) {
            dialog.hideReportButton();
            dialog.showDeleteButton();
        } else {
            dialog.showReportButton();
            dialog.hideDeleteButton();
        }

        dialog.setReportListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog(uid, posts.get(position).getPostid());
                dialog.dismiss();
            }
        });

        dialog.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePost(position, uid, posts.get(position).getPostid());
                dialog.dismiss();
            }
        });

        dialog.setShareListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share link uses the web host and postid. The image is the first photo, or a
                // static default when the post has none. The description is the content passed
                // through decodeEmoji, and the title joins a forum prefix with the poster's
                // nickname.
                String defaultImgUrl = ApiUrls.staticHost() + "/imgm/forum_default.jpg";
                String shareUrl = ApiUrls.webHost() + "/forum/detail.php?postid=" + posts.get(position).getPostid();

                String imgUrl = posts.get(position).getPhotoList().size() > 0 ? posts.get(position).getPhotoList().get(0).getUrl() : defaultImgUrl;

                String title = "【示例论坛】-" + posts.get(position).getUserInfo().getNick() + "的动态";
                String desc = EmojiHelper.decodeEmoji(posts.get(position).getContent());

                SharePopup popup = new SharePopup(context, p.itemView, shareUrl, title, desc, imgUrl);

                popup.show();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends the delete request tagged 2, whose reply PostHandler only logs. The POST_DELETE
     * broadcast is sent at once without waiting for that reply, and the posts list is not changed
     * here.
     */
    private void deletePost(int position, String uid, String postid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("postid", postid);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/forum/delete.php", ""), 2, handler, params);

        // broadcast the deletion
        Intent intent = new Intent();
        intent.setAction("POST_DELETE");
        intent.putExtra("postid", posts.get(position).getPostid());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Writes to Log.i under the "shili" tag. It is used for delete replies.
     */
    public void logMessage(String message) {
        Log.i("shili", message);
    }

    /**
     * Static, holding the adapter only through a WeakReference, so pending replies do not keep the
     * adapter reachable. Once the adapter has been collected, replies are dropped.
     */
    private static class PostHandler extends Handler {

        private final WeakReference<PostAdapter> adapterRef;

        public PostHandler(PostAdapter adapter) {
            adapterRef = new WeakReference<PostAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (adapterRef.get() == null) {
                return;
            }

            // Code 0 is a like reply, 3 an unlike, 2 a delete and 4 a report. Any other code is
            // ignored, and each reply body is cast to String.
            switch (msg.what) {
                case 0:
                    adapterRef.get().handleLikeResult((String) msg.obj);
                    break;
                case 3:
                    adapterRef.get().handleUnlikeResult((String) msg.obj);
                    break;
                case 2:
                    adapterRef.get().logMessage((String) msg.obj);
                    break;
                case 4:
                    adapterRef.get().handleReportResult((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }


    private void showReportDialog(final String uid, final String postid) {
        AlertDialog.Builder builder;

        // The report_type string array supplies the list items, and the tapped item's index
        // arrives as which.
        String[] types = context.getResources().getStringArray(R.array.report_type);

        String title = context.getString(R.string.report_reason);

        builder = new AlertDialog.Builder(context).setTitle(title).setItems(types, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes 0 through 5 map to the type strings "0" through "5", so tapping the
                // third item sends "2". Any other index leaves the type empty and shows
                // report_error instead of sending a report.
                String type = "";
                switch (which) {
                    case 0:
                        type = "0";
                        break;
                    case 1:
                        type = "1";
                        break;
                    case 2:
                        type = "2";
                        break;
                    case 3:
                        type = "3";
                        break;
                    case 4:
                        type = "4";
                        break;
                    case 5:
                        type = "5";
                        break;
                    default:
                        break;
                }

                if (!type.equals("")) {
                    reportPost(uid, postid, type);
                } else {
                    Toast.makeText(context, context.getString(R.string.report_error), Toast.LENGTH_SHORT).show();
                }
            }
        }).setCancelable(true);

        builder.show();
    }

    /**
     * Sends the report tagged 4 so that handleReportResult receives the reply.
     */
    private void reportPost(String uid, String postid, String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("postid", postid);
        params.put("type", type);

        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/forum/report.php", ""), 4, handler, params);
    }

    /**
     * Here ret 1 means success and every other value is a failure. The like replies are read the
     * other way, with ret 0 as the special case. Parse errors are only printed, and no toast is
     * shown for them.
     */
    private void handleReportResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int ret = json.getInt("ret");
            if (ret == 1) { // 举报成功
                Toast.makeText(context, context.getString(R.string.report_success), Toast.LENGTH_SHORT).show();
            } else { // 举报失败
                Toast.makeText(context, context.getString(R.string.report_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every child view once when the row is inflated, so each bind only sets values on
     * these public fields.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView username, pos, content, company;
        public LinearLayout scanLayout, commentLayout, likeLayout, posContainer, echoLayout, channelLayout;
        public PhotoListView photoList;
        public TextView scanNum, commentNum, likeNum, likeIcon, channelText;
        public RelativeLayout staffFlag;

        public PostViewHolder(View v) {
            super(v);
            icon = (CircleImageView) v.findViewById(R.id.icon);
            staffFlag = (RelativeLayout) v.findViewById(R.id.layout_staff_flag);
            username = (TextView) v.findViewById(R.id.username);
            company = (TextView) v.findViewById(R.id.company);
            posContainer = (LinearLayout) v.findViewById(R.id.pos_container);
            pos = (TextView) v.findViewById(R.id.pos);
            content = (TextView) v.findViewById(R.id.content);
            photoList = (PhotoListView) v.findViewById(R.id.post_photo_list);

            scanLayout = (LinearLayout) v.findViewById(R.id.scan);
            scanNum = (TextView) v.findViewById(R.id.scan_num);
            commentLayout = (LinearLayout) v.findViewById(R.id.comment);
            commentNum = (TextView) v.findViewById(R.id.comment_num);
            likeLayout = (LinearLayout) v.findViewById(R.id.like);
            likeIcon = (TextView) v.findViewById(R.id.like_icon);
            likeNum = (TextView) v.findViewById(R.id.like_num);
            echoLayout = (LinearLayout) v.findViewById(R.id.echo);
            channelLayout = (LinearLayout) v.findViewById(R.id.layout_channel);
            channelText = (TextView) v.findViewById(R.id.tv_channel);
        }
    }
}
