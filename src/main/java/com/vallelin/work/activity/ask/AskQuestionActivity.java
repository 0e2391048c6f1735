/*
 * Lets the user compose a question, browse matching existing questions while typing, add a
 * description and photos, and publish after a confirmation. Each change of the question text sends
 * a search, and only the reply to the newest search is shown; tapping a suggestion opens its
 * QuestionDetailActivity. Photos chosen in AlbumActivity arrive by local broadcast and are
 * uploaded at once, each one's state kept in a photoList map under the keys path, photoid and
 * failed. Publishing waits through pendingPublish until every photo has a photoid key, then posts
 * the question with the joined ids. Replies come back on AskHandler as what 1 (search), 2 (ask) or
 * 3 (upload).
 */
package com.vallelin.work.activity.ask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.general.AlbumActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.Question;
import com.vallelin.work.model.QuestionListRet;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AskQuestionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_question);

		questionEdit = (EditText) findViewById(R.id.question);
		// With a companyid extra the question starts as the company name with the cursor at its
		// end, and the id is sent with the question and in the success broadcast. companyname must
		// accompany companyid, since its length is read without a null check.
		if (getIntent().hasExtra("companyid")) {
			companyId = getIntent().getStringExtra("companyid");
			String company = getIntent().getStringExtra("companyname");
			questionEdit.setText(company);
			questionEdit.setSelection(company.length());
		}
		suggestScroll = (ScrollView) findViewById(R.id.scroll_suggest);
		suggestLayout = (LinearLayout) findViewById(R.id.layout_suggest);
		descScroll = (ScrollView) findViewById(R.id.scroll_desc);
		addDescLayout = (LinearLayout) findViewById(R.id.layout_add_desc);
		// Switching to the description hides the suggestions; the description stays open until the
		// question text changes again, which hides it.
		addDescLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suggestScroll.setVisibility(View.GONE);
				descScroll.setVisibility(View.VISIBLE);
				addDescLayout.setVisibility(View.GONE);
			}
		});
		questionEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Blank text, including only spaces, drops searchHandler so a late search reply is
				// ignored, and collapses the suggestion, description and add-description panes.
				if (TextUtils.isEmpty(s.toString().trim())) {
					questionEdit.setBackgroundResource(R.color.white);

					searchHandler = null;
					questions.clear();
					suggestLayout.removeAllViews();
					suggestScroll.setVisibility(View.GONE);
					descScroll.setVisibility(View.GONE);
					addDescLayout.setVisibility(View.GONE);
				} else {
					questionEdit.setBackgroundResource(R.drawable.layer_top_bottom);

					// Every change to non-blank text sends a new search. Its reply arrives as what
					// 1 in handleSearchResult.
					loadSuggestions(s.toString().trim());
					suggestScroll.setVisibility(View.VISIBLE);
					addDescLayout.setVisibility(View.VISIBLE);

					descScroll.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		descEdit = (EditText) findViewById(R.id.description);

		imageListLayout = (RelativeLayout) findViewById(R.id.image_list);
		// The grid is emptied first so that at start it holds only the add button placed by
		// addAddPicFooter.
		imageListLayout.removeAllViews();
		addAddPicFooter();

		publishView = (TextView) findViewById(R.id.publish);
		publishView.setOnClickListener(new LoginCheckClickListener() {
			@Override
			public void click(View view) {
				confirmPublish();
			}
		});

		// Unregistered in onDestroy; while registered, every picker broadcast rebuilds the photo
		// list.
		LocalBroadcastManager.getInstance(this).registerReceiver(photoReceiver, new IntentFilter("POST_PHOTO_MULTI_SELECTED"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(photoReceiver);
		// These static BitmapUtils fields hold the picker selection, so they are reset to keep it
		// from carrying over to another screen.
		BitmapUtils.albumItems.clear();
		BitmapUtils.selectedCount = 0;
	}

	private String companyId;

	private EditText questionEdit;
	private LinearLayout suggestLayout;
	private ScrollView suggestScroll, descScroll;
	private LinearLayout addDescLayout;
	/**
	 * Latest suggestion list, replaced as a whole on each accepted search reply.
	 */
	private List<Question> questions = new ArrayList<>();
	private EditText descEdit;

	private RelativeLayout imageListLayout;
	/**
	 * One map per selected photo: path always; photoid once its upload reply arrives, or null when
	 * the upload failed; failed once cancelPendingPublish has given up on it.
	 */
	private ArrayList<HashMap<String, Object>> photoList = new ArrayList<>();

	private TextView publishView;
	private UploadProgressDialog uploadDialog;
	// 1 while publishing waits for pending photo uploads to finish
	private int pendingPublish = 0;
	// Receives only the reply to the latest search
	private AskHandler searchHandler;

	private BroadcastReceiver photoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}

			String action = intent.getAction();
			switch (action) {
				case "POST_PHOTO_MULTI_SELECTED":
					// The list is rebuilt from the whole album selection and every photo in it is
					// uploaded again, including ones uploaded before. Since photoList was just
					// emptied, each path becomes a new map without a photoid.
					photoList.clear();
					for (int i = 0; i < BitmapUtils.albumItems.size(); i++) {
						String path = BitmapUtils.albumItems.get(i).getPath();
						if (i < photoList.size()) {
							HashMap<String, Object> map = photoList.get(i);
							if (path != null && !path.equals(map.get("path"))) {
								map.put("path", path);
								photoList.set(i, map);
							}
						} else {
							HashMap<String, Object> map = new HashMap<>();
							map.put("path", path);
							photoList.add(map);
						}

						// Each upload answers as what 3 into handleUploadResult.
						uploadPhoto(path);
					}
					refreshImageList();
					break;
			}
		}
	};

	private void loadSuggestions(String keyword) {
		try {
			// A fresh handler per search makes earlier ones stale: AskHandler drops a what 1 reply
			// unless it came through the current searchHandler.
			searchHandler = new AskHandler(this);
			String param = "keyword=";
			param += URLEncoder.encode(keyword, "UTF-8");
			String url = ApiUrls.buildApiUrl("/ask/search.php", param);
			RequestManager.getInstance().get(url, 1, searchHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleSearchResult(String response) {
		// The text "error" is treated as a failed request, and the previous suggestions stay on
		// screen.
		if (TextUtils.equals(response, "error")) {
			return;
		}

		Gson gson = new Gson();
		QuestionListRet ret;
		try {
			ret = gson.fromJson(response, QuestionListRet.class);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (ret == null) {
			return;
		}

		questions.clear();
		// The reply replaces the old list, so results never pile up across searches.
		questions.addAll(ret.getQuestionList());

		suggestLayout.removeAllViews();
		// Each row opens its question's detail screen; the loop variable is final so the click
		// listener can capture it.
		for (final Question question : questions) {
			TextView name = new TextView(this);
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			name.setTextColor(ContextCompat.getColor(this, R.color.main2));
			name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			int padding = DensityUtil.dpToPx(this, 15);
			name.setPadding(0, padding, 0, padding);
			name.setLineSpacing(DensityUtil.dpToPx(this, 3), 1f);
			name.setBackgroundResource(R.drawable.layer_bottom);
			name.setText(question.getQuestion());
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AskQuestionActivity.this, QuestionDetailActivity.class);
					intent.putExtra("questionid", question.getQuestionid());
					startActivity(intent);
				}
			});
			suggestLayout.addView(name);
		}
		suggestLayout.scrollBy(0, 0);
	}

	/**
	 * Publishing needs confirmation first. Once confirmed, the button is disabled and the progress
	 * dialog is shown. If any photo still lacks a photoid, submitting is deferred through
	 * pendingPublish until the last upload reply arrives; a failed upload releases it, and while a
	 * failed photo is left, publishing stops at a toast.
	 */
	private void confirmPublish() {
		// A photo marked failed and still without a photoid key blocks publishing with a toast; a
		// photoid key, even a null one, lets it through.
		for (int i = 0; i < photoList.size(); i++) {
			if (photoList.get(i).containsKey("failed") && !photoList.get(i).containsKey("photoid")) {
				Toast.makeText(this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.confirm_add_question));
		dialog.setListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				publishView.setEnabled(false);
				publishView.setClickable(false);
				showUploadDialog();

				// If every photo already has a photoid key, the question is posted now; otherwise
				// handleUploadResult posts it when the last upload reply lands.
				if (allPhotosUploaded()) {
					String photoIds = joinPhotoIds();
					submitQuestion(photoIds);
				} else {
					pendingPublish = 1;
				}
			}
		});
		dialog.show();
	}

	private void submitQuestion(String photoIds) {
		String url = ApiUrls.buildApiUrl("/ask/ask.php", "");
		Map<String, String> params = new HashMap<>();
		params.put("question", questionEdit.getText().toString());
		params.put("description", descEdit.getText().toString());
		// An empty string is sent when there are no photos or every upload failed.
		params.put("photoids", photoIds);
		if (!TextUtils.isEmpty(companyId)) {
			params.put("companyid", companyId);
		}
		// what 2 routes the reply to handleAskResult.
		RequestManager.getInstance().postForm(url, 2, handler, params);
	}

	private void handleAskResult(String response) {
		// The dialog closes and the button is enabled again whatever the outcome, so after a
		// failed ret or a bad reply the user can try again.
		dismissUploadDialog();

		publishView.setEnabled(true);
		publishView.setClickable(true);

		try {
			JSONObject result = new JSONObject(response);
			int ret = result.getInt("ret");
			if (ret == 1) {
				Intent intent = new Intent();
				intent.setAction("ASK_QUESTION");
				// optString gives an empty string if the reply has no question field, so the
				// broadcast is still sent.
				intent.putExtra("question", result.optString("question"));
				if (!TextUtils.isEmpty(companyId)) {
					intent.putExtra("companyid", companyId);
				}
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				
				Toast.makeText(this, getString(R.string.ask_question_success), Toast.LENGTH_SHORT).show();

				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadPhoto(String path) {
		try {
			Bitmap bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
			String url = ApiUrls.buildApiUrl("/forum/img_upload.php", "path=" + URLEncoder.encode(path, "UTF-8"));
			// what 3 routes the reply to handleUploadResult.
			RequestManager.getInstance().uploadImage(url, 3, handler, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
			// A photo that could not even be sent gets a null photoid, which counts as uploaded in
			// allPhotosUploaded but is skipped by joinPhotoIds.
			for (int i = 0; i < photoList.size(); i++) {
				HashMap<String, Object> map = photoList.get(i);
				if (TextUtils.equals(path, (String) map.get("path"))) {
					map.put("photoid", null);
				}
			}
		}
	}

	private void handleUploadResult(String response) {
		String msg = getString(R.string.upload_img_fail);
		try {
			JSONObject result = new JSONObject(response);
			int ret = result.getInt("ret");
			if (ret == 0) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				// Like a photo that could not be sent, the failed one is left out of the question.
				for (int i = 0; i < photoList.size(); i++) {
					// optString returns an empty string when path is missing; then no photo
					// matches, and only cancelPendingPublish marks the open ones.
					if (TextUtils.equals(result.optString("path"), (String) photoList.get(i).get("path"))) {
						photoList.get(i).put("photoid", null);
					}
				}
				cancelPendingPublish();
			} else {
				String path = result.getString("path");
				String photoid = result.getString("photoid");
				for (int i = 0; i < photoList.size(); i++) {
					HashMap<String, Object> map = photoList.get(i);
					if (path.equals(map.get("path"))) {
						map.put("photoid", photoid);
						photoList.set(i, map);
					}
				}

				// The question is submitted once, when the last photo gets its photoid while a
				// publish is waiting; otherwise the id is only recorded.
				if (allPhotosUploaded()) {
					if (pendingPublish == 1) {
						String photoIds = joinPhotoIds();
						submitQuestion(photoIds);

						// Reset so a later upload reply does not submit the question a second
						// time.
						pendingPublish = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A reply that cannot be parsed is treated like a failed upload.
			cancelPendingPublish();
		}
	}

	/**
	 * A failed reply may name no photo, so every photo still without a photoid counts as failed
	 * until its own photoid arrives. A waiting publish is released.
	 */
	private void cancelPendingPublish() {
		for (int i = 0; i < photoList.size(); i++) {
			// This checks containsKey, not null: a photo whose photoid is already null counts as
			// settled and is not marked.
			if (!photoList.get(i).containsKey("photoid")) {
				photoList.get(i).put("failed", true);
			}
		}
		// Releases a waiting publish: the dialog closes and the button is enabled again, and on
		// the next tap confirmPublish stops at the failed flag.
		if (pendingPublish == 1) {
			pendingPublish = 0;
			dismissUploadDialog();
			publishView.setEnabled(true);
			publishView.setClickable(true);
		}
	}

	/**
	 * A null photoid counts as done, so a failed upload cannot hold publishing forever; an empty
	 * list gives true.
	 */
	private boolean allPhotosUploaded() {
		for (int i = 0; i < photoList.size(); i++) {
			HashMap<String, Object> map = photoList.get(i);
			if (!map.containsKey("photoid")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null ids are skipped and commas go only between ids, so ids 12, null and 15 give "12,15".
	 */
	private String joinPhotoIds() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < photoList.size(); i++) {
			HashMap<String, Object> map = photoList.get(i);
			if (map.get("photoid") == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(map.get("photoid"));
		}
		return sb.toString();
	}

	private void showUploadDialog() {
		// A new dialog is made for each publish; dismissUploadDialog sets the field to null, so a
		// second dismiss does nothing.
		uploadDialog = new UploadProgressDialog(this, getString(R.string.uploading), R.drawable.upload_anim, R.style.dialog);
		// Touches outside the dialog do not close it while the request is pending.
		uploadDialog.setCanceledOnTouchOutside(false);
		uploadDialog.show();
	}

	private void dismissUploadDialog() {
		if (uploadDialog != null) {
			uploadDialog.dismiss();
			uploadDialog = null;
		}
	}

	// Lays out the thumbnails in a grid of four per row, followed by the add button
	private void refreshImageList() {
		float density = getResources().getDisplayMetrics().density;

		imageListLayout.removeAllViews();
		for (int i = 0; i < photoList.size(); i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.item_img_add, null);
			// Each cell is 80 dp with 85 dp steps, leaving a 5 dp gap. The fifth photo (i = 4)
			// lands in row 1, column 0: top margin 85 dp, left margin 0.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (80 * density), (int) (80 * density));
			int rowIndex = i / 4;
			int colIndex = i % 4;
			params.topMargin = (int) (rowIndex * (85 * density));
			params.leftMargin = (int) (colIndex * (85 * density));
			view.setLayoutParams(params);

			ImageView imageView = (ImageView) view.findViewById(R.id.img);
			ImageView deleteView = (ImageView) view.findViewById(R.id.delete);
			HashMap<String, Object> map = photoList.get(i);
			try {
				Bitmap bitmap = BitmapUtils.loadSampledBitmap((String) map.get("path"), 300, 300);
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

			final int index = i;
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// index was captured when the grid was laid out; the grid is redrawn at once
					// so indices match the list again. albumItems is kept in step so a later pick
					// rebuilds the same list, and selectedCount is lowered only for an item whose
					// isCamera is true.
					photoList.remove(index);
					if (BitmapUtils.albumItems.get(index) != null) {
						if (BitmapUtils.albumItems.get(index).isCamera()) {
							BitmapUtils.selectedCount--;
						}
						BitmapUtils.albumItems.remove(index);
					}
					refreshImageList();
				}
			});

			imageListLayout.addView(view);
		}

		// The add button is added last, so it sits after the photos.
		addAddPicFooter();
	}

	private void addAddPicFooter() {
		View addView = LayoutInflater.from(this).inflate(R.layout.footer_add_pic, null);
		float density = getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (80 * density), (int) (80 * density));
		// The button takes the cell right after the last photo; with 4 photos it goes to row 1,
		// column 0.
		int rowIndex = photoList.size() / 4;
		int colIndex = photoList.size() % 4;
		params.topMargin = (int) (rowIndex * (density * 85));
		params.leftMargin = (int) (colIndex * (density * 85));
		addView.setLayoutParams(params);
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AskQuestionActivity.this, AlbumActivity.class);
				// The picker receives maxNum 3 here.
				intent.putExtra("maxNum", 3);
				startActivity(intent);
			}
		});
		imageListLayout.addView(addView);
	}

	/**
	 * Handles the ask reply (what 2) and the upload replies (what 3); each search gets its own
	 * handler from loadSuggestions.
	 */
	private AskHandler handler = new AskHandler(this);

	/**
	 * Holds the activity weakly, so replies that arrive after it has been collected are dropped.
	 */
	private static class AskHandler extends Handler {
		private final WeakReference<AskQuestionActivity> activityRef;

		public AskHandler(AskQuestionActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}

			switch (msg.what) {
				case 1:
					// Only the newest search's handler passes this check; replies to older
					// searches, or arriving after the text was cleared, are dropped.
					if (this == activityRef.get().searchHandler) {
						activityRef.get().handleSearchResult((String) msg.obj);
					}
					break;
				case 2:
					activityRef.get().handleAskResult((String) msg.obj);
					break;
				case 3:
					activityRef.get().handleUploadResult((String) msg.obj);
					break;
			}
		}
	}
}
