/*
 * Lists remarks about the company of the job passed in the "job" extra. They are fetched from the
 * job remark endpoint with the company id as the URL argument. The base swipe activity calls
 * initRecyclerView on refresh and addRecyclerView for more pages; both edit mRemarkList, which is
 * the same list CompanyRemarkAdapter reads. Buttons open the add-remark screen and a share popup
 * built from the job and the first remark. Local broadcasts adjust comment and like counts in
 * place or trigger a full refresh; the receiver is registered at the end of onCreate and
 * unregistered in onDestroy.
 */
package com.vallelin.work.activity.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.CompanyRemarkListRet;
import com.vallelin.work.model.Job;
import com.vallelin.work.util.EmojiManager;

import java.util.ArrayList;
import java.util.List;

public class CompanyRemarkActivity extends BaseSwipeActivity {

	/**
	 * Kept so onDestroy can dismiss a popup that is still showing; each share tap replaces it with
	 * a new one.
	 */
	private SharePopup mSharePopup;
	/**
	 * Shared with the adapter. There is no header, so list index and adapter position are the
	 * same.
	 */
	private List<CompanyRemark> mRemarkList = new ArrayList<>();
	private MyRecyclerViewAdapter mRecyclerAdapter;
	private Job mJobInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_comment);

		// The company id read from this object below requires that the extra be present.
		mJobInfo = (Job) getIntent().getSerializableExtra("job");

		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getString(R.string.job_remark));

		MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		myRefreshLayout.setEmptyStr(getString(R.string.company_remark_empty));
		MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
		myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerAdapter = new MyRecyclerViewAdapter(this,
				new CompanyRemarkAdapter(this, mJobInfo, mRemarkList));
		myRecyclerView.setAdapter(mRecyclerAdapter);
		super.setRefreshAndMore(myRefreshLayout, myRecyclerView);

		super.setUrlApi(ApiConf.JOB_REMARK);
		String companyid = mJobInfo.getCompanyinfo().getCompanyid();
		super.setUrlArg("companyid=" + companyid);
		// Runs after the URL and the company id argument have been set on the base class.
		init();

		TextView tvComment = (TextView) findViewById(R.id.comment);
		tvComment.setOnClickListener(new LoginOnClickListener() {
			@Override
			public void click(View v) {
				// Hands the add screen the company id, icon URL and short name as string extras.
				Intent intent = new Intent(CompanyRemarkActivity.this, AddRemarkActivity.class);
				intent.putExtra("companyid", mJobInfo.getCompanyinfo().getCompanyid());
				intent.putExtra("iconurl", mJobInfo.getCompanyinfo().getIconurl());
				intent.putExtra("companyname", mJobInfo.getCompanyinfo().getShortname());
				startActivity(intent);
			}
		});

		IconTextView shareIcon = (IconTextView) findViewById(R.id.tv_share);
		shareIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mJobInfo != null) {
					String shareUrl = ApiConf.M_DOMAIN() + "/job/remark.php?jobid=" + mJobInfo.getJobid();
					String imgUrl;
					// Icon values above 0 use the company icon, and anything else falls back to the
					// app logo.
					if (mJobInfo.getCompanyinfo().getIcon() > 0) {
						imgUrl = mJobInfo.getCompanyinfo().getIconurl();
					} else {
						imgUrl = ApiConf.STATIC_DOMAIN() + "/imgm/app_logo.png";
					}
					String title = mJobInfo.getCompanyinfo().getShortname() + "-" + getString(R.string.job_remark);
					String summary;
					// Uses the first listed remark, with emoji converted by
					// EmojiManager.convertToUnicode. With no remarks, it joins the no-comment and
					// input-comment strings instead.
					if (mRemarkList.size() > 0) {
						summary = EmojiManager.convertToUnicode(mRemarkList.get(0).getContent());
					} else {
						summary = getString(R.string.no_comment) + getString(R.string.input_comment);
					}

					mSharePopup = new SharePopup(CompanyRemarkActivity.this, findViewById(R.id.tv_share), shareUrl, title, summary, imgUrl);
					mSharePopup.show();
				}
			}
		});

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("COMPANY_REMARK");
		intentFilter.addAction("REMARK_COMMENT");
		intentFilter.addAction("REMARK_LIKE");
		intentFilter.addAction("DETAIL_COMMENT_DELETE");
		// Registered through LocalBroadcastManager, so only broadcasts sent within this app
		// arrive; the four actions are handled in mReceiver.
		localBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Unregisters the receiver registered in onCreate so it stops touching mRemarkList after
		// the screen is gone.
		localBroadcastManager.unregisterReceiver(mReceiver);

		if (mSharePopup != null) {
			mSharePopup.dismiss();
			mSharePopup = null;
		}
	}

	/**
	 * Every branch scans the whole list without stopping at the first match, so duplicate ids each
	 * get updated. Each changed row is redrawn with notifyItemChanged at its list index.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String remarkid = intent.getStringExtra("remarkid");

			switch (intent.getAction()) {
				case "COMPANY_REMARK":
					// A new remark triggers a full reload through the base class rather than a
					// local insert.
					refresh();
					break;
				case "REMARK_COMMENT":
					if (!TextUtils.isEmpty(remarkid)) {
						for (int i = 0; i < mRemarkList.size(); i++) {
							CompanyRemark remark = mRemarkList.get(i);
							if (remark.getRemarkid().equals(remarkid)) {
								int commentNum = remark.getCommentnum();
								remark.setCommentnum(commentNum + 1);
								mRecyclerAdapter.notifyItemChanged(i);
							}
						}
					}
					break;
				case "DETAIL_COMMENT_DELETE":
					// Only deletions with otype "7" are matched against remark ids here; this is
					// the same value the adapter sends when liking a remark.
					String otype = intent.getStringExtra("otype");
					String oid = intent.getStringExtra("oid");
					if (!TextUtils.isEmpty(oid) && otype.equals("7")) {
						for (int i = 0; i < mRemarkList.size(); i++) {
							CompanyRemark remark = mRemarkList.get(i);
							if (remark.getRemarkid().equals(oid)) {
								int commentNum = remark.getCommentnum();
								remark.setCommentnum(commentNum - 1);
								mRecyclerAdapter.notifyItemChanged(i);
							}
						}
					}
					break;
				case "REMARK_LIKE":
					if (!TextUtils.isEmpty(remarkid)) {
						for (int i = 0; i < mRemarkList.size(); i++) {
							CompanyRemark remark = mRemarkList.get(i);
							if (remark.getRemarkid().equals(remarkid)) {
								int likeNum = remark.getLikenum();
								remark.setLikenum(likeNum + 1);
								// Also marks the remark as liked, so the adapter draws the
								// selected style and ignores further taps on its like button.
								remark.setIsLike("1");
								mRecyclerAdapter.notifyItemChanged(i);
							}
						}
					}
					break;
			}
		}
	};

	@Override
	public void initRecyclerView(String jsonData) {
		Gson gson = new Gson();
		CompanyRemarkListRet listRet = gson.fromJson(jsonData, CompanyRemarkListRet.class);
		List<CompanyRemark> newList = listRet.getRemarkList();

		// 更新已有项目或插入新项目
		for (int i = 0; i < newList.size(); i++) {
			CompanyRemark newItem = newList.get(i);

			if (i < mRemarkList.size()) {
				CompanyRemark oldItem = mRemarkList.get(i);
				if (!oldItem.equals(newItem)) {
					mRemarkList.set(i, newItem);
					mRecyclerAdapter.notifyItemChanged(i);
				}
			} else {
				mRemarkList.add(i, newItem);
				mRecyclerAdapter.notifyItemInserted(i);
			}
		}

		// 删除不存在的项
		int oldSize = mRemarkList.size();
		int newSize = newList.size();
		if (oldSize > newSize) {
			// Trims from the end backwards. oldSize is read after the loop, so it exceeds newSize
			// only when the old list was longer.
			for (int j = oldSize - 1; j >= newSize; j--) {
				mRemarkList.remove(j);
				mRecyclerAdapter.notifyItemRemoved(j);
			}
		}
	}

	@Override
	public void addRecyclerView(String jsonData) {
		Gson gson = new Gson();
		CompanyRemarkListRet listRet = gson.fromJson(jsonData, CompanyRemarkListRet.class);
		List<CompanyRemark> list = listRet.getRemarkList();

		int positionStart = mRemarkList.size();
		int itemCount = list.size();
		for (int i = 0; i < itemCount; i++) {
			mRemarkList.add(list.get(i));
		}

		// Sends a single range insert starting at the previous size; for example, 20 existing
		// items and 10 new ones insert positions 20 to 29.
		mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
	}
}
