/*
 * Scroller whose startScroll calls always run over its own duration, 1500 ms by default, ignoring
 * any duration the caller passes.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 控制滑动速度
 *
 */
public class SlowScroller extends Scroller{
	private int duration = 1500;
	
	public SlowScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}
	
	public SlowScroller(Context context, Interpolator interpolator,int duration) {
		this(context, interpolator);
		this.duration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration){  
        // The duration argument is discarded in favour of the field.
        super.startScroll(startX, startY, dx, dy, this.duration);  
    }  
  
    @Override  
    public void startScroll(int startX, int startY, int dx, int dy){  
        super.startScroll(startX, startY, dx, dy, this.duration);  
    }

	/**
	 * Affects only scrolls started after this call.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}
}
