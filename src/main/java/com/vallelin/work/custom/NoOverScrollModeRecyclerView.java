/*
 * RecyclerView that turns off the overscroll edge effect. Each of the three constructors applies
 * it, so it holds whether the view is created in code or inflated from layout XML.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class NoOverScrollModeRecyclerView extends RecyclerView {

    public NoOverScrollModeRecyclerView(Context context) {
        super(context);

        noOverScrollMode();
    }

    public NoOverScrollModeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        noOverScrollMode();
    }

    public NoOverScrollModeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        noOverScrollMode();
    }

    /**
     * OVER_SCROLL_NEVER removes the glow or stretch shown when scrolling past either end.
     */
    private void noOverScrollMode() {
        setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

}
