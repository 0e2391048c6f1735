/*
 * Shows a paged, searchable list of companies loaded from "/company/list.php" through
 * BaseListActivity. BaseListActivity is given the swipe layout, the recycler, the URL, the page
 * size and the query string, and it calls back onDataReceived for a fresh load and
 * onMoreDataReceived for a further page. Typing in the keyword box rebuilds the query and reloads.
 * When the starting intent carries a "companyid", one extra header row lets the user broadcast
 * COMPANY_CANCEL, so every row notification is shifted by one. A COMPANY_SELECT local broadcast
 * closes the screen.
 */
package com.vallelin.work.activity.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyListRet;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CompanyActivity extends BaseListActivity {
    private EditText keywordInput;
    private IconTextView clearButton;
    private HeaderFooterAdapter adapter;
    /**
     * Backing list shared with CompanyAdapter. onDataReceived edits it in place and then notifies
     * the wrapper adapter, so the field is never given a new list.
     */
    private List<Company> companies = new ArrayList<>();
    /**
     * Non-empty only when the caller passed "companyid". Both the cancel header row and the row
     * position offset of 0 or 1 depend on it.
     */
    private String companyId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_company);
        initViews();
        // The first reload runs after initViews has set the URL, the page size and any header, and
        // before any keyword query has been set.
        reload();
        IntentFilter filter = new IntentFilter();
        filter.addAction("COMPANY_SELECT");
        // The receiver is registered after the first reload and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(CompanyActivity.this).registerReceiver(selectReceiver,filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectReceiver);
    }

    private void initViews() {
         keywordInput = (EditText) findViewById(R.id.keyword);
         clearButton = (IconTextView) findViewById(R.id.delete);
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // TextUtils.isEmpty decides on its own here. A text of only spaces is not empty,
                // so it takes the else branch, which shows the clear button and searches with the
                // trimmed keyword "".
                if(TextUtils.isEmpty(s) && s.toString().trim().length() == 0){
                    clearButton.setVisibility(View.INVISIBLE);
                    // An empty keyword still triggers a reload, with the query "keyword=".
                    search("");
                }else{
                    clearButton.setVisibility(View.VISIBLE);
                    search(s.toString().trim());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides this button and reloads with
                // an empty keyword.
                keywordInput.setText("");
            }
        });
        TextView cancel = (TextView)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        MySwipeRefreshLayout swipeRefreshLayout =
                (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.company_empty));
        MyRecyclerView companyRecycler = (MyRecyclerView) findViewById(R.id.recycler_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        companyRecycler.setLayoutManager(linearLayoutManager);
        CompanyAdapter adapter_com = new CompanyAdapter(this, companies);
        adapter = new HeaderFooterAdapter(this, adapter_com);
        companyRecycler.setAdapter(adapter);

        // The view pair, the URL and the page size are all handed to the base class here, before
        // onCreate calls reload.
        super.bindViews(swipeRefreshLayout, companyRecycler);
        String url = "/company/list.php";
        super.setUrl(url);
        super.setPageSize(20);
        companyId=getIntent().getStringExtra("companyid");
        if(!TextUtils.isEmpty(companyId)){
            addCancelHeader();
        }
    }

    private void search(String keyword) {
        // The keyword is URL-encoded so that spaces and symbols fit in the query string; for
        // example, "a b" becomes "keyword=a+b".
        String query="keyword="+ URLEncoder.encode(keyword);
        super.setParams(query);
        reload();
    }

    private void addCancelHeader() {
        // The header reuses the company row layout, with its name and flag views filled with the
        // cancel text and the cancel icon.
        View view=getLayoutInflater().inflate(R.layout.item_video_company, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(getString(R.string.cancel_match_company));
        IconTextView iconTextView=(IconTextView)view.findViewById(R.id.flag);
        iconTextView.setText(getString(R.string.ico_cancel));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewItem) {
                Intent intent = new Intent();
                // COMPANY_CANCEL goes to this app's local receivers before the screen closes.
                intent.setAction("COMPANY_CANCEL");
                LocalBroadcastManager.getInstance(CompanyActivity.this).sendBroadcast(intent);
                CompanyActivity.this.finish();
            }
        });
        adapter.addHeaderView(view);
    }

    @Override
    public void onDataReceived(String response) {
        Gson gson = new Gson();
        CompanyListRet companyListRet;
        try {
            companyListRet = gson.fromJson(response, CompanyListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The new first page is merged into the shown list slot by slot instead of replacing it. A
        // company equal to the one at the same index is left alone, a different one is swapped in
        // and its row notified as changed, and any beyond the old size are appended.
        List<Company> newCompanies = companyListRet.getCompanyList();
        // adapter positions are shifted by one when the cancel header is shown
        int headerCount=TextUtils.isEmpty(companyId)?0:1;
        for (int i = 0; i < newCompanies.size(); i++) {
            Company company = newCompanies.get(i);
            if (i < companies.size()) {
                Company oldCompany = companies.get(i);
                if (!company.equals(oldCompany)) {
                    companies.set(i, company);
                    adapter.notifyItemChanged(i+headerCount);
                }
            } else {
                companies.add(i, company);
                adapter.notifyItemInserted(i+headerCount);
            }
        }
        if (companies.size() > newCompanies.size()) {
            // Surplus rows are removed from the end backwards, so the lower indices stay valid.
            // For example, with 5 old and 3 new items and the header shown, indices 4 and then 3
            // are removed, notified at adapter positions 5 and then 4.
            for (int i = companies.size() - 1; i >= newCompanies.size(); i--) {
                companies.remove(i);
                adapter.notifyItemRemoved(i+headerCount);
            }
        }
        // The base class handling runs only after the list and the adapter agree. A parse failure
        // returns before reaching it.
        super.onDataReceived(response);
    }

    @Override
    public void onMoreDataReceived(String response) {
        Gson gson = new Gson();
        CompanyListRet companyListRet;
        try {
            companyListRet = gson.fromJson(response, CompanyListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (companyListRet == null) {
            return;
        }
        // New rows go after the existing ones plus the header; for example, 20 companies with the
        // header shown start the insert at adapter position 21.
        int startPosition = companies.size()+(TextUtils.isEmpty(companyId)?0:1);
        int addCount = companyListRet.getCompanyList().size();
        // Unlike onDataReceived, this appends without comparing, and the base onMoreDataReceived
        // is not called.
        companies.addAll(companyListRet.getCompanyList());
        adapter.notifyItemRangeInserted(startPosition, addCount);
    }

    private BroadcastReceiver selectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, and COMPANY_SELECT is the only action with a
            // case.
            if (intent == null || intent.getAction() == null)
                return;
            switch (intent.getAction()) {
                case "COMPANY_SELECT":
                    CompanyActivity.this.finish();
                    break;
            }

        }
    };
}
