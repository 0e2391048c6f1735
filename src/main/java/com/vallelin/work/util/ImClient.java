/*
 * Keeps a long-poll connection to the IM host and turns what it pushes into local broadcasts,
 * sound, vibration and speech. The constructor logs in when a user id is stored and schedules
 * pollRunnable, which retries login on the Handler while disconnected. login sends a request
 * through RequestHelper whose reply comes back through ImHandler to handleLoginResponse; on
 * success the tokens are stored and fetchMessages starts on the "/g/.../ctx" URL. Each fetch runs
 * on a new thread, and handleResponse usually starts the next one, advancing the shared sequence.
 * stop and logout interrupt the current thread and set stopped so late responses are dropped.
 */
package com.vallelin.work.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallelin.work.R;
import com.vallelin.work.api.ApiUrls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImClient implements TextToSpeech.OnInitListener {

	private final String tag = ImClient.class.getSimpleName();

	private Context context;

	/**
	 * The delay is 10 seconds and becomes 60 seconds once failCount reaches 10, through ten login
	 * attempts without success or a server "error" response.
	 */
	private int pollDelay = 10 * 1000;
	/**
	 * new Handler() binds to the Looper of the thread that constructs the client, so that thread
	 * must have one, and pollRunnable runs there.
	 */
	private Handler handler = new Handler();
	// periodically re-login while disconnected, backing off after repeated failures
	Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// If anything throws before postDelayed, the runnable is not scheduled again and
				// the retries stop.
				if (isDisconnected() && hasUserAccount()) {
					login();
				}
				pollDelay = failCount >= 10 ? 60 * 1000 : 10 * 1000;
				handler.postDelayed(this, pollDelay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private int clientId;
	/**
	 * The tokens, cookie, sequence and cookie manager are static, so all ImClient instances share
	 * them.
	 */
	private static String webToken;
	private static String presenceToken;
	private static String cookieValue;
	private String uid;
	private String userToken;
	private int failCount = 0;
	private boolean connected = false;
	private Thread pollThread;
	private static int sequence;
	private static CookieManager cookieManager = new CookieManager();
	/**
	 * Volatile because logout and stop set it on the caller's thread while poll threads read it.
	 */
	volatile boolean stopped;

	private ImHandler imHandler;

	private TextToSpeech tts;

	public ImClient(Context context) {
		imHandler = new ImHandler(this);
		this.context = context;
		Random random = new Random();
		// The random id from 0 to 999998 goes into every poll URL for this client.
		this.clientId = random.nextInt(999999);
		if (isDisconnected() && hasUserAccount()) {
			login();
		}
		handler.postDelayed(pollRunnable, pollDelay);

		tts = new TextToSpeech(context, this);
		// Speech runs at 0.9 times the normal rate; the language is set only once onInit reports
		// success.
		tts.setSpeechRate(0.9f);
	}

	@Override
	public void onInit(int i) {
		if (i == TextToSpeech.SUCCESS) {
			tts.setLanguage(Locale.CHINA);
		}
	}

	private void fetchMessages(final String url) {
		if (isDisconnected()) {
			return;
		}
		// Each call replaces pollThread with a new thread, and stop and logout can interrupt only
		// the latest one.
		pollThread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream in = null;
				try {
					URL getUrl = new URL(url);
					connection = (HttpURLConnection) getUrl
							.openConnection();

					connection.setConnectTimeout(1000 * 60);
					connection.setReadTimeout(1000 * 60);
					connection
							.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					// setFollowRedirects is static and changes redirect handling for every
					// HttpURLConnection in the process.
					HttpURLConnection.setFollowRedirects(false);
					// Both tokens are stored as one cookie and read back through getCookie; the
					// header value is the literal "Cookie:" followed by that stored string.
					storeCookie(new URI(url), "web=" + webToken + ";presence="
							+ presenceToken);
					cookieValue = getCookie().getValue();
					connection.setRequestProperty("Cookie", "Cookie:"
							+ cookieValue);
					connection.connect();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					in = connection.getInputStream();
					while ((len = in.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
					}
					String response = new String(bos.toByteArray());
					// A response that arrives after stop or logout is dropped, so it starts no new
					// fetch.
					if (!stopped) {
						handleResponse(response);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any network or read failure marks the client disconnected, which lets
					// pollRunnable log in again.
					connected = false;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		};

		pollThread.start();
	}

	// an empty response restarts from the context, otherwise dispatch on the response type
	private void handleResponse(String response) {
		if (TextUtils.equals(response, "")) {
			String url = ApiUrls.imHost() + "/g/" + clientId + "/" + uid
					+ "/ctx";
			fetchMessages(url);
		} else {
			Log.i(tag, response);
			try {
				// For t "ctx", seq 5 gives the next URL ".../k/id/uid/5"; each "inform" handles
				// its first info, raises the sequence to 6 and fetches again; "refresh" fetches
				// the same sequence; "error" and unknown types end the chain until a new login.
				JSONObject res = new JSONObject(response);
				String t = res.getString("t");
				switch (t) {
				case ("ctx"):
					handleNotices(res.getJSONObject("ctx"));
					sequence = res.getInt("seq");
					String ctxUrl = ApiUrls.imHost() + "/k/" + clientId + "/"
							+ uid + "/" + sequence;
					fetchMessages(ctxUrl);
					break;
				case ("inform"):
					JSONArray infoArray = res.getJSONArray("infos");
					// Only the first element of infos is read, and any others are ignored.
					String channel = infoArray.getJSONObject(0).getString("c");
					JSONObject info = infoArray.getJSONObject(0)
							.getJSONObject("o");
					if ("error".equals(channel)) {
						handleError(info);
						// Error infos return before the sequence is raised, leaving handleError to
						// decide whether polling goes on.
						return;
					}
					switch (channel) {
					case (".ctx"):
						handleNotices(info);
						break;
					case ("message"):
						broadcastMessage(info);
						break;
					case ("shuttle"):
						broadcastShuttleState(info);
						break;
					case ("tts"):
						speakText(info);
						break;
					default:
						break;
					}
					sequence++;
					String informUrl = ApiUrls.imHost() + "/k/" + clientId
							+ "/" + uid + "/" + sequence;
					fetchMessages(informUrl);
					break;
				case ("refresh"):
					String keepUrl = ApiUrls.imHost() + "/k/" + clientId + "/"
							+ uid + "/" + sequence;
					fetchMessages(keepUrl);
					break;
				case ("error"):
					// Setting failCount to 10 makes pollRunnable use the 60-second delay and
					// re-login instead of polling at once.
					failCount = 10;
					connected = false;
					break;
				default:
					connected = false;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				connected = false;
			}
		}

	}

	public boolean hasUserAccount() {
		return !TextUtils
				.isEmpty(UserPrefs.getInstance(context, "user").getUid());
	}

	public boolean isDisconnected() {
		return !connected;
	}

	public void login() {
		// Request code 0 routes the reply to handleLoginResponse; failCount counts attempts until
		// a success resets it, and stopped is cleared so the new chain's responses are handled.
		String url = ApiUrls.buildApiUrl("/im/login.php", "");
		RequestHelper.getInstance(context).requestString(url,
				0, imHandler);
		failCount++;
		stopped = false;
		Log.i(tag, "im_login");
	}

	private void handleLoginResponse(String response) {
		try {
			JSONObject res = new JSONObject(response);
			int ret = res.getInt("ret");
			if (ret == 1) {
				failCount = 0;
				// The "web" and "cookie" fields become the two tokens sent in every poll's cookie.
				webToken = res.getString("web");
				presenceToken = res.getString("cookie");
				uid = UserPrefs.getInstance(context, "user").getUid();
				userToken = UserPrefs.getInstance(context, "user")
						.getUserToken();
				connected = true;

				String url = ApiUrls.imHost() + "/g/" + clientId + "/" + uid
						+ "/ctx";
				fetchMessages(url);
			} else {
				connected = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			connected = false;
		}
	}

	public void logout() {
		if (!connected) {
			return;
		}
		// The URL is built before uid and userToken are cleared below; request code 1 is ignored
		// by ImHandler.
		String url = ApiUrls.buildApiUrl("/im/logout.php", "uid=" + uid
				+ "&user_token=" + userToken);
		RequestHelper.getInstance(context).requestString(url,
				1, imHandler);
		if (pollThread != null) {
			pollThread.interrupt();
		}
		pollThread = null;
		stopped = true;
		uid = "";
		userToken = "";
		connected = false;
	}

	/**
	 * Each counter present in the notice replaces the stored one, and a rise (stored 3, server 5)
	 * flags a new notice, while a fall (server 2) is stored silently. The four notice counters
	 * trigger NOTICE_UPDATE, the two answer counters QUESTION_ANSWERED, and friendrequest always
	 * sends FRIEND_REQUEST; the sound plays only with reminders enabled.
	 */
	private void handleNotices(JSONObject notice) {
		try {
			boolean hasNewNotice = false;
			boolean hasNotice = false;
			boolean hasAnswer = false;
			UserPrefs userPrefs = UserPrefs.getInstance(context, "user");

			LocalBroadcastManager broadcastManager = LocalBroadcastManager
					.getInstance(context);

			if (notice.has("sysnotice")) {
				int sysNum = userPrefs.getSystemNoticeNum();
				userPrefs.setSystemNoticeNum(notice.getInt("sysnotice"));
				if (sysNum < notice.getInt("sysnotice")) {
					hasNewNotice = true;
				}
				hasNotice = true;
			}

			if (notice.has("commentnotice")) {
				int commentNum = userPrefs.getCommentNoticeNum();
				userPrefs.setCommentNoticeNum(notice.getInt("commentnotice"));
				if (commentNum < notice.getInt("commentnotice")) {
					hasNewNotice = true;
				}
				hasNotice = true;
			}

			if (notice.has("likenotice")) {
				int likeNum = userPrefs.getLikeNoticeNum();
				userPrefs.setLikeNoticeNum(notice.getInt("likenotice"));
				if (likeNum < notice.getInt("likenotice")) {
					hasNewNotice = true;
				}
				hasNotice = true;
			}

			if (notice.has("message")) {
				int messageNum = userPrefs.getMessageNoticeNum();
				userPrefs.setMessageNoticeNum(notice.getInt("message"));
				if (messageNum < notice.getInt("message")) {
					hasNewNotice = true;
				}
				hasNotice = true;
			}

			if (notice.has("answernum")) {
				int answerNum = userPrefs.getAnswerNum();
				userPrefs.setAnswerNum(notice.getInt("answernum"));
				if (answerNum < notice.getInt("answernum")) {
					hasNewNotice = true;
				}
				hasAnswer = true;
			}

			if (notice.has("followanswernum")) {
				int followAnswerNum = userPrefs.getFollowAnswerNum();
				userPrefs.setFollowAnswerNum(notice.getInt("followanswernum"));
				if (followAnswerNum < notice.getInt("followanswernum")) {
					hasNewNotice = true;
				}
				hasAnswer = true;
			}

			if (notice.has("answeruser")) {
				userPrefs.setAnswerUser(notice.getString("answeruser"));
			}

			if (notice.has("followansweruser")) {
				userPrefs.setFollowAnswerUser(notice
						.getString("followansweruser"));
			}

			if (notice.has("friendrequest")) {
				int requestNum = userPrefs.getFriendRequestNum();
				userPrefs.setFriendRequestNum(notice.getInt("friendrequest"));
				if (requestNum < notice.getInt("friendrequest")) {
					hasNewNotice = true;
				}
				Intent intent = new Intent();
				intent.setAction("FRIEND_REQUEST");
				broadcastManager.sendBroadcast(intent);
			}

			if (hasAnswer) {
				Intent intent = new Intent();
				intent.setAction("QUESTION_ANSWERED");
				broadcastManager.sendBroadcast(intent);
			}

			if (hasNotice) {
				Intent intent = new Intent();
				intent.setAction("NOTICE_UPDATE");
				broadcastManager.sendBroadcast(intent);
			}

			if (userPrefs.isNoticeRemind() && hasNewNotice) {
				playNotice(context, R.raw.notice);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playNotice(Context context, int resId) {
		// The player releases itself on completion; the pattern waits 100 ms, vibrates 400 ms,
		// waits 100 ms, vibrates 400 ms, and -1 means no repeat.
		MediaPlayer mp = MediaPlayer.create(context, resId);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();

		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(new long[] { 100, 400, 100, 400 }, -1);
	}

	private void broadcastMessage(JSONObject message) {
		Intent intent = new Intent();
		intent.setAction("MESSAGE_RECEIVE");
		// The whole message JSON goes out as the "info" extra, and the sound plays for every
		// message when reminders are on.
		intent.putExtra("info", message.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		if (UserPrefs.getInstance(context, "user").isNoticeRemind()) {
			playNotice(context, R.raw.notice);
		}
	}

	private void broadcastShuttleState(JSONObject info) {
		try {
			Intent intent = new Intent();
			intent.setAction("SHUTTLE_STATE_CHANGE");
			// optInt and optString give 0 and "" for missing fields, while mobile is added only
			// when present.
			intent.putExtra("state", info.optInt("state"));
			intent.putExtra("statestr", info.optString("statestr"));
			if (info.has("mobile")) {
				intent.putExtra("mobile", info.optString("mobile"));
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void speakText(JSONObject info) {
		try {
			if (!TextUtils.isEmpty(info.optString("tts"))) {
				// QUEUE_ADD queues the text after anything already being spoken instead of cutting
				// it off.
				tts.speak(info.optString("tts"), TextToSpeech.QUEUE_ADD, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleError(JSONObject info) {
		// "version error" keeps polling at the next sequence, "log error" logs out and sends
		// LOG_ERROR then LOGOUT with no further fetch, and any other code sends ERROR and retries
		// the same sequence.
		if ("version error".equals(info.optString("errorcode"))) {
			Intent intent = new Intent();
			intent.setAction("VERSION_UPDATE");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			sequence++;
			String informUrl = ApiUrls.imHost() + "/k/" + clientId + "/" + uid
					+ "/" + sequence;
			fetchMessages(informUrl);
		} else if ("log error".equals(info.optString("errorcode"))) {
			// logout runs first, while uid and userToken are still set, so its request carries
			// them.
			logout();
			Intent intent = new Intent();
			intent.setAction("LOG_ERROR");
			intent.putExtra("msg", info.optString("msg"));
			intent.putExtra("errorcode", info.optString("errorcode"));
			LocalBroadcastManager broadcastManager = LocalBroadcastManager
					.getInstance(context);
			broadcastManager.sendBroadcast(intent);

			Intent intent2 = new Intent();
			intent2.setAction("LOGOUT");
			broadcastManager.sendBroadcast(intent2);
		} else {
			Intent intent = new Intent();
			intent.setAction("ERROR");
			intent.putExtra("msg", info.optString("msg"));
			intent.putExtra("errorcode", info.optString("errorcode"));
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			
			String informUrl = ApiUrls.imHost() + "/k/" + clientId + "/" + uid
					+ "/" + sequence;
			fetchMessages(informUrl);
		}
	}

	/**
	 * The weak reference keeps queued replies from holding the client alive, and replies for a
	 * collected client are dropped.
	 */
	private static class ImHandler extends Handler {
		private final WeakReference<ImClient> client;

		public ImHandler(ImClient client) {
			this.client = new WeakReference<ImClient>(client);
		}

		@Override
		public void handleMessage(Message msg) {
			if (client.get() == null) {
				return;
			}

			// 0 marks the login request
			if (msg.what == 0) {
				client.get().handleLoginResponse((String) msg.obj);
			}
		}
	}

	public static void storeCookie(URI uri, String cookie) {
		// This also makes the shared manager the process-wide default CookieHandler, and each call
		// adds a cookie named "Cookie:" under the given URI.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
		HttpCookie cookieSaved = new HttpCookie("Cookie:", cookie);
		cookieManager.getCookieStore().add(uri, cookieSaved);
	}

	// returns the last stored cookie, or null if none
	public static HttpCookie getCookie() {
		HttpCookie cookie = null;
		CookieStore cookieJar = cookieManager.getCookieStore();
		// The loop keeps overwriting cookie, so the result is the last cookie of the last URI in
		// the store's iteration order.
		List<URI> uris = cookieJar.getURIs();
		Iterator<URI> iterator = uris.iterator();
		while (iterator.hasNext()) {
			URI uri = iterator.next();
			List<HttpCookie> cookies = cookieJar.get(uri);
			Iterator<HttpCookie> cc = cookies.iterator();
			while (cc.hasNext()) {
				cookie = cc.next();
			}
		}
		return cookie;
	}

	public void stop() {
		// stopped is set only when a poll thread exists, and after tts.shutdown the speech engine
		// cannot be used again.
		if (pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
			stopped = true;
		}
		handler.removeCallbacks(pollRunnable);
		tts.shutdown();
	}
}
