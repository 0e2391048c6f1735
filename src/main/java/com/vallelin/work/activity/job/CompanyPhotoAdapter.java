package com.vallelin.work.activity.job;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the company photo pager in TabJobDetailFragment. It shows the caller's list of views
 * itself, so the caller refills that list and calls notifyDataSetChanged.
 */
public class CompanyPhotoAdapter extends PagerAdapter {
    private List<View> mViewList;

    public CompanyPhotoAdapter(List<View> viewList) {
        mViewList = viewList;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViewList.get(position);
        // A page view kept in the list may still sit in the pager after a refill.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt whenever the list is refilled.
        return POSITION_NONE;
    }
}
