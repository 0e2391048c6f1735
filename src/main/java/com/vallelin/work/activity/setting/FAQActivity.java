/*
 * Lists FAQ entries in a recycler view with refresh and paging driven by BaseListActivity, plus a
 * button that opens the feedback screen. onCreate binds the views, sets the endpoint and a page
 * size of 20, then calls reload. A full result is merged into faqList by position so only changed
 * rows are redrawn, and a further page is appended at the end.
 */
package com.vallelin.work.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.FAQ;
import com.vallelin.work.model.FAQListRet;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends BaseListActivity {

    /**
     * Backing list shared with FaqAdapter; each change made here is followed by the matching
     * notify call on the wrapping adapter.
     */
    private List<FAQ> faqList = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        TextView newFaq = findViewById(R.id.new_faq);
        newFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FAQActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        MySwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh);
        MyRecyclerView myRecyclerView = findViewById(R.id.recycler_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        FaqAdapter faqAdapter = new FaqAdapter(this, faqList);
        adapter = new HeaderFooterAdapter(this, faqAdapter);
        myRecyclerView.setAdapter(adapter);

        // Views are bound before the endpoint and page size are set and reload runs.
        super.bindViews(swipeRefreshLayout, myRecyclerView);

        super.setUrl("/setting/faq.php");
        super.setPageSize(20);
        reload();
    }

    @Override
    public void onDataReceived(String strResult) {
        FAQListRet ret = new Gson().fromJson(strResult, FAQListRet.class);
        List<FAQ> list = ret.getFaqList();

        // Update changed items in place and append new ones
        for (int i = 0; i < list.size(); i++) {
            FAQ faq = list.get(i);
            // Compares with FAQ.equals, so an unchanged entry keeps its row and is not redrawn.
            if (i < faqList.size()) {
                FAQ old = faqList.get(i);
                if (!old.equals(faq)) {
                    faqList.set(i, faq);
                    adapter.notifyItemChanged(i);
                }
            } else {
                faqList.add(i, faq);
                adapter.notifyItemInserted(i);
            }
        }

        // Read after the loop, so it is the larger of the old and new sizes: 5 old and 3 new items
        // give oldCount 5 and newCount 3.
        int oldCount = faqList.size();
        int newCount = list.size();

        // Drop items beyond the new list's end
        if (oldCount > newCount) {
            // Removes from the end so the lower indices stay valid; with 5 old and 3 new items it
            // drops index 4, then index 3.
            for (int i = oldCount - 1; i >= newCount; i--) {
                faqList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String strResult) {
        FAQListRet ret = new Gson().fromJson(strResult, FAQListRet.class);
        // Captured before addAll so the notified range starts at the first appended item.
        int start = faqList.size();
        int count = ret.getFaqList().size();
        faqList.addAll(ret.getFaqList());
        adapter.notifyItemRangeInserted(start, count);
    }
}
