/*
 * Measures a linear RecyclerView so it wraps its items whenever its size is not fixed in both
 * directions. onMeasure seeds the shared measuredSize array through initMeasuredSize, then walks
 * the adapter positions and calls measureChild for each one. measureChild fetches the view from
 * the recycler, measures it with padding, margins and item decorations, writes its outer size into
 * measuredSize and recycles it again. onMeasure adds these sizes along the orientation and caps
 * the sum to the spec. A static reflection helper marks the layout params' insets dirty around
 * each measurement, and it is switched off for every instance after its first failure.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;

import java.lang.reflect.Field;

/** 全部item高度的LayoutManager */
public class FullyLinearLayoutManager extends LinearLayoutManager {

	/**
	 * Shared by every instance. Once looking up or writing the field "mInsetsDirty" fails, later
	 * calls skip reflection for the rest of the process.
	 */
	private static boolean sReflectionEnabled = true;
	/**
	 * Looked up once on first use, then reused by every instance and every call.
	 */
	private static Field sCachedInsetsField;

	/**
	 * Width and height of the last measured child, margins included. The values carry over between
	 * items and between calls, so an item that cannot be fetched adds the previous item's size
	 * again.
	 */
	private final int[] measuredSize = new int[2];
	/**
	 * Seed size in pixels along the scroll axis, used until a real child has been measured.
	 */
	private int defaultSize = 100;
	private int overScrollState = View.OVER_SCROLL_ALWAYS;
	private final Rect decorRect = new Rect();
	private final RecyclerView recyclerView = null;

	private boolean frozen;
	public FullyLinearLayoutManager(Context context) {
		super(context);
	}

	private void onItemLaidOut(int pos) {
	}
	public static int unspecifiedSpec() {
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
			int widthSpec, int heightSpec) {
        final int widthMode = MeasureSpec.getMode(widthSpec);
		final int heightMode = MeasureSpec.getMode(heightSpec);
        final int widthSize = MeasureSpec.getSize(widthSpec);
		final int heightSize = MeasureSpec.getSize(heightSpec);

		final boolean wrapW = widthMode != MeasureSpec.UNSPECIFIED;
		final boolean wrapH = heightMode != MeasureSpec.UNSPECIFIED;
        final boolean expandW = widthMode == MeasureSpec.EXACTLY;
		final boolean expandH = heightMode == MeasureSpec.EXACTLY;

		// Because UNSPECIFIED mode is 0, this spec equals 0. It is passed as the parent size along
		// the scroll axis, so children there are not bounded by the parent.
		final int initialSpec = unspecifiedSpec();

		// Both sizes are fixed, so the items cannot change the result and the default measuring is
		// kept.
		if (expandW && expandH) {
			super.onMeasure(recycler, state, widthSpec, heightSpec);
			return;
		}
		final boolean vertical = getOrientation() ==
                VERTICAL;
		initMeasuredSize(widthSize, heightSize, vertical);
		// Empties the recycler's scrap and cache before views are fetched here only for measuring.
		recycler.clear();
		final int stateItemCount = state.getItemCount();
		final int adapterItemCount = getItemCount();
		int width = 0;
		int height = 0;
		for (int i = 0; i < adapterItemCount; i++) {
			if (vertical) {
				if (!frozen) {
					// Positions past the state's item count are not fetched, but the size left
					// from the previous item is still added below.
					if (i < stateItemCount) {
						measureChild(recycler, i, widthSize, initialSpec,
								measuredSize);
					} else {
						onItemLaidOut(i);
					}
				}
				height += measuredSize[1];
				if (i == 0) {
					// Only the first item sets the cross-axis size, so items of different widths
					// do not change it.
					width = measuredSize[0];
				}
				// Stops once the bound is reached. Example: AT_MOST 500 with items of 120 gives
				// sums of 120, 240, 360, 480 and 600, so the loop breaks at the fifth item, and
				// the cap below turns 600 plus padding into 500.
				if (wrapH && height >= heightSize) {
					break;
				}
			} else {
				if (!frozen) {
					if (i < stateItemCount) {
						measureChild(recycler, i, initialSpec, heightSize,
								measuredSize);
					} else {
						onItemLaidOut(i);
					}
				}
				width += measuredSize[0];
				if (i == 0) {
					height = measuredSize[1];
				}
				if (wrapW && width >= widthSize) {
					break;
				}
			}
		}
		// EXACTLY takes the spec size. Otherwise the content size plus padding is used, capped by
		// an AT_MOST limit.
		if (expandW) {
			width = widthSize;
		} else {
			width += getPaddingLeft() +
                    getPaddingRight();
			if (wrapW) {
				width = Math.min(width, widthSize);
			}
		}
		if (expandH) {
			height = heightSize;
		} else {
			height += getPaddingTop() +
                    getPaddingBottom();
			if (wrapH) {
				height = Math.min(height, heightSize);
			}
		}

		setMeasuredDimension(width, height);
		if (recyclerView != null &&
                overScrollState == RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            final boolean fitsVertically = vertical && (!wrapH || height < heightSize);
			final boolean fitsHorizontally = !vertical && (!wrapW
                    || width < widthSize);
			final boolean contentFits = fitsVertically
                    || fitsHorizontally;
			ViewCompat.setOverScrollMode(recyclerView,
					contentFits ? View.OVER_SCROLL_NEVER
                            : View.OVER_SCROLL_ALWAYS);
		}
	}

    //use given values as default values when wrapping content
    private void initMeasuredSize(int widthSize, int heightSize, boolean vertical) {
        // Seeds only while both values are still zero, which is the first measure or right after
        // setOrientation resets them. Later passes keep the last measured size.
        if (measuredSize[0] == 0 && measuredSize[1] == 0) {
            if (vertical) {
                measuredSize[0] = widthSize;
                measuredSize[1] = defaultSize;
            } else {
                measuredSize[0] = defaultSize;
                measuredSize[1] = heightSize;
            }
        }
    }

	@Override
	public void setOrientation(int orientation) {
		// measuredSize is still null if this runs from the superclass constructor, before this
		// class's field initializers.
		if (measuredSize != null && getOrientation() != orientation) {
			measuredSize[0] = 0;
			measuredSize[1] = 0;
		}
		super.setOrientation(orientation);
	}

	private void measureChild(RecyclerView.Recycler recycler, int position,
			int widthSize, int heightSize, int[] measuredDimension) {

		View child;
		try {
			// When the position cannot be fetched, measuredDimension keeps its previous values.
			child = recycler.getViewForPosition(position);
		} catch (IndexOutOfBoundsException e) {
			return;
		}

		final RecyclerView.LayoutParams p =
				(RecyclerView.LayoutParams) child
						.getLayoutParams();

		int childWidthSpec;
		int childHeightSpec;
		final int hPadding = getPaddingLeft() +
                getPaddingRight();
		final int vPadding = getPaddingTop() +
                getPaddingBottom();
		final int hMargin = p.leftMargin + p.rightMargin;
		final int vMargin = p.topMargin + p.bottomMargin;
		// Marking the insets dirty makes the decoration insets be recomputed for this child rather
		// than reused.
		markInsetsDirty(p);

		calculateItemDecorationsForChild(child, decorRect);

		final int hDecoration = getLeftDecorationWidth(child) + getRightDecorationWidth(child);
		final int vDecoration = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

		// Parent padding, child margins and decoration sizes are all taken off the room given to
		// the child.
		childWidthSpec = getChildMeasureSpec(widthSize, hPadding + hMargin
				+ hDecoration, p.width, canScrollHorizontally());

		childHeightSpec = getChildMeasureSpec(heightSize, vPadding + vMargin
                + vDecoration, p.height, canScrollVertically());
		child.measure(childWidthSpec, childHeightSpec);
		// The decorated size includes the decoration insets, and the margins are added on top to
		// get the item's full extent.
		measuredDimension[0] = getDecoratedMeasuredWidth(child) + p.leftMargin
				+ p.rightMargin;
		measuredDimension[1] = getDecoratedMeasuredHeight(child) + p.bottomMargin
				+ p.topMargin;
        // Marked dirty again so the next real layout recomputes the insets too.
        markInsetsDirty(p);
		// The view goes back to the recycler so the actual layout can reuse it.
		recycler.recycleView(child);
	}

	private static void disableReflection() {
		// So that other instances don't try to continue with reflection.
		sReflectionEnabled = false;
	}

	private static void markInsetsDirty(RecyclerView.LayoutParams lp) {
		if (!sReflectionEnabled) {
			return;
		}
		try {
			// A NoSuchFieldException or IllegalAccessException in here turns reflection off for
			// the whole process.
			if (sCachedInsetsField == null) {
                sCachedInsetsField = RecyclerView.LayoutParams.class
						.getDeclaredField("mInsetsDirty");
				sCachedInsetsField.setAccessible(true);
			}
			sCachedInsetsField.set(lp, true);
		} catch (NoSuchFieldException e) {
			disableReflection();
		} catch (IllegalAccessException e) {
			disableReflection();
		}
	}
}
