/*
 * Shows a paged list of Fee records from the advance-pay fee endpoint, parsed with Gson into a
 * FeeListRet and shown by a FeeAdapter wrapped in a HeaderFooterAdapter. The fees list is shared
 * with that adapter, so each change made here is followed by the matching notify call.
 * onDataReceived reconciles a fresh response with the current rows position by position, and
 * onMoreDataReceived appends a further page at the end.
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

public class AdvPayFeeFragment extends BaseListFragment {

    private View rootView;
    private List<Fee> fees = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The inflated view is kept after the view is destroyed, so this setup runs once, while
        // reload() below still runs on every onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.advfee_list_empty));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new HeaderFooterAdapter(getActivity(), new FeeAdapter(getActivity(), fees));
            recyclerView.setAdapter(adapter);
            super.bindViews(swipeRefreshLayout, recyclerView);

            super.setUrl("/user/advpay_fee_list.php");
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
            // A View can have only one parent, so the cached rootView is detached here before a
            // later onCreateView returns it to a new container.
            parent.removeView(rootView);
        }
    }

    @Override
    public void onDataReceived(String response){
        Gson gson = new Gson();
        FeeListRet ret = gson.fromJson(response, FeeListRet.class);
        List<Fee> tFees = ret.getAdvFeeList();

        // Rows are matched by index: equal items stay untouched, differing ones are replaced, and
        // indexes past the current size are appended.
        for (int i = 0; i < tFees.size(); i++) {
            Fee tFee = tFees.get(i);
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
        // Trimming runs from the end so each removed index is still the last row; e.g. 5 old rows
        // against 3 new ones removes index 4, then 3. An empty response clears every row.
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
        List<Fee> tFees = ret.getAdvFeeList();

        // startPos is read before addAll so the notified range starts at the first new row; 15
        // rows plus a page of 15 notifies (15, 15).
        int startPos = fees.size();
        int addCount = tFees.size();
        fees.addAll(tFees);

        adapter.notifyItemRangeInserted(startPos, addCount);
    }

}
