/*
 * Binds forum posts into tiles whose height is half the screen width. Each tile shows the first
 * photo and the like and comment counts, and a tap opens the post detail screen. Like, unlike,
 * delete and report each send a form map through ActivityApiRequest with a request code (0, 3, 2
 * and 4). The replies arrive on MyHandler, which passes each one by msg.what to the matching
 * completion method. Like and unlike change the Post model and the row's views at once, before any
 * reply arrives. Delete stores the row index first so deleteComplete can report which row was
 * removed.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.PostEchoDialog;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.Photo;
import com.vallelin.work.model.Post;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.EmojiManager;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostGoodAdapter  extends RecyclerView.Adapter<PostGoodAdapter.ViewHolder> {

    /**
     * Holds the caller's list object itself. Rows look posts up in it by index both when binding
     * and when clicked.
     */
    private List<Post> mPostList;
    private Context mContext;
    /**
     * Holds only a weak reference to this adapter, so queued replies do not keep the adapter
     * alive. Replies that arrive after it is collected are dropped.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Written by the delete listener before the request is sent, and read by deleteComplete. Only
     * one pending delete is tracked, so a second delete before the first reply overwrites it.
     */
    private int mDeletePosition;
    private View mView;

    /**
     * Caches the child views of one item_post_good row so binding does not search the view tree
     * each time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView img;
        public LinearLayout comment;
        public TextView commentNum;
        public LinearLayout like;
        public TextView likeIcon;
        public TextView likeNum;
        public ImageView gradient;

        public ViewHolder(View view) {
            super(view);
            img = (NetworkImageView)view.findViewById(R.id.post_img);
            comment = (LinearLayout)view.findViewById(R.id.comment);
            commentNum = (TextView)view.findViewById(R.id.comment_num);
            like = (LinearLayout)view.findViewById(R.id.like);
            likeIcon = (TextView)view.findViewById(R.id.like_icon);
            likeNum = (TextView)view.findViewById(R.id.like_num);
            gradient = (ImageView)view.findViewById(R.id.iv_gradient);
        }
    }

    public PostGoodAdapter(Context context, List<Post> postList) {
        mPostList = postList;
        mContext = context;
    }

    // 创建新View，被LayoutManager所调用
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_post_good, parent, false);
        return new ViewHolder(view);
    }

    // 返回数据的总数
    public int getItemCount() {
        return mPostList.size();
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, which returns RecyclerView.NO_ID because stable ids are not
        // enabled here.
        return super.getItemId(position);
    }

    // 将数据与界面进行绑定的操作
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Post post = mPostList.get(position);
        ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();
        // The same gray colour is shown while the image loads and when loading fails.
        holder.img.setDefaultImageResId(R.color.gray_eee);
        holder.img.setErrorImageResId(R.color.gray_eee);
        // A post with no photos gets an empty URL. This clears any image left over from a recycled
        // row, so the gray default shows instead.
        if(post.getPhotoList().size() > 0)
            holder.img.setImageUrl(post.getPhotoList().get(0).getUrl(), mImageLoader);
        else
            holder.img.setImageUrl("", mImageLoader);

        holder.likeNum.setText(String.valueOf(post.getLikenum()));
        // A zero count is made INVISIBLE rather than GONE, so the tile keeps its layout space.
        if(post.getLikenum() > 0)
            holder.likeNum.setVisibility(View.VISIBLE);
        else
            holder.likeNum.setVisibility(View.INVISIBLE);

        holder.commentNum.setText(String.valueOf(post.getCommentnum()));
        if(post.getCommentnum() > 0)
            holder.commentNum.setVisibility(View.VISIBLE);
        else
            holder.commentNum.setVisibility(View.INVISIBLE);

        // The comment area opens the detail screen with isCommentClick set to true. The post id is
        // looked up from the list by the bound position when the click happens.
        holder.comment.setOnClickListener(new LoginOnClickListener() {
            @Override
            public void click(View v) {
                Intent intent = new Intent(mContext, PostDetailActivity.class);
                intent.putExtra("postid", mPostList.get(position).getPostid());
                intent.putExtra("isCommentClick", true);
                mContext.startActivity(intent);
            }
        });

        // Tapping anywhere else on the tile opens the same detail screen without the
        // isCommentClick extra.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Post post = mPostList.get(position);
                Intent intent = new Intent(v.getContext(), PostDetailActivity.class);
                intent.putExtra("postid", post.getPostid());
                v.getContext().startActivity(intent);
            }
        });

        // 修改item高度为屏幕宽度的一半
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The height is recomputed on every bind. For example, a 1080 px wide screen gives 540 px
        // tall rows.
        int screenWidth = dm.widthPixels;
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        lp.height = screenWidth / 2;
        holder.itemView.setLayoutParams(lp);
        holder.gradient.setImageResource(R.drawable.gradient);

    }


    /**
     * Sends the like request with code 0, sets isLike to "1", and raises the stored count. For
     * example, 4 becomes 5 and the count is shown.
     */
    private void like(ViewHolder holder, int position) {
        String url = ApiConf.api(ApiConf.LIKE, "");
        Map<String, String> map = new HashMap<>();
        String uid = SharePreferenceUtil.getInstance(mContext, "user").getUid();
        map.put("uid", uid);
        map.put("oid", mPostList.get(position).getPostid());
        map.put("otype", "6");
        ActivityApiRequest.getInstance().addPostRequestQueue(url, 0, mHandler, map);
        mPostList.get(position).setIsLike("1");
        holder.likeIcon.setText(mContext.getString(R.string.ico_collect_selected));
        holder.likeIcon.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        int num = mPostList.get(position).getLikenum() + 1;
        mPostList.get(position).setLikenum(num);
        holder.likeNum.setText(String.valueOf(num));
        holder.likeNum.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the has_liked toast only when ret is 0. Any other code shows nothing, and unparsable
     * JSON only prints a stack trace. The earlier change to the row and model is never rolled
     * back.
     */
    private void likeComplete(String jsonData) {
        String liked = mContext.getString(R.string.has_liked);
        try {
            int ret = new JSONObject(jsonData).getInt("ret");
            if(ret == 0) {
                Toast.makeText(mContext, liked, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the unlike request with code 3, sets isLike to "0", and lowers the stored count. For
     * example, 1 becomes 0, which hides the count.
     */
    private void unlike(ViewHolder holder, int position) {
        String url = ApiConf.api(ApiConf.UNLIKE, "");
        Map<String, String> map = new HashMap<>();
        String uid = SharePreferenceUtil.getInstance(mContext, "user").getUid();
        map.put("uid", uid);
        map.put("oid", mPostList.get(position).getPostid());
        map.put("otype", "6");
        ActivityApiRequest.getInstance().addPostRequestQueue(url, 3, mHandler, map);
        mPostList.get(position).setIsLike("0");
        holder.likeIcon.setText(mContext.getString(R.string.ico_collect_selected));
        holder.likeIcon.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        int num = mPostList.get(position).getLikenum() - 1;
        mPostList.get(position).setLikenum(num);
        holder.likeNum.setText(String.valueOf(num));
        if(num == 0) holder.likeNum.setVisibility(View.INVISIBLE);
        else holder.likeNum.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors likeComplete: the has_unliked toast appears only when ret is 0.
     */
    private void unlikeComplete(String obj) {
        String unliked = mContext.getString(R.string.has_unliked);
        try {
            int ret = new JSONObject(obj).getInt("ret");
            if(ret == 0) {
                Toast.makeText(mContext, unliked, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the action dialog for one post. Every button dismisses the dialog after its action
     * runs.
     */
    private void showEchoDialog(final ViewHolder holder, final int position) {

        final PostEchoDialog echoDialog = new PostEchoDialog(mContext);

        final String uid = SharePreferenceUtil.getInstance(mContext, "user").getUid();

        // The stored uid from the "user" preferences is compared with the post's uid. The author
        // gets Delete in place of Report, and everyone else gets Report.
        if(uid.equals(mPostList.get(position).getUid())) {
            echoDialog.hideReportButton();
            echoDialog.showDeleteButton();
        } else {
            echoDialog.showReportButton();
            echoDialog.hideDeleteButton();
        }

        // 点击举报
        echoDialog.setReportListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开举报选项
                postReportDialog(uid, mPostList.get(position).getPostid());
                echoDialog.dismiss();
            }
        });

        // 点击删除
        echoDialog.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index must be stored before the request, because deleteComplete receives
                // only the JSON reply and needs the index from here.
                mDeletePosition = position;
                delete(uid, mPostList.get(position).getPostid());
                echoDialog.dismiss();
            }
        });

        // 点击分享
        echoDialog.setShareListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 分享参数
                String imgUrl = "";
                // 分享连接
                String shareUrl = ApiConf.M_DOMAIN() + "/forum/detail.php?postid=" + mPostList.get(position).getPostid();
                // 获取第一张图片
                if(mPostList.get(position).getPhotoList().size() > 0) {
                    // Only the first photo is shared. A post with no photos shares an empty image
                    // URL.
                    imgUrl = mPostList.get(position).getPhotoList().get(0).getUrl();
                }
                // 分享标题，加入用户昵称
                String shareTitle = "【示例论坛】-" + mPostList.get(position).getUserInfo().getNick() + "的动态";
                // 显示分享框
                new SharePopup(mContext, holder.itemView, shareTitle, EmojiManager.convertToUnicode(mPostList.get(position).getContent()), imgUrl, shareUrl);
                echoDialog.dismiss();
            }
        });

        echoDialog.show();

    }

    /**
     * Sends the delete request with code 2. The list is not changed here; the result is reported
     * only through deleteComplete.
     */
    private void delete(String uid, String postid) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("postid", postid);
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.FORUM_DELETE, ""), 2, mHandler, map);
    }

    /**
     * For delete, success is ret == 1, unlike the like replies, which check for 0. On success it
     * sends a local "POST_DELETE" broadcast carrying the stored index, and a receiver is left to
     * remove the row. The adapter does not notify itself.
     */
    public void deleteComplete(String jsonData) {
        try {
            if(new JSONObject(jsonData).getInt("ret") == 1) {
                Intent intent = new Intent();
                intent.setAction("POST_DELETE");
                intent.putExtra("position", mDeletePosition);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the report reasons from the post_report_type array. A chosen reason is sent as a
     * report.
     */
    private void postReportDialog(final String uid, final String postid) {
        String[] mItems = mContext.getResources().getStringArray(R.array.post_report_type);
        String title = mContext.getString(R.string.report_reason);
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setItems(mItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String type = "";
                        // Choices 0 to 5 map to the same digit as a string; for example, which 3
                        // gives "3". Any later array entry leaves type empty and shows the
                        // report_error toast instead of sending a report.
                        switch (which) {
                            case 0 :
                                type = "0";
                                break;
                            case 1 :
                                type = "1";
                                break;
                            case 2 :
                                type = "2";
                                break;
                            case 3 :
                                type = "3";
                                break;
                            case 4 :
                                type = "4";
                                break;
                            case 5 :
                                type = "5";
                                break;
                        }
                        if(!type.equals("")) report(uid, postid, type);
                        else Toast.makeText(mContext, mContext.getString(R.string.report_error), Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(true)
                .show();
    }


    /**
     * Sends the report request with code 4.
     */
    private void report(String uid, String postid, String type) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("postid", postid);
        map.put("type", type);
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.FORUM_REPORT, ""), 4, mHandler, map);
    }

    /**
     * ret 1 shows the success toast and any other code shows the error toast. Unparsable JSON
     * shows nothing.
     */
    private void reportComplete(String jsonData) {
        try {
            if(new JSONObject(jsonData).getInt("ret") == 1) {
                Toast.makeText(mContext, mContext.getString(R.string.report_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.report_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created in a field initializer, so it runs on the looper of the thread that builds the
     * adapter.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<PostGoodAdapter> mAdapter;

        public MyHandler(PostGoodAdapter adapter) {
            mAdapter = new WeakReference<PostGoodAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if(mAdapter.get() != null) {
                // Codes 0, 2, 3 and 4 match the request codes passed to addPostRequestQueue. Any
                // other code is ignored. Each msg.obj is cast to a String holding the JSON reply.
                switch (msg.what) {
                    case 0:
                        mAdapter.get().likeComplete((String)msg.obj);
                        break;
                    case 2:
                        mAdapter.get().deleteComplete((String)msg.obj);
                        break;
                    case 3:
                        mAdapter.get().unlikeComplete((String)msg.obj);
                        break;
                    case 4:
                        mAdapter.get().reportComplete((String)msg.obj);
                        break;
                }
            }
        }
    }

}
