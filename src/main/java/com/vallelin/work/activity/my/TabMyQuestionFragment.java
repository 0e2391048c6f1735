/*
 * Shows the user's own questions in a pull-to-refresh list, using QuestionAdapter from the ask
 * screens. There is no broadcast receiver here, so the list changes only through the two JSON
 * overrides. initRecyclerView reconciles the whole list in place, and addRecyclerView appends a
 * page. The inflated view is cached and detached in onDestroyView so that it can be reused.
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
import com.vallelin.work.activity.ask.QuestionAdapter;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Question;
import com.vallelin.work.model.QuestionListRet;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TabMyQuestionFragment extends BaseSwipeFragment {
    private View mFragmentView;

    /**
     * Backing rows, shared with QuestionAdapter. Each mutation is followed by a matching notify
     * call.
     */
    private List<Question> mQuestionList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and adapter are built only on the first call; later calls reuse them with the
        // same list.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_recycler, container, false);

            MySwipeRefreshLayout myRefreshLayout = mFragmentView.findViewById(R.id.swiperefresh);
            myRefreshLayout.setEmptyStr(getString(R.string.my_question_empty));

            MyRecyclerView myRecyclerView = mFragmentView.findViewById(R.id.recycler_list);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerAdapter = new MyRecyclerViewAdapter(getActivity(),
                    new QuestionAdapter(getActivity(), mQuestionList));
            myRecyclerView.setAdapter(mRecyclerAdapter);

            // Puts 10dp of spacing between items, converted to pixels.
            int space = DisplayUtil.dip2px(getActivity(), 10);
            SpaceItemDecoration decoration = new SpaceItemDecoration(space);
            decoration.setIncludeTop(true);
            myRecyclerView.addItemDecoration(decoration);

            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.USER_QUESTION);
        }
        // Runs on every view creation, cached or not.
        super.init();

        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the cached view so it can be given a new parent next time.
        if (mFragmentView != null) {
            ((ViewGroup) mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        QuestionListRet listRet = gson.fromJson(jsonData, QuestionListRet.class);
        List<Question> list = listRet.getQuestionList();

        // Replaces a row only when equals reports a difference, and appends rows beyond the old
        // end. With 3 old and 5 new rows, indices 3 and 4 are inserted.
        for (int i = 0; i < list.size(); i++) {
            Question question = list.get(i);
            if (i < mQuestionList.size()) {
                Question oldQuestion = mQuestionList.get(i);
                if (!oldQuestion.equals(question)) {
                    mQuestionList.set(i, question);
                    mRecyclerAdapter.notifyItemChanged(i);
                }
            } else {
                mQuestionList.add(i, question);
                mRecyclerAdapter.notifyItemInserted(i);
            }
        }

        int oldSize = mQuestionList.size();
        int newSize = list.size();
        // Removes excess old rows from the end down, e.g. 5 to 2 removes indices 4, 3 and 2.
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                mQuestionList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        QuestionListRet listRet = gson.fromJson(jsonData, QuestionListRet.class);
        List<Question> list = listRet.getQuestionList();

        // The insert range starts at the old size, e.g. 10 rows plus 10 new reports 10 items at
        // position 10.
        int positionStart = mQuestionList.size();
        int itemCount = list.size();
        for (int i = 0; i < itemCount; i++) {
            mQuestionList.add(list.get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
