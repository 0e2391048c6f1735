/*
 * Lays children out in one horizontal row and, after measuring, makes every child INVISIBLE from
 * the first one that overflows the available width onward.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AutoHiddenLinearLayout extends LinearLayout {
    
    public AutoHiddenLinearLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
    
    public AutoHiddenLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
    
    public AutoHiddenLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal LinearLayout measure runs first so the layout's own size is set; the children
        // are then measured again against the full width spec to get widths for the overflow
        // check.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        
        int sum = 0;
        int beginHideIndex = -1;
        
        // find the first child that no longer fits in the width
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            int width = view.getMeasuredWidth();
            sum += width;
            if (sum > parentWidth) {
                beginHideIndex = i;
                break;
            }
        }
        
        if (beginHideIndex >= 0) {
            for (int i = beginHideIndex; i < childCount; i++) {
                View view = getChildAt(i);
                // INVISIBLE keeps the child's space. Hidden children stay INVISIBLE on later
                // passes unless other code makes them visible again.
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
}
