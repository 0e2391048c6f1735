/*
 * Rotates a list of Headline items through the switcher's two inflated item views, sliding one out
 * as the other comes in, and advances every displayDuration milliseconds. setDataList fills the
 * current view and calls startRotation, which posts message 0 to a handler that holds the switcher
 * only weakly. Each message 0 moves the index on, fills the hidden view, shows it and posts the
 * next message 0. Message 1 cancels the pending advance. setView binds text and image, then builds
 * a click action from the headline's type and its "&"/"=" argument string.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.forum.PostDetailActivity;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.activity.job.RankActivity;
import com.vallelin.work.model.Headline;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeadlineSwitcher extends ViewSwitcher implements ViewSwitcher.ViewFactory {


    private List<Headline> headlines = new ArrayList<>();
    /**
     * Grows on each advance without wrapping. setView maps it onto the list with a modulo.
     */
    private int currentIndex = -1;
    private long displayDuration = 5000;
    private Context context;
    private ImageLoader imageLoader;

    /**
     * A queued message reaches the switcher only through the handler's weak reference, so it does
     * not keep the switcher reachable.
     */
    private SwitcherHandler handler = new SwitcherHandler(this);

    public HeadlineSwitcher(Context context) {
        this(context, null);
    }

    public HeadlineSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public void setDataList(List<Headline> headlines) {

        // The list must hold at least one headline, because setView takes the index modulo its
        // size.
        this.headlines = headlines;
        currentIndex = 0;

        // Fills the visible child and shows child 0, so the rotation starts from the first
        // headline.
        setView(this.getCurrentView());
        this.setDisplayedChild(0);

        startRotation();
    }

    /**
     * 设置每条消息展示的时间(毫秒)
     * 默认是5000毫秒
     */
    public void setDuration(long duration) {
        this.displayDuration = duration;
    }

    private void initView() {

        this.imageLoader = RequestManager2.getInstance().getImageLoader();

        setFactory(this);
        // The incoming view moves from an offset of minus the height to 0 and the outgoing view
        // from 0 to plus the height, so both travel in the same direction.
        SlideAnimation animation1 = createAnimation(true, true);
        SlideAnimation animation2 = createAnimation(false, true);

        setInAnimation(animation1);
        setOutAnimation(animation2);
    }

    private void handleSwitcherMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // With zero or one headline nothing is advanced or rescheduled, so the rotation
                // ends.
                if (headlines.size() > 1) {
                    currentIndex++;
                    // The hidden view is filled before showNext so the new headline is already in
                    // place during the slide.
                    this.setView(this.getNextView());
                    this.showNext();

                    handler.sendEmptyMessageDelayed(0, displayDuration);
                }
                break;
            case 1:
                // Removes the queued advance. Because every advance is posted by the previous one,
                // nothing further follows.
                handler.removeMessages(0);
                break;
        }
    }

    private void setView(View view) {

        // Example: with 3 headlines and currentIndex 7, the index is 7 % 3 = 1, so the second
        // headline is shown.
        final Headline headline = headlines.get(this.currentIndex % headlines.size());

        TextView title = (TextView) view.findViewById(R.id.message);
        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
        title.setText(headline.getMessage());
        image.setImageUrl(headline.getUrl(), imageLoader);

        // Views are reused across headlines, so a listener left from an earlier headline has to be
        // cleared here.
        if (TextUtils.isEmpty(headline.getType())) {
            view.setOnClickListener(null);
            return;
        }

        final Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(headline.getArg())) {
            // Example: "id=12&from=home" gives {id=12, from=home}. Pieces such as "flag" or
            // "a=b=c" do not split into exactly two parts and are dropped.
            String[] paramPairs = headline.getArg().split("&");
            for (String pair : paramPairs) {
                String[] keyAndValue = pair.split("=");
                if (keyAndValue.length == 2) {
                    params.put(keyAndValue[0], keyAndValue[1]);
                }
            }
        }

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // The type is known to be non-empty here. An unrecognised value leaves intent null
                // and the click does nothing.
                switch (headline.getType()) {
                    case "post":
                        intent = new Intent(context, PostDetailActivity.class);
                        break;
                    case "job":
                        intent = new Intent(context, JobDetailActivity.class);
                        break;
                    case "recommend":
                        intent = new Intent(context, RankActivity.class);
                        // Both "recommend" and "subsidy" open RankActivity. Only "recommend" adds
                        // this extra.
                        intent.putExtra("recommend", true);
                        break;
                    case "subsidy":
                        intent = new Intent(context, RankActivity.class);
                        break;
                }
                if (intent == null) {
                    return;
                }

                for (Map.Entry<String, String> pair : params.entrySet()) {
                    intent.putExtra(pair.getKey(), pair.getValue());
                }

                // Starting an activity from a Context that is not an Activity requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    private SlideAnimation createAnimation(final boolean isExit, final boolean isUp) {
        SlideAnimation animation = new SlideAnimation(isExit, isUp);
        animation.setDuration(1000);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    @Override
    public View makeView() {
        // ViewSwitcher calls this to create its two children, and setView fills them in turn.
        return LayoutInflater.from(context).inflate(R.layout.item_headline, null);
    }


    public void startRotation() {
        // Clearing both messages first keeps repeated calls from stacking advances, and stops an
        // already queued stop from cancelling the new rotation.
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(0, displayDuration);
    }

    /**
     * Stops the rotation: message 1 cancels the pending advance.
     */
    public void stopAutoScroll() {
        // The stop is queued, so messages already at the front of the queue run before it.
        handler.sendEmptyMessage(1);
    }

    class SlideAnimation extends Animation {

        private final boolean isExit;
        private final boolean isUpward;
        private float viewWidth;
        private float viewHeight;
        private Camera camera;

        public SlideAnimation(boolean isExit, boolean isUp) {
            this.isExit = isExit;
            this.isUpward = isUp;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            // Offsets are based on the switcher's size, not on the size of the animated child.
            viewHeight = HeadlineSwitcher.this.getHeight();
            viewWidth = HeadlineSwitcher.this.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            float centerX = viewWidth;
            float centerY = viewHeight;

            Camera camera = this.camera;
            final Matrix matrix = t.getMatrix();

            int detY = isUpward ? 1 : -1;

            camera.save();
            if (isExit) {
                camera.translate(0, detY * viewHeight * (interpolatedTime - 1.0f), 0);
            } else {
                camera.translate(0, detY * viewHeight * interpolatedTime, 0);
            }
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }

    private static class SwitcherHandler extends Handler {

        private final WeakReference<HeadlineSwitcher> switcherRef;

        public SwitcherHandler(HeadlineSwitcher switcher) {
            this.switcherRef = new WeakReference<>(switcher);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the switcher has been collected, the message is dropped.
            if (switcherRef.get() == null) {
                return;
            }
            switcherRef.get().handleSwitcherMessage(msg);
        }
    }
}
