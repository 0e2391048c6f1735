/*
 * Shows a list of comments in a RecyclerView and reacts to taps and long presses on them. Each row
 * loads the commenter's avatar, shows the nick and time, and renders the text through
 * EmojiManager, with the replied-to nick styled when there is one. A tap on another user's comment
 * asks the hosting AnswerDetailActivity or CompanyRemarkDetailActivity to open a reply for that
 * user. A long press on a comment whose uid matches the one in the "user" preferences opens a
 * delete dialog. Deletion posts a request with MyHandler as the callback, and on success a local
 * DETAIL_COMMENT_DELETE broadcast carries mPosition, oid and otype.
 */
package com.vallelin.work.activity.ask;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.friend.ProfileActivity;
import com.vallelin.work.activity.job.CompanyRemarkDetailActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.PostEchoDialog;
import com.vallelin.work.model.CommentInfo;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.EmojiManager;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommentDetailAdapter extends RecyclerView.Adapter<CommentDetailAdapter.ViewHolder>{
	/**
	 * Holds this adapter only through a WeakReference, so a pending request does not keep the
	 * adapter reachable; replies are dropped once it has been collected.
	 */
	private MyHandler mHandler = new MyHandler(this);
	private Context mContext;
	private List<CommentInfo> mCommentList;
	
	/**
	 * Sent with every delete request and echoed in the delete broadcast; the adapter never changes
	 * them after construction.
	 */
	private String oid;
	private String otype;
	/**
	 * Written on long presses and read only when a delete reply arrives, which puts this index
	 * into the broadcast.
	 */
	private int mPosition;
	
	public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView icon;
        public TextView nick;
        public TextView content;
        public TextView time;
        
        public ViewHolder(View view) {
            super(view);
            icon = (CircleImageView) view.findViewById(R.id.comment_icon);
            nick = (TextView) view.findViewById(R.id.username);
            content = (TextView) view.findViewById(R.id.content);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
	
	public CommentDetailAdapter(Context context,List<CommentInfo> commentList,String oid,String otype) {
		mContext = context;
		mCommentList = commentList;
		this.oid = oid;
		this.otype = otype;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
		ViewHolder vh = new ViewHolder(view);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		final CommentInfo commentInfo = mCommentList.get(position);
		
		holder.icon.setDefaultImageResId(R.drawable.user_default);
		holder.icon.setErrorImageResId(R.drawable.user_default);
		ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
		holder.icon.setImageUrl(commentInfo.getUserInfo().getIconurl(), imageLoader);
		// Captured per binding so the avatar click opens ProfileActivity for the commenter of this
		// row.
		final String uid = commentInfo.getUserInfo().getUid();
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ProfileActivity.class);
				intent.putExtra("uid", uid);
				mContext.startActivity(intent);
			}
		});
		
		String user = commentInfo.getUserInfo().getNick();
		holder.nick.setText(user);
		
		// Stays empty when there is no target user or the target's nick is empty; both cases take
		// the plain-text branch below.
		String touser = "";
		if(commentInfo.getToUserInfo() != null) {
			touser = commentInfo.getToUserInfo().getNick();
		}
		
		// A full-width colon of one char, whose length counts toward the span end below.
		String colon = "：";
		String reply = mContext.getString(R.string.reply);
		if(TextUtils.isEmpty(touser)) {
			SpannableStringBuilder content = EmojiManager.convertEmoji(commentInfo.getContent(), mContext, holder.content);
			holder.content.setText(content);
		} else {
			String text = reply+touser+colon+commentInfo.getContent();
			SpannableStringBuilder content = EmojiManager.convertEmoji(text, mContext, holder.content);
			// Styles the nick and colon but not the reply prefix: with a 2-char reply string and
			// nick "Tom", the prefix is at 0-1, Tom at 2-4 and the colon at 5, so the span runs
			// from 2 to 6, end exclusive; offsets are counted on the unconverted text.
			content.setSpan(new TextAppearanceSpan(mContext, R.style.item_comment), reply.length(), reply.length()+touser.length()+colon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.content.setText(content);
		}
		holder.time.setText(commentInfo.getCtime());
		
		holder.itemView.setOnClickListener(new LoginOnClickListener() {
			@Override
			public void click(View v) {
				// Reads the user's uid and the commenter from the list at click time; a match
				// shows the long-press hint toast instead of opening a reply.
				String uid = SharePreferenceUtil.getInstance(mContext, "user").getUid();
				String touid = mCommentList.get(position).getUserInfo().getUid();
				String tonick = mCommentList.get(position).getUserInfo().getNick();
				
				if(uid.equals(touid)) {
					Toast.makeText(mContext, mContext.getString(R.string.long_click_delete), Toast.LENGTH_SHORT).show();
				} else {
					// Each host type has its own reply entry point; with any other context the tap
					// does nothing.
					if(mContext instanceof AnswerDetailActivity) {
						AnswerDetailActivity activity = (AnswerDetailActivity)mContext;
						activity.showCommentBox(touid, tonick);
					}
					if(mContext instanceof CompanyRemarkDetailActivity) {
						CompanyRemarkDetailActivity activity = (CompanyRemarkDetailActivity)mContext;
						activity.write(touid, tonick);
					}
				}
			}
		});

		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Recorded before the ownership check, so every long press updates it, including
				// one on another user's comment.
				mPosition = position;
				String uid = SharePreferenceUtil.getInstance(mContext, "user").getUid();
				String touid = mCommentList.get(position).getUserInfo().getUid();
				if(uid.equals(touid)) {
					// Returning true consumes the long press, so the tap listener does not also
					// run when the finger lifts.
					showDeleteDialog(uid,mCommentList.get(position).getCid());
					return true;
				}
				// Returning false leaves the long press unconsumed for other users' comments.
				return false;
			}
		});
	}
	
	@Override
	public int getItemCount() {
		return mCommentList.size();
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	
	/*
     * 删除对话框
     */
    private void showDeleteDialog(final String uid,final String cid) {
    	// Report and share are hidden; the delete listener sends the request, then dismisses the
    	// dialog.
    	final PostEchoDialog echoDialog = new PostEchoDialog(mContext);
    	echoDialog.hideReportButton();
    	echoDialog.hideShareButton();
    	echoDialog.setDeleteListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteComment(uid, cid);
				echoDialog.dismiss();
			}
		});
    	echoDialog.show();
	}
	
	private void deleteComment(String uid,String cid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("thread_cid", cid);
		map.put("oid", oid);
		map.put("otype", otype);
		// 3 is the code MyHandler matches in msg.what to route the reply to deleteCommentComplete.
		ActivityApiRequest.getInstance().addPostRequestQueue(
				ApiConf.api(ApiConf.COMMENT_DELETE, ""),
				3, mHandler, map);
	}
	
	private void deleteCommentComplete(String jsonData) {
		try {
			// Expects a JSON object with an integer ret: 1 means success, any other value shows
			// the error toast, and unparsable data or a missing ret only prints the stack trace,
			// with no toast.
			JSONObject jo = new JSONObject(jsonData);
			int retnum = jo.getInt("ret");
			if (retnum == 1) {
				Toast.makeText(mContext, mContext.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent();
	            intent.setAction("DETAIL_COMMENT_DELETE");
	            // The list is not changed here; receivers of the broadcast get the index, oid and
	            // otype.
	            intent.putExtra("position", mPosition);
	            intent.putExtra("oid", oid);
	            intent.putExtra("otype", otype);
	            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
	            manager.sendBroadcast(intent);
			} else {
				Toast.makeText(mContext, mContext.getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static class MyHandler extends Handler {
        private final WeakReference<CommentDetailAdapter> mAdapter;

        public MyHandler(CommentDetailAdapter adapter) {
            mAdapter = new WeakReference<CommentDetailAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // Skips handling once the adapter has been collected; codes other than 3 are ignored.
            if(mAdapter.get() != null) {
                switch(msg.what) {
                case 3:
                	mAdapter.get().deleteCommentComplete((String)msg.obj);
                    break;
                default:
                	break;
                }
            }
        }
    }
}
