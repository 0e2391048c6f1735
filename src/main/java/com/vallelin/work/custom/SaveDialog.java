/*
 * Title-less dialog inflated from dialog_save, whose single save row passes its clicks to a
 * listener supplied by the caller. Nothing here dismisses the dialog, so that listener has to call
 * dismiss itself if needed.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.vallelin.work.R;

public class SaveDialog extends Dialog {

    private LinearLayout saveButton;

    public SaveDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View saveView = inflater.inflate(R.layout.dialog_save, null);

        saveButton = (LinearLayout) saveView.findViewById(R.id.save);

        // Requested before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.setContentView(saveView);
    }

    public void setOnSaveClickListener(View.OnClickListener clickListener) {
        saveButton.setOnClickListener(clickListener);
    }

}
