/*
 * Shows the activity_cash layout and adds no behavior beyond what BaseActivity gives it.
 */
package com.vallelin.work.activity.money;

import android.os.Bundle;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

public class CashActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash);
	}
}
