/*
 * Builds a two-tab storage screen for luggage and express items over a ViewPager, with pages
 * supplied by MyPagerAdapter2. The same titles list labels the tabs and goes to the adapter.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 寄存
 */
public class MyDepositActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_viewpager);

        ((TextView)findViewById(R.id.title)).setText(getString(R.string.store_service));

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.my_luggage));
        titles.add(getString(R.string.my_express));

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(1)));

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new MyPagerAdapter2(getSupportFragmentManager(), titles));
        // Links tab taps and swipes; TabLayout then takes its tabs from the adapter's page titles.
        tabLayout.setupWithViewPager(pager);
    }
}
