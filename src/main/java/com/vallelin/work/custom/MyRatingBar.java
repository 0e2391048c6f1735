/*
 * Builds a horizontal row of starCount ImageViews from XML attributes and keeps a float rating. A
 * tap on a star works out a new rating from its index and the current rating. setStar then
 * notifies the listener and repaints each star as fill, empty or half. The drawable and size
 * setters only store fields, so stars already built keep their size and new drawables appear on
 * the next setStar.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallelin.work.R;

import java.math.BigDecimal;

public class MyRatingBar extends LinearLayout {

	private float starImageSize;
	private float starSpacing;
	private float rating;
	private StepSize stepSize;
	private int starCount;
	private Drawable starEmptyDrawable;
	private Drawable starFillDrawable;
	private Drawable starHalfDrawable;
	
	private boolean clickable;
	
	private OnRatingChangeListener ratingChangeListener;
	
	public interface OnRatingChangeListener{
		public void onRatingChanged(MyRatingBar ratingBar,float rating);
	}
	
	public void setStarEmptyDrawable(Drawable starEmptyDrawable) {
		this.starEmptyDrawable = starEmptyDrawable;
	}

	public void setStarFillDrawable(Drawable starFillDrawable) {
		this.starFillDrawable = starFillDrawable;
	}

	public void setStarHalfDrawable(Drawable starHalfDrawable) {
		this.starHalfDrawable = starHalfDrawable;
	}
	
	@Override
	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
	public void setOnRatingChangeListener(OnRatingChangeListener ratingChangeListener) {
		this.ratingChangeListener = ratingChangeListener;
	}

	public void setStarImageSize(float starImageSize) {
		this.starImageSize = starImageSize;
	}

	public void setStepSize(StepSize stepSize) {
		this.stepSize = stepSize;
	}
	
	public float getRating() {
		return rating;
	}

	public MyRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyRatingBar);
		this.starImageSize = typedArray.getDimension(R.styleable.MyRatingBar_starImageSize, 24);
		this.starSpacing = typedArray.getDimension(R.styleable.MyRatingBar_starPadding, 15);
		// The starting rating is read from the starStep attribute.
		this.rating = typedArray.getFloat(R.styleable.MyRatingBar_starStep, 0);
		int stepSize = typedArray.getInt(R.styleable.MyRatingBar_stepSize, 1);
		// A value of 0 maps to Half and 1 to Full; any other value makes fromStep throw
		// IllegalArgumentException.
		this.stepSize = StepSize.fromStep(stepSize);
		this.starCount = typedArray.getInteger(R.styleable.MyRatingBar_starCount, 5);
		this.starEmptyDrawable = typedArray.getDrawable(R.styleable.MyRatingBar_starEmpty);
		this.starFillDrawable = typedArray.getDrawable(R.styleable.MyRatingBar_starFill);
		this.starHalfDrawable = typedArray.getDrawable(R.styleable.MyRatingBar_starHalf);
		// Stored in this class's own field, which setClickable also writes and the star clicks
		// read.
		this.clickable = typedArray.getBoolean(R.styleable.MyRatingBar_clickable, true);
		typedArray.recycle();
		
		for (int i = 0; i < starCount; i++) {
			ImageView imageView = createStarView(i);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(!clickable) return;
					int ratingInt = (int) rating;
					// BigDecimal over Float.toString gives the exact decimal fraction, and the
					// decrement makes ratingInt the index of the last star that is at least partly
					// lit: 3.0 gives 2, 3.5 gives 3, and 0 gives -1.
					float rest = new BigDecimal(Float.toString(rating)).subtract(new BigDecimal(Integer.toString(ratingInt))).floatValue();
					if(rest==0){
						ratingInt--;
					}
					// Example with Half steps: at 3.0, tapping index 2 finds a fill drawable there
					// and gives 2.5, and tapping it again finds the half drawable and gives 3.0.
					// Tapping a later star fills through it, tapping an earlier one sets index +
					// 1, and with Full steps the last lit star does nothing.
					if(MyRatingBar.this.indexOfChild(view)>ratingInt)
						MyRatingBar.this.setStar(MyRatingBar.this.indexOfChild(view)+1F);
					else if(MyRatingBar.this.indexOfChild(view)==ratingInt){
						if(MyRatingBar.this.stepSize == StepSize.Full) return;
						// getCurrent resolves state-list drawables, and matching is by constant
						// state rather than by instance.
						if(((ImageView)view).getDrawable().getCurrent().getConstantState().equals(starHalfDrawable.getConstantState())){
							MyRatingBar.this.setStar(MyRatingBar.this.indexOfChild(view)+1F);
						}else MyRatingBar.this.setStar(MyRatingBar.this.indexOfChild(view)+0.5F);
					}else MyRatingBar.this.setStar(MyRatingBar.this.indexOfChild(view)+1F);
				}
			});
			addView(imageView);
		}
		
		setStar(rating);
	}

	private ImageView createStarView(int index) {

		ImageView imageView = new ImageView(getContext());
		// Every star but the last is widened by the spacing and padded on its right, so gaps
		// appear only between stars: 24 + 15 gives 39 px.
		if (index < starCount - 1) {
			imageView.setLayoutParams(new LinearLayout.LayoutParams( Math.round(starImageSize + starSpacing), Math.round(starImageSize)));
			imageView.setPadding(0, 0, Math.round(starSpacing), 0);
		} else {
			imageView.setLayoutParams(new LinearLayout.LayoutParams( Math.round(starImageSize), Math.round(starImageSize)));
		}
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageDrawable(starEmptyDrawable);
		imageView.setMinimumWidth(10);
		imageView.setMinimumHeight(10);

		return imageView;
	}

	public void setStar(float rating) {
		// The listener gets the new value before the field changes, on every call, even when the
		// value is unchanged.
		if(ratingChangeListener!=null)
			ratingChangeListener.onRatingChanged(this, rating);
		this.rating = rating;
		int ratingInt = (int) rating;
		float rest = new BigDecimal(Float.toString(rating)).subtract(new BigDecimal(Integer.toString(ratingInt))).floatValue();
		for (int i = 0; i < ratingInt; i++) {
			((ImageView) getChildAt(i)).setImageDrawable(starFillDrawable);
		}
		for (int i = ratingInt; i < starCount; i++) {
			((ImageView) getChildAt(i)).setImageDrawable(starEmptyDrawable);
		}
		// Any fraction shows a half star, so 2.3 paints the third star half; a fractional rating
		// needs ratingInt below starCount for that child to exist.
		if( rest > 0){
			((ImageView) getChildAt(ratingInt)).setImageDrawable(starHalfDrawable);
		}
	}

	 public enum StepSize {
		 Half(0),Full(1);
	        int step;
		StepSize(int step) {
	            this.step = step;
	        }
	        public static StepSize fromStep(int step){
	            for(StepSize stepSize: StepSize.values()){
	                if(stepSize.step == step) return stepSize;
	            }
	            throw new IllegalArgumentException();
	        }
	}

}
