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

/**
 * Shows the user's own questions from /user/question.php. The receiver spans onCreate to onDestroy
 * and updates rows in place.
 */
public class QuestionListFragment extends BaseListFragment {
    private View rootView;
    private HeaderFooterAdapter adapter;
    private List<Question> questions = new ArrayList<Question>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NEW_ANSWER_CLICK");
        intentFilter.addAction("QUESTION_DELETE");
        // Registered in onCreate so broadcasts are handled even while the view is destroyed. It is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext())
                .registerReceiver(receiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are built once and the cached root view is reused on later calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.my_question_empty));
            MyRecyclerView mRecyclerView = (MyRecyclerView)rootView.findViewById(R.id.recycler_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            QuestionAdapter questionAdapter = new QuestionAdapter(MyApplication.getAppContext(), questions);
            questionAdapter.setNewAnswerMode(true);
            adapter = new HeaderFooterAdapter(getActivity(), questionAdapter);
            mRecyclerView.setAdapter(adapter);

            int right = DensityUtil.dip2px(MyApplication.getAppContext(), 5.0F);
            SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(right);
            spaceItemDecoration.setIncludeTop(true);
            mRecyclerView.addItemDecoration(spaceItemDecoration);

            super.bindViews(swipeRefreshLayout, mRecyclerView);
            super.setUrl("/user/question.php");
        }

        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the reused root from its old parent, since a view that still has a parent
        // cannot be attached again.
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

            // The id is read once before the switch and is shared by both actions.
            String questionid = intent.getStringExtra("questionid");
            switch (intent.getAction()) {
                case "NEW_ANSWER_CLICK":
                    if (!TextUtils.isEmpty(questionid)) {
                        // There is no break here, so every row with this id is reset, not only the
                        // first.
                        for (int i = 0; i < questions.size(); i++) {
                            Question question = questions.get(i);
                            if (question.getQuestionid().equals(questionid)) {
                                // This changes the held object in place, so the row has to be told
                                // to redraw explicitly.
                                question.setNewanswernum(0);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                case "QUESTION_DELETE":
                    if (!TextUtils.isEmpty(questionid)) {
                        for (int i = 0; i < questions.size(); i++) {
                            // Deletion stops at the first match.
                            if (questions.get(i).getQuestionid().equals(questionid)) {
                                questions.remove(i);
                                adapter.notifyItemRemoved(i);
                                // Only this path switches to the empty view. swipeRefresh is
                                // checked because it may be null if the views were never bound.
                                if (swipeRefresh != null && questions.size() == 0)
                                    swipeRefresh.showEmpty();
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
        QuestionListRet questionListRet = gson.fromJson(responseString, QuestionListRet.class);
        List<Question> mdQuestions = questionListRet.getQuestionList();

        // Merge the fresh list into the current one, notifying only changed rows
        for (int i = 0; i < mdQuestions.size(); i++) {
            Question mQuestion = mdQuestions.get(i);
            // Rows are merged by position, and only rows that are not equal are replaced and
            // redrawn. For example, 4 local rows and 6 fresh ones compare rows 0 to 3, then insert
            // rows 4 and 5.
            if (i < questions.size()) {
                if (!questions.get(i).equals(mQuestion)) {
                    questions.set(i, mQuestion);
                    adapter.notifyItemChanged(i);
                }
            } else {
                questions.add(i, mQuestion);
                adapter.notifyItemInserted(i);
            }
        }

        int localSize = questions.size();
        int remoteSize = mdQuestions.size();
        if (localSize > remoteSize) {
            // Trims from the end so earlier indexes stay valid for each removal notice.
            for (int k = localSize - 1; k >= remoteSize; k--) {
                questions.remove(k);
                adapter.notifyItemRemoved(k);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String responseString) {
        Gson gson = new Gson();
        QuestionListRet questionListRet = gson.fromJson(responseString, QuestionListRet.class);
        List<Question> mdQuestions = questionListRet.getQuestionList();

        // Taken before the append so the inserted range starts at the old end. For example, 10
        // rows plus 10 fetched gives (10, 10).
        int localSize = questions.size();
        int remoteSize = mdQuestions.size();
        for (int i = 0; i < remoteSize; i++) {
            questions.add(mdQuestions.get(i));
        }
        adapter.notifyItemRangeInserted(localSize, remoteSize);
    }
}
