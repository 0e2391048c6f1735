/*
 * Shows one question above its paged answers in a list that keeps a header row at position 0.
 * onCreate wires the buttons and the list, then hands the swipe layout, list, URL and "questionid"
 * parameter to the base list screen before calling reload. A first page is merged into the held
 * answers and refreshes the header. A further page is appended after them. The broadcast receiver
 * patches the same answer list and the question's answer count in place, so every change to that
 * list is paired with an adapter notification at index plus one.
 */
package com.vallelin.work.activity.ask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.Answer;
import com.vallelin.work.model.AnswerListRet;
import com.vallelin.work.model.Question;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One question with its answers, opened with a "questionid" extra. The question comes with every
 * first page ("questionInfo" beside "answerList"), and the header above the answers is built from
 * it. The answer button opens AnswerQuestionActivity; the local broadcasts of the answer screens
 * keep the list and its counts in step.
 */
public class QuestionDetailActivity extends BaseListActivity {
    private String questionId;
    /**
     * Null until a first page carries "questionInfo"; the answer and share taps return early while
     * it is null, and updateHeader is only reached once it is set.
     */
    private Question question;
    /**
     * The same list object is handed to AnswerAdapter, so every change here is followed by the
     * matching adapter call, shifted by one for the header.
     */
    private List<Answer> answers = new ArrayList<>();
    /**
     * Wraps AnswerAdapter with the header at position 0, so answer index i sits at adapter
     * position i + 1.
     */
    private HeaderFooterAdapter adapter;
    private View headerView;
    /**
     * Built lazily on the first share tap and then reused, so its URL, title, description and
     * picture are those of the question at that first tap.
     */
    private SharePopup shareDialog;

    private BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // Only the LIKE, COMMENT and COMMENT_DELETE cases read these two extras.
            String oid = intent.getStringExtra("oid");
            String otype = intent.getStringExtra("otype");
            switch (intent.getAction()) {
                case "ANSWER_QUESTION":
                    // A new answer to this question: the fresh first page brings it and the new
                    // count.
                    if (TextUtils.equals(questionId, intent.getStringExtra("questionid"))) {
                        refresh();
                    }
                    break;
                case "ANSWER_DELETE":
                    String answerId = intent.getStringExtra("answerid");
                    // Walks backwards so removing index i does not shift entries still to be
                    // checked; every matching row is removed. With ids [a, b, a] and answerid a,
                    // index 2 goes first, then index 0, and the count drops by two.
                    for (int i = answers.size() - 1; i >= 0; i--) {
                        if (TextUtils.equals(answers.get(i).getAnswerid(), answerId)) {
                            answers.remove(i);
                            adapter.notifyItemRemoved(i + 1);
                            // The count never goes below zero, and the header is only redrawn when
                            // a question is held.
                            if (question != null && question.getAnswernum() > 0) {
                                question.setAnswernum(question.getAnswernum() - 1);
                                updateHeader();
                            }
                        }
                    }
                    break;
                case "LIKE":
                    // Only likes of answers (otype 5) change a row here.
                    if (TextUtils.equals(otype, "5")) {
                        for (int i = 0; i < answers.size(); i++) {
                            Answer answer = answers.get(i);
                            // The isLike check makes a repeated LIKE for the same answer count
                            // once: likenum 4 becomes 5 with isLike "1", and a second broadcast
                            // leaves it at 5.
                            if (TextUtils.equals(answer.getAnswerid(), oid) && !TextUtils.equals(answer.getIsLike(), "1")) {
                                answer.setLikenum(answer.getLikenum() + 1);
                                answer.setIsLike("1");
                                adapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
                case "COMMENT":
                case "COMMENT_DELETE":
                    if (TextUtils.equals(otype, "5")) {
                        // COMMENT adds one and COMMENT_DELETE subtracts one, clamped at zero:
                        // commentnum 0 with a delete stays 0, and 2 with a comment becomes 3.
                        int change = "COMMENT".equals(intent.getAction()) ? 1 : -1;
                        for (int i = 0; i < answers.size(); i++) {
                            Answer answer = answers.get(i);
                            if (TextUtils.equals(answer.getAnswerid(), oid)) {
                                answer.setCommentnum(Math.max(0, answer.getCommentnum() + change));
                                adapter.notifyItemChanged(i + 1);
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);

        questionId = getIntent().getStringExtra("questionid");

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.ask));

        TextView answerView = (TextView) findViewById(R.id.answer);
        answerView.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // The question arrives with the first page; until then there is nothing to answer.
                if (question == null) {
                    return;
                }
                Intent intent = new Intent(QuestionDetailActivity.this, AnswerQuestionActivity.class);
                // The whole held Question goes as the extra, so the answer screen sees the
                // header's data.
                intent.putExtra("question", question);
                startActivity(intent);
            }
        });

        IconTextView shareView = (IconTextView) findViewById(R.id.tv_share);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (question == null) {
                    return;
                }
                // The link is built from questionId, not from the parsed question.
                String url = ApiUrls.webHost() + "/ask/question_detail.php?questionid=" + questionId;
                String picUrl;
                // The first photo of the question is the share picture; without photos the app
                // logo from the static host is used.
                if (question.getPhotoList().size() > 0) {
                    picUrl = question.getPhotoList().get(0).getUrl();
                } else {
                    picUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";
                }
                // The "{num}" placeholder takes the current count: with answernum 3 the
                // description is the answer_num text with 3 in its place.
                String description = getString(R.string.answer_num).replace("{num}", String.valueOf(question.getAnswernum()));
                if (shareDialog == null) {
                    shareDialog = new SharePopup(QuestionDetailActivity.this, findViewById(R.id.tv_share), url, question.getQuestion(), description, picUrl);
                }
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // AnswerAdapter gets the same list object the receiver and the merge methods change.
        AnswerAdapter answerAdapter = new AnswerAdapter(this, answers);
        adapter = new HeaderFooterAdapter(this, answerAdapter);
        recyclerView.setAdapter(adapter);

        // Inflated without a parent, so full-width, wrap-height params are set by hand. It takes
        // adapter position 0.
        headerView = getLayoutInflater().inflate(R.layout.head_question_detail, null);
        headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Kept hidden so no empty header shows before the first page; updateHeader makes it
        // visible.
        headerView.setVisibility(View.GONE);
        adapter.addHeaderView(headerView);

        // The views, URL and parameters are configured before reload, which starts the first load.
        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/ask/question_detail.php");
        super.setParams("questionid=" + questionId);
        reload();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ANSWER_QUESTION");
        filter.addAction("ANSWER_DELETE");
        filter.addAction("LIKE");
        filter.addAction("COMMENT");
        filter.addAction("COMMENT_DELETE");
        // Registered here and unregistered in onDestroy; the two calls stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(answerReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the popup and recycling its bitmaps lets its images go with the screen; the
        // field is cleared after.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(answerReceiver);
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
    }

    // 问题、图片和回答数
    private void updateHeader() {
        // The views are looked up on each call, because the header is only reached through
        // headerView.
        TextView questionView = (TextView) headerView.findViewById(R.id.question);
        PhotoListView photoListView = (PhotoListView) headerView.findViewById(R.id.photo_list);
        TextView answerNumView = (TextView) headerView.findViewById(R.id.answer_num);

        questionView.setText(question.getQuestion());
        if (question.getPhotoList().size() > 0) {
            photoListView.setPhotoList(question.getPhotoList());
            photoListView.setVisibility(View.VISIBLE);
        } else {
            photoListView.setVisibility(View.GONE);
        }
        // A count of zero shows the no_answer text in place of "0 answers".
        if (question.getAnswernum() == 0) {
            answerNumView.setText(getString(R.string.no_answer));
        } else {
            answerNumView.setText(getString(R.string.answer_num).replace("{num}", String.valueOf(question.getAnswernum())));
        }
        headerView.setVisibility(View.VISIBLE);
    }

    /**
     * The question from the page, or null when the page has none.
     */
    private Question parseQuestion(String response) {
        // The page is read a second time with org.json, because "questionInfo" sits beside the
        // answer list. Any parse error is printed and gives null, so the caller keeps its previous
        // question.
        try {
            JSONObject json = new JSONObject(response);
            JSONObject info = json.optJSONObject("questionInfo");
            if (info != null) {
                return new Gson().fromJson(info.toString(), Question.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Brings the held list in line with the fresh first page: differing answers are replaced, new
     * ones appended and any extra tail removed. Positions are shifted by one for the header.
     */
    @Override
    public void onDataReceived(String response) {
        // If Gson cannot read the page, the method returns before touching the question, the
        // header or the list.
        AnswerListRet answerListRet;
        try {
            answerListRet = new Gson().fromJson(response, AnswerListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A page without "questionInfo" leaves the held question and header as they were.
        Question info = parseQuestion(response);
        if (info != null) {
            question = info;
            ((AnswerAdapter) adapter.getInnerAdapter()).setQuestion(question);
            updateHeader();
        }

        // Merge example: holding 5 answers with 3 arriving, rows 0 to 2 are compared and the tail
        // loop removes indexes 4 and 3 at positions 5 and 4. Holding 2 with 4 arriving, rows 0 and
        // 1 are compared and 2 and 3 are appended at positions 3 and 4.
        List<Answer> newAnswers = answerListRet.getAnswerList();
        for (int i = 0; i < newAnswers.size(); i++) {
            Answer answer = newAnswers.get(i);
            if (i < answers.size()) {
                // Rows equal by Answer.equals are left as they are and not redrawn.
                if (!answers.get(i).equals(answer)) {
                    answers.set(i, answer);
                    adapter.notifyItemChanged(i + 1);
                }
            } else {
                answers.add(i, answer);
                adapter.notifyItemInserted(i + 1);
            }
        }

        // Taken after the loop, so oldSize is never below newSize; removal happens only when the
        // held list was longer than the fresh page.
        int oldSize = answers.size();
        int newSize = newAnswers.size();
        if (oldSize > newSize) {
            // Removed from the end so the indexes still to be removed stay valid.
            for (int i = oldSize - 1; i >= newSize; i--) {
                answers.remove(i);
                adapter.notifyItemRemoved(i + 1);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        // A page that cannot be parsed is dropped and the held answers stay unchanged.
        AnswerListRet answerListRet;
        try {
            answerListRet = new Gson().fromJson(response, AnswerListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Taken before addAll, one past the header: with 10 answers held the new ones start at 11.
        int positionStart = answers.size() + 1;
        int itemCount = answerListRet.getAnswerList().size();
        // The new answers go after those already held, never merged or de-duplicated.
        answers.addAll(answerListRet.getAnswerList());
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }
}
