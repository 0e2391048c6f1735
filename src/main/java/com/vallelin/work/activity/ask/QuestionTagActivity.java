/*
 * Lists the questions for one tag, or otherwise for one company, under a header that shows the
 * tag's icon, name and question count. onCreate picks the filter from the intent, wraps a
 * QuestionAdapter in a HeaderFooterAdapter with the header as its first row, and has
 * BaseListActivity load /ask/list.php with that filter. First-page responses reach onDataReceived,
 * which reconciles the shared questions list in place, and later pages reach onMoreDataReceived,
 * which appends to it. Because the header occupies adapter position 0, every change notice adds
 * one to the list index.
 */
package com.vallelin.work.activity.ask;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.AskTag;
import com.vallelin.work.model.Question;
import com.vallelin.work.model.QuestionListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class QuestionTagActivity extends BaseListActivity {
    /**
     * Empty until read from the intent; an empty tagId makes the request filter by companyId
     * instead.
     */
    private String tagId = "";
    private String companyId = "";
    private int totalCount = 0;
    private List<Question> questions = new ArrayList<>();
    private AskTag questionTagInfo;
    private View headerView;
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);

        // When both extras are present the tag wins and companyId stays empty.
        if (getIntent().hasExtra("tagid")) {
            tagId = getIntent().getStringExtra("tagid");
        } else if (getIntent().hasExtra("companyid")) {
            companyId = getIntent().getStringExtra("companyid");
        }

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.ask));
        TextView answerView = (TextView) findViewById(R.id.answer);
        answerView.setVisibility(View.GONE);
        IconTextView shareIconTextView = (IconTextView) findViewById(R.id.tv_share);
        shareIconTextView.setVisibility(View.GONE);


        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)
                findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.question_list_empty));

        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        // The inner adapter shares the questions list; only the wrapper is kept in the field, and
        // every change notice goes through it.
        QuestionAdapter adapter = new QuestionAdapter(this, questions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new HeaderFooterAdapter(this, adapter);
        recyclerView.setAdapter(this.adapter);

        final int space = DensityUtil.dpToPx(this, 5.0F);
        SpaceItemDecoration decoration = new SpaceItemDecoration(space);
        recyclerView.addItemDecoration(decoration);

        headerView = getLayoutInflater().inflate(R.layout.head_question_tag, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params);
        this.adapter.addHeaderView(headerView);

        // Views are handed to the base class before the URL and params are set and the first load
        // is started.
        super.bindViews(swipeRefreshLayout, recyclerView);

        super.setUrl("/ask/list.php");
        if (!TextUtils.isEmpty(tagId)) {
            super.setParams("tagid=" + tagId);
        } else {
            super.setParams("companyid=" + companyId);
        }
        super.reload();
    }

    private void updateTagHeader() {
        NetworkImageView photo = (NetworkImageView) headerView.findViewById(R.id.icon);
        TextView name = (TextView) headerView.findViewById(R.id.name);
        TextView num = (TextView) headerView.findViewById(R.id.num);

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        photo.setDefaultImageResId(R.drawable.logo_default);
        photo.setErrorImageResId(R.drawable.logo_default);
        // A photoid of "0" or an empty URL passes an empty URL, so the tag's own image is not
        // requested.
        if (questionTagInfo.getPhotoid().equals("0") || TextUtils.isEmpty(questionTagInfo.getUrl())) {
            photo.setImageUrl("", imageLoader);
        } else {
            photo.setImageUrl(questionTagInfo.getUrl(), imageLoader);
        }
        name.setText(questionTagInfo.getName());

        num.setText(getString(R.string.question_num).replace("{num}", String.valueOf(totalCount)));
    }

    @Override
    public void onDataReceived(String response) {
        Gson gson = new Gson();
        QuestionListRet questionListRet = gson.fromJson(response, QuestionListRet.class);
        List<Question> questionsTemp = questionListRet.getQuestionList();
        AskTag tempInfo = questionListRet.getQuestionTagInfo();
        totalCount = questionListRet.getTotal();

        // The header is redrawn only when tag info first arrives or differs by equals from what is
        // shown.
        if (questionTagInfo == null || !questionTagInfo.equals(tempInfo)) {
            questionTagInfo = tempInfo;
            updateTagHeader();
        }

        // adapter positions are shifted by one because of the header view
        for (int i = 0; i < questionsTemp.size(); i++) {
            Question question = questionsTemp.get(i);
            // Rows that still exist are replaced only when they differ, and extra rows are
            // appended, so unchanged rows are not rebound.
            if (i < questions.size()) {
                if (!questions.get(i).equals(question)) {
                    questions.set(i, question);
                    adapter.notifyItemChanged(i + 1);
                }
            } else {
                questions.add(i, question);
                adapter.notifyItemInserted(i + 1);
            }
        }

        int oldSize = questions.size();
        int newSize = questionsTemp.size();
        if (oldSize > newSize) {
            // Trailing rows are removed from the end so the indices still to be removed stay
            // valid; with 5 old rows and 3 new, indices 4 then 3 go, notified as positions 5 and
            // 4.
            for (int i = oldSize - 1; i >= newSize; i--) {
                questions.remove(i);
                adapter.notifyItemRemoved(i + 1);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        Gson gson = new Gson();
        QuestionListRet questionListRet = gson.fromJson(response, QuestionListRet.class);
        int size1 = questions.size();
        int size2 = questionListRet.getQuestionList().size();
        for (int i = 0; i < size2; i++) {
            questions.add(questionListRet.getQuestionList().get(i));
        }
        // The new range starts one past the old last row because of the header; 10 existing
        // questions and 5 more give positions 11 to 15.
        adapter.notifyItemRangeInserted(size1 + 1, size2);
    }
}
