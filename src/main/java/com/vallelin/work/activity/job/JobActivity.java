/*
 * Lists jobs in a pull-to-refresh recycler view driven by BaseSwipeActivity, with a selector popup
 * that sets the list query. At start it asks for the district list of the city saved in the "job"
 * preferences. The reply comes back as a Handler message with code 3 and is handed to the
 * selector. The list query starts from an "arg" intent extra or, failing that, from the saved
 * city, and each selection replaces the query argument and reloads. Parsed JSON replies either
 * rewrite the list in place with per-row notifications or append a page to its end.
 */
package com.vallelin.work.activity.job;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.JobSelectorView2;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.TouchLayout;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class JobActivity extends BaseSwipeActivity {
	private JobSelectorView2 mJobSelect;
	private MyRecyclerViewAdapter mRecyclerAdapter;
	/**
	 * JobAdapter is built over this same list, so every change here is followed by the matching
	 * notify call on mRecyclerAdapter to keep the view in step.
	 */
	private List<Job> mJobList = new ArrayList<>();
	/**
	 * Created with the activity; it holds the activity only weakly.
	 */
	private MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_list);
		initHead();
		initDistList();
		initJobList();
		initJobSelect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mJobSelect.initData();
		mJobSelect.wipePopup();
	}

	/** 
	 * head of job list activity
	 */
	private void initHead() {
		TextView mapIcon = (TextView) findViewById(R.id.tv_map);
		mapIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(JobActivity.this, JobNearbyActivity.class);
				startActivity(intent);
			}
		});
		LinearLayout searchBox = (LinearLayout) findViewById(R.id.searchbox);
		searchBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(JobActivity.this, JobSearchActivity.class);
				startActivity(intent);
				// Finishing here removes this list from the back stack, so leaving the search
				// screen does not return to it.
				finish();
			}
		});
	}

	/**
	 * send a HTTP request to get district list
	 */
	private void initDistList() {
		String cityid = SharePreferenceUtil.getInstance(this, "job").getCityid();
		String url = ApiConf.api(ApiConf.DISTRICT_LIST, "cityid=" + cityid);
		// Request code 3 is the value MyHandler switches on to route the reply to the selector.
		ActivityApiRequest.getInstance(this).addGetRequestQueue(url, 3, mHandler);
	}

	/** 
	 * refresh and overScroll
	 */
	private void initJobList() {
		MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		myRefreshLayout.setEmptyStr(this.getString(R.string.job_list_empty));
		MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.rv_joblist);
		myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		JobAdapter mJobAdapter = new JobAdapter(this, mJobList);
		mRecyclerAdapter = new MyRecyclerViewAdapter(this, mJobAdapter);
		myRecyclerView.setAdapter(mRecyclerAdapter);

		// The refresh views, the API and the query argument are all set before init() is called at
		// the end.
		super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
		super.setUrlApi(ApiConf.JOB_LIST);

		String arg;
		Intent intent = getIntent();
		// An "arg" extra from the caller is used as the query string as it is; otherwise the query
		// is "cityid=" followed by the saved city id.
		if (intent.hasExtra("arg")) {
			arg = intent.getStringExtra("arg");
		}
		else {
			String cityid = SharePreferenceUtil.getInstance(JobActivity.this, "job").getCityid();
			arg = "cityid=" + cityid;
		}
		super.setUrlArg(arg);
		init();
	}

	/**
	 * job select popup
	 */
	private void initJobSelect() {
		mJobSelect = (JobSelectorView2) findViewById(R.id.job_select);
		// The saved city, whose district list initDistList asks for.
		SharePreferenceUtil prefs = SharePreferenceUtil.getInstance(this, "job");
		mJobSelect.setPosition(prefs.getCityid(), "", prefs.getCityName(), "");
		mJobSelect.setOnSelectListener(new JobSelectorView2.OnSelectListener() {
			@Override
			public void onSelect(String args) {
				// Each selection replaces the whole query argument and calls init() again to
				// reload the list.
				setUrlArg(args);
				init();
			}
		});
		mJobSelect.setOnPopupShowListener(new JobSelectorView2.OnPopupShowListener() {
			@Override
			public void onPopupShow() {
				// The mask and the container's touch interception are turned on together here and
				// undone together on dismiss.
				findViewById(R.id.mask).setVisibility(View.VISIBLE);
				((TouchLayout) findViewById(R.id.joblist_container)).setIsIntercept(true);
			}
		});
		mJobSelect.setOnPopupDismissListener(new JobSelectorView2.OnPopupDismissListener() {
			@Override
			public void onPopupDismiss() {
				findViewById(R.id.mask).setVisibility(View.GONE);
				TouchLayout touchLayout = (TouchLayout) findViewById(R.id.joblist_container);
				touchLayout.setIsIntercept(false);
				touchLayout.setOnTouchListener(null);
			}
		});
	}

	/**
	 * Called with a fresh page of JSON. Rows are compared by key at the same index: a different
	 * key replaces the row, new rows beyond the old size are appended, and surplus old rows are
	 * cut from the end. For example, old keys A,B,C,D,E and new A,X,C give one change at index 1
	 * and removals at 4, then 3.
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
			// Removing from the highest index down keeps every remaining index valid while each
			// removal is notified.
			for (int j = oldSize - 1; j >= newSize; j--) {
				mJobList.remove(j);
				mRecyclerAdapter.notifyItemRemoved(j);
			}
		}
	}

	/**
	 * Appends the following page after the current last row and announces one range insert; for
	 * example, 20 rows plus 10 new ones gives an insert of 10 starting at 20.
	 */
	@Override
	public void addRecyclerView(String jsonData) {
		Gson gson = new Gson();
		final JobListRet jobListRet = gson.fromJson(jsonData, JobListRet.class);
		int positionStart = mJobList.size();
		int itemCount = jobListRet.getJobList().size();
		for (int i = 0; i < itemCount; i++) {
			mJobList.add(jobListRet.getJobList().get(i));
		}
		mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
	}

	/** 
	 * MyHandler for HTTP request results
	 */
	private static class MyHandler extends Handler {
		/**
		 * The weak reference lets a reply that arrives after the activity is gone be dropped
		 * instead of keeping the activity reachable.
		 */
		private final WeakReference<JobActivity> mActivity;

		public MyHandler(JobActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity.get() != null) {
				switch (msg.what) {
					// district list
					case 3:
						// For request code 3, msg.obj carries the reply text, which the selector
						// takes as its district list.
						mActivity.get().mJobSelect.setDistList((String) msg.obj);
						break;
				}
			}
		}
	}
}
