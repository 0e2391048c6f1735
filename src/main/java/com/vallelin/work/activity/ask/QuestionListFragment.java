/*
 * Shows a paged list of questions fetched from /ask/type.php. The list lives in questions and is
 * displayed through a HeaderFooterAdapter wrapped around a QuestionAdapter. The base list fragment
 * gets the swipe layout, recycler view, URL and optional "arg" params, and then loads. A fresh
 * first page arrives in onDataReceived and later pages in onMoreDataReceived. Both change
 * questions in place and report exact positions to the adapter, and onAnswerAdded and
 * onQuestionDeleted patch single entries without a reload.
 */
package com.vallelin.work.activity.ask;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.vallelin.work.model.Question;
import com.vallelin.work.model.QuestionListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class QuestionListFragment extends BaseListFragment {
    private View rootView;
    private List<Question> questions = new ArrayList<Question>();
    private HeaderFooterAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the first load started once; later calls return the cached
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab_question, container, false);
            MySwipeRefreshLayout mySwipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            mySwipeRefreshLayout.setEmptyStr(getString(R.string.question_list_empty));

            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);

            QuestionAdapter adapter1 = new QuestionAdapter(MyApplication.getAppContext(), questions);
            adapter = new HeaderFooterAdapter(getActivity(), adapter1);
            recyclerView.setAdapter(adapter);

            int space = DensityUtil.dpToPx(MyApplication.getAppContext(), 5.0F);
            recyclerView.addItemDecoration(new SpaceItemDecoration(space));

            super.bindViews(mySwipeRefreshLayout, recyclerView);

            // URL and params are set before reload so the first request already carries the "arg"
            // value.
            super.setUrl("/ask/type.php");
            if (getArguments()!=null){
                super.setParams(getArguments().getString("arg"));
            }

            reload();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the cached view from its old container so the next onCreateView can return it
        // again; adding a view that still has a parent throws.
        super.onDestroyView();
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDataReceived(String json) {
        // Merges the new first page into questions by index instead of replacing it. Differing
        // entries are replaced, extra new ones are appended, and surplus old ones are removed from
        // the end. For example, with 5 old and 3 new, indexes 0–2 are compared, then 4 and 3 are
        // removed. A parse failure returns before super.onDataReceived runs.
        Gson gson = new Gson();
        QuestionListRet questionListRet;
        try {
            questionListRet = gson.fromJson(json, QuestionListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        List<Question> list = questionListRet.getQuestionList();

        for (int i = 0; i < list.size(); ++i) {
            Question question = list.get(i);
            if (i < questions.size()) {//更新
                if (!questions.get(i).equals(question)) {
                    questions.set(i, question);
                    adapter.notifyItemChanged(i);
                }
            } else {//新增
                questions.add(i, question);
                adapter.notifyItemInserted(i);
            }
        }

        int len1 = questions.size();
        int len2 = list.size();
        if (len1 > len2) {
            // Removing from the last index down keeps the lower indexes valid for each
            // notifyItemRemoved call.
            for (int i = len1 - 1; i >= len2; --i) {//删除
                questions.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
        super.onDataReceived(json);
    }

    @Override
    public void onMoreDataReceived(String json) {
        Gson gson = new Gson();
        QuestionListRet questionListRet;
        try {
            questionListRet = gson.fromJson(json, QuestionListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // start is the size before appending, i.e. the position of the first new row.
        int start = questions.size();
        int count = questionListRet.getQuestionList().size();
        questions.addAll(questionListRet.getQuestionList());
        adapter.notifyItemRangeInserted(start, count);
    }

    public void refreshList() {
        refresh();
    }

    public void onAnswerAdded(String questionId) {
        if (!TextUtils.isEmpty(questionId)) {
            // Increments answernum on every entry whose id matches, refreshing each one.
            for (int i = 0; i < questions.size(); ++i) {
                Question question = questions.get(i);
                if (question.getQuestionid().equals(questionId)) {
                    question.setAnswernum(question.getAnswernum() + 1);
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void onQuestionDeleted(String questionId) {
        if (!TextUtils.isEmpty(questionId)) {
            // Walking backward means a removal doesn't shift the entries still to be checked, so
            // every entry with the id is removed.
            for (int i = questions.size() - 1; i >= 0; --i) {
                if (questions.get(i).getQuestionid().equals(questionId)) {
                    questions.remove(i);
                    adapter.notifyItemRemoved(i);
                }
            }
        }
    }
}
