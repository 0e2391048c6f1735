package com.vallelin.work.custom.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Runs the back camera for the scan screen: opens it onto a preview surface (portrait), hands
 * single preview frames to a handler, and maps the on-screen framing square to the part of a
 * frame the decoder reads.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

	private final Context context;
	private Camera camera;
	private boolean previewing;
	/** Size of the preview frames, in the camera's own (landscape) orientation. */
	private Point previewSize;
	private int framingWidth;
	private int framingHeight;
	private Rect framingRect;
	private Rect framingRectInPreview;

	public CameraManager(Context context) {
		this.context = context;
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/**
	 * Opens the back camera, turned to portrait, with the preview size nearest the screen and
	 * continuous focus where the camera has it.
	 *
	 * @throws IOException when no camera opens or the surface does not take the preview
	 */
	public synchronized void openCamera(SurfaceHolder holder) throws IOException {
		if (camera != null) {
			return;
		}
		Camera theCamera;
		try {
			theCamera = Camera.open();
		} catch (RuntimeException e) {
			throw new IOException("camera unavailable", e);
		}
		if (theCamera == null) {
			throw new IOException("no back camera");
		}
		try {
			Camera.Parameters parameters = theCamera.getParameters();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// The camera delivers landscape frames, so the screen's long side is their width.
			Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes(),
					Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
			if (size != null) {
				parameters.setPreviewSize(size.width, size.height);
			}
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			theCamera.setParameters(parameters);
			Camera.Size actual = theCamera.getParameters().getPreviewSize();
			previewSize = new Point(actual.width, actual.height);
			theCamera.setDisplayOrientation(90);
			theCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			theCamera.release();
			throw e;
		} catch (RuntimeException e) {
			theCamera.release();
			throw new IOException("camera setup failed", e);
		}
		camera = theCamera;
		framingRectInPreview = null;
	}

	private static Camera.Size bestPreviewSize(List<Camera.Size> sizes, int width, int height) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		Camera.Size best = null;
		long bestDiff = Long.MAX_VALUE;
		for (Camera.Size size : sizes) {
			long diff = Math.abs((long) size.width * size.height - (long) width * height);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = size;
			}
		}
		return best;
	}

	public synchronized void closeCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
			framingRectInPreview = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Sends the next preview frame to handler as message what: obj the frame's bytes, arg1 and
	 * arg2 its width and height.
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera == null || !previewing) {
			return;
		}
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera theCamera) {
				Point size = previewSize;
				if (handler != null && size != null) {
					Message message = handler.obtainMessage(what, size.x, size.y, data);
					message.sendToTarget();
				}
			}
		});
	}

	/**
	 * The scan square's size in screen pixels; it is centred on the screen.
	 */
	public synchronized void setFramingRect(int width, int height) {
		framingWidth = width;
		framingHeight = height;
		framingRect = null;
		framingRectInPreview = null;
	}

	/**
	 * The scan square on the screen, or null before setFramingRect.
	 */
	public synchronized Rect getFramingRect() {
		if (framingRect == null) {
			if (framingWidth <= 0 || framingHeight <= 0) {
				return null;
			}
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int left = (dm.widthPixels - framingWidth) / 2;
			int top = (dm.heightPixels - framingHeight) / 2;
			framingRect = new Rect(left, top, left + framingWidth, top + framingHeight);
		}
		return framingRect;
	}

	/**
	 * The scan square in the coordinates of a preview frame, or null while the camera is closed.
	 * The frame is the screen turned a quarter anticlockwise: the screen's y runs along the
	 * frame's x, and the screen's x runs back along the frame's y.
	 */
	public synchronized Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect rect = getFramingRect();
			if (rect == null || previewSize == null || camera == null) {
				return null;
			}
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			Rect inPreview = new Rect();
			inPreview.left = rect.top * previewSize.x / screenHeight;
			inPreview.right = rect.bottom * previewSize.x / screenHeight;
			inPreview.top = (screenWidth - rect.right) * previewSize.y / screenWidth;
			inPreview.bottom = (screenWidth - rect.left) * previewSize.y / screenWidth;
			framingRectInPreview = inPreview;
		}
		return framingRectInPreview;
	}

	/**
	 * The part of a preview frame (YUV, width by height) inside the scan square, for the decoder;
	 * null while the camera is closed.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect == null) {
			return null;
		}
		int left = Math.max(0, rect.left);
		int top = Math.max(0, rect.top);
		int right = Math.min(width, rect.right);
		int bottom = Math.min(height, rect.bottom);
		if (right <= left || bottom <= top) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
	}
}
