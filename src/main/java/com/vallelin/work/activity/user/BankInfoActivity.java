/*
 * Lets the user view and edit the bank account details (holder name, card number, bank, region)
 * for the order id passed as the "ordid" extra. onCreate binds the views, sends a GET for the
 * saved details and registers for the "POSITION_SELECTED" local broadcast, which carries the
 * region picked on the place screens. Request replies return through MyHandler: code 0 fills the
 * form and code 1 handles the save result. A successful save broadcasts "SUBSIDY_APPLY" when the
 * "type" extra is 1, or "RECOMMEND_APPLY" otherwise, with the order id, and then closes the
 * screen.
 */
package com.vallelin.work.activity.user;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.util.ActivityApiRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class BankInfoActivity extends BaseActivity {

	private EditText mEtName;
	private EditText mEtBankcardNum;
	private TextView mTvBank;
	private TextView mTvRegion;
	private TextView mTvSubmit;
	/**
	 * Runs request results on the thread that created it; codes 0 and 1 match the codes init and
	 * submit pass to the request queue.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Appended as the "ordid" query argument to both the load URL and the save URL.
	 */
	private String mOrdid;
	/**
	 * Sent as the "type" parameter on save, and it chooses which broadcast a successful save
	 * sends; it defaults to 0 when the extra is absent.
	 */
	private int mType;
	/**
	 * Holds the activity only weakly, so a pending reply does not keep a closed screen in memory;
	 * replies that arrive after the activity is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<BankInfoActivity> mActivity;

		public MyHandler(BankInfoActivity activity) {
			mActivity = new WeakReference<BankInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity.get() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				// msg.obj is read as the response body, or the string "error" when the request
				// failed.
				mActivity.get().initComplete((String) msg.obj);
				break;
			case 1:
				mActivity.get().submitComplete((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_info);
		mOrdid = getIntent().getStringExtra("ordid");
		mType = getIntent().getIntExtra("type", 0);
		initView();
		init();
		
		// The receiver stays registered until onDestroy, so a region picked on the screens started
		// below updates this form while it sits in the back stack.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("POSITION_SELECTED");
		localBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(mReceiver);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "POSITION_SELECTED":
				String position = intent.getStringExtra("position");
				// CityAdapter builds this text as the province name, a space and the city name.
				mTvRegion.setText(position);
				break;
			default:
				break;
			}
		}
	};

	private void initView() {
		mEtName = (EditText) findViewById(R.id.name);
		mEtBankcardNum = (EditText) findViewById(R.id.bankcard_num);
		mTvBank = (TextView) findViewById(R.id.bank);
		mTvRegion = (TextView) findViewById(R.id.region);
		mTvSubmit = (TextView) findViewById(R.id.submit);
		LinearLayout layoutBank = (LinearLayout) findViewById(R.id.layout_bank);
		LinearLayout layoutRegion = (LinearLayout) findViewById(R.id.layout_bank_region);
		
		layoutBank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectBank();
			}
		});
		
		layoutRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BankInfoActivity.this, ProvinceActivity.class);
				// typeMod 4 is the value CityAdapter checks to broadcast the picked place back
				// here instead of saving it to the user profile.
				intent.putExtra("typeMod", 4);
				startActivity(intent);
			}
		});
		
		mTvSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled while submit validates; submit enables it again on every
				// path, including right after queuing the request, so it does not stay disabled
				// until the reply arrives.
				mTvSubmit.setEnabled(false);
				mTvSubmit.setClickable(false);
				submit();
			}
		});
	}

	private void selectBank() {

		// The tapped bank name becomes the text of mTvBank, which submit checks for emptiness;
		// cancelling the dialog changes nothing.
		final String[] mItems = getResources().getStringArray(R.array.bank_list);
		String title = getString(R.string.select_bank);
		new AlertDialog.Builder(this).setTitle(title).setItems(mItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTvBank.setText(mItems[which]);
			}
		}).setCancelable(true).show();
	}

	private void init() {
		// Request code 0 sends the reply to initComplete.
		ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.USER_BANK, "ordid=" + mOrdid), 0, mHandler);
	}

	/*
	 * 获取银行账户信息完成
	 */
	private void initComplete(String jsonData) {
		// "error" marks a failed request, and the form is left as it is.
		if (jsonData.equals("error")) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			// Fields are filled only when ret is 1; setSelection puts the cursor after the loaded
			// text, and optString turns a missing key into empty text.
			if (jsonObject.optInt("ret") == 1) {
				JSONObject bankcardInfo = jsonObject.getJSONObject("bankcardInfo");
				mEtName.setText(bankcardInfo.optString("name"));
				mEtName.setSelection(bankcardInfo.optString("name").length());
				mEtBankcardNum.setText(bankcardInfo.optString("cardnum"));
				mEtBankcardNum.setSelection(bankcardInfo.optString("cardnum").length());
				mTvBank.setText(bankcardInfo.optString("bank"));
				mTvRegion.setText(bankcardInfo.optString("region"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void submit() {
		// Checks run in order: name, card number, bank, region; the first empty one shows its
		// prompt, enables the button again and stops the submit.
		if (TextUtils.isEmpty(mEtName.getText())) {
			Toast.makeText(BankInfoActivity.this, getString(R.string.input_real_name), Toast.LENGTH_SHORT).show();
			mTvSubmit.setEnabled(true);
			mTvSubmit.setClickable(true);
			return;
		}
		if (TextUtils.isEmpty(mEtBankcardNum.getText())) {
			Toast.makeText(BankInfoActivity.this, getString(R.string.input_bankcard_num), Toast.LENGTH_SHORT).show();
			mTvSubmit.setEnabled(true);
			mTvSubmit.setClickable(true);
			return;
		}
		if (TextUtils.isEmpty(mTvBank.getText())) {
			Toast.makeText(BankInfoActivity.this, getString(R.string.select_bank), Toast.LENGTH_SHORT).show();
			mTvSubmit.setEnabled(true);
			mTvSubmit.setClickable(true);
			return;
		}
		if (TextUtils.isEmpty(mTvRegion.getText())) {
			Toast.makeText(BankInfoActivity.this, getString(R.string.select_bank_account_region), Toast.LENGTH_SHORT).show();
			mTvSubmit.setEnabled(true);
			mTvSubmit.setClickable(true);
			return;
		}
		// The parameter keys match the fields initComplete reads back, plus the type.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", mEtName.getText().toString());
		params.put("cardnum", mEtBankcardNum.getText().toString());
		params.put("bank", mTvBank.getText().toString());
		params.put("region", mTvRegion.getText().toString());
		params.put("type", String.valueOf(mType));
		// Request code 1 sends the reply to submitComplete.
		ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.USER_BANK_EDIT, "ordid=" + mOrdid), 1, mHandler, params);
		
		mTvSubmit.setEnabled(true);
		mTvSubmit.setClickable(true);
	}
	
	private void submitComplete(String jsonData) {
		if (jsonData.equals("error")) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			int ret = jsonObject.optInt("ret");
			// ret 0 means the server refused the save; any other value is treated as success.
			if (ret == 0) {
				String reason = jsonObject.optString("reason");
				// The reason is mapped to the same prompts the local checks use; an empty reason
				// (0) and an unknown reason (-1) show nothing.
				int error = 0;
				switch (reason) {
				case "":
					break;
				case "name empty":
					error = 1;
					break;
				case "cardnum empty":
					error = 2;
					break;
				case "bank empty":
					error = 3;
					break;
				case "region empty":
					error = 4;
					break;
				default:
					error = -1;
					break;
				}
				switch (error) {
				case 0:
					break;
				case 1:
					Toast.makeText(BankInfoActivity.this, getString(R.string.input_real_name), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(BankInfoActivity.this, getString(R.string.input_bankcard_num), Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(BankInfoActivity.this, getString(R.string.select_bank), Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(BankInfoActivity.this, getString(R.string.select_bank_account_region), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			} else {
				// Listeners of the chosen action are given the order id, and finish() then returns
				// to the previous screen.
				Intent intent = new Intent();
				if (mType == 1) {
					intent.setAction("SUBSIDY_APPLY");
				} else {
					intent.setAction("RECOMMEND_APPLY");
				}
				intent.putExtra("ordid", mOrdid);
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BankInfoActivity.this);
				localBroadcastManager.sendBroadcast(intent);
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
