/*
 * Lets the user write an answer to the question passed in the intent, optionally put one uploaded
 * picture into the text, and post it. A picture chosen in AlbumActivity arrives at photoReceiver
 * through a local broadcast and is uploaded. The upload reply is turned into an image span at the
 * cursor of the answer editor. Both network replies come back on AnswerHandler: what 0 carries the
 * answer reply and what 1 the upload reply. The static selection in BitmapUtils is cleared after
 * each use and in onDestroy, so the next picker starts empty.
 */
package com.vallelin.work.activity.ask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.general.AlbumActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.model.Question;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnswerQuestionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_question);

		// This extra must be present, because initViews and submitAnswer read from question
		// without a null check.
		question = (Question) getIntent().getSerializableExtra("question");

		// The receiver is registered before initViews and unregistered in onDestroy, so a picture
		// broadcast never reaches this screen once it is destroyed.
		IntentFilter filter = new IntentFilter();
		filter.addAction("POST_PHOTO_MULTI_SELECTED");
		LocalBroadcastManager.getInstance(this).registerReceiver(photoReceiver, filter);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(photoReceiver);
		// albumItems and selectedCount are static in BitmapUtils, so they are reset here to keep
		// this screen's selection from carrying over to another screen.
		BitmapUtils.albumItems.clear();
		BitmapUtils.selectedCount = 0;
	}

	private BroadcastReceiver photoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without an action is ignored before the switch, which would otherwise
			// throw on a null string.
			if (intent == null || intent.getAction() == null) {
				return;
			}

			String action = intent.getAction();
			switch (action) {
				case "POST_PHOTO_MULTI_SELECTED":
					// Only a single picture is uploaded and inserted into the answer
					if (BitmapUtils.albumItems.size() == 1) {
						String path = BitmapUtils.albumItems.get(0).getPath();
						uploadImage(path);
						// Clearing right after the upload starts lets the next pick begin from an
						// empty list; with zero or several items nothing is uploaded and the list
						// is left as it was.
						BitmapUtils.albumItems.clear();
						BitmapUtils.selectedCount = 0;
					}
					break;
			}
		}
	};

	private Question question;

	private EditText contentEdit;
	private TextView publishView;

	private void initViews() {
		TextView questionView = (TextView) findViewById(R.id.question);
		questionView.setText(question.getQuestion());
		contentEdit = (EditText) findViewById(R.id.content);
		publishView = (TextView) findViewById(R.id.publish);
		publishView.setOnClickListener(new LoginCheckClickListener() {
			@Override
			public void click(View v) {
				// Only truly empty text is rejected; text made only of spaces still goes to
				// submitAnswer.
				if (TextUtils.isEmpty(contentEdit.getText().toString())) {
					return;
				}

				// Stays disabled until the reply arrives, so repeated taps cannot post the same
				// answer twice. handleAnswerResult enables it again.
				publishView.setEnabled(false);
				publishView.setClickable(false);

				submitAnswer();
			}
		});

		ImageView addPicView = (ImageView) findViewById(R.id.add_pic);
		addPicView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AnswerQuestionActivity.this, AlbumActivity.class);
				// The maxNum extra of 1 matches the single-item check in photoReceiver.
				intent.putExtra("maxNum", 1);
				startActivity(intent);
			}
		});
	}

	private void submitAnswer() {
		String url = ApiUrls.buildApiUrl("/ask/answer.php", "");
		Map<String, String> params = new HashMap<>();
		params.put("questionid", question.getQuestionid());
		// The text is sent exactly as typed, so an inserted picture goes to the server as its <img
		// src='...'> markup, which is the text under the image span.
		params.put("content", contentEdit.getText().toString());
		// The reply comes back to handler with what 0, which routes it to handleAnswerResult.
		RequestManager.getInstance().postForm(url, 0, handler, params);
	}

	private void handleAnswerResult(String response) {
		// The button is enabled again before parsing, so after a ret other than 1 or a reply that
		// is not JSON the user can tap publish again.
		publishView.setEnabled(true);
		publishView.setClickable(true);

		try {
			JSONObject result = new JSONObject(response);
			int ret = result.getInt("ret");
			// Only ret 1 counts as success: listeners of ANSWER_QUESTION get the question id, and
			// then the screen closes.
			if (ret == 1) {
				Intent intent = new Intent();
				intent.setAction("ANSWER_QUESTION");
				intent.putExtra("questionid", question.getQuestionid());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

				Toast.makeText(this, getString(R.string.answer_question_success), Toast.LENGTH_SHORT).show();

				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One handler serves both requests; msg.what tells the answer reply from the upload reply.
	 */
	private AnswerHandler handler = new AnswerHandler(this);

	/**
	 * Holds the activity weakly, so a reply that arrives after the activity has been collected is
	 * dropped instead of touching its views.
	 */
	private static class AnswerHandler extends Handler {
		private final WeakReference<AnswerQuestionActivity> activityRef;

		public AnswerHandler(AnswerQuestionActivity activity) {
			activityRef = new WeakReference<AnswerQuestionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}

			switch (msg.what) {
				case 0:
					activityRef.get().handleAnswerResult((String) msg.obj);
					break;
				case 1:
					activityRef.get().insertUploadedImage((String) msg.obj);
					break;
			}
		}
	}

	private void uploadImage(String path) {
		try {
			Bitmap bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
			// The local file path travels URL-encoded in the query string of the upload URL.
			String url = ApiUrls.buildApiUrl("/forum/img_upload.php", "path=" + URLEncoder.encode(path, "UTF-8"));
			// The reply comes back as what 1 into insertUploadedImage. A failure while decoding or
			// encoding is only logged, so the picture is skipped without a message.
			RequestManager.getInstance().uploadImage(url, 1, handler, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void insertUploadedImage(String response) {
		String msg = getString(R.string.upload_img_fail);
		try {
			JSONObject result = new JSONObject(response);
			int ret = result.getInt("ret");
			// ret 0 means failure; any other ret is read as success and must carry path and url
			// fields, or the exception is logged and nothing is inserted.
			if (ret == 0) {
				Toast.makeText(AnswerQuestionActivity.this, msg, Toast.LENGTH_SHORT).show();
			} else {
				String path = result.getString("path");
				String url = result.getString("url");
				// The span covers this whole markup, so the editor shows the picture while the
				// underlying text keeps the tag that submitAnswer sends.
				String imgHtml = "<img src='" + url + "'>";
				SpannableStringBuilder ssb = new SpannableStringBuilder(imgHtml);
				// The shown picture is decoded again from the path named in the reply, not taken
				// from the bitmap that was uploaded.
				Bitmap bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);

				// Scale the picture to the editor's content width
				int width = getResources().getDisplayMetrics().widthPixels - contentEdit.getPaddingLeft() * 2;
				Matrix matrix = new Matrix();
				// The same factor on both axes keeps the aspect ratio: a 2040 x 1500 bitmap with
				// width 1020 gets factor 0.5 and becomes 1020 x 750.
				matrix.postScale((float) width / bitmap.getWidth(), (float) width / bitmap.getWidth());
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				ssb.setSpan(new ImageSpan(AnswerQuestionActivity.this, bitmap), 0, imgHtml.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Insert the image on its own line at the cursor
				int selectedIndex = contentEdit.getSelectionStart();
				// At the very start only a trailing newline is added; elsewhere the image is
				// wrapped in newlines on both sides. With text "ab" and the cursor at 2, the
				// result is "ab", newline, tag, newline.
				if (selectedIndex == 0) {
					contentEdit.getText().insert(0, ssb);
					contentEdit.getText().insert(ssb.length(), "\n");
				} else {
					contentEdit.getText().insert(selectedIndex, "\n");
					// Each offset adds the lengths of the pieces already inserted, so the newline,
					// the image and the second newline land in order.
					contentEdit.getText().insert(selectedIndex + "\n".length(), ssb);
					contentEdit.getText().insert(selectedIndex + "\n".length() + ssb.length(), "\n");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
