/*
 * Click listener that routes by the stored "user" preferences. With no uid it opens LoginActivity.
 * A nickname that is non-empty and differs from the uid runs click(v). Any other nickname opens
 * InfoGetActivity so the user can set one. Subclasses put the real action in click.
 */
package com.vallelin.work.custom;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.vallelin.work.activity.login.InfoGetActivity;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.util.SharePreferenceUtil;

public class LoginOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Get user info from local
        SharePreferenceUtil util = SharePreferenceUtil.getInstance(v.getContext(), "user");
        String uid = util.getUid();
        if (TextUtils.isEmpty(uid)) {
            // Intent to LoginActivity
            Intent intent = new Intent(v.getContext(), LoginActivity.class);
            v.getContext().startActivity(intent);
        } else {
            // A nickname equal to the uid counts as not yet chosen.
            if (!util.getNick().equals(uid) && !TextUtils.isEmpty(util.getNick())) {
                click(v);
            } else {
                // Intent to InfoGetActivity to get nick name
                Intent intent = new Intent(v.getContext(), InfoGetActivity.class);
                v.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Click function must be rewrite
     */
    public void click(View v) {

    }

}
