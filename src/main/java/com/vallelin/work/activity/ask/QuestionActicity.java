/*
 * Shows the question board: a search entry, an ask button, three QuestionListFragment tabs in a
 * ViewPager, and a header that counts new answers. Each tab gets a different "arg" query: good,
 * newquestion or newanswer. Local broadcasts keep the tabs in step. ASK_QUESTION reloads every
 * tab, ANSWER_QUESTION and QUESTION_DELETE pass the question id to each tab, and QUESTION_ANSWERED
 * and LOGOUT redraw the header. The header is also rebuilt from userPrefs on every resume.
 */
package com.vallelin.work.activity.ask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.activity.my.MyAskActivity;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.TabPagerAdapter;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * 问答板块
 *
 */
public class QuestionActicity extends BaseSupportActivity {
    private ViewPager viewPager;
    private View header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        initViews();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ASK_QUESTION");
        filter.addAction("ANSWER_QUESTION");
        filter.addAction("QUESTION_DELETE");
        filter.addAction("QUESTION_ANSWERED");
        filter.addAction("LOGOUT");
        // The receiver is registered after initViews, so viewPager and header exist when a
        // broadcast arrives. It is removed in onDestroy.
        broadcastManager.registerReceiver(this.receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counts are read again on every resume, so answers seen elsewhere are reflected when
        // the user returns.
        updateNoticeBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void initViews() {
        ((TextView)this.findViewById(R.id.search_hint)).setHint(this.getString(R.string.question_searcher));

        LinearLayout searchBox = (LinearLayout) findViewById(R.id.searchbox);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuestionActicity.this, QuestionSearchActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout askQuestion = (LinearLayout) findViewById(R.id.ask_question);
        // Opening the ask screen goes through LoginCheckClickListener, which runs click itself.
        askQuestion.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View view) {
                Intent intent = new Intent(QuestionActicity.this, AskQuestionActivity.class);
                startActivity(intent);
            }
        });

        // The tabhost_ask array needs at least three titles. The same titles are passed to the
        // adapter below.
        String[] titles = getResources().getStringArray(R.array.tabhost_ask);
        TabLayout mTabs = (TabLayout) findViewById(R.id.tabs);
        mTabs.addTab(mTabs.newTab().setText(titles[0]));
        mTabs.addTab(mTabs.newTab().setText(titles[1]));
        mTabs.addTab(mTabs.newTab().setText(titles[2]));
        List<Fragment> mFragmentList = new ArrayList<>();
        QuestionListFragment f1 = new QuestionListFragment();
        Bundle args1 = new Bundle();
        args1.putString("arg", "tab=good");
        f1.setArguments(args1);
        mFragmentList.add(f1);
        QuestionListFragment f2 = new QuestionListFragment();
        Bundle args2 = new Bundle();
        args2.putString("arg", "tab=newquestion");
        f2.setArguments(args2);
        mFragmentList.add(f2);
        QuestionListFragment f3 = new QuestionListFragment();
        Bundle args3 = new Bundle();
        args3.putString("arg", "tab=newanswer");
        f3.setArguments(args3);
        mFragmentList.add(f3);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabPagerAdapter viewpageradapter = new TabPagerAdapter(getSupportFragmentManager(), titles, mFragmentList);
        viewPager.setAdapter(viewpageradapter);
        mTabs.setupWithViewPager(viewPager);

        header = findViewById(R.id.header);
        // The header stays hidden until updateNoticeBar finds a non-zero count.
        header.setVisibility(View.GONE);
    }

    /**
     * Does nothing without an adapter or with fewer than three pages. Pages 0 to 2 are assumed to
     * be QuestionListFragment.
     */
    private void refreshFragments() {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (count < 3) {
            return;
        }
        QuestionListFragment f1 = (QuestionListFragment) adapter.getItem(0);
        QuestionListFragment f2 = (QuestionListFragment) adapter.getItem(1);
        QuestionListFragment f3 = (QuestionListFragment) adapter.getItem(2);
        // refreshList is called only on a fragment that is added or detached. A fragment that is
        // neither is skipped.
        if (!f1.isAdded() && !f1.isDetached()) {
        } else {
            f1.refreshList();
        }
        if (!f2.isAdded() && !f2.isDetached()) {
        } else {
            f2.refreshList();
        }
        if (!f3.isAdded() && !f3.isDetached()) {
        } else {
            f3.refreshList();
        }
    }

    /**
     * Uses the same guards as refreshFragments. questionId is null when the broadcast carried no
     * "questionid".
     */
    private void notifyAnswerAdded(String questionId) {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (count < 3) {
            return;
        }
        QuestionListFragment f1 = (QuestionListFragment) adapter.getItem(0);
        QuestionListFragment f2 = (QuestionListFragment) adapter.getItem(1);
        QuestionListFragment f3 = (QuestionListFragment) adapter.getItem(2);
        if (!f1.isAdded() && !f1.isDetached()) {
        } else {
            f1.onAnswerAdded(questionId);
        }
        if (!f2.isAdded() && !f2.isDetached()) {
        } else {
            f2.onAnswerAdded(questionId);
        }
        if (!f3.isAdded() && !f3.isDetached()) {
        } else {
            f3.onAnswerAdded(questionId);
        }
    }

    /**
     * Uses the same guards again, passing the deleted id on to each tab.
     */
    private void notifyQuestionDeleted(String questionId) {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (count < 3) {
            return;
        }
        QuestionListFragment f1 = (QuestionListFragment) adapter.getItem(0);
        QuestionListFragment f2 = (QuestionListFragment) adapter.getItem(1);
        QuestionListFragment f3 = (QuestionListFragment) adapter.getItem(2);
        if (!f1.isAdded() && !f1.isDetached()) {
        } else {
            f1.onQuestionDeleted(questionId);
        }
        if (!f2.isAdded() && !f2.isDetached()) {
        } else {
            f2.onQuestionDeleted(questionId);
        }
        if (!f3.isAdded() && !f3.isDetached()) {
        } else {
            f3.onQuestionDeleted(questionId);
        }
    }

    /**
     * Hidden first, so a zero total leaves the bar hidden. With 2 follows and 3 answers the text
     * shows 5. The follow extra is set only when followNum is above 0.
     */
    private void updateNoticeBar() {
        final int followNum = userPrefs.getFollowAnswerNum();
        final int answerNum = userPrefs.getAnswerNum();
        header.setVisibility(View.GONE);
        final int totalNum = followNum + answerNum;
        // The header is hidden first, so a total of zero leaves it hidden. With 2 follows and 3
        // answers, the text shows 5. The follow extra is set only when followNum is above 0.
        if (totalNum > 0) {
            LinearLayout viewNewAnswer = (LinearLayout) header.findViewById(R.id.layout_notice_answer);
            viewNewAnswer.setOnClickListener(new LoginCheckClickListener() {
                @Override
                public void click(View view) {
                    Intent intent = new Intent(QuestionActicity.this, MyAskActivity.class);
                    if (followNum > 0) {
                        intent.putExtra("follow", true);
                    }
                    startActivity(intent);
                }
            });
            ((TextView)header.findViewById(R.id.new_answer_num))
                    .setText(getString(R.string.new_answer_num).replace("{num}", String.valueOf(totalNum)));

            // Builds at most three distinct, non-empty ids, taking answer users first and then
            // follow users. For example, "a,b" and "b,c,d" give a, b, c.
            String[] answerUserIds = userPrefs.getAnswerUser().split(",");
            String[] followUserIds = userPrefs.getFollowAnswerUser().split(",");
            List<String> userIds = new ArrayList<>();
            for (String id : answerUserIds) {
                if (!TextUtils.isEmpty(id) && !userIds.contains(id) && userIds.size() < 3) {
                    userIds.add(id);
                }
            }
            for (String id : followUserIds) {
                if (!TextUtils.isEmpty(id) && !userIds.contains(id) && userIds.size() < 3) {
                    userIds.add(id);
                }
            }
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();

            RelativeLayout layout = (RelativeLayout)header.findViewById(R.id.layout_usericon);
            layout.removeAllViews();
            int iconSize = DensityUtil.dpToPx(this, 30.0F);
            for (int i = 0; i < userIds.size(); i++) {
                String userid = userIds.get(i);
                CircleImageView childView = new CircleImageView(this);
                childView.setBorderWidth(1);
                childView.setBorderColor(ContextCompat.getColor(this, R.color.white));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
                // Each icon is shifted by 30dp minus 7dp, so neighbouring icons overlap by 7dp.
                params.leftMargin = (i * (iconSize - DensityUtil.dpToPx(this, 7.0F)));
                childView.setLayoutParams(params);
                // The user id string is given to the image loader as the image URL.
                childView.setImageUrl(userid, imageLoader);
                layout.addView(childView);
            }

            header.setVisibility(View.VISIBLE);
            header.invalidate();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // questionid is read for every action but used only by the answer and delete
                // cases.
                String questionId = intent.getStringExtra("questionid");
                switch (action) {
                    case "ASK_QUESTION":
                        refreshFragments();
                        break;
                    case "ANSWER_QUESTION":
                        notifyAnswerAdded(questionId);
                        break;
                    case "QUESTION_DELETE":
                        notifyQuestionDeleted(questionId);
                        break;
                    // QUESTION_ANSWERED falls through to LOGOUT, and both only redraw the header.
                    case "QUESTION_ANSWERED":
                    case "LOGOUT":
                        updateNoticeBar();
                        break;
                }
            }
        }
    };
}
