/*
 * ViewPager adapter that serves pages by index from a fragment list owned by the caller. The
 * remaining overrides only delegate to FragmentPagerAdapter.
 */
package com.vallelin.work.custom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * 基于fragment的viewpager适配器
 *
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Held by reference, not copied; its size is the page count.
	 */
	private List<Fragment> fragments;

	public FragmentListPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}
	
	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// Delegating keeps the default POSITION_UNCHANGED, so existing pages aren't replaced when
		// the data set changes.
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}
}
