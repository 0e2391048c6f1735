/*
 * Shows a list of orders fetched from "/user/order_proxy.php" and keeps it in step with later
 * responses and with local broadcasts. The orders list is shared by the inner
 * OrderRecommendAdapter and the HeaderFooterAdapter that wraps it, so each change to orders is
 * followed by a notify call on the wrapper at the same index. onDataReceived merges a fresh
 * response into the list and onMoreDataReceived appends a page. applyReceiver patches matching
 * rows on "PROXY_APPLY" from the end of onCreate until onDestroy unregisters it.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Apply;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.OrderListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MyProxyActivity extends BaseListActivity
{
	private HeaderFooterAdapter adapter;

	/**
	 * Backing list read by the inner adapter; it is only changed in place through set, add and
	 * remove and never reassigned, so the adapter always sees the current rows.
	 */
	private List<Order> orders = new ArrayList<Order>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);

		((TextView) findViewById(R.id.title)).setText(getString(R.string.my_proxy));

		MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setEmptyStr(getString(R.string.my_proxy_empty));

		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);

        OrderRecommendAdapter proxyAdapter = new OrderRecommendAdapter(this, orders);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new HeaderFooterAdapter(this, proxyAdapter);
		recyclerView.setAdapter(adapter);

		int space = DensityUtil.dp2px(this, 10.0F);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space));

		bindViews(refreshLayout, recyclerView);
		setUrl("/user/order_proxy.php");
		reload();

		// applyReceiver is created by a field initializer, which runs while the activity is
		// constructed, so it is already non-null when onCreate registers it here.
		LocalBroadcastManager.getInstance(this).registerReceiver(applyReceiver, new IntentFilter("PROXY_APPLY"));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(applyReceiver);
	}

	@Override
	public void onDataReceived(String data)
	{
		// Merges by position. For example, with 5 rows shown and 3 received, rows 0 to 2 are
		// replaced only where equals fails, and the loop below then removes rows 4 and 3.
		List<Order> newOrders = new Gson().fromJson(data, OrderListRet.class).getOrderList();
		for (int i = 0; i < newOrders.size(); i++)
		{
			Order order = newOrders.get(i);
			if (i < orders.size())
			{
				if (!orders.get(i).equals(order))
				{
					orders.set(i, order);
					adapter.notifyItemChanged(i);
				}
			} else
			{
				orders.add(i, order);
				adapter.notifyItemInserted(i);
			}
		}

		// 新数据较少时，删掉多余的
		if (orders.size() > newOrders.size())
		{
			// Removal runs from the end, so the rows before index i never shift and each index
			// passed to notifyItemRemoved is still the row that was removed.
			for (int i = orders.size() - 1; i >= newOrders.size(); i--)
			{
				orders.remove(i);
				adapter.notifyItemRemoved(i);
			}
		}
	}

	@Override
	public void onMoreDataReceived(String data)
	{
		OrderListRet ret = new Gson().fromJson(data, OrderListRet.class);
		// fromIndex is read before the append. With 10 rows shown and a page of 10, the wrapper is
		// told of 10 insertions starting at index 10; an empty page gives a range of zero.
		int fromIndex = orders.size();
		int loadCount = ret.getOrderList().size();
		for (int i = 0; i < loadCount; i++)
		{
			orders.add(ret.getOrderList().get(i));
		}
		adapter.notifyItemRangeInserted(fromIndex, loadCount);
	}

	private BroadcastReceiver applyReceiver = new BroadcastReceiver()
	{
		// 广播所有授权报名、确认入职订单
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null || intent.getAction() == null)
			{
				return;
			}
			switch (intent.getAction())
			{
				case "PROXY_APPLY":
					String ordId = intent.getStringExtra("ordid");
					if (TextUtils.isEmpty(ordId))
					{
						break;
					}
					for (int j = 0; j < orders.size(); j++)
					{
						// The loop does not stop at the first match, so every row with this ordid
						// gets the applyInfo extra as its third apply info and is redrawn.
						if (orders.get(j).getOrdid().equals(ordId))
						{
							Apply applyInfo3 = (Apply) intent.getSerializableExtra("applyInfo");
							orders.get(j).setApplyInfo3(applyInfo3);
							adapter.notifyItemChanged(j);
						}
					}
					break;
			}
		}
	};
}
