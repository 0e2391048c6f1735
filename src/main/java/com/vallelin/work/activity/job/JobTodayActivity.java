/*
 * Shows two tabs, for today's and tomorrow's jobs, in a FragmentTabHost whose labels come from the
 * tabhost_dayjob string array. Tab i pairs label i with fragment class i, and the selected tab's
 * label is drawn green while the others are gray. The header's map icon opens the nearby-jobs
 * screen.
 */
package com.vallelin.work.activity.job;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragmentActivity;

/**
 * 今日/明日职位
 */
public class JobTodayActivity extends BaseFragmentActivity {
	private String[] mTextList;
	private FragmentTabHost mTabHost;
	/**
	 * The order must match the labels in tabhost_dayjob, and that array needs at least as many
	 * entries as this array has classes.
	 */
	private Class[] mFragmentList = { TabJobTodayFragment.class, TabJobTomorrowFragment.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_today_job);
		initHead();
		initBody();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** 
	 * head of today job activity
	 */
	private void initHead() {
		TextView mapIcon = (TextView) findViewById(R.id.tv_map);
		mapIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(JobTodayActivity.this, JobNearbyActivity.class);
				startActivity(intent);
			}
		});
	}

	/** 
	 * body of today job activity
	 */
	private void initBody() {
		mTextList = getResources().getStringArray(R.array.tabhost_dayjob);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.tabcontent);
		final int count = mFragmentList.length;
		for (int i=0;i<count;i++) {
			// The label text also serves as the tab's tag.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextList[i]).setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, mFragmentList[i], null);
		}
		// The listener is set after the tabs are added, so the first tab's starting green comes
		// from getTabItemView rather than from here.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				TabWidget tabWidget = mTabHost.getTabWidget();
				for(int i = 0; i < tabWidget.getChildCount(); i++) {
					View view = tabWidget.getChildAt(i);
					TextView tv = (TextView) view.findViewById(R.id.label);
					// Every tab is recolored on each change, so only the current tab stays green.
					if(i == mTabHost.getCurrentTab()) {
						tv.setTextColor(ContextCompat.getColor(JobTodayActivity.this, R.color.green));
					} else {
						tv.setTextColor(ContextCompat.getColor(JobTodayActivity.this, R.color.gray_999));
					}
				}
			}
		});
	}

	private View getTabItemView(int index) {
		View view = LayoutInflater.from(this).inflate(R.layout.tabhost_item_job, null);
		final TextView label = (TextView) view.findViewById(R.id.label);
		label.setText(mTextList[index]);
		// Only tab 0 starts green, because it is the tab shown first.
		if (index == 0) {
			label.setTextColor(ContextCompat.getColor(this, R.color.green));
		}
		return view;
	}
}
