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

/**
 * Fee list from /user/oo_fee_list.php. It has no broadcast receiver, so updates come only from
 * loads started by this fragment or the base class.
 */
public class OoFeeListFragment extends BaseListFragment {
    private View rootView;
    private HeaderFooterAdapter adapter;
    private List<Fee> fees = new ArrayList<Fee>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.my_oo_receive_empty));
            MyRecyclerView mRecyclerView = (MyRecyclerView)rootView.findViewById(R.id.recycler_list);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter = new HeaderFooterAdapter(getActivity(), new FeeAdapter(getActivity(), fees));
            mRecyclerView.setAdapter(adapter);

            super.bindViews(swipeRefreshLayout, mRecyclerView);
            super.setUrl("/user/oo_fee_list.php");
            // Pages hold 15 rows here instead of the base class default.
            super.setPageSize(15);
        }

        reload();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
    }

    @Override
    public void onDataReceived(String responseString) {
        Gson gson = new Gson();
        FeeListRet feeListRet = gson.fromJson(responseString, FeeListRet.class);
        List<Fee> mdFees = feeListRet.getOoFeeList();

        // Merge the fresh list into the current one, notifying only changed rows
        for (int i = 0; i < mdFees.size(); i++) {
            // Rows are merged by position. Unequal rows are replaced, and rows beyond the old end
            // are inserted.
            Fee fee = mdFees.get(i);
            if (i < fees.size()) {
                if (!fees.get(i).equals(fee)) {
                    fees.set(i, fee);
                    adapter.notifyItemChanged(i);
                }
            } else {
                fees.add(i, fee);
                adapter.notifyItemInserted(i);
            }
        }

        int localSize = fees.size();
        int remoteSize = mdFees.size();
        if (localSize > remoteSize) {
            // Trims surplus rows from the end so each removal index stays valid.
            for (int k = localSize - 1; k >= remoteSize; k--) {
                fees.remove(k);
                adapter.notifyItemRemoved(k);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String responseString) {
        Gson gson = new Gson();
        FeeListRet feeListRet = gson.fromJson(responseString, FeeListRet.class);
        List<Fee> mdFees = feeListRet.getOoFeeList();

        // The old size marks where the appended page starts. For example, 15 rows plus 15 gives
        // (15, 15).
        int localSize = fees.size();
        int remoteSize = mdFees.size();
        fees.addAll(mdFees);
        adapter.notifyItemRangeInserted(localSize, remoteSize);
    }
}
