/*
 * Feeds a two-page ViewPager, creating each page's fragment only when it is first asked for and
 * then returning that cached instance. The fragments list starts as two null slots that getItem
 * fills by position. Page titles come from the caller's list by position.
 */
package com.vallelin.work.activity.my;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存fragment实例
 */
public class MyPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles;

    public MyPagerAdapter(FragmentManager fragmentManager, List<String> titles) {
        super(fragmentManager);
        this.titles = titles;

        // Two null placeholders match getCount, so getItem can use get() and set() by position
        // without an index error.
        fragments.add(null);
        fragments.add(null);
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments.get(position) == null) {
            // Position 0 gets a FellowFragment and position 1 a FellowPostFragment; getCount
            // returns 2, so no other position is requested.
            if (position == 0) {
                // 构建fellow类型的fragment
                FellowFragment fellowFragment = new FellowFragment();
                fragments.set(position, fellowFragment);
            } else if (position == 1) {
                // 构建fellowpost类型的fragment
                FellowPostFragment fellowPostFragment = new FellowPostFragment();
                fragments.set(position, fellowPostFragment);
            }
        }
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Wraps by the titles size, so a single title labels both pages. An empty titles list
        // makes the modulo throw ArithmeticException.
        return titles.get(position % titles.size());
    }

    @Override
    public int getCount() {
        return 2;
    }
}
