/*
 * Builds a two-tab screen with fixed, centred tabs over a ViewPager. The same titles list labels
 * the tabs and goes to MyPagerAdapter. setupWithViewPager then links tab selection and paging.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 同行
 */
public class FellowActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fellow);

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.fellow));
        titles.add(getString(R.string.feed));

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs_fellow);
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(1)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager_fellow);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), titles));
        // Once linked, TabLayout rebuilds its tabs from the pager adapter's page titles, replacing
        // the two tabs added above.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
