/*
 * Lets the user pick a gender and saves it on the server, using codes "0" for none, "1" for male
 * and "2" for female. The male and female listeners share the gender field and restyle each
 * other's buttons. The confirm button calls submitGender only for a non-"0" code. submitGender
 * saves a copy in submittedGender and posts it. The reply reaches GenderHandler, which calls
 * handleGenderResult; on ret 1 that method updates userPrefs, broadcasts USER_INFO_UPDATE and
 * finishes.
 */
package com.vallelin.work.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GenderActivity extends BaseActivity {
	/**
	 * Starts at "0", which the confirm button refuses with a toast.
	 */
	private String gender="0";//性别
	/**
	 * Copy of what was last posted, read by handleGenderResult instead of gender.
	 */
	private String submittedGender="0";
	
	/**
	 * Built while the activity is constructed on the main thread, so its messages are handled on
	 * that thread's Looper.
	 */
	private GenderHandler handler = new GenderHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gender);
		final IconTextView male = (IconTextView)findViewById(R.id.tv_male);
		final IconTextView female = (IconTextView)findViewById(R.id.tv_female);
		male.setOnClickListener(new View.OnClickListener() {			
			// Each button keeps its own flag; true means the next tap on this button selects it.
			boolean selected = true;
			@Override
			public void onClick(View v) {
				// When female or nothing is chosen, female is drawn unselected and this flag is
				// reset. For example, with gender "2" a tap on male sets gender to "1".
				if (gender.equals("2") || gender.equals("0")) {
					female.setBackgroundResource(R.drawable.circle_main4_border);
					female.setTextColor(ContextCompat.getColor(GenderActivity.this, R.color.red_coffer));
					selected = true;
				}
				// A second tap on an already selected male finds selected false, restores the
				// border style and sets gender back to "0".
				if (selected) {
					selected = false;
					male.setBackgroundResource(R.drawable.circle_main3);
					male.setTextColor(ContextCompat.getColor(GenderActivity.this, R.color.white));
					gender="1";
				} else {
					selected = true;
					male.setBackgroundResource(R.drawable.circle_main3_border);
					male.setTextColor(ContextCompat.getColor(GenderActivity.this, R.color.main3));
					gender="0";
				}
			}
		});
		female.setOnClickListener(new View.OnClickListener() {			
			boolean selected = true;
			@Override
			public void onClick(View v) {
				// Mirror of the male case: a male or empty choice is cleared so this tap selects
				// female.
				if (gender.equals("1") || gender.equals("0")) {
					male.setBackgroundResource(R.drawable.circle_main3_border);
					male.setTextColor(ContextCompat.getColor(GenderActivity.this, R.color.main3));
					selected = true;
				}
				if (selected) {
					selected = false;
					female.setBackgroundResource(R.drawable.circle_main4);
					female.setTextColor(ContextCompat.getColor(GenderActivity.this, R.color.white));
					gender="2";
				} else {
					selected = true;
					female.setBackgroundResource(R.drawable.circle_main4_border);
					female.setTextColor(ContextCompat.getColor(GenderActivity.this, R.color.red_coffer));
					gender="0";
				}
			}
		});
		
		TextView buttonSure = (TextView)findViewById(R.id.bt_sure);
		buttonSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!gender.equals("0")) {
					submitGender();
				} else {
					Toast.makeText(GenderActivity.this, getString(R.string.gender_select), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	// The back key does not leave this screen; a gender has to be chosen.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	private void submitGender() {
		Map<String, String> params = new HashMap<String, String>();
        submittedGender = this.gender;
        params.put("gender", submittedGender);
        // The uid comes from userPrefs, which this class reads but does not declare.
        params.put("uid", userPrefs.getUid());
		// The reply comes back on handler with message code 0, which GenderHandler checks.
		RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/userinfo_update.php", "field=gender"),
				0, handler, params);
	}
	
	private void handleGenderResult(String response) {
		try {
			// Bad JSON or a missing "ret" throws and is caught below, leaving the screen open; any
			// ret other than 1 also leaves it open, with no message.
			JSONObject json = new JSONObject(response);
			int ret = json.getInt("ret");
			if (ret == 1) {
				userPrefs.setGender(submittedGender);
				// Uses the gender that was sent, even if the user tapped again meanwhile.
				if (submittedGender.equals("1")) {
					// Besides the code, a localized label is stored; "0" is never sent, so no
					// other branch is needed.
					userPrefs.setGenderstr(getString(R.string.male));
				} else if (submittedGender.equals("2")) {
					userPrefs.setGenderstr(getString(R.string.female));
				}
				
				Intent broadCastIntens = new Intent();//创建Intent对象  
				broadCastIntens.setAction("USER_INFO_UPDATE");//设置Intent的Action属性  
				// A local broadcast reaches only receivers inside this app that registered for
				// USER_INFO_UPDATE.
				LocalBroadcastManager.getInstance(GenderActivity.this).sendBroadcast(broadCastIntens);//发送广播
				// The activity closes only after the server accepted the change.
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private static class GenderHandler extends Handler {
        /**
         * The weak reference keeps a pending reply from holding a finished activity in memory.
         */
        private final WeakReference<GenderActivity> activityRef;
        
        public GenderHandler(GenderActivity activity) {
            activityRef = new WeakReference<GenderActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the reply is dropped.
            if (activityRef.get() == null) {
                return;
            }

            if (msg.what == 0) {
            	activityRef.get().handleGenderResult((String) msg.obj);
			}
        }
    }

}
