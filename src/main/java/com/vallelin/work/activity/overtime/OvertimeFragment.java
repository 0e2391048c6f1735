/*
 * Shows the overtime entries of the hosting OvertimeDetailActivity that have a positive duration,
 * and rebuilds that list each time a local "OVERTIME_DATA_COMPLETE" broadcast arrives. The
 * receiver lives from onCreate to onDestroy, so it spans view rebuilds. One root view and one list
 * are kept for the fragment's lifetime. The adapter wraps that same list, so updateList refills it
 * in place and then notifies the adapter.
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
import com.vallelin.work.model.Overtime;

import java.util.ArrayList;
import java.util.List;

public class OvertimeFragment extends BaseFragment {
  private OvertimeDetailAdapter adapter;
  private View rootView;

  private List<Overtime> overtimeList = new ArrayList<>();

  /**
   * Only the data-complete action triggers a refresh; a null intent, a null action or any other
   * action is ignored.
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
    // Registering in onCreate rather than onCreateView keeps the receiver active while the view is
    // torn down and rebuilt.
    localBroadcastManager.registerReceiver(updateReceiver, filter);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The inflated view is cached, so inflation and adapter setup run only on the first call and
    // later calls return the same view.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_tab_overtime_detail, container, false);

      MyRecyclerView listView = (MyRecyclerView) rootView.findViewById(R.id.overtime_detail_list);
      listView.setLayoutManager(new LinearLayoutManager(getActivity()));
      adapter = new OvertimeDetailAdapter(getActivity(), overtimeList);
      listView.setAdapter(adapter);
    }
    return rootView;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    if (rootView != null) {
      // A view can have only one parent, so the cached view is detached here to let the next
      // onCreateView attach it to a new container.
      ViewGroup parent = (ViewGroup) rootView.getParent();
      parent.removeView(rootView);
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(updateReceiver);
  }

  private void updateList() {
    // Clearing first makes each broadcast rebuild the list from scratch instead of appending to
    // the previous result.
    overtimeList.clear();
    // The cast requires the host to be OvertimeDetailActivity, whose public overtimeList is read
    // as the source.
    OvertimeDetailActivity activity = (OvertimeDetailActivity) getActivity();
    if (activity == null) return;
    for (int i = 0; i < activity.overtimeList.size(); i++) {
      Overtime overtime = activity.overtimeList.get(i);
      // Durations are strings parsed as integers; "0" is skipped and "3" is kept, while a
      // non-numeric value throws NumberFormatException.
      if (Integer.parseInt(overtime.getDuration()) > 0) overtimeList.add(overtime);
    }
    // adapter and rootView are set in onCreateView, so this step relies on the view having been
    // created before the broadcast.
    adapter.notifyDataSetChanged();
    TextView noResultView = (TextView) rootView.findViewById(R.id.no_result);
    // The no-result message shows only when no entry passed the duration filter.
    if (overtimeList.size() > 0) {
      noResultView.setVisibility(View.GONE);
    } else {
      noResultView.setVisibility(View.VISIBLE);
    }
  }
}
