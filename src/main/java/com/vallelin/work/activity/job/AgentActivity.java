/*
 * Shows a scrolling list of staff entries below a full-width banner that is added as the adapter's
 * header. The base swipe activity loads the entries from the agent list endpoint. onCreate wires
 * the refresh layout, the recycler view and the wrapping adapter, then hands them to the base
 * class before calling init(). The base class passes response JSON to initRecyclerView for a full
 * reload and to addRecyclerView for appended pages. Both edit the shared mAgentList and add one to
 * every adapter position, because the banner sits at position 0.
 */
package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.AgentListRet;
import com.vallelin.work.model.Staff;

import java.util.ArrayList;
import java.util.List;

public class AgentActivity extends BaseSwipeActivity {

	/**
	 * This is the same list instance handed to AgentAdapter, so edits made here are what the
	 * adapter draws.
	 */
	private List<Staff> mAgentList = new ArrayList<>();
	private MyRecyclerViewAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent);

		MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		mySwipeRefreshLayout.setEmptyStr(getString(R.string.agent_list_empty));

		MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.agent_list);
		AgentAdapter agentAdapter = new AgentAdapter(this, mAgentList);
		myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new MyRecyclerViewAdapter(this, agentAdapter);
		myRecyclerView.setAdapter(mAdapter);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		int screenWidth = dm.widthPixels;

		ImageView banner = new ImageView(this);
		banner.setImageResource(R.drawable.banner_agent);
		banner.setScaleType(ImageView.ScaleType.FIT_XY);
		// Converts 144dp to pixels with rounding; for example, a density of 3.0 gives 432.5, which
		// truncates to 432.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, (int) ((144 * density) + 0.5f));
		banner.setLayoutParams(lp);
		mAdapter.addHeader(banner);

		super.setRefreshAndMore(mySwipeRefreshLayout, myRecyclerView);
		super.setUrlApi(ApiConf.AGENT_LIST);
		super.setLoadMoreFlag(false);

		// Called last, once the views, the URL and the load-more flag have been set on the base
		// class.
		init();
	}

	@Override
	public void initRecyclerView(String jsonData) {
		Gson gson = new Gson();
		AgentListRet agentListRet = gson.fromJson(jsonData, AgentListRet.class);
		List<Staff> newAgentList = agentListRet.getAgentList();

		// 更新已有项目或插入新项目
		for (int i = 0; i < newAgentList.size(); i++) {
			Staff newAgent = newAgentList.get(i);

			if (i < mAgentList.size()) {
				Staff oldAgent = mAgentList.get(i);
				if (!oldAgent.equals(newAgent)) {
					mAgentList.set(i, newAgent);
					mAdapter.notifyItemChanged(i + 1); //由于列表前面添加了一个图片,所以这里使用i+1
				}
			} else {
				mAgentList.add(i, newAgent);
				mAdapter.notifyItemInserted(i + 1);
			}
		}

		// 删除不存在的项
		int oldSize = mAgentList.size();
		int newSize = newAgentList.size();
		if (oldSize > newSize) {
			// Removes from the end backwards so earlier indices stay valid. With 5 old and 3 new
			// items it removes index 4 then 3, notifying positions 5 and 4. oldSize is read after
			// the loop, so it exceeds newSize only when the old list was longer.
			for (int j = oldSize - 1; j >= newSize; j--) {
				mAgentList.remove(j);
				mAdapter.notifyItemRemoved(j + 1);
			}
		}
	}

	@Override
	public void addRecyclerView(String jsonData) {
		Gson gson = new Gson();
		AgentListRet agentListRet = gson.fromJson(jsonData, AgentListRet.class);

		int positionStart = mAgentList.size();
		int itemCount = agentListRet.getAgentList().size();
		for (int i = 0; i < itemCount; i++) {
			mAgentList.add(agentListRet.getAgentList().get(i));
		}

		// Sends one range notification; with 10 existing items and 5 new ones, positions 11 to 15
		// are inserted after the banner.
		mAdapter.notifyItemRangeInserted(positionStart + 1, itemCount);
	}
}
