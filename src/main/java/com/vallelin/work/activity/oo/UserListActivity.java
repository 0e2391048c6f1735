/*
 * Lists the users attached to one OO, whose id comes from the ooid intent extra, by loading
 * /oo/order_user.php in pages of 20 through BaseListActivity. Each response's userList array is
 * parsed into User objects. onDataReceived merges them into userList in place, and
 * onMoreDataReceived appends them. UserListAdapter inside a HeaderFooterAdapter displays the list,
 * and the notify positions here use the list index unchanged.
 */
package com.vallelin.work.activity.oo;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListActivity extends BaseListActivity {
	private HeaderFooterAdapter adapter;
	/**
	 * Shared with UserListAdapter; each change is paired with a notify call at the same index.
	 */
	private List<User> userList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.oo_user));

		MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout)findViewById(R.id.swiperefresh);
		swipeRefreshLayout.setEmptyStr(getString(R.string.oo_user_empty));

		MyRecyclerView recyclerView = (MyRecyclerView)findViewById(R.id.recycler_list);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(UserListActivity.this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new HeaderFooterAdapter(UserListActivity.this, new UserListAdapter(UserListActivity.this, userList));
		recyclerView.setAdapter(adapter);

		super.bindViews(swipeRefreshLayout, recyclerView);
		super.setUrl("/oo/order_user.php");

		super.setPageSize(20);
		// Page size and the ooid parameter are set before the single reload() call in this method.
		super.setParams("ooid=" + getIntent().getStringExtra("ooid"));

		reload();
	}

	@Override
	public void onDataReceived(String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONArray jarray = json.getJSONArray("userList");
			List<User> users = new ArrayList<>();
			for (int i = 0; i < jarray.length(); i++) {
				User user = new User();
				user.parse((JSONObject) jarray.get(i));
				users.add(user);
			}

			// Entry i is replaced only when its key differs from the new user's key, so a user
			// whose key stayed the same keeps the old object even if other fields changed. Extra
			// new users are appended, and surplus old ones are removed from the tail so pending
			// indices do not shift.
			for (int i = 0; i < users.size(); i++) {
				User user = users.get(i);
				if (i < userList.size()) {
					if (!userList.get(i).getKey().equals(user.getKey())) {
						userList.set(i, user);
						adapter.notifyItemChanged(i);
					}
				} else {
					userList.add(i, user);
					adapter.notifyItemInserted(i);
				}
			}

			int localLen = userList.size();
			int netLen = users.size();
			if (localLen > netLen) {
				for (int i = localLen - 1; i >= netLen; i--) {
					userList.remove(i);
					adapter.notifyItemRemoved(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMoreDataReceived(String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONArray jarray = json.getJSONArray("userList");

			// The range starts at the current size; for example, 20 users plus a page of 20
			// notifies positions 20 to 39.
			int positionStart = userList.size();
			int itemCount = jarray.length();

			List<User> moreUsers = new ArrayList<>();
			for (int i = 0; i < jarray.length(); i++) {
				User user = new User();
				user.parse((JSONObject) jarray.get(i));
				moreUsers.add(user);
			}
			userList.addAll(moreUsers);

			adapter.notifyItemRangeInserted(positionStart, itemCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
