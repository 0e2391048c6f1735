/*
 * Shows a paged list of successful recommendations from "/user/recommend_list.php", 20 per page.
 * RecommendAdapter2 draws the shared recommends list through a HeaderFooterAdapter. onDataReceived
 * merges a full response into it by position and onMoreDataReceived appends the next page. No
 * broadcast receiver is registered, so the list changes only when new data arrives.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Recommend;
import com.vallelin.work.model.RecommendListRet;

import java.util.ArrayList;
import java.util.List;

public class MySuccessRecommendActivity extends BaseListActivity
{
	private HeaderFooterAdapter adapter;
	private List<Recommend> recommends = new ArrayList<Recommend>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);

		getIntent().getStringExtra("workerid");

		((TextView) findViewById(R.id.title)).setText(getString(R.string.my_success_recommend));

		MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setEmptyStr(getString(R.string.success_recommend_list_empty));

		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);

		RecommendAdapter2 recommendAdapter = new RecommendAdapter2(this, recommends);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		adapter = new HeaderFooterAdapter(this, recommendAdapter);
		recyclerView.setAdapter(adapter);

		bindViews(refreshLayout, recyclerView);
		setUrl("/user/recommend_list.php");
		setPageSize(20);
		reload();
	}

	@Override
	public void onDataReceived(String data)
	{
		// Replaces rows only where equals fails. With 4 rows shown and 2 received, rows 0 and 1
		// are compared, and the loop below removes rows 3 and then 2.
		List<Recommend> newRecommends = new Gson().fromJson(data, RecommendListRet.class).getRecommendList();
		for (int i = 0; i < newRecommends.size(); i++)
		{
			Recommend recommend = newRecommends.get(i);
			if (i < recommends.size())
			{
				if (!recommends.get(i).equals(recommend))
				{
					recommends.set(i, recommend);
					adapter.notifyItemChanged(i);
				}
			} else
			{
				recommends.add(i, recommend);
				adapter.notifyItemInserted(i);
			}
		}

		// 新数据较少时，删掉多余的
		if (recommends.size() > newRecommends.size())
		{
			// Removal runs from the last index down, so each notifyItemRemoved position matches
			// the row just removed.
			for (int i = recommends.size() - 1; i >= newRecommends.size(); i--)
			{
				recommends.remove(i);
				adapter.notifyItemRemoved(i);
			}
		}

	}

	@Override
	public void onMoreDataReceived(String data)
	{
		RecommendListRet ret = new Gson().fromJson(data, RecommendListRet.class);
		// fromIndex is read before addAll. A 20-item page after 20 rows notifies insertions at
		// indexes 20 to 39.
		int fromIndex = recommends.size();
		int loadCount = ret.getRecommendList().size();
		recommends.addAll(ret.getRecommendList());
		adapter.notifyItemRangeInserted(fromIndex, loadCount);
	}
}
