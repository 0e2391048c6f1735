/*
 * Shows the assist ranking screen: a header with address, progress, image, assist count, an assist
 * button and an invite tip, a row for the current user's rank, and a list of ranked users below.
 * onCreate builds a RecyclerView whose HeaderFooterAdapter wraps a RankAdapter over the shared
 * rankList, sets the base class's list URL and calls reload. The overridden onDataReceived and
 * onMoreDataReceived parse the JSON text with Gson and update the header, the user row and the
 * list. The assist button opens a LotteryDialog whose confirm sends an assist request, and a
 * SHARE_COMPLETE broadcast sends a share request. Both replies come back through MessageHandler,
 * which routes them to handleAssistResult or handleShareResult.
 */
package com.vallelin.work.activity.assist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.LotteryDialog;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MySwipeRefreshLayout;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.AssistRank;
import com.vallelin.work.model.AssistRankListRet;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 助力
 *
 */
public class AssistActivity extends BaseListActivity {

    /**
     * Wraps the RankAdapter so the header view comes before the rows, which is why every notify
     * call below shifts the list index by one.
     */
    private HeaderFooterAdapter headerAdapter;
    /**
     * Stays null until the first response reaches bindHeader, which inflates it once and reuses it
     * on later loads. showInviteTip checks for null for this reason.
     */
    private View headerView;
    private LinearLayout rankInfoLayout;
    private ImageView rankIcon;
    private TextView rankText;
    private CircleImageView avatar;
    private TextView nameText;
    private TextView pointText;

    /**
     * RankAdapter holds this same list, so it has to be changed in place and each change followed
     * by a notify call on headerAdapter. Replacing the list object would leave the adapter showing
     * the old one.
     */
    private List<AssistRank> rankList = new ArrayList<>();

    private SharePopup shareDialog;
    private UploadProgressDialog loadingDialog;
    /**
     * Set by showInviteDialog. handleAssistResult reuses the same dialog to show the result of the
     * assist.
     */
    private LotteryDialog resultDialog;

    /**
     * Filled from each list response. Until the first one arrives, the rule dialog is passed null.
     */
    private String rules;

    /**
     * RequestManager delivers replies here tagged with a what code: 1 for the share request and 2
     * for the assist request.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * Static and holding only a weak reference, so a pending reply does not keep a closed activity
     * alive. A reply that arrives after the activity is gone is dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<AssistActivity> activityRef;

        public MessageHandler(AssistActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            // msg.obj is cast to String. The codes must match those passed in requestShare and
            // requestAssist.
            switch (msg.what) {
                case 1:
                    activityRef.get().handleShareResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handleAssistResult((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist_rank);

        // 设置自定义下拉刷新
        MySwipeRefreshLayout swipeRefreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setEmptyStr(getString(R.string.assist_rank_empty));

        // 加入适配器
        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.recycler_list);
        // The adapter gets rankList by reference, so later edits in onDataReceived show up once
        // headerAdapter is notified.
        RankAdapter rankAdapter = new RankAdapter(this, rankList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        headerAdapter = new HeaderFooterAdapter(this, rankAdapter);
        recyclerView.setAdapter(headerAdapter);

        bindViews(swipeRefreshLayout, recyclerView);
        super.setUrl("/assist/rank.php");

        // 排名规则
        TextView ruleText = (TextView) findViewById(R.id.rule);
        ruleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HintDialog hintDialog = new HintDialog(AssistActivity.this, rules, getString(R.string.assist_rank_rule),
                        getString(R.string.ensure));
                hintDialog.show();
            }
        });

        // 排名信息
        rankInfoLayout = (LinearLayout) findViewById(R.id.layout_rank_info);
        rankIcon = (ImageView) findViewById(R.id.iv_rank);
        rankText = (TextView) findViewById(R.id.tv_rank);
        avatar = (CircleImageView) findViewById(R.id.icon);
        nameText = (TextView) findViewById(R.id.name);
        pointText = (TextView) findViewById(R.id.point);

        // Has to exist before requestShare or requestAssist run, because both call show on it
        // without checking for null.
        loadingDialog = new UploadProgressDialog(this, getString(R.string.dealing), R.drawable.upload_anim, R.style.Custom_Progress);

        // Runs before the receiver is registered, so a LOGIN broadcast sent during setup is not
        // seen here.
        reload();

        // 注册广播接收器
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // LOGIN reloads the page through reload. SHARE_COMPLETE reports the share to the
        // server, and the reply may carry a new assist count.
        intentFilter.addAction("LOGIN");
        intentFilter.addAction("SHARE_COMPLETE");
        // Registered here and unregistered in onDestroy. actionReceiver is a field set at
        // construction, so it already exists at this point.
        bManager.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The share popup holds a bitmap copy made in shareInvite, which is recycled along with
        // the popup.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
            resultDialog = null;
        }

        // 注销广播接收器
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        bManager.unregisterReceiver(actionReceiver);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action is ignored, because switching on a null String would
            // throw.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "LOGIN":
                    reload();
                    break;
                case "SHARE_COMPLETE":
                    requestShare();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDataReceived(String response) {
        Gson gson = new Gson();
        // Every list load reaches the code below through this one parsed result: the header, the
        // user row, the rules and the rows.
        AssistRankListRet assistRankListRet = gson.fromJson(response, AssistRankListRet.class);
        // head
        bindHeader(assistRankListRet.getTotal(), assistRankListRet.getProgress(),
                assistRankListRet.getAssistnum(), assistRankListRet.getAddress(),
                assistRankListRet.getStep(), assistRankListRet.getSteptip(), assistRankListRet.getImgurl());

        // 当前用户信息
        bindRank(assistRankListRet.getUserRankInfo());

        // 规则
        rules = assistRankListRet.getRules();

        // list
        List<AssistRank> list = assistRankListRet.getRankList();

        // Passes the total count to the base list class along with the parsed page.
        super.setTotal(assistRankListRet.getTotal());

        // Brings rankList in line with the new page without rebuilding it. Existing indices are
        // compared, extra ones appended, and leftovers removed from the end. Example: with 5 old
        // rows and 3 new, indices 0 to 2 are compared, then indices 4 and 3 are removed at adapter
        // positions 5 and 4.
        for (int i = 0; i < list.size(); i++) {
            AssistRank rank = list.get(i);
            if (i < rankList.size()) {// 修改
                // Relies on AssistRank.equals, so a row that compares equal is neither replaced
                // nor rebound.
                if (!rankList.get(i).equals(rank)) {
                    rankList.set(i, rank);
                    headerAdapter.notifyItemChanged(i + 1);
                }

            } else { // 添加
                // Only reached when i equals rankList.size(), so this is an append. Example: with
                // 2 old rows and 4 new, indices 2 and 3 are inserted at adapter positions 3 and 4.
                rankList.add(i, rank);
                headerAdapter.notifyItemInserted(i + 1);
            }
        }

        if (rankList.size() > list.size()) { // 移除
            // Counts down so that removing one entry does not shift the indices still to be
            // removed.
            for (int i = rankList.size() - 1; i >= list.size(); i--) {
                rankList.remove(i);
                headerAdapter.notifyItemRemoved(i + 1);
            }
        }
    }

    private void bindHeader(int total, int progress, int assistNum, String address, String step, String stepTip, String imgUrl) {
        if (headerView == null) {
            // Inflated with no parent, so the layout's root parameters are not applied. Full-width
            // parameters are set by hand on the next lines.
            headerView = LayoutInflater.from(this).inflate(R.layout.head_assist_rank, null);
            // 添加到headerAdapter
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerView.setLayoutParams(lp);
            headerAdapter.addHeaderView(headerView);
        }
        // 地址
        TextView addressText = (TextView) headerView.findViewById(R.id.address);
        // The header fields are set again on every load because the same header view is reused.
        addressText.setText(address);
        // progress
        ((ProgressBar) headerView.findViewById(R.id.progress_bar)).setProgress(progress);
        // 图片
        MyNetworkImageView myNetworkImageView = (MyNetworkImageView) headerView.findViewById(R.id.assist_img);
        myNetworkImageView.setDefaultImageResId(R.drawable.assist_fitup);
        myNetworkImageView.setErrorImageResId(R.drawable.assist_fitup);
        // Retrieves an image specified by the URL, displays it in the UI.
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // The image loads asynchronously. The default resource shows while it loads, and the error
        // resource shows if it fails.
        myNetworkImageView.setImageUrl(imgUrl, imageLoader);
        // 助力人数
        String countStr = String.valueOf(total);
        // A null step becomes empty because String.replace throws on a null replacement.
        step = step == null ? "" : step;
        String stepTxt = getString(R.string.assist_num).replace("{step}", step).replace("{num}", countStr);
        SpannableString spannableString = new SpannableString(stepTxt);
        // The red span starts at the first place the digits of total appear in the filled
        // template. Example: total 12 colours the first "12" found and the character after it.
        int start = stepTxt.indexOf(countStr);
        TextAppearanceSpan appearanceSpan = new TextAppearanceSpan(this, R.style.text_red);
        spannableString.setSpan(appearanceSpan, start, start + countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) headerView.findViewById(R.id.assist_num)).setText(spannableString);
        // 助力
        TextView assistText = (TextView) headerView.findViewById(R.id.assist);
        // A new listener is set on each load and replaces the previous one.
        assistText.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                showInviteDialog();
            }
        });
        // 如果助力步骤完成，则变为灰色
        if (progress == 100) {
            assistText.setBackgroundResource(R.drawable.button_unable_circle);
            assistText.setEnabled(false);
            assistText.setClickable(false);
        } else {
            assistText.setBackgroundResource(R.drawable.selector_button_main_circle);
            assistText.setEnabled(true);
            assistText.setClickable(true);
        }
        // When stepTip is empty, showInviteTip runs after the progress check and sets the button
        // again from assistNum. Its result is what the user finally sees.
        if (!TextUtils.isEmpty(stepTip)) { // 新提示
            ((TextView) headerView.findViewById(R.id.assist_tip)).setText(stepTip);
        } else {
            showInviteTip(assistNum);
        }
    }

    /**
     * 显示 分享邀请 提示
     *
     * @param freeNum 助力次数
     */
    private void showInviteTip(int freeNum) {
        // A share reply can arrive before the first list response, and in that case there is no
        // header to update yet.
        if (headerView == null) {
            return;
        }
        String freeStr = String.valueOf(freeNum);
        // The template has two placeholders: {num} is filled with the free count and {invite} with
        // the invite link text.
        String assistTip = getString(R.string.assist_tip).replace("{num}", freeStr);

        String inviteTxt = getString(R.string.assist_invite);
        String tipTxt = assistTip.replace("{invite}", inviteTxt);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(tipTxt);

        // Like the header count, the span goes on the first occurrence of the digits in the filled
        // tip.
        int start = tipTxt.indexOf(freeStr);
        TextAppearanceSpan appearanceSpan = new TextAppearanceSpan(this, R.style.text_red);
        builder.setSpan(appearanceSpan, start, start + freeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                shareInvite();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the paint's link colour with no underline, and the blue
                // appearance span is set over the same range below.
                ds.setColor(ds.linkColor); // 设置文本颜色
                // 去掉下划线
                ds.setUnderlineText(false);
            }
        };
        start = tipTxt.indexOf(inviteTxt);
        builder.setSpan(clickableSpan, start, start + inviteTxt.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 再构建一个改变文字样式的 Span
        appearanceSpan = new TextAppearanceSpan(this, R.style.text_blue);
        // Two spans share the invite range: the clickable span takes taps and this one sets the
        // blue style.
        builder.setSpan(appearanceSpan, start, start + inviteTxt.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        TextView tipText = (TextView) headerView.findViewById(R.id.assist_tip);
        tipText.setText(builder);
        // 如果想让其响应点击事件必须设置它
        tipText.setMovementMethod(LinkMovementMethod.getInstance());
        // 助力按钮
        TextView assistButton = (TextView) headerView.findViewById(R.id.assist);
        // A count above zero enables the assist button. Zero or a negative count greys it out.
        if (freeNum > 0) {
            assistButton.setBackgroundResource(R.drawable.selector_button_main_circle);
            assistButton.setEnabled(true);
            assistButton.setClickable(true);
        } else {
            assistButton.setBackgroundResource(R.drawable.button_unable_circle);
            assistButton.setEnabled(false);
            assistButton.setClickable(false);
        }
    }

    private void bindRank(AssistRank rank) {
        // With no current-user info from the server, the user row is hidden.
        if (rank == null) {
            rankInfoLayout.setVisibility(View.GONE);
            return;
        }
        rankInfoLayout.setVisibility(View.VISIBLE);
        // Ranks 1 to 3 show a crown image. Any other rank shows as text, and zero or a negative
        // rank shows the nil string instead of a number.
        switch (rank.getRank()) {
            case 1:
                rankIcon.setImageResource(R.drawable.crown_1);
                break;
            case 2:
                rankIcon.setImageResource(R.drawable.crown_2);
                break;
            case 3:
                rankIcon.setImageResource(R.drawable.crown_3);
                break;
            default:
                String rankStr = rank.getRank() > 0 ? String.valueOf(rank.getRank()) : getString(R.string.nil);
                rankText.setText(rankStr);
                break;
        }
        // Switches visibility as well as content, because the icon and the text share one slot and
        // only one should show.
        if (rank.getRank() > 0 && rank.getRank() <= 3) {
            rankIcon.setVisibility(View.VISIBLE);
            rankText.setVisibility(View.GONE);
        } else {
            rankIcon.setVisibility(View.GONE);
            rankText.setVisibility(View.VISIBLE);
        }
        nameText.setText(rank.getName());
        pointText.setText(String.valueOf(rank.getPoint()));

        avatar.setDefaultImageResId(R.drawable.logo2);
        avatar.setErrorImageResId(R.drawable.logo2);
        // Retrieves an image specified by the URL, displays it in the UI.
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        avatar.setImageUrl(rank.getIconurl(), imageLoader);
    }

    @Override
    public void onMoreDataReceived(String response) {
        Gson gson = new Gson();
        AssistRankListRet assistRankListRet = gson.fromJson(response, AssistRankListRet.class);
        // Adds 1 for the header. Example: with 20 rows loaded, the new page starts at adapter
        // position 21.
        int startPos = rankList.size() + 1; // header 为 1
        int size = assistRankListRet.getRankList().size();
        // The page is appended as it comes, with no check against rows already in the list.
        rankList.addAll(assistRankListRet.getRankList());
        headerAdapter.notifyItemRangeInserted(startPos, size);
    }

    /**
     * 显示邀请对话框
     */
    private void showInviteDialog() {
        // Each call creates a new dialog and overwrites the reference, so handleAssistResult acts
        // on the dialog opened most recently.
        resultDialog = new LotteryDialog(this);
        resultDialog.setOnEnsureListener(new LotteryDialog.OnEnsureListener() {
            @Override
            public void onEnsure() {
                // 请求助力
                requestAssist();
            }
        });
        resultDialog.show();
    }

    private void shareInvite() {
        // A user with no id gets no share popup. The click is silently ignored.
        String userId = userPrefs.getUid();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        String page = ApiUrls.webHost();
        String shareTitle = "乐乐开新店，助力送福利！";
        String shareDesc = "";

        String imgUrl = ApiUrls.staticHost() + "/imgm/assist_share.jpeg";
        Bitmap shareBitmap = BitmapUtils.loadRawResourceBitmap(this, R.drawable.assist_share);
        // Gives the popup a mutable ARGB_8888 copy of the resource bitmap. onDestroy recycles it
        // through recycleBitmaps.
        Bitmap defBitmap = shareBitmap.copy(Bitmap.Config.ARGB_8888, true);

        if (shareDialog == null) {
            // The share path carries the inviter's uid. It is fixed when the popup is first
            // created and reused afterwards.
            String path = "/pages/assist/assist?inviteuid=" + userId;
            shareDialog = new SharePopup(this, findViewById(R.id.rule), page,
                    shareTitle, shareDesc, imgUrl, defBitmap, path);
            shareDialog.setShowShareText(false);
        }
        // The popup is shown only once it reports itself ready. Otherwise the tap has no effect.
        if (shareDialog.isReady()) {
            shareDialog.show();
        }
    }

    private void requestShare() {
        loadingDialog.show();
        String url = ApiUrls.buildApiUrl("/assist/share.php", "");
        // The reply comes back on handler with what 1 and goes to handleShareResult.
        RequestManager.getInstance().get(url, 1, handler);
    }

    private void handleShareResult(String response) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // The literal "error" is what marks a failed request. The loading dialog is dismissed
        // first, so it closes on failure as well.
        if (TextUtils.equals(response, "error")) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The tip is rebuilt only when the reply carries assistnum. Otherwise the current tip
            // stays as it is.
            if (jsonObject.has("assistnum")) {
                int free = jsonObject.optInt("assistnum");
                showInviteTip(free);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求助力
     */
    private void requestAssist() {
        loadingDialog.show();
        String url = ApiUrls.buildApiUrl("/assist/assist.php", "");
        // The reply comes back on handler with what 2 and goes to handleAssistResult.
        RequestManager.getInstance().get(url, 2, handler);
    }

    private void handleAssistResult(String response) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (TextUtils.equals(response, "error")) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On ret 1, the list reloads, and the open dialog is reused to show the points won
            // with a share button in place of confirm.
            if (jsonObject.optInt("ret") == 1) {
                refresh();
                String point = jsonObject.optString("point");
                String tip = jsonObject.optString("tip");
                // Example: a point value of "5" shows as "5" followed by the points string
                // resource.
                String content = point + getString(R.string.point);
                if (resultDialog != null) {
                    resultDialog.setContentText(content);
                    resultDialog.setDescText(tip);
                    resultDialog.setEnsureText(getString(R.string.share));
                    // Replaces the confirm action, so the next press closes the dialog and opens
                    // the share popup instead of asking to assist again.
                    resultDialog.setOnEnsureListener(new LotteryDialog.OnEnsureListener() {
                        @Override
                        public void onEnsure() {
                            resultDialog.dismiss();
                            shareInvite();
                        }
                    });
                }
            } else {
                // For any ret other than 1, the dialog closes and the server's msg text is shown
                // as a short toast.
                resultDialog.dismiss();
                Toast.makeText(this, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
