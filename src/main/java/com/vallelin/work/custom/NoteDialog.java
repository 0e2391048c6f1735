/*
 * Shows a title-less dialog with the note edit layout. Its only hook is a click listener on the
 * layout_note_edit container, which callers attach through setOnPositiveListener.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.vallelin.work.R;

public class NoteDialog extends Dialog {

    private LinearLayout mPositive;

    public NoteDialog(Context context) {
        super(context);

        setNoteDialog();
    }

    /**
     * Set custom dialog view
     */
    private void setNoteDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_note_edit, null);
        mPositive = (LinearLayout) mView.findViewById(R.id.layout_note_edit);

        // Must come before setContentView, because Android rejects feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(mView);
    }

    /**
     * Set the listener of positive button
     */
    public void setOnPositiveListener(View.OnClickListener listener) {
        // The listener is attached as given, so the dialog does not dismiss itself on this click;
        // the caller's listener decides what happens.
        mPositive.setOnClickListener(listener);
    }

}
