/*
 * Shows the user's luggage packages from USER_PACKAGE in a spaced vertical list. The request
 * carries type=0 and the mobile number read from the "user" preferences, both set when the view is
 * first built. initRecyclerView reconciles the list with a fresh page, and addRecyclerView appends
 * the next one. The adapter is used directly with no header wrapper, so list indices are adapter
 * positions.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Pack;
import com.vallelin.work.model.PackageListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 行李
 */
public class TabLuggageFragment extends BaseSwipeFragment {

	private View mFragmentView;
	private PackageInfoAdapter mAdapter;
	private List<Pack> mPackageList = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Unlike the sibling tabs, init() runs only inside this block, on first creation; a cached
		// view returned later does not run it again.
		if (mFragmentView == null) {
			mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);

			MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
			mySwipeRefreshLayout.setEmptyStr(getString(R.string.luggage_empty));
			MyRecyclerView myRecyclerView = (MyRecyclerView)mFragmentView.findViewById(R.id.recycler_list);
			mAdapter = new PackageInfoAdapter(getActivity(), mPackageList);
			myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			myRecyclerView.setAdapter(mAdapter);

			super.setRefreshAndMore(mySwipeRefreshLayout, myRecyclerView);
			SharePreferenceUtil util = SharePreferenceUtil.getInstance(getActivity(), "user");
			// The mobile number is read once here, so a later change in preferences is not picked
			// up by this cached view.
			super.setUrlArg("type=0&mobile=" + util.getMobile());
			super.setUrlApi(ApiConf.USER_PACKAGE);

			//列表项之间的间距
			int space = DisplayUtil.dip2px(getActivity(), 10);
			SpaceItemDecoration mItemDecoration = new SpaceItemDecoration(space);
			mItemDecoration.setIncludeTop(true);
			myRecyclerView.addItemDecoration(mItemDecoration);

			init();

		}

		return mFragmentView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mFragmentView != null) {
			((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
		}
	}

	@Override
	public void initRecyclerView(String jsonData) {
		Gson gson = new Gson();
		PackageListRet listRet = gson.fromJson(jsonData, PackageListRet.class);
		List<Pack> newList = listRet.getPackageList();

		for (int i = 0; i < newList.size(); i++) {
			Pack newItem = newList.get(i);

			if (i < mPackageList.size()) {
				Pack oldItem = mPackageList.get(i);
				// Relies on Pack.equals, so Pack decides what counts as a change; equal items keep
				// their row.
				if ( ! oldItem.equals(newItem)) {
					mPackageList.set(i, newItem);
					mAdapter.notifyItemChanged(i);
				}
			} else {
				mPackageList.add(i, newItem);
				mAdapter.notifyItemInserted(i);
			}

		}

		int oldSize = mPackageList.size();
		int newSize = newList.size();
		if (oldSize > newSize) {
			// Drops old items beyond the new size, working from the end so the remaining indices
			// stay valid.
			for (int i = oldSize-1; i >= newSize; i--) {
				mPackageList.remove(i);
				mAdapter.notifyItemRemoved(i);
			}
		}
	}

	@Override
	public void addRecyclerView(String jsonData) {
		Gson gson = new Gson();
		PackageListRet listRet = gson.fromJson(jsonData, PackageListRet.class);
		List<Pack> newList = listRet.getPackageList();
		// Appended items start at the old size; with 3 packages and 2 new ones, positions 3 and 4
		// are inserted.
		int positionStart = mPackageList.size();
		int itemCount = newList.size();
		for (int i = 0; i < newList.size(); i++) {
			mPackageList.add(newList.get(i));
		}

		mAdapter.notifyItemRangeInserted(positionStart, itemCount);
	}

}
