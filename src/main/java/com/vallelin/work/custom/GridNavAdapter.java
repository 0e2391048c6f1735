package com.vallelin.work.custom;

import android.content.Context;

/**
 * The navigation grid's adapter: one cell per icon, each with its text, in the layout layoutRes
 * (an ImageView with id icon and a TextView with id text), as IconListAdapter builds its rows.
 */
public class GridNavAdapter extends IconListAdapter {

	public GridNavAdapter(int layoutRes, int[] icons, String[] texts, Context context) {
		super(layoutRes, icons, texts, context);
	}
}
