/*
 * Hosts two tabs over a ViewPager, company remarks first and order remarks second, titled from the
 * first two entries of the tabhost_my_remark string array.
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

public class MyRemarkActivity extends BaseSupportActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_items);

		((TextView) findViewById(R.id.title)).setText(getString(R.string.my_remark));

		final String[] tabArray = getResources().getStringArray(R.array.tabhost_my_remark);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_my_items);

		TabLayout tabs = (TabLayout) findViewById(R.id.tabs_my_items);
		tabs.addTab(tabs.newTab().setText(tabArray[0]));
		tabs.addTab(tabs.newTab().setText(tabArray[1]));

		// setupWithViewPager rebuilds the tabs from the pager adapter. The fragment order must
		// therefore match tabArray, which TabPagerAdapter receives alongside this list.
		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new CompanyRemarkListFragment());
		fragments.add(new OrderRemarkFragment());

		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabArray, fragments));
		tabs.setupWithViewPager(viewPager);

		//需要其他界面定位到评价时使用
		boolean hasExtra = getIntent().hasExtra("remark");
		// Only the presence of the "remark" extra is checked, whatever its value; when it is
		// there, the order remark tab at index 1 opens first.
		if (hasExtra) {
			viewPager.setCurrentItem(1);
		}
	}
}
