/*
 * Lists the people the logged-in user invited directly, under a header showing their first- and
 * second-level invite totals. The base list class receives the views, the endpoint path and an
 * inviteuid taken from userPrefs, and only then is reload() called. onDataReceived rewrites the
 * users list in place, and onMoreDataReceived appends to it. Both parse the JSON reply with Gson
 * into InviteeListRet and change the same list InviteAdapter holds.
 */
package com.vallelin.work.activity.invite;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.InviteeListRet;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;

public class InviteeActivity extends BaseListActivity {

    private HeaderFooterAdapter adapter;
    private List<User> users = new ArrayList<>();
    /**
     * Kept as a field because onDataReceived rewrites its two counter TextViews on every refresh.
     */
    private View headerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitee);

        MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_inviteelist);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HeaderFooterAdapter(this, new InviteAdapter(this, users));
        recyclerView.setAdapter(adapter);

        // Inflated with a null parent, so explicit MATCH_PARENT/WRAP_CONTENT params are set before
        // it is added as the header.
        headerView = getLayoutInflater().inflate(R.layout.header_invite, null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);
        adapter.addHeaderView(headerView);

        super.bindViews(swipeRefresh, recyclerView);
        super.setUrl("/invite/list.php");
        super.setParams("inviteuid=" + userPrefs.getUid());
        reload();
    }

    @Override
    public void onDataReceived(String results) {

        Gson gson = new Gson();
        InviteeListRet baseRet = gson.fromJson(results, InviteeListRet.class);

        // getInviteUser() supplies the totals. For example, invitenum "5" renders as 一级邀请：5人.
        User inviteUser = baseRet.getInviteUser();
        ((TextView) headerView.findViewById(R.id.first_invite)).setText("一级邀请：" + inviteUser.getInvitenum() + "人");
        ((TextView) headerView.findViewById(R.id.second_invite)).setText("二级邀请：" + inviteUser.getInvitenum2() + "人");

        List<User> newData = baseRet.getInviteeList();
        User temp;

        // positions are shifted by one because of the header view
        for (int i = 0; i < newData.size(); i++) {
            temp = newData.get(i);
            if (i < users.size()) {
                // Rows are matched by position and compared by getKey(). A row is replaced and
                // redrawn only when the key at that index differs, so unchanged entries are left
                // alone.
                if (!users.get(i).getKey().equals(temp.getKey())) {
                    users.set(i, temp);
                    adapter.notifyItemChanged(i + 1);
                }
            } else {
                users.add(i, temp);
                adapter.notifyItemInserted(i + 1);
            }
        }

        if (users.size() > newData.size()) {
            // Leftover rows are removed from the end backwards so lower indices stay valid. For
            // example, 5 old rows and 3 new ones remove list indices 4 then 3, notified as adapter
            // positions 5 then 4.
            for (int i = users.size() - 1; i >= newData.size(); i--) {
                users.remove(i);
                adapter.notifyItemRemoved(i + 1);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String results) {
        Gson gson = new Gson();
        InviteeListRet baseRet = gson.fromJson(results, InviteeListRet.class);

        // The first appended row comes one past the last user because of the header. With 10
        // users, new rows start at adapter position 11.
        int startIndex = users.size() + 1;
        int size = baseRet.getInviteeList().size();

        for (int i = 0; i < size; i++) {
            users.add(baseRet.getInviteeList().get(i));
        }

        adapter.notifyItemRangeInserted(startIndex, size);
    }
}
