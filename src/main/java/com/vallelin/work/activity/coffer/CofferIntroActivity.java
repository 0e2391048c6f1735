/*
 * Shows the static coffer introduction layout, opened from the coffer screen's detail link, with
 * no further logic.
 */
package com.vallelin.work.activity.coffer;

import android.os.Bundle;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

/**
 * 金库 简介
 */
public class CofferIntroActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coffer_intro);
	}

}
