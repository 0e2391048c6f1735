/*
 * Lists the invitees of another user whose uid and nick arrive as Intent extras, reusing the
 * invitee layout and InviteAdapter. No header is added, so adapter positions equal list indices
 * throughout. The base list class is set up with that uid as inviteuid before reload().
 * onDataReceived reconciles the list in place, and onMoreDataReceived appends.
 */
package com.vallelin.work.activity.invite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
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

public class SecondInviteeActivity extends BaseListActivity {

    private HeaderFooterAdapter adapter;
    private List<User> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitee);
        Intent intent = getIntent();

        TextView title = (TextView) findViewById(R.id.title);
        // The title is the nick followed by 的邀请; for example, nick X gives X的邀请.
        title.setText(intent.getStringExtra("nick") + "的邀请");

        MySwipeRefreshLayout swipeRefresh = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_inviteelist);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HeaderFooterAdapter(this, new InviteAdapter(this, users));
        recyclerView.setAdapter(adapter);

        super.bindViews(swipeRefresh, recyclerView);
        super.setUrl("/invite/list.php");
        super.setParams("inviteuid=" + intent.getStringExtra("uid"));
        reload();
    }

    @Override
    public void onDataReceived(String results) {

        Gson gson = new Gson();
        InviteeListRet baseRet = gson.fromJson(results, InviteeListRet.class);
        List<User> newData = baseRet.getInviteeList();

        User temp;

        for (int i = 0; i < newData.size(); i++) {
            temp = newData.get(i);
            if (i < users.size()) {
                // Rows are matched by position and compared by getKey(), as in the direct invitee
                // list. With no header offset, notify positions are the list indices themselves.
                if (!users.get(i).getKey().equals(temp.getKey())) {
                    users.set(i, temp);
                    adapter.notifyItemChanged(i);
                }
            } else {
                users.add(i, temp);
                adapter.notifyItemInserted(i);
            }
        }

        if (users.size() > newData.size()) {
            // Rows are trimmed from the end so each remove leaves earlier indices untouched. For
            // example, 4 old rows and 2 new ones remove indices 3 then 2.
            for (int i = users.size() - 1; i >= newData.size(); i--) {
                users.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onMoreDataReceived(String results) {
        Gson gson = new Gson();
        InviteeListRet baseRet = gson.fromJson(results, InviteeListRet.class);

        // New rows start right after the last existing one; with 10 users they occupy positions 10
        // onward.
        int startIndex = users.size();
        int size = baseRet.getInviteeList().size();

        for (int i = 0; i < size; i++) {
            users.add(baseRet.getInviteeList().get(i));
        }

        adapter.notifyItemRangeInserted(startIndex, size);
    }
}
