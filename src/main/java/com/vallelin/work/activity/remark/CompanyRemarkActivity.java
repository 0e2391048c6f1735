/*
 * Shows a company's remarks in a refreshable, paged list and keeps one in-memory list of them in
 * step with server responses and local broadcasts. onCreate gets the company id from either a
 * serialized Company extra or a plain id string, wraps a CompanyRemarkAdapter in a
 * HeaderFooterAdapter, and gives the list URL and query to the base list activity before calling
 * reload. The overrides onDataReceived and onMoreDataReceived merge a fresh page or append a
 * further page into the shared remarks list that the adapter reads. A local broadcast receiver
 * adjusts comment and like counts in that same list, and onDestroy unregisters it and releases the
 * share popup.
 */
package com.vallelin.work.activity.remark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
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
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.CompanyRemarkListRet;
import com.vallelin.work.util.EmojiHelper;

import java.util.ArrayList;
import java.util.List;

public class CompanyRemarkActivity extends BaseListActivity {
    /**
     * Stays null until the first response when the activity is opened with only a "companyid"
     * extra, and both click handlers do nothing while it is null.
     */
    private Company company;
    private HeaderFooterAdapter adapter;
    private SharePopup shareDialog;
    private String companyId;
    /**
     * This single instance is handed to CompanyRemarkAdapter, so it must be changed in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<CompanyRemark> remarks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_comment);

        // A full Company extra takes priority over a bare "companyid" string.
        if (getIntent().hasExtra("company")) {
            company = (Company) getIntent()
                    .getSerializableExtra("company");
            companyId = company.getCompanyid();
        } else {
            companyId = getIntent().getStringExtra("companyid");
        }

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.job_remark));
        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.company_remark_empty));
        MyRecyclerView list = (MyRecyclerView) findViewById(R.id.recycler_list);
        list.setLayoutManager(new LinearLayoutManager(this));

        CompanyRemarkAdapter remarkAdapter = new CompanyRemarkAdapter(this, remarks);
        // The company may still be null here; onDataReceived sets it on the inner adapter once the
        // response supplies it.
        remarkAdapter.setCompany(company);
        adapter = new HeaderFooterAdapter(this, remarkAdapter);
        list.setAdapter(adapter);
        // The views, URL and params must all be set before reload so the first request is built
        // from them; for example, an id of 42 gives the query "companyid=42".
        super.bindViews(swipeRefreshLayout, list);
        super.setUrl("/remark/list.php");
        String query = "companyid=" + companyId;
        super.setParams(query);
        reload();
        ((TextView) findViewById(R.id.comment)).setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                if (company == null) {
                    return;
                }
                Intent intent = new Intent(CompanyRemarkActivity.this, AddRemarkActivity.class);
                // Adding a remark needs the whole Company object, so taps made before the first
                // load are ignored.
                intent.putExtra("companyInfo", company);
                startActivity(intent);
            }
        });
        ((IconTextView) findViewById(R.id.tv_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (company == null) {
                    return;
                }
                String url = ApiUrls.webHost() + "/job/remark.php?companyid=" + companyId;
                // The company's own icon URL is used only when getIcon() is positive and iconflag
                // is 0; otherwise the app logo on the static host is shared.
                String logoUrl = company.getIcon() > 0 && company.getIconflag() == 0 ?
                        company.getIconurl() : ApiUrls.staticHost() + "/imgm/app_logo.png";
                String remarkTitle = company.getShortname() + "-" + CompanyRemarkActivity.this.getString(R.string.job_remark);

                String summary;
                // The share summary is the first remark's text with emoji decoded, or a prompt
                // built from two string resources when no remarks are loaded.
                if (remarks.size() > 0) {
                    summary = EmojiHelper.decodeEmoji(remarks.get(0).getContent());
                } else {
                    summary = getString(R.string.no_remark) + getString(R.string.input_remark);
                }
                // The popup is built once and reused, so later taps share the url, title and
                // summary captured on the first tap.
                if (shareDialog == null) {
                    shareDialog = new SharePopup(CompanyRemarkActivity.this, findViewById(R.id.tv_share), url, remarkTitle, summary, logoUrl);
                }
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(CompanyRemarkActivity.this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("COMPANY_REMARK");
        filter.addAction("COMMENT");
        filter.addAction("LIKE");
        filter.addAction("COMMENT_DELETE");
        localBroadcastManager.registerReceiver(remarkReceiver, filter);
    }


    /**
     * COMPANY_REMARK triggers a refresh; the other three actions apply only when "otype" is "7",
     * and they change the count of every remark whose id equals "oid". The loop does not stop at
     * the first match, so duplicate ids are each updated.
     */
    private BroadcastReceiver remarkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String id = intent.getStringExtra("oid");
            String actionType = intent.getStringExtra("otype");
            switch (intent.getAction()) {
                case "COMPANY_REMARK":
                    refresh();
                    break;
                case "COMMENT":
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(actionType)
                            && actionType.equals("7")) {
                        for (int i = 0; i < remarks.size(); i++) {
                            CompanyRemark remark = remarks.get(i);
                            if (remark.getRemarkid().equals(id)) {
                                remark.setCommentnum(remark.getCommentnum() + 1);
                                // The list index is passed directly as the adapter position.
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                case "COMMENT_DELETE":
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(actionType)
                            && actionType.equals("7")) {
                        for (int i = 0; i < remarks.size(); i++) {
                            CompanyRemark remark = remarks.get(i);
                            if (remark.getRemarkid().equals(id)) {
                                remark.setCommentnum(remark.getCommentnum() - 1);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                case "LIKE":
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(actionType)
                            && actionType.equals("7")) {
                        for (int i = 0; i < remarks.size(); i++) {
                            CompanyRemark remark = remarks.get(i);
                            if (remark.getRemarkid().equals(id)) {
                                remark.setLikenum(remark.getLikenum() + 1);
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate; without it the receiver would keep getting
        // broadcasts after the activity is destroyed.
        LocalBroadcastManager.getInstance(CompanyRemarkActivity.this).unregisterReceiver(remarkReceiver);
        if (shareDialog != null) {
            shareDialog.dismiss();
            // Bitmaps are recycled after dismissing, and the field is cleared so no later call
            // reuses the popup.
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
    }

    @Override
    public void onDataReceived(String data) {
        // The fresh list is merged by position: an item at an index the old list already has is
        // replaced only when it is not equal to the old one, extra items are appended, and
        // leftover old items are removed from the end. Rows that did not change get no
        // notification.
        CompanyRemarkListRet listRet = new Gson().fromJson(data, CompanyRemarkListRet.class);
        // This fills in the company when the activity was opened with only an id.
        if (company == null) {
            company = listRet.getCompanyInfo();
            ((CompanyRemarkAdapter) adapter.getInnerAdapter()).setCompany(company);
        }
        List<CompanyRemark> newList = listRet.getRemarkList();
        for (int i = 0; i < newList.size(); i++) {
            CompanyRemark newRemark = newList.get(i);
            if (i < remarks.size()) {
                CompanyRemark old = remarks.get(i);
                if (!old.equals(newRemark)) {
                    remarks.set(i, newRemark);
                    adapter.notifyItemChanged(i);
                }
            } else {
                remarks.add(i, newRemark);
                adapter.notifyItemInserted(i);
            }
        }

        // drop trailing items that are no longer in the fresh list
        int oldSize = remarks.size();
        int newSize = newList.size();
        // After the loop the list holds at least newSize items, so it is larger only when the
        // previous list was longer. For example, 5 old and 3 new removes index 4 and then index 3,
        // going from the back so each index is still valid.
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                remarks.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }


    @Override
    public void onMoreDataReceived(String data) {
        // Further pages are appended as they arrive with one range notification; for example, 20
        // existing and 10 new gives notifyItemRangeInserted(20, 10), and an empty page gives a
        // range of 0.
        CompanyRemarkListRet listRet = new Gson()
                .fromJson(data, CompanyRemarkListRet.class);
        List<CompanyRemark> newList = listRet.getRemarkList();
        int prev = remarks.size();
        int inc = newList.size();
        for (int i = 0; i < inc; i++) {
            remarks.add(newList.get(i));
        }
        adapter.notifyItemRangeInserted(prev, inc);
    }

}
