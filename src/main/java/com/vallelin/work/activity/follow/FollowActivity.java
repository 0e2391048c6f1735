/*
 * Shows a user's follows in two tabs, a user list and a topic list, for the uid taken from the
 * intent, with a title that says whether they are the signed-in user's own. Each tab's fragment
 * gets its own arguments Bundle holding the same uid. The fragments are listed in the same order
 * as the titles passed with them to TabPagerAdapter.
 */
package com.vallelin.work.activity.follow;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.custom.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FollowActivity extends BaseSupportActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_items);

        String uid = getIntent().getStringExtra("uid");
        // The non-empty check stops two missing uids, which TextUtils.equals counts as equal, from
        // being taken as the user's own page.
        boolean isMine = TextUtils.equals(uid, userPrefs.getUid()) && !TextUtils.isEmpty(userPrefs.getUid());
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(isMine ? R.string.my_follow : R.string.other_follow));

        // The array must hold at least two titles, or index 1 below throws.
        String[] tabHosts = getResources().getStringArray(R.array.tabhost_follow);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs_my_items);
        tabLayout.addTab(tabLayout.newTab().setText(tabHosts[0]));
        tabLayout.addTab(tabLayout.newTab().setText(tabHosts[1]));

        // Fragments are added in the same order as the titles: users first, then topics.
        List<Fragment> list = new ArrayList<>();
        UserFollowFragment userFollowFragment = new UserFollowFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        userFollowFragment.setArguments(args);
        list.add(userFollowFragment);
        TopicFollowFragment topicFollowFragment = new TopicFollowFragment();
        Bundle args2 = new Bundle();
        args2.putString("uid", uid);
        topicFollowFragment.setArguments(args2);
        list.add(topicFollowFragment);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_my_items);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabHosts, list));
        tabLayout.setupWithViewPager(viewPager);
    }
}
