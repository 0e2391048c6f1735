/*
 * Changes the signed-in user's password. Input is checked locally in a fixed order: old, new and
 * repeat fields non-empty, then the new password's format, then the repeat matching the new
 * password. Each failure shows its own message and stops. The form is then posted with the uid,
 * and the reply on handler what 0 either maps the server's reason to the same messages or, on
 * success, closes the screen. The forgot-password link replaces this screen with
 * PassResetActivity.
 */
package com.vallelin.work.activity.setting;

import android.content.Intent;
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
import com.vallelin.work.activity.login.PassResetActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassModActivity extends BaseActivity {

    private TextView modifyView;

    /**
     * Holds the activity weakly; only what 0 is dispatched.
     */
    private PassModHandler handler = new PassModHandler(this);

    private static class PassModHandler extends Handler {

        private final WeakReference<PassModActivity> activityRef;

        public PassModHandler(PassModActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activityRef.get() == null) return;
            if (msg.what == 0) {
                this.activityRef.get().handlePassModResult((String) msg.obj);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_mod);

        this.modifyView = this.findViewById(R.id.modify);
        this.modifyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });

        TextView forgetPass = this.findViewById(R.id.forget_pass);
        forgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PassModActivity.this, PassResetActivity.class);
                startActivity(intent);
                // finish() removes this screen, so going back from the reset screen does not
                // return here.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The three fields are looked up on every call instead of being kept as fields.
     */
    private void submitPassword() {
        EditText oldPassView = this.findViewById(R.id.oldpass);
        EditText newPassView = this.findViewById(R.id.newpass);
        EditText renewPassView = this.findViewById(R.id.renewpass);
        String oldPass = oldPassView.getText().toString();
        String newPass = newPassView.getText().toString();
        String renewPass = renewPassView.getText().toString();

        String oldPassEmpty = this.getString(R.string.oldpass_empty);
        String newPassEmpty = this.getString(R.string.newpass_empty);
        String renewPassEmpty = this.getString(R.string.newpass_again);
        String passFormat = this.getString(R.string.pass_format);
        String passNotEqual = this.getString(R.string.pass_not_equal);

        if (TextUtils.isEmpty(oldPass)) {
            Toast.makeText(this, oldPassEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(newPass)) {
            Toast.makeText(this, newPassEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(renewPass)) {
            Toast.makeText(this, renewPassEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The new password must pass CommonUtils.isValidUsername; if it fails, the pass_format
        // message is shown.
        if (!CommonUtils.isValidUsername(newPass)) {
            Toast.makeText(this, passFormat, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the typed repeat is compared with the new password; the old password is checked
        // locally only for being non-empty.
        if (!renewPass.equals(newPass)) {
            Toast.makeText(this, passNotEqual, Toast.LENGTH_SHORT).show();
            return;
        }

        // The modify button stays disabled until handlePassModResult runs, so a second post cannot
        // start while one is in flight.
        this.modifyView.setEnabled(false);
        this.modifyView.setClickable(false);

        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("oldpass", oldPassView.getText().toString());
        params.put("newpass", newPassView.getText().toString());
        params.put("renewpass", renewPassView.getText().toString());

        String url = ApiUrls.buildApiUrl("/login/pass_mod.php", "");
        RequestManager.getInstance().postForm(url, 0, handler, params);
    }

    /**
     * The button is re-enabled first, so a reply that fails to parse still unlocks it. ret 0 maps
     * each known reason to the message used by the local checks, plus oldpass_error for a wrong
     * old password; unknown reasons show nothing. Any other ret counts as success.
     */
    private void handlePassModResult(String result) {
        String oldPassEmpty = this.getString(R.string.oldpass_empty);
        String oldPassError = this.getString(R.string.oldpass_error);
        String newPassEmpty = this.getString(R.string.newpass_empty);
        String passFormat = this.getString(R.string.pass_format);
        String passNotEqual = this.getString(R.string.pass_not_equal);
        String modifySuccess = this.getString(R.string.pass_mod_success);

        this.modifyView.setEnabled(true);
        this.modifyView.setClickable(true);

        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.getInt("ret");
            if (ret == 0) {
                String reason = jsonObject.getString("reason");
                switch (reason) {
                    case "oldpass empty":
                        Toast.makeText(this, oldPassEmpty, Toast.LENGTH_SHORT).show();
                        break;
                    case "oldpass error":
                        Toast.makeText(this, oldPassError, Toast.LENGTH_SHORT).show();
                        break;
                    case "newpass empty":
                        Toast.makeText(this, newPassEmpty, Toast.LENGTH_SHORT).show();
                        break;
                    case "newpass error":
                        Toast.makeText(this, passFormat, Toast.LENGTH_SHORT).show();
                        break;
                    case "renewpass error":
                        Toast.makeText(this, passNotEqual, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                //修改成功
                Toast.makeText(this, modifySuccess, Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
