package com.vallelin.work;

/**
 * Attribute sets read by the custom views, each built from R.attr ids in the index order its
 * view reads (the same order as its declare-styleable in res/values/attrs.xml).
 */
public final class AttrIds {

	private AttrIds() {
	}

	public static final class ResourceStyles {

		private ResourceStyles() {
		}

		/** 0 clickable, 1 starCount, 2 starStep (the rating), 3 starEmpty, 4 starFill, 5 starHalf,
		 * 6 starImageSize, 7 starPadding, 8 stepSize. */
		public static final int[] MyRatingBar = {
				R.attr.clickable, R.attr.starCount, R.attr.starStep, R.attr.starEmpty,
				R.attr.starFill, R.attr.starHalf, R.attr.starImageSize, R.attr.starPadding,
				R.attr.stepSize
		};

		/** 0 slideDuration. */
		public static final int[] SlidingTextView = {
				R.attr.slideDuration
		};

		/** 0 bgColor, 1 maxProgress, 2 progress, 3 progressColor, 4 progressStyle, 5 circleWidth. */
		public static final int[] CircleProgressBar = {
				R.attr.bgColor, R.attr.maxProgress, R.attr.progress, R.attr.progressColor,
				R.attr.progressStyle, R.attr.circleWidth
		};
	}
}
