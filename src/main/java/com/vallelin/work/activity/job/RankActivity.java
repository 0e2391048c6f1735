package com.vallelin.work.activity.job;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.custom.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rank lists of paid orders in two tabs: subsidies paid, then recommend rewards paid. A true
 * "recommend" extra opens on the recommend tab.
 */
public class RankActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        // The fragment order must match the titles of R.array.tab_rank.
        String[] tabTitles = getResources().getStringArray(R.array.tab_rank);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new JobRankSubsidyFragment());
        fragments.add(new JobRankRecommendFragment());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabTitles, fragments));
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        if (getIntent().getBooleanExtra("recommend", false)) {
            viewPager.setCurrentItem(1);
        }
    }
}
