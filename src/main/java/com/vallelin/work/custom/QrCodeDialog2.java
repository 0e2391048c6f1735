/*
 * Dialog that builds a 640x1008 poster on a worker thread and then shows it; the save label writes
 * it to downloads. The poster combines a background image, a QR image downloaded from the given
 * uri and a month-day@nick caption. Generation starts in the constructor while a progress dialog
 * spins. The worker publishes the poster in the volatile qrBitmap and sends message 99 to
 * QrHandler on the main looper, which closes the progress dialog and puts the bitmap into the
 * ImageView; save does nothing until qrBitmap is set.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.DateTimeUtils;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class QrCodeDialog2 extends Dialog implements DialogInterface.OnDismissListener {
	private ImageView qrImageView;
	/**
	 * Volatile so that the poster written on the worker thread is seen by the main thread's save
	 * click and by showQrBitmap.
	 */
	private volatile Bitmap qrBitmap;
	private UploadProgressDialog progressDialog;
	
	private QrHandler handler;
	
	public QrCodeDialog2(Context context, String uri) {
		super(context);
		// Bound to the main looper, so message 99 is handled on the UI thread, where views may be
		// touched, whatever thread builds the dialog.
		this.handler = new QrHandler(context.getMainLooper(), this);
		
		initView(context, uri);
	}

	@SuppressLint("InflateParams")
	private void initView(Context context, final String uri) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_my_qrcode, null);
		qrImageView = (ImageView) contentView.findViewById(R.id.qrcode);
		
		generateQrCode(uri);
		
		TextView saveText = (TextView) contentView.findViewById(R.id.save);
		saveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qrBitmap == null)
					return;
				
				BitmapUtils.savePhotoToDownloads(MyApplication.getAppContext(),
						qrBitmap, "xiaobao_qrcode.jpg");
			}
		});
		
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(contentView);
		
		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closes any progress dialog still showing when this callback runs.
		dismissProgress();
	}
	
	private void showProgress() {
		// Created lazily; dismissProgress nulls it, so a later showProgress builds a new one.
		if (progressDialog == null) {
			progressDialog = new UploadProgressDialog(getContext(), getContext().getString(R.string.creating),
					R.drawable.upload_anim, R.style.Custom_Progress);
			// Outside taps do not close it, so it stays up until message 99 arrives.
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private static class QrHandler extends Handler {
		private final WeakReference<QrCodeDialog2> dialogRef;

		public QrHandler(Looper looper, QrCodeDialog2 dialog) {
			super(looper);
			dialogRef = new WeakReference<>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// If the dialog was already collected, the finished poster is not shown.
			if (dialogRef.get() == null)
				return;
			
			switch (msg.what) {
			case 99:
				dialogRef.get().dismissProgress();
				dialogRef.get().showQrBitmap();
				break;
			}
		}
	}
	
	private void generateQrCode(final String qrUri) {
		showProgress();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				drawPoster(qrUri);
				
				Message msg = new Message();
				msg.what = 99;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	private void showQrBitmap() {
		qrImageView.setImageBitmap(qrBitmap);
	}
	
	private void drawPoster(final String qrUri) {
		// Fixed 640x1008 canvas. The background is stretched to fill it whatever its own size, so
		// the QR square and caption coordinates below are in poster pixels.
		Bitmap poster = Bitmap.createBitmap(640, 1008, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(poster);

		Bitmap background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_qrcode);
		canvas.drawBitmap(background, new Rect(0, 0, background.getWidth(), background.getHeight()),
				new Rect(0, 0, poster.getWidth(), poster.getHeight()), null);
		
		if (!TextUtils.isEmpty(qrUri)) {
			Bitmap sourceBitmap = BitmapUtils.downloadBitmap(qrUri);
			// The QR image is scaled into a 300x300 square at (177,435)-(477,735) on the poster.
			// A code that could not be fetched leaves the square empty.
			if (sourceBitmap != null) {
				canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
						new Rect(177, 435, 477, 735), null);
			}
		}

		UserPrefs prefs = UserPrefs.getInstance(MyApplication.getAppContext(), "user");
		String timeText = DateTimeUtils.formatDateWith(new Date(), new SimpleDateFormat("MM-dd", Locale.CHINA));
		String text = timeText + "@" + prefs.getNick();

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(16.f);
		textPaint.setAntiAlias(true);
		// The caption is 16 px black text with its baseline at (15,30), near the poster's top
		// left.
		canvas.drawText(text, 15, 30, textPaint);
		// Set only once drawn, so save finds no poster while the worker is still drawing.
		qrBitmap = poster;
	}
}
