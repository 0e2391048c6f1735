/*
 * Lists payment-receipt orders from "/user/receive_order_list.php" in one unpaged list and
 * refreshes it when local broadcasts report payment or application changes. ReceiveOrderAdapter
 * reads the shared orders list directly, with no header/footer wrapper, so the notify calls use
 * list indexes unchanged. onDataReceived merges each response into orders by position. payReceiver
 * either calls the base class refresh or, after a bank-card choice, passes the card to the
 * adapter. The receiver is registered at the end of onCreate and unregistered in onDestroy.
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
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.ReceiveOrder;
import com.vallelin.work.model.ReceiveOrderListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MyReceiveActivity extends BaseListActivity
{
	private ReceiveOrderAdapter adapter;
	private List<ReceiveOrder> orders = new ArrayList<ReceiveOrder>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);

		((TextView) findViewById(R.id.title)).setText(getString(R.string.receive_money));

		MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setEmptyStr(getString(R.string.my_receive_empty));
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ReceiveOrderAdapter(this, orders);
		recyclerView.setAdapter(adapter);
		int space = DensityUtil.dp2px(this, 10.0F);
        SpaceItemDecoration spaceDecoration = new SpaceItemDecoration(space);
        spaceDecoration.setIncludeTop(true);
        recyclerView.addItemDecoration(spaceDecoration);

		bindViews(refreshLayout, recyclerView);
		setUrl("/user/receive_order_list.php");
		// Load-more is turned off and this class has no onMoreDataReceived override, so rows enter
		// the list only through onDataReceived.
		setLoadMoreEnabled(false);
		reload();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// This filter must list each action that the switch in payReceiver handles, because an
		// action missing here never reaches the receiver at all.
		IntentFilter filter = new IntentFilter();
		filter.addAction("OO_ORDER_PAY");
		filter.addAction("OO_ORDER_EXPAY");
		filter.addAction("OO_ORDER_LOTTERY_PAY");
		filter.addAction("ORDER_PAY");
		filter.addAction("ORDER_ADVPAY");
		filter.addAction("SUBSIDY_APPLY");			// 广播补贴申请
		filter.addAction("BALANCE_APPLY");			// 广播尾款申请
		filter.addAction("RECOMMEND_APPLY");
		filter.addAction("ADV_PAY_APPLY");
		filter.addAction("ORDER_ADV_PAY");
        filter.addAction("BANK_SELECT");			// 广播银行卡选择
		manager.registerReceiver(payReceiver, filter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(payReceiver);
	}

	@Override
	public void onDataReceived(String data)
	{
		List<ReceiveOrder> newOrders = new ArrayList<>();
		// If parsing fails, the method returns early and the rows already shown are kept.
		try {
			newOrders = new Gson().fromJson(data, ReceiveOrderListRet.class).getReceiveList();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < newOrders.size(); i++)
		{
			ReceiveOrder order = newOrders.get(i);
			if (i < orders.size())
			{
				// A new item that equals the stored one gets no notify call, so its view is not
				// rebound.
				if (!order.equals(orders.get(i)))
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
			// Trims surplus rows from the end. For example, with 6 rows shown and 4 received,
			// index 5 is removed and then index 4.
			for (int i = orders.size() - 1; i >= newOrders.size(); i--)
			{
				orders.remove(i);
				adapter.notifyItemRemoved(i);
			}
		}
	}

	private BroadcastReceiver payReceiver = new BroadcastReceiver()
	{
		// 收款相关变化时刷新列表，选择银行卡后申请预支
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null || intent.getAction() == null)
			{
				return;
			}
			switch (intent.getAction())
			{
				case "OO_ORDER_PAY":
				case "OO_ORDER_EXPAY":
				case "ORDER_PAY":
				case "ORDER_ADVPAY":
				case "SUBSIDY_APPLY":
				case "BALANCE_APPLY":
				case "RECOMMEND_APPLY":
				case "ADV_PAY_APPLY":
				case "ORDER_ADV_PAY":
				case "OO_ORDER_LOTTERY_PAY":
					// Each of these actions reloads the whole list through the base class refresh
					// instead of patching a single row.
					refresh();
					break;
                case "BANK_SELECT":
                    String type = intent.getStringExtra("type");
                    // TextUtils.equals accepts null, so a BANK_SELECT without a type extra does
                    // nothing. Only "adv_pay" passes the id and card number on to the adapter.
                    if (TextUtils.equals(type, "adv_pay"))
                    {
                        String cardNo = intent.getStringExtra("cardno");
                        String id = intent.getStringExtra("id");
                        adapter.applyAdvPay(id, cardNo);
                    }
                    break;
			}
		}
	};
}
