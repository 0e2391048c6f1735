/*
 * Wallet screen that shows the balance and routes taps: the cash row opens VerifyActivity when
 * bindRequired is false and BindAlipayActivity otherwise, and the record row opens
 * TransRecordActivity. onCreate looks up the views first and then resets the balance text to
 * "0.00". bindRequired starts true and nothing in this class changes it, so the cash row opens
 * BindAlipayActivity.
 */
package com.vallelin.work.activity.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;

public class MoneyActivity extends BaseActivity {
	/**
	 * Read only by the cash row listener: true sends the user to bind Alipay, false to
	 * verification.
	 */
	private boolean bindRequired = true;
	private String wxOpenid;
	private TextView moneyNumView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money);
		initViews();
		// Runs after initViews because it needs moneyNumView, which initViews looks up.
		resetMoneyView();
	}

	private void initViews() {
		// Read from the prefs here, but resetMoneyView sets it back to null right after in
		// onCreate.
		wxOpenid = userPrefs.getWxOpenid();
		moneyNumView = (TextView) findViewById(R.id.money_num);

		LinearLayout cashLayout = (LinearLayout) findViewById(R.id.layout_cash);
		cashLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!bindRequired) {
					Intent intent = new Intent(MoneyActivity.this, VerifyActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MoneyActivity.this, BindAlipayActivity.class);
					startActivity(intent);
				}
			}
		});

		LinearLayout transRecordLayout = (LinearLayout) findViewById(R.id.layout_trans_record);
		transRecordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoneyActivity.this, TransRecordActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows a fixed "0.00" balance and clears wxOpenid, overriding the value initViews
	 * stored.
	 */
	private void resetMoneyView() {
		moneyNumView.setText("0.00");
		wxOpenid = null;
	}
}
