/*
 * Lists sign-in ranking entries in a RecyclerView. Each row shows the avatar, nickname, a count
 * string taken from the entry, and a rank cell. The rank cell shows a medal glyph from the bundled
 * icon font for the top three ranks and the plain number for any other rank. Tapping anywhere on
 * the row opens ProfileActivity for that user's uid. Avatars load through the shared Volley
 * ImageLoader from RequestManager2.
 */
package com.vallelin.work.activity.coffer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.user.profile.ProfileActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.SignRank;
import com.vallelin.work.model.User;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class SignRankAdapter extends RecyclerView.Adapter<SignRankAdapter.SignRankViewHolder> {

	private Context context;
	private List<SignRank> ranks;


	public SignRankAdapter(Context context,List<SignRank> ranks) {
		this.context = context;
		this.ranks = ranks;
	}

	public class SignRankViewHolder extends RecyclerView.ViewHolder {

		/**
		 * The rank cell's typeface, text size and color are all set per bind, depending on the
		 * rank.
		 */
		public IconTextView rankText;
		public TextView name;
		public TextView days;
		public CircleImageView icon;
		public SignRankViewHolder(View v) {
			super(v);

			rankText = (IconTextView) v.findViewById(R.id.rank);
			name = (TextView) v.findViewById(R.id.name);
			days = (TextView)v.findViewById(R.id.tv_days);
			icon = (CircleImageView) v.findViewById(R.id.icon);
		}
	}

	/**
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public SignRankAdapter.SignRankViewHolder onCreateViewHolder(ViewGroup parent,
	                                                            int viewType) {
		// inflate the item Layout
		View v = LayoutInflater.from(context).inflate(R.layout.item_sign_rank, parent, false);

		SignRankViewHolder holder = new SignRankViewHolder(v);

		return holder;
	}

	/**
	 * Replace the contents of a view (invoked by the layout manager)
	 */
	@Override
	public void onBindViewHolder(SignRankAdapter.SignRankViewHolder holder,
	                             int position) {
		final SignRank rank = ranks.get(position);
		// This is final so the row listener below can capture it. A new listener is installed on
		// every bind, so a recycled row opens the user it is currently showing.
		final User user = rank.getUserInfo();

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

		String nick = user.getNick();
		holder.name.setText(nick);

		// The count comes as a string and is shown exactly as received, with no parsing or
		// formatting.
		String num = rank.getNum();
		holder.days.setText(num);

		int rankNum = rank.getRank();
		// The icon font is read from the app's assets on every bind, using the path
		// "iconfont/iconfont.ttf". Only the medal branches below apply it.
		Typeface iconfont = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
		// Ranks 1 to 3 show a medal glyph at 30sp in yellow, orange and red_coffer. Any other rank
		// shows its number at 20sp in gray.
		if (rankNum ==1){
			holder.rankText.setTypeface(iconfont);
			holder.rankText.setText(context.getString(R.string.ico_first));
			holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
			holder.rankText.setTextColor(ContextCompat.getColor(context,R.color.yellow));
		}else if (rankNum ==2){
			holder.rankText.setTypeface(iconfont);
			holder.rankText.setText(context.getString(R.string.ico_second));
			holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
			holder.rankText.setTextColor(ContextCompat.getColor(context,R.color.orange));
		}else if (rankNum ==3){
			holder.rankText.setTypeface(iconfont);
			holder.rankText.setText(context.getString(R.string.ico_third));
			holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
			holder.rankText.setTextColor(ContextCompat.getColor(context,R.color.red_coffer));
		}else {
			// Any rank other than 1, 2 or 3, including 0 or a negative value, prints its number.
			// For example, rank 7 shows "7" at 20sp in gray.
			holder.rankText.setText(String.valueOf(rankNum));
			holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
			holder.rankText.setTextColor(ContextCompat.getColor(context,R.color.gray_999));
		}

		// Unlike the prize list, here the whole row is clickable, not only the avatar.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context,ProfileActivity.class);
				intent.putExtra("uid",user.getUid());
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}

	@Override
	public int getItemCount() {
		return ranks.size();
	}

}
