/*
 * Feeds a ViewPager from a caller-owned fragment list and always shows the list's own fragment
 * instances, not ones the base state adapter may hold. Because every page reports POSITION_NONE
 * and no state is saved, editing the list and calling notifyDataSetChanged rebuilds the pages from
 * the list.
 */
package com.vallelin.work.activity.advpay;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class FragmentPagesAdapter extends FragmentStatePagerAdapter {
	/**
	 * Held by reference, so the caller's later edits to the list are what getItem, getCount and
	 * instantiateItem see.
	 */
	private List<Fragment> fragments;

	private FragmentManager fragmentManager;

	public FragmentPagesAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		fragmentManager = fm;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int index) {
		return fragments.get(index);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		Fragment item = fragments.get(position);
		// When the base class returns a different instance than the list holds at this position,
		// the list's fragment is added to the container directly and returned instead.
		if (fragment != item) {

			fragmentManager.beginTransaction().add(container.getId(), item).commitAllowingStateLoss();
		}
		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// A fragment still in the list goes through the base removal; one no longer in the list is
		// removed from the manager outright.
		if (fragments.contains(fragment)) {
			super.destroyItem(container, position, object);
		} else {

			fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}
	
	@Override
	public int getItemPosition(Object object) {
        // Makes the ViewPager treat every page as changed on notifyDataSetChanged, so pages are
        // recreated from the current list.
        return POSITION_NONE;
    }

	@Override
	public Parcelable saveState() {
		return null;
	}

}
