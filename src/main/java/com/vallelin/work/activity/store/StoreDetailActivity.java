/*
 * Shows one store in full: icon, name, hours, mail address, an address that links to a map, staff
 * rows that dial, group rows, photos and questions. The Store either arrives ready-made as a
 * serializable "store" extra and is bound at once, or is fetched with the "storeid" extra. A fetch
 * replies through DetailHandler to handleStoreResult, which parses the JSON and calls
 * bindStoreViews. Until store is set, taps on share and address do nothing. The share popup is
 * built on first use and released in onDestroy.
 */
package com.vallelin.work.activity.store;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.ask.QuestionDetailActivity;
import com.vallelin.work.activity.general.MapActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.QQqun;
import com.vallelin.work.model.Question;
import com.vallelin.work.model.Staff;
import com.vallelin.work.model.Store;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class StoreDetailActivity extends BaseActivity {
	/**
	 * Stays null until the extra is read or a fetch succeeds, which is why the click handlers
	 * check it.
	 */
	private Store store;
	private String storeId;
	/**
	 * Created on the first share tap and then reused, so later taps share the content captured the
	 * first time.
	 */
	private SharePopup shareDialog;
	
	private DetailHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_detail);
		
		// The handler must exist before loadStore runs, because loadStore passes it as the reply
		// target.
		handler = new DetailHandler(this);
		
		if (getIntent().hasExtra("store")) {
			store = (Store) getIntent().getSerializableExtra("store");
			bindStoreViews();
		} else {
			storeId = getIntent().getStringExtra("storeid");
			loadStore();
		}
		
		IconTextView tvShare = (IconTextView) findViewById(R.id.tv_share);
		tvShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (store == null)
					return;
				
				String shareUrl = ApiUrls.webHost() + "/store/detail.php?storeid=" + store.getStoreid();
				// An icon value above zero selects the store's icon URL; otherwise the app logo on
				// the static host is shared. parseInt throws if getIcon() is not numeric.
				String icon = Integer.parseInt(store.getIcon()) > 0 ? store.getIconurl() : 
						ApiUrls.staticHost() + "/imgm/app_logo.png";
				String title = getString(R.string.app_name) + "-" + getString(R.string.store);
				String desc = store.getAddress();
				String miniPath = "/pages/store/detail/detail" + "?storeid=" + store.getStoreid();				
				
				// The top of this screen is captured on every tap, but the bitmap is used only
				// when the popup is first built.
				Bitmap bmp = BitmapUtils.captureActivityTop(StoreDetailActivity.this);
				if (shareDialog == null) {
					shareDialog = new SharePopup(StoreDetailActivity.this, findViewById(R.id.tv_share),
							shareUrl, title, desc, icon, bmp, miniPath);
				}
				// show() runs only when the popup reports itself ready; otherwise the tap has no
				// visible effect.
				if (shareDialog.isReady()) {
					shareDialog.show();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The popup is dismissed, its bitmaps are recycled and the reference is dropped, so
		// nothing outlives the destroyed activity through this field.
		if (shareDialog != null) {
			shareDialog.dismiss();
			shareDialog.recycleBitmaps();
			shareDialog = null;
		}
	}
	
	private void loadStore() {
		// This showLoading is matched by the hideLoading at the start of handleStoreResult, which
		// runs on both success and failure.
		showLoading();
		// Request code 0 is the what value that DetailHandler dispatches to handleStoreResult.
		RequestManager.getInstance().get(ApiUrls.buildApiUrl("/store/detail.php", "storeid=" + storeId), 0, handler);
	}
	
	private void handleStoreResult(String json) {
		hideLoading();
		
		// The literal reply "error" counts as a failed request and shows the failure view; any
		// other text is parsed as JSON.
		if (TextUtils.equals("error", json)) {
			showFail();
		} else {
			try {
				JSONObject jsonObject = new JSONObject(json);
				Gson gson = new Gson();
				
				// A reply without storeInfo, or one that fails to parse, leaves the details
				// unbound and only prints a stack trace.
				if (jsonObject.has("storeInfo")) {
					store = gson.fromJson(jsonObject.getString("storeInfo"), Store.class);
					bindStoreViews();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills every section from store, which must be non-null, as must each list it reads. Agent
	 * and group rows are appended to whatever their containers already hold, while bindQuestions
	 * clears its container first.
	 */
	@SuppressLint("InflateParams")
	private void bindStoreViews() {
		NetworkImageView iconImage = (NetworkImageView) findViewById(R.id.store_icon);
		ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
		iconImage.setDefaultImageResId(R.drawable.logo_rectangle);
        iconImage.setErrorImageResId(R.drawable.logo_rectangle);
        iconImage.setImageUrl(store.getIconurl(), imageLoader);
		
		TextView tvName = (TextView) findViewById(R.id.store_name);
		tvName.setText(getString(R.string.store_name) + "(" + store.getName() + ")");
		
		TextView tvOntime = (TextView) findViewById(R.id.work_time);
		tvOntime.setText(getString(R.string.work_time) + getString(R.string.colon2) + store.getOntime() + "-" +
				store.getOfftime() + "(" + getString(R.string.store_time_tip) + ")");
		
		TextView tvMailaddr = (TextView) findViewById(R.id.mail_addr);
		tvMailaddr.setText(getString(R.string.mail_addr) + getString(R.string.colon2) + store.getMailaddr());
		
		TextView tvAddress = (TextView) findViewById(R.id.address);
		tvAddress.setText(store.getAddress());
		RelativeLayout layoutAddress = (RelativeLayout) findViewById(R.id.layout_address);
		layoutAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (store == null)
					return;
				
				// MapActivity opens only when pos is non-empty, and the raw pos string is passed
				// to it unparsed.
				if (!TextUtils.isEmpty(store.getPos())) {
					Intent intent = new Intent(StoreDetailActivity.this, MapActivity.class);
					intent.putExtra("pos", store.getPos());
					startActivity(intent);
				}
			}
		});
		
		LinearLayout agentList = (LinearLayout) findViewById(R.id.agent_list);
		for(int i=0;i<store.getStaffList().size();i++) {
			final Staff staff = store.getStaffList().get(i);
			
			// Inflated with no parent, so the row's root layout params from XML are not applied;
			// the InflateParams suppression covers this.
			View agentView = LayoutInflater.from(this).inflate(R.layout.item_agent, null);
			agentView.measure(0, 0);
			CircleImageView iconImg = (CircleImageView) agentView.findViewById(R.id.icon);
			TextView tvAgentName = (TextView) agentView.findViewById(R.id.name);
			TextView tvMobile = (TextView) agentView.findViewById(R.id.mobile);
			
			iconImg.setDefaultImageResId(R.drawable.logo_rectangle);
			iconImg.setErrorImageResId(R.drawable.logo_rectangle);
			iconImg.setImageUrl(staff.getIconurl(), imageLoader);
			
			String name = staff.getAgentname();
			// An offwork value of exactly "1" adds the off-work label in brackets after the name.
			if ("1".equals(staff.getOffwork()))
				name += "(" + getString(R.string.off_work) + ")";
			tvAgentName.setText(name);
			tvMobile.setText(staff.getMobile());
			
			LinearLayout layoutMobile = (LinearLayout) agentView.findViewById(R.id.layout_mobile);
			layoutMobile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 用intent启动拨打电话  
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+staff.getMobile()));  
					StoreDetailActivity.this.startActivity(intent);
				}
			});
			agentList.addView(agentView);
		}
		
		LinearLayout layoutQQq = (LinearLayout) findViewById(R.id.layout_qqqun);
		LinearLayout qqunList = (LinearLayout) findViewById(R.id.qqqun_list);
		for(int i=0;i<store.getQqqunList().size();i++) {
			final QQqun qqun = store.getQqqunList().get(i);
			
			View qqGroupView = LayoutInflater.from(this).inflate(R.layout.item_qqqun, null);
			qqGroupView.measure(0, 0);
			CircleImageView iconImg = (CircleImageView) qqGroupView.findViewById(R.id.icon);
			TextView tvQQq = (TextView) qqGroupView.findViewById(R.id.name);
			
			iconImg.setDefaultImageResId(R.drawable.logo_rectangle);
			iconImg.setErrorImageResId(R.drawable.logo_rectangle);
			iconImg.setImageUrl(qqun.getUrl(), imageLoader);
			tvQQq.setText(qqun.getName() + " " + qqun.getQunid());
			qqGroupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a group row hands its key to joinQQGroup.
					joinQQGroup(qqun.getKey());	
				}
			});
			
			qqunList.addView(qqGroupView);
		}
		// The group section is shown only when at least one group exists, although its rows are
		// built either way.
		if (store.getQqqunList().size() > 0) {
			layoutQQq.setVisibility(View.VISIBLE);
		} else {
			layoutQQq.setVisibility(View.GONE);
		}
		
		LinearLayout layoutPhoto = (LinearLayout) findViewById(R.id.layout_photo);
		PhotoListView photoList = (PhotoListView) findViewById(R.id.photo_list);
		// The photo section is hidden when the store has no photos.
		if (store.getPhotoList().size() > 0) {
			layoutPhoto.setVisibility(View.VISIBLE);
			photoList.setSquare(false);
			photoList.setClick(true);
			photoList.setPhotoList(store.getPhotoList());
		} else {
			layoutPhoto.setVisibility(View.GONE);
		}
		
		LinearLayout layoutAsk = (LinearLayout) findViewById(R.id.layout_ask);
		LinearLayout questionList = (LinearLayout) findViewById(R.id.question_list);
		if (store.getQuestionList().size() > 0) {
			layoutAsk.setVisibility(View.VISIBLE);
			bindQuestions(questionList, store.getQuestionList());
		} else {
			layoutAsk.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Rebuilds the question container from scratch, with one item_question row per question.
	 * Depending on the number of photos, each row shows no image, a single sized image, or the
	 * PhotoListView, and tapping the row opens QuestionDetailActivity.
	 */
	@SuppressLint("InflateParams")
	private void bindQuestions(LinearLayout layout, List<Question> questions) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		layout.removeAllViews();
		for(int i=0;i<questions.size();i++) {
			final Question question = questions.get(i);
			
			View view = LayoutInflater.from(this).inflate(R.layout.item_question, null);
			view.measure(0, 0);
			view.setBackgroundResource(R.drawable.layer_top_bottom);
			
			TextView questionView = (TextView) view.findViewById(R.id.question);
			PhotoListView photoList = (PhotoListView) view.findViewById(R.id.photo_list);
			TextView answerNum = (TextView) view.findViewById(R.id.answer_num);
			NetworkImageView photoImg = (NetworkImageView) view.findViewById(R.id.photo);
			
			questionView.setText(question.getQuestion());
			// With no photos, both photo views are hidden.
			if (question.getPhotoList().size() == 0) {
				photoList.setVisibility(View.GONE);
				photoImg.setVisibility(View.GONE);
			} else if (question.getPhotoList().size() <= 2) {
				// With one or two photos only the first is shown, a third of the usable width wide
				// at a 4:3 ratio. For example, with widthPixels 1080, density 3 and no padding:
				// 5*3+0.5 truncates to 15, doubled to 30, and (1080-30)/3 gives 350 px wide by 262
				// px high.
				float density = dm.density;
				int width = dm.widthPixels - photoList.getPaddingLeft() - photoList.getPaddingRight();
				// The cast applies before the doubling, so each of the two gaps is a rounded 5 dp.
				width -= (int) (5*density + 0.5F) * 2;
				width = width / 3;
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,(int)(width*0.75));
				layoutParams.rightMargin = photoList.getPaddingRight();
				photoImg.setLayoutParams(layoutParams);
				photoImg.setDefaultImageResId(R.color.gray_eee);
				photoImg.setErrorImageResId(R.color.gray_eee);
				ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
				photoImg.setImageUrl(question.getPhotoList().get(0).getUrl(), imageLoader);
				photoList.setVisibility(View.GONE);
				photoImg.setVisibility(View.VISIBLE);
			} else {
				// With three or more photos, the PhotoListView takes over and the single image is
				// hidden.
				photoList.setSquare(false);
				photoList.setPhotoList(question.getPhotoList());
				photoList.setVisibility(View.VISIBLE);
				photoImg.setVisibility(View.GONE);
			}
			
			// Zero answers shows the no_answer text; otherwise the count comes before the answer
			// label.
			answerNum.setText(question.getAnswernum() == 0 ? getString(R.string.no_answer) : 
					question.getAnswernum() + getString(R.string.answer));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(StoreDetailActivity.this, QuestionDetailActivity.class);
					intent.putExtra("questionid", question.getQuestionid());
					startActivity(intent);						
				}
			});
			
			layout.addView(view);
		}
	}
	
	/**
	 * Builds an intent whose data URI is a fixed encoded prefix with key appended unescaped. If no
	 * installed app handles the URI, startActivity throws, and the exception is only printed.
	 */
	public void joinQQGroup (String key) {
		Intent intent = new Intent();
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%"
				+"26p%3Dandroid%26k%3D" + key));
	    try {
	        startActivity(intent);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Holds the activity weakly, so queued replies do not keep a finished activity reachable. A
	 * reply that arrives after the activity is collected is dropped.
	 */
	private static class DetailHandler extends Handler {
		private final WeakReference<StoreDetailActivity> activityRef;
		
		public DetailHandler(StoreDetailActivity activity) {
			this.activityRef = new WeakReference<StoreDetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null)
				return;
			
			// Only what 0, the code used by loadStore, is handled; other messages are ignored.
			if (msg.what == 0) {
				String json = (String) msg.obj;
				activityRef.get().handleStoreResult(json);
			}
		}
	}
}
