/*
 * Draws the scanner overlay on top of the camera preview: a dark mask around the framing rectangle
 * from CameraManager, L-shaped corner marks, a laser bitmap that sweeps down the frame, and a hint
 * line below it. onDraw schedules another draw every 20 ms, and laserOffset carries the sweep
 * position from one frame to the next. setCameraManager must be called before the first draw,
 * because onDraw reads both framing rectangles from it.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.vallelin.work.R;
import com.vallelin.work.custom.camera.CameraManager;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the laser scanner animation.
 */
public final class ViewfinderView extends View {
	private final Paint paint;
	private final int maskColor;
	private final int laserColor;
	private final int textColor;
	/**
	 * Distance in pixels from frame.top to the top of the laser; onDraw advances and resets it.
	 */
	private int laserOffset;
	private CameraManager cameraManager;
	private DisplayMetrics dm;
	private Bitmap laser;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		textColor = resources.getColor(R.color.white);
		laserOffset = 0;
		dm = getResources().getDisplayMetrics();
		laser = BitmapFactory.decodeResource(resources, R.drawable.laser);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Rect frame = cameraManager.getFramingRect();
		Rect previewFrame = cameraManager.getFramingRectInPreview();
		if (frame == null || previewFrame == null) {// 如果null则没必要画了
			// Returning here also skips the postInvalidateDelayed at the end, so the animation
			// stops until something else redraws the view.
			return;
		}

		/*****************************************************绘制识别区域阴影层*************************************/
		paint.setColor(maskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		// The +1 on the right and bottom leaves the frame's own edge column and row unmasked.
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);
		/*****************************************************绘制识别区域阴影层*************************************/
		
		/*****************************************************绘制识别区域边角*************************************/
		int scanAreaWidth = (int) (4*dm.density+0.5f);
		// Corner marks are 4dp thick and a tenth of the frame width long; each corner uses two
		// rectangles, one along each edge, that together form an L.
		int scanAreaCornerLength = frame.width()/10;
		paint.setColor(laserColor);    
		canvas.drawRect(frame.left, frame.top, frame.left + scanAreaWidth, frame.top + scanAreaCornerLength, paint);
		canvas.drawRect(frame.left + scanAreaWidth, frame.top, frame.left + scanAreaCornerLength, frame.top + scanAreaWidth, paint);
	
		canvas.drawRect(frame.right - scanAreaWidth, frame.top, frame.right, frame.top + scanAreaCornerLength, paint);
		canvas.drawRect(frame.right - scanAreaCornerLength, frame.top, frame.right - scanAreaWidth, frame.top + scanAreaWidth, paint);
	
		canvas.drawRect(frame.left, frame.bottom - scanAreaCornerLength, frame.left + scanAreaWidth, frame.bottom, paint);
		canvas.drawRect(frame.left + scanAreaWidth, frame.bottom - scanAreaWidth, frame.left
				+ scanAreaCornerLength, frame.bottom, paint);
	
		canvas.drawRect(frame.right - scanAreaWidth, frame.bottom - scanAreaCornerLength, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - scanAreaCornerLength, frame.bottom - scanAreaWidth,
				frame.right - scanAreaWidth, frame.bottom, paint);
		/*****************************************************绘制识别区域边角*************************************/
		
		/*****************************************************绘制激光扫动线*************************************/
		int laserHeight = laser.getHeight()*frame.width()/laser.getWidth()+1;
		// The laser is scaled to the frame width with its aspect ratio kept, and it moves down by
		// a third of its height each frame. Example: a 400x20 bitmap in a 600-wide frame gives
		// height 20*600/400+1 = 31 and a step of 10.
		laserOffset = laserOffset+laserHeight/3;
		if (laserOffset <= frame.height()-laserHeight-scanAreaWidth) { //当激光线到达区域右下方的线结束 重置位置
			Rect laserTo = new Rect();
			laserTo.top = frame.top+laserOffset;
			laserTo.left = frame.left;
			laserTo.right = frame.right;
			laserTo.bottom = frame.top+ laserOffset+laserHeight;
			canvas.drawBitmap(laser, null, laserTo, paint);
		} else {
			// Once the laser passes the bottom corner marks, nothing is drawn for this frame and
			// the offset restarts so that the next step places it at scanAreaWidth, just below the
			// top marks. With density 3 the offset becomes 12 - 10 = 2, then 12.
			laserOffset = scanAreaWidth-laserHeight/3;
		}
		/*****************************************************绘制激光扫动线*************************************/
		
		/*****************************************************绘制提示文字*************************************/
		paint.setColor(textColor);
		int textSize = (int) (15*dm.density);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text is centred on the screen width rather than the view width, 30dp below the
		// frame, at 15dp.
		canvas.drawText(getContext().getString(R.string.msg_default_status), dm.widthPixels / 2, (int) (frame.bottom+30*dm.density), paint);   
		/*****************************************************绘制提示文字*************************************/
		
		postInvalidateDelayed(20); //框架运动时间间隔
	}
}
