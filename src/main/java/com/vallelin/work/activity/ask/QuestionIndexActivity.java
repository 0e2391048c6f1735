/*
 * Shows a paged, pull-to-refresh list of questions, limited to one company when a companyid extra
 * is passed in. QuestionAdapter renders the rows inside a MyRecyclerViewAdapter wrapper, and the
 * base activity is given the swipe and recycler views, the list API and the optional company
 * argument before init() is called. Response JSON is handled in initRecyclerView, which reconciles
 * mQuestionList in place, or in addRecyclerView, which appends a page. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, refreshes on ASK_QUESTION and raises a
 * question's answer count on ANSWER_QUESTION.
 */
package com.vallelin.work.activity.ask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.vallelin.work.model.Question;
import com.vallelin.work.model.QuestionListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class QuestionIndexActivity extends BaseSwipeActivity {
	
	/**
	 * Shared by QuestionAdapter, the receiver and both JSON callbacks; every change to it is
	 * followed by a matching notify call on mAdapter.
	 */
	private List<Question> mQuestionList = new ArrayList<Question>();
	private MyRecyclerViewAdapter mAdapter;
	
	private String companyid;
	private String companyname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_index);
		
		// Without the extra both fields stay null, so no company argument is added and the ask
		// screen gets no company extras.
		if(getIntent().hasExtra("companyid")) {
			companyid = getIntent().getStringExtra("companyid");
			companyname = getIntent().getStringExtra("companyname");
		}
		
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getString(R.string.ask));
		
		IconTextView itvSearch = (IconTextView) findViewById(R.id.search);
		itvSearch.setOnClickListener(new LoginOnClickListener() {
			@Override
			public void click(View v) {
				Intent intent = new Intent(QuestionIndexActivity.this, QuestionSearchActivity.class);
				startActivity(intent);
			}
		});
		
		MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		mySwipeRefreshLayout.setEmptyStr(getString(R.string.question_list_empty));

		MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
		RecyclerView.Adapter mRecyclerViewAdapter = new QuestionAdapter(this,mQuestionList);
		myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new MyRecyclerViewAdapter(this, mRecyclerViewAdapter);
		myRecyclerView.setAdapter(mAdapter);
		// 10dp converted to pixels for the item spacing decoration.
		int space = DisplayUtil.dip2px(this, 10.0f);
		SpaceItemDecoration decoration = new SpaceItemDecoration(space);
		decoration.setIncludeTop(true);
		myRecyclerView.addItemDecoration(decoration);
        
        /*
         * 设置下拉刷新和上拉加载更多
         */
        super.setRefreshAndMore(mySwipeRefreshLayout, myRecyclerView);
		/*
		 * 设置请求的 API 和附加参数
		 */
        super.setUrlApi(ApiConf.QUESTION_LIST);
        if(!TextUtils.isEmpty(companyid)) {
        	// For example, companyid 42 gives the argument companyid=42.
        	String arg = "companyid="+companyid;
        	super.setUrlArg(arg);
        }
        init();
        
        TextView tvAddQuestion = (TextView) findViewById(R.id.ask_question);
        tvAddQuestion.setOnClickListener(new LoginOnClickListener() {
			@Override
			public void click(View v) {
				Intent intent = new Intent(QuestionIndexActivity.this, AskQuestionActivity.class);
				if(!TextUtils.isEmpty(companyid)) {
					intent.putExtra("companyid", companyid);
					intent.putExtra("companyname", companyname);
				}
				startActivity(intent);
			}
		});
        
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ASK_QUESTION");
        intentFilter.addAction("ANSWER_QUESTION");
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch(action) {
			case "ASK_QUESTION":
				refresh();
				break;
			case "ANSWER_QUESTION":
				String questionid = intent.getStringExtra("questionid");
				// An empty or missing questionid changes nothing; otherwise every entry with a
				// matching id is incremented and redrawn, because the loop does not stop at the
				// first match.
				if(!TextUtils.isEmpty(questionid)) {
					for(int i=0;i<mQuestionList.size();i++) {
						if(questionid.equals(mQuestionList.get(i).getQuestionid())) {
							int answernum = mQuestionList.get(i).getAnswernum();
							answernum++;
							mQuestionList.get(i).setAnswernum(answernum);
							mAdapter.notifyItemChanged(i);
						}
					}
				}
				break;
			
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		localBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public void initRecyclerView(String jsonData) {
		Gson gson = new Gson();
        QuestionListRet listRet = gson.fromJson(jsonData, QuestionListRet.class);
        // The list is reconciled by position instead of being cleared, so rows that compare equal
        // get no notification.
        List<Question> newList = listRet.getQuestionList();
        /*
         * 先 setData,没有数据的先 add，超出的 remove 掉
         */
        for(int i=0;i<newList.size();i++) {
        	Question newItem = newList.get(i);
        	// Positions already present are compared with equals and replaced only when they
        	// differ; positions past the old end are added at index i, which then equals the
        	// current size.
        	if(i < mQuestionList.size()) {
        		Question oldItem = mQuestionList.get(i);
        		if(oldItem.equals(newItem)) {
        			continue;
        		} else {
        			mQuestionList.set(i, newItem);
        			mAdapter.notifyItemChanged(i);
        		}
        	} else {
        		mQuestionList.add(i, newItem);
        		mAdapter.notifyItemInserted(i);
        	}
        }
        // Trims the tail from the highest index down: old size 5 and new size 3 removes index 4,
        // then index 3, each with its own notifyItemRemoved.
        int oldSize = mQuestionList.size();
        int newSize = newList.size();
        if(oldSize>newSize) {
        	for(int j=oldSize-1;j>=newSize;j--) {
        		mQuestionList.remove(j);
        		mAdapter.notifyItemRemoved(j);
        	}
        }
	}

	@Override
	public void addRecyclerView(String jsonData) {
		Gson gson = new Gson();
        QuestionListRet listRet = gson.fromJson(jsonData, QuestionListRet.class);
		// Appends the page after the current items and notifies once for the whole range: with 20
		// items and a page of 10, positions 20 to 29 are inserted.
		int positionStart = mQuestionList.size();
		int itemCount = listRet.getQuestionList().size();
		for(int i=0;i<itemCount;i++) {
			mQuestionList.add(listRet.getQuestionList().get(i));
		}
		mAdapter.notifyItemRangeInserted(positionStart, itemCount);
	}
}
