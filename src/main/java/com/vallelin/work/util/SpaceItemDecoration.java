/*
 * Sets per-item offsets so items in a RecyclerView are separated by a fixed pixel spacing. In a
 * linear list each item gets a top gap, except the first one unless includeTop is set. Grid and
 * staggered layouts split the spacing between each item's left and right sides according to its
 * column, and give every item a bottom gap. GridLayoutManager extends LinearLayoutManager, so for
 * a grid the linear block runs first and the grid block then overwrites top.
 */
package com.vallelin.work.util;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * 这是一个给RecyclerView添加间隙的ItemDecoration
 */

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gap size in pixels, applied as the vertical gap and shared out horizontally across the
     * columns.
     */
    private int spacing;
    private boolean includeTop = false;
    private boolean includeEdge = false;
    private boolean spanFirst = false;

    /**
     * 构造函数，传入分隔间隙像素值
     *
     * @param spacing 间隙像素值
     */
    public SpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    public void setIncludeTop(boolean b) {
        this.includeTop = b;
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        RecyclerView.LayoutManager lm = parent.getLayoutManager();

        // Also true for a GridLayoutManager, because it is a subclass; in that case the grid block
        // below replaces this top value.
        if (lm instanceof LinearLayoutManager) {
            outRect.top = spacing;
            if (parent.getChildAdapterPosition(view) == 0 && !includeTop) {
                outRect.top = 0;
            }
        }

        if (lm instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) lm).getSpanCount();
            // The span index comes from the item's layout params, which the layout manager fills
            // in when it places the item; the modulo below keeps it within 0..spanCount-1.
            int spanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            int position = parent.getChildAdapterPosition(view);

            // Example with spacing 30, three columns and includeEdge off: column 0 gets left 0 and
            // right 30-10=20, column 1 gets left 10 and right 30-20=10, column 2 gets left 20 and
            // right 30-30=0. Each neighbouring pair is then 20+10 = 30 apart.
            if (spanFirst && position == 0) {
                outRect.left = includeEdge ? spacing : 0;
                outRect.right = includeEdge ? spacing : 0;
                outRect.top = includeTop ? spacing : 0;
            } else {
                // 列号 * spacing / 列数
                outRect.left = spanIndex % spanCount == 0 && includeEdge ? spacing : spacing * (spanIndex % spanCount) / spanCount;

                // spacing - spacing * (列号+1) / 列数
                outRect.right = (spanIndex % spanCount + 1) == spanCount && includeEdge ? spacing : spacing - spacing * (spanIndex % spanCount + 1) / spanCount;
                // Only items in the first row, where position < spanCount, get a top gap, and only
                // when includeTop is set; lower rows are already spaced by the bottom offset of
                // the row above.
                outRect.top = position < spanCount && includeTop && !spanFirst ? spacing : 0;
            }
            // Every item, including those in the last row, gets a bottom gap.
            outRect.bottom = spacing;
        }


        // Same column arithmetic as the grid case; here spanIndex is the column the staggered
        // layout actually put the item in.
        if (lm instanceof StaggeredGridLayoutManager) {
            int spanCount = ((StaggeredGridLayoutManager) lm).getSpanCount();
            int spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            int position = parent.getChildAdapterPosition(view);

            if (spanFirst && position == 0) {
                outRect.left = includeEdge ? spacing : 0;
                outRect.right = includeEdge ? spacing : 0;
                outRect.top = includeTop ? spacing : 0;
            } else {

                // 列号 * spacing / 列数
                outRect.left = spanIndex % spanCount == 0 && includeEdge ? spacing : spacing * (spanIndex % spanCount) / spanCount;

                // spacing - spacing * (列号+1) / 列数
                outRect.right = (spanIndex % spanCount + 1) == spanCount && includeEdge ? spacing : spacing - spacing * (spanIndex % spanCount + 1) / spanCount;
                outRect.top = position < spanCount && includeTop && !spanFirst ? spacing : 0;
            }
            outRect.bottom = spacing;
        }
    }
}
