/*
 * Lists the questions the user follows, loaded from "/user/question_follow.php" into a
 * swipe-refresh RecyclerView. onDataReceived reconciles a fresh first page into dataList position
 * by position, and onMoreDataReceived appends later pages; both parse QuestionListRet with Gson. A
 * LocalBroadcastManager receiver, registered in onCreate and unregistered in onDestroy, reloads
 * after a follow, removes a question after an unfollow and clears a question's new-answer count on
 * NEW_ANSWER_CLICK. Each change to the shared dataList is followed by the matching notify call on
 * the HeaderFooterAdapter.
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
import com.vallelin.work.activity.ask.QuestionAdapter;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Question;
import com.vallelin.work.model.QuestionListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FollowQuestionFragment extends BaseListFragment {
    /**
     * Shared by reference with QuestionAdapter, so edits made here change what the adapter shows
     * once it is notified.
     */
    private List<Question> dataList = new ArrayList<>();
    private HeaderFooterAdapter adapter;
    private View rootView;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String questionId = intent.getStringExtra("questionid");

            switch (intent.getAction()) {
                // A newly followed question is not inserted locally; the whole list is refreshed
                // instead.
                case "QUESTION_FOLLOW":
                    refresh();
                    break;

                case "QUESTION_UNFOLLOW":
                    // Only the first matching question is removed. The loop then breaks, so no
                    // index shifted by remove(i) is visited.
                    if (!TextUtils.isEmpty(questionId)) {
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).getQuestionid().equals(questionId)) {
                                dataList.remove(i);
                                adapter.notifyItemRemoved(i);
                                // When the last followed question is removed, the swipe layout
                                // shows its empty state with the string set in onCreateView. The
                                // null check covers a broadcast that arrives while swipeRefresh is
                                // not set.
                                if (swipeRefresh != null && dataList.size() == 0) {
                                    swipeRefresh.showEmpty();
                                }
                                break;
                            }
                        }
                    }
                    break;

                case "NEW_ANSWER_CLICK":
                    if (!TextUtils.isEmpty(questionId)) {
                        for (int i = 0; i < dataList.size(); i++) {
                            Question question = dataList.get(i);
                            if (question.getQuestionid().equals(questionId)) {
                                // Unlike the unfollow case, this loop does not break, so every
                                // entry with this id has its new-answer count reset to 0.
                                question.setNewanswernum(0);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate keeps the receiver alive across view recreation. It is
        // unregistered in onDestroy on the same application-context manager.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("QUESTION_FOLLOW");
        intentFilter.addAction("QUESTION_UNFOLLOW");
        intentFilter.addAction("NEW_ANSWER_CLICK");
        broadcastManager.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built once and cached. reload() below runs on every onCreateView, including
        // when the cached view is reused.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            final MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.follow_question_empty));
            MyRecyclerView recList = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            recList.setLayoutManager(new LinearLayoutManager(getActivity()));
            QuestionAdapter questionAdapter = new QuestionAdapter(MyApplication.getAppContext(), dataList);
            // Turns on the adapter's new-answer mode, whose per-question count the
            // NEW_ANSWER_CLICK handler resets.
            questionAdapter.setNewAnswerMode(true);
            adapter = new HeaderFooterAdapter(getActivity(), questionAdapter);
            recList.setAdapter(adapter);

            int dp5 = DensityUtil.dp2px(MyApplication.getAppContext(), 5);
            SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(dp5);
            spaceItemDecoration.setIncludeTop(true);
            recList.addItemDecoration(spaceItemDecoration);
            bindViews(swipeRefreshLayout, recList);
            setUrl("/user/question_follow.php");
        }
        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the cached view from its old parent lets the next onCreateView attach the same
        // instance again.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(actionReceiver);
    }

    @Override
    public void onDataReceived(String data) {
        Gson gson = new Gson();
        QuestionListRet questionListRet = gson.fromJson(data, QuestionListRet.class);
        List<Question> newDataList = questionListRet.getQuestionList();

        // Replace changed items in place, append new ones, then drop the surplus tail
        for (int i = 0; i < newDataList.size(); i++) {
            Question newQuestion = newDataList.get(i);
            if (i < dataList.size()) {
                // Replacement depends on Question.equals. An equal question keeps the old object
                // and produces no change notification, so its row is not redrawn.
                if (!dataList.get(i).equals(newQuestion)) {
                    dataList.set(i, newQuestion);
                    adapter.notifyItemChanged(i);
                }
            } else {
                dataList.add(i, newQuestion);
                adapter.notifyItemInserted(i);
            }
        }

        // dataList now has at least newSize entries because the loop only sets or adds. It is
        // longer only when the old list was. For example, 8 old and 6 new removes index 7 and then
        // index 6, working back to front.
        int oldSize = dataList.size();
        int newSize = newDataList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                dataList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String data) {
        Gson gson = new Gson();
        QuestionListRet questionListRet = gson.fromJson(data, QuestionListRet.class);
        List<Question> moreDataList = questionListRet.getQuestionList();
        // Example: with 10 questions loaded and 10 more received, the inserted range starts at 10
        // with a count of 10. An empty page notifies a count of 0.
        int positionStart = dataList.size();
        int itemCount = moreDataList.size();
        for (int i = 0; i < itemCount; i++) {
            dataList.add(moreDataList.get(i));
        }
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
