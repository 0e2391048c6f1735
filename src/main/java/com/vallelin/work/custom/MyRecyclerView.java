/*
 * Turns off overscroll in each constructor, records the sign of the latest vertical scroll and a
 * running total in onScrolled, and checks for the end of the list when scrolling goes idle. If the
 * last adapter item is visible after a downward scroll, the load-more listener is called. Only
 * LinearLayoutManager (and its subclasses) and StaggeredGridLayoutManager are read.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

public class MyRecyclerView extends RecyclerView {
	
	private boolean scrollingDown=false;
	
    public MyRecyclerView(Context context) {
        super(context);
        //关闭overscroll
        this.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    
    /**
     * 0:停止滚动;1:开始滚动并且手指还在屏幕上（用户手指触摸使其滚动);2:由于用户的操作，屏幕产生惯性滑动（用户手指离开屏幕）
	 */
    @Override
	public void onScrollStateChanged(int state) {
	    super.onScrollStateChanged(state);
	    // Only the idle state is checked. Load-more also requires the latest onScrolled(dx, dy) to have
	    // reported a positive dy.
	    if (state == SCROLL_STATE_IDLE) {
	        // With any other layout manager both stay 0, and since 0 never equals -1 load-more
	        // does not fire.
	        int lastVisiblePosition = 0;
	        int itemCount=0;
	        if(this.getLayoutManager() instanceof LinearLayoutManager){
	            LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();
	            lastVisiblePosition=layoutManager.findLastVisibleItemPosition();
	            itemCount=layoutManager.getItemCount();
	        }else if(this.getLayoutManager() instanceof StaggeredGridLayoutManager){
	            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) this.getLayoutManager();
	            // Passing null lets the manager allocate the array, with one entry per span.
	            int[] lastPositions = layoutManager.findLastVisibleItemPositions((int[]) null);
	            lastVisiblePosition = findMax(lastPositions);
	            itemCount=layoutManager.getItemCount();
	        }
	        
	        // Example: with 20 items, last visible position 19 and a downward last scroll fire the
	        // listener.
	        if (lastVisiblePosition == (itemCount - 1) && scrollingDown) {
	            notifyLoadMore();
	        }
	    }
	}

	private int findMax(int[] lastPositions) {
	    // Starting at 0 means -1 (no position) entries never win.
	    int max = 0;
	    for (int value : lastPositions) {
	        if (value > max) {
	            max = value;
	        }
	    }
	    return max;
	}
		
    public int totalDy =  0;   
    // 监听recycleView的滚动   
    @Override 
    public void onScrolled(int dx, int dy) { 
        super.onScrolled(dx, dy);  
        totalDy += dy;
        // Clamped so scrolling up past the start never takes the total below 0.
        totalDy= totalDy<0?0:totalDy;
        scrollingDown=dy > 0;
    }
    
    private void notifyLoadMore() {
		if(loadMoreListener!=null) loadMoreListener.onLoadMore();
	}

	private OnLoadMoreListener loadMoreListener;

	public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public interface OnLoadMoreListener{
		public void onLoadMore();
	}
}
