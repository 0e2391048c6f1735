/*
 * Lists the advance-pay records of one order for one month. BaseListActivity fetches
 * "/advpay/pay_list.php" with the order id and month as parameters, and it is given the refresh
 * layout and list to drive. Each response is parsed with Gson into OrderAdvPayListRet.
 * onDataReceived makes records match the new list position by position, with a change notice for
 * each row, while onMoreDataReceived appends.
 */
package com.vallelin.work.activity.advpay;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.OrderAdvPay;
import com.vallelin.work.model.OrderAdvPayListRet;

import java.util.ArrayList;
import java.util.List;

public class AdvpayRecordActivity extends BaseListActivity {

    /**
     * Backing list shared with PayListAdapter. It is changed only in the two callbacks below, each
     * time followed by a notice to wrapperAdapter.
     */
    private List<OrderAdvPay> records = new ArrayList<OrderAdvPay>();
    private HeaderFooterAdapter wrapperAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);
        String orderId = this.getIntent().getStringExtra("ordid");
        String month = this.getIntent().getStringExtra("month");
        TextView title = (TextView) this.findViewById(R.id.title);
        // The month extra is placed directly in the title and in the request parameters.
        title.setText(month + "月预支记录");

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.advpay_record_empty));
        MyRecyclerView recyclerView = (MyRecyclerView) this.findViewById(R.id.recycler_list);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        PayListAdapter payListAdapter = new PayListAdapter(this, records);
        wrapperAdapter = new HeaderFooterAdapter(this, payListAdapter);
        recyclerView.setAdapter(wrapperAdapter);

        super.bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/advpay/pay_list.php");
        // Load-more is turned off, so all records for the month are expected in one response.
        super.setLoadMoreEnabled(false);
        super.setParams("ordid=" + orderId + "&month=" + month);
        reload();
    }

    @Override
    public void onDataReceived(String response) {
        Gson gson = new Gson();
        OrderAdvPayListRet ret = gson.fromJson(response, OrderAdvPayListRet.class);
        List<OrderAdvPay> temp = ret.getPayList();

        // Rows are compared by position with equals, and only changed rows are replaced. A new row
        // at index i is appended, because records.size() is i at that point.
        for (int i = 0; i < temp.size(); i++) {//更新各个
            OrderAdvPay item = temp.get(i);
            if (i < records.size()) {
                if (!records.get(i).equals(item)) {
                    records.set(i, item);
                    wrapperAdapter.notifyItemChanged(i);
                }
            } else {
                records.add(i, item);
                wrapperAdapter.notifyItemInserted(i);
            }
        }

        int old = records.size();
        int now = temp.size();

        // Rows are removed from the end backwards so the remaining indices stay valid. For
        // example, 5 old rows and 3 new rows remove index 4 and then index 3.
        if (old > now) {//移除最新数据中未包含的
            for (int i = old - 1; i >= now; i--) {
                records.remove(i);
                wrapperAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        Gson gson = new Gson();
        OrderAdvPayListRet ret = gson.fromJson(response, OrderAdvPayListRet.class);
        List<OrderAdvPay> temp = ret.getPayList();

        int old = records.size();
        int now = temp.size();
        records.addAll(temp);
        // The rows are inserted starting at the old count, and the count inserted is the size of
        // the new page.
        wrapperAdapter.notifyItemRangeInserted(old, now);
    }
}
