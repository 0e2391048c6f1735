/*
 * Shows the device's photos and videos in a grid and keeps the user's photo selection in the
 * shared static list BitmapUtils.albumItems. Each bind reads that list to draw the check icon, and
 * each tap on the icon adds or removes the item there. When an item is added, the number of
 * entries is checked against maxCount minus BitmapUtils.maxCount. A video cell is never checked;
 * instead it broadcasts a local "VIDEO_SELECTED" intent with its path. A photo cell opens
 * PhotoPreviewActivity.
 */
package com.vallelin.work.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.general.PhotoPreviewActivity;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.DateTimeUtils;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter {

	private Activity activity;
	private ArrayList<IAlbumItem> albums;
	/**
	 * Overall selection limit. Only maxCount minus BitmapUtils.maxCount items may be added from
	 * this grid, and the value is also passed to the preview screen as maxNum.
	 */
	private int maxCount;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((AlbumViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public AlbumAdapter(Activity activity, ArrayList<IAlbumItem> albums, int maxCount) {
		this.activity = activity;
		this.albums = albums;
		this.maxCount = maxCount;
	}

	public AlbumViewHolder createHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
		return new AlbumViewHolder(view);
	}

	public void bindItem(final AlbumViewHolder holder, int position) {
		final IAlbumItem item = albums.get(position);
		// Glide center-crops the image at item.path into the cell, shows black until it loads, and
		// with DiskCacheStrategy.RESULT caches the transformed output rather than the source.
		Glide.with(MyApplication.getAppContext()).load(item.path).centerCrop().placeholder(R.color.black).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.imageView);
		
		// The check state comes from the shared list on every bind, so a recycled cell never keeps
		// the icon of the item it showed before.
		if (BitmapUtils.albumItems.contains(item)) {
			holder.selectedIcon.setImageResource(R.drawable.album_checked);
		} else {
			holder.selectedIcon.setImageResource(R.drawable.album_uncheck);
		}
		holder.selectedIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (BitmapUtils.albumItems.contains(item)) {
					holder.selectedIcon.setImageResource(R.drawable.album_uncheck);
					BitmapUtils.albumItems.remove(item);
				} else {
					// Only additions are limited. For example, with maxCount 9 and
					// BitmapUtils.maxCount 3, six items can be added; a seventh tap shows the
					// limit toast and leaves the list unchanged.
					if (BitmapUtils.albumItems.size() >= (maxCount - BitmapUtils.maxCount)) {
						String maxTips = activity.getString(R.string.post_img_num).replace("{num}", String.valueOf(maxCount));
						Toast.makeText(activity, maxTips, Toast.LENGTH_SHORT).show();
						return;
					}
					BitmapUtils.albumItems.add(item);
					holder.selectedIcon.setImageResource(R.drawable.album_checked);
				}
				// Only a VideoAlbumActivity host is told to refresh its buttons after the
				// selection count changes; any other host gets no callback.
				if (activity instanceof VideoAlbumActivity) {
					((VideoAlbumActivity) activity).updateButtons();
				}
			}
		});
		
		holder.itemView.setOnClickListener(null);
		if (item.isVideo) {
			holder.timeLayout.setVisibility(View.VISIBLE);
			holder.selectedIcon.setVisibility(View.GONE);

			// The duration is cast to int before formatting, so any fractional part is dropped.
			String duration = DateTimeUtils.formatDuration((int) item.getDuration());
			holder.durationText.setText(duration);
			// A video is selectable only when no photo is selected and it lasts 3 to 15 seconds
			if (BitmapUtils.albumItems.size() == 0 && item.duration >= 3000 && item.duration < 16000) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 50 * 1024 * 1024 is 52,428,800, so a video of exactly 50 MiB is already
						// rejected, and no broadcast is sent.
						if (item.size >= 50 * 1024 * 1024) {
							Toast.makeText(activity, "视频不能大于50M", Toast.LENGTH_SHORT).show();
							return ;
						}
						// The chosen path goes out as a local broadcast, so only receivers
						// registered in this app process receive "VIDEO_SELECTED".
						Intent intent = new Intent();
						intent.setAction("VIDEO_SELECTED");
						intent.putExtra("path", item.getPath());
						LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
					}
				});
				// A white duration marks a video that can be picked, and gray marks one that
				// can't, so the user can tell them apart before tapping.
				holder.durationText.setTextColor(ContextCompat.getColor(activity, R.color.white));
			} else {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The reason is worked out again at click time from the current selection.
						// The photo check comes first, so a selected photo hides the length
						// message, and if neither condition holds any longer no toast appears.
						String tips = "";
						if (BitmapUtils.albumItems.size() > 0) {
							tips = "暂时只支持短视频或者图片";
						} else if (item.duration < 3000 || item.duration >= 16000) {
							tips = "短视频长度只支持3秒到15秒";
						}
						
						if (!TextUtils.isEmpty(tips)) {
							Toast.makeText(activity, tips, Toast.LENGTH_SHORT).show();
						}
					}
				});
				holder.durationText.setTextColor(ContextCompat.getColor(activity, R.color.gray_aaa));
			}
		} else {
			// A photo cell shows the check icon and hides the duration bar, the reverse of a video
			// cell, so a recycled cell never keeps the other type's visibility.
			holder.selectedIcon.setVisibility(View.VISIBLE);
			holder.timeLayout.setVisibility(View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap on the image itself opens the preview instead of toggling selection.
					// The item, the album flag and the limit are passed along, so the preview can
					// work with the same limit.
					Intent intent = new Intent(view.getContext(), PhotoPreviewActivity.class);
					intent.putExtra("item", item);
					intent.putExtra("album", true);
					intent.putExtra("maxNum", maxCount);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					view.getContext().startActivity(intent);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return albums.size();
	}

	public class AlbumViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;
		public ImageView selectedIcon;
		public LinearLayout timeLayout;
		public TextView durationText;

		public AlbumViewHolder(View v) {
			super(v);
			imageView = (ImageView) v.findViewById(R.id.image_view);
			selectedIcon = (ImageView) v.findViewById(R.id.selected);
			timeLayout = (LinearLayout) v.findViewById(R.id.layout_time);
			durationText = (TextView) v.findViewById(R.id.duration);
		}
	}
}
