/*
 * Applies one fixed style to every instance: a main2 color, 14sp, single line and synthetic bold.
 * All three constructors call initStyle after super, so this style overrides the color, size and
 * line settings given in XML attributes.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.vallelin.work.R;

public class NickTextView extends android.support.v7.widget.AppCompatTextView {

    public NickTextView(Context context) {
        super(context);
        initStyle();
    }

    public NickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle();
    }

    public NickTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyle();
    }

    private void initStyle() {
        this.setTextColor(ContextCompat.getColor(getContext(), R.color.main2));
        // Given in sp, so the size scales with the user's font-size setting.
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.setSingleLine(true);
        // Fake bold thickens the glyphs through the paint without needing a bold typeface.
        this.getPaint().setFakeBoldText(true);
    }
}
