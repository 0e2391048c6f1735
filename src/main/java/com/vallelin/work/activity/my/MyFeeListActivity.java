/*
 * Builds a three-tab fee screen over a ViewPager. The titles come from a string array and each tab
 * has its own fragment, all handed to TabPagerAdapter. setupWithViewPager then links tab selection
 * and paging.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.custom.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作费用
 */

public class MyFeeListActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_items);

        ((TextView)findViewById(R.id.title)).setText(getString(R.string.my_fee_list));

        // The array must hold at least three entries, since indexes 0 to 2 are read.
        String[] tabTitles = getResources().getStringArray(R.array.tabhost_my_fee);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs_my_items);
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));

        // Fragments are listed in the same order as the titles so each tab shows its matching
        // page.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new FeeFragment());
        fragments.add(new OoFeeListFragment());
        fragments.add(new AdvPayFeeFragment());

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager_my_items);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments));
        tabLayout.setupWithViewPager(pager);
    }
}
