/*
 * Lets the signed-in user set a password: two fields are checked on the device, then the password
 * is posted with the user's uid, and a success reply stores a hash of it in the user preferences
 * and closes the screen. submitPassword sends the request and keeps the hash in passHash. The
 * reply comes back through PassSetHandler on message code 0 to handlePassSetResult, which reads
 * passHash, so submit must always run first.
 */
package com.vallelin.work.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassSetActivity extends BaseActivity {

    /**
     * Created with the activity and passed to the request so the server reply is delivered back on
     * this activity's thread.
     */
    private PassSetHandler handler = new PassSetHandler(this);
    private TextView setButton;
    /**
     * Set at submit time and written to userPrefs only after the server reports success, so only
     * the hash is stored, never the typed password.
     */
    private String passHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pass_set);

        setButton = (TextView) findViewById(R.id.set);
        setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void submitPassword() {
        final EditText pass = (EditText) findViewById(R.id.pass);
        final EditText repass = (EditText) findViewById(R.id.repass);
        final String passEmpty = getString(R.string.pass_empty);
        final String passAgain = getString(R.string.pass_again);
        final String passFormat = getString(R.string.pass_format);
        final String passNotEqual = getString(R.string.pass_not_equal);
        // The checks run in a fixed order and stop at the first failure, so only one toast shows:
        // empty password, empty repeat, bad format, then mismatch. For example, the same short
        // value typed twice fails on format before equality is ever compared.
        if (TextUtils.isEmpty(pass.getText().toString())) {
            Toast.makeText(this, passEmpty, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(repass.getText().toString())) {
            Toast.makeText(this, passAgain, Toast.LENGTH_SHORT).show();
        } else if (!CommonUtils.isValidPassword(pass.getText().toString())) {
            Toast.makeText(this, passFormat, Toast.LENGTH_SHORT).show();
        } else if (!pass.getText().toString().equals(repass.getText().toString())) {
            Toast.makeText(this, passNotEqual, Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> params = new HashMap<>();
            String uid = userPrefs.getUid();
            params.put("uid", uid);
            params.put("pass", pass.getText().toString());
            // Hashing here rather than in the reply ties the stored value to what was sent, even
            // if the fields are edited while the request is pending.
            passHash = CommonUtils.hashPassword(pass.getText().toString());
            // Disable the button until the server has answered
            setButton.setEnabled(false);
            setButton.setClickable(false);
            // Request code 0 must match case 0 in PassSetHandler, which routes the reply to
            // handlePassSetResult.
            RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/login/pass_set.php", ""), 0, handler, params);
        }
    }

    private void handlePassSetResult(String json) {
        // The button is turned back on before parsing, so it returns even when the reply is
        // malformed or reports failure.
        setButton.setEnabled(true);
        setButton.setClickable(true);
        try {
            final String passSetSuccess = getString(R.string.pass_set_success);
            JSONObject jsonObj = new JSONObject(json);
            int ret = jsonObj.getInt("ret");
            // Any ret other than 1 leaves the screen open with no message, so the user can try
            // again; a missing or non-numeric ret throws and is only logged.
            if (ret == 1) {
                userPrefs.setPass(passHash);
                Toast.makeText(this, passSetSuccess, Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Holds the activity weakly so a pending response does not leak it
    private static class PassSetHandler extends Handler {

        private final WeakReference<PassSetActivity> activityRef;

        public PassSetHandler(PassSetActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns when the activity has already been collected, so a late reply does nothing.
            if (activityRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    activityRef.get().handlePassSetResult((String) msg.obj);
                    break;
                }
            }
        }
    }
}
