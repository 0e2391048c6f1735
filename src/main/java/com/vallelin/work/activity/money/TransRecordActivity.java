/*
 * Transaction record screen with three tabs titled from the tabhost_trans_record string array,
 * each paired with a blank Fragment through TabPagerAdapter and linked to a ViewPager. A tab
 * listener switches the label typeface between bold and normal on selection, but only for tabs
 * that have a custom view.
 */
package com.vallelin.work.activity.money;

import android.graphics.Typeface;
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

public class TransRecordActivity extends BaseSupportActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trans_record);

		// The array needs at least three entries, since indices 0 to 2 are read below; a shorter
		// array throws ArrayIndexOutOfBoundsException.
		String[] tabTitles = getResources().getStringArray(R.array.tabhost_trans_record);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tabs made with newTab().setText have no custom view, so for them the listener
				// returns here and the typeface stays as the tab style sets it.
				if (tab.getCustomView() == null) return;
				TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				if (tab.getCustomView() == null) return;
				TextView tv = (TextView) tab.getCustomView().findViewById(android.R.id.text1);
				tv.setTypeface(Typeface.DEFAULT);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
		tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));
		tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
		tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));

		// Fragments are added in the same order as the titles, so page i shows under tabTitles[i].
		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new Fragment());
		fragments.add(new Fragment());
		fragments.add(new Fragment());
		TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		// Links the TabLayout and the ViewPager so tab taps change pages and swiping changes the
		// selected tab.
		tabLayout.setupWithViewPager(viewPager);
	}
}
