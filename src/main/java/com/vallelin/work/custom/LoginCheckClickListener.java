package com.vallelin.work.custom;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.vallelin.work.activity.login.InfoGetActivity;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.util.UserPrefs;

/**
 * With no uid, the login screen opens. A nick that is empty or equal to the uid opens
 * InfoGetActivity. Otherwise click runs, an empty hook for subclasses.
 */
public class LoginCheckClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		UserPrefs prefs = UserPrefs.getInstance(v.getContext(), "user");
		String uid = prefs.getUid();
		if (TextUtils.isEmpty(uid)) {
			Intent intent = new Intent(v.getContext(), LoginActivity.class);
			// NEW_TASK lets startActivity work when the view's context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			v.getContext().startActivity(intent);
		} else if (prefs.getNick().equals(uid) || TextUtils.isEmpty(prefs.getNick())) {
			Intent intent = new Intent(v.getContext(), InfoGetActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			v.getContext().startActivity(intent);
		} else {
			click(v);
		}
	}
	
	public void click(View v) {
	
	}
}
