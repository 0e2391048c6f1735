/*
 * Runs a live company-name search: each edit of the keyword field sends a suggest request, and
 * each result replaces the shown company list. Both searchCompany and clearResults swap in a new
 * SearchHandler, and a handler ignores any result unless it is still the activity's current one.
 * This way a late answer to an older keystroke cannot overwrite newer results or a cleared list.
 */
package com.vallelin.work.activity.remark;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyListRet;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CompanySearchActivity extends BaseActivity {

    private CompanyListAdapter resultAdapter;
    private List<Company> companies = new ArrayList<>();
    private EditText keywordEdit;
    private IconTextView deleteButton;

    /**
     * The identity of this handler marks the latest request. Replacing it turns away every result
     * still in flight.
     */
    private SearchHandler searchHandler = new SearchHandler(this);

    private static class SearchHandler extends Handler {

        private final WeakReference<CompanySearchActivity> activityRef;

        public SearchHandler(CompanySearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops results for requests made through a handler that has since been replaced.
            if (activityRef.get() == null || activityRef.get().searchHandler != this) {
                return;
            }
            switch (msg.what) {
                case 1: // suggestion result
                    String response = (String) msg.obj;
                    activityRef.get().handleSearchResult(response);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_search);
        initViews();
    }

    private void initViews() {
        keywordEdit = (EditText) findViewById(R.id.search_keyword);
        deleteButton = (IconTextView) findViewById(R.id.delete);
        keywordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an empty field clears the list. Text of only spaces is not empty, so it
                // still searches with an empty trimmed keyword, for example "  " sends "keyword=".
                if (TextUtils.isEmpty(s) && s.toString().trim().length() == 0) {
                    deleteButton.setVisibility(View.INVISIBLE);
                    clearResults();
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    searchCompany(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field triggers onTextChanged, which hides this button and clears
                // the list.
                keywordEdit.setText("");
            }
        });

        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        resultAdapter = new CompanyListAdapter(this, companies);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(resultAdapter);
    }

    private void searchCompany(String keyword) {
        // The handler is replaced before the focus check, so even when no request is sent, older
        // pending results are dropped.
        searchHandler = new SearchHandler(this);
        // Text that changes while the field is unfocused sends no request.
        if (!keywordEdit.hasFocus()) {
            return;
        }
        try {
            // The keyword is URL-encoded as UTF-8. Each keystroke sends its own request, and
            // only the response to the latest request fills the list.
            String params = "keyword=" + URLEncoder.encode(keyword, "UTF-8");
            RequestManager.getInstance().get(ApiUrls.buildApiUrl("/company/suggest.php", params), 1, searchHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleSearchResult(String response){
        // An "error" response, a parse failure or a null result leaves the current list as it is.
        // A result with a null company list empties it.
        if (!TextUtils.equals(response, "error")) {
            CompanyListRet companyListRet;
            try {
                companyListRet = new Gson().fromJson(response, CompanyListRet.class);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (companyListRet == null) {
                return;
            }
            companies.clear();
            if (companyListRet.getCompanyList() != null) {
                companies.addAll(companyListRet.getCompanyList());
            }
            resultAdapter.notifyDataSetChanged();
        }
    }

    private void clearResults() {
        // Replacing the handler stops a pending search from refilling the list after it is
        // cleared.
        searchHandler = new SearchHandler(this);
        companies.clear();
        resultAdapter.notifyDataSetChanged();
    }
}
