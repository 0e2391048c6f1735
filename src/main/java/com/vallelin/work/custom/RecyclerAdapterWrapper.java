package com.vallelin.work.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * Wraps a list adapter so the list screens can add their header and load-more footer around it
 * (see HeaderFooterAdapter).
 */
public class RecyclerAdapterWrapper extends HeaderFooterAdapter {

	public RecyclerAdapterWrapper(Context context, RecyclerView.Adapter adapter) {
		super(context, adapter);
	}
}
