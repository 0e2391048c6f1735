/*
 * Shows a paged list of Fee records from the fee list endpoint, read with Gson through
 * FeeListRet.getFeeList and displayed by a FeeAdapter inside a HeaderFooterAdapter. Both callbacks
 * edit the fees list that the adapter also reads, and each edit is paired with a notify call at
 * the same index. onDataReceived brings the current rows in line with a new response in place,
 * while onMoreDataReceived appends a further page.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Fee;
import com.vallelin.work.model.FeeListRet;

import java.util.ArrayList;
import java.util.List;

public class FeeFragment extends BaseListFragment {

    private View rootView;
    private List<Fee> fees = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Views are built and the endpoint and page size are set only on first creation; reload()
        // is called every time the view is requested.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.subsidy_record_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new HeaderFooterAdapter(getActivity(), new FeeAdapter(getActivity(), fees));
            recyclerView.setAdapter(adapter);
            super.bindViews(swipeRefreshLayout, recyclerView);

            super.setUrl("/user/fee_list.php");
            super.setPageSize(15);
        }

        reload();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // The cached root is removed from its parent here because Android refuses to add a
            // view that still has one.
            parent.removeView(rootView);
        }
    }

    @Override
    public void onDataReceived(String response){
        Gson gson = new Gson();
        FeeListRet ret = gson.fromJson(response, FeeListRet.class);
        List<Fee> tFees = ret.getFeeList();

        for (int i = 0; i < tFees.size(); i++) {
            Fee tFee = tFees.get(i);
            // Only rows whose Fee is not equal to the new one are replaced and rebound; extra new
            // items are appended at their index.
            if (i < fees.size()) {
                if (!fees.get(i).equals(tFee)) {
                    fees.set(i, tFee);
                    adapter.notifyItemChanged(i);
                }
            } else {
                fees.add(i, tFee);
                adapter.notifyItemInserted(i);
            }
        }
        // Leftover rows are removed from the highest index downward, keeping each
        // notifyItemRemoved position valid; 6 rows against 2 removes 5, 4, 3, 2.
        if (fees.size() > tFees.size()) {
            for (int i = fees.size() - 1; i >= tFees.size(); i--) {
                fees.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        Gson gson = new Gson();
        FeeListRet ret = gson.fromJson(response, FeeListRet.class);
        List<Fee> tFees = ret.getFeeList();

        // Captured before the append, so 30 rows plus 15 new ones notifies an insert of 15
        // starting at position 30.
        int startPos = fees.size();
        int addCount = tFees.size();
        fees.addAll(tFees);

        adapter.notifyItemRangeInserted(startPos, addCount);
    }

}
