/*
 * Supplies exactly two pages to a ViewPager: PackageListFragment at position 0 and PackageFragment
 * at position 1. Each fragment is created the first time it is requested and cached in a two-slot
 * list for later calls. Page titles come from the list given to the constructor.
 */
package com.vallelin.work.activity.my;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter2 extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles;

    public MyPagerAdapter2(FragmentManager fm, List<String> titles) {
        super(fm);

        this.titles = titles;
        // Two null slots, one per page, so getItem can use set(position) and detect a page not yet
        // created. The count must stay equal to getCount's 2.
        fragments.add(null);
        fragments.add(null);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment item;
        if(fragments.get(position) == null){
            if(position == 0){
                item = new PackageListFragment();
                fragments.set(position, item);
            }else if(position == 1){
                item = new PackageFragment();
                fragments.set(position, item);
            }
        }

        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo repeats titles when fewer than two are given, e.g. a single title labels both
        // pages. The list must not be empty, because % 0 throws ArithmeticException.
        return titles.get(position % titles.size());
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
