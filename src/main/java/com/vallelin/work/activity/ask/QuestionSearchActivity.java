package com.vallelin.work.activity.ask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.AskTag;
import com.vallelin.work.model.Question;
import com.vallelin.work.model.QuestionListRet;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches tags and questions while the keyword is typed. The reply of /ask/search.php holds the
 * matching tags ("tagList") beside the questions ("questionList"); SearchAdapter shows the tags
 * first. Tapping a tag opens QuestionTagActivity, a question QuestionDetailActivity.
 */
public class QuestionSearchActivity extends BaseActivity {
    private EditText keywordInput;
    private IconTextView clearButton;
    /**
     * Both lists are shared with SearchAdapter, whose view types follow their sizes, so they only
     * change together and are followed by notifyDataSetChanged.
     */
    private List<AskTag> tags = new ArrayList<>();
    private List<Question> questions = new ArrayList<>();
    private SearchAdapter adapter;
    /**
     * The keyword of the newest search, empty once the box is cleared; a reply that arrives after
     * that is dropped.
     */
    private String currentKeyword = "";
    private SearchHandler handler = new SearchHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_search);

        keywordInput = (EditText) findViewById(R.id.keyword);
        clearButton = (IconTextView) findViewById(R.id.delete);
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = s.toString().trim();
                // Blank text clears the results and sends nothing.
                if (TextUtils.isEmpty(keyword)) {
                    clearButton.setVisibility(View.INVISIBLE);
                    currentKeyword = "";
                    showResult(new ArrayList<AskTag>(), new ArrayList<Question>());
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    search(keyword);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides the button and the results.
                keywordInput.setText("");
            }
        });
        TextView cancel = (TextView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // SearchAdapter has two view types of its own, so it is set directly and not wrapped in
        // HeaderFooterAdapter, which hands every inner row type 0.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchAdapter(this, tags, questions);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Searches with the keyword URL-encoded; the reply arrives as what 1.
     */
    private void search(String keyword) {
        currentKeyword = keyword;
        handler = new SearchHandler(this);
        try {
            String param = "keyword=" + URLEncoder.encode(keyword, "UTF-8");
            RequestManager.getInstance().get(ApiUrls.buildApiUrl("/ask/search.php", param), 1, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A literal "error" or a reply that cannot be parsed leaves the current results in place.
     */
    private void handleSearchResult(String response) {
        if (TextUtils.equals(response, "error") || TextUtils.isEmpty(currentKeyword)) {
            return;
        }
        Gson gson = new Gson();
        QuestionListRet ret;
        List<AskTag> tagList = new ArrayList<>();
        try {
            ret = gson.fromJson(response, QuestionListRet.class);
            JSONArray tagArray = new JSONObject(response).optJSONArray("tagList");
            if (tagArray != null) {
                List<AskTag> parsed = gson.fromJson(tagArray.toString(), new TypeToken<List<AskTag>>() {
                }.getType());
                tagList.addAll(parsed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        showResult(tagList, ret.getQuestionList());
    }

    private void showResult(List<AskTag> tagList, List<Question> questionList) {
        tags.clear();
        tags.addAll(tagList);
        questions.clear();
        questions.addAll(questionList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the activity weakly, so replies for a finished screen are dropped.
     */
    private static class SearchHandler extends Handler {
        private final WeakReference<QuestionSearchActivity> activityRef;

        public SearchHandler(QuestionSearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            QuestionSearchActivity activity = activityRef.get();
            if (activity == null || activity.handler != this) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activity.handleSearchResult((String) msg.obj);
                    break;
            }
        }
    }
}
