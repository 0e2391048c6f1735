/*
 * Shows fellow users in a five-column grid from the FELLOW_LIST API, below a header with the
 * hometown and the fellow count. onCreateView builds the view once, caches it, and hands the
 * refresh layout, the list and the API to BaseSwipeFragment. initRecyclerView reconciles the shown
 * list with fresh JSON index by index, and addRecyclerView appends a further page. The header sits
 * at adapter position 0, so list index i is always notified as position i+1.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 老乡列表
 */
public class TabFellowListFragment extends BaseSwipeFragment {

	/**
	 * Cached root view, kept across view recreation so the list and the header survive.
	 */
	private View mFragmentView;
	private View mHeader;
	private List<User> mFellowList = new ArrayList<>();
	private MyRecyclerViewAdapter mAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates and wires everything; later calls reuse the cached tree and
		// only run init().
		if (mFragmentView == null) {
			mFragmentView = inflater.inflate(R.layout.fragment_recycler2, container, false);

			MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
			myRefreshLayout.setEmptyStr(getString(R.string.no_fellow));
			MyRecyclerView myRecyclerView = (MyRecyclerView)mFragmentView.findViewById(R.id.recycler_list);
			GridLayoutManager manager = new GridLayoutManager(getContext(), 5);
			myRecyclerView.setLayoutManager(manager);
			// The wrapper adapter carries the header added below, which is why list indices are
			// shifted by one in every notification.
			mAdapter = new MyRecyclerViewAdapter(getContext(), new UserListAdapter(getContext(), mFellowList));
			myRecyclerView.setAdapter(mAdapter);

			mHeader = LayoutInflater.from(getContext()).inflate(R.layout.header_fellow, null);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mHeader.setLayoutParams(layoutParams);
			mAdapter.addHeader(mHeader);

			super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
			super.setUrlApi(ApiConf.FELLOW_LIST);
			super.setNum(100);
		}

		init();
		return mFragmentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cached view is still attached to its old parent, and a view may have only one
		// parent; detaching it lets the next onCreateView return it again.
		if (mFragmentView != null) {
			((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
		}
	}

	@Override
	public void initRecyclerView(String jsonData) {
		try {
			// All items are parsed into newFellowList before mFellowList is touched, so a parse
			// failure leaves the list unchanged, though the header text may already be set.
			JSONObject object = new JSONObject(jsonData);
			JSONArray array = object.getJSONArray("fellowList");
			List<User> newFellowList = new ArrayList<>();

			TextView hometownText = (TextView)mHeader.findViewById(R.id.fellow_hometown);
			TextView num = (TextView)mHeader.findViewById(R.id.fellow_num);
			hometownText.setText(object.getString("hometown"));
			// The count shown is the "num" field followed by the fellow_num string.
			String numStr = object.getString("num") + getString(R.string.fellow_num);
			num.setText(numStr);

			for (int i = 0; i < array.length(); i++) {
				User user = new User();
				user.parse((JSONObject)array.get(i));
				newFellowList.add(user);
			}

			// Rows with an unchanged key are left alone, a differing key replaces the row, and
			// extra new items are appended. Example: old keys A, B, C and new keys A, D change
			// index 1 (position 2), then the trailing C is removed.
			for (int i = 0; i < newFellowList.size(); i++) {
				User newFellow = newFellowList.get(i);

				if (i < mFellowList.size()) {
					User oldFellow = mFellowList.get(i);
					if ( ! oldFellow.getKey().equals(newFellow.getKey())) {
						mFellowList.set(i, newFellow);
						mAdapter.notifyItemChanged(i+1);
					}
				} else {
					mFellowList.add(i, newFellow);
					mAdapter.notifyItemInserted(i+1);
				}
			}

			int oldSize = mFellowList.size();
			int newSize = newFellowList.size();
			if (oldSize > newSize) {
				// Removes from the end so earlier indices stay valid; removing index 2 notifies
				// position 3.
				for (int i = oldSize-1; i >= newSize; i--) {
					mFellowList.remove(i);
					mAdapter.notifyItemRemoved(i+1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addRecyclerView(String jsonData) {
		try {
			JSONObject object = new JSONObject(jsonData);
			JSONArray list = object.getJSONArray("fellowList");
			// New rows start after the current items plus the header; with 4 items, the first
			// appended row is position 5.
			int positionStart = mFellowList.size()+1;
			int itemCount = list.length();

			for (int i = 0; i < itemCount; i++) {
				User user = new User();
				user.parse((JSONObject)list.get(i));
				mFellowList.add(user);
			}

			mAdapter.notifyItemRangeInserted(positionStart, itemCount);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
