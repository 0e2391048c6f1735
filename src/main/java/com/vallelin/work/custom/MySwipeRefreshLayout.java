/*
 * Extends the support SwipeRefreshLayout to switch among loading, fail, empty and content states
 * by inserting a lazily inflated status view into this layout's parent at this layout's own index.
 * Each show method first calls removeStatusViews, so at most one of the three status views is
 * attached at a time. Loading hides this layout. Fail and empty keep it visible but clear its
 * background and make its direct RecyclerView children transparent. showContent restores the
 * background captured at construction and full alpha. The show methods need this layout to already
 * have a ViewGroup parent, since they cast getParent() and insert into it.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;

@SuppressLint("ClickableViewAccessibility")
public class MySwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /**
     * When true, both touch hooks return true without consulting the base class, so neither the
     * pull gesture nor the children get the events.
     */
    private boolean intercept = false;

    private View loadingView;
    private View failView;
    private View emptyView;
    private String emptyStr;

    /**
     * Captured once after the base constructor, so it includes any XML background from the
     * two-argument constructor. hideRecyclerViews clears the background with
     * setBackgroundResource(0), and showContent puts this value back.
     */
    private Drawable defaultBackground;

    public MySwipeRefreshLayout(Context context) {
        super(context);
        this.setColorSchemeResources(R.color.main);
        defaultBackground = getBackground();
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setColorSchemeResources(R.color.main);
        defaultBackground = getBackground();
    }

    /**
     * 是否拦截触碰事件
     *
     * @param is 拦截开关
     */
    public void setIsIntercept(boolean is) {
        intercept = is;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit evaluation means the base class never sees the event while intercepting,
        // so its drag tracking does not start.
        return intercept || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return intercept || super.onTouchEvent(event);
    }

    /**
     * Nested scrolling from children is refused while refreshing; otherwise the base class
     * decides.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Both conditions must hold: no nested scroll starts during a refresh, and otherwise the
        // base class decides.
        return !isRefreshing() && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    /**
     * 显示Loading状态
     * 动态加载资源布局
     */
    public void showLoading() {
        // Clearing any fail or empty view first keeps only one status view in the parent.
        removeStatusViews();
        if (loadingView == null) {
            loadingView = LayoutInflater.from(this.getContext()).inflate(R.layout.loading, null, false);
            // Inflating with a null root drops the layout's own root params, so fill-both params
            // are set here; the view is created once and reused on later calls.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            loadingView.setLayoutParams(lp);
        }
        ImageView imageView = (ImageView) loadingView.findViewById(R.id.loading);
        // The cast requires the image's background to be an AnimationDrawable. Posting the start
        // defers it until after this method has added the view to the parent.
        final AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
        imageView.post(new Runnable() {
            @Override
            public void run() {
                animationDrawable.start();
            }
        });
        if (loadingView.getParent() == null) {
            ViewGroup parent = (ViewGroup) getParent();
            // Inserting at this layout's index places the status view immediately before it and
            // shifts this layout one slot later.
            int index = parent.indexOfChild(this);
            parent.addView(loadingView, index);
        }
        // INVISIBLE rather than GONE keeps this layout's space reserved while the loading view
        // shows.
        this.setVisibility(INVISIBLE);
    }

    /**
     * 显示请求失败状态
     */
    public void showFail() {
        removeStatusViews();
        if (failView == null) {
            failView = LayoutInflater.from(this.getContext()).inflate(R.layout.fail, null, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            failView.setLayoutParams(lp);
        }
        if (failView.getParent() == null) {
            ViewGroup parent = (ViewGroup) getParent();
            int index = parent.indexOfChild(this);
            parent.addView(failView, index);
        }
        // Unlike loading, this leaves the layout visible and hides only its RecyclerView children.
        hideRecyclerViews();

    }

    /**
     * 设置空数据时的提示文字
     */
    public void setEmptyStr(String str) {
        emptyStr = str;
    }

    /**
     * 显示空数据状态
     */
    public void showEmpty() {
        removeStatusViews();
        if (emptyView == null) {
            emptyView = LayoutInflater.from(this.getContext()).inflate(R.layout.empty, null, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            emptyView.setLayoutParams(lp);
        }
        TextView textView = (TextView) emptyView.findViewById(R.id.list_empty);
        // emptyStr stays null until setEmptyStr is called, and TextView shows null as empty text.
        textView.setText(emptyStr);
        if (emptyView.getParent() == null) {
            ViewGroup parent = (ViewGroup) getParent();
            int index = parent.indexOfChild(this);
            parent.addView(emptyView, index);
        }
        hideRecyclerViews();
    }

    /**
     * Undoes both status modes: it clears the INVISIBLE set by showLoading, and it restores the
     * background and alpha that hideRecyclerViews changed.
     */
    public void showContent() {
        removeStatusViews();
        this.setVisibility(VISIBLE);
        setBackground(defaultBackground);
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View sub = this.getChildAt(i);
            if (sub instanceof RecyclerView) {
                sub.setAlpha(1);
            }
        }
    }

    /**
     * Only direct children that are RecyclerViews are faded. Alpha 0 leaves them in the layout,
     * where showContent can bring them back with alpha 1.
     */
    private void hideRecyclerViews() {
        this.setVisibility(VISIBLE);
        this.setBackgroundResource(0);
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View sub = this.getChildAt(i);
            if (sub instanceof RecyclerView) {
                sub.setAlpha(0);
            }
        }
    }

    /**
     * Each view is removed from whichever parent currently holds it. Views that were never
     * inflated are null and are skipped.
     */
    public void removeStatusViews() {
        if (loadingView != null && loadingView.getParent() != null) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        if (failView != null && failView.getParent() != null) {
            ((ViewGroup) failView.getParent()).removeView(failView);
        }
        if (emptyView != null && emptyView.getParent() != null) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
    }
}
