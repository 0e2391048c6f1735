/*
 * Lays children out left to right, wrapping to a new row when the next child would not fit, and
 * sizes itself from the resulting rows. onMeasure measures the children and picks its own width
 * from the width mode. It then splits the children into Line objects, each recording its views,
 * summed width and tallest height, and stores them in the shared lines list. onLayout places
 * children purely from that list, so it relies on onMeasure having run first. Spacing, alignment
 * and stretch-to-fill come from one LayoutConfig, read from XML attributes and changeable through
 * the setters.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vallelin.work.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 类似FlowLayout的外观，如果两个条目宽度和大于容器宽度，则放入下一行
 * <p/>
 * 区别在于：
 * 1、支持每行对齐方式
 * 2、支持每行设置是否对齐
 * 3、行高为该行最高的子View高度，而不是统一高度
 *
 */
public class WrapLinearLayout extends ViewGroup {

    /**
     * Holds spacing, gravity and fill settings; all stay zero or false when no attributes were
     * given.
     */
    private LayoutConfig config;

    /**
     * Rebuilt on every measure pass and read by onLayout.
     */
    private List<Line> lines = new ArrayList<Line>();

    public WrapLinearLayout(Context context) {
        this(context, null);
    }


    public WrapLinearLayout(Context context, AttributeSet attts) {
        this(context, attts, R.style.WarpLinearLayoutDefault);
    }

    public WrapLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        config = new LayoutConfig(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();

        // 必须要先测量子View大小，不然拿不到最后的宽高
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // 自身大小
        int selfWidth = 0;

        // warp_content
        if (widthMode == MeasureSpec.AT_MOST) {
            // Wrap-content width puts all children in one row with spaces between them, adds
            // padding, and caps the result at the offered size. For example, children of 100 and
            // 120 px with a 10 px space and 16 px padding give 246, so with 200 available the
            // width becomes 200.
            int maxWidth = 0;

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (i != 0)
                    maxWidth += config.horizontalSpace;
                maxWidth += child.getMeasuredWidth();
            }

            maxWidth += getPaddingLeft() + getPaddingRight();

            if (maxWidth <= widthSize) {
                selfWidth = maxWidth;

            } else selfWidth = widthSize;
        }

        // 自适应父容器，特殊用途，慎用
        else if (widthMode == MeasureSpec.UNSPECIFIED) {
            // No limit is offered, so the width is the single-row total without any cap.
            int wrapWidth = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (i != 0)
                    wrapWidth += config.horizontalSpace;
                wrapWidth += child.getMeasuredWidth();
            }
            wrapWidth += getPaddingLeft() + getPaddingRight();
            selfWidth = wrapWidth;
        }
        // mathc_parent
        else {
            // EXACTLY mode takes the offered width as is.
            selfWidth = widthSize;
        }


        int selfHeight = 0;

        Line line = new Line();
        lines.clear();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // Line.width already includes horizontal padding, and a space is added even when the
            // row is empty. For example, with width 300, a row at 250, a 50 px child and a 10 px
            // space, 310 > 300, so the child wraps.
            if (line.width + child.getMeasuredWidth() + config.horizontalSpace > selfWidth) {

                // 特殊情况，即当前行没有元素，但当前元素宽度已经大于父容器宽，则单独占用一行
                if (line.views.size() == 0) {
                    line.addItem(child);
                    lines.add(line);

                    // A fresh row is started so the oversized child stays alone on its own row.
                    line = new Line();
                }
                // 已超出容器范围，换一行
                else {
                    // The full row is saved and the child opens the next row without a fit check
                    // of its own; the following child decides whether that row closes.
                    lines.add(line);
                    line = new Line();
                    line.addItem(child);
                }
            }
            // 没有超出当前行范围，添加
            else {
                line.addItem(child);
            }
        }

        // 最后一行元素数量是0，并且添加到集合里了，则不加入集合
        if (line.views.size() > 0 && !lines.contains(line)) {
            lines.add(line);
        }


        // 累加所有行的高度
        selfHeight += (getPaddingTop() + getPaddingBottom());
        // Rows are stacked with verticalSpace between them, not above the first row. For example,
        // rows 40 and 60 px high with a space of 8 and padding of 10 + 10 give 128.
        for (int i = 0; i < lines.size(); i++) {
            if (i != 0) {
                selfHeight += config.verticalSpace;
            }
            selfHeight += lines.get(i).height;
        }

        // 给定容器高度
        if (heightMode == MeasureSpec.AT_MOST) {
            if (selfHeight > heightSize)
                selfHeight = heightSize;
        }

        // 给定固定高度 不计算
        else if (heightMode == MeasureSpec.EXACTLY) {
            selfHeight = heightSize;
        }

        // In UNSPECIFIED height mode, the summed row height is kept unclamped.
        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are placed top-down starting below the top padding, and each child is aligned to
        // its row's top, not centred vertically.
        int aHeight = getPaddingTop();

        for (int i = 0; i < lines.size(); i++) {
            int aWidth = getPaddingLeft();

            Line line = lines.get(i);
            // 当前行剩余宽度
            int remainWidth = getMeasuredWidth() - line.width;

            for (int j = 0; j < line.views.size(); j++) {
                View view = line.views.get(j);

                // 设置是否对齐
                if (isFull()) {
                    // In fill mode, each child is widened by an equal share of the leftover width,
                    // and the next child shifts by the same share. For example, with a measured
                    // width of 300 and a row of 240 holding three children, remainWidth is 60, so
                    // each child gains 20 px; integer division drops any remainder.
                    view.layout(aWidth, aHeight,
                            aWidth + view.getMeasuredWidth()
                                    + remainWidth / line.views.size(),
                            aHeight + view.getMeasuredHeight());

                    // A GONE child still takes its width and share but gets no horizontal space
                    // after it.
                    if (view.getVisibility() != GONE) {

                        aWidth += view.getMeasuredWidth()
                                + config.horizontalSpace
                                + remainWidth / line.views.size();
                    } else {
                        aWidth += view.getMeasuredWidth() + remainWidth
                                / line.views.size();
                    }

                } else {

                    // 设置居中/居左/居右
                    switch (getGrivate()) {
                        // Gravity 0 shifts the whole row right by the leftover width, 2 shifts it
                        // by half, and 1 or any other value keeps it at the left padding. With 60
                        // px left over, right alignment offsets each child by 60 and centre
                        // alignment by 30.
                        case 0:
                            // 控件居右
                            view.layout(aWidth + remainWidth, aHeight, aWidth
                                    + remainWidth + view.getMeasuredWidth(), aHeight + view.getMeasuredHeight());
                            break;
                        case 2:
                            // 控件居中
                            view.layout(aWidth + remainWidth / 2, aHeight, aWidth
                                    + remainWidth / 2 + view.getMeasuredWidth(), aHeight + view.getMeasuredHeight());
                            break;
                        case 1:
                        default:
                            // 控件居左
                            view.layout(aWidth, aHeight, aWidth + view.getMeasuredWidth(),
                                    aHeight + view.getMeasuredHeight());
                            break;
                    }
                    // Same GONE rule as in fill mode: no space is added after a GONE child.
                    if (view.getVisibility() != GONE) {
                        aWidth += view.getMeasuredWidth() + config.horizontalSpace;
                    } else {
                        aWidth += view.getMeasuredWidth();
                    }
                }
            }
            // Advances by this row's own height, so rows of different heights stack with only
            // verticalSpace between them.
            aHeight += line.height + config.verticalSpace;
        }
    }

    /**
     * Returns the gravity code that onLayout uses: 0 right, 2 centre, anything else left.
     */
    public int getGrivate() {
        return config.gravity;
    }

    public float getHorizontalSpace() {
        return config.horizontalSpace;
    }

    public float getVerticalSpace() {
        return config.verticalSpace;
    }

    public boolean isFull() {
        return config.isFull;
    }

    /**
     * The setters only change the config and call neither requestLayout nor invalidate, so new
     * values apply on the next measure and layout pass.
     */
    public void setGrivate(int gravity) {
        config.gravity = gravity;
    }

    public void setHorizontalSpace(int horizontalSpace) {
        config.horizontalSpace = horizontalSpace;
    }

    public void setVerticalSpace(int verticalSpace) {
        config.verticalSpace = verticalSpace;
    }

    public void setIsFull(boolean isFull) {
        config.isFull = isFull;
    }


    /**
     * One row of children. It is an inner class because its initializer reads this view's padding
     * and addItem reads config.
     */
    private final class Line {
        private List<View> views = new ArrayList<View>();

        private int width;

        private int height;

        {
            // Starting width is the horizontal padding, so row widths compared against the
            // container width include it.
            width = getPaddingLeft() + getPaddingRight();
            height = 0;
        }

        private void addItem(View view) {

            // A space goes only between items, never before the first one.
            if (views.size() != 0) {
                width += config.horizontalSpace;
            }
            height = height > view.getMeasuredHeight() ? height : view
                    .getMeasuredHeight();
            width += view.getMeasuredWidth();

            views.add(view);
        }
    }

    private static final class LayoutConfig {
        private int horizontalSpace;

        private int verticalSpace;

        private boolean isFull;

        private int gravity;

        LayoutConfig(Context context, AttributeSet attrs) {
            // Without attributes, every setting stays zero or false, so gravity is 0, which
            // onLayout treats as right alignment.
            if (attrs == null) {
                return;
            }

            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.WrapLinearLayout);

            // gravity defaults to 1, left.
            gravity = a.getInt(R.styleable.WrapLinearLayout_grivate, 1);
            // Dimensions are converted to whole pixels, and missing ones default to 0.
            horizontalSpace = a.getDimensionPixelSize(R.styleable.WrapLinearLayout_horizontal_Space, 0);
            verticalSpace = a.getDimensionPixelSize(R.styleable.WrapLinearLayout_vertical_Space, 0);

            isFull = a.getBoolean(R.styleable.WrapLinearLayout_isFull, false);

            // Recycling returns the TypedArray to the shared pool, so it must not be read
            // afterwards.
            a.recycle();
        }
    }

}
