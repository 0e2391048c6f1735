/*
 * Image span that keeps a file path and opens PhotoActivity with that single path in the imgList
 * extra when openPhoto is called. With a null or empty path, openPhoto does nothing.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import com.vallelin.work.activity.general.PhotoActivity;

import java.util.ArrayList;

//图片span
public class PhotoSpan extends ImageSpan {
    private String path;

    public PhotoSpan(Context context, Bitmap b) {
        super(context, b);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void openPhoto(View view) {
        if (!TextUtils.isEmpty(path)) {
            ArrayList<String> list = new ArrayList<>();
            list.add(path);
            Intent intent = new Intent(view.getContext(), PhotoActivity.class);
            intent.putStringArrayListExtra("imgList", list);
            // NEW_TASK lets the activity start from a view whose context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        }
    }
}
