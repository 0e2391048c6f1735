/*
 * Edits the note shown for one friend and posts it to the server. onCreate fills the field with
 * the nickname passed in the intent. The save button checks the text locally, then submitNote
 * sends the note, the user's own uid and the friend's uid as a form post. The reply arrives on
 * NoteHandler, and handleNoteResult parses it; on success it broadcasts NOTE_UPDATE and closes the
 * screen.
 */
package com.vallelin.work.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NoteActivity extends BaseActivity {
    private NoteHandler handler = new NoteHandler(this);

    private static class NoteHandler extends Handler {
        /**
         * Holds the activity weakly so a reply arriving after the screen is gone does not keep it
         * alive; such replies are dropped.
         */
        private final WeakReference<NoteActivity> activityRef;
        public NoteHandler(NoteActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // The reply body arrives as the raw string in obj; other message codes are
                // ignored.
                case 1:
                    activityRef.get().handleNoteResult((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        final EditText noteName = (EditText) findViewById(R.id.et_note_name);
        String nickName = getIntent().getStringExtra("nick");
        noteName.setText(nickName);
        // Places the cursor after the prefilled nickname.
        noteName.setSelection(nickName.length());

        View.OnClickListener myOnClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.close:
                        // Only clears the field; nothing is sent.
                        noteName.setText("");
                        break;
                    case R.id.saveButton:
                        // Empty text and text longer than 20 characters are rejected with a toast
                        // before any request is made; exactly 20 characters is accepted.
                        if (noteName.getText().toString().equals("")) {
                            Toast.makeText(NoteActivity.this, getString(R.string.note_empty), Toast.LENGTH_SHORT).show();
                        } else if (noteName.getText().length() > 20) {
                            Toast.makeText(NoteActivity.this, getString(R.string.note_too_long), Toast.LENGTH_SHORT).show();
                        } else {
                            submitNote(noteName.getText().toString());
                        }
                        break;
                }
            }
        };

        ((TextView)findViewById(R.id.close)).setOnClickListener(myOnClickListener);
        ((TextView)findViewById(R.id.saveButton)).setOnClickListener(myOnClickListener);
    }

    private void submitNote(String noteName) {
        String uid = userPrefs.getUid();
        String fuid = getIntent().getStringExtra("fuid");
        Map<String, String> params = new HashMap<>();
        params.put("note", noteName);
        params.put("uid", uid);
        params.put("fuid", fuid);
        // The reply comes back through handler as message 1.
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/friend/note_update.php", ""), 1, handler, params);
    }

    private void handleNoteResult(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int ret = json.getInt("ret");
            // ret 1 means the note was saved. NOTE_UPDATE is broadcast so FriendActivity calls
            // reload, then this screen closes. The note is read again from the field.
            if (ret == 1) {
                Intent broadCastIntent = new Intent();
                broadCastIntent.setAction("NOTE_UPDATE");
                EditText noteName = (EditText) findViewById(R.id.et_note_name);
                broadCastIntent.putExtra("note", noteName.getText().toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
                finish();
            } else if (ret == 0 && json.getString("reason").equals("note empty")) {
                Toast.makeText(this, getString(R.string.note_empty), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }
}
