/*
 * Shows the OO list in a swipe-refresh RecyclerView, fed through BaseListFragment from
 * /oo/index.php. onDataReceived merges a response into ooList in place, and onMoreDataReceived
 * appends a further page. The list is shown by OOListAdapter wrapped in a HeaderFooterAdapter, and
 * every notify call uses the list index plus one. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, updates the order fields of one row on OO_ORDER_ADD or
 * OO_ORDER_DEL. When the broadcast's extras are unusable, it falls back to refresh().
 */
package com.vallelin.work.activity.oo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.OO;
import com.vallelin.work.model.OOListRet;

import java.util.ArrayList;
import java.util.List;

/**
 * 列出OO的fragment
 */
public class OOListFragment extends BaseListFragment {
	private View rootView;
	private HeaderFooterAdapter adapter;
	/**
	 * Shared with OOListAdapter. Every edit here must be followed by a notify call on adapter at
	 * index + 1.
	 */
	private List<OO> ooList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered once per fragment instance against the application context, so it keeps
		// receiving while the view is destroyed and recreated; onDestroy removes it.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("OO_ORDER_ADD");
		intentFilter.addAction("OO_ORDER_DEL");
		lbm.registerReceiver(receiver, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is built once and returned again when the fragment's view is recreated,
		// but reload() runs on every call.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
			MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
			swipeRefreshLayout.setEmptyStr(getString(R.string.oo_list_empty));
			MyRecyclerView recyclerView = (MyRecyclerView)rootView.findViewById(R.id.recycler_list);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
			recyclerView.setLayoutManager(layoutManager);
			adapter = new HeaderFooterAdapter(getActivity(), new OOListAdapter(getActivity(), ooList));
			recyclerView.setAdapter(adapter);
			super.bindViews(swipeRefreshLayout, recyclerView);
			super.setUrl("/oo/index.php");
		}
		reload();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the cached root from its old container, because a View can have only one parent
		// and onCreateView returns this same object next time.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.getParent();
			parent.removeView(rootView);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
		lbm.unregisterReceiver(receiver);
	}

	@Override
	public void onDataReceived(String response) {
		OOListRet ooListRet = new Gson().fromJson(response, OOListRet.class);
		List<OO> retList = ooListRet.getOoList();
		for (int i = 0; i < retList.size(); i++) {
			OO oo = retList.get(i);
			if (i < ooList.size()) {
				if (!ooList.get(i).equals(oo)) {
					ooList.set(i, oo);
					adapter.notifyItemChanged(i + 1);
				}
			} else {
				ooList.add(i, oo);
				adapter.notifyItemInserted(i + 1);
			}
		}

		int localLen = ooList.size();
		int netLen = retList.size();
		if (localLen > netLen) {
			// Removes from the tail downward so the indices still to be removed do not shift.
			for (int i = localLen - 1; i >= netLen; i--) {
				ooList.remove(i);
				adapter.notifyItemRemoved(i + 1);
			}
		}
	}

	@Override
	public void onMoreDataReceived(String response) {
		OOListRet ooListRet = new Gson().fromJson(response, OOListRet.class);

		// The inserted range starts after the last existing row, shifted by one like every other
		// notify here; for example, 10 rows plus a page of 10 notifies positions 11 to 20.
		int positionStart = ooList.size() + 1;
		int itemCount = ooListRet.getOoList().size();

		ooList.addAll(ooListRet.getOoList());
		adapter.notifyItemRangeInserted(positionStart, itemCount);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			String ooid = intent.getStringExtra("ooid");
			// orderid defaults to 0 when absent, and both cases treat 0 as unusable.
			int orderid = intent.getIntExtra("orderid", 0);
			switch (intent.getAction()) {
				case "OO_ORDER_ADD":
					String oostatestr = intent.getStringExtra("oostatestr");
					int oostate = intent.getIntExtra("state", -1);
					// Without a non-empty ooid, a positive orderid and a positive state, no row
					// can be updated, so the whole list is refreshed instead.
					if (TextUtils.isEmpty(ooid) || orderid <= 0 || oostate <= 0) {
						refresh();
						break;
					}
					// Only the first row with a matching ooid is updated; if none matches, nothing
					// changes.
					for (int i = 0 ; i < ooList.size(); i++) {
						if (TextUtils.equals(ooList.get(i).getOoid(), ooid)) {
							ooList.get(i).setOrderid(orderid);
							ooList.get(i).setOostate(oostate);
							ooList.get(i).setOostatestr(oostatestr);
							adapter.notifyItemChanged(i + 1);
							break;
						}
					}
				break;
				case "OO_ORDER_DEL":
					if (orderid <= 0) {
						refresh();
						break;
					}
					for (int i = 0; i < ooList.size(); i++) {
						// Clears the order fields of the first row carrying this orderid; orderid
						// -1 makes OOListAdapter hide the deliver label.
						if (ooList.get(i).getOrderid() == orderid) {
							ooList.get(i).setOrderid(-1);
							ooList.get(i).setOostate(-1);
							ooList.get(i).setOostatestr("");
							adapter.notifyItemChanged(i + 1);
							break;
						}
					}
				break;
			}
		}
	};
}
