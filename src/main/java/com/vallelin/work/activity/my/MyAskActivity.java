/*
 * Shows three tabs of question lists. They are asked questions, answers and followed questions,
 * and a red dot marks the third tab while the stored follow-answer count is above 0.
 * updateFollowTabBadge reads that count from userPrefs. It runs on each onResume and whenever a
 * local "QUESTION_ANSWERED" broadcast arrives. The receiver is registered in onCreate and removed
 * in onDestroy. A "follow" extra opens the third tab directly.
 */
package com.vallelin.work.activity.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.TabPagerAdapter;
import com.vallelin.work.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 《我的—提问》
 */
public class MyAskActivity extends BaseSupportActivity {

    /**
     * Kept as a field because updateFollowTabBadge looks up the third tab after onCreate.
     */
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_items);

        ((TextView)findViewById(R.id.title)).setText(getString(R.string.my_ask));

        // The array must hold at least three entries, since indexes 0 to 2 are read.
        String[] tabTitles = getResources().getStringArray(R.array.tabhost_my_ask);

        tabLayout = (TabLayout)findViewById(R.id.tabs_my_items);
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[0]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
        tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));

        // The order must match tabTitles. Index 2 is the follow tab used by the badge and the
        // "follow" extra.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new QuestionListFragment());
        fragments.add(new AnswerListFragment());
        fragments.add(new FollowQuestionFragment());

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager_my_items);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments));
        tabLayout.setupWithViewPager(pager);

        // Only the presence of the extra matters; its value is ignored.
        if (getIntent().hasExtra("follow")) {
            pager.setCurrentItem(2);
        }

        // Registered for the whole activity lifetime, so the badge also updates while another
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(answerReceiver, new IntentFilter("QUESTION_ANSWERED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateFollowTabBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(answerReceiver);
    }

    private void updateFollowTabBadge() {
        int fellowUnreadCount = userPrefs.getFollowAnswerNum();

        // getTabAt returns null for an index out of range, so both branches check for null.
        TabLayout.Tab tab = tabLayout.getTabAt(2);
        if (fellowUnreadCount > 0) {
            // A new custom view is built on each call and replaces any earlier one.
            TextView textView = new TextView(this);
            // The label is a fixed literal rather than tabTitles[2], so the badged tab does not
            // follow changes to the array.
            textView.setText("关注");
            // The id lets the dot's LEFT_OF rule below place the dot relative to this text.
            textView.setId(R.id.tab_item_text);
            textView.setTextColor(createTextColor(ContextCompat.getColor(this, R.color.gray_999), ContextCompat.getColor(this, R.color.main2)));

            RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            textView.setLayoutParams(textParams);

            layout.addView(textView);

            IconTextView iconTextView = new IconTextView(this);
            iconTextView.setText(getString(R.string.ico_dot));
            iconTextView.setTextColor(ContextCompat.getColor(this, R.color.red));
            iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Places the dot 7 dp to the left of the centred label, centred vertically.
            params.rightMargin = DensityUtil.dp2px(this, 7);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.LEFT_OF, textView.getId());
            iconTextView.setLayoutParams(params);

            layout.addView(iconTextView);

            if (tab != null) {
                tab.setCustomView(layout);
            }
        } else {
            if (tab != null) {
                // Passing null removes the custom view, so the tab shows its default label again.
                tab.setCustomView((View) null);
            }
        }
    }

    private BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "QUESTION_ANSWERED":
                    updateFollowTabBadge();
                    break;
            }
        }
    };


    /**
     * ColorStateList uses the first state set that matches. The selected state is listed first and
     * the empty set, which matches any state, is listed last as the fallback. A selected tab gets
     * selectedColor; any other gets normalColor. Swapping the order would stop selectedColor from
     * ever showing.
     */
    private static ColorStateList createTextColor(int normalColor, int selectedColor) {
        int[] colors = {selectedColor, normalColor};
        int[][] statu = new int[2][1];
        statu[0] = new int[] { android.R.attr.state_selected };
        statu[1] = new int[] { };
        return new ColorStateList(statu, colors);
    }
}
