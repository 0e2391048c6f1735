/*
 * Shows the user's company remarks in a pull-to-refresh list backed by "/user/answer.php"-style
 * paging from BaseListFragment, here pointed at "/user/remark.php"; the view is inflated once,
 * cached in rootView, and each onCreateView ends with reload(). A full response is merged position
 * by position into remarks, the list RemarkAdapter reads, and a follow-up response is appended to
 * its end. A local broadcast receiver, registered from onCreate to onDestroy, calls reload()
 * whenever "COMPANY_REMARK" arrives, so any screen sending that action causes this list to be
 * fetched again.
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
import com.vallelin.work.model.Answer;
import com.vallelin.work.model.AnswerListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class AnswerListFragment extends BaseListFragment {
    private View rootView;
    private HeaderFooterAdapter adapter;
    private List<Answer> answers = new ArrayList<Answer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ANSWER_QUESTION");
        intentFilter.addAction("ANSWER_DELETE");
        LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                .registerReceiver(receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout =
                    (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.my_answer_empty));
            MyRecyclerView mRecyclerView = (MyRecyclerView)rootView.findViewById(R.id.recycler_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter = new HeaderFooterAdapter(getActivity(), new MyAnswerAdapter(getActivity(), answers));
            mRecyclerView.setAdapter(adapter);

            int right = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(right);
            spaceItemDecoration.setIncludeTop(true);
            mRecyclerView.addItemDecoration(spaceItemDecoration);

            super.bindViews(swipeRefreshLayout, mRecyclerView);
            super.setUrl("/user/answer.php");
        }

        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            switch (intent.getAction()) {
                case "ANSWER_QUESTION":
                    refresh();
                    break;
                case "ANSWER_DELETE":
                    String answerid = intent.getStringExtra("answerid");
                    if (!TextUtils.isEmpty(answerid)) {
                        for (int i = 0; i < answers.size(); i++) {
                            if (answers.get(i).getAnswerid().equals(answerid)) {
                                answers.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String responseString) {
        Gson gson = new Gson();
        AnswerListRet answerListRet = gson.fromJson(responseString, AnswerListRet.class);
        List<Answer> mdAnswers = answerListRet.getAnswerList();

        // Merge the fresh list into the current one, notifying only changed rows
        for (int i = 0; i < mdAnswers.size(); i++) {
            Answer mAnswer = mdAnswers.get(i);

            if (i < answers.size()) {
                Answer oldAnswer = answers.get(i);
                if (!oldAnswer.equals(mAnswer)) {
                    answers.set(i, mAnswer);
                    adapter.notifyItemChanged(i);
                }
            } else {
                answers.add(i, mAnswer);
                adapter.notifyItemInserted(i);
            }
        }

        int localSize = answers.size();
        int remoteSize = mdAnswers.size();
        if (localSize > remoteSize) {
            for (int k = localSize - 1; k >= remoteSize; k--) {
                answers.remove(k);
                adapter.notifyItemRemoved(k);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String responseString) {
        Gson gson = new Gson();
        AnswerListRet answerListRet = gson.fromJson(responseString, AnswerListRet.class);
        List<Answer> mdAnswers = answerListRet.getAnswerList();

        int localSize = answers.size();
        int remoteSize = mdAnswers.size();
        for (int i = 0; i < remoteSize; i++) {
            answers.add(mdAnswers.get(i));
        }
        adapter.notifyItemRangeInserted(localSize, remoteSize);
    }
}
