package com.vallelin.work.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items: three rows show, the middle one is the selection. After a fling
 * or drag the wheel settles on the nearest item and tells the listener.
 */
public class WheelView extends ScrollView {

	/** Rows shown above and below the selected one. */
	private static final int OFFSET = 1;
	private static final int VISIBLE_ROWS = OFFSET * 2 + 1;
	private static final int SELECTED_COLOR = Color.parseColor("#333333");
	private static final int UNSELECTED_COLOR = Color.parseColor("#bbbbbb");

	private LinearLayout container;
	private List<String> items = new ArrayList<String>();
	private float textSize = 16;
	private int itemHeight;
	private int selectedIndex;
	/** Set when the selection must be scrolled into the middle row at the next layout. */
	private boolean scrollPending = true;
	private OnSelectedListener onSelectedListener;

	private int lastScrollY;
	private final Runnable settleCheck = new Runnable() {
		@Override
		public void run() {
			// The scroll has stopped when two checks 50 ms apart see the same position.
			if (getScrollY() != lastScrollY) {
				lastScrollY = getScrollY();
				postDelayed(this, 50);
				return;
			}
			settle();
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Text size of the rows, in sp. */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
		for (int i = 0; i < container.getChildCount(); i++) {
			((TextView) container.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
	}

	public void setItems(List<String> items) {
		this.items = new ArrayList<String>(items);
		container.removeAllViews();
		// Blank rows before and after let the first and last item reach the middle row.
		for (int i = 0; i < OFFSET; i++) {
			container.addView(createRow(""));
		}
		for (String item : this.items) {
			container.addView(createRow(item));
		}
		for (int i = 0; i < OFFSET; i++) {
			container.addView(createRow(""));
		}
		if (selectedIndex >= this.items.size()) {
			selectedIndex = 0;
		}
		updateRowColors();
		scrollPending = true;
		requestLayout();
	}

	private TextView createRow(String text) {
		TextView row = new TextView(getContext());
		row.setText(text);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		row.setGravity(Gravity.CENTER);
		row.setSingleLine(true);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		row.setPadding(padding, padding, padding, padding);
		row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (itemHeight == 0 && container.getChildCount() > 0) {
			container.getChildAt(0).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = container.getChildAt(0).getMeasuredHeight();
		}
		if (itemHeight > 0) {
			// The wheel is exactly three rows high.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * VISIBLE_ROWS, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (itemHeight > 0 && scrollPending) {
			scrollPending = false;
			scrollTo(0, selectedIndex * itemHeight);
		}
	}

	/** Selects the item at index without telling the listener. */
	public void setSelection(int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		selectedIndex = index;
		updateRowColors();
		// The scroll waits for the next layout, when the rows have their places.
		scrollPending = true;
		requestLayout();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		this.onSelectedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			lastScrollY = getScrollY();
			removeCallbacks(settleCheck);
			postDelayed(settleCheck, 50);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (itemHeight > 0 && !items.isEmpty()) {
			int index = Math.round((float) t / itemHeight);
			selectedIndex = Math.max(0, Math.min(items.size() - 1, index));
			updateRowColors();
		}
	}

	/** Lines the nearest item up with the middle row and reports it. */
	private void settle() {
		if (itemHeight <= 0 || items.isEmpty()) {
			return;
		}
		int index = Math.max(0, Math.min(items.size() - 1, Math.round((float) getScrollY() / itemHeight)));
		selectedIndex = index;
		smoothScrollTo(0, index * itemHeight);
		updateRowColors();
		if (onSelectedListener != null) {
			onSelectedListener.onSelected(index, items.get(index));
		}
	}

	private void updateRowColors() {
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView row = (TextView) container.getChildAt(i);
			row.setTextColor(i == selectedIndex + OFFSET ? SELECTED_COLOR : UNSELECTED_COLOR);
		}
	}

	public interface OnSelectedListener {
		void onSelected(int index, String item);
	}
}
