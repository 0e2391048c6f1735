/*
 * A ScrollView whose height is limited to the screen height divided by 2.5, whatever height the
 * parent asks for.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class HalfScrollView extends ScrollView {

    public HalfScrollView(Context context) {
        super(context);
    }

    public HalfScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HalfScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            int screenHeight = displayMetrics.heightPixels;
            // AT_MOST lets shorter content stay short. For example, a 1920-pixel screen gives a
            // 768-pixel cap. An exact height from the layout is replaced as well.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (screenHeight / 2.5), MeasureSpec.AT_MOST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
