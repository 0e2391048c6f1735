/*
 * Lists the jobs returned by the JOB_TODAY API in a pull-to-refresh recycler view managed by
 * BaseSwipeActivity, with load-more turned off and no query argument set. The header opens the
 * nearby-jobs map or, replacing this screen, the job search. Parsed JSON replies either update the
 * shared job list in place by comparing keys at each index or append a page to its end, and each
 * change is followed by the matching adapter notification.
 */
package com.vallelin.work.activity.job;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;

import java.util.ArrayList;
import java.util.List;

public class JobAllActivity extends BaseSwipeActivity {
	private MyRecyclerViewAdapter mRecyclerAdapter;
	/**
	 * JobAdapter reads this same list, so it is changed only alongside a notify call on
	 * mRecyclerAdapter.
	 */
	private List<Job> mJobList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_all);

		initHead();
		initJobList();
	}

	/** 
	 * head of job all list activity
	 */
	private void initHead() {
		TextView mapIcon = (TextView) findViewById(R.id.tv_map);
		mapIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(JobAllActivity.this, JobNearbyActivity.class);
				startActivity(intent);
			}
		});
		LinearLayout searchBox = (LinearLayout) findViewById(R.id.searchbox);
		searchBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(JobAllActivity.this, JobSearchActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so leaving the search screen
				// does not return here.
				finish();
			}
		});
	}

	/** 
	 * refresh and overScroll
	 */
	private void initJobList() {
		MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		myRefreshLayout.setEmptyStr(this.getString(R.string.job_empty));
		MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.rv_joblist);
		myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		JobAdapter mJobAdapter = new JobAdapter(this, mJobList);
		mRecyclerAdapter = new MyRecyclerViewAdapter(this, mJobAdapter);
		myRecyclerView.setAdapter(mRecyclerAdapter);

		super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
		super.setUrlApi(ApiConf.JOB_TODAY);
		// Load-more is turned off here, and the flag is set before init() is called.
		super.setLoadMoreFlag(false);
		init();
	}

	/**
	 * Replaces the list by key at each index. For example, old keys A,B,C,D and new A,Y give a
	 * change at index 1 and removals at 3, then 2; rows whose key is unchanged are left untouched
	 * and not notified.
	 */
	@Override
	public void initRecyclerView(String jsonData) {
		Gson gson = new Gson();
		final JobListRet jobListRet = gson.fromJson(jsonData, JobListRet.class);
		final List<Job> newJobList = jobListRet.getJobList();

		for (int i = 0; i < newJobList.size(); i++) {
			Job newJob = newJobList.get(i);
			if (i < mJobList.size()) {
				Job oldJob = mJobList.get(i);
				if (!oldJob.getKey().equals(newJob.getKey())) {
					mJobList.set(i, newJob);
					mRecyclerAdapter.notifyItemChanged(i);
				}
			}
			else {
				mJobList.add(i, newJob);
				mRecyclerAdapter.notifyItemInserted(i);
			}
		}
		int oldSize = mJobList.size();
		int newSize = newJobList.size();
		if (oldSize > newSize) {
			// Removing from the end keeps the lower indexes valid while each removal is notified.
			for (int j = oldSize - 1; j >= newSize; j--) {
				mJobList.remove(j);
				mRecyclerAdapter.notifyItemRemoved(j);
			}
		}
	}

	@Override
	public void addRecyclerView(String jsonData) {
		Gson gson = new Gson();
		final JobListRet jobListRet = gson.fromJson(jsonData, JobListRet.class);
		// The new rows start at the old size, so 15 rows plus 5 new ones are announced as an
		// insert of 5 at 15.
		int positionStart = mJobList.size();
		int itemCount = jobListRet.getJobList().size();
		for (int i = 0; i < itemCount; i++) {
			mJobList.add(jobListRet.getJobList().get(i));
		}
		mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
	}
}
