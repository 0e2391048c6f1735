/*
 * Shows who liked a post in a paged, swipe-refreshable list, using the "postid" extra as the
 * request argument. onCreate wires the layout, the shared mLikeList, the adapter and the request
 * settings into BaseSwipeActivity, then calls init(). The two overrides take a JSON response whose
 * "likeUserList" array holds the users. initRecyclerView makes mLikeList match a fresh page row by
 * row, and addRecyclerView appends a further page. Each one tells the adapter exactly which rows
 * changed.
 */
package com.vallelin.work.activity.forum;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSwipeActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeListActivity extends BaseSwipeActivity {

	/**
	 * Shared by reference with LikeListAdapter. Only this activity changes it, and each change is
	 * paired with the matching notify call on mRecyclerAdapter.
	 */
	private List<User> mLikeList = new ArrayList<>();
	private MyRecyclerViewAdapter mRecyclerAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_list);

        MySwipeRefreshLayout myRefreshLayout =  (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
		MyRecyclerView myRecyclerView = (MyRecyclerView) findViewById(R.id.rv_like_list);
        myRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // LikeListAdapter is wrapped in MyRecyclerViewAdapter, so the notify calls below go
        // through the wrapper.
        mRecyclerAdapter = new MyRecyclerViewAdapter(this, new LikeListAdapter(this,mLikeList));
        myRecyclerView.setAdapter(mRecyclerAdapter);
        // The views, the endpoint, the page size of 20 and the post argument are all passed to the
        // base class before init(), which runs last.
        super.setRefreshAndMore(myRefreshLayout,myRecyclerView);
        super.setUrlApi(ApiConf.LIKE_LIST);
        super.setNum(20);
        String mPostid = getIntent().getStringExtra("postid");
        super.setUrlArg("postid=" + mPostid);
        init();

	}

    @Override
    public void initRecyclerView(String jsonData) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONArray likeArray = jsonObj.getJSONArray("likeUserList");
            // The whole response is parsed into a separate list before mLikeList is touched, so a
            // parse error caught below leaves the shown list unchanged.
            List<User> mNewLikeList = new ArrayList<>();
            for (int i = 0; i < likeArray.length(); i++) {
                User mLikeUser = new User();
                mLikeUser.parse((JSONObject) likeArray.get(i));

                mNewLikeList.add(mLikeUser);
            }
            int i;
            // Rows are compared by key at the same index. A row whose key is unchanged is not
            // redrawn, a changed key replaces the row in place, and indexes past the old end are
            // inserted.
            for (i = 0; i < mNewLikeList.size(); i++) {
                User mNewLikeUser = mNewLikeList.get(i);
                if(i < mLikeList.size()) {
                    User mOldLikeUser = mLikeList.get(i);
                    if (!mOldLikeUser.getKey().equals(mNewLikeUser.getKey())) {
                        mLikeList.set(i, mNewLikeUser);
                        mRecyclerAdapter.notifyItemChanged(i);
                    }
                }else{
                    mLikeList.add(i, mNewLikeUser);
                    mRecyclerAdapter.notifyItemInserted(i);
                }
            }
            int oldSize = mLikeList.size();
            int newSize = mNewLikeList.size();
            // Surplus old rows are removed from the end backwards, so each index passed to
            // notifyItemRemoved is still correct. Example: old keys [A,B,C] and new [A,D] leave
            // row 0 alone, replace row 1 with D and remove row 2.
            if (oldSize > newSize) {
                for (i = oldSize - 1; i >= newSize; i--) {
                    mLikeList.remove(i);
                    mRecyclerAdapter.notifyItemRemoved(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addRecyclerView(String jsonData) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONArray likeArray = jsonObj.getJSONArray("likeUserList");
            // The old size is read before appending, so the range starts at the first new row.
            // With 20 rows shown and 20 new users, this reports (20, 20).
            int positionStart = mLikeList.size();
            int itemCount = likeArray.length();
            for (int i = 0; i < likeArray.length(); i++) {
                User mLikeUser = new User();
                mLikeUser.parse((JSONObject) likeArray.get(i));
                mLikeList.add(mLikeUser);
            }
            mRecyclerAdapter.notifyItemRangeInserted(positionStart,itemCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
