/*
 * Keeps one process-wide list of activities that callers add and remove, so exitApp can finish
 * each listed activity not already finishing and then end the whole process through System.exit.
 */
package com.vallelin.work.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
	private List<Activity> activities;
	
	private static ActivityStack instance = new ActivityStack();
	
	private ActivityStack() {
		activities = new ArrayList<Activity>();
	}
	
	public static ActivityStack getInstance() {
		return instance;
	}
	
	public void addActivity(Activity activity) {
		activities.add(activity);
	}
	
	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}
	
	public void exitApp() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		System.exit(0);
	}
	
}
