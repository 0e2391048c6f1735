/*
 * Shows the current user's answers from USER_ANSWER in a vertical list with 10dp spacing and an
 * empty-state message. onCreateView builds and caches the view once, hands the refresh layout, the
 * list and the API to the base class, and runs init() on every call. initRecyclerView reconciles
 * the list with a fresh page position by position. addRecyclerView appends the next page after the
 * current items.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Answer;
import com.vallelin.work.model.AnswerListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的回答
 */
public class TabMyAnswerFragment extends BaseSwipeFragment {

	private View mFragmentView;
	/**
	 * Shared with MyAnswerAdapter; each change here is paired with a notify call on
	 * mRecyclerAdapter.
	 */
	private List<Answer> mAnswerList = new ArrayList<>();
	private MyRecyclerViewAdapter mRecyclerAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built only on the first call; later calls return the cached tree.
		if (mFragmentView == null) {
			mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);

			MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
			myRefreshLayout.setEmptyStr(getString(R.string.my_answer_empty));
			MyRecyclerView myRecyclerView = (MyRecyclerView)mFragmentView.findViewById(R.id.recycler_list);
			myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(), new MyAnswerAdapter(getActivity(), mAnswerList));
			myRecyclerView.setAdapter(mRecyclerAdapter);

			//回答之间的间距
			int space = DisplayUtil.dip2px(getActivity(), 10);
			SpaceItemDecoration mItemDecoration = new SpaceItemDecoration(space);
			mItemDecoration.setIncludeTop(true);
			myRecyclerView.addItemDecoration(mItemDecoration);

			super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
			super.setUrlApi(ApiConf.USER_ANSWER);
		}

		init();
		return mFragmentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the cached view from its old parent so the next onCreateView can return it
		// again.
		if (mFragmentView != null) {
			((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
		}
	}

	@Override
	public void initRecyclerView(String jsonData) {
		Gson gson = new Gson();
		AnswerListRet listRet = gson.fromJson(jsonData, AnswerListRet.class);
		List<Answer> newList = listRet.getAnswerList();

		for (int i = 0; i < newList.size(); i++) {
			Answer newItem = newList.get(i);

			if (i < mAnswerList.size()) {
				Answer oldItem = mAnswerList.get(i);
				// Answer.equals decides whether a row changed; changed rows are replaced in place,
				// and extra new items are appended.
				if ( ! oldItem.equals(newItem)) {
					mAnswerList.set(i, newItem);
					mRecyclerAdapter.notifyItemChanged(i);
				}
			} else {
				mAnswerList.add(i, newItem);
				mRecyclerAdapter.notifyItemInserted(i);
			}

		}

		int oldSize = mAnswerList.size();
		int newSize = newList.size();
		if (oldSize > newSize) {
			// Removes surplus rows from the end; with 4 old rows and 2 new ones, index 3 is
			// removed, then index 2.
			for (int i = oldSize-1; i >= newSize; i--) {
				mAnswerList.remove(i);
				mRecyclerAdapter.notifyItemRemoved(i);
			}
		}
	}

	@Override
	public void addRecyclerView(String jsonData) {
		Gson gson = new Gson();
		AnswerListRet listRet = gson.fromJson(jsonData, AnswerListRet.class);
		List<Answer> list = listRet.getAnswerList();
		// The start position is the size before appending; an empty page notifies a range of zero
		// items.
		int positionStart = mAnswerList.size();
		int itemCount = list.size();
		for (int i = 0; i < itemCount; i++) {
			mAnswerList.add(list.get(i));
		}

		mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
	}

}
