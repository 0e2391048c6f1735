/*
 * Binds a feed of posts, each either a video or a set of photos, and handles tapping the like
 * button on them. A tap flips the post's like state and count at once and redraws the row. It then
 * posts a form request whose what-code (0 for like, 1 for unlike) LikeHandler later uses to send
 * the reply to handleLikeResult or handleUnlikeResult, which show a toast when "ret" is 0. Each
 * toggle also sends a local "LIKE" or "UNLIKE" broadcast with the post id and className, so other
 * screens can update the same post.
 */
package com.vallelin.work.activity.video;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.RatioNetImageView;
import com.vallelin.work.model.Photo;
import com.vallelin.work.model.User;
import com.vallelin.work.model.VideoPost;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VideoAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<VideoPost> videos;
	
	/**
	 * One handler per adapter receives every like and unlike reply. Handler's no-argument
	 * constructor ties it to the Looper of the thread that builds the adapter, and replies are
	 * handled on that thread.
	 */
	private LikeHandler handler = new LikeHandler(this);	
	/**
	 * Sent with each like broadcast, so receivers can tell which screen sent it.
	 */
	private String className;
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((VideoViewHolder) holder, position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	public VideoAdapter(Context context, List<VideoPost> videos, String className) {
		this.videos = videos;
		this.context = context;
		this.className = className;
	}
	
	public VideoViewHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
		return new VideoViewHolder(view);
	}
	
	@Override
	public int getItemCount() {
		return videos.size();
	}

	@Override
	public long getItemId(int position) {
		// The base class returns NO_ID here, so items have no stable ids.
		return super.getItemId(position);
	}
	
	public void bindItem(final VideoViewHolder holder, int position) {
		final VideoPost post = videos.get(position);
	
		final User user = post.getUserInfo();
		ImageLoader loader = RequestManager2.getInstance().getImageLoader();
		
		holder.iconView.setDefaultImageResId(R.drawable.user_default);
		holder.iconView.setErrorImageResId(R.drawable.user_default);
		holder.iconView.setImageUrl(user.getIconurl(), loader);
		holder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context, ProfileActivity.class);
				intent.putExtra("uid", user.getUid());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		
		// Only user type 2 shows the staff badge. Other users get INVISIBLE rather than GONE, so
		// the badge keeps its space in the row.
		if (user.getType() == 2) {
			holder.staffFlagLayout.setVisibility(View.VISIBLE);
		} else {
			holder.staffFlagLayout.setVisibility(View.INVISIBLE);
		}
		
		holder.nickText.setText(user.getNick());

		// Preview ratio is never lower than 0.75
		if (post.getRatio() > 0) {
			// For example, a ratio of 0.5 is raised to 0.75 and 1.2 is kept, while 0 or a negative
			// ratio falls to the else branch and gives a square preview of 1.
			float ratio = post.getRatio() >= 0.75f ? post.getRatio() : 0.75f;
			holder.previewView.setRatio(ratio);
		} else {
			holder.previewView.setRatio(1);
		}
		
		String imgUrl;
		// A positive videoid marks a video post, which uses the video cover and shows the play
		// icon. Otherwise the first photo's URL is used, or an empty URL when that entry is null.
		if (post.getVideoid() > 0) {
			imgUrl = post.getVphotourl();
			holder.playIcon.setVisibility(View.VISIBLE);
		} else {
			Photo photo = post.getPhotoList().get(0);
			imgUrl = photo != null ? photo.getUrl() : "";
			holder.playIcon.setVisibility(View.GONE);
		}
		holder.previewView.setImageUrl(imgUrl, loader);

	
		// Emoji codes become spans drawn in contentText, but visibility is decided from the raw
		// content, so blank content hides the view.
		SpannableStringBuilder content = EmojiHelper.showEmojiText(post.getContent(), context, holder.contentText);
		holder.contentText.setText(content);

		if (!TextUtils.isEmpty(post.getContent())) {
			holder.contentText.setVisibility(View.VISIBLE);
		} else {
			holder.contentText.setVisibility(View.GONE);
		}
		
		holder.likeNumText.setText(String.valueOf(post.getLikenum()));
		if (post.isLike()) {
			holder.likeIconView.setText(context.getString(R.string.ico_collect_selected));
			holder.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.main4));
			holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.main4));
		} else {
			holder.likeIconView.setText(context.getString(R.string.ico_collect));
			holder.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
			holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
		}
		holder.likeLayout.setOnClickListener(new LoginCheckClickListener() {     
		    @Override     
		    public void click(View v) {          
		    	// The choice reads post.isLike() when the tap happens, not when the row was bound.
		    	// Since like and unlike flip that flag, repeated taps alternate.
		    	if (post.isLike()) {
					unlike(holder, post);
				} else {
					like(holder, post);
				}
		    }    
		});
		
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Video posts and photo posts open different detail screens. Both get the post
				// object and its vpostid under the same extra keys.
				if (post.getVideoid() > 0) {
					Intent intent = new Intent(v.getContext(), VideoDetailActivity.class);
					intent.putExtra("video", post);
					intent.putExtra("vpostid", post.getVpostid());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					v.getContext().startActivity(intent);
				} else {
					Intent intent = new Intent(v.getContext(), PhotosDetailActivity.class);
					intent.putExtra("video", post);
					intent.putExtra("vpostid", post.getVpostid());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					v.getContext().startActivity(intent);
				}
				
			}
		});
	}

	public class VideoViewHolder extends RecyclerView.ViewHolder {
		public RatioNetImageView previewView;
		public CircleImageView iconView;
		public TextView contentText;
		public ImageView playIcon;
		public TextView nickText;	
		public LinearLayout likeLayout;
		public RelativeLayout staffFlagLayout;
		public TextView likeIconView;	
		public TextView likeNumText;	
		
		public VideoViewHolder(View v) {
			super(v);	
			previewView = (RatioNetImageView) v.findViewById(R.id.preview);
			playIcon = (ImageView) v.findViewById(R.id.play);
			contentText = (TextView) v.findViewById(R.id.content);
			iconView = (CircleImageView) v.findViewById(R.id.icon);
			staffFlagLayout=(RelativeLayout) v.findViewById(R.id.layout_staff_flag);
			nickText = (TextView) v.findViewById(R.id.nick);
			likeLayout = (LinearLayout) v.findViewById(R.id.layout_like);	
			likeIconView=(TextView) v.findViewById(R.id.like_icon);
			likeNumText=(TextView) v.findViewById(R.id.like_num);
			
		}
	}
	
	private void like(final VideoViewHolder holder, final VideoPost post) {
		// The uid comes from the "user" preferences, and oid and otype name the liked post. The
		// what-code 0 given to postForm is how LikeHandler routes the reply to handleLikeResult.
		String url = ApiUrls.buildApiUrl("/like/like.php", "");
    	Map<String, String> formData = new HashMap<String, String>();
    	formData.put("uid", UserPrefs.getInstance(context, "user").getUid());
    	formData.put("oid", post.getVpostid());
    	formData.put("otype", "8");
    	
    	RequestManager.getInstance().postForm(url, 0, handler, formData);
    	
    	// The broadcast goes out before the server replies, so other screens see the change at
    	// once.
    	Intent intent = new Intent();
		intent.setAction("LIKE");
		intent.putExtra("oid", post.getVpostid());
		intent.putExtra("otype", "8");
		intent.putExtra("className", this.className);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
		holder.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.main4));
		
		// The count is updated locally without waiting for the server. For example, 4 becomes 5,
		// and isLike is set so the next tap unlikes; a failed request does not undo it.
		int likeNum = post.getLikenum() + 1;
		post.setLikenum(likeNum);
		post.setLike(true);
		holder.likeNumText.setText(String.valueOf(likeNum));
    	holder.likeIconView.setText(context.getString(R.string.ico_collect_selected));
		holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.main4));
		holder.likeIconView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like));
	}
	
	private void handleLikeResult(String result) {
		// A toast appears only when the reply parses and "ret" is 0. Invalid JSON or a missing
		// "ret" is caught and printed, and the user sees nothing.
		String tips = context.getString(R.string.has_liked);		
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("ret") == 0) {
				Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void unlike(final VideoViewHolder holder, final VideoPost post) {
		String url = ApiUrls.buildApiUrl("/like/unlike.php", "");
    	Map<String, String> formData = new HashMap<String, String>();
    	formData.put("uid", UserPrefs.getInstance(context, "user").getUid());
    	formData.put("oid", post.getVpostid());
    	formData.put("otype", "8");
    	
    	// The what-code 1 sends this reply to handleUnlikeResult.
    	RequestManager.getInstance().postForm(url, 1, handler, formData);
    	
    	Intent intent = new Intent();
		intent.setAction("UNLIKE");
		intent.putExtra("oid", post.getVpostid());
		intent.putExtra("otype", "8");
		intent.putExtra("className", this.className);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		
		holder.likeIconView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
		
		int likeNum = post.getLikenum() - 1;
		// The count never goes below zero. A stored 0 gives -1, which is clamped back to 0.
		likeNum = likeNum <= 0 ? 0 : likeNum;
		post.setLikenum(likeNum);
		post.setLike(false);
		holder.likeNumText.setText(String.valueOf(likeNum));
    	holder.likeIconView.setText(context.getString(R.string.ico_collect));
		holder.likeNumText.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
		holder.likeIconView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.like));
	}

	private void handleUnlikeResult(String result) {
		// Same handling as a like reply, with a different message: a toast only when "ret" is 0.
		String tips = context.getString(R.string.has_unliked);		
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("ret") == 0) {
				Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The handler is static and holds the adapter only through a WeakReference. Replies that
	 * arrive after the adapter has been collected are dropped.
	 */
	private static class LikeHandler extends Handler {
        private final WeakReference<VideoAdapter> adapterRef;
        
        public LikeHandler(VideoAdapter adapter) {
            adapterRef = new WeakReference<VideoAdapter>(adapter);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (adapterRef.get() == null) return;

            // The what-code matches the second argument given to postForm, and msg.obj is cast to
            // String as the raw reply body. Any other code is ignored.
            switch (msg.what) {
            case 0:
            	adapterRef.get().handleLikeResult((String) msg.obj);
                break;
            case 1:
            	adapterRef.get().handleUnlikeResult((String) msg.obj);
                break;
            }
        }
    }
}
