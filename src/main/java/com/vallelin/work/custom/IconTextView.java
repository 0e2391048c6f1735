/*
 * A text view that draws its text in the typeface from the iconfont/iconfont.ttf asset, so the
 * glyphs show as icons. Every constructor repeats the same setup.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class IconTextView extends AppCompatTextView {
    public IconTextView(Context context) {
        super(context);

        // The typeface is loaded from assets again for each new view, and a missing asset makes
        // createFromAsset throw.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        setTypeface(typeface);
        // Without font padding the view's height follows the glyph's line height, not the extra
        // ascent and descent room.
        setIncludeFontPadding(false);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        setTypeface(typeface);
        setIncludeFontPadding(false);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        setTypeface(typeface);
        setIncludeFontPadding(false);
    }

}
