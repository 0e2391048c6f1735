/*
 * Shows the time-off entries of the hosting OvertimeDetailActivity that have a positive duration,
 * listed through the same OvertimeDetailAdapter and layout as the overtime tab. It listens for the
 * same "OVERTIME_DATA_COMPLETE" local broadcast, so both tabs refresh from one signal. The
 * receiver is held from onCreate to onDestroy. The cached root view and the timeoffList field
 * outlive view recreation, and updateList refills that list in place before notifying the adapter.
 */
package com.vallelin.work.activity.overtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.model.Timeoff;

import java.util.ArrayList;
import java.util.List;

public class TimeoffFragment extends BaseFragment {
  private OvertimeDetailAdapter adapter;
  private View rootView;

  private List<Timeoff> timeoffList = new ArrayList<>();

  /**
   * Any action other than the data-complete one, or a missing intent or action, leaves the list
   * unchanged.
   */
  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent == null || intent.getAction() == null) return;
      switch (intent.getAction()) {
        case "OVERTIME_DATA_COMPLETE":
          updateList();
          break;
        default:
          break;
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LocalBroadcastManager localBroadcastManager =
        LocalBroadcastManager.getInstance(MyApplication.getAppContext());
    IntentFilter filter = new IntentFilter();
    filter.addAction("OVERTIME_DATA_COMPLETE");
    // The receiver is registered once per fragment instance, which pairs with the single
    // unregister in onDestroy.
    localBroadcastManager.registerReceiver(updateReceiver, filter);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflation and adapter creation happen once; a recreated view reuses the cached root and its
    // adapter.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_tab_overtime_detail, container, false);

      MyRecyclerView listView = (MyRecyclerView) rootView.findViewById(R.id.overtime_detail_list);
      listView.setLayoutManager(new LinearLayoutManager(getActivity()));
      adapter = new OvertimeDetailAdapter(getActivity(), timeoffList);
      listView.setAdapter(adapter);
    }
    return rootView;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    if (rootView != null) {
      // The cached view is removed from its old container so it can be attached to a new parent on
      // the next onCreateView.
      ViewGroup parent = (ViewGroup) rootView.getParent();
      parent.removeView(rootView);
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(updateReceiver);
  }

  private void updateList() {
    // The list is emptied before refilling, so repeated broadcasts do not duplicate entries.
    timeoffList.clear();
    // The fragment must be hosted by OvertimeDetailActivity; its public timeoffList is the data
    // source.
    OvertimeDetailActivity activity = (OvertimeDetailActivity) getActivity();
    if (activity == null) return;
    for (int i = 0; i < activity.timeoffList.size(); i++) {
      Timeoff timeoff = activity.timeoffList.get(i);
      // Each duration string is parsed as an int; for example "2" is kept and "0" is dropped, and
      // a non-numeric string raises NumberFormatException.
      if (Integer.parseInt(timeoff.getDuration()) > 0) timeoffList.add(timeoff);
    }
    // adapter and rootView come from onCreateView, so the view must already exist when this runs.
    adapter.notifyDataSetChanged();
    TextView noResultView = (TextView) rootView.findViewById(R.id.no_result);
    // The empty-state view is hidden as soon as at least one entry survives the filter.
    if (timeoffList.size() > 0) {
      noResultView.setVisibility(View.GONE);
    } else {
      noResultView.setVisibility(View.VISIBLE);
    }
  }
}
