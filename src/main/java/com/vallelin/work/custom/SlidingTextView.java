/*
 * Cycles through a list of styled strings in the layout's first child TextView: each text slides
 * up into place, waits 500 ms, fades out, waits another 500 ms, and then the next one slides in.
 * The two Runnables post each other from their animation-end callbacks through one Handler, and
 * the loop starts one second after inflation. Both animations run on the whole layout, not just on
 * the TextView.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;

import java.util.ArrayList;
import java.util.List;

public class SlidingTextView extends LinearLayout {
	private TextView textView;

	private List<SpannableString> texts;

	private int duration = 0;
	private int index = 0;
	/**
	 * Height of the TextView in pixels, refreshed on every layout; 200 is used until the first
	 * layout.
	 */
	private int textHeight = 200;

	private Handler handler = new Handler();

	/**
	 * This is the only constructor, so the view can only be created with an AttributeSet, as XML
	 * inflation provides; slideDuration defaults to 750 ms.
	 */
	public SlidingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingTextView);
		duration = array.getInteger(R.styleable.SlidingTextView_slideDuration, 750);
		array.recycle();
	}

	public void setShowText(List<SpannableString> texts) {
		this.texts = texts;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		textView = (TextView) getChildAt(0);

		handler.postDelayed(slideInRunnable, 1000);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		textHeight = textView.getHeight();
	}

	public Runnable slideInRunnable = new Runnable() {
		@Override
		public void run() {
			int fromYDelta = textHeight;
			int toYDelta = 0;

			// The distance-to-height ratio is 1 here, so each slide lasts exactly duration.
			int cycleDuration = duration * Math.abs(toYDelta - fromYDelta) / textHeight;

			TranslateAnimation slide = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
			slide.setDuration(cycleDuration);
			slide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					textView.setVisibility(View.VISIBLE);

					// Without a list, a single empty placeholder string is shown.
					if (texts == null) {
						texts = new ArrayList<SpannableString>();
						SpannableString spannableString;
						spannableString = new SpannableString("");
						spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.item_prize), 0, "".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						texts.add(spannableString);
					}

					if (texts.size() != 0) {
						// The modulo keeps index in range even after setShowText swaps in a
						// shorter list; with three texts it runs 0, 1, 2, 0.
						index = index%texts.size();

						textView.setText(texts.get(index));

						index++;
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.postDelayed(fadeOutRunnable, 500);
				}
			});

			startAnimation(slide);
		}
	};

	public Runnable fadeOutRunnable = new Runnable() {
		@Override
		public void run() {
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(duration * Math.abs(textHeight) / textHeight);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					handler.postDelayed(slideInRunnable, 500);

					// The text stays hidden until the next slide starts, when onAnimationStart
					// shows it again with the next string.
					textView.setVisibility(View.INVISIBLE);
				}
			});

			startAnimation(fadeOut);
		}
	};
}
