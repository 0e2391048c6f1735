/*
 * Turns a list of image URLs into an endlessly looping, auto-advancing banner. setImages stores
 * the URLs, and refresh builds one image view per page with an extra copy at each end, then
 * attaches the adapter and starts the timer. currentPosition is shared by the page listener, the
 * auto-play runnable and the adapter's click mapping, and always holds an adapter index that
 * counts the copies. When a scroll stops or a drag starts on a copy page, the page listener jumps
 * to the matching real page without animation, so the loop looks seamless.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.vallelin.work.R;
import com.vallelin.work.util.RequestManager2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class BannerViewPager extends ViewPager {
	private Context context;
	private String logTag = BannerViewPager.class.getSimpleName();
	/**
	 * Number of real images; the adapter holds itemCount + 2 pages whenever at least one image is
	 * set.
	 */
	private int itemCount = 0;
	/**
	 * Adapter index of the page shown, from 0 to itemCount + 1, so it includes the two copy pages.
	 */
	private int currentPosition;
	/**
	 * Scroll and delay values are in milliseconds; scrollTime is only read by initScroller while
	 * the view is being constructed.
	 */
	private int scrollTime = 750;
	private int delayTime = 5000;
	private List<String> images;
	private List<View> views;
	private RequestManager2 requestManager;
	private ImageView.ScaleType scaleType;

	private BannerPagerAdapter adapter;

	private boolean autoPlay = true;
	private boolean scrollable = true;
	/**
	 * Created with the constructing thread's looper, so the auto-play runnable runs on the UI
	 * thread whenever the view is built there.
	 */
	private Handler handler = new Handler();
	private OnBannerClickListener bannerClickListener;
	private int defaultImage;

	public BannerViewPager(Context context) {
		super(context);
		init(context);
	}

	public BannerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context aContext) {
		this.context = aContext;
		images = new ArrayList<String>();
		views = new ArrayList<View>();
		requestManager = RequestManager2.getInstance();
		scaleType = ImageView.ScaleType.CENTER_CROP;
		defaultImage = R.drawable.company_photo_default;
		initScroller();
		initPageListener();
	}

	// Replaces the ViewPager's private scroller by reflection to slow down page changes
	private void initScroller() {
		Field mScroller = null;
		try {
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new AccelerateInterpolator();
			SlowScroller scroller = new SlowScroller(getContext(), sInterpolator);
			scroller.setDuration(scrollTime);
			mScroller.set(this, scroller);
		} catch (Exception e) {
			Log.e(logTag, e.getMessage());
		}
	}

	// Pages 0 and itemCount + 1 are copies of the last and first image; jump back to the real page to loop
	private void initPageListener() {
		addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// This also fires for programmatic setCurrentItem calls, so the jumps made below
				// keep currentPosition in step with the page actually shown.
				currentPosition = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
					case ViewPager.SCROLL_STATE_IDLE:
						if (currentPosition == 0) {
							setCurrentItem(itemCount, false);
						} else if (currentPosition == itemCount + 1) {
							setCurrentItem(1, false);
						}
						break;
					// Jumping as soon as a drag starts on a copy page lets the finger keep moving
					// past it, because the real page has neighbours on both sides.
					case ViewPager.SCROLL_STATE_DRAGGING:
						if (currentPosition == itemCount + 1) {
							setCurrentItem(1, false);
						} else if (currentPosition == 0) {
							setCurrentItem(itemCount, false);
						}
				}
			}
		});
	}

	public void setScrollTime(int scrollTime) {
		this.scrollTime = scrollTime;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public void setScrollable(boolean scrollable) {
		// With zero or one image the pager never scrolls, whatever is passed in; refresh calls
		// this with true to re-evaluate it from the new itemCount.
		this.scrollable = scrollable && itemCount > 1;
	}

	public int getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(int defaultImage) {
		this.defaultImage = defaultImage;
	}

	public void setImages(List<String> images) {
		this.images = images;
		// Only stores the list; nothing is shown until refresh rebuilds the pages.
		this.itemCount = images.size();
	}

	public void refresh() {
		createPages();
		setupAdapter();
	}

	private void createPages() {
		views.clear();
		if (images != null && images.size() > 0) {
			// Builds itemCount + 2 pages, so indices 0 and itemCount + 1 are the wrap-around
			// copies.
			for (int i = 0; i <= itemCount + 1; i++) {
				MyNetworkImageView imageView = new MyNetworkImageView(context);
				setScaleType(imageView);
				// For images [A, B, C] the pages become [C, A, B, C, A].
				imageView.setImageUrl(i == 0 ? images.get(itemCount - 1) : i == itemCount + 1 ? images.get(0)
						: images.get(i - 1), requestManager.getImageLoader());
				views.add(imageView);
			}
		} else {
			// Without images the pager holds a single placeholder showing defaultImage.
			ImageView imageView = new ImageView(context);
			setScaleType(imageView);
			imageView.setImageResource(defaultImage);
			views.add(imageView);
		}
	}

	private void setupAdapter() {
		// Index 1 is the first real image, because index 0 is the copy of the last one.
		currentPosition = 1;
		if (adapter == null) {
			adapter = new BannerPagerAdapter();
		}
		// Setting the adapter again, even the same instance, makes the pager drop its old pages
		// and load the rebuilt views list.
		setAdapter(adapter);
		setFocusable(true);
		setCurrentItem(1);
		setScrollable(true);
		if (itemCount > 1) {
			// A limit of itemCount counted from page 1 covers every index up to itemCount + 1, so
			// all pages stay attached and are not rebuilt while looping.
			setOffscreenPageLimit(itemCount);
		}
		if (autoPlay) {
			startAutoPlay();
		}
	}

	private void setScaleType(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setScaleType(scaleType);
		}
	}

	public void startAutoPlay() {
		// Removing first means repeated calls never queue two timers.
		handler.removeCallbacks(autoPlayRunnable);
		handler.postDelayed(autoPlayRunnable, delayTime);
	}

	public void stopAutoPlay() {
		handler.removeCallbacks(autoPlayRunnable);
	}

	private final Runnable autoPlayRunnable = new Runnable() {
		@Override
		public void run() {
			if (itemCount > 1 && autoPlay) {
				// With 3 images this steps 1→2→3→4, and from 4 (or 0) it gives (4 % 4) + 1 = 1,
				// which takes the jump branch below.
				currentPosition = (currentPosition % (itemCount + 1)) + 1;
				if (currentPosition == 1) {
					setCurrentItem(currentPosition, false);
					// The jump to page 1 shows the same image as the copy page, so the next step
					// is posted at once rather than after another full delay.
					handler.post(autoPlayRunnable);
				} else {
					setCurrentItem(currentPosition);
					handler.postDelayed(autoPlayRunnable, delayTime);
				}
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Auto-play pauses while a finger is down or moving and restarts its full delay once the
		// gesture ends.
		if (autoPlay) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					startAutoPlay();
					break;
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					stopAutoPlay();
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (scrollable) {
			// Index 0 with no children means no pages have been laid out yet, so there is nothing
			// to drag.
			if (getCurrentItem() == 0 && getChildCount() == 0) {
				return false;
			} else {
				return super.onInterceptTouchEvent(event);
			}
		}
		// Returning false while not scrollable keeps the pager from claiming touches, so child
		// pages still get their clicks.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scrollable) {
			if (getCurrentItem() == 0 && getChildCount() == 0) {
				return false;
			} else {
				return super.onTouchEvent(event);
			}
		}
		return false;
	}

	public int getRealPosition(int position) {
		// With 3 images, adapter index 0 gives -1 % 3 = -1, then +3 = 2 (the last image); index 4
		// gives 3 % 3 = 0 (the first image).
		int realPosition = (position - 1) % itemCount;
		if (realPosition < 0) {
			realPosition += itemCount;
		}
		return realPosition;
	}

	class BannerPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Views are built in createPages, so this only attaches the one already stored at this
			// index.
			container.addView(views.get(position));
			View view = views.get(position);
			// The listener is checked when a page is instantiated, so setOnBannerListener has to
			// be called before the pages are created to reach them.
			if (bannerClickListener != null) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The index passed to the listener is the real image index, with copy
						// pages mapped to the image they duplicate.
						bannerClickListener.onBannerClick(getRealPosition(position));
					}
				});
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public void setOnBannerListener(OnBannerClickListener listener) {
		this.bannerClickListener = listener;
	}

	public interface OnBannerClickListener {
		void onBannerClick(int position);
	}
}
