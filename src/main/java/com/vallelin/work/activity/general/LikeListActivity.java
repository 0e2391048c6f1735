/*
 * Shows a paged list of users who liked an object, fetched from /like/like_list.php in pages of 20
 * with oid and otype taken from the launching intent. onCreate binds the swipe layout and list to
 * BaseListActivity, sets the URL, page size and parameters, then calls reload. A fresh first page
 * arrives in onDataReceived, which merges it into userList in place. Further pages arrive in
 * onMoreDataReceived, which appends them.
 */
package com.vallelin.work.activity.general;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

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

public class LikeListActivity extends BaseListActivity {
    private List<User> userList = new ArrayList<>();
    private HeaderFooterAdapter adapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_like_list);

        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        MyRecyclerView rv_like = (MyRecyclerView) findViewById(R.id.rv_like_list);
        //流布局
        rv_like.setLayoutManager(new LinearLayoutManager(this));
        // The wrapper shares userList with UserAdapter, so the handlers change userList and then
        // notify the wrapper.
        adapter = new HeaderFooterAdapter(this, new UserAdapter(this, userList));
        rv_like.setAdapter(adapter);
        super.bindViews(swipeRefreshLayout, rv_like);

        //networking
        super.setUrl("/like/like_list.php");
        super.setPageSize(20);

        Intent intent = getIntent();
        // The extras are concatenated without URL encoding; a missing extra becomes the text
        // "null".
        String params = "oid=" + intent.getStringExtra("oid")
                + "&otype=" + intent.getStringExtra("otype");
        super.setParams(params);

        reload();
    }

    @Override
    public void onDataReceived(String response) {
        try {
            //解析返回的json字符串，并转换为模型对象
            JSONObject jsonObject = new JSONObject(response);
            // If likeUserList is missing, the JSONException is caught below and the list stays as
            // it was.
            JSONArray jsonArray = jsonObject.getJSONArray("likeUserList");
            List<User> newList = new ArrayList<User>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                User user = new User();
                user.parse(obj);
                newList.add(user);
            }
            //遍历新数据，与旧数据比对，有变化，则替换原ListData数组内容；无数据，则加载新内容
            for (int i = 0; i < newList.size(); i++) {
                User newData = newList.get(i);
                if (i < userList.size()) {
                    User oldData = userList.get(i);
                    if (!oldData.getKey().equals(newData.getKey())) {//判断是否数据发生了变化
                        userList.set(i, newData);
                        adapter.notifyItemChanged(i);
                    }
                } else {
                    userList.add(i, newData);
                    adapter.notifyItemInserted(i);
                }
            }
            //如果旧数据比新数据多，则将多的旧数据移除
            int oldSize = userList.size();
            int newSize = newList.size();
            if (oldSize > newSize) {
                // Removes from the end so the remaining indices stay valid for each
                // notifyItemRemoved.
                for (int i = oldSize - 1; i >= newSize; i--) {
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
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("likeUserList");
            // Captured before appending. With 20 rows and 20 new ones, this notifies the range
            // starting at 20 with count 20.
            int start = userList.size();
            int count = jsonArray.length();
            List<User> moreList = new ArrayList<User>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                User user = new User();
                user.parse(obj);
                moreList.add(user);
            }
            userList.addAll(moreList);
            adapter.notifyItemRangeInserted(start, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
