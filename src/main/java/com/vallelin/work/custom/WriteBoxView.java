/*
 * Input bar with an emoji toggle, a text field, a send button and an emoji grid that takes the
 * soft keyboard's place. A global layout listener on the activity content view compares the
 * visible window frame with the screen height to decide whether the keyboard is open. It records
 * the result in keyboardShown and sizes the grid to the keyboard height. The emoji button, touches
 * on the text field and touches on the outer scroll view then swap between keyboard and grid.
 * During the swap, the optional outer scroll view is pinned to its current height and released
 * after a delay, so the content above does not jump. Sending converts emoji spans back to marker
 * text and hands it to the listener.
 */
package com.vallelin.work.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.notice.EmojiAdapter;
import com.vallelin.work.api.EmojiCodes;
import com.vallelin.work.util.EmojiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WriteBoxView extends LinearLayout {
    /**
     * Set by the layout listener when the keyboard looks open, and cleared when it closes or when
     * the grid replaces it.
     */
    private boolean keyboardShown = false;

    /**
     * Optional view above the box; its height is changed only when its parent is a LinearLayout,
     * because the code casts to LinearLayout.LayoutParams.
     */
    private View outerScrollView;

    private TextView emoticonButton;
    private EditText contentEdit;
    private TextView sendButton;
    private GridView emojiGrid;
    private OnSendListener sendListener;
    private OnCloseListener closeListener;
    /**
     * When true, sending leaves the keyboard, the grid and the scroll view's layout as they are.
     */
    private boolean isChat = false;
    /**
     * Kept in a field so the same instance can be removed and re-added on detach and attach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public WriteBoxView(Context context) {
        super(context);
        initView();
    }

    public WriteBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WriteBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setIsChat(boolean isChat) {
        this.isChat = isChat;
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View rootView = inflater.inflate(R.layout.write_box, this, false);
        // Added as this layout's child with match-parent width at the end of initView.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        emoticonButton = (TextView) rootView.findViewById(R.id.emoticon);
        contentEdit = (EditText) rootView.findViewById(R.id.message_content);
        sendButton = (TextView) rootView.findViewById(R.id.message_send);
        emojiGrid = (GridView) rootView.findViewById(R.id.gv_emoji);

        // Focus goes to the text field at once, so the keyboard targets it when shown.
        contentEdit.requestFocus();

        initEmojiGrid();

        // The context must be an Activity or this cast throws. The listener is added to the
        // content view's observer and removed while this view is detached.
        ViewTreeObserver viewTreeObserver = ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver();
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, a screen height of 1920 with a visible frame bottom of 1100 gives
                // 820 px.
                int softInputHeight = getSoftInputHeight();
                ViewGroup.LayoutParams params = emojiGrid.getLayoutParams();
                // More than 200 px hidden below the visible frame counts as an open keyboard. The
                // grid copies that height, so swapping between keyboard and grid keeps the box in
                // the same position.
                if (softInputHeight > 200) {
                    params.height = softInputHeight;
                    keyboardShown = true;
                } else {
                    // The close callback fires only on an open-to-closed change while the grid is
                    // hidden, that is, when the keyboard went away without switching to emoji.
                    if (keyboardShown && emojiGrid.getVisibility() == GONE && closeListener != null) {
                        closeListener.onClose();
                    }
                    keyboardShown = false;
                }
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);

        emoticonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSend();
                // Grid open: hide it, release the scroll view after the delay, and bring the
                // keyboard back.
                if (emojiGrid.getVisibility() == VISIBLE) {
                    emoticonButton.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));
                    hideEmojiGrid();
                    releaseOuterScrollHeight();
                    showSoftInput();
                } else {
                    emoticonButton.setTextColor(ContextCompat.getColor(getContext(), R.color.light));
                    // The grid is shown 200 ms later, giving the keyboard time to close so both
                    // are not on screen together.
                    emojiGrid.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showEmojiGrid();
                        }
                    }, 200);
                    if (keyboardShown) {
                        // Clearing the flag first keeps the layout listener from firing onClose
                        // when the keyboard drops while the grid is still GONE during the delay.
                        keyboardShown = false;
                        hideSoftInput();
                        // Pins the scroll view at its current height so it does not grow into the
                        // keyboard's space before the grid appears.
                        fixOuterScrollHeight();
                    }
                }
            }
        });

        contentEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch re-enables send, since send is disabled after each message.
                enableSend();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    emoticonButton.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));
                    hideEmojiGrid();
                    releaseOuterScrollHeight();
                }
                // Returns false so the EditText still handles the touch, placing the cursor and
                // opening the keyboard.
                return false;
            }
        });

        sendButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // Spaces and line breaks are removed only for the emptiness check. For example, "
                // \n\n " becomes empty and nothing is sent, while a non-empty message is sent with
                // its full original text.
                String text = contentEdit.getText().toString().replace(" ", "").replaceAll("(\\n)+", "");
                if (!TextUtils.isEmpty(text)) {
                    if (sendListener != null) {
                        // Stays disabled until the next touch of the field or the emoji button.
                        disableSend();
                        if (!isChat) {
                            // Restores weight 1 so the scroll view again fills the space left by
                            // the box.
                            if (outerScrollView != null && outerScrollView.getParent() instanceof LinearLayout) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) outerScrollView.getLayoutParams();
                                layoutParams.height = 0;
                                layoutParams.weight = 1;
                            }
                            emoticonButton.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));
                            if (emojiGrid.getVisibility() == VISIBLE) {
                                emojiGrid.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideEmojiGrid();
                                    }
                                }, 200);
                            }
                            if (keyboardShown) {
                                hideSoftInput();
                            }
                        }
                        // Emoji spans are turned back into marker text before the listener gets
                        // it, and the field is cleared afterwards.
                        sendListener.onSend(EmojiHelper.emojiSpansToText(contentEdit.getText()));
                        contentEdit.setText("");
                    }
                }
            }
        });
        addView(rootView);
    }

    private void initEmojiGrid() {
        int size = EmojiCodes.emojiCodes.length;

        ArrayList<String> emojis = new ArrayList<String>();

        Collections.addAll(emojis, EmojiCodes.emojiCodes);

        EmojiAdapter adapter = new EmojiAdapter(getContext(), emojis);

        emojiGrid.setAdapter(adapter);

        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Wraps the image's tag in [e] and [/e] markers. For example, with text "hi", the
                // cursor at 2 and tag "x", the text becomes "hi[e]x[/e]" and the cursor moves to
                // 10 (2 + 8).
                String emoji = "[e]" + (String) ((ImageView) view.findViewById(R.id.iv_emoji)).getTag() + "[/e]";
                String text = contentEdit.getText().toString();
                // getSelectionStart returns -1 when there is no selection, so the index is clamped
                // to insert at the start.
                int index = Math.max(contentEdit.getSelectionStart(), 0);
                StringBuilder sb = new StringBuilder(text);
                sb.insert(index, emoji);
                // The whole text is re-rendered so the markers are shown as emoji images.
                contentEdit.setText(EmojiHelper.showEmojiText(sb.toString(), getContext(), contentEdit));
                contentEdit.setSelection(index + emoji.length());
            }
        });
    }

    public void showEmojiGrid() {
        emojiGrid.setVisibility(VISIBLE);
    }

    public void hideEmojiGrid() {
        emojiGrid.setVisibility(GONE);
    }

    public void showSoftInput() {
        InputMethodManager inputMethodManger = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        contentEdit.requestFocus();
        inputMethodManger.showSoftInput(contentEdit, 0);
    }

    public void hideSoftInput() {
        InputMethodManager inputMethodManger = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManger.hideSoftInputFromWindow(contentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private int getSoftInputHeight() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        Rect rect = new Rect();
        ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return screenHeight - rect.bottom;
    }

    public void setOuterScrollView(View outerScrollView) {
        // On finger up, this restores the scroll view's weight and closes both the grid and the
        // keyboard. It returns false so the scroll view still scrolls. The listener is set before
        // the field is stored, but any touch arrives after the assignment.
        outerScrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (WriteBoxView.this.outerScrollView != null && WriteBoxView.this.outerScrollView.getParent() instanceof LinearLayout) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) WriteBoxView.this.outerScrollView.getLayoutParams();
                        layoutParams.weight = 1;
                        layoutParams.height = 0;
                    }
                    if (emojiGrid.getVisibility() == VISIBLE) {
                        emoticonButton.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));
                        hideEmojiGrid();
                    }
                    if (keyboardShown) {
                        hideSoftInput();
                    }
                }
                return false;
            }
        });
        this.outerScrollView = outerScrollView;
    }

    private void fixOuterScrollHeight() {
        if (outerScrollView != null && outerScrollView.getParent() instanceof LinearLayout) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) outerScrollView.getLayoutParams();
            // The height is fixed to the current pixel height and the weight drops to 0, so the
            // LinearLayout no longer stretches or shrinks it.
            layoutParams.height = outerScrollView.getHeight();
            layoutParams.weight = 0;
        }
    }

    private void releaseOuterScrollHeight() {
        if (outerScrollView != null && outerScrollView.getParent() instanceof LinearLayout) {
            // Restored after 200 ms, the same delay used when showing and hiding the grid, so
            // weight 1 returns once keyboard and grid have swapped.
            contentEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) outerScrollView.getLayoutParams();
                    layoutParams.weight = 1;
                    layoutParams.height = 0;
                }
            }, 200);
        }
    }

    private ViewTreeObserver getContentViewTreeObserver() {
        return ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewTreeObserver observer = getContentViewTreeObserver();
        // Removing first keeps a single registration, since initView already added the listener
        // and the view may be attached more than once.
        observer.removeGlobalOnLayoutListener(globalLayoutListener);
        observer.addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewTreeObserver observer = getContentViewTreeObserver();
        // A ViewTreeObserver that is no longer alive throws on removal, so it is only touched
        // while alive.
        if (observer.isAlive()) {
            observer.removeGlobalOnLayoutListener(globalLayoutListener);
        }
        super.onDetachedFromWindow();
    }

    public void setOnSendListener(OnSendListener sendListener) {
        this.sendListener = sendListener;
    }

    public void setOnCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setContentHint(String hint) {
        contentEdit.setHint(hint);
    }

    public void setContentText(CharSequence text) {
        contentEdit.setText(text);
    }

    public String getContentText() {
        return contentEdit.getText().toString();
    }

    public CharSequence getContentCS() {
        return contentEdit.getText();
    }

    public void setContentSelection(int index) {
        contentEdit.setSelection(index);
    }

    public void setSendText(String text) {
        sendButton.setText(text);
    }

    public EditText getContent() {
        return contentEdit;
    }

    public void enableSend() {
        // Both flags are set so the button is drawn enabled and also accepts clicks again.
        sendButton.setEnabled(true);
        sendButton.setClickable(true);
    }

    public void disableSend() {
        sendButton.setEnabled(false);
        sendButton.setClickable(false);
    }


    public interface OnSendListener {
        public void onSend(String text);
    }

    public interface OnCloseListener {
        public void onClose();
    }

}
