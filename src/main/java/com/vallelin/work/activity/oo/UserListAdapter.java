/*
 * Binds each User to an item_user_list row showing avatar, staff badge, nickname and optional
 * intro, and a tap opens ProfileActivity for that user's uid. Rows are created in
 * onCreateViewHolder and filled in onBindViewHolder from the list passed in by UserListActivity,
 * which also sends the notify calls.
 */
package com.vallelin.work.activity.oo;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

/**
 * OO用户列表的adapter
 */
public class UserListAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<User> userList;

	public class UserViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatar;
		public RelativeLayout staffFlag;
		public TextView nick;
		public TextView intro;

		public UserViewHolder(View v) {
			super(v);
			avatar = (CircleImageView)v.findViewById(R.id.icon);
			staffFlag = (RelativeLayout)v.findViewById(R.id.layout_staff_flag);
			nick = (TextView)v.findViewById(R.id.nick);
			intro = (TextView)v.findViewById(R.id.intro);
		}
	}

	public UserListAdapter(Context context, List<User> userList) {
		this.context = context;
		this.userList = userList;
	}

	@Override
	public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.item_user_list, parent, false);
		return new UserViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
		UserViewHolder holder = (UserViewHolder)_holder;
		final User user = userList.get(position);
		// Placeholder and error images are set on every bind, before setImageUrl starts a load.
		holder.avatar.setDefaultImageResId(R.drawable.user_default);
		holder.avatar.setErrorImageResId(R.drawable.user_default);
		String icon = user.getIcon();
		String iconurl = user.getIconurl();
		ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
		// When icon is "0", the stored iconurl is ignored and an empty URL is passed, which
		// replaces any URL left from the row this holder showed before.
		if (!icon.equals("0")) {
			holder.avatar.setImageUrl(iconurl, imageLoader);
		} else {
			holder.avatar.setImageUrl("", imageLoader);
		}
		// Only type 2 shows the staff badge.
		if (user.getType() == 2) {
			holder.staffFlag.setVisibility(View.VISIBLE);
		} else {
			holder.staffFlag.setVisibility(View.GONE);
		}
		String intro = user.getIntro();
		String nick = user.getNick();
		// The nickname is set in both branches. The intro line is shown only when non-empty;
		// otherwise it is hidden, and its old text stays in the hidden view.
		if (!TextUtils.isEmpty(intro)) {
			holder.nick.setText(nick);
			holder.intro.setText(intro);
			holder.intro.setVisibility(View.VISIBLE);
		} else {
			holder.nick.setText(nick);
			holder.intro.setVisibility(View.GONE);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ProfileActivity.class);
				i.putExtra("uid", user.getUid());
				// NEW_TASK lets startActivity succeed when context is not an Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
	}

	@Override
	public int getItemCount() {
		return userList.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
}
