/*
 * Lists package statistics loaded from "/user/package.php" through BaseListActivity. When opened
 * with a "packageid" extra, it also offers to switch that package's state. The first reply that
 * carries package info opens a confirm dialog; confirming posts the new state, and a reply with
 * ret 1 shows a toast and refreshes the list. packStats backs the adapter and is edited in place
 * so that single rows can be notified.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Pack;
import com.vallelin.work.model.PackStat;
import com.vallelin.work.model.PackageListRet;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyPackageActivity extends BaseListActivity {

    /**
     * Non-empty only until the first reply that has package info. It is then cleared so that later
     * loads are plain list loads.
     */
    private String packageId;
    private HeaderFooterAdapter adapter;
    private List<PackStat> packStats = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.my_package));

        if (getIntent().hasExtra("packageid")) {
            packageId = getIntent().getStringExtra("packageid");
        }

        MySwipeRefreshLayout refreshLayout = findViewById(R.id.swiperefresh);
        refreshLayout.setEmptyStr(getString(R.string.my_package_empty));
        MyRecyclerView recyclerView = findViewById(R.id.recycler_list);
        PackStatAdapter packStatAdapter = new PackStatAdapter(this, packStats);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        adapter = new HeaderFooterAdapter(this, packStatAdapter);
        recyclerView.setAdapter(adapter);
        super.bindViews(refreshLayout, recyclerView);
        super.setUrl("/user/package.php");
        super.setLoadMoreEnabled(false);

        if (!TextUtils.isEmpty(packageId)) {
            // Set before reload so that the very first request sends packageid.
            super.setParams("packageid=" + packageId);
        }

        reload();
    }

    @Override
    public void onDataReceived(String document) {
        PackageListRet ret = new Gson().fromJson(document, PackageListRet.class);
        List<PackStat> newPackStats = ret.getPackStatList();
        Pack packageInfo = ret.getPackageInfo();
        // The dialog is shown once. Clearing packageId and the params means refreshes after the
        // state change neither send the id nor ask again.
        if (!TextUtils.isEmpty(packageId) && packageInfo != null) {
            showStateDialog(packageInfo);
            packageId = "";
            super.setParams("");
        }
        // Rows are compared by position. Example: old [A,B,C,D,E] and new [A,X,C]. Index 1 is
        // replaced and notified as changed, equal rows are left alone, and any extra new rows are
        // appended as inserts.
        for (int i = 0; i < newPackStats.size(); i++) {
            PackStat packStat = newPackStats.get(i);
            if (i < packStats.size()) {
                PackStat oldPackStat = packStats.get(i);
                if (!oldPackStat.equals(packStat)) {
                    packStats.set(i, packStat);
                    adapter.notifyItemChanged(i);
                }
            } else {
                packStats.add(i, packStat);
                adapter.notifyItemInserted(i);
            }
        }
        // oldSize is taken after the merge, so it is never below newSize. In the example it is 5
        // against 3, so indices 4 and then 3 are removed from the end, which keeps lower positions
        // valid while notifying.
        int oldSize = packStats.size();
        int newSize = newPackStats.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                packStats.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String document) {
        // Appends the page and notifies one inserted range that starts at the previous end of the
        // list.
        List<PackStat> newPackStats = new Gson().fromJson(document, PackageListRet.class).getPackStatList();
        int oldSize = packStats.size();
        int newSize = newPackStats.size();
        for (int i = 0; i < newSize; i++) {
            packStats.add(newPackStats.get(i));
        }
        adapter.notifyItemRangeInserted(oldSize, newSize);
    }

    private void showStateDialog(final Pack pack) {
        int state = pack.getState();
        final int finalState;
        String msg = "";
        // State 1 asks to move to 2 with the scan-out text; any other state, including unknown
        // values, asks to move to 1 with the scan-in text.
        if (state == 1) {
            finalState = 2;
            msg = getString(R.string.package_scan_out);
        } else {
            finalState = 1;
            msg = getString(R.string.package_scan_in);
        }
        ConfirmDialog dialog = new ConfirmDialog(this, msg);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestPackageState(pack.getPackageid(), finalState);
            }
        });
        dialog.show();
    }

    private void requestPackageState(String packageId, int state) {
        // The URL has an empty query and the values travel as form fields. The reply comes back as
        // what=1 and goes to handleStateResponse.
        String url = ApiUrls.buildApiUrl("/user/package_state.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("packageid", packageId);
        params.put("state", String.valueOf(state));
        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    private void handleStateResponse(String document) {
        // An "error" reply is ignored without any message.
        if (TextUtils.equals(document, "error")) {
            return;
        }
        try {
            JSONObject result = new JSONObject(document);
            int ret = result.optInt("ret");
            // Only ret 1 is acted on. The toast follows the state returned in the reply, not the
            // one requested, and refresh then reloads the list.
            if (ret == 1) {
                int state = result.optInt("state");
                String dialogStr = null;
                if (state == 1) {
                    dialogStr = getString(R.string.package_in_success);
                } else {
                    dialogStr = getString(R.string.package_out_success);
                }
                Toast.makeText(this, dialogStr, Toast.LENGTH_SHORT).show();
                refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler keeps a weak reference, and replies for a collected activity are dropped in
     * handleMessage.
     */
    private PackageHandler handler = new PackageHandler(this);

    private static class PackageHandler extends Handler {

        private final WeakReference<MyPackageActivity> activityRef;

        public PackageHandler(MyPackageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activityRef.get().handleStateResponse((String) msg.obj);
                    break;
            }
        }
    }
}
