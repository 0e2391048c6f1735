/*
 * Shows suggested users as RecyclerView rows, each with an avatar, a nick, a gender and age tag,
 * an online status, a hometown and an add-friend button. Binding reads the user list live and
 * rebuilds every view state from the User and from requestedUids. A tap on the button posts a
 * friend request with the signed-in uid and the target uid, adds the target uid to requestedUids,
 * disables the button and sends a local SUGGEST_CLICK broadcast. Request replies go to
 * AdapterHandler, which holds the adapter weakly.
 */
package com.vallelin.work.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FriendSuggestAdapter extends RecyclerView.Adapter {
	private Context context;
	private ArrayList<User> users;
	/**
	 * Uids tapped during this adapter's lifetime, kept in memory only; binding checks it so a
	 * recycled row for an already requested user stays disabled.
	 */
	private Set<String> requestedUids = new HashSet<String>();

	/**
	 * Reply target handed to RequestManager.postForm; it references the adapter only weakly, so a
	 * pending request does not keep the adapter reachable.
	 */
	private AdapterHandler handler = new AdapterHandler(this);

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever returns a SuggestViewHolder and no
		// other view type exists.
		bindSuggestHolder((SuggestViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createSuggestHolder(parent, viewType);
	}

	/**
	 * The caller's list is stored, not copied, so later changes to it need a RecyclerView notify
	 * call before rows and getItemCount agree.
	 */
	public FriendSuggestAdapter(Context context, ArrayList<User> users) {
		this.context = context;
		this.users = users;
	}

	public SuggestViewHolder createSuggestHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself; passing parent still
		// applies its layout params.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggest, parent, false);
		SuggestViewHolder holder = new SuggestViewHolder(view);
		return holder;
	}

	/**
	 * Holders are recycled, so every branch below sets each view property in both cases; otherwise
	 * a row would keep the age visibility, colors or button state of the user it showed before.
	 */
	public void bindSuggestHolder(SuggestViewHolder holder, int position) {
		final User user = users.get(position);
		ImageLoader loader = RequestManager2.getInstance().getImageLoader();
		holder.avatarView.setDefaultImageResId(R.drawable.user_default);
		holder.avatarView.setErrorImageResId(R.drawable.user_default);
		// An icon value of "0" selects an empty URL instead of the user's iconurl.
		if (!user.getIcon().equals("0")) {
			holder.avatarView.setImageUrl(user.getIconurl(), loader);
		} else {
			holder.avatarView.setImageUrl("", loader);
		}
		holder.nameView.setText(user.getNick());

		// Only "1" picks the man icon and the main3 tag shape; any other value, including an empty
		// one, picks the woman style.
		if (user.getGender().equals("1")) {
			holder.genderView.setText(R.string.ico_man);
			holder.tagLayout.setBackgroundResource(R.drawable.shape_main3_little);
		} else {
			holder.genderView.setText(R.string.ico_woman);
			holder.tagLayout.setBackgroundResource(R.drawable.shape_redcoffer_little);
		}
		holder.ageView.setText(user.getAge());
		// The age must be an integer string: "25" shows the age view, "0" or a negative value
		// hides it, and a non-numeric value makes parseInt throw.
		if (Integer.parseInt(user.getAge()) > 0) {
			holder.ageView.setVisibility(View.VISIBLE);
		} else {
			holder.ageView.setVisibility(View.GONE);
		}
		if (user.isOnline()) {
			holder.onlineView.setText(R.string.ico_all);
			holder.onlineView.setTextColor(ContextCompat.getColor(context, R.color.green));
			holder.timeView.setText(context.getString(R.string.online));
		} else {
			holder.onlineView.setText(R.string.ico_leave);
			holder.onlineView.setTextColor(ContextCompat.getColor(context, R.color.blue_light));
			holder.timeView.setText(context.getString(R.string.leave));
		}
		String hometown = CommonUtils.extractDisplayName(user.getHometownstr(), "");
		holder.hometownView.setText(hometown);
		// The bottom layout holds the hometown, so an empty display name hides the whole strip
		// rather than leaving a blank line.
		if (TextUtils.isEmpty(hometown)) {
			holder.bottomLayout.setVisibility(View.GONE);
		} else {
			holder.bottomLayout.setVisibility(View.VISIBLE);
		}

		// Matches the state the click listener sets, so a requested user looks the same after
		// scrolling away and back.
		if (requestedUids.contains(user.getUid())) {
			holder.addFriendView.setText(context.getString(R.string.has_request));
			holder.addFriendView.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
			holder.addFriendView.setBackgroundResource(R.drawable.layer_ddd_circle);
			holder.addFriendView.setEnabled(false);
		} else {
			holder.addFriendView.setText(context.getString(R.string.acc_add_friend));
			holder.addFriendView.setTextColor(ContextCompat.getColor(context, R.color.white));
			holder.addFriendView.setBackgroundResource(R.drawable.selector_button_main_circle);
			holder.addFriendView.setEnabled(true);
		}

		// After one tap the button is disabled and relabelled, and the user is remembered, so
		// repeated taps for this user send no duplicate requests.
		holder.addFriendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The signed-in uid is read from the "user" prefs at tap time, not at bind time.
				UserPrefs userPrefs = UserPrefs.getInstance(context, "user");
				String uid = userPrefs.getUid();
				TextView tv = (TextView) view;
				// The uid is added to requestedUids right after sending, before any reply arrives,
				// so a failed request still leaves the button disabled for this adapter's
				// lifetime.
				sendFriendRequest(uid, user.getUid());
				requestedUids.add(user.getUid());
				tv.setText(context.getString(R.string.has_request));
				tv.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
				tv.setBackgroundResource(R.drawable.layer_ddd_circle);
				tv.setEnabled(false);
				Intent intent = new Intent();
				// Carries only the action and no extras; LocalBroadcastManager delivers it to
				// receivers in this app process registered for SUGGEST_CLICK.
				intent.setAction("SUGGEST_CLICK");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return users.size();
	}

	/**
	 * Looks up each child view once per inflated row so binding does no findViewById calls.
	 */
	public class SuggestViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatarView;
		public TextView nameView;
		public LinearLayout tagLayout;
		public IconTextView genderView;
		public TextView ageView;
		public IconTextView onlineView;
		public TextView timeView;
		public LinearLayout bottomLayout;
		public TextView hometownView;
		public TextView addFriendView;

		public SuggestViewHolder(View itemView) {
			super(itemView);
			avatarView = (CircleImageView) itemView.findViewById(R.id.user_icon);
			nameView = (TextView) itemView.findViewById(R.id.name);
			tagLayout = (LinearLayout) itemView.findViewById(R.id.tag);
			genderView = (IconTextView) itemView.findViewById(R.id.gender);
			ageView = (TextView) itemView.findViewById(R.id.age);
			onlineView = (IconTextView) itemView.findViewById(R.id.online);
			timeView = (TextView) itemView.findViewById(R.id.time);
			bottomLayout = (LinearLayout) itemView.findViewById(R.id.bottom);
			hometownView = (TextView) itemView.findViewById(R.id.hometown);
			addFriendView = (TextView) itemView.findViewById(R.id.add_friend);
		}
	}

	/**
	 * Posts uid (sender) and fuid (target) as form fields; what code 1 tags the reply delivered to
	 * handler.
	 */
	private void sendFriendRequest(String uid, String fuid) {
		String url = ApiUrls.buildApiUrl("/friend/friend_request.php", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("fuid", fuid);
		RequestManager requestManager = RequestManager.getInstance();
		requestManager.postForm(url, 1, handler, params);
	}

	/**
	 * Static with a weak reference so queued messages do not hold the adapter; handleMessage
	 * returns early once it has been collected.
	 */
	private static class AdapterHandler extends Handler {
		private final WeakReference<FriendSuggestAdapter> adapterRef;

		public AdapterHandler(FriendSuggestAdapter adapter) {
			adapterRef = new WeakReference<FriendSuggestAdapter>(adapter);
		}

		@Override
		public void handleMessage(final Message msg) {
			FriendSuggestAdapter adapter = adapterRef.get();
			if (adapter == null) {
				return;
			}
			switch (msg.what) {
				default:
					break;
			}
		}
	}
}
