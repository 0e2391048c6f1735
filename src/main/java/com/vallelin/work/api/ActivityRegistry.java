package com.vallelin.work.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The screens a user who is not logged in may open. The base classes send an explicit intent for
 * any other screen to LoginActivity while no uid is stored. Names are kept as strings, so this
 * class needs none of the screens to build.
 */
public class ActivityRegistry {

    private static final Set<String> PUBLIC_ACTIVITIES = new HashSet<String>(Arrays.asList(
            // shown before login: the launch screen and the home screen with its tabs
            "com.vallelin.work.activity.MainActivity",
            "com.vallelin.work.activity.IndexActivity",
            // login, registration and password reset; a QQ or WeChat login verifies the mobile
            "com.vallelin.work.activity.login.LoginActivity",
            "com.vallelin.work.activity.login.RegActivity",
            "com.vallelin.work.activity.login.PassResetActivity",
            "com.vallelin.work.activity.login.MobileVerifyActivity",
            // terms and privacy, linked from the launch, login and registration screens
            "com.vallelin.work.activity.setting.TermsActivity",
            "com.vallelin.work.activity.setting.PrivacyActivity"));

    /**
     * @param className the full class name of the target activity
     */
    public static boolean containsActivity(String className) {
        return PUBLIC_ACTIVITIES.contains(className);
    }
}
