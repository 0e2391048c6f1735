/*
 * Builds a screen with three tabs, each pairing a title string with its own fragment page in a
 * swipeable pager, and can open on a tab chosen by intent extras. The tab strip is linked to the
 * pager so that tapping and swiping stay in step.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragmentActivity;
import com.vallelin.work.custom.TabFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyJobActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_items);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(getString(R.string.my_job));

        // Titles and fragments are matched by index, so position i of this list labels position i
        // of fragmentList.
        List<String> titleList = new ArrayList<>();
        titleList.add(getString(R.string.my_order));
        titleList.add(getString(R.string.my_deliver));
        titleList.add(getString(R.string.my_remind));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs_my_items);
        tabLayout.addTab(tabLayout.newTab().setText(titleList.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(titleList.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(titleList.get(2)));

        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new TabMyOrderFragment());
        fragmentList.add(new TabMyDeliverFragment());
        fragmentList.add(new TabMyRemindFragment());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_my_items);
        TabFragmentAdapter mTabPagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), titleList, fragmentList);
        viewPager.setAdapter(mTabPagerAdapter);

        // Called after setAdapter; this replaces the tabs added above with tabs built from the
        // adapter.
        tabLayout.setupWithViewPager(viewPager);

        // Only the presence of the extra matters. If both extras are present, "deliver" wins and
        // opens index 1. If neither is present, the pager stays on index 0.
        if (getIntent().hasExtra("deliver")) {
            viewPager.setCurrentItem(1);
        } else if (getIntent().hasExtra("remind")) {
            viewPager.setCurrentItem(2);
        }
    }
}
