/*
 * Binds each company remark to a row showing the author's avatar and nick, the date, a star
 * rating, four per-category scores, photos, a comment count and a like button. The list is the one
 * the owning activity edits, so counts changed there appear on the next bind. Tapping like sends a
 * POST through ActivityApiRequest and updates the model and row at once. The response returns
 * through MyHandler to likeComplete, which only shows a toast. Tapping the avatar opens the
 * author's profile, and tapping the row opens the remark detail screen.
 */
package com.vallelin.work.activity.job;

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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.Job;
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

public class CompanyRemarkAdapter extends RecyclerView.Adapter<CompanyRemarkAdapter.ViewHolder> {

	private Context mContext;
	private Job mJobInfo;
	private List<CompanyRemark> mRemarkList;
	/**
	 * Created together with the adapter and passed to each like request as the reply target.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Holds the adapter weakly so a pending request's reply does not keep it reachable; replies
	 * that arrive after the adapter has been collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CompanyRemarkAdapter> mAdapter;
		public MyHandler(CompanyRemarkAdapter adapter) {
			mAdapter = new WeakReference<>(adapter);
		}
		@Override
		public void handleMessage(Message msg) {
			if (mAdapter.get() != null) {
				switch (msg.what) {
					// The value 1 is the request code that like() passes, so only like replies
					// reach likeComplete.
					case 1:
						mAdapter.get().likeComplete((String) msg.obj);
				}
			}
		}
	}

	/**
	 * Looks up the row's child views once per inflated row, so binding does no view lookups.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView icon;
		public TextView name;
		public TextView time;
		public MyRatingBar ratingBar;
		public TextView score;
		public TextView content;
		public PhotoListView photoList;
		public LinearLayout comment;
		public TextView commentNum;
		public LinearLayout like;
		public IconTextView likeIcon;
		public TextView likeNum;

		public ViewHolder(View view) {
			super(view);
			icon = (CircleImageView) view.findViewById(R.id.icon);
			name = (TextView) view.findViewById(R.id.name);
			time = (TextView) view.findViewById(R.id.time);
			ratingBar = (MyRatingBar) view.findViewById(R.id.rating_bar);
			score = (TextView) view.findViewById(R.id.score);
			content = (TextView) view.findViewById(R.id.content);
			photoList = (PhotoListView) view.findViewById(R.id.photo_list);
			comment = (LinearLayout) view.findViewById(R.id.comment);
			commentNum = (TextView) view.findViewById(R.id.comment_num);
			like = (LinearLayout) view.findViewById(R.id.like);
			likeIcon = (IconTextView) view.findViewById(R.id.like_icon);
			likeNum = (TextView) view.findViewById(R.id.like_num);
		}
	}

	/**
	 * The list is stored as given; the caller keeps adding and changing items and must notify this
	 * adapter.
	 */
	public CompanyRemarkAdapter(Context context, Job jobInfo, List<CompanyRemark> remarkList) {
		mContext = context;
		mJobInfo = jobInfo;
		mRemarkList = remarkList;
	}

	@Override
	public CompanyRemarkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_company_remark, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CompanyRemarkAdapter.ViewHolder holder, final int position) {
		final CompanyRemark remark = mRemarkList.get(position);
		User user = remark.getUserInfo();

		holder.icon.setDefaultImageResId(R.drawable.user_default);
		holder.icon.setErrorImageResId(R.drawable.user_default);
		ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
		holder.icon.setImageUrl(user.getIconurl(), imageLoader);
		// Captured as a final local so the listener opens the profile of the user bound to this
		// row at this moment.
		final String uid = user.getUid();
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ProfileActivity.class);
				intent.putExtra("uid", uid);
				mContext.startActivity(intent);
			}
		});

		holder.name.setText(user.getNick());

		// Keeps the first ten characters of the creation time; a shorter string throws.
		holder.time.setText(remark.getCtime().substring(0, 10));

		holder.content.setText(EmojiManager.convertEmoji(remark.getContent(), mContext, holder.content));
		holder.ratingBar.setStar(remark.getTotalscore());
		String[] scores = mContext.getResources().getStringArray(R.array.score_list);
		// Each score indexes R.array.score_list from 1. A score of 1 picks scores[0], and a score
		// of 0 or one above the array length throws.
		String scoreStr = mContext.getString(R.string.job_eat) + ":"
				+ scores[remark.getEatscore() - 1] + " "
				+ mContext.getString(R.string.job_room) + ":"
				+ scores[remark.getRoomscore() - 1] + " "
				+ mContext.getString(R.string.job) + ":"
				+ scores[remark.getJobscore() - 1] + " "
				+ mContext.getString(R.string.job_pay) + ":"
				+ scores[remark.getPayscore() - 1];
		holder.score.setText(scoreStr);

		holder.photoList.setPhotoList(remark.getPhotoList());

		holder.likeNum.setText(String.valueOf(remark.getLikenum()));
		// INVISIBLE keeps the count's space in the layout when it is zero.
		if (remark.getLikenum() > 0) {
			holder.likeNum.setVisibility(View.VISIBLE);
		} else {
			holder.likeNum.setVisibility(View.INVISIBLE);
		}
		// An isLike value of "1" means liked; any other value draws the unliked style.
		if (remark.getIsLike().equals("1")) {
			holder.like.setBackgroundResource(R.drawable.border_main4_circle_tran);
			holder.likeIcon.setText(mContext.getString(R.string.ico_collect_selected));
			holder.likeIcon.setTextColor(ContextCompat.getColor(mContext, R.color.main4));
			holder.likeNum.setTextColor(ContextCompat.getColor(mContext, R.color.main4));
		} else {
			holder.like.setBackgroundResource(R.drawable.border_gray_circle_tran);
			holder.likeIcon.setText(mContext.getString(R.string.ico_collect));
			holder.likeIcon.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
			holder.likeNum.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
		}
		holder.like.setOnClickListener(new LoginOnClickListener() {
			@Override
			public void click(View v) {
				// Taps on an already liked remark do nothing; position is the value captured at
				// bind time.
				if (!remark.getIsLike().equals("1")) {
					like(holder, position);
				}
			}
		});

		holder.commentNum.setText(String.valueOf(remark.getCommentnum()));
		if (remark.getCommentnum() > 0) {
			holder.commentNum.setVisibility(View.VISIBLE);
		} else {
			holder.commentNum.setVisibility(View.INVISIBLE);
		}

		holder.itemView.setOnClickListener(new LoginOnClickListener() {
			@Override
			public void click(View v) {
				Intent intent = new Intent(mContext, CompanyRemarkDetailActivity.class);
				intent.putExtra("remark", remark);
				intent.putExtra("job", mJobInfo);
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
	 * Updates optimistically: the request is queued and the model and row change right away,
	 * without waiting for the reply. For example, likenum 4 becomes 5 and the count shows 5 even
	 * if it was hidden before.
	 */
	private void like(ViewHolder holder, int position) {
		String url = ApiConf.api(ApiConf.LIKE, "");
		Map<String, String> map = new HashMap<>();
		String uid = SharePreferenceUtil.getInstance(mContext, "user").getUid();
		map.put("uid", uid);
		map.put("oid", mRemarkList.get(position).getRemarkid());
		// The otype "7" is the same value the activity checks when handling comment deletions.
		map.put("otype", "7");
		ActivityApiRequest.getInstance().addPostRequestQueue(url, 1, mHandler, map);

		// The icon turns red for this tap, while a later bind colors a liked icon main4.
		holder.likeIcon.setTextColor(ContextCompat.getColor(mContext, R.color.red));

		int likeNum = mRemarkList.get(position).getLikenum();
		mRemarkList.get(position).setLikenum(likeNum + 1);
		mRemarkList.get(position).setIsLike("1");
		holder.likeNum.setText(String.valueOf(likeNum + 1));
		holder.likeNum.setVisibility(View.VISIBLE);
		holder.like.setBackgroundResource(R.drawable.border_main4_circle_tran);
		holder.likeIcon.setText(mContext.getString(R.string.ico_collect_selected));
		holder.likeNum.setTextColor(ContextCompat.getColor(mContext, R.color.main4));

		holder.likeIcon.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.like_anim));
	}

	/**
	 * Shows the liked toast only when the reply's ret is 0. Other ret values do nothing, and parse
	 * failures are printed and swallowed, so the optimistic count stays in place either way.
	 */
	private void likeComplete(String jsonData) {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			int ret = jsonObject.getInt("ret");
			if (ret == 0) {
				Toast.makeText(mContext, mContext.getString(R.string.has_liked), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
