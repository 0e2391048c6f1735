/*
 * Shows a title-less dialog with the current user's nickname and avatar, a content line, an
 * optional description and a confirm button. Everything is built once in the constructor, which
 * reads the nickname and icon URL from the "user" preferences and loads the avatar through the
 * shared Volley image loader. After that, the setters only change the texts and the confirm
 * callback. The close icon dismisses the dialog, but the confirm button only notifies the
 * listener, so the caller decides whether to dismiss.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.UserPrefs;

public class LotteryDialog extends Dialog {

    /**
     * Kept as fields so the setters can change these views after construction.
     */
    private TextView contentText, descText, ensureButton;
    private OnEnsureListener ensureListener;

    public LotteryDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View dialogView = inflater.inflate(R.layout.dialog_lottery, null);

        CircleImageView iconImage = (CircleImageView) dialogView.findViewById(R.id.icon);
        TextView nickText = (TextView) dialogView.findViewById(R.id.nick);
        UserPrefs userPrefs = UserPrefs.getInstance(context, "user");
        nickText.setText(userPrefs.getNick());
        String url = userPrefs.getIconurl();
        // Default and error images are both the placeholder, so a missing or failing URL still
        // shows an avatar.
        iconImage.setDefaultImageResId(R.drawable.user_default);
        iconImage.setErrorImageResId(R.drawable.user_default);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        iconImage.setImageUrl(url, imageLoader);

        contentText = (TextView) dialogView.findViewById(R.id.content);
        contentText.setText(context.getString(R.string.assist_point));
        descText = (TextView) dialogView.findViewById(R.id.desc);
        // The description starts hidden, and only setDescText with non-empty text reveals it.
        descText.setVisibility(View.GONE);

        IconTextView closeButton = (IconTextView) dialogView.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LotteryDialog.this.dismiss();
            }
        });

        ensureButton = (TextView) dialogView.findViewById(R.id.ensure);
        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, tapping confirm does nothing and the dialog stays open.
                if (ensureListener != null) {
                    ensureListener.onEnsure();
                }
            }
        });

        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.setContentView(dialogView);
    }

    public void setContentText(String text) {
        // Null or empty text is ignored, so the default assist_point string stays.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        contentText.setText(text);
    }

    public void setDescText(String text) {
        // Empty text hides the line again instead of leaving a blank gap.
        if (TextUtils.isEmpty(text)) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setVisibility(View.VISIBLE);
            descText.setText(text);
        }
    }

    public void setEnsureText(String text) {
        // Empty text keeps the button's current label.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ensureButton.setText(text);
    }

    public void setOnEnsureListener(OnEnsureListener ensureListener) {
        this.ensureListener = ensureListener;
    }

    public interface OnEnsureListener {
        public void onEnsure();
    }

}
