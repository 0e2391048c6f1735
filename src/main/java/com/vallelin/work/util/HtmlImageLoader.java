/*
 * Puts HTML with remote images into a TextView without blocking the UI thread. setHtmlText parses
 * the HTML on a new thread, and Html.fromHtml calls the image getter for each image source; the
 * getter downloads the image through loadDrawable and scales it to fit the view. The finished
 * Spanned is then handed to the UI thread with runOnUiThread.
 */
package com.vallelin.work.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HtmlImageLoader {
	private static Drawable loadDrawable(Context context, String source) {
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL imageUrl = new URL(source);
			conn = (HttpURLConnection) imageUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// On any failure the method returns null after closing the stream and the connection,
			// and the getter passes that null on without setting bounds.
			Drawable drawable = Drawable.createFromResourceStream(
					context.getResources(), null, is, null);
			return drawable;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	public static void setHtmlText(final Activity activity,
			final TextView textView, final String html) {
		if (TextUtils.isEmpty(html) || activity == null || textView == null) {
			return;
		}
		// The lock is held only while the thread is created and started, not while the HTML is
		// parsed.
		synchronized (HtmlImageLoader.class) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Html.ImageGetter imageGetter = new Html.ImageGetter() {
						@Override
						public Drawable getDrawable(String source) {
							Drawable drawable = loadDrawable(activity, source);
							if (drawable != null) {
								int width = drawable.getIntrinsicWidth();
								int height = drawable.getIntrinsicHeight();
								// scale images wider than the view down to its width
								if (textView.getMeasuredWidth() > 0
										&& width > textView.getMeasuredWidth()) {
									// A 1000x600 image in a 500px view gives a ratio of 0.5 and
									// bounds of 500x300; while the view is unmeasured (width 0)
									// the intrinsic size is kept.
									float ratio = (float) textView
											.getMeasuredWidth() / (float) width;
									height = (int) (height * ratio);
									width = (int) (width * ratio);
								}
								drawable.setBounds(0, 0, width, height);
							}
							return drawable;
						}
					};
					final Spanned spanned = Html.fromHtml(html, imageGetter,
							null);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							textView.setText(spanned);
						}
					});
				}
			}).start();
		}
	}
}
