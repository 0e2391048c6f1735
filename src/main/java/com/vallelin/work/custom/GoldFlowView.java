/*
 * A RelativeLayout that keeps its Context and can take one tracked child, currentView, back out of
 * the layout.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class GoldFlowView extends RelativeLayout {

    private View currentView;
    private Context context;

    public GoldFlowView(Context context) {
        super(context);
        this.context = context;
    }

    public GoldFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GoldFlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * 移除当前显示的View
     */
    public void removeCurrentView() {
        // Does nothing while currentView is null. The field keeps its reference after the view is
        // removed.
        if(currentView != null) {
            removeView(currentView);
        }
    }

}
