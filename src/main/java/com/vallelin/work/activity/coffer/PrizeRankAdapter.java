/*
 * Lists prize winners in a RecyclerView. Each row shows the winner's avatar, nickname, prize
 * description and time string, taken from a PrizeRank and the User embedded in it. Avatars load
 * through the shared Volley ImageLoader from RequestManager2. Tapping the avatar opens
 * ProfileActivity for that user's uid.
 */
package com.vallelin.work.activity.coffer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.PrizeRank;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class PrizeRankAdapter extends RecyclerView.Adapter<PrizeRankAdapter.PrizeRankViewHolder> {

	private Context context;
	private List<PrizeRank> ranks;

	public PrizeRankAdapter(Context context, List<PrizeRank> ranks) {
		this.context = context;
		this.ranks = ranks;
	}

	public class PrizeRankViewHolder extends RecyclerView.ViewHolder {

		public CircleImageView icon;
		public TextView name;
		public TextView prizeText;
		public TextView time;

		public PrizeRankViewHolder(View v) {
			super(v);
			icon = (CircleImageView) v.findViewById(R.id.icon);
			name = (TextView) v.findViewById(R.id.name);
			prizeText = (TextView) v.findViewById(R.id.tv_prize);
			time = (TextView) v.findViewById(R.id.time);
		}

	}

	/**
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public PrizeRankAdapter.PrizeRankViewHolder onCreateViewHolder(ViewGroup parent,
	                                                              int viewType) {
		// inflate the item Layout
		View v = LayoutInflater.from(context).inflate(R.layout.item_prize_rank, parent, false);

		PrizeRankViewHolder holder = new PrizeRankViewHolder(v);

		return holder;
	}

	/**
	 * Replace the contents of a view (invoked by the layout manager)
	 */
	@Override
	public void onBindViewHolder(PrizeRankAdapter.PrizeRankViewHolder holder,
	                             int position) {
		final PrizeRank rank = ranks.get(position);
		// This is final so the avatar listener created below can capture it. Each bind installs a
		// new listener, so a recycled row opens the user it is currently showing.
		final User user = rank.getUserInfo();

		// The default and error images are set again on every bind, before any URL is assigned.
		holder.icon.setDefaultImageResId(R.drawable.user_default);
		holder.icon.setErrorImageResId(R.drawable.user_default);
		String iconState = user.getIcon();
		String iconUrl = user.getIconurl();

		ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

		// Any icon value other than "0" loads iconurl, and "0" passes an empty URL instead. A null
		// icon value throws NullPointerException, because equals is called on it.
		if (!iconState.equals("0")){
			holder.icon.setImageUrl(iconUrl, imageLoader);
		}else {
			holder.icon.setImageUrl("",imageLoader);
		}

		// Only the avatar is clickable here, not the whole row.
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context,ProfileActivity.class);
				intent.putExtra("uid",user.getUid());
				// FLAG_ACTIVITY_NEW_TASK is needed for startActivity to work when the given
				// context is not an Activity, such as an application context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		String nick = user.getNick();
		holder.name.setText(nick);

		String prizeIntro = rank.getPrizeIntro();
		holder.prizeText.setText(prizeIntro);

		String time = rank.getCtimestr();
		holder.time.setText(time);
	}

	@Override
	public int getItemCount() {
		return ranks.size();
	}

}
