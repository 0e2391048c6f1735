/*
 * Binds CompanyRemark items to item_user_remark rows: company name, reviewer avatar and nick,
 * date, emoji-rendered text, star rating, four sub-scores, photos, and like and comment counts.
 * Taps open the company's job detail or the remark's detail screen. Tapping like on a remark not
 * yet liked calls likeRemark, which posts the like and updates the row and the shared model at
 * once; the reply reaches handleLikeResponse through RemarkHandler. The remarks list is held by
 * reference, so the model changes made in likeRemark persist when the row is bound again.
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
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.activity.remark.CompanyRemarkDetailActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RemarkAdapter extends RecyclerView.Adapter<RemarkAdapter.RemarkHolder> {

    private Context context;
    private List<CompanyRemark> remarks;
    /**
     * Created with the adapter, so it is tied to the looper of the thread that constructs the
     * adapter.
     */
    private RemarkHandler handler = new RemarkHandler(this);

    public RemarkAdapter(Context context, List<CompanyRemark> remarks) {
        this.context = context;
        this.remarks = remarks;
    }

    @Override
    public RemarkHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_remark, viewGroup, false);
        return new RemarkHolder(view);
    }

    @Override
    public void onBindViewHolder(final RemarkHolder holder, final int position){
        final CompanyRemark remark = remarks.get(position);
        holder.companyText.setText(remark.getCompany());
        // The listener closes over this bind's remark, so each tap sends that remark's company id
        // and name.
        holder.companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(view.getContext(), JobDetailActivity.class);
                it.putExtra("companyid", remark.getCompanyid());
                it.putExtra("companyname", remark.getCompany());
                view.getContext().startActivity(it);
            }
        });

        holder.iconView.setDefaultImageResId(R.drawable.user_default);
        holder.iconView.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        holder.iconView.setImageUrl(remark.getUserInfo().getIconurl(), imageLoader);
        // Type 2 shows the staff flag; every other type hides it, which a recycled holder needs.
        if (remark.getUserInfo().getType() == 2){
            holder.staffFlagLayout.setVisibility(View.VISIBLE);
        }else{
            holder.staffFlagLayout.setVisibility(View.GONE);
        }

        holder.nameText.setText(remark.getUserInfo().getNick());
        // ctime must have at least 10 characters; only the first 10 are shown.
        holder.timeText.setText(remark.getCtime().substring(0, 10));
        holder.contentText.setText(EmojiHelper.showEmojiText(remark.getContent(), context, holder.contentText));

        holder.ratingBar.setStar(remark.getTotalscore());
        // Each sub-score indexes score_list at score minus one, so scores must run from 1 to the
        // array length; e.g. eatscore 3 shows scoreList[2], and 0 throws.
        String[] scoreList = context.getResources().getStringArray(R.array.score_list);
        String scoreText = context.getString(R.string.job_eat) + ":" + scoreList[remark.getEatscore() - 1] + " " +
                context.getString(R.string.job_room) + ":" + scoreList[remark.getRoomscore() - 1] + " " +
                context.getString(R.string.job) + ":" + scoreList[remark.getJobscore() - 1] + " " +
                context.getString(R.string.job_pay) + ":" + scoreList[remark.getPayscore() - 1];
        holder.scoreText.setText(scoreText);

        holder.photoList.setPhotoList(remark.getPhotoList());

        // INVISIBLE still reserves the count's space, and the text is cleared so a recycled holder
        // shows no stale number.
        if (remark.getLikenum() > 0){
            holder.likeNumText.setVisibility(View.VISIBLE);
            holder.likeNumText.setText(String.valueOf(remark.getLikenum()));
        }else{
            holder.likeNumText.setVisibility(View.INVISIBLE);
            holder.likeNumText.setText("");
        }
        // isLike "1" means liked and must not be null, since equals is called on it; both branches
        // set every style so reused holders switch cleanly.
        if (remark.getIsLike().equals("1")){
            holder.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
            holder.likeIcon.setText(context.getString(R.string.ico_collect_selected));
            holder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.main4));
            holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.main4));
        }else{
            holder.likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
            holder.likeIcon.setText(context.getString(R.string.ico_collect));
            holder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        }
        holder.likeLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // likeRemark sets isLike to "1" on this same object, so later taps on the row
                // return here too.
                if (remark.getIsLike().equals("1"))
                    return;

                likeRemark(holder, position);
            }
        });

        // Same visible-or-cleared handling as the like count, driven by commentnum.
        if (remark.getCommentnum() > 0){
            holder.commentNumText.setVisibility(View.VISIBLE);
            holder.commentNumText.setText(String.valueOf(remark.getCommentnum()));
        }else{
            holder.commentNumText.setVisibility(View.INVISIBLE);
            holder.commentNumText.setText("");
        }
        holder.itemView.setOnClickListener(new LoginCheckClickListener(){
            @Override
            public void click(View v) {
                Intent it = new Intent(context, CompanyRemarkDetailActivity.class);
                it.putExtra("remarkid", remark.getRemarkid());
                // NEW_TASK lets context start the activity even when it is not an Activity
                // context.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }
        });
    }

    @Override
    public int getItemCount() {
        return remarks.size();
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    public class RemarkHolder extends RecyclerView.ViewHolder{
        public LinearLayout companyLayout, commentLayout;
        public TextView companyText,nameText, timeText, contentText, scoreText, commentNumText;
        public TextView likeNumText;
        public IconTextView likeIcon;
        public CircleImageView iconView;
        public RelativeLayout staffFlagLayout;
        public MyRatingBar ratingBar;
        public PhotoListView photoList;
        public LinearLayout likeLayout;

        public RemarkHolder(View itemView){
            super(itemView);

            companyLayout = (LinearLayout)itemView.findViewById(R.id.layout_company);
            companyText = (TextView)itemView.findViewById(R.id.company);
            iconView = (CircleImageView)itemView.findViewById(R.id.icon);
            staffFlagLayout = (RelativeLayout)itemView.findViewById(R.id.layout_staff_flag);
            nameText = (TextView)itemView.findViewById(R.id.name);
            timeText = (TextView)itemView.findViewById(R.id.time);
            ratingBar = (MyRatingBar)itemView.findViewById(R.id.rating_bar);
            scoreText = (TextView)itemView.findViewById(R.id.score);
            contentText = (TextView)itemView.findViewById(R.id.content);
            photoList = (PhotoListView)itemView.findViewById(R.id.photo_list);
            commentLayout = (LinearLayout)itemView.findViewById(R.id.comment);
            commentNumText = (TextView)itemView.findViewById(R.id.comment_num);
            likeLayout = (LinearLayout) itemView.findViewById(R.id.like);
            likeIcon = (IconTextView)itemView.findViewById(R.id.like_icon);
            likeNumText = (TextView)itemView.findViewById(R.id.like_num);
        }
    }

    /**
     * Posts the like, then applies the liked state immediately: the model count and isLike are
     * updated, and the icon, colours, background and count text are switched before the like
     * animation plays. For example likenum 4 becomes 5 in both the remark and likeNumText. The
     * reply changes none of these values.
     */
    private void likeRemark(RemarkHolder holder, int position){
        String url = ApiUrls.buildApiUrl("/like/like.php", "");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserPrefs.getInstance(context, "user").getUid());
        params.put("oid", remarks.get(position).getRemarkid());
        params.put("otype", "7");

        // The 1 here is the same value RemarkHandler switches on to route the reply to
        // handleLikeResponse.
        RequestManager.getInstance().postForm(url, 1, handler, params);

        holder.likeIcon.setTextColor(ContextCompat.getColor(context, R.color.main4));
        int likenum = remarks.get(position).getLikenum();
        remarks.get(position).setLikenum(++likenum);
        remarks.get(position).setIsLike("1");
        holder.likeNumText.setText(String.valueOf(likenum));
        holder.likeNumText.setVisibility(View.VISIBLE);
        holder.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
        holder.likeIcon.setText(context.getString(R.string.ico_collect_selected));
        holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.main4));

        holder.likeIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like));
    }

    /**
     * Only ret 0 gives feedback, a has_liked toast; other values show nothing, and parse errors
     * are only printed.
     */
    private void handleLikeResponse(String response){
        try{
            JSONObject json = new JSONObject(response);
            int ret = json.getInt("ret");
            if (ret == 0){
                Toast.makeText(context, context.getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep the adapter
     * alive; messages arriving after it has been collected are dropped.
     */
    private static class RemarkHandler extends Handler{

        private final WeakReference<RemarkAdapter> adapterRef;

        public RemarkHandler(RemarkAdapter adapter){
            adapterRef = new WeakReference<RemarkAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg){
            if (adapterRef.get() == null)
                return;

            // Only what 1 is handled; any other message is ignored.
            switch (msg.what){
                case 1:
                    adapterRef.get().handleLikeResponse((String)msg.obj);
                    break;
            }
        }
    }

}
