/*
 * Shows a network-loaded image that can be pinch-zoomed, dragged while zoomed, and toggled by
 * double tap, all by editing the ImageView matrix directly. Setting a bitmap saves the fitted
 * FIT_CENTER matrix, the image's unscaled size and its initial scale, and later bound checks,
 * snap-back and double-tap reset are all measured against them. TouchHandler gets each raw event
 * first: the first press switches the view to MATRIX, and moves then go to drag or zoom. Each
 * event is then passed to a GestureDetector whose listener handles double tap, long press and
 * confirmed single tap. OnMovingListener hears a start on each press and an end when a horizontal
 * drag meets an edge, when the finger lifts, or when no drag is possible.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

@SuppressLint("ClickableViewAccessibility")
public class MatrixNetworkImageView extends NetworkImageView {

	// 记录初始Matrix
	private Matrix initialMatrix = new Matrix();
	// 记录初始缩放值、图片原始宽高
	private float initialScale, imageBaseWidth, imageBaseHeight;
	// 手势处理器
	private GestureDetector gestureDetector;
	/**
	 * Each listener stays null until its setter runs, and every call site checks for null before
	 * using it.
	 */
	private OnLongPressListener longPressListener = null;
	private OnMovingListener movingListener = null;
	private OnSingleTapListener singleTapListener = null;
	
	public MatrixNetworkImageView(Context context) {
		super(context, null);
		// Both constructors give the same TouchHandler to the view and to the tap listener, so a
		// double tap edits the same workMatrix that pinching uses.
		TouchHandler touchHandler = new TouchHandler();
		setOnTouchListener(touchHandler);
		gestureDetector = new GestureDetector(context, new TapGestureListener(touchHandler));
		setBackgroundColor(Color.BLACK);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public MatrixNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TouchHandler touchHandler = new TouchHandler();
		setOnTouchListener(touchHandler);
		gestureDetector = new GestureDetector(context, new TapGestureListener(touchHandler));
		setBackgroundColor(Color.BLACK);
		setScaleType(ScaleType.FIT_CENTER);
	}
	
	/**
	 * 捕获Matrix中的数据
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// A finished touch leaves the view in MATRIX, and going back to FIT_CENTER makes the image
		// matrix the fitted one again, so the metrics below describe the fitted layout and not the
		// old zoom.
		if (getScaleType() == ScaleType.MATRIX) {
			setScaleType(ScaleType.FIT_CENTER);
		}
		super.setImageBitmap(bitmap);
		// A width of 0 means no layout yet, so the fitted matrix is not ready; the metrics are
		// captured once, just before the next draw, and the listener then removes itself.
		if(getWidth() == 0) {
			// 视图还没有宽高时，监听视图树在绘制前获取宽高
			final ViewTreeObserver observer = getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					captureImageMetrics();
					getViewTreeObserver().removeOnPreDrawListener(this);
					return true;	//继续绘制
				}
			});
		} else {
			captureImageMetrics();
		}
	}
	
	private void captureImageMetrics() {
		// 保存初始Matrix
		initialMatrix.set(getImageMatrix());
		// 计算初始缩放值、图片原始宽高
		float[] matrixValues = new float[9];
		initialMatrix.getValues(matrixValues);
		// 获取初始图片的真实宽高
		imageBaseWidth = (getWidth() - 2 * matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
		imageBaseHeight = (getHeight() - 2 * matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
		// MSCALE_X serves for both axes because FIT_CENTER scales uniformly, and isZoomed compares
		// against this exact value.
		initialScale = matrixValues[Matrix.MSCALE_X];
	}
	
	
	public void setLongPressListener(OnLongPressListener l) {
		longPressListener = l;
	}
	public void setOnMovingListener(OnMovingListener movingListener) {
		this.movingListener = movingListener;
	}
	public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		private final TouchHandler touchHandler;

		public TapGestureListener(final TouchHandler touchHandler) {
			this.touchHandler = touchHandler;
		}

		@Override
		public boolean onDown(MotionEvent motionEvent) {
			return true; //必须返回true，才会检测后续事件
		}
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			touchHandler.toggleZoom();
			return true;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
		@Override
		public void onLongPress(MotionEvent e) {
			if (MatrixNetworkImageView.this.longPressListener != null) {
				MatrixNetworkImageView.this.longPressListener.onLongPress(MatrixNetworkImageView.this);
			}
			super.onLongPress(e);
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The detector calls this only once a double tap is ruled out, so a double tap never
			// also reports a single tap.
			if(MatrixNetworkImageView.this.singleTapListener !=null)
				MatrixNetworkImageView.this.singleTapListener.onSingleTap();
			return super.onSingleTapConfirmed(e);
		}
	}
	
	
	/**Touch handler for zooming and panning.*/
	public class TouchHandler implements OnTouchListener {
		/**
		 * Set on each press by updateEdgeFlags; false means that image edge already touches its
		 * side of the view, so a drag in that direction is blocked.
		 */
		boolean canScrollRight,canScrollLeft; //当图片越过了Right或者Left时
		/**
		 * maxScale caps the absolute matrix scale during pinches, while doubleTapScale multiplies
		 * the initial matrix, so a double tap reaches twice the fitted scale whatever maxScale is.
		 */
		float maxScale = 3f, doubleTapScale = 2.0f;
		private float lastSpacing;

		// 手势模式
		private int touchMode = NONE;
		private static final int NONE = 0;
		private static final int DRAG = 1; // 拖动（单点）
		private static final int ZOOM = 2; // 缩放（双点）
		private static final int IMAGE_VIEW = 3; // 缩放类型为CENTER时，不处理拖动和缩放
		
		// 可复用临时变量
		private Matrix workMatrix = new Matrix();
		private PointF lastPoint = new PointF();
		/**
		 * True from each press until the first horizontal move that is not blocked at an edge, and
		 * only while it holds does a blocked, mostly horizontal move report the end of moving.
		 */
		boolean dragPending = false;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// 用新的工作矩阵取来当前工作Matrix
				workMatrix.set(getImageMatrix());
				// 点击任意地方切为拖动模式
				touchMode = DRAG;
				// 记录开始拖动时触摸点位置
				lastPoint.set(event.getX(), event.getY());
				// Runs after the matrix copy above; under CENTER it replaces the DRAG mode just
				// set with IMAGE_VIEW, so moves and second fingers are ignored for this touch.
				updateScaleType();
				notifyMovingStart();
				updateEdgeFlags();
				
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				// In IMAGE_VIEW the second finger returns here, before the gesture detector sees
				// it.
				if(touchMode==IMAGE_VIEW){
					return true;
				}
				// Fingers 10 px apart or closer do not start a zoom, but lastSpacing is still
				// stored so that the first ZOOM move measures from it.
				if (spacing(event) > 10f) {
					touchMode = ZOOM;
				}
				lastSpacing = spacing(event);
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (touchMode == ZOOM) {
					zoom(event); // 双点缩放
					centerImage();
				} else if (touchMode == DRAG) {
					drag(event); // 单点拖动
				}else{
					// Reached in NONE after one finger of two lifts, and in IMAGE_VIEW.
					notifyMovingEnd();
				}
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// 抬起时回弹并通知移动结束
				animateSnapBack();
				notifyMovingEnd();
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers ends the mode, and the remaining finger does not drag
				// until the next press.
				touchMode = NONE;
				break;
			}
			
			// The detector's result becomes the touch result; its onDown returns true, which
			// claims ACTION_DOWN so the rest of the gesture reaches this handler.
			return gestureDetector.onTouchEvent(event);
		}
		
		private void notifyMovingStart() {
			if(MatrixNetworkImageView.this.movingListener !=null)
				MatrixNetworkImageView.this.movingListener.onMovingStart();
		}
		private void notifyMovingEnd() {
			if(MatrixNetworkImageView.this.movingListener !=null)
				MatrixNetworkImageView.this.movingListener.onMovingEnd();
		}

		/** 
		 * 按下时更新左右限制判断标志
		 */
		private void updateEdgeFlags() {
			canScrollRight=true;canScrollLeft=true;dragPending=true;
			float[] matrixValues = new float[9];
			getImageMatrix().getValues(matrixValues);
			// Example: with view width 1080 and a scaled image 2160 wide at transX -1080, the
			// right edge sits at 1080, so canScrollLeft is cleared while canScrollRight stays set.
			if (matrixValues[Matrix.MTRANS_X] >= 0) 
				canScrollRight=false;
			if (matrixValues[Matrix.MTRANS_X] + imageBaseWidth * matrixValues[Matrix.MSCALE_X]<= getWidth())
				canScrollLeft=false;
		}
		
		/**单点拖动*/
		public void drag(MotionEvent event) {
			// Only an image whose scale differs from the fitted one can be dragged, and only with
			// one finger; anything else reports the end of moving.
			if (this.isZoomed() && event.getPointerCount()==1) {
				// 计算总拖动距离
				float deltaX = event.getX() - lastPoint.x, deltaY = event.getY()	- lastPoint.y;			
				
				// 超过10个像素才算拖动
				if(Math.sqrt(deltaX*deltaX+deltaY*deltaY)>10) {
					// 记录拖动点
					lastPoint.set(event.getX(), event.getY());
					// 更新工作矩阵
					workMatrix.set(getImageMatrix());
					// Bounds are read from the live matrix on each accepted step. lastPoint only
					// advances on steps over 10 px, so two 6 px moves become one 12 px step on the
					// second.
					float[] matrixValues = new float[9];
					workMatrix.getValues(matrixValues);
					
					// 垂直方向不能越界时，置0
					deltaY = constrainVertical(matrixValues, deltaY);

					//水平方向不能越界或到达边缘时，置为0
					deltaX = constrainHorizontal(matrixValues, deltaX, deltaY);
	
					// 将位移加入画布
					workMatrix.postTranslate(deltaX, deltaY);
					// 更新视图
					setImageMatrix(workMatrix);
				}

			}else{
				this.notifyMovingEnd();
			}
		}
		
		private boolean isZoomed() {
			float cScale;
			float[] matrixValues = new float[9];
			getImageMatrix().getValues(matrixValues);
			cScale = matrixValues[Matrix.MSCALE_X];

			// Exact float comparison: a double tap back to factor 1.0 restores initialMatrix
			// itself, so this returns false again.
			return cScale != initialScale;
		}
		
		/** 垂直方向不能越界判断
		 *  ----当图片的高大于显示出的高度时，不允许图片越界；
		 *  ----当图片的高小于显示出的高度时，不移动；
 		 */
		private float constrainVertical(float[] matrixValues, float deltaY) {
			float deltaH = deltaY;
			float viewHeight = getHeight();

			if (imageBaseHeight * matrixValues[Matrix.MSCALE_Y] < viewHeight) { // 图片高度小于视图高度
				return 0;
			} else {
				// Keeps the top edge at or above the view top. Example: image height 3000, view
				// 1920, transY -100; a +150 step would give 50, so it is cut to 100 and the top
				// lands at 0.
				if (matrixValues[Matrix.MTRANS_Y] + deltaH > 0) {
					deltaH += -(matrixValues[Matrix.MTRANS_Y] + deltaH);
				} else {
					// The lowest allowed transY is -(3000 - 1920) = -1080, so from -1000 a -200
					// step is cut to -80 and the bottom meets the view bottom.
					if ((matrixValues[Matrix.MTRANS_Y] + deltaH) < -((imageBaseHeight * matrixValues[Matrix.MSCALE_Y]) - viewHeight)) {
						deltaH += -((imageBaseHeight * matrixValues[Matrix.MSCALE_Y]) - viewHeight)	- (matrixValues[Matrix.MTRANS_Y] + deltaH);
					}
				}
			}
			return deltaH;
		}

		/**水平方向不能越界判断
		 * 1. 当到达边缘时，不移动，横向拖动为主时通知移动结束
		 * 2. 当图片的宽大于显示出的宽度时，不允许图片越界
		 * 3. 当图片的宽小于显示出的宽度时，不移动
		 */
		private float constrainHorizontal(float[] matrixValues, float deltaX, float deltaY) {
			float deltaW = deltaX;
			float viewWidth = getWidth();

			//当图片达到边界
			if(!canScrollLeft && deltaX<0){
				// deltaY arrives already clamped vertically. The 0.4 factor means mostly
				// horizontal: dx -30 with dy 10 gives 12 > 10, so the listener is told the move
				// ended.
				if (Math.abs(deltaX) * 0.4F > Math.abs(deltaY) && dragPending) {
					notifyMovingEnd();
				}
				return 0;
			}else if(!canScrollRight && deltaX>0){
				if (Math.abs(deltaX) * 0.4F > Math.abs(deltaY) && dragPending) {
					notifyMovingEnd();
				}
				return 0;
			}else{
				// Once a move gets through, the flags stay open for the rest of the touch, and the
				// bounds check below does the limiting.
				canScrollRight=true;
				canScrollLeft=true;
				if(dragPending){
					dragPending=false;
				}
			}
			//判断是否超过边界

			if (imageBaseWidth * matrixValues[Matrix.MSCALE_X] < viewWidth) { // 图片宽度小于视图宽度
				return 0;
			} else {
				if (matrixValues[Matrix.MTRANS_X] + deltaW > 0) {
					deltaW += -(matrixValues[Matrix.MTRANS_X] + deltaW);
				} else {
					if ((matrixValues[Matrix.MTRANS_X] + deltaW) < -((imageBaseWidth * matrixValues[Matrix.MSCALE_X]) - viewWidth)) {
						deltaW += -((imageBaseWidth * matrixValues[Matrix.MSCALE_X]) - viewWidth)	- (matrixValues[Matrix.MTRANS_X] + deltaW);
					}

				}
			}
			return deltaW;
		}
		

		
		/** 双点缩放 */
		private void zoom(MotionEvent event) {
			if(event.getPointerCount()<2) return;
			float newSpacing = spacing(event);
			// 如果双指距离大于10才缩放
			if (newSpacing > 10f) {
				// This is the ratio of the new spacing to the last one, applied to workMatrix,
				// which keeps the earlier steps, so steps compound: going from 200 px to 220 px
				// scales by 1.1.
				float scale = newSpacing / lastSpacing;
				lastSpacing = newSpacing;
				float[] matrixValues = new float[9];
				workMatrix.getValues(matrixValues);

				scale = clampScale(scale, matrixValues);
				
				// 设置缩放中心点
				PointF midPoint = pivotPoint(scale, matrixValues);

				workMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

				setImageMatrix(workMatrix);
			}

		}

		/**	改变缩放中心点*/
		private PointF pivotPoint(float scale, float[] matrixValues) {
			PointF midPoint;
			if (scale * matrixValues[Matrix.MSCALE_X] <= initialScale || scale >= 1) {

				midPoint = new PointF(getWidth() / 2, getHeight() / 2);

			} else {
				midPoint = new PointF(getWidth() / 2, getHeight() / 2);

			}
			return midPoint;
		}

		// 居中偏移
		private void centerImage() {
			float deltaY = 0, deltaX = 0;
			float viewWidth = getWidth();
			float viewHeight = getHeight();

			float cImageHeight, cImage_y, cImageWidth, cImage_x;
			float[] matrixValues = new float[9];
			getImageMatrix().getValues(matrixValues);

			// Refreshed from the live matrix so the shift is added to what is on screen.
			workMatrix.set(getImageMatrix());
			// 当前缩放值之下缩放后的图片高度
			cImageHeight = imageBaseHeight * matrixValues[Matrix.MSCALE_Y];
			// 当前上边缘Y坐标
			cImage_y = matrixValues[Matrix.MTRANS_Y];
			// 当前缩放值之下缩放后的图片宽度
			cImageWidth = imageBaseWidth * matrixValues[Matrix.MSCALE_X];
			// 当前左边缘坐标X
			cImage_x = matrixValues[Matrix.MTRANS_X];
			// 设置控件高度小于父容器则居中,否则防空白回弹即可
			if (cImage_y < 0) { // 高度在最小高度下回弹
				// Example with view height 1920: a 1000 px image at y -50 ends at 950, so it moves
				// (1920 - 1000) / 2 + 50 = 510 to sit centred at 460; a 3000 px image at y -1500
				// ends at 1500 and moves down 420 to meet the view bottom.
				if (cImage_y + cImageHeight < viewHeight) { // 向下越界
					if (cImageHeight > viewHeight) { // 控件高度大于父容器
						deltaY = viewHeight - (cImageHeight + cImage_y);// 向下移动
					} else {// 控件高度小于父容器
						deltaY = (viewHeight - cImageHeight) / 2 - cImage_y;// 居中
					}
				} else { // 没有向下越界-没有问题
				}
			} else { // 高度在最大高度下如果空白则回弹
				// With the top at or below the view top, a taller image snaps its top to 0 and a
				// shorter one is centred.
				if (cImage_y + cImageHeight > viewHeight) { // 居中
					if (cImageHeight > viewHeight) { // 控件高度大于父容器
						deltaY = -cImage_y;// 回弹最顶部
					} else {
						deltaY = (viewHeight - cImageHeight) / 2 - cImage_y;// 居中
					}
				} else { // 没有向上越界-出现空白
					deltaY = (viewHeight - cImageHeight) / 2 - cImage_y;// 居中
				}
			}

			// 设置控件宽度
			if (cImage_x < 0) { // 宽度在最小宽度下回弹
				// The horizontal pass mirrors the vertical one, using width and x.
				if (cImage_x + cImageWidth < viewWidth) { // 向左越界
					if (cImageWidth > viewWidth) { // 控件宽度大于父容器
						deltaX = viewWidth - (cImageWidth + cImage_x);// 向左移动
					} else {// 控件宽度小于父容器
						deltaX = (viewWidth - cImageWidth) / 2 - cImage_x;// 居中
					}
				} else { // 没有向左越界-没有问题
				}
			} else { // 宽度在最大宽度下如果空白则回弹
				if (cImage_x + cImageWidth > viewWidth) { // 超出且没有越界-居中
					if (cImageWidth > viewWidth) { // 控件宽度大于父容器
						deltaX = -cImage_x;// 回弹最左部
					} else {
						deltaX = (viewWidth - cImageWidth) / 2 - cImage_x;// 居中
					}
				} else { // 没有向左越界-出现空白
					deltaX = (viewWidth - cImageWidth) / 2 - cImage_x;// 居中
				}
			}
			workMatrix.postTranslate(deltaX, deltaY);
			// 更新视图
			setImageMatrix(workMatrix);

		}
		private float clampScale(float scale, float[] matrixValues) {
			// The cap applies to the absolute matrix scale, not to a multiple of initialScale.
			// Example: current 2.5 times ratio 1.5 would be 3.75, so the ratio becomes 1.2. Only a
			// growing ratio is capped, and never below 1, so pinching out on an image already past
			// the cap leaves it as it is. There is no lower bound here.
			if (scale > 1f && matrixValues[Matrix.MSCALE_X] * scale > maxScale) {
				scale = Math.max(1f, maxScale / matrixValues[Matrix.MSCALE_X]);
			}
			return scale;
		}

		/** 自动回弹处理 */
		private void animateSnapBack() {

			float cScale;
			float[] matrixValues = new float[9];
			getImageMatrix().getValues(matrixValues);
			cScale = matrixValues[Matrix.MSCALE_X];

			// 当缩小到最小值时[缩放]
			if (cScale < initialScale) { // 回弹1:1
				// Scales the whole view by initialScale / cScale about its centre over 500 ms, so
				// 0.5 against 1 animates from 1x to 2x; at the end the animation is cleared and
				// initialMatrix is set, leaving the image as it was loaded.
				ScaleAnimation scaleAnim = new ScaleAnimation(1, initialScale / cScale, 1, initialScale / cScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim.setDuration(500);
				MatrixNetworkImageView.this.startAnimation(scaleAnim);

				scaleAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						MatrixNetworkImageView.this.clearAnimation();
						MatrixNetworkImageView.this.setImageMatrix(initialMatrix);
					}
				});

			}

		}
		
		private void updateScaleType() {
			// Under MATRIX, setImageMatrix takes effect; a view in CENTER keeps its layout and
			// treats the touch as IMAGE_VIEW.
			if (getScaleType() != ScaleType.CENTER) {
				setScaleType(ScaleType.MATRIX);
			}else {
				touchMode = IMAGE_VIEW;
			}
		}
		
		/**获取两点间距*/
		private float spacing(MotionEvent event) {
			// Uses pointer indices 0 and 1, so at least two pointers must be down.
			float x = event.getX(1) - event.getX(0);
			float y = event.getY(1) - event.getY(0);
			return (float) Math.sqrt(x * x + y * y);
		}
		
		/** 双击缩放 */
		public void toggleZoom() {
			float targetZoom;
			// Any zoom goes back to the initial matrix, and no zoom goes to doubleTapScale times
			// it, about the view centre and without clampScale.
			targetZoom = this.isZoomed() ? 1.0f : doubleTapScale;

			// 从初始Matrix开始设置缩放
			workMatrix.set(initialMatrix);
			workMatrix.postScale(targetZoom, targetZoom, (getWidth() / 2), (getHeight() / 2));

			setImageMatrix(workMatrix);
		}
	}
	public interface OnLongPressListener{
		public void onLongPress(View view);
	}
	public interface OnMovingListener{
		/**
		 * Start comes once per press, but end can come several times per touch, such as on each
		 * blocked horizontal move while dragPending and again on lift.
		 */
		public void onMovingStart();
		public void onMovingEnd();
	}
	public interface OnSingleTapListener{
		public void onSingleTap();
	}
}
