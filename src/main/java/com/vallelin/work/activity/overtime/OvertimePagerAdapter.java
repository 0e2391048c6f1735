/*
 * Supplies the two pages of a pager: an OvertimeFragment at position 0 and a TimeoffFragment at
 * position 1. getItem creates each fragment the first time it is asked for and keeps it in a list
 * that starts with two nulls. getPageTitle reads from the caller's title list.
 */
package com.vallelin.work.activity.overtime;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class OvertimePagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private List<String> titles;

    public OvertimePagerAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
        // The two null placeholders let getItem call set(i, ...) for positions 0 and 1; on an
        // empty list, set would throw IndexOutOfBoundsException.
        fragments.add(null);
        fragments.add(null);
    }

    @Override
    public Fragment getItem(int i) {
        if(fragments.get(i) == null) {
            if(i == 0) {
                OvertimeFragment overtimeFragment = new OvertimeFragment();
                fragments.set(i, overtimeFragment);
            }else if(i == 1) {
                TimeoffFragment timeoffFragment = new TimeoffFragment();
                fragments.set(i, timeoffFragment);
            }
        }
        return fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps the lookup in range when titles has fewer entries than pages, so with
        // one title both pages show it.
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

    @Override
    public int getCount() {
        // Fixed at two, matching the two placeholders and the two branches in getItem.
        return 2;
    }
}
