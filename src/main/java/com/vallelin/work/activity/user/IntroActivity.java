/*
 * Edits the user's intro text. The field starts with the value stored in userPrefs. Save refuses
 * empty input and otherwise calls submitIntro, which keeps a copy of the text and posts it. The
 * reply comes back through IntroHandler to handleIntroResult. On success it stores the copy,
 * broadcasts USER_INFO_UPDATE and closes.
 */
package com.vallelin.work.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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

public class IntroActivity extends BaseActivity {
	/**
	 * Built on the main thread during construction, so handleIntroResult runs on that thread.
	 */
	private IntroHandler handler = new IntroHandler(this);
	private EditText introInput;
	/**
	 * Copy of the last text posted, read by handleIntroResult on success.
	 */
	private String sentIntro = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro_mod);
		introInput = (EditText)findViewById(R.id.et_intro);
		
		String currentValue = userPrefs.getIntro();
		introInput.setText(currentValue);
		// Puts the cursor at the end of the existing text.
		introInput.setSelection(currentValue.length());

		((TextView)findViewById(R.id.save_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input is refused locally. The server's own "intro empty" reason is handled
				// in handleIntroResult.
				if (TextUtils.isEmpty(introInput.getText().toString())) {
					Toast.makeText(IntroActivity.this, getString(R.string.intro_empty), Toast.LENGTH_SHORT).show();
				} else {
					// Sends the update. The reply reaches handleIntroResult through handler with
					// message code 0.
					submitIntro(introInput.getText().toString());
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void submitIntro(String newIntro) {
		Map<String, String> params = new HashMap<String, String>();
		// Stored before posting so the reply can be matched to what was sent.
		sentIntro = newIntro;
        params.put("intro", newIntro);
        params.put("uid", userPrefs.getUid());
		RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/userinfo_update.php", "field=intro"), 
				0, handler, params);
	}
	
	private void handleIntroResult(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// A reply without "ret" throws JSONException, which is caught below and only logged.
			int ret = json.getInt("ret");
			// On ret 1 the text that was sent is saved, even if the field was edited while
			// waiting.
			if (ret == 1) {
				userPrefs.setIntro(sentIntro);
				
				Intent broadCastIntens = new Intent();//创建Intent对象  
				broadCastIntens.setAction("USER_INFO_UPDATE");//设置Intent的Action属性  
				LocalBroadcastManager.getInstance(IntroActivity.this).sendBroadcast(broadCastIntens);//发送广播
				finish();
			} else if (ret == 0) {
				// Any reason other than "intro empty" is ignored; a missing reason throws and is
				// caught.
				String reason = json.getString("reason");
				if (reason.equals("intro empty")) {
					Toast.makeText(this, getString(R.string.intro_empty), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static class IntroHandler extends Handler {
        /**
         * Weak, so a reply that arrives after the screen closes does not keep the activity alive.
         */
        private final WeakReference<IntroActivity> activityRef;

        public IntroHandler(IntroActivity activity) {
            activityRef = new WeakReference<IntroActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A reply for a collected activity is discarded.
            if (activityRef.get() == null) {
                return;
            }

            if (msg.what == 0) {
            	activityRef.get().handleIntroResult((String) msg.obj);
			}
        }
    }
}
