/*
 * Lists nearby posts from FORUM_NEARBY in a spaced vertical list and keeps the loaded posts in
 * step with post events broadcast inside the app. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it outlives each view and can patch mPostList while the view is
 * detached. onCreateView builds the view once and passes the GoldFlowView and this class's simple
 * name to PostAdapter. initRecyclerView reconciles a fresh page and addRecyclerView appends one.
 * No header is added, so list indices equal adapter positions.
 */
package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.activity.forum.PostAdapter;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.GoldFlowView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Post;
import com.vallelin.work.model.PostListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 老乡帖子
 */
public class TabFellowPostListFragment extends BaseSwipeFragment {

	private View mFragmentView;
	/**
	 * Shared by PostAdapter and the receiver; each change to it is followed by a matching notify
	 * call on mAdapter.
	 */
	private List<Post> mPostList = new ArrayList<>();
	private MyRecyclerViewAdapter mAdapter;

	/**
	 * Dispatches on the broadcast action; every case except POST_PUBLISH scans for posts whose id
	 * equals the postid extra and patches them in place.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String postid = intent.getStringExtra("postid");
			String className = intent.getStringExtra("className");

			switch (intent.getAction()) {
				case "POST_PUBLISH":
					// A new post triggers a full refresh rather than a local insert.
					refresh();
					break;

				case "POST_LIKE": {
					// Skipped when className is this fragment's simple name, the same tag given to
					// PostAdapter, so likes tagged by this list are not applied to it. Otherwise
					// the like count rises by one and isLike becomes "1".
					if ( ! TextUtils.isEmpty(postid) && ! className.equals(TabFellowPostListFragment.class.getSimpleName())  ) {
						for (int i = 0; i < mPostList.size(); i++) {
							Post post = mPostList.get(i);
							if (post.getPostid().equals(postid)) {
								int likeNum = post.getLikenum();
								post.setLikenum(likeNum+1);
								post.setIsLike("1");
								mAdapter.notifyItemChanged(i);
							}
						}
					}
					break;
				}

				case "POST_UNLIKE": {
					// Mirrors POST_LIKE: the like count drops by one and isLike becomes "0".
					if ( ! TextUtils.isEmpty(postid) && ! className.equals(TabFellowPostListFragment.class.getSimpleName())  ) {
						for (int i = 0; i < mPostList.size(); i++) {
							Post post = mPostList.get(i);
							if (post.getPostid().equals(postid)) {
								int likeNum = post.getLikenum();
								post.setLikenum(likeNum-1);
								post.setIsLike("0");
								mAdapter.notifyItemChanged(i);
							}
						}
					}
					break;
				}

				case "POST_COMMENT": {
					// Comment events have no className check, so they are applied whatever tag
					// they carry.
					if ( ! TextUtils.isEmpty(postid) ) {
						for (int i = 0; i < mPostList.size(); i++) {
							Post post = mPostList.get(i);
							if (post.getPostid().equals(postid)) {
								int commentNum = post.getCommentnum();
								post.setCommentnum(commentNum+1);
								mAdapter.notifyItemChanged(i);
							}
						}
					}
					break;
				}

				case "POST_COMMENT_DELETE": {
					if ( ! TextUtils.isEmpty(postid) ) {
						for (int i = 0; i < mPostList.size(); i++) {
							Post post = mPostList.get(i);
							if (post.getPostid().equals(postid)) {
								int commentNum = post.getCommentnum();
								post.setCommentnum(commentNum-1);
								mAdapter.notifyItemChanged(i);
							}
						}
					}
					break;
				}

				case "POST_DELETE": {
					// Removes the matching post from the list and notifies its position.
					if ( ! TextUtils.isEmpty(postid) ) {
						for (int i = 0; i < mPostList.size(); i++) {
							Post post = mPostList.get(i);
							if (post.getPostid().equals(postid)) {
								mPostList.remove(i);
								mAdapter.notifyItemRemoved(i);
							}
						}
					}
					break;
				}
			}
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("POST_PUBLISH");
		intentFilter.addAction("POST_LIKE");
		intentFilter.addAction("POST_UNLIKE");
		intentFilter.addAction("POST_COMMENT");
		intentFilter.addAction("POST_COMMENT_DELETE");
		intentFilter.addAction("POST_DELETE");
		// An action missing from this filter never reaches onReceive, so the list here must match
		// the switch cases.
		localBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated and wired only once; later calls reuse the cached view and just run init().
		if (mFragmentView == null) {
			mFragmentView = inflater.inflate(R.layout.fragment_tab_fellow_post, container, false);

			MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout)mFragmentView.findViewById(R.id.swiperefresh);
			MyRecyclerView myRecyclerView = (MyRecyclerView)mFragmentView.findViewById(R.id.rv_post_list);
			myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

			//初始化老乡专享页面
			GoldFlowView layout = (GoldFlowView)mFragmentView.findViewById(R.id.layout_fellow);

			PostAdapter postAdapter = new PostAdapter(getActivity(), mPostList, layout, getClass().getSimpleName());
			mAdapter = new MyRecyclerViewAdapter(getActivity(), postAdapter);
			myRecyclerView.setAdapter(mAdapter);

			//帖子之间的间距
			int space = DisplayUtil.dip2px(getActivity(), 10);
			// Adds 10dp, converted to pixels, between posts.
			SpaceItemDecoration mItemDecoration = new SpaceItemDecoration(space);
			myRecyclerView.addItemDecoration(mItemDecoration);

			super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
			super.setUrlApi(ApiConf.FORUM_NEARBY);
		}

		init();
		return mFragmentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mFragmentView != null) {
			((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
			// Looks up the GoldFlowView in the cached tree and calls removeCurrentView on it each
			// time the view is destroyed.
			GoldFlowView layout = (GoldFlowView)mFragmentView.findViewById(R.id.layout_fellow);
			layout.removeCurrentView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate; without it the receiver would stay registered
		// after the fragment is gone.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		localBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public void initRecyclerView(String jsonData) {
		Gson gson = new Gson();
		PostListRet postListRet = gson.fromJson(jsonData, PostListRet.class);
		List<Post> newPostList = postListRet.getPostList();

		for (int i = 0; i < newPostList.size(); i++) {
			Post newPost = newPostList.get(i);

			if (i < mPostList.size()) {
				Post oldPost = mPostList.get(i);
				// A row is replaced when its key differs or its author's age string differs, so a
				// change in age alone redraws the row.
				if ( ! oldPost.getKey().equals(newPost.getKey()) || ! oldPost.getUserInfo().getAge().equals(newPost.getUserInfo().getAge())) {
					mPostList.set(i, newPost);
					mAdapter.notifyItemChanged(i);
				}
			} else {
				mPostList.add(i, newPost);
				mAdapter.notifyItemInserted(i);
			}
		}

		int oldSize = mPostList.size();
		int newSize = newPostList.size();
		if (oldSize > newSize) {
			// Trims surplus old posts from the end; with an old size of 5 and a new size of 3,
			// index 4 is removed, then index 3.
			for (int i = oldSize-1; i >= newSize; i--) {
				mPostList.remove(i);
				mAdapter.notifyItemRemoved(i);
			}
		}
	}

	@Override
	public void addRecyclerView(String jsonData) {
		Gson gson = new Gson();
		PostListRet postListRet = gson.fromJson(jsonData, PostListRet.class);
		// The append begins at the current size; with 10 posts, the new page starts at position
		// 10.
		int positionStart = mPostList.size();
		int itemCount = postListRet.getPostList().size();
		for (int i = 0; i < postListRet.getPostList().size(); i++) {
			mPostList.add(postListRet.getPostList().get(i));
		}
		mAdapter.notifyItemRangeInserted(positionStart, itemCount);
	}

}
