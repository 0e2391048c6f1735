/*
 * Shows the users returned by the fellow endpoint in a five-column grid, with a header row above
 * them that shows a hometown and a count. Responses are read with org.json: each entry of
 * "fellowList" is parsed into a User, and the header TextViews are refreshed from the same
 * response. The users list is shared with the UserListAdapter wrapped by HeaderFooterAdapter, and
 * because the header takes adapter position 0, each notify position is the list index plus one.
 * Parse errors are caught and printed, leaving whatever was already applied.
 */
package com.vallelin.work.activity.my;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListFragment;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FellowFragment extends BaseListFragment {

    private View rootView, headerView;
    private List<User> users = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Setup, including the header, runs once per fragment instance; reload() runs on every
        // onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recycler2, container, false);
            MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefreshLayout.setEmptyStr(getString(R.string.no_fellow));
            MyRecyclerView recyclerView = (MyRecyclerView) rootView.findViewById(R.id.recycler_list);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
            adapter = new HeaderFooterAdapter(getContext(), new UserListAdapter(getContext(), users));
            recyclerView.setAdapter(adapter);

            // Inflating with a null parent drops the layout root's params, so full-width,
            // wrap-height params are set before the header is added.
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.header_fellow, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerView.setLayoutParams(params);
            adapter.addHeaderView(headerView);
            super.bindViews(swipeRefreshLayout, recyclerView);

            super.setUrl("/user/fellow.php");
            super.setPageSize(100);
        }

        reload();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null) {
            // Detaching the kept root lets the next onCreateView hand it to a new container, since
            // a view may have only one parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
    }

    @Override
    public void onDataReceived(String response){
        try {
            JSONObject json = new JSONObject(response);
            JSONArray array = json.getJSONArray("fellowList");
            List<User> tUsers = new ArrayList<>();

            TextView hometownText = (TextView) headerView.findViewById(R.id.fellow_hometown);
            TextView fellowNumText = (TextView) headerView.findViewById(R.id.fellow_num);
            // The header is updated before the users are parsed, so if a later entry fails, the
            // header shows new values while the list keeps its old rows.
            hometownText.setText(json.getString("hometown"));
            fellowNumText.setText(json.getString("num") + getString(R.string.fellow_num));

            for (int i = 0; i < array.length(); i++){
                User user = new User();
                JSONObject json2 = (JSONObject)array.get(i);
                user.parse(json2);
                tUsers.add(user);
            }

            // adapter positions are shifted by one for the header view
            for (int i = 0; i < tUsers.size(); i++) {
                User tUser = tUsers.get(i);
                if (i < users.size()) {
                    // Rows are compared only by getKey(), so a user with the same key but other
                    // changed fields keeps the old object and is not rebound.
                    if (!users.get(i).getKey().equals(tUser.getKey())) {
                        users.set(i, tUser);
                        adapter.notifyItemChanged(i+1);
                    }
                } else {
                    users.add(i, tUser);
                    adapter.notifyItemInserted(i+1);
                }
            }
            // Extra rows are removed from the end, each at adapter position index plus one; with 4
            // users and 2 new ones, positions 4 and 3 are removed.
            if (users.size() > tUsers.size()) {
                for (int i = users.size() - 1; i >= tUsers.size(); i--) {
                    users.remove(i);
                    adapter.notifyItemRemoved(i+1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onMoreDataReceived(String response) {
        try{
            JSONObject json = new JSONObject(response);
            JSONArray array = json.getJSONArray("fellowList");
            // The +1 skips the header; with 100 users, new rows start at adapter position 101.
            // Users are added only after every entry parses, so a failure adds nothing and sends
            // no notify.
            int startPos = users.size() + 1;
            int addCount = array.length();
            List<User> moreUsers = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                User user = new User();
                JSONObject json2 = (JSONObject)array.get(i);
                user.parse(json2);
                moreUsers.add(user);
            }
            users.addAll(moreUsers);

            adapter.notifyItemRangeInserted(startPos, addCount);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
