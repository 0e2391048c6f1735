/*
 * Lists the weekpay records of one order in a RecyclerView driven by BaseListActivity. onCreate
 * reads the "ordid" extra and passes it as the only query parameter to the record list URL, with
 * load-more off, then reloads. onDataReceived merges each response into recordList by position, so
 * rows that are unchanged keep their views.
 */
package com.vallelin.work.activity.weekpay;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.RecyclerAdapterWrapper;
import com.vallelin.work.model.WeekpayRecord;
import com.vallelin.work.model.WeekpayRecordListRet;

import java.util.ArrayList;
import java.util.List;

public class WeekpayRecordActivity extends BaseListActivity {

	private RecyclerAdapterWrapper adapter;
	/**
	 * Passed to WeekpayRecordAdapter; the data callbacks change it in place and notify the wrapper
	 * with matching positions.
	 */
	private List<WeekpayRecord> recordList = new ArrayList<WeekpayRecord>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekpay_record);

		String orderId = getIntent().getStringExtra("ordid");

		MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		refreshLayout.setEmptyStr(getString(R.string.weekpay_record_empty));
		MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
		LinearLayoutManager lm = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(lm);
		WeekpayRecordAdapter mAdapter = new WeekpayRecordAdapter(this, recordList);
		adapter = new RecyclerAdapterWrapper(this, mAdapter);
		recyclerView.setAdapter(adapter);
		super.bindViews(refreshLayout, recyclerView);
		super.setUrl("/weekpay/record_list.php");
		super.setLoadMoreEnabled(false);
		// Only ordid is sent, with no month filter, so each reload asks for the whole record list
		// of that order.
		super.setParams("ordid=" + orderId);
		reload();
	}

	@Override
	public void onDataReceived(String json) {
		WeekpayRecordListRet ret = new Gson().fromJson(json, WeekpayRecordListRet.class);
		// Rows are compared by position, and equals decides whether a row is redrawn.
		List<WeekpayRecord> newList = ret.getWeekpayRecordList();
		for (int i = 0; i < newList.size(); i++) {
			WeekpayRecord record = newList.get(i);
			if (i < this.recordList.size()) {
				WeekpayRecord oldRecord = this.recordList.get(i);
				if (!oldRecord.equals(record)) {
					this.recordList.set(i, record);
					adapter.notifyItemChanged(i);
				}
			} else {
				// i equals the list size on this branch, so the row is appended and announced at
				// its final position.
				this.recordList.add(i, record);
				adapter.notifyItemInserted(i);
			}
		}
		// drop the items beyond the new list's end
		int oldSize = this.recordList.size();
		int newSize = newList.size();
		if (oldSize > newSize) {
			for (int i = oldSize - 1; i >= newSize; i--) {
				this.recordList.remove(i);
				adapter.notifyItemRemoved(i);
			}
		}
	}

	@Override
	public void onMoreDataReceived(String json) {
		WeekpayRecordListRet ret = new Gson().fromJson(json, WeekpayRecordListRet.class);
		// Appended rows begin at the old size, which is the start handed to
		// notifyItemRangeInserted.
		int start = this.recordList.size();
		int size = ret.getWeekpayRecordList().size();
		for (int i = 0; i < size; i++) {
			this.recordList.add(ret.getWeekpayRecordList().get(i));
		}
		adapter.notifyItemRangeInserted(start, size);
	}

}
