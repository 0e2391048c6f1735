/*
 * Builds a three-tab screen whose pages are order-list fragments shown through a ViewPager, with
 * tab labels taken from a string array. The first page gets no arguments. The other two pages each
 * get a "query" filter string and a "tip" text for the empty list, which are passed to
 * OoOrderListFragment as arguments.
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

public class MyOOOrderActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_items);

        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.my_oo_order));

        // The array must hold at least three entries, because tabs[0] to tabs[2] are read
        // directly; a shorter array throws ArrayIndexOutOfBoundsException here.
        String[] tabs = getResources().getStringArray(R.array.tabhost_my_oo);
        TabLayout tabLayout = findViewById(R.id.tabs_my_items);
        TabLayout.Tab tab1 = tabLayout.newTab();
        tabLayout.addTab(tab1.setText(tabs[0]));
        TabLayout.Tab tab2 = tabLayout.newTab();
        tabLayout.addTab(tab2.setText(tabs[1]));
        TabLayout.Tab tab3 = tabLayout.newTab();
        tabLayout.addTab(tab3.setText(tabs[2]));

        // Fragments are added in the same order as the tab labels because both lists are handed to
        // TabPagerAdapter together.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new OoOrderListFragment());

        OoOrderListFragment ooFee = new OoOrderListFragment();
        Bundle args = new Bundle();
        // The filter is passed as the raw text stored under "query", and "tip" holds the text used
        // when the list is empty.
        args.putString("query", "((mstate=0 and money>0) or (exmoney>0 and exstate=0))");
        args.putString("tip", getString(R.string.my_oo_fee_empty));
        ooFee.setArguments(args);
        fragments.add(ooFee);

        OoOrderListFragment ooReceive = new OoOrderListFragment();
        Bundle args2 = new Bundle();
        args2.putString("query", "mstate=1 and (exmoney=0 or (exmoney>0 and exstate=1))");
        args2.putString("tip", getString(R.string.my_oo_receive_empty));
        ooReceive.setArguments(args2);
        fragments.add(ooReceive);

        ViewPager viewPager = findViewById(R.id.viewpager_my_items);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabs, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }
}
