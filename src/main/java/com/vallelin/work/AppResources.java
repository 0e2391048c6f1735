package com.vallelin.work;

/**
 * Attribute sets of the app's own views, built from R.attr ids in the index order the view reads
 * (the same order as its declare-styleable in res/values/attrs.xml).
 */
public final class AppResources {

	private AppResources() {
	}

	public static final class Styleable {

		private Styleable() {
		}

		/** 0 grivate, 1 horizontal_Space, 2 isFull, 3 vertical_Space. */
		public static final int[] WrapLinearLayout = {
				R.attr.grivate, R.attr.horizontal_Space, R.attr.isFull, R.attr.vertical_Space
		};
	}
}
