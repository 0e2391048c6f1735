/*
 * Edits the user's name. The field is filled from userPrefs. One listener serves both the close
 * and save views and tells them apart by view id. Save posts non-empty text through submitName,
 * and the reply arrives at NameHandler with code 0. handleNameResult stores the sent value,
 * broadcasts USER_INFO_UPDATE and finishes when ret is 1.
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

public class NameActivity extends BaseActivity {
	/**
	 * Created during construction on the main thread, so replies are handled there.
	 */
	private NameHandler handler = new NameHandler(this);
	private EditText nameInput;
	/**
	 * Holds the last name posted, so the stored value matches what the server accepted.
	 */
	private String sentName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_name_mod);

		nameInput = (EditText)findViewById(R.id.et_name);
		
		String currentValue = userPrefs.getName();
		nameInput.setText(currentValue);
		// Places the cursor after the current name.
		nameInput.setSelection(currentValue.length());

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.close:
					// Close only clears the field; nothing is sent or saved.
					nameInput.setText("");
					break;

				case R.id.saveButton:
					// Only an exactly empty field is refused; a name of spaces is still sent.
					if (nameInput.getText().toString().equals("")) {
						Toast.makeText(NameActivity.this, getString(R.string.name_empty), Toast.LENGTH_SHORT).show();
					} else {
						submitName(nameInput.getText().toString());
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

	private void submitName(String newName) {
		Map<String, String> params = new HashMap<String, String>();
		sentName = newName;
        params.put("name", newName);
        params.put("uid", userPrefs.getUid());
		// Message code 0 must match the check in NameHandler.handleMessage.
		RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/userinfo_update.php", "field=name"), 
				0, handler, params);
	}
	
	private void handleNameResult(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// Bad JSON or a missing "ret" throws and is only logged; the screen stays open.
			int ret = json.getInt("ret");
			if (ret == 1) {
				// Saves the value that was sent, not the field's current text.
				userPrefs.setName(sentName);
				
				Intent broadCastIntens = new Intent();//创建Intent对象  
				broadCastIntens.setAction("USER_INFO_UPDATE");//设置Intent的Action属性  
				LocalBroadcastManager.getInstance(NameActivity.this).sendBroadcast(broadCastIntens);//发送广播
				finish();
			} else if (ret == 0) {
				// Only the "name empty" reason shows a message; other ret 0 reasons are silent.
				String reason = json.getString("reason");
				if (reason.equals("name empty")) {
					Toast.makeText(this, getString(R.string.name_empty), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private static class NameHandler extends Handler {
        /**
         * Weak, so a late reply cannot keep a closed activity in memory.
         */
        private final WeakReference<NameActivity> activityRef;

        public NameHandler(NameActivity activity) {
            activityRef = new WeakReference<NameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the reply if the activity is gone.
            if (activityRef.get() == null) {
                return;
            }

            if (msg.what == 0) {
            	activityRef.get().handleNameResult((String) msg.obj);
			}
        }
    }
}
