package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * A row of text labels that wraps onto further lines when the next label does not fit the width.
 * The labels are TextViews built from a list of texts, each with its own colour and background
 * where given, and a tap reports the label's position in that list.
 */
public class MultipleTextViewGroup extends ViewGroup {

	private int textColor = 0xff333333;
	/** In sp. */
	private float textSize = 14;
	private int textBackground;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	private int verticalMargin;
	private int horizontalMargin;
	/** Width to wrap at; 0 takes the width the parent gives. */
	private int layoutWidth;
	private OnMultipleTVItemClickListener onMultipleTVItemClickListener;

	public MultipleTextViewGroup(Context context) {
		super(context);
	}

	public MultipleTextViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultipleTextViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	/** Text size of the labels, in sp. */
	public void setTextSize(float size) {
		this.textSize = size;
	}

	/** Background drawable resource of the labels. */
	public void setTextBackground(int resId) {
		this.textBackground = resId;
	}

	public void setTextPadding(int left, int top, int right, int bottom) {
		this.paddingLeft = left;
		this.paddingTop = top;
		this.paddingRight = right;
		this.paddingBottom = bottom;
	}

	/** Space between lines, and between labels on a line, in pixels. */
	public void setTextMargin(int vertical, int horizontal) {
		this.verticalMargin = vertical;
		this.horizontalMargin = horizontal;
	}

	/** The width, in pixels, at which the labels wrap. */
	public void setLayoutWidth(int width) {
		this.layoutWidth = width;
		requestLayout();
	}

	public void setOnMultipleTVItemClickListener(OnMultipleTVItemClickListener listener) {
		this.onMultipleTVItemClickListener = listener;
	}

	/**
	 * Adds one label per text, after the labels already shown. Entry i of textColors (a colour)
	 * and of backgrounds (a drawable resource) is given to label i where the list has one;
	 * otherwise the label takes the group's colour and background.
	 */
	public void setTextViews(List<String> texts, List<Integer> textColors, List<Integer> backgrounds) {
		for (int i = 0; i < texts.size(); i++) {
			final int position = i;
			TextView label = new TextView(getContext());
			label.setText(texts.get(i));
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			label.setTextColor(i < textColors.size() ? textColors.get(i) : textColor);
			int background = i < backgrounds.size() ? backgrounds.get(i) : textBackground;
			if (background != 0) {
				label.setBackgroundResource(background);
			}
			label.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			label.setSingleLine(true);
			label.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onMultipleTVItemClickListener != null) {
						onMultipleTVItemClickListener.onMultipleTVItemClick(v, position);
					}
				}
			});
			addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxWidth = layoutWidth > 0 ? layoutWidth : MeasureSpec.getSize(widthMeasureSpec);
		if (layoutWidth <= 0 && widthMode == MeasureSpec.UNSPECIFIED) {
			maxWidth = Integer.MAX_VALUE;
		}
		int lineLimit = maxWidth - getPaddingLeft() - getPaddingRight();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, lineLimit), MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int lineWidth = 0;
		int lineHeight = 0;
		int widest = 0;
		int totalHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			child.measure(childWidthSpec, childHeightSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (lineWidth > 0 && lineWidth + horizontalMargin + w > lineLimit) {
				// The label starts a new line.
				widest = Math.max(widest, lineWidth);
				totalHeight += lineHeight + verticalMargin;
				lineWidth = w;
				lineHeight = h;
			} else {
				lineWidth += (lineWidth > 0 ? horizontalMargin : 0) + w;
				lineHeight = Math.max(lineHeight, h);
			}
		}
		widest = Math.max(widest, lineWidth);
		totalHeight += lineHeight;

		int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
				: Math.min(maxWidth, widest + getPaddingLeft() + getPaddingRight());
		int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int lineLimit = (layoutWidth > 0 ? Math.min(layoutWidth, r - l) : r - l) - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > lineLimit) {
				x = getPaddingLeft();
				y += lineHeight + verticalMargin;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + horizontalMargin;
			lineHeight = Math.max(lineHeight, h);
		}
	}

	public interface OnMultipleTVItemClickListener {
		void onMultipleTVItemClick(View view, int position);
	}
}
