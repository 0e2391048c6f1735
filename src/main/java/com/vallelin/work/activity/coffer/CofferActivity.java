/*
 * Drives the coffer screen: it shows the user's gold totals, rank and today's red-packet state,
 * scrolls a list of prize winners, and links to related screens. Three server requests share one
 * CofferHandler, which tells their responses apart by message code (0 index, 1 red-packet draw, 2
 * index refresh) and calls the matching handle method. Results are written into userPrefs first,
 * and the views then read the numbers back from userPrefs. Local broadcasts for login, logout,
 * lottery, red-packet and task events re-render parts of the screen while it is registered.
 */
package com.vallelin.work.activity.coffer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.user.UserInfoActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.RedPacketDialog;
import com.vallelin.work.custom.SlidingTextView;
import com.vallelin.work.model.PrizeRank;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CofferActivity extends BaseActivity {

	/**
	 * Ticker that is given the prize-winner lines built in handleIndexResult.
	 */
	private SlidingTextView slidingTextView;
	/**
	 * One styled line per prize-list entry; each index response appends its entries here, then the
	 * whole list is handed to the ticker.
	 */
	private List<SpannableString> spannableList = new ArrayList<>();
	/**
	 * Any value other than 0 or 1 leaves the today-red-packet label unchanged in
	 * showLoggedInState, and a tap on the red-packet tile opens the draw dialog for anything but
	 * 1.
	 */
	private int todayRedpacketState = 0;// 是否领取过今日红包 0为未领取 1为已领取
	// 接收登录更新广播

	private BroadcastReceiver cofferReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			// Login refetches only the red-packet flag, logout swaps to the logged-out view, and
			// the three completion actions re-render from values already stored in userPrefs.
			switch (intent.getAction()) {
			case "LOGIN":
				onLogin();
				break;

			case "LOGOUT":
				onLogout();
				break;

			case "LOTTERY_COMPLETE":
				refreshGoldViews();
				break;

			// handleRedPacketResult in this same activity sends this action after a draw, so its
			// results reach the labels through this path.
			case "RED_PACKET_COMPLETE":
				refreshRedPacketViews();
				break;

			case "TASK_COMPLETE":
				onTaskComplete();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Created during field initialisation, so it exists before initViews sends the first request
	 * that names it as the reply target.
	 */
	private CofferHandler cofferHandler = new CofferHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coffer);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initViews; without it the local broadcast manager would
		// keep holding this receiver after the activity is destroyed.
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(CofferActivity.this);
		manager.unregisterReceiver(cofferReceiver);
	}

	/**
	 * Wires every tappable area, picks the first logged-in or logged-out view from the stored uid,
	 * registers the receiver, and only then fires the index request, so the response finds views
	 * and receiver in place.
	 */
	private void initViews() {
		// One listener serves all the main tiles and tells them apart by view id, so a new tile
		// needs both a setOnClickListener call below and a case here.
		LoginCheckClickListener listener = new LoginCheckClickListener() {

			@Override
			public void click(View v) {
				switch (v.getId()) {
				case R.id.layout_usericon:
					Intent infoIntent = new Intent(CofferActivity.this,
							UserInfoActivity.class);
					startActivity(infoIntent);
					break;

				case R.id.layout_coffer_rank:
					Intent rankIntent = new Intent(CofferActivity.this,
							CofferRankActivity.class);
					startActivity(rankIntent);
					break;
				case R.id.layout_coffer_lottery:
					Intent lotteryIntent = new Intent(CofferActivity.this,
							LotteryActivity.class);
					startActivity(lotteryIntent);
					break;
				// The choice rests on todayRedpacketState as last set by an index response or a
				// draw result; before any response it is 0, so the dialog opens.
				case R.id.layout_red_packet:
					if (todayRedpacketState == 1) {// 已领取跳转查看今日红包页面
						Intent redPaIntent = new Intent(CofferActivity.this,
								RedPacketActivity.class);
						startActivity(redPaIntent);
					} else {// 未领取跳转到领取红包弹出框
						showRedPacketDialog();
					}
					break;
				case R.id.layout_coffer_task:
					Intent taskIntent = new Intent(CofferActivity.this,
							TaskActivity.class);
					startActivity(taskIntent);
					break;
				case R.id.layout_sign_obtain_fee:
					Intent signIntent = new Intent(CofferActivity.this,
							SignActivity.class);
					startActivity(signIntent);
					break;
				case R.id.tv_coffer_detail:
					Intent cofferIntent = new Intent(CofferActivity.this,
							CofferIntroActivity.class);
					startActivity(cofferIntent);
					break;
				case R.id.layout_coffer_detail:
					Intent recordIntent = new Intent(CofferActivity.this,
							RecordActivity.class);
					startActivity(recordIntent);
					break;

				default:
					break;
				}
			}
		};

		View.OnClickListener chartClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.layout_sign_masters:
					Intent signIntent = new Intent(CofferActivity.this,
							SignRankActivity.class);
					startActivity(signIntent);
					break;
				case R.id.layout_week_lucky_chart:
					Intent weekLuckIntent = new Intent(CofferActivity.this,
							PrizeRankActivity.class);
					startActivity(weekLuckIntent);
					break;
				default:
					break;
				}
			}
		};

		TextView login_reg = (TextView) findViewById(R.id.login_reg);
		login_reg.setOnClickListener(listener);

		RelativeLayout layoutUsericon = (RelativeLayout) findViewById(R.id.layout_usericon);
		layoutUsericon.setOnClickListener(listener);

		RelativeLayout layoutRank = (RelativeLayout) findViewById(R.id.layout_coffer_rank);
		layoutRank.setOnClickListener(listener);

		RelativeLayout layoutLottery = (RelativeLayout) findViewById(R.id.layout_coffer_lottery);
		layoutLottery.setOnClickListener(listener);

		RelativeLayout layoutRedPacket = (RelativeLayout) findViewById(R.id.layout_red_packet);
		layoutRedPacket.setOnClickListener(listener);

		RelativeLayout layoutTask = (RelativeLayout) findViewById(R.id.layout_coffer_task);
		layoutTask.setOnClickListener(listener);

		RelativeLayout layoutDetail = (RelativeLayout) findViewById(R.id.layout_coffer_detail);
		layoutDetail.setOnClickListener(listener);
		
		TextView tvDetail = (TextView) findViewById(R.id.tv_coffer_detail);
		tvDetail.setOnClickListener(listener);

		RelativeLayout layoutSign = (RelativeLayout) findViewById(R.id.layout_sign_obtain_fee);
		layoutSign.setOnClickListener(listener);

		RelativeLayout layoutWeekChart = (RelativeLayout) findViewById(R.id.layout_week_lucky_chart);
		layoutWeekChart.setOnClickListener(chartClickListener);

		RelativeLayout layoutSignChart = (RelativeLayout) findViewById(R.id.layout_sign_masters);
		layoutSignChart.setOnClickListener(chartClickListener);

		slidingTextView = (SlidingTextView) findViewById(R.id.sliding_textview);

		// A null or empty uid counts as logged out; this first render shows whatever gold and rank
		// userPrefs already holds, before the index response arrives.
		if (TextUtils.isEmpty(userPrefs.getUid())) {
			showLoggedOutState();
		} else {
			showLoggedInState();
		}

		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(CofferActivity.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("LOGIN");
		filter.addAction("LOGOUT");
		filter.addAction("LOTTERY_COMPLETE");
		filter.addAction("RED_PACKET_COMPLETE");
		filter.addAction("TASK_COMPLETE");
		manager.registerReceiver(cofferReceiver, filter);

		requestIndex();
	}

	private void requestIndex() {
		String url = ApiUrls.buildApiUrl("/coffer/index.php", "");
		RequestManager.getInstance().get(url, 0, cofferHandler);
	}

	/**
	 * A response equal to "error" is ignored; any exception, such as a missing key, is caught and
	 * printed, and the steps after the failing line are skipped.
	 */
	private void handleIndexResult(String response) {
		if (TextUtils.equals("error", response)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(response);

			int accgold = jsonObject.getInt("accgold");
			int nowgold = jsonObject.getInt("nowgold");
			int rank = jsonObject.getInt("rank");
			int todayRedpacket = jsonObject.getInt("todayRedpacket");// "todayRedpacket":1//是否领取过今日红包

			todayRedpacketState = todayRedpacket;// 1已领，0未领
			JSONArray jsonArray = jsonObject.getJSONArray("prizeList");
			for (int i = 0; i < jsonArray.length(); i++) {
				PrizeRank prizeRank = new PrizeRank();
				prizeRank.parse(jsonArray.getJSONObject(i));
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.congratulate));
				sb.append(" ");
				sb.append(prizeRank.getUserInfo().getNick());
				sb.append(" ");
				sb.append(getString(R.string.chou_success));
				sb.append(" ");
				sb.append(prizeRank.getPrizeIntro());
				SpannableString style = new SpannableString(sb.toString());
				// The styled range starts at the prize intro: the three parts before it plus the
				// three single spaces. With a 2-char greeting, a 3-char nick and a 4-char verb the
				// text is "AA BBB CCCC intro", and start is 2 + 3 + 4 + 3 = 12, the first
				// character of "intro".
				int start = getString(R.string.congratulate).length()
						+ prizeRank.getUserInfo().getNick().length()
						+ getString(R.string.chou_success).length() + 3;
				int end = style.length();
				style.setSpan(new TextAppearanceSpan(this, R.style.item_prize),
						start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableList.add(style);
			}
			slidingTextView.setShowText(spannableList);

			// Prefs are written before the views are rendered, because the render methods read the
			// numbers back from userPrefs.
			userPrefs.setAccgold(accgold);
			userPrefs.setNowgold(nowgold);
			userPrefs.setRank(rank);

			if (TextUtils.isEmpty(userPrefs.getUid())) {
				showLoggedOutState();
			} else {
				showLoggedInState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same endpoint as requestIndex, but message code 2 sends the reply to a handler that reads
	 * only the red-packet flag.
	 */
	private void requestIndexRefresh() {
		String url = ApiUrls.buildApiUrl("/coffer/index.php", "");
		RequestManager.getInstance().get(url, 2, cofferHandler);
	}

	/**
	 * An "error" response fails to parse and is caught, leaving the views unchanged; on success it
	 * renders the logged-in view, as suits the LOGIN path through onLogin.
	 */
	private void handleIndexRefreshResult(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			int todayRedpacket = jsonObject.getInt("todayRedpacket");// "todayRedpacket":1//是否领取过今日红包
			todayRedpacketState = todayRedpacket;// 1已领，0未领
			showLoggedInState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gold and rank shown after login are those already in userPrefs; only the red-packet flag is
	 * fetched again.
	 */
	public void onLogin() {
		requestIndexRefresh();
	}

	public void onLogout() {
		showLoggedOutState();
	}

	/**
	 * Fetches nothing: it copies the three numbers from userPrefs into their labels, so prefs must
	 * already hold the new values when LOTTERY_COMPLETE arrives.
	 */
	private void refreshGoldViews() {
		int accGold = userPrefs.getAccgold();
		TextView accgold = (TextView) findViewById(R.id.tv_accgold);
		// A fixed locale keeps the digits produced by %d independent of the device locale.
		accgold.setText(String.format(Locale.CHINA, "%d", accGold));

		int nowGold = userPrefs.getNowgold();
		TextView nowgold = (TextView) findViewById(R.id.tv_nowgold);
		nowgold.setText(String.format(Locale.CHINA, "%d", nowGold));

		int rank = userPrefs.getRank();
		TextView tvRank = (TextView) findViewById(R.id.tv_rank);
		tvRank.setText(String.format(Locale.CHINA, "%d", rank));
	}

	/**
	 * Same as refreshGoldViews, plus it marks today's red packet as received without reading
	 * todayRedpacketState.
	 */
	private void refreshRedPacketViews() {
		int accGold = userPrefs.getAccgold();
		TextView accgold = (TextView) findViewById(R.id.tv_accgold);
		accgold.setText(String.format(Locale.CHINA, "%d", accGold));

		int nowGold = userPrefs.getNowgold();
		TextView nowgold = (TextView) findViewById(R.id.tv_nowgold);
		nowgold.setText(String.format(Locale.CHINA, "%d", nowGold));

		int rank = userPrefs.getRank();
		TextView tvRank = (TextView) findViewById(R.id.tv_rank);
		tvRank.setText(String.format(Locale.CHINA, "%d", rank));

		TextView tvTodayRed = (TextView) findViewById(R.id.tv_today_redpacket);
		tvTodayRed.setText(getString(R.string.day_red_packet_received));
	}

	private void onTaskComplete() {
		showLoggedInState();
	}

	/**
	 * Sets the avatar's default and error images and passes an empty URL, shows the login/register
	 * entry and hides the personal section; the gold labels are left as they are.
	 */
	private void showLoggedOutState() {
		ImageLoader imageLoader = RequestManager2.getInstance()
				.getImageLoader();
		CircleImageView imageView = (CircleImageView) findViewById(R.id.iv_usericon);
		imageView.setDefaultImageResId(R.drawable.user_default);
		imageView.setErrorImageResId(R.drawable.user_default);
		imageView.setImageUrl("", imageLoader);
		TextView login_reg = (TextView) findViewById(R.id.login_reg);
		login_reg.setVisibility(View.VISIBLE);
		LinearLayout layoutAboutMe = (LinearLayout) findViewById(R.id.layout_about_me);
		layoutAboutMe.setVisibility(View.GONE);

		TextView tvTodayRed = (TextView) findViewById(R.id.tv_today_redpacket);
		tvTodayRed.setText(getString(R.string.day_red_packet_noreceive));
	}

	private void showLoggedInState() {
		ImageLoader imageLoader = RequestManager2.getInstance()
				.getImageLoader();
		CircleImageView imageView = (CircleImageView) findViewById(R.id.iv_usericon);
		imageView.setDefaultImageResId(R.drawable.user_default);
		imageView.setErrorImageResId(R.drawable.user_default);
		String imageState = userPrefs.getIcon();// 获取用户头像状态
		String iconUrl = userPrefs.getIconurl();
		imageView.setImageUrl(imageState.equals("0") ? "" : iconUrl,
				imageLoader);

		TextView login_reg = (TextView) findViewById(R.id.login_reg);
		login_reg.setVisibility(View.GONE);
		LinearLayout layoutAboutMe = (LinearLayout) findViewById(R.id.layout_about_me);
		layoutAboutMe.setVisibility(View.VISIBLE);

		int accGold = userPrefs.getAccgold();
		TextView accgold = (TextView) findViewById(R.id.tv_accgold);
		accgold.setText(String.format(Locale.CHINA, "%d", accGold));

		int nowGold = userPrefs.getNowgold();
		TextView nowgold = (TextView) findViewById(R.id.tv_nowgold);
		nowgold.setText(String.format(Locale.CHINA, "%d", nowGold));

		int rank = userPrefs.getRank();
		TextView tvRank = (TextView) findViewById(R.id.tv_rank);
		tvRank.setText(String.format(Locale.CHINA, "%d", rank));

		TextView tvTodayRed = (TextView) findViewById(R.id.tv_today_redpacket);
		if (todayRedpacketState == 0) {
			tvTodayRed.setText(getString(R.string.day_red_packet_noreceive));
		} else if (todayRedpacketState == 1) {
			tvTodayRed.setText(getString(R.string.day_red_packet_received));
		}
	}

	/**
	 * 领取红包弹框
	 */
	private void showRedPacketDialog() {

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_red_packet,
				null);

		// 头像
		String imageState = userPrefs.getIcon();// 获取用户头像状态
		String iconUrl = userPrefs.getIconurl();
		String nick = userPrefs.getNick();

		// Same avatar rule as showLoggedInState: an icon state of "0" gives an empty URL instead
		// of the stored one.
		String avatarUrl = imageState.equals("0") ? "" : iconUrl;

		final RedPacketDialog redPacketDialog = new RedPacketDialog(this,
				dialogView, avatarUrl, nick, R.style.dialog);

		redPacketDialog.setOnPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a network a toast is shown and the dialog stays open for another try;
				// with one the request goes out under code 1 and the dialog closes without waiting
				// for the answer.
				boolean isNetAvailable = AppUpdater
						.isNetworkAvailable(CofferActivity.this);
				if (isNetAvailable) {
					String url = ApiUrls.buildApiUrl(
							"/coffer/red_packet.php", "");
					RequestManager.getInstance().get(url, 1, cofferHandler);
					redPacketDialog.dismiss();
				} else {
					Toast.makeText(CofferActivity.this,
							getString(R.string.network_disable),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 调用Dialog的show()显示Dialog
		redPacketDialog.show();
	}

	/**
	 * ret 0 means the draw was refused; only the "has draw redpacket" code is acted on, by marking
	 * the packet taken and broadcasting so the labels update. Any other ret counts as success:
	 * goldnum is added through userPrefs.addGold, the rank is replaced, the flag is set, the same
	 * broadcast is sent and the red-packet page opens.
	 */
	private void handleRedPacketResult(String response) {

		try {
			JSONObject jsonObject = new JSONObject(response);
			int ret = jsonObject.getInt("ret");
			if (ret == 0) {
				String errorcode = jsonObject.getString("errorcode");
				if (errorcode.equals("has draw redpacket")) {

					Toast.makeText(
							CofferActivity.this,
							CofferActivity.this
									.getString(R.string.coffer_red_packet_drawed),
							Toast.LENGTH_SHORT).show();
					todayRedpacketState = 1;

					Intent intentComplete = new Intent();
					intentComplete.setAction("RED_PACKET_COMPLETE");
					// This activity's own receiver picks this up and calls refreshRedPacketViews.
					LocalBroadcastManager.getInstance(CofferActivity.this)
							.sendBroadcast(intentComplete);
				}
			} else {
				int goldnum = jsonObject.getInt("goldnum");

				userPrefs.addGold(goldnum);

				int rank = jsonObject.getInt("rank");

				userPrefs.setRank(rank);
				todayRedpacketState = 1;

				Intent intentComplete = new Intent();
				intentComplete.setAction("RED_PACKET_COMPLETE");
				LocalBroadcastManager.getInstance(CofferActivity.this).sendBroadcast(
						intentComplete);

				Intent redPacketIntent = new Intent(CofferActivity.this,
						RedPacketActivity.class);
				startActivity(redPacketIntent);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the activity only weakly, so queued responses do not keep a finished activity in
	 * memory; once it has been collected, results are dropped. msg.obj is cast to the response
	 * String.
	 */
	private static class CofferHandler extends Handler {
		private final WeakReference<CofferActivity> activityRef;

		public CofferHandler(CofferActivity activity) {
			this.activityRef = new WeakReference<CofferActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			// Codes must match those passed to RequestManager.get: 0 in requestIndex, 1 in the
			// dialog's positive click, 2 in requestIndexRefresh.
			switch (msg.what) {
			case 0:
				activityRef.get().handleIndexResult((String) msg.obj);
				break;

			case 1:
				activityRef.get().handleRedPacketResult((String) msg.obj);
				break;

			case 2:
				activityRef.get().handleIndexRefreshResult((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}
}
