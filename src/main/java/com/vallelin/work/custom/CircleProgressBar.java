/*
 * Draws a circular progress indicator: a full background circle, then an arc or pie wedge in the
 * progress colour that starts at 12 o'clock and runs clockwise. Stroke width, colours, maximum,
 * initial progress and stroke or fill style come from XML attributes, with the field values as
 * defaults. One Paint is shared, and only its colour is switched between the two draws.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vallelin.work.R;

public class CircleProgressBar extends View {
    /**
     * In pixels; the XML dimension is converted and truncated to an int.
     */
    private int strokeWidth = 10;
    private int bgColor = Color.parseColor("#CCCCCC"); //背景色
    private int progressColor = Color.parseColor("#01AF63");//进度色
    private int maxProgress = 360;
    private int progress = 0;
    private Paint.Style style;
    private Paint paint;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 获取自定义属性和默认值
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CircleProgressBar);
        strokeWidth = (int) mTypedArray.getDimension(R.styleable.CircleProgressBar_circleWidth, strokeWidth);

        bgColor = mTypedArray.getColor(R.styleable.CircleProgressBar_bgColor, bgColor);

        progressColor = mTypedArray.getColor(R.styleable.CircleProgressBar_progressColor, progressColor);

        maxProgress = mTypedArray.getInt(R.styleable.CircleProgressBar_maxProgress, maxProgress);

        progress = mTypedArray.getInt(R.styleable.CircleProgressBar_progress, progress);

        int styleInt = mTypedArray.getInt(R.styleable.CircleProgressBar_progressStyle, 0);
        // Attribute value 0 gives a ring outline; any other value gives a filled pie.
        style = (styleInt == 0 ? Paint.Style.STROKE : Paint.Style.FILL);

        mTypedArray.recycle();

        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(bgColor);
        paint.setAntiAlias(true);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the width is read, so the circle is sized and centred as if the view were square.
        int centerPoint = getWidth() / 2;
        // Pulls the radius in by half the stroke so the stroke stays inside the view: width 200
        // and stroke 10 give centre 100 and radius 95.
        int radius = centerPoint - strokeWidth / 2;
        // 绘制背景圆
        paint.setColor(bgColor);
        canvas.drawCircle(centerPoint, centerPoint, radius, paint);
        // 绘制进度圆弧
        paint.setColor(progressColor);
        float left = centerPoint - radius;
        float top = left;
        float right = centerPoint + radius;
        float bottom = right;
        RectF oval = new RectF(left, top, right, bottom);
        // The sweep uses integer maths: progress 33 of 100 gives 3300 / 100... more exactly 33 *
        // 360 / 100 = 118 degrees; a start angle of 270 is the top of the circle.
        canvas.drawArc(oval, 270, progress * 360 / maxProgress, (style == Paint.Style.FILL), paint);
    }

    public void setProgress(int progress) {
        // Values above maxProgress are clamped; postInvalidate allows this to be called from a
        // non-UI thread.
        this.progress = (progress > maxProgress ? maxProgress : progress);
        postInvalidate();
    }
}
