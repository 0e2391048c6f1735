/*
 * Runs a prize wheel draw screen. On create it requests the remaining and extra draw counts, and
 * tapping the draw button sends a draw request. Both replies return through LotteryHandler as
 * message codes 0 and 1 on the main thread. A successful draw updates the counts, deducts the
 * spent gold and broadcasts LOTTERY_COMPLETE. resolvePrizeAngle then picks a stop angle, and
 * spinToPrize rotates the wheel and shows a prize dialog when the spin ends.
 */
package com.vallelin.work.activity.coffer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.PumpPrizeDialog;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class LotteryActivity extends BaseActivity {
    /**
     * Holds the most recent spin; each call to spinToPrize replaces it with a fresh animation.
     */
    RotateAnimation spinAnimation;
    private boolean drawing;
    private LotteryHandler handler;
    private TextView lotteryButton;

    public LotteryActivity() {
        this.drawing = false;
        // Created in the constructor so the handler exists before loadLotteryPage passes it to
        // RequestManager during onCreate.
        this.handler = new LotteryHandler(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_coffer_lottery);
        ((TextView) this.findViewById(R.id.bt_my_prize)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final Intent intent = new Intent(LotteryActivity.this, PrizeActivity.class);
                LotteryActivity.this.startActivity(intent);
            }
        });
        ((TextView) this.findViewById(R.id.tv_extra_lottery)).setText(this.getString(R.string.extra_lottery_num) + "0");
        ((TextView) this.findViewById(R.id.tv_rest_lottery)).setText(this.getString(R.string.rest_lottery_num) + "0");
        this.loadLotteryPage();
        (this.lotteryButton = (TextView) this.findViewById(R.id.bt_lottery)).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (AppUpdater.isNetworkAvailable(LotteryActivity.this)) {
                    // The drawing flag and the disabled button both block a second draw while a
                    // request is in flight. Both are reset in handleLotteryResult.
                    if (!LotteryActivity.this.drawing) {
                        LotteryActivity.this.drawing = true;
                        LotteryActivity.this.lotteryButton.setEnabled(false);
                        LotteryActivity.this.startLottery();
                    }
                } else {
                    Toast.makeText(LotteryActivity.this, LotteryActivity.this.getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadLotteryPage() {
        // Message what 0 is handled by handleLotteryPageResult, which fills in the remaining and extra
        // chance counts.
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/coffer/lottery_page.php", ""), 0, this.handler);
    }

    private void handleLotteryPageResult(final String response) {
        // A response equal to "error", or JSON missing either count, leaves the counters
        // unchanged; a JSON failure is only printed.
        if (!TextUtils.equals("error", response)) {
            try {
                final JSONObject jsonObject = new JSONObject(response);
                final int lotteryChance = jsonObject.getInt("lotteryChance");
                final int extraChance = jsonObject.getInt("extraLotteryChance");
                // Locale.CHINA pins the %d formatting, so the digits do not depend on the device
                // locale.
                final String restLotteryText = this.getString(R.string.rest_lottery_num) + String.format(Locale.CHINA, "%d", lotteryChance);
                ((TextView) this.findViewById(R.id.tv_rest_lottery)).setText(restLotteryText);
                ((TextView) this.findViewById(R.id.tv_extra_lottery)).setText(this.getString(R.string.extra_lottery_num) + String.format(Locale.CHINA, "%d", extraChance));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startLottery() {
        // Message what 1 is handled by handleLotteryResult.
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/coffer/lottery.php", ""), 1, this.handler);
    }

    private void handleLotteryResult(final String response) {
        // On a failed request the draw is unlocked at once and the wheel does not spin.
        if (TextUtils.equals("error", response)) {
            this.drawing = false;
            this.lotteryButton.setEnabled(true);
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject(response);
            // ret 0 is a refused draw. Only the "not enough gold" code shows a message; any other
            // code is silent and leaves the counters untouched.
            if (jsonObject.getInt("ret") == 0) {
                final String errorCode = jsonObject.getString("errorcode");
                if (errorCode.equals("not enough gold")) {
                    Toast.makeText(this, this.getString(R.string.coffer_not_enough), Toast.LENGTH_SHORT).show();
                }
            } else {
                final int costGold = jsonObject.getInt("costGold");
                // userPrefs is inherited from BaseActivity. The local gold balance is lowered by
                // the cost the server reports, not refetched.
                this.userPrefs.deductGold(costGold);
                final int extraChance = jsonObject.getInt("extraLotteryChance");
                ((TextView) this.findViewById(R.id.tv_extra_lottery)).setText(this.getString(R.string.extra_lottery_num) + String.format(Locale.CHINA, "%d", extraChance));
                final int lotteryChance = jsonObject.getInt("lotteryChance");
                final String restLotteryText = this.getString(R.string.rest_lottery_num) + String.format(Locale.CHINA, "%d", lotteryChance);
                ((TextView) this.findViewById(R.id.tv_rest_lottery)).setText(restLotteryText);
                // Sent through LocalBroadcastManager, so only receivers inside this app that
                // registered for LOTTERY_COMPLETE get it.
                final Intent intent = new Intent().setAction("LOTTERY_COMPLETE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs for refused draws and after parse failures too; resolvePrizeAngle does nothing when
        // the response has no lotteryType. The button is re-enabled right after this, without
        // waiting for the two-second spin to finish.
        this.resolvePrizeAngle(response);
        this.drawing = false;
        this.lotteryButton.setEnabled(true);
    }

    private void resolvePrizeAngle(final String response) {
        try {
            final JSONObject jsonObject = new JSONObject(response);
            final int lotteryType = jsonObject.getInt("lotteryType");
            // lotteryIntro is read before the type check, so a response without it throws, and no
            // spin happens even for type 6.
            final String lotteryIntro = jsonObject.getString("lotteryIntro");
            // Every target angle is above 1800 degrees, so the wheel makes five full turns before
            // stopping at the remainder: 1860 stops at 60, 1920 at 120, 2040 at 240 and 2100 at
            // 300. Type 6 passes an empty intro, so no dialog follows, and any type not listed
            // leaves the wheel still.
            if (lotteryType == 6) {
                this.spinToPrize(1860.0f, "");
            } else if (lotteryType == 5) {
                this.spinToPrize(1920.0f, lotteryIntro);
            } else if (lotteryType == 4) {
                this.spinToPrize(2040.0f, lotteryIntro);
            } else if (lotteryType == 1) {
                this.spinToPrize(2100.0f, lotteryIntro);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void spinToPrize(final float degrees, final String prizeIntro) {
        final ImageView wheelView = (ImageView) this.findViewById(R.id.bt_lottery_start);
        (this.spinAnimation = new RotateAnimation(0.0f, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)).setInterpolator(new DecelerateInterpolator());
        this.spinAnimation.setDuration(2000L);
        this.spinAnimation.setFillAfter(true);
        this.spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(final Animation animation) {
                // The dialog waits for the animation end, so the wheel has stopped before the
                // prize text appears.
                if (!TextUtils.isEmpty(prizeIntro)) {
                    LotteryActivity.this.showPrizeDialog(prizeIntro);
                }
            }

            public void onAnimationRepeat(final Animation animation) {
            }

            public void onAnimationStart(final Animation animation) {
            }
        });
        wheelView.startAnimation(this.spinAnimation);
    }

    private void showPrizeDialog(final String prizeIntro) {
        final PumpPrizeDialog pumpPrizeDialog = new PumpPrizeDialog(this, prizeIntro);
        // Confirming opens the prize list and then closes this dialog.
        pumpPrizeDialog.setEnsureListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final Intent intent = new Intent(LotteryActivity.this, PrizeActivity.class);
                LotteryActivity.this.startActivity(intent);
                pumpPrizeDialog.dismiss();
            }
        });
        pumpPrizeDialog.show();
    }

    /**
     * Static and holding only a weak reference, so pending request callbacks do not keep a closed
     * activity alive. Messages that arrive after the activity is collected are dropped.
     */
    private static class LotteryHandler extends Handler {
        private final WeakReference<LotteryActivity> activityRef;

        public LotteryHandler(final LotteryActivity referent) {
            this.activityRef = new WeakReference<LotteryActivity>(referent);
        }

        public void handleMessage(final Message message) {
            if (this.activityRef.get() == null) {
                return;
            }
            switch (message.what) {
                case 0: {
                    this.activityRef.get().handleLotteryPageResult((String) message.obj);
                    break;
                }
                case 1: {
                    this.activityRef.get().handleLotteryResult((String) message.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
