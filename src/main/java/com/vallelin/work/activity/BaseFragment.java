/*
 * Base for the app's fragments: onCreate loads the "user" preferences through the application
 * context, and startActivity redirects to login when no uid is stored, before handing the intent
 * to the framework.
 */
package com.vallelin.work.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.api.ActivityRegistry;
import com.vallelin.work.util.UserPrefs;

public abstract class BaseFragment extends Fragment {
    protected UserPrefs userPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userPrefs = UserPrefs.getInstance(MyApplication.getAppContext(), "user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * super is not called, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不保存实例状态
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * An empty uid plus a target class missing from ActivityRegistry swaps in a fresh
     * LoginActivity intent built from getActivity(); implicit intents pass unchanged.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent.getComponent() != null) {
            String uid = userPrefs.getUid();

            String activityClassName = intent.getComponent().getClassName();

            if (TextUtils.isEmpty(uid)
                    && !ActivityRegistry.containsActivity(activityClassName)) {
                intent = new Intent(getActivity(), LoginActivity.class);
            }
        }

        super.startActivity(intent);
    }

}
