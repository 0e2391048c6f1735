/*
 * Adds an emoji button and an emoji grid that switch with the soft keyboard for an EditText
 * supplied through setContent. A global layout listener measures the keyboard height from the
 * window's visible frame, sizes the grid to match and records whether the keyboard is up. Picking
 * an emoji inserts a [e]tag[/e] marker at the cursor and re-renders the text through EmojiHelper.
 * An optional outer scroll view is pinned to a fixed height while the grid replaces the keyboard,
 * and is given back its weight when the keyboard returns. The context must be an Activity, and
 * setContent must be called before the grid or button is used.
 */
package com.vallelin.work.custom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.notice.EmojiAdapter;
import com.vallelin.work.api.EmojiCodes;
import com.vallelin.work.util.EmojiHelper;

import java.util.ArrayList;

public class EmojiEditView extends LinearLayout {
    private EditText editText;
    private TextView emoticonView;
    private GridView emojiGrid;
    /**
     * Updated by the layout listener and read by the button to decide whether the keyboard has to
     * be hidden.
     */
    private Boolean softInputShown = false;
    /**
     * Must sit in a LinearLayout, since its params are cast to LinearLayout.LayoutParams.
     */
    private View outerScrollView;

    public EmojiEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EmojiEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiEditView(Context context) {
        super(context);
        init();
    }

    public void setContent(EditText editText) {
        this.editText = editText;
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.emoji_edit, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emoticonView = (TextView) view.findViewById(R.id.emoticon);
        emojiGrid = (GridView) view.findViewById(R.id.gv_emoji);
        initEmojiGrid();

        // Sizes the emoji grid to the soft keyboard height and tracks whether the keyboard is shown
        ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on every layout pass of the activity's content view, so the grid
                        // height tracks keyboard changes.
                        int heightDifference = getSoftInputHeight();
                        ViewGroup.LayoutParams emojiLayoutParams = emojiGrid.getLayoutParams();
                        // Differences of 200 px or less are treated as no keyboard; anything
                        // larger is taken as the keyboard height and copied to the grid.
                        if (heightDifference > 200) {
                            emojiLayoutParams.height = heightDifference;
                            softInputShown = true;
                        } else {
                            // When the keyboard closes while the grid is hidden, the whole view
                            // (not just the grid) is hidden.
                            if (emojiGrid.getVisibility() == GONE && softInputShown) {
                               setVisibility(View.GONE);
                            }
                            softInputShown = false;
                        }
                    }
                });
        emoticonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the grid is open, the button swaps back to the keyboard; otherwise it opens
                // the grid in the keyboard's place.
                if (emojiGrid.getVisibility() == View.VISIBLE) {
                    setEmojiIconColor(ContextCompat.getColor(getContext(),R.color.gray_999));
                    hideEmojiGrid();
                    showKeyboard();
                    enableOuterScroll();
                } else {
                    setEmojiIconColor(ContextCompat.getColor(getContext(),R.color.light));
                    showEmojiGrid();
                    // The outer view is pinned before the keyboard goes, so the content above
                    // keeps its height while the grid fills the keyboard's space.
                    if (softInputShown) {
                        disableOuterScroll();
                        hideKeyboard();
                    }
                }
            }
        });
        addView(view);
    }

    private void initEmojiGrid() {
        int length = EmojiCodes.emojiCodes.length;
        final ArrayList<String> strList = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            strList.add(EmojiCodes.emojiCodes[i]);
        }
        emojiGrid.setAdapter(new EmojiAdapter(getContext(), strList));
        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView emojiView = (ImageView) view.findViewById(R.id.iv_emoji);
                String tag = (String) emojiView.getTag();
                // With tag "x" the marker is "[e]x[/e]", eight characters long.
                String insert = "[e]" + tag + "[/e]";
                String oldMessage = editText.getText().toString();
                // getSelectionStart returns -1 when there is no cursor, so that case inserts at
                // the start.
                int index = Math.max(editText.getSelectionStart(), 0);
                StringBuilder buffer = new StringBuilder(oldMessage);
                buffer.insert(index, insert);
                editText.setText(EmojiHelper.showEmojiText(buffer.toString(), getContext(),editText));
                // setText resets the cursor, so it is put back just after the inserted marker:
                // cursor 2 plus 8 characters gives 10.
                editText.setSelection(index + insert.length());
            }
        });
    }

    public void setEmojiIconColor(int color) {
        emoticonView.setTextColor(color);
    }

    public void showEmojiGrid() {
        emojiGrid.setVisibility(View.VISIBLE);
    }

    public void hideEmojiGrid() {
        emojiGrid.setVisibility(View.GONE);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private int getSoftInputHeight() {
        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        // With a 1800 px screen and a visible frame ending at 1000 px, the raw difference is 800
        // px.
        int softInputHeight = screenHeight - rect.bottom;
        // From SDK 20 the navigation bar height is removed, so a 120 px bar turns 800 into 680.
        if (Build.VERSION.SDK_INT >= 20) {
            softInputHeight = softInputHeight - getSoftButtonsBarHeight();
        }
        return softInputHeight;
    }

    @TargetApi(17)
    private int getSoftButtonsBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        // The real display height minus the usable height is the bar height, for example 1920 −
        // 1800 = 120; with no bar it is 0.
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    public void setOuterScrollView(View outerScrollView) {
        this.outerScrollView = outerScrollView;
    }

    public void disableOuterScroll() {
        if (outerScrollView != null) {
            if (outerScrollView instanceof RecyclerView || outerScrollView instanceof ScrollView) {
                // The params object is changed in place without setLayoutParams, so the fixed
                // height takes effect on the next layout, such as the one that follows hiding the
                // keyboard.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) outerScrollView.getLayoutParams();
                param.height = outerScrollView.getHeight();
                param.weight = 0;
            }
        }
    }

    public void enableOuterScroll() {
        if (outerScrollView != null) {
            if (outerScrollView instanceof RecyclerView || outerScrollView instanceof ScrollView) {
                // Restoring weight 1 with height 0 lets the outer view share the leftover space
                // again; this is posted 200 ms after the keyboard is requested rather than applied
                // at once.
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) outerScrollView.getLayoutParams();
                        param.weight = 1;
                        param.height = 0;
                        outerScrollView.setLayoutParams(param);
                    }
                },200);
            }
        }
    }
}
