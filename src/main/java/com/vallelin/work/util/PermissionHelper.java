/*
 * Decides whether to ask for a runtime permission, and remembers in the "permission" UserPrefs
 * store when each one was last asked for. Callers check shouldRequestPermission and call
 * recordPermissionRequest when they actually ask, which starts the waiting period.
 */
package com.vallelin.work.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

	private UserPrefs settings;
	private Activity activity;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
		settings = UserPrefs.getInstance(this.activity, "permission");
	}

	/**
	 * 是否有权限
	 * 
	 * @param permission
	 *            权限
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean hasPermission(String permission) {
		if (activity == null || permission == null) {
			return false;
		}
		return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 是否需要提示权限
	 * 
	 * @param permission
	 *            权限
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean shouldRequestPermission(String permission) {
		if (activity == null || permission == null) {
			return false;
		}
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			// A stored time of zero or less counts as never asked; asked at time t, a check at t +
			// 172800001 ms returns true and one at t + 172800000 returns false.
			long permissionTime = settings.getPermission(permission);
			long currentTime = System.currentTimeMillis();
			// ask again only if never asked or the last request is older than two days
			return permissionTime <= 0
					|| currentTime - permissionTime > 172800000;
		} else {
			return false;
		}
	}
	
	public void recordPermissionRequest(String permission) {
		long time = System.currentTimeMillis();
		settings.setPermission(permission, time);
	}
}
