/*
 * Shows a title-less menu with report, delete and share rows taken from an inflated layout.
 * initView keeps the three rows so callers can attach click handlers and change visibility later.
 * The dialog adds no handlers of its own, so a row click does not close it unless the caller's
 * handler dismisses it. Hiding uses GONE, so a hidden row takes no space. Share has no matching
 * show method.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.vallelin.work.R;

public class PostEchoDialog extends Dialog {

    private LinearLayout reportView;
    private LinearLayout deleteView;
    private LinearLayout shareView;

    public PostEchoDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        @SuppressLint("InflateParams") View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_post_echo, null);
        reportView = (LinearLayout) layout.findViewById(R.id.report);
        deleteView = (LinearLayout) layout.findViewById(R.id.delete);
        shareView = (LinearLayout) layout.findViewById(R.id.share);
        // The title feature must be requested before setContentView adds the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layout);
    }

    /**
     * Each setter replaces any earlier handler on its row.
     */
    public void setReportListener(View.OnClickListener listener) {
        reportView.setOnClickListener(listener);
    }

    public void setDeleteListener(View.OnClickListener listener) {
        deleteView.setOnClickListener(listener);
    }

    public void setShareListener(View.OnClickListener listener) {
        shareView.setOnClickListener(listener);
    }

    public void showDeleteButton() {
        deleteView.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the row from the layout, unlike INVISIBLE.
     */
    public void hideDeleteButton() {
        deleteView.setVisibility(View.GONE);
    }

    public void showReportButton() {
        reportView.setVisibility(View.VISIBLE);
    }

    public void hideReportButton() {
        reportView.setVisibility(View.GONE);
    }

    public void hideShareButton() {
        shareView.setVisibility(View.GONE);
    }
}
