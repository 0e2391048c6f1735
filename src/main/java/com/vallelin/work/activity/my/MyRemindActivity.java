/*
 * Lists the user's job reminders from "/user/remind.php" and keeps the list in step with reminder
 * broadcasts. The reminds list is shared by DeliveryAdapter and its HeaderFooterAdapter wrapper.
 * onDataReceived merges a full response by key, onMoreDataReceived appends a page, and
 * remindReceiver reloads, deletes or resets rows. A broadcast can name a row by position or by
 * jobid; when the position is zero or more, it is used and the jobid is ignored.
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
import com.vallelin.work.model.Remind;
import com.vallelin.work.model.RemindListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MyRemindActivity extends BaseListActivity
{
	private HeaderFooterAdapter adapter;
	private List<Remind> reminds = new ArrayList<Remind>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);

		((TextView) findViewById(R.id.title)).setText(getString(R.string.my_remind));

		MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setEmptyStr(getString(R.string.my_remind_empty));

		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new HeaderFooterAdapter(this, new DeliveryAdapter(this, reminds));
		recyclerView.setAdapter(adapter);
		int space = DensityUtil.dp2px(this, 5.0F);
		SpaceItemDecoration spaceDecoration = new SpaceItemDecoration(space);
		spaceDecoration.setIncludeTop(true);
		recyclerView.addItemDecoration(spaceDecoration);

		bindViews(refreshLayout, recyclerView);
		setUrl("/user/remind.php");
		reload();

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("JOB_REMIND");
		filter.addAction("JOB_REMIND_CANCEL");
		filter.addAction("JOB_REMIND_AGAIN");
		manager.registerReceiver(remindReceiver, filter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(remindReceiver);
	}

	@Override
	public void onDataReceived(String data)
	{
		// Rows are matched by getKey, not equals. A new item with the same key leaves the old
		// object in place, so its other changed fields show only after a key change.
		List<Remind> newInfos = new Gson().fromJson(data, RemindListRet.class).getRemindList();
		for (int i = 0; i < newInfos.size(); i++)
		{
			Remind info = newInfos.get(i);
			if (i < reminds.size())
			{
				if (!reminds.get(i).getKey().equals(info.getKey()))
				{
					reminds.set(i, info);
					adapter.notifyItemChanged(i);
				}
			} else
			{
				reminds.add(i, info);
				adapter.notifyItemInserted(i);
			}
		}

		// 新数据较少时，删掉多余的
		if (reminds.size() > newInfos.size())
		{
			// Trims from the end so that earlier indexes never shift. For example, 8 shown and 6
			// received removes index 7 and then index 6.
			for (int i = reminds.size() - 1; i >= newInfos.size(); i--)
			{
				reminds.remove(i);
				adapter.notifyItemRemoved(i);
			}
		}
	}

	@Override
	public void onMoreDataReceived(String data)
	{
		List<Remind> ret = new Gson().fromJson(data, RemindListRet.class).getRemindList();
		// fromIndex is read before the append. A page of 10 after 10 rows notifies indexes 10 to
		// 19.
		int fromIndex = reminds.size();
		int loadCount = ret.size();
		for (int i = 0; i < loadCount; i++)
		{
			reminds.add(ret.get(i));
		}
		adapter.notifyItemRangeInserted(fromIndex, loadCount);
	}

	private BroadcastReceiver remindReceiver = new BroadcastReceiver()
	{
		// 广播我的提醒动态变化
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null || intent.getAction() == null)
			{
				return;
			}
			// position defaults to -1 when the extra is absent, which sends the cancel and again
			// cases to the jobid search instead.
			int i = intent.getIntExtra("position", -1);
			String jobId = intent.getStringExtra("jobid");
			switch (intent.getAction())
			{
				case "JOB_REMIND":
					refresh();
					break;

				case "JOB_REMIND_CANCEL":
					if (i >= 0)
					{
						reminds.remove(i);
						adapter.notifyItemRemoved(i);
					} else if (!TextUtils.isEmpty(jobId))
					{
						// Scans backwards so that removing index j does not shift the rows still
						// to be checked; every row with this jobid is removed.
						for (int j = reminds.size() - 1; j >= 0; j--)
						{
							if (reminds.get(j).getJobid().equals(jobId))
							{
								reminds.remove(j);
								adapter.notifyItemRemoved(j);
							}
						}
					}

					// swipeRefresh comes from the base class and may be null. Once the last row is
					// gone, showEmpty is called on it.
					if (swipeRefresh != null && reminds.size() == 0)
					{
						swipeRefresh.showEmpty();
					}
					break;

				case "JOB_REMIND_AGAIN":
					if (i >= 0)
					{
						// Sets the remind value to 0 on the stored row in place and redraws that
						// row, with no reload.
						reminds.get(i).setRemind(0);
						adapter.notifyItemChanged(i);
					} else if (!TextUtils.isEmpty(jobId))
					{
						for (int j = 0; j < reminds.size(); j++)
						{
							if (reminds.get(j).getJobid().equals(jobId))
							{
								reminds.get(j).setRemind(0);
								adapter.notifyItemChanged(j);
							}
						}
					}
					break;
			}
		}
	};
}
