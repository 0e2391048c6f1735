/*
 * Shows the signed-in user's message inbox as a list below a header of three notice shortcuts, or
 * a login and register prompt when no uid is stored. The view is inflated once and kept in
 * mFragmentView, so later onCreateView calls only re-check the login state. A local broadcast
 * receiver, registered for the fragment's whole life, edits mInboxList in place as messages
 * arrive, are read or dialogues close, and redraws the header badge counts. initRecyclerView and
 * addRecyclerView decode JSON text with Gson and merge or append entries. Adapter positions are
 * one more than list indexes because of the header row.
 */
package com.vallelin.work.activity.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeFragment;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.activity.login.RegActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.Inbox;
import com.vallelin.work.model.InboxRet;
import com.vallelin.work.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoticeFragment extends BaseSwipeFragment {

    /**
     * Backing list shared with InboxAdapter. It is changed in place, and each change is followed
     * by a matching notify call on mRecyclerAdapter at the list index plus one.
     */
    private List<Inbox> mInboxList = new ArrayList<>();
    private MyRecyclerViewAdapter mRecyclerAdapter;
    /**
     * Inflated once and reused when the view is created again; onDestroyView detaches it from its
     * parent so it can be returned a second time.
     */
    private View mFragmentView;
    /**
     * Header row holding the three notice shortcuts and their badge TextViews. drawNoticeNum reads
     * the badges from it, so it has to be built before any badge update.
     */
    private View mHeader;

    /**
     * Dispatches on the action string. Only the seven actions added to the filter in onCreate
     * reach here, and any other action passes through the switch with no effect.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case "NOTICE_UPDATE":
                    onNoticeUpdate();
                    break;
                case "MESSAGE_RECEIVE":
                    onMessageReceive(intent);
                    break;
                case "MESSAGE_READED":
                    onMessageReaded(intent);
                    break;
                case "DIALOGUE_CLOSE":
                    onDialogueClose(intent);
                    break;
                case "FRIEND_DEL":
                    // Runs the whole list through the base class's init() again rather than
                    // removing a single row.
                    init();
                    break;
                case "LOGIN":
                    onLogin();
                    break;
                case "LOGOUT":
                    onLogout();
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTICE_UPDATE");
        intentFilter.addAction("MESSAGE_RECEIVE");
        intentFilter.addAction("MESSAGE_READED");
        intentFilter.addAction("DIALOGUE_CLOSE");
        intentFilter.addAction("FRIEND_DEL");
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("LOGOUT");

        // Registered in onCreate and removed in onDestroy rather than per view, so the receiver
        // outlives view destruction and keeps editing the cached list and views.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Adapter and header setup and the base-class wiring run only on the first call; later
        // calls reuse the built view.
        if (null == mFragmentView){
            mFragmentView = inflater.inflate(R.layout.fragment_notice, null);
            TextView login = (TextView) mFragmentView.findViewById(R.id.login);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);

                }
            });
            TextView reg = (TextView) mFragmentView.findViewById(R.id.reg);
            reg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), RegActivity.class);
                    startActivity(intent);
                }
            });
            MySwipeRefreshLayout myRefreshLayout = (MySwipeRefreshLayout) mFragmentView.findViewById(R.id.swiperefresh);
            MyRecyclerView myRecyclerView = (MyRecyclerView) mFragmentView.findViewById(R.id.notice_list);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // InboxAdapter is given mInboxList itself, so edits to the list appear once the
            // wrapping adapter is notified.
            InboxAdapter inboxAdapter = new InboxAdapter(getContext(), mInboxList);
            mRecyclerAdapter = new MyRecyclerViewAdapter(getContext(), inboxAdapter);
            myRecyclerView.setAdapter(mRecyclerAdapter);
            mHeader = inflater.inflate(R.layout.header_notice, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            mHeader.setLayoutParams(layoutParams);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.layout_system_notice:
                            Intent intent = new Intent(getContext(), NoticeSystemActivity.class);
                            startActivity(intent);
                            break;
                        case R.id.layout_job_notice:
                            Intent intent2 = new Intent(getContext(), NoticeJobActivity.class);
                            startActivity(intent2);
                            break;
                        case R.id.layout_fourm_notice:
                            Intent intent3 = new Intent(getContext(), NoticeForumActivity.class);
                            startActivity(intent3);
                            break;
                    }
                }
            };
            RelativeLayout layoutNotice = (RelativeLayout) mHeader.findViewById(R.id.layout_system_notice);
            layoutNotice.setOnClickListener(clickListener);
            RelativeLayout layoutJob = (RelativeLayout) mHeader.findViewById(R.id.layout_job_notice);
            layoutJob.setOnClickListener(clickListener);
            RelativeLayout layoutFourm = (RelativeLayout) mHeader.findViewById(R.id.layout_fourm_notice);
            layoutFourm.setOnClickListener(clickListener);
            // The header takes the first adapter position, so list index i is notified as position
            // i + 1 throughout this class.
            mRecyclerAdapter.addHeader(mHeader);
            super.setRefreshAndMore(myRefreshLayout, myRecyclerView);
            super.setUrlApi(ApiConf.MESSAGE_INBOX);
            super.isSetHead(true);
        }
        // Runs on every view creation, so the prompt-or-list choice follows the uid in the "user"
        // preferences; a null or empty uid shows the login prompt.
        String uid = SharePreferenceUtil.getInstance(getContext(), "user").getUid();
        if (TextUtils.isEmpty(uid)){
            onLogout();
        } else {
            onLogin();
        }
        return mFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached view is still attached to the old container, and removing it lets the next
        // onCreateView hand it back without it already having a parent.
        if (null != mFragmentView){
            ((ViewGroup)mFragmentView.getParent()).removeView(mFragmentView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Shows the list and hides the prompt, then runs init() and redraws the three badge counts.
     */
    private void onLogin() {
        LinearLayout logoutView = (LinearLayout) mFragmentView.findViewById(R.id.logout);
        RelativeLayout listView = (RelativeLayout) mFragmentView.findViewById(R.id.list);
        logoutView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        init();
        drawNoticeNum();
    }

    /**
     * Only swaps visibility; mInboxList and the badges are left as they are.
     */
    private void onLogout() {
        LinearLayout logoutView = (LinearLayout) mFragmentView.findViewById(R.id.logout);
        RelativeLayout listView = (RelativeLayout) mFragmentView.findViewById(R.id.list);
        logoutView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void onNoticeUpdate() {
        drawNoticeNum();
    }

    /**
     * Clears the unread count on every row whose other user's uid equals touid and refreshes that
     * row at position i + 1. With no match nothing changes.
     */
    private void onMessageReaded(Intent intent) {
        String touid = intent.getStringExtra("touid");
        for(int i = 0; i < mInboxList.size(); i++) {
            if(touid.equals(mInboxList.get(i).getToUserInfo().getUid())) {
                mInboxList.get(i).setUnreadnum("0");
                mRecyclerAdapter.notifyItemChanged(i + 1);
            }
        }
    }

    /**
     * info is JSON carrying senduid and content. A matching row has its unread count raised by
     * one, for example "3" to "4", takes content as its preview and moves to the front.
     * notifyItemRangeChanged(1, i + 1) refreshes positions 1 through i + 1, the rows from the old
     * front to the moved row's old place; with i = 2 that is positions 1, 2 and 3. A missing key
     * or a non-numeric count is caught and only printed.
     */
    private void onMessageReceive(Intent intent) {
        String info = intent.getStringExtra("info");
        try {
            JSONObject object = new JSONObject(info);
            String touid = object.getString("senduid");
            String content = object.getString("content");
            for(int i = 0; i < mInboxList.size(); i++){
                if(touid.equals(mInboxList.get(i).getToUserInfo().getUid())) {
                    int unreadNum = Integer.parseInt(mInboxList.get(i).getUnreadnum());
                    Inbox inbox = mInboxList.get(i);
                    inbox.setUnreadnum(String.valueOf(unreadNum + 1));
                    inbox.getMessageInfo().setContent(content);
                    mInboxList.remove(i);
                    mInboxList.add(0, inbox);
                    mRecyclerAdapter.notifyItemRangeChanged(1, (i + 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the unread count for the matching row. With a content extra, the preview is replaced
     * and the row moves to the front, refreshing positions 1 to i + 1 as in onMessageReceive.
     * Without that extra, only the row's own position is refreshed.
     */
    private void onDialogueClose(Intent intent) {
        String touid = intent.getStringExtra("touid");
        for(int i = 0; i < mInboxList.size(); i++) {
            if(touid.equals(mInboxList.get(i).getToUserInfo().getUid())) {
                mInboxList.get(i).setUnreadnum("0");
                if (intent.hasExtra("content")){
                    String content = intent.getStringExtra("content");
                    mInboxList.get(i).getMessageInfo().setContent(content);
                    Inbox inbox = mInboxList.get(i);
                    mInboxList.remove(i);
                    mInboxList.add(0, inbox);
                    mRecyclerAdapter.notifyItemRangeChanged(1, (i + 1));
                } else {
                    mRecyclerAdapter.notifyItemChanged(i + 1);
                }
            }
        }
    }

    /**
     * Each of the three header badges shows its stored count when it is above zero and is hidden
     * at zero or below. The counts come from the "user" preferences, not from the network.
     */
    private void drawNoticeNum() {
        SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(getContext(), "user");
        int systemNoticeNum = sharePreferenceUtil.getSystemNoticeNum();
        TextView tvSystemNotice = (TextView)mHeader.findViewById(R.id.tv_system);
        if (systemNoticeNum > 0){
            tvSystemNotice.setText(String.format("%d", systemNoticeNum));
            tvSystemNotice.setVisibility(View.VISIBLE);
        } else {
            tvSystemNotice.setVisibility(View.GONE);
        }

        int jobNoticeNum = sharePreferenceUtil.getJobNoticeNum();
        TextView tvJobNotice = (TextView)mHeader.findViewById(R.id.tv_job);
        if (jobNoticeNum > 0){
            tvJobNotice.setText(String.format("%d", jobNoticeNum));
            tvJobNotice.setVisibility(View.VISIBLE);
        } else {
            tvJobNotice.setVisibility(View.GONE);
        }

        int forumNoticeNum = sharePreferenceUtil.getForumNoticeNum();
        TextView tvForumNotice = (TextView)mHeader.findViewById(R.id.tv_forum);
        if (forumNoticeNum > 0){
            tvForumNotice.setText(String.format("%d", forumNoticeNum));
            tvForumNotice.setVisibility(View.VISIBLE);
        } else {
            tvForumNotice.setVisibility(View.GONE);
        }
    }


    /**
     * Merges a fresh first page by position. Where the key at index i differs, the row is
     * replaced; past the old end, rows are appended; leftover old rows are then removed from the
     * end. Example: old keys A, B, C and new keys A, D leave A alone, put D in place of B at
     * position 2, then remove C at position 3.
     */
    @Override
    public void initRecyclerView(String jsonData) {
        Gson gson = new Gson();
        InboxRet inboxRet = gson.fromJson(jsonData, InboxRet.class);
        List<Inbox> newInboxList = inboxRet.getInbox();
        for (int i = 0; i < newInboxList.size(); i++) {
            Inbox newInbox = newInboxList.get(i);
            if (i < mInboxList.size()) {
                Inbox oldInbox = mInboxList.get(i);
                if (!oldInbox.getKey().equals(newInbox.getKey())) {
                    mInboxList.set(i, newInbox);
                    mRecyclerAdapter.notifyItemChanged(i + 1);
                }
            } else {
                mInboxList.add(i, newInbox);
                mRecyclerAdapter.notifyItemInserted(i + 1);
            }
        }

        // Read after the loop, so it is larger than newSize only when the old list was longer.
        // Removing from the end keeps the earlier indexes valid.
        int oldSize = mInboxList.size();
        int newSize = newInboxList.size();
        if (oldSize > newSize) {
            for (int i = oldSize - 1; i >= newSize; i--) {
                mInboxList.remove(i);
                mRecyclerAdapter.notifyItemRemoved(i +1);
            }
        }
    }

    /**
     * Appends a further page after the current rows. With 10 rows and 5 new ones, the insert is
     * notified at positions 11 to 15, shifted by one for the header.
     */
    @Override
    public void addRecyclerView(String jsonData) {
        Gson gson = new Gson();
        InboxRet inboxRet = gson.fromJson(jsonData, InboxRet.class);
        int positionStart = mInboxList.size();
        int itemCount = inboxRet.getInbox().size();
        for (int i = 0; i < itemCount; i++) {
            mInboxList.add(inboxRet.getInbox().get(i));
        }
        mRecyclerAdapter.notifyItemRangeInserted(positionStart + 1, itemCount);
    }

}
