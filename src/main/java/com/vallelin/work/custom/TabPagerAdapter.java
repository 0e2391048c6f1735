/*
 * Supplies a ViewPager with a fixed list of fragments and their tab titles. The page count comes
 * from the fragment list, and each title is picked by position.
 */
package com.vallelin.work.custom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * TabView的适配器
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    // 标题数组
    private String[] titles;

    // 每个Tab里面的Fragment
    private List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, String[] titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes straight into the list, so it must be below fragments.size().
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles wrap using modulo, so with two titles over four fragments, position 3 gets the
        // title at index 1. The titles array must not be empty.
        return titles[position % titles.length];
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
