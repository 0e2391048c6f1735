/*
 * Shows a refreshable list of store staff, rendered by StoreAdapter2 wrapped in a
 * HeaderFooterAdapter. This class gives BaseListActivity the views and the endpoint path, turns
 * load-more off and calls reload; the two data callbacks receive JSON text. A full response is
 * merged into staffList position by position, so only rows that differ are notified. A further
 * page is simply appended.
 */
package com.vallelin.work.activity.store;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.StoreStaff;
import com.vallelin.work.model.StoreStaffListRet;

import java.util.ArrayList;
import java.util.List;

public class StoreStaffActivity extends BaseListActivity {
	private HeaderFooterAdapter adapter;
	/**
	 * Shared by reference with the inner adapter, so every change is followed by a matching notify
	 * on the wrapping adapter.
	 */
	private List<StoreStaff> staffList = new ArrayList<StoreStaff>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);
		
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.agent));
		
		MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		swipeRefreshLayout.setEmptyStr(getString(R.string.agent2_list_empty));
		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
		
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		StoreAdapter2 listAdapter = new StoreAdapter2(this, staffList);
		adapter = new HeaderFooterAdapter(this, listAdapter);
		recyclerView.setAdapter(adapter);
		
		// The views and endpoint are handed to the base class before reload() is called.
		super.bindViews(swipeRefreshLayout, recyclerView);
		super.setUrl("/agent/store_staff_list.php");
		super.setLoadMoreEnabled(false);
		reload();
	}
	
	@Override
	public void onDataReceived(String json) {
		Gson gson = new Gson();
		StoreStaffListRet sRet= gson.fromJson(json, StoreStaffListRet.class);
		List<StoreStaff> nsList = sRet.getStoreStaffList();
		
		// Merges by position. An item that differs (by StoreStaff.equals) is replaced and reported
		// as changed, and an index past the old end is appended and reported as inserted. For
		// example, old [A,B,C] and new [A,X] changes B to X at index 1.
		for (int i = 0; i < nsList.size(); i++) {
			StoreStaff staffStore = nsList.get(i);
			
			if (i < staffList.size()) {
				if (!staffList.get(i).equals(staffStore)) {
					staffList.set(i, staffStore);
					adapter.notifyItemChanged(i);
				}
			} else {
				staffList.add(i, staffStore);
				adapter.notifyItemInserted(i);
			}
		}
		
		// After the loop the list holds the larger of the old and new counts. Surplus items are
		// removed from the end backwards so that each notified index is still valid; in the
		// example above, C at index 2 is removed.
		int oldSize = staffList.size();
		int newSize = nsList.size();
		if (oldSize > newSize) {
			for (int i = oldSize - 1; i >= newSize; i--) {
				staffList.remove(i);
				adapter.notifyItemRemoved(i);
			}
		}
	}
	
	@Override
	public void onMoreDataReceived(String json) {
		Gson gson = new Gson();
		StoreStaffListRet sRet= gson.fromJson(json, StoreStaffListRet.class);
		// New items go after the existing ones, so the inserted range starts at the old size and
		// spans the new page's count.
		int oldSize = staffList.size();
		int newSize = sRet.getStoreStaffList().size();
		staffList.addAll(sRet.getStoreStaffList());
		adapter.notifyItemRangeInserted(oldSize, newSize);
	}
}
