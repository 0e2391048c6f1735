/*
 * Edits the user's nickname. The field is filled from userPrefs and a close view clears it. Save
 * refuses empty text and text longer than 20 characters, and otherwise calls submitNick.
 * submitNick keeps a copy of the nick and posts it with message code 1. NickHandler passes only
 * code 1 on to handleNickResult, which on ret 1 stores the copy, broadcasts USER_INFO_UPDATE and
 * finishes.
 */
package com.vallelin.work.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NickActivity extends BaseActivity {
	/**
	 * Built on the main thread during construction, so handleNickResult runs on that thread.
	 */
	private NickHandler handler = new NickHandler(this);
	/**
	 * Last nick posted, saved to userPrefs on success.
	 */
	private String sentNick = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nick_mod);

		// Declared final so the anonymous listener below can read it.
		final EditText nickInput = (EditText)findViewById(R.id.et_nick);
		
		String currentValue = userPrefs.getNick();
		nickInput.setText(currentValue);
		// Moves the cursor to the end of the current nick.
		nickInput.setSelection(currentValue.length());

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.close:
					// Clearing sends nothing; the user still has to press save.
					nickInput.setText("");
					break;

				case R.id.saveButton:
					if (nickInput.getText().toString().equals("")) {
						Toast.makeText(NickActivity.this, getString(R.string.nick_empty), Toast.LENGTH_SHORT).show();
					} else if (nickInput.getText().length() > 20) {
						Toast.makeText(NickActivity.this, getString(R.string.nick_too_long), Toast.LENGTH_SHORT).show();
					} else {
						submitNick(nickInput.getText().toString());
					}
					break;

				default:
					break;
				}
			}
		};

		TextView closeImageView = (TextView)findViewById(R.id.close);
		closeImageView.setOnClickListener(clickListener);

		TextView saveButton = (TextView)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void submitNick(String newNick) {
		Map<String, String> params = new HashMap<String, String>();
		sentNick = newNick;
        params.put("nick", newNick);
        params.put("uid", userPrefs.getUid());
		// This code is 1, unlike 0 in the sibling screens; change it only together with
		// NickHandler.
		RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/userinfo_update.php", "field=nick"), 
				1, handler, params);
	}
	
	private void handleNickResult(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// Missing "ret" or bad JSON throws and is caught below, leaving the screen open.
			int ret = json.getInt("ret");
			if (ret == 1) {
				// On ret 1 the nick that was sent is saved, even if the field was edited while
				// waiting.
				userPrefs.setNick(sentNick);
				
				Intent broadCastIntens = new Intent();//创建Intent对象  
				broadCastIntens.setAction("USER_INFO_UPDATE");//设置Intent的Action属性  
				LocalBroadcastManager.getInstance(NickActivity.this).sendBroadcast(broadCastIntens);//发送广播
				finish();
			} else if (ret == 0) {
				// Only "nick empty" is shown to the user; other reasons are ignored, and a missing
				// reason throws and is caught.
				String reason = json.getString("reason");
				if (reason.equals("nick empty")) {
					Toast.makeText(this, getString(R.string.nick_empty), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static class NickHandler extends Handler {
        /**
         * Weak reference, so a late reply does not keep a finished activity alive.
         */
        private final WeakReference<NickActivity> activityRef;

        public NickHandler(NickActivity activity) {
            activityRef = new WeakReference<NickActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies for a collected activity are ignored.
            if (activityRef.get() == null) {
                return;
            }

            // Only code 1 is handled, matching the code passed to postForm in submitNick.
            if (msg.what == 1) {
            	activityRef.get().handleNickResult((String) msg.obj);
			}
        }
    }
}
