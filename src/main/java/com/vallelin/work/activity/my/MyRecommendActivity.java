/*
 * Shows the user's recommendation records from "/user/recommend2.php" in pages of 15, with a
 * tappable block that opens RecommendActivity. The recommends list is shared by RecommendAdapter
 * and its HeaderFooterAdapter wrapper. onDataReceived merges a full response into it by position,
 * onMoreDataReceived appends a page, and recommendReceiver updates the order inside matching rows.
 * The receiver is registered last in onCreate and removed in onDestroy.
 */
package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.activity.recommend.RecommendActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Apply;
import com.vallelin.work.model.Recommend;
import com.vallelin.work.model.RecommendListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MyRecommendActivity extends BaseListActivity
{
	private HeaderFooterAdapter adapter;
	private List<Recommend> recommends = new ArrayList<Recommend>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_recommend);

		// activity_my_recommend carries this extra block above the list, and each click on it
		// starts a new RecommendActivity.
		final LinearLayout layoutRecommend = (LinearLayout) findViewById(R.id.layout_recommend);
		layoutRecommend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MyRecommendActivity.this, RecommendActivity.class);
				startActivity(intent);
			}
		});

		MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setEmptyStr(getString(R.string.my_recommend_empty));

		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new HeaderFooterAdapter(this, new RecommendAdapter(this, recommends));
		recyclerView.setAdapter(adapter);
		int space = DensityUtil.dp2px(this, 10.0F);
		SpaceItemDecoration spaceDecoration = new SpaceItemDecoration(space);
		spaceDecoration.setIncludeTop(true);
		recyclerView.addItemDecoration(spaceDecoration);

		bindViews(refreshLayout, recyclerView);
		setUrl("/user/recommend2.php");
		setPageSize(15);
		reload();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("RECOMMEND_APPLY");
		manager.registerReceiver(recommendReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(recommendReceiver);
	}

	@Override
	public void onDataReceived(String data)
	{
		// Merges by position. For example, with 3 rows shown and 5 received, rows 0 to 2 are
		// replaced only where equals fails, and rows 3 and 4 are inserted at the end.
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
			// Runs from the end, so each removed index stays valid for notifyItemRemoved. For
			// example, 7 shown and 5 received removes index 6 and then index 5.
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
		List<Recommend> ret = new Gson().fromJson(data, RecommendListRet.class).getRecommendList();
		// fromIndex is read before the append loop. A page of 15 after 15 rows notifies 15
		// insertions starting at index 15, and an empty page notifies a range of zero.
		int fromIndex = recommends.size();
		int loadCount = ret.size();
		for (int i = 0; i < loadCount; i++)
		{
			recommends.add(ret.get(i));
		}
		adapter.notifyItemRangeInserted(fromIndex, loadCount);
	}

	private BroadcastReceiver recommendReceiver = new BroadcastReceiver()
	{
		// 推荐申请后更新对应订单
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null || intent.getAction() == null)
			{
				return;
			}
			switch (intent.getAction())
			{
				case "RECOMMEND_APPLY":
					String ordId = intent.getStringExtra("ordid");
					if (TextUtils.isEmpty(ordId))
					{
						break;
					}
					for (int j = 0; j < recommends.size(); j++)
					{
						// A row may carry no order, so the null check comes first. Every matching
						// row, not just the first, gets the applyInfo extra as its second apply
						// info and is redrawn.
						if (recommends.get(j).getOrder() != null &&
								recommends.get(j).getOrder().getOrdid().equals(ordId))
						{
							Apply applyInfo2 = (Apply) intent.getSerializableExtra("applyInfo");
							recommends.get(j).getOrder().setApplyInfo2(applyInfo2);
							adapter.notifyItemChanged(j);
						}
					}
					break;
			}
		}
	};
}
