/*
 * Renders company reviews in a RecyclerView: the author's avatar and nick, the date, star and
 * per-category scores, emoji text, photos, and like and comment counts. Tapping the avatar opens
 * the author's profile, and tapping the row opens the review detail. Tapping the like area sends a
 * like request and updates the row at once, without waiting for the reply. The reply comes back
 * through RemarkHandler, which holds the adapter only weakly and calls onLikeResponse, while
 * setCompany, if called, changes what the detail screen receives.
 */
package com.vallelin.work.activity.remark;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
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
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyRemark;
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

public class CompanyRemarkAdapter extends RecyclerView.Adapter<CompanyRemarkAdapter.CompanyRemarkViewHolder> {

    private Context context;
    private List<CompanyRemark> remarks;
    /**
     * Stays null unless setCompany is called; the row click reads it at click time to choose which
     * extras the detail screen gets.
     */
    private Company company;
    /**
     * Created with the adapter and given to RequestManager as the target for like replies.
     */
    private RemarkHandler handler = new RemarkHandler(this);

    private static class RemarkHandler extends Handler {
        /**
         * Weak so that a pending reply does not keep the adapter, and through it the context,
         * alive; once the reference is cleared the message is dropped.
         */
        private final WeakReference<CompanyRemarkAdapter> adapterRef;

        public RemarkHandler(CompanyRemarkAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }


        @Override
        public void handleMessage(Message msg) {
            if (adapterRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // Code 1 matches the code likeRemark passes with its request; any other code is
                // ignored.
                case 1:
                    adapterRef.get().onLikeResponse((String) msg.obj);
                    break;
            }
        }
    }

    public CompanyRemarkAdapter(Context context, List<CompanyRemark> remarks) {
        this.context = context;
        this.remarks = remarks;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public CompanyRemarkViewHolder createRemarkViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context)
                .inflate(R.layout.item_company_remark, parent, false);
        return new CompanyRemarkViewHolder(v);
    }

    public void bindRemarkViewHolder(final CompanyRemarkViewHolder holder, final int position) {
        final CompanyRemark remark = remarks.get(position);
        User userInfo = remark.getUserInfo();
        String url = userInfo.getIconurl();
        // Placeholder and error images are set before the URL, so a recycled avatar shows
        // user_default while loading or after a failed load instead of the previous author's
        // picture.
        holder.avatarView.setDefaultImageResId(R.drawable.user_default);
        holder.avatarView.setErrorImageResId(R.drawable.user_default);
        ImageLoader loader = RequestManager2.getInstance().getImageLoader();
        holder.avatarView.setImageUrl(url, loader);
        // Copied into a final local so the click listener captures the author of this row.
        final String uid = userInfo.getUid();
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ProfileActivity.class);
                i.putExtra("uid", uid);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
        // Only user type 2 shows the staff flag; the else branch is needed to hide it again on a
        // recycled row.
        if (userInfo.getType() == 2) {
            holder.staffFlagLayout.setVisibility(View.VISIBLE);
        } else {
            holder.staffFlagLayout.setVisibility(View.GONE);
        }
        holder.nameView.setText(userInfo.getNick());
        // Keeps the first ten characters of ctime, so ctime must hold at least ten characters.
        holder.timeView.setText(remark.getCtime().substring(0, 10));
        Spanned content = EmojiHelper.showEmojiText(remark.getContent(), context, holder.contentView);
        holder.contentView.setText(content);
        holder.ratingBar.setStar(remark.getTotalscore());
        Resources res = context.getResources();
        String[] scores = res.getStringArray(R.array.score_list);
        // Each sub-score is 1-based and indexes score_list after subtracting one, so every score
        // must lie between 1 and the array length; for example, eatscore 3 reads scores[2].
        String score = context.getString(R.string.job_eat) + ":" + scores[remark.getEatscore() - 1] + " "
                + context.getString(R.string.job_room) + ":" + scores[remark.getRoomscore() - 1] + " "
                + context.getString(R.string.job) + ":" + scores[remark.getJobscore() - 1] + " "
                + context.getString(R.string.job_pay) + ":" + scores[remark.getPayscore() - 1];
        holder.scoreView.setText(score);
        holder.photoListView.setPhotoList(remark.getPhotoList());

        // INVISIBLE rather than GONE keeps the count's space in the layout, and clearing the text
        // stops a recycled row from showing an old number.
        if (remark.getLikenum() > 0) {
            holder.likeNumView.setVisibility(View.VISIBLE);
            holder.likeNumView.setText(String.valueOf(remark.getLikenum()));
        } else {
            holder.likeNumView.setVisibility(View.INVISIBLE);
            holder.likeNumView.setText("");
        }
        // An isLike of "1" means liked and gives the highlighted background, the selected icon and
        // main4 colours; any other value, including null, gives the grey unliked look.
        if (TextUtils.equals("1", remark.getIsLike())) {
            holder.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
            holder.likeIconView.setText(context.getString(R.string.ico_collect_selected));
            holder.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.main4));
            holder.likeNumView.setTextColor(ContextCompat.getColor(context, R.color.main4));
        } else {
            holder.likeLayout.setBackgroundResource(R.drawable.circle_gray_tran);
            holder.likeIconView.setText(context.getString(R.string.ico_collect));
            holder.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
            holder.likeNumView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
        }
        holder.likeLayout.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // Checks isLike at click time, not at bind time, so once likeRemark sets it to "1"
                // further taps do nothing.
                if (!TextUtils.equals("1", remark.getIsLike())) {
                    likeRemark(holder, position);
                }
            }
        });
        if (remark.getCommentnum() > 0) {
            holder.commentNumView.setVisibility(View.VISIBLE);
            holder.commentNumView.setText(String.valueOf(remark.getCommentnum()));
        } else {
            holder.commentNumView.setVisibility(View.INVISIBLE);
            holder.commentNumView.setText("");
        }
        // With a company set, the full remark and company objects go to the detail screen;
        // otherwise only remarkid is sent, so CompanyRemarkDetailActivity must handle both forms.
        holder.itemView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                Intent i = new Intent(context, CompanyRemarkDetailActivity.class);
                if (company == null) {
                    i.putExtra("remarkid", remark.getRemarkid());
                } else {
                    i.putExtra("remark", remark);
                    i.putExtra("company", company);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return remarks.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns RecyclerView.NO_ID, the base value, so ids are not stable.
        return super.getItemId(position);
    }

    @Override
    public CompanyRemarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRemarkViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CompanyRemarkViewHolder holder, int position) {
        bindRemarkViewHolder(holder, position);
    }

    /**
     * Sends the like as a form post, then updates both the model and the row straight away, before
     * any reply arrives. The model changes matter: raising likenum and setting isLike to "1" make
     * later rebinds show the liked state and make the like listener ignore further taps. For
     * example, a likenum of 4 becomes 5 and the count view shows 5. onLikeResponse never reverses
     * this.
     */
    private void likeRemark(final CompanyRemarkViewHolder holder, final int position) {
        String url = ApiUrls.buildApiUrl("/like/like.php", "");

        Map<String, String> params = new HashMap<>();
        String uid = UserPrefs.getInstance(context, "user").getUid();
        params.put("uid", uid);
        String oid = remarks.get(position).getRemarkid();
        params.put("oid", oid);
        String otype = "7";
        params.put("otype", otype);
        // The 1 here is the code RemarkHandler routes to onLikeResponse.
        RequestManager.getInstance().postForm(url, 1, handler, params);

        holder.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.main4));
        int likeNum = remarks.get(position).getLikenum() + 1;
        remarks.get(position).setLikenum(likeNum);
        remarks.get(position).setIsLike("1");
        holder.likeNumView.setText(String.valueOf(likeNum));
        holder.likeNumView.setVisibility(View.VISIBLE);
        holder.likeLayout.setBackgroundResource(R.drawable.circle_main4_tran);
        holder.likeIconView.setText(context.getString(R.string.ico_collect_selected));
        holder.likeNumView.setTextColor(ContextCompat.getColor(context, R.color.main4));
        // The animation runs on the icon only, after its text and colour have been switched.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.like);
        holder.likeIconView.startAnimation(animation);
    }

    /**
     * Only a ret of 0 produces a toast with the has_liked string, and other values do nothing; a
     * reply that is not JSON or has no ret is caught and printed.
     */
    private void onLikeResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.getInt("ret");
            if (ret == 0) {
                Toast.makeText(context, context.getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds the row's views, looked up once from item_company_remark so that binding does not
     * search the view tree each time.
     */
    public class CompanyRemarkViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarView;
        public RelativeLayout staffFlagLayout;
        public TextView nameView;
        public TextView timeView;
        public MyRatingBar ratingBar;
        public TextView scoreView;
        public TextView contentView;
        public PhotoListView photoListView;
        public LinearLayout commentLayout;
        public TextView commentNumView;
        public LinearLayout likeLayout;
        public IconTextView likeIconView;
        public TextView likeNumView;

        public CompanyRemarkViewHolder(View v) {
            super(v);
            avatarView = (CircleImageView) v.findViewById(R.id.icon);
            staffFlagLayout = (RelativeLayout) v.findViewById(R.id.layout_staff_flag);
            nameView = (TextView) v.findViewById(R.id.name);
            timeView = (TextView) v.findViewById(R.id.time);
            ratingBar = (MyRatingBar) v.findViewById(R.id.rating_bar);
            scoreView = (TextView) v.findViewById(R.id.score);
            contentView = (TextView) v.findViewById(R.id.content);
            photoListView = (PhotoListView) v.findViewById(R.id.photo_list);
            commentLayout = (LinearLayout) v.findViewById(R.id.comment);
            commentNumView = (TextView) v.findViewById(R.id.comment_num);
            likeLayout = (LinearLayout) v.findViewById(R.id.like);
            likeIconView = (IconTextView) v.findViewById(R.id.like_icon);
            likeNumView = (TextView) v.findViewById(R.id.like_num);
        }
    }
}
