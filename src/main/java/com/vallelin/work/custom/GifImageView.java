/*
 * An ImageView subclass that only adds the two-argument constructor used when inflating from
 * layout XML.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
