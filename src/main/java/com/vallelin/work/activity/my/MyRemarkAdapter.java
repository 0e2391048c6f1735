/*
 * Shows the current user's own company remarks in item_user_remark rows. The reviewer's avatar and
 * nickname come from the stored "user" preferences rather than from each remark; date,
 * emoji-converted content, star rating, four sub-scores, photos and like and comment counts come
 * from the remark. Tapping like on a remark not yet liked posts a like request and updates the
 * remark and the row at once without waiting for the reply. The reply comes back through
 * MyHandler, which holds the adapter weakly and only shows a toast when ret is 0. Tapping the row
 * attaches the stored user info to the remark and opens its detail screen.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.job.CompanyRemarkDetailActivity;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.User;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.EmojiManager;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyRemarkAdapter extends RecyclerView.Adapter<MyRemarkAdapter.ViewHolder> {

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the adapter must
     * be created on a thread that has one, normally the main thread.
     */
    private MyHandler mHandler = new MyHandler(this);
    private Context mContext;
    private SharePreferenceUtil mUtil;
    private List<CompanyRemark> mRemarkList;

    public MyRemarkAdapter(Context context, List<CompanyRemark> remarkList) {
        mContext = context;
        mRemarkList = remarkList;
        mUtil = SharePreferenceUtil.getInstance(mContext, "user");
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout companyLayout;
        public TextView company, name, time, score, content, commentNum, likeNum;
        public CircleImageView icon;
        public MyRatingBar ratingBar;
        public PhotoListView photoList;
        public LinearLayout comment, like;
        public IconTextView likeIcon;

        public ViewHolder(View view) {
            super(view);
            companyLayout = (LinearLayout) view.findViewById(R.id.layout_company);
            company = (TextView) view.findViewById(R.id.company);
            icon = (CircleImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            time = (TextView) view.findViewById(R.id.time);
            ratingBar = (MyRatingBar) view.findViewById(R.id.rating_bar);
            score = (TextView)view.findViewById(R.id.score);
            content = (TextView) view.findViewById(R.id.content);
            photoList = (PhotoListView) view.findViewById(R.id.photo_list);
            comment = (LinearLayout) view.findViewById(R.id.comment);
            commentNum = (TextView) view.findViewById(R.id.comment_num);
            like = (LinearLayout) view.findViewById(R.id.like);
            likeIcon = (IconTextView) view.findViewById(R.id.like_icon);
            likeNum = (TextView) view.findViewById(R.id.like_num);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_user_remark, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final CompanyRemark remark = mRemarkList.get(position);
        holder.company.setText(remark.getCompany());
        holder.companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), JobDetailActivity.class);
                intent.putExtra("companyid", remark.getCompanyid());
                intent.putExtra("companyname", remark.getCompany());
                v.getContext().startActivity(intent);
            }
        });
        holder.icon.setDefaultImageResId(R.drawable.user_default);
        holder.icon.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
        // Every row shows the stored user's avatar and nickname, since these rows list only that
        // user's remarks.
        holder.icon.setImageUrl(mUtil.getIconurl(), imageLoader);
        holder.name.setText(mUtil.getNick());
        // At least ten characters of ctime are required or substring throws.
        holder.time.setText(remark.getCtime().substring(0,10));
        holder.content.setText(EmojiManager.convertEmoji(remark.getContent(), mContext, holder.content));
        holder.ratingBar.setStar(remark.getTotalscore());
        // Each sub-score is used as score minus one into score_list, so it must run from 1 to the
        // array's length; an eat score of 3 reads scores[2], while 0 would index -1 and throw.
        String[] scores = mContext.getResources().getStringArray(R.array.score_list);
        String scoreTxt = mContext.getString(R.string.job_eat)+":"+scores[remark.getEatscore()-1]+" "+
                mContext.getString(R.string.job_room)+":"+scores[remark.getRoomscore()-1]+" "+
                mContext.getString(R.string.job)+":"+scores[remark.getJobscore()-1]+" "+
                mContext.getString(R.string.job_pay)+":"+scores[remark.getPayscore()-1];
        holder.score.setText(scoreTxt);
        holder.photoList.setPhotoList(remark.getPhotoList());
        holder.likeNum.setText(String.valueOf(remark.getLikenum()));
        // The count text is always set but hidden at zero; INVISIBLE keeps its space so the icon
        // does not shift.
        if(remark.getLikenum()>0){
            holder.likeNum.setVisibility(View.VISIBLE);
        }else{
            holder.likeNum.setVisibility(View.INVISIBLE);
        }
        // The like flag is compared as the string "1"; both branches set all four styles because
        // recycled holders may carry the other state.
        if(remark.getIsLike().equals("1")){
            holder.like.setBackgroundResource(R.drawable.border_main4_circle_tran);
            holder.likeIcon.setText(mContext.getString(R.string.ico_collect_selected));
            holder.likeIcon.setTextColor(ContextCompat.getColor(mContext, R.color.main4));
            holder.likeNum.setTextColor(ContextCompat.getColor(mContext, R.color.main4));
        }else{
            holder.like.setBackgroundResource(R.drawable.border_gray_circle_tran);
            holder.likeIcon.setText(mContext.getString(R.string.ico_collect));
            holder.likeIcon.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
            holder.likeNum.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
        }
        // Only an unliked remark sends a request, so further taps after a like do nothing.
        holder.like.setOnClickListener(new LoginOnClickListener() {
            @Override
            public void click(View v) {
                if(!remark.getIsLike().equals("1")) {
                    like(holder, position);
                }
            }
        });
        holder.commentNum.setText(String.valueOf(remark.getCommentnum()));
        if(remark.getCommentnum()>0){
            holder.commentNum.setVisibility(View.VISIBLE);
        }else{
            holder.commentNum.setVisibility(View.INVISIBLE);
        }
        // Builds a User from the stored preferences and sets it on the remark before passing the
        // remark to the detail screen, so that screen has the reviewer's avatar and nickname.
        holder.itemView.setOnClickListener(new LoginOnClickListener() {
            @Override
            public void click(View v) {
                User user = new User();
                user.setIconurl(mUtil.getIconurl());
                user.setNick(mUtil.getNick());
                remark.setUserInfo(user);
                Intent intent = new Intent(mContext, CompanyRemarkDetailActivity.class);
                intent.putExtra("remark", remark);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mRemarkList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Static with a WeakReference so a pending reply neither holds the adapter nor the context it
     * keeps.
     */
    private static class MyHandler extends Handler{
        private final WeakReference<MyRemarkAdapter> mAdapter;
        public MyHandler(MyRemarkAdapter adapter){
            mAdapter = new WeakReference<MyRemarkAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the adapter has already been collected, the reply is dropped.
            if(mAdapter.get()!=null){
                switch (msg.what){
                    case 1:
                        mAdapter.get().likeComplete((String)msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * The 1 passed with mHandler is the same value MyHandler handles in case 1. The list model is
     * updated along with the view, so a later rebind also shows the liked state; for example a
     * likenum of 0 becomes 1 and the count turns visible.
     */
    private void like(ViewHolder holder, int position){
        final String url = ApiConf.api(ApiConf.LIKE, "");
        Map<String, String> params = new HashMap<>();
        SharePreferenceUtil util = SharePreferenceUtil.getInstance(mContext, "user");
        String uid = util.getUid();
        params.put("uid", uid);
        params.put("oid", mRemarkList.get(position).getRemarkid());
        params.put("otype", "7");
        ActivityApiRequest.getInstance().addPostRequestQueue(url, 1, mHandler, params);
        holder.likeIcon.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        int num = mRemarkList.get(position).getLikenum();
        mRemarkList.get(position).setLikenum(num+1);
        mRemarkList.get(position).setIsLike("1");
        holder.likeNum.setText(String.valueOf(num+1));
        holder.likeNum.setVisibility(View.VISIBLE);
        holder.like.setBackgroundResource(R.drawable.border_main4_circle_tran);
        holder.likeIcon.setText(mContext.getString(R.string.ico_collect_selected));
        holder.likeNum.setTextColor(ContextCompat.getColor(mContext, R.color.main4));
        // The like animation plays on the icon right away, before any server reply.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.like_anim);
        holder.likeIcon.startAnimation(animation);
    }

    /**
     * Shows the liked toast only when ret is 0; any other ret or a parse error leaves the change
     * already made in like as it is.
     */
    private void likeComplete(String jsonData){
        try{
            JSONObject jsonObject = new JSONObject(jsonData);
            int ret = jsonObject.getInt("ret");
            if(ret==0){
                Toast.makeText(mContext, mContext.getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
