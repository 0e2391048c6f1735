/*
 * Job search screen with three panels that replace one another: a start panel with hot keywords
 * and saved history, a suggestion list that follows typing, and a full result list. Typing
 * non-blank text requests suggestions. The search button, a hot keyword or a history entry runs a
 * full search, saves the keyword to history and shows the results, and clearing the box returns to
 * the start panel. All three requests reply through SearchHandler, which routes by message code,
 * and each reply refills in place a list that an adapter shares. History is a comma-joined string
 * kept in the "search" UserPrefs.
 */
package com.vallelin.work.activity.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.job.JobAdapter;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MultipleTextViewGroup;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.StatusBarUtil;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobSearchActivity extends BaseActivity {
    private IconTextView clearButton;

    private RelativeLayout suggestLayout;
    private JobSearchAdapter suggestAdapter;
    /**
     * Filled from the hot-keyword reply; item clicks index it by position, so its order must match
     * the views built from it.
     */
    private ArrayList<String> suggestWords = new ArrayList<>();
    /**
     * The same list object the suggestion adapter reads, so it is refilled with clear and addAll
     * and never replaced.
     */
    private List<Job> suggestJobs = new ArrayList<>();

    private RelativeLayout resultLayout;
    private JobAdapter resultAdapter;
    /**
     * Shared with resultAdapter in the same way that suggestJobs is shared.
     */
    private List<Job> resultJobs = new ArrayList<>();

    private ScrollView searchLayout;
    private MultipleTextViewGroup hotSearchView;
    private LinearLayout recordLayout;
    private LinearLayout recordContainer;

    private EditText searchInput;

    private SearchHandler handler = new SearchHandler(this);

    private static class SearchHandler extends Handler {
        /**
         * Weak so that a late reply does not keep a finished activity alive; a cleared reference
         * drops the message.
         */
        private final WeakReference<JobSearchActivity> activityRef;

        public SearchHandler(JobSearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            // The codes match the requests: 0 from loadSuggestions, 1 from requestJobSuggest and 2
            // from performSearch.
            switch (msg.what) {
                case 0:
                    activityRef.get().handleSuggestionsResult((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().onSuggestJobsResponse((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().onResultJobsResponse((String) msg.obj);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_search);
        StatusBarUtil.setLightMode(this, true);
        StatusBarUtil.setTranslucent(this);
        StatusBarUtil.setFullScreen(this, true);
        initViews();
        // Hot keywords load from the network while history is drawn at once from prefs; initViews
        // must run first because both fill its views.
        loadSuggestions();
        showSearchRecords();
    }

    // Finds the views and sets up their listeners and adapters
    private void initViews() {
        searchInput = (EditText) findViewById(R.id.search_keyword);
        clearButton = (IconTextView) findViewById(R.id.delete);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Blank input, whether empty or only spaces, resets to the start panel; otherwise
                // the trimmed text, so " cook " is sent as "cook", is used to ask for suggestions.
                if (TextUtils.isEmpty(charSequence) || (charSequence.toString().trim().length() == 0)) {
                    clearButton.setVisibility(View.INVISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                    clearSuggest();
                    clearResults();
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    String key = charSequence.toString().trim();
                    requestJobSuggest(key);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which does the panel reset.
                searchInput.setText("");
            }
        });

        TextView searchButton = (TextView) findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty box is rejected; text made of spaces passes and is searched
                // untrimmed.
                if (TextUtils.isEmpty(searchInput.getText().toString())) {
                    Toast.makeText(JobSearchActivity.this, "请输入要搜索的内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                String key = searchInput.getText().toString();
                performSearch(key);
            }
        });

        suggestLayout = (RelativeLayout) findViewById(R.id.layout_suggest);
        MyRecyclerView suggestList = (MyRecyclerView) this.findViewById(R.id.recycler_list);
        suggestAdapter = new JobSearchAdapter(this, this.suggestJobs);
        suggestList.setLayoutManager(new LinearLayoutManager(this));
        suggestList.setAdapter(suggestAdapter);

        resultLayout = (RelativeLayout) findViewById(R.id.layout_result);
        MyRecyclerView jobList = (MyRecyclerView) this.findViewById(R.id.job_list);
        resultAdapter = new JobAdapter(this, this.resultJobs);
        jobList.setLayoutManager(new LinearLayoutManager(this));
        jobList.setAdapter(resultAdapter);

        searchLayout = (ScrollView) findViewById(R.id.layout_search);
        hotSearchView = (MultipleTextViewGroup) findViewById(R.id.hot_search);
        recordLayout = (LinearLayout) findViewById(R.id.record_layout);
        recordContainer = (LinearLayout) findViewById(R.id.activity_search_record);
        TextView clearRecord = (TextView) findViewById(R.id.activity_search_clear);
        clearRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored history as well as the views, so the history stays empty the
                // next time the screen opens.
                UserPrefs.getInstance(JobSearchActivity.this, "search").setRecord("");
                recordContainer.removeAllViews();
                recordLayout.setVisibility(View.GONE);
            }
        });
    }

    private void loadSuggestions() {
        String url = ApiUrls.buildApiUrl("/search/job_suggest.php", "");
        RequestManager.getInstance().get(url, 0, handler);
    }

    // Fills the hot search list from the suggestion response
    private void handleSuggestionsResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int ret = json.getInt("ret");
            // Words are added only when ret is 1, but the view is styled and rebuilt either way,
            // so it shows no words otherwise.
            if (ret == 1) {
                JSONArray suggestList = json.getJSONArray("suggestList");
                for (int i = 0; i < suggestList.length(); i++) {
                    suggestWords.add(suggestList.getString(i));
                }
            }
            hotSearchView.removeAllViews();
            // 10 dp and 7 dp are converted to pixels for the current density; the same two values
            // serve as padding and, in swapped order, as margin.
            int hPadding = DensityUtil.dp2px(this, 10.0F);
            int vPadding = DensityUtil.dp2px(this, 7.0F);
            hotSearchView.setTextColor(ContextCompat.getColor(this, R.color.gray_333));
            hotSearchView.setTextSize(14.0F);
            hotSearchView.setTextBackground(R.drawable.layer_f2_bgwhite);
            hotSearchView.setTextPadding(hPadding, vPadding, hPadding, vPadding);
            hotSearchView.setTextMargin(vPadding, hPadding);
            hotSearchView.setOnMultipleTVItemClickListener(new MultipleTextViewGroup.OnMultipleTVItemClickListener() {
                @Override
                public void onMultipleTVItemClick(View view, int position) {
                    // Fills the box before searching so that it shows the chosen word;
                    // fillSearchInput drops focus, so the resulting text change does not ask for
                    // suggestions.
                    fillSearchInput(suggestWords.get(position));
                    performSearch(suggestWords.get(position));
                }
            });
            hotSearchView.setTextViews(suggestWords, new ArrayList<Integer>(), new ArrayList<Integer>());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSearchRecords() {
        List<String> records = loadSearchHistory();
        recordContainer.removeAllViews();
        for (int i = 0; i < records.size(); i++) {
            final String record = records.get(i);
            // Inflated with no parent, so addView supplies the row's layout params.
            View v = LayoutInflater.from(this).inflate(R.layout.item_search_record, null);
            TextView recordView = (TextView) v.findViewById(R.id.record);
            recordView.setText(record);
            // Only the last row gets a white background; with three records, only the third does.
            if (i == records.size() - 1) {
                v.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fillSearchInput(record);
                    performSearch(record);
                }
            });
            recordContainer.addView(v);
        }
        // Hides the whole history section when there are no records, including after the clear
        // button empties them.
        if (records.size() > 0) {
            recordLayout.setVisibility(View.VISIBLE);
        } else {
            recordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the stored string on commas, so "a,b" gives [a, b]; a null or empty value gives an
     * empty list.
     */
    private List<String> loadSearchHistory() {
        String records = UserPrefs.getInstance(this, "search").getRecord();
        List<String> recordList = new ArrayList<>();
        if (!TextUtils.isEmpty(records)) {
            recordList.addAll(Arrays.asList(records.split(",")));
        }
        return recordList;
    }

    // Moves the keyword to the front of the saved search history
    private void saveSearchRecord(String text) {
        // Any earlier copy is removed first, so a keyword appears once: history "a,b,c" with
        // keyword b becomes "b,a,c". A keyword that holds a comma splits into separate records
        // when it is read back.
        UserPrefs pref = UserPrefs.getInstance(this, "search");
        String records = pref.getRecord();
        List<String> recordList = new ArrayList<>();
        if (!TextUtils.isEmpty(records)) {
            recordList.addAll(Arrays.asList(records.split(",")));
        }
        recordList.remove(text);
        recordList.add(0, text);
        String historyString = "";
        for (int i = 0; i < recordList.size(); i++) {
            // The comma goes only between entries, never before the first.
            if (!TextUtils.isEmpty(historyString)) {
                historyString += ",";
            }
            historyString += recordList.get(i);
        }
        pref.setRecord(historyString);
    }

    private void fillSearchInput(String word) {
        // Focus is cleared before setText, so requestJobSuggest, which needs focus, skips this
        // change.
        searchInput.clearFocus();
        searchInput.setText(word);
        // Places the cursor after the last character.
        searchInput.setSelection(word.length());
    }

    private void requestJobSuggest(String keyword) {
        // Without focus the change came from code rather than typing, so no suggestion request is
        // sent and the panels stay as they are.
        if (!searchInput.hasFocus()) {
            return;
        }
        try {
            // URL-encodes the keyword as UTF-8 so that spaces and non-ASCII text survive in the
            // query string.
            keyword = URLEncoder.encode(keyword, "UTF-8");
            String payload = "keyword=" + keyword;
            String url = ApiUrls.buildApiUrl("/job/suggest.php", payload);
            RequestManager.getInstance().get(url, 1, handler);
            // Shows only the suggestion panel at once, while the reply arrives later through code
            // 1.
            resultLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            suggestLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onSuggestJobsResponse(String result) {
        // A reply of "error" is skipped and the list keeps its old entries; a reply Gson cannot
        // parse, or an empty one that yields null, is skipped the same way.
        if (TextUtils.equals("error", result)) {
            return;
        }
        Gson gson = new Gson();
        JobListRet ret;
        try {
            ret = gson.fromJson(result, JobListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (ret == null) {
            return;
        }
        // A reply with no job list still clears the suggestions.
        suggestJobs.clear();
        if (ret.getJobList() != null) {
            suggestJobs.addAll(ret.getJobList());
        }
        suggestAdapter.notifyDataSetChanged();
    }

    private void clearSuggest() {
        suggestJobs.clear();
        suggestAdapter.notifyDataSetChanged();
        suggestLayout.setVisibility(View.GONE);
    }

    private void performSearch(String keyword) {
        try {
            // History is saved and redrawn before the request, so the keyword is already listed
            // when the start panel next shows.
            saveSearchRecord(keyword);
            showSearchRecords();
            keyword = URLEncoder.encode(keyword, "UTF-8");
            String payload = "keyword=" + keyword;
            String url = ApiUrls.buildApiUrl("/job/search.php", payload);
            RequestManager.getInstance().get(url, 2, handler);
            suggestLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            // Switches to the results panel at once; earlier results stay visible until the code 2
            // reply replaces them.
            resultLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onResultJobsResponse(String result) {
        // Follows the same skip rules as onSuggestJobsResponse.
        if (result.equals("error")) {
            return;
        }
        Gson gson = new Gson();
        JobListRet ret;
        try {
            ret = gson.fromJson(result, JobListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (ret == null) {
            return;
        }
        // Refilled in place because resultAdapter holds this same list.
        resultJobs.clear();
        if (ret.getJobList() != null) {
            resultJobs.addAll(ret.getJobList());
        }
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * Runs together with clearSuggest when the box goes blank, so an emptied search leaves neither
     * list behind.
     */
    private void clearResults() {
        resultJobs.clear();
        resultAdapter.notifyDataSetChanged();
        resultLayout.setVisibility(View.GONE);
    }
}
