/*
 * Runs a job search screen that shows one of three panels at a time: hot terms with search
 * history, live suggestions while typing, or search results. Typing non-empty text requests
 * suggestions, but only while the field has focus. Tapping search, a hot term or a history row
 * saves the keyword into a comma-joined preference string, rebuilds the history rows and requests
 * results. All requests are queued with what codes 0, 1 and 2, and MyHandler routes each reply to
 * initSuggestComplete, suggestComplete or searchComplete. Those methods refill in place the lists
 * that the two adapters were built on.
 */
package com.vallelin.work.activity.job;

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
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MultipleTextViewGroup;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobListRet;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobSearchActivity extends BaseActivity {

    private EditText mEtKeyword;
    private IconTextView mItvDelete;
    private RelativeLayout suggestLayout;
    private RelativeLayout resultLayout;
    private JobSearchAdapter mAdapter;
    private JobAdapter mResultAdapter;
    private ScrollView searchLayout;
    private LinearLayout recordLayout;
    private LinearLayout searchRecordLayout;
    private MultipleTextViewGroup hotLayout;

    /**
     * Hot terms in display order; click positions from hotLayout index straight into this list.
     */
    private ArrayList<String> mHotList = new ArrayList<String>();
    /**
     * Backs mAdapter, so it is cleared and refilled in place rather than replaced, keeping the
     * adapter's reference valid.
     */
    private List<Job> mJobList = new ArrayList<Job>();
    /**
     * Backs mResultAdapter and follows the same in-place rule as mJobList.
     */
    private List<Job> mResultJobList = new ArrayList<Job>();

    /**
     * Created at construction, so it exists before onCreate queues the first request with it.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_search);
        // initView must run first, because initRecord writes into searchRecordLayout and the reply
        // handlers use the adapters and layouts looked up there.
        initView();
        initSuggest();
        initRecord();
    }

    private void initView() {
        //----------- 顶部输入框布局 ----------
        mEtKeyword = (EditText) findViewById(R.id.search_keyword);
        mItvDelete = (IconTextView) findViewById(R.id.delete);
        mEtKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // TextUtils.isEmpty already means length zero, so only truly empty text takes this
                // branch. Whitespace-only text such as "  " goes to the else branch and asks for
                // suggestions with the trimmed empty keyword.
                if (TextUtils.isEmpty(s) && s.toString().trim().length() == 0) {
                    mItvDelete.setVisibility(View.INVISIBLE);
                    // searchLayout is looked up further down in initView, which finishes before
                    // any edit can reach this watcher.
                    searchLayout.setVisibility(View.VISIBLE);
                    clearSuggest();
                    clearSearch();
                } else {
                    mItvDelete.setVisibility(View.VISIBLE);
                    suggest(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mItvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires the watcher above, which hides the delete icon, shows
                // the hot/history panel and clears both lists.
                mEtKeyword.setText("");
            }
        });
        TextView search = (TextView) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the untrimmed text, so a whitespace-only keyword passes here and is
                // searched and saved as typed.
                if (TextUtils.isEmpty(mEtKeyword.getText().toString())) {
                    Toast.makeText(JobSearchActivity.this, "请输入要搜索的内容", Toast.LENGTH_SHORT).show();
                } else {
                    String keyword = mEtKeyword.getText().toString();
                    search(keyword);
                }
            }
        });

        //----------- 实时搜索建议布局 ----------
        suggestLayout = (RelativeLayout) findViewById(R.id.layout_suggest);
        MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        mAdapter = new JobSearchAdapter(this, mJobList);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        myRecyclerView.setAdapter(mAdapter);

        //----------- 搜索结果布局 ----------
        resultLayout = (RelativeLayout) findViewById(R.id.layout_result);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.job_list);
        mResultAdapter = new JobAdapter(this, mResultJobList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mResultAdapter);

        //----------- 热搜及搜索记录布局 ----------
        searchLayout = (ScrollView) findViewById(R.id.layout_search);
        hotLayout = (MultipleTextViewGroup) findViewById(R.id.hot_search);
        recordLayout = (LinearLayout) findViewById(R.id.record_layout);
        searchRecordLayout = (LinearLayout) findViewById(R.id.activity_search_record);
        TextView tvClear = (TextView) findViewById(R.id.activity_search_clear);
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing an empty string makes getSearchRecord return an empty list on the next
                // read, so the history stays hidden.
                SharePreferenceUtil.getInstance(JobSearchActivity.this, "search").setSearchRecord("");
                searchRecordLayout.removeAllViews();
                recordLayout.setVisibility(View.GONE);
            }
        });
    }

    private void initSuggest() {
        // Tagged with code 0, so MyHandler passes the reply to initSuggestComplete; no query
        // arguments are sent.
        ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.SEARCH_JOB_SUGGEST, ""), 0, mHandler);
    }

    /**
     * Terms are appended to mHotList only when "ret" is 1, but the hot panel is styled and filled
     * in every case that parses. Any exception, such as invalid JSON or a missing key, is printed
     * and stops before hotLayout is configured.
     */
    private void initSuggestComplete(String jsonData) {
        try {
            // 解析数据
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.getInt("ret") == 1) {
                JSONArray jsonArray = jsonObject.getJSONArray("suggestList");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    mHotList.add(jsonArray.getString(i));
                }
            }

            hotLayout.removeAllViews();
            int sh = DisplayUtil.dip2px(this, 10.0f);
            int sv = DisplayUtil.dip2px(this, 7.0f);
            hotLayout.setTextColor(ContextCompat.getColor(this, R.color.gray_333));
            hotLayout.setTextSize(14.0f);
            hotLayout.setTextBackground(R.drawable.border_gray_layer_bgwhite);
            hotLayout.setTextPadding(sh, sv, sh, sv);
            hotLayout.setTextMargin(sv, sh);
            // position is the index of the tapped text in the list passed to setTextViews below,
            // which is mHotList itself.
            hotLayout.setOnMultipleTVItemClickListener(new MultipleTextViewGroup.OnMultipleTVItemClickListener() {
                @Override
                public void onMultipleTVItemClick(View view, int position) {
                    setText(mHotList.get(position));
                    search(mHotList.get(position));
                }
            });
            hotLayout.setTextViews(mHotList, new ArrayList<Integer>(), new ArrayList<Integer>());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化输入记录
     */
    private void initRecord() {
        // 初始化本地记录
        List<String> mRecordList = getSearchRecord();

        // Rows are rebuilt from scratch on each call, so calling this again after save shows the
        // new order with no duplicates on screen.
        searchRecordLayout.removeAllViews();
        for (int i = 0; i < mRecordList.size(); ++i) {
            // Captured per row so each click listener searches its own keyword.
            final String record = mRecordList.get(i);
            View view = LayoutInflater.from(this).inflate(R.layout.item_search_record, null);
            TextView tv = (TextView) view.findViewById(R.id.record);
            tv.setText(record);
            if (i == mRecordList.size() - 1) {
                view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setText(record);
                    search(record);
                }
            });
            searchRecordLayout.addView(view);
        }

        // Hides the whole history section, including its header and clear button, when nothing is
        // stored.
        if (mRecordList.size() > 0) {
            recordLayout.setVisibility(View.VISIBLE);
        } else {
            recordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 获取所有搜索历史（用于初始化和显示，不进行处理）
     */
    private List<String> getSearchRecord() {
        // Splits on commas, so a stored "java,android" yields ["java", "android"]. A keyword that
        // itself contains a comma comes back as several entries. A null or empty stored value
        // gives an empty list.
        SharePreferenceUtil util = SharePreferenceUtil.getInstance(this, "search");
        // 获取所有关键字
        String searchRecord = util.getSearchRecord();
        List<String> searchRecordList = new ArrayList<String>();
        if (!TextUtils.isEmpty(searchRecord)) {
            String[] record = searchRecord.split(",");
            searchRecordList.addAll(Arrays.asList(record));
        }
        return searchRecordList;
    }

    /**
     * 存储搜索历史
     */
    private void save(String keyword) {
        // Moves an existing keyword to the front instead of duplicating it. For example, stored
        // "a,b,c" with keyword "b" becomes [a,c], then [b,a,c], then "b,a,c". The list has no size
        // limit.
        SharePreferenceUtil util = SharePreferenceUtil.getInstance(this, "search");
        // 获取所有关键字
        String searchRecord = util.getSearchRecord();
        List<String> searchRecordList = new ArrayList<String>();
        if (!TextUtils.isEmpty(searchRecord)) {
            String[] record = searchRecord.split(",");
            searchRecordList.addAll(Arrays.asList(record));
        }
        // 去掉重复项
        if (searchRecordList.contains(keyword)) {
            searchRecordList.remove(keyword);
        }
        // 添加记录
        searchRecordList.add(0, keyword);
        // The separator is added only once records is non-empty, so no leading comma is written;
        // [b,a,c] joins to "b,a,c".
        String records = "";
        for (int i = 0; i < searchRecordList.size(); ++i) {
            if (!TextUtils.isEmpty(records)) {
                records += ",";
            }
            records += searchRecordList.get(i);
        }
        util.setSearchRecord(records);
    }

    private void setText(String text) {
        // Clearing focus first makes the TextWatcher's call to suggest() return early on hasFocus,
        // so a programmatic fill does not switch to the suggestion panel.
        mEtKeyword.clearFocus();
        mEtKeyword.setText(text);
        // Puts the cursor after the last character.
        mEtKeyword.setSelection(text.length());
    }

    /**
     * The focus check limits suggestions to user typing; text set through setText is skipped.
     */
    private void suggest(String keyword) {
        if (mEtKeyword.hasFocus()) {
            try {
                // URL-encodes the keyword as UTF-8, so for example a space becomes "+" and
                // non-ASCII characters become percent escapes.
                String arg = "keyword=" + URLEncoder.encode(keyword, "UTF-8");
                // Tagged with code 1, so the reply goes to suggestComplete.
                ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.JOB_SUGGEST, arg), 1, mHandler);

                resultLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                suggestLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void suggestComplete(String jsonData) {
        // 解析推荐列表
        if (!jsonData.equals("error")) {
            Gson gson = new Gson();
            JobListRet jobListRet;
            try {
                jobListRet = gson.fromJson(jsonData, JobListRet.class);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (jobListRet == null) {
                return;
            }

            mJobList.clear();
            // A reply without a job list still clears the old suggestions, leaving the list empty.
            if (jobListRet.getJobList() != null) {
                mJobList.addAll(jobListRet.getJobList());
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Also hides the suggestion panel; the caller decides which panel shows next.
     */
    private void clearSuggest() {
        mJobList.clear();
        mAdapter.notifyDataSetChanged();
        suggestLayout.setVisibility(View.GONE);
    }

    /**
     * Saves first, then rebuilds the history, so the keyword appears at the top of the history
     * before the request is sent.
     */
    private void search(String keyword) {
        try {
            // 存储历史
            save(keyword);
            // 重新初始化历史
            initRecord();

            String arg = "keyword=" + URLEncoder.encode(keyword, "UTF-8");
            // Tagged with code 2, so the reply goes to searchComplete.
            ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.JOB_SEARCH, arg), 2, mHandler);

            suggestLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity reachable.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<JobSearchActivity> mActivity;

        public MyHandler(JobSearchActivity activity) {
            mActivity = new WeakReference<JobSearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the activity has been collected are dropped; what codes
            // other than 0 to 2 are ignored.
            if (mActivity.get() != null) {
                switch (msg.what) {
                    case 0:
                        // msg.obj is cast to String, so each reply is expected to carry the
                        // response body as text.
                        mActivity.get().initSuggestComplete((String) msg.obj);
                        break;
                    case 1:
                        mActivity.get().suggestComplete((String) msg.obj);
                        break;
                    case 2:
                        mActivity.get().searchComplete((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Works like suggestComplete but fills the result list. An "error" reply or an unparseable
     * body leaves the previous results in place.
     */
    private void searchComplete(String jsonData) {
        // 解析搜索结果
        if (!jsonData.equals("error")) {
            Gson gson = new Gson();
            JobListRet jobListRet;
            try {
                jobListRet = gson.fromJson(jsonData, JobListRet.class);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (jobListRet == null) {
                return;
            }

            mResultJobList.clear();
            if (jobListRet.getJobList() != null) {
                mResultJobList.addAll(jobListRet.getJobList());
            }
            mResultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the results and hides their panel. The watcher calls it together with clearSuggest
     * when the field becomes empty.
     */
    private void clearSearch() {
        mResultJobList.clear();
        mResultAdapter.notifyDataSetChanged();
        resultLayout.setVisibility(View.GONE);
    }
}
