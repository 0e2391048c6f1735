/*
 * Shows a searchable list of forms loaded from "/job/form_sendout.php". onCreate wires the keyword
 * box, its clear button and the search button, hands the refresh layout and recycler view to
 * BaseListActivity, sets the endpoint and asks for the first load. search() turns the keyword into
 * a URL-encoded "keyword=" parameter and reloads. JSON replies are parsed with Gson in
 * onDataReceived, which reconciles the shared sources list in place, and in onMoreDataReceived,
 * which appends a further page. Both notify the wrapping adapter with list indexes as positions.
 */
package com.vallelin.work.activity.form;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.FormSource;
import com.vallelin.work.model.FormSourceListRet;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FormListActivity extends BaseListActivity {
    
    private EditText keywordInput;
    private IconTextView clearButton;
    /**
     * Wraps a FormSourceAdapter over sources. Every change made to sources here must be followed
     * by a notify call on this wrapper, or the rows drawn fall out of step with the list.
     */
    private HeaderFooterAdapter adapter;
    /**
     * This same list instance is handed to FormSourceAdapter, so list index i is shown at position
     * i (the list has no header).
     */
    private List<FormSource> sources = new ArrayList<FormSource>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_search);
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.form));
        
        keywordInput = (EditText) findViewById(R.id.keyword);
        clearButton = (IconTextView) findViewById(R.id.delete);
        keywordInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the clear button only when the text is empty; any other text, whitespace
                // alone included, keeps it visible.
                if (TextUtils.isEmpty(s) && s.toString().trim().length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the box also reruns the search with an empty keyword, so the next load
                // is sent with a bare "keyword=" parameter.
                keywordInput.setText("");
                search("");
            }
        });
        TextView search = (TextView) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The keyword is sent exactly as typed, with no trimming.
                String keyword = keywordInput.getText().toString();
                search(keyword);
            }
        });
        
        MySwipeRefreshLayout srl = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        srl.setEmptyStr(getString(R.string.form_list_empty));
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HeaderFooterAdapter(this, new FormSourceAdapter(this, sources));
        recyclerView.setAdapter(adapter);
        
        // The order is bindViews, then setUrl, then reload, so the endpoint is in place before the
        // first load is asked for.
        super.bindViews(srl, recyclerView);
        super.setUrl("/job/form_sendout.php");
        reload();
    }
    
    private void search(String keyword) {
        try {
            // URLEncoder turns spaces into '+' and escapes reserved characters, so "a b&c" becomes
            // "keyword=a+b%26c". Naming the charset can throw a checked exception; if anything
            // here throws, the stack trace is printed and no reload happens.
            String condition = "keyword=" + URLEncoder.encode(keyword, "UTF-8");
            super.setParams(condition);
            reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataReceived(String content) {
        Gson gson = new Gson();
        // The list is updated in place rather than replaced, so the adapter keeps the instance it
        // was given and only rows that differ are redrawn.
        FormSourceListRet ret = gson.fromJson(content, FormSourceListRet.class);
        List<FormSource> returnData = ret.getFormSourceList();
        
        // Positions that both lists share are compared with equals and overwritten only on a
        // difference; positions past the current end are appended. With 3 rows shown and 5
        // returned, up to three change notices go out, then inserts at 3 and 4.
        for (int i = 0; i < returnData.size(); i++) {
            FormSource source = returnData.get(i);
            if (i < sources.size()) {
                if (!sources.get(i).equals(source)) {
                    sources.set(i, source);
                    adapter.notifyItemChanged(i);
                }
            } else {
                sources.add(i, source);
                adapter.notifyItemInserted(i);
            }
        }
        
        if (sources.size() > returnData.size()) {
            // Extra rows are removed from the last index down, so each index passed to
            // notifyItemRemoved is still valid. With 5 shown and 2 returned, index 4, then 3, then
            // 2 are removed.
            for (int i = sources.size() - 1; i >= returnData.size(); i--) {
                sources.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String content) {
        Gson gson = new Gson();
        FormSourceListRet ret = gson.fromJson(content, FormSourceListRet.class);
        // Read before addAll, so 10 shown rows plus 5 new ones give start 10 and length 5.
        int start = sources.size();
        int length = ret.getFormSourceList().size();
        // Rows already shown are not compared here; the new page is appended after them as it
        // stands.
        sources.addAll(ret.getFormSourceList());
        adapter.notifyItemRangeInserted(start, length);
    }
}
