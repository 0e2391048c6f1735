/*
 * Lists the user's bank cards, loaded by BaseListActivity from /user/bank_list.php, and lets the
 * user add or pick one. The "type", "id" and "select" extras decide how the list behaves. The add
 * button opens BankAddActivity, and "select" changes the title and goes to BankCardAdapter. A
 * local receiver reloads the list on "BANK_ADD", which BankAddActivity sends. On "BANK_DEL" it
 * removes the matching card in place. bankList is shared with BankCardAdapter, so every change is
 * followed by a notify call on the wrapping HeaderFooterAdapter.
 */
package com.vallelin.work.activity.my;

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
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Bank;
import com.vallelin.work.model.BankListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的银行卡
 */
public class MyBankActivity extends BaseListActivity {

    private HeaderFooterAdapter adapter;
    private List<Bank> bankList = new ArrayList<>();
    /**
     * Both come from intent extras and may be null; they are used only when present.
     */
    private String type, targetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);

        type = getIntent().getStringExtra("type");
        targetId = getIntent().getStringExtra("id");

        TextView addTextView = (TextView)findViewById(R.id.add);

        addTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyBankActivity.this, BankAddActivity.class);
                // TextUtils.equals handles a null type. The order id is forwarded only for
                // "order_advpay" with a non-empty target id.
                if (TextUtils.equals(type, "order_advpay") && !TextUtils.isEmpty(targetId)) {
                    intent.putExtra("ordid", targetId);
                }
                startActivity(intent);
            }
        });

        // Defaults to false when the extra is missing, leaving the title from the layout.
        boolean select = getIntent().getBooleanExtra("select", false);
        if (select) {
            ((TextView)findViewById(R.id.title)).setText(getString(R.string.select_bank_card));
        }

        MySwipeRefreshLayout refreshLayout = (MySwipeRefreshLayout)findViewById(R.id.swiperefresh);
        refreshLayout.setEmptyStr(getString(R.string.no_bank_card));

        MyRecyclerView recyclerView = (MyRecyclerView)findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        BankCardAdapter bankCardAdapter = new BankCardAdapter(this, bankList, select);
        // The adapter gets type and id only when both are non-empty.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(targetId)) {
            bankCardAdapter.setTypeAndId(type, targetId);
        }
        adapter = new HeaderFooterAdapter(this, bankCardAdapter);
        recyclerView.setAdapter(adapter);
        // 10 dp of spacing between cards, converted to pixels for the current screen density.
        int top = DensityUtil.dp2px(this, 10);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(top);
        spaceItemDecoration.setIncludeTop(true);
        recyclerView.addItemDecoration(spaceItemDecoration);

        super.bindViews(refreshLayout, recyclerView);
        super.setUrl("/user/bank_list.php");

        reload();

        // Registered after the first load starts; removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(bankReceiver, getIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bankReceiver);
    }

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BANK_ADD");
        intentFilter.addAction("BANK_DEL");

        return intentFilter;
    }

    private BroadcastReceiver bankReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "BANK_ADD":
                    // The broadcast carries only the card number, so the list reloads rather than
                    // inserting a row.
                    refresh();
                    break;
                case "BANK_DEL":
                    // Removes only the first card whose number matches, then stops; a null or
                    // empty number changes nothing.
                    String cardno = intent.getStringExtra("cardno");
                    if (!TextUtils.isEmpty(cardno)) {
                        for (int i = 0; i < bankList.size(); i++) {
                            if (cardno.equals(bankList.get(i).getCardno())) {
                                bankList.remove(i);
                                adapter.notifyItemRemoved(i);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Same position-by-position merge as the other list screens, comparing cards with Bank.equals.
     * Example: 4 old cards and 2 new ones that are equal to the first two leaves rows 0 and 1
     * untouched and removes rows 3 and 2.
     */
    @Override
    public void onDataReceived(String str) {
        Gson gson = new Gson();
        BankListRet json = gson.fromJson(str, BankListRet.class);
        List<Bank> list = json.getBankList();

        for(int i = 0; i < list.size(); i++){
            Bank card = list.get(i);
            if (i < bankList.size()) {
                if (!bankList.get(i).equals(card)) {
                    bankList.set(i, card);
                    adapter.notifyItemChanged(i);
                }
            } else {
                bankList.add(i, card);
                adapter.notifyItemInserted(i);
            }
        }

        // oldSize is read after the merge, so it is never below newSize.
        int oldSize = bankList.size();
        int newSize = list.size();
        if (oldSize > newSize) {
            // Removing from the end keeps the lower indexes valid.
            for (int i = oldSize - 1; i >= newSize; i--) {
                bankList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String str) {
        Gson gson = new Gson();
        BankListRet json = gson.fromJson(str, BankListRet.class);
        List<Bank> newList = json.getBankList();

        // The new page is appended, so notified positions start at the old size.
        int start = bankList.size();
        int insertNum = newList.size();

        bankList.addAll(newList);

        adapter.notifyItemRangeInserted(start, insertNum);
    }
}
