/*
 * Application entry that stores a static application context for getAppContext, which
 * IndexActivity uses for the map SDK and for inflating tab views. It starts the background
 * service, restores the daily overtime reminder for a logged-in user, registers the crash handler
 * and initializes the image loader.
 */
package com.vallelin.work.activity;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallelin.work.service.MyService;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CrashHandler;
import com.vallelin.work.util.OvertimeReminder;
import com.vallelin.work.util.UserPrefs;

@SuppressLint("StaticFieldLeak")
public class MyApplication extends Application {

    //全局上下文
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        //获得全局上下文
        context = getApplicationContext();
        Intent startIntent = new Intent();
        MyService.start(this, startIntent);
        UserPrefs userPrefs = UserPrefs.getInstance(this, "user");
        String uid = userPrefs.getUid();
        if (!TextUtils.isEmpty(uid)) {
            UserPrefs sharedPrefs = UserPrefs.getInstance(this, "overtime");
            int hour = sharedPrefs.getRemindHour();
            int minute = sharedPrefs.getRemindMinute();
            if (sharedPrefs.isDayRemind()) {
                OvertimeReminder.schedule(hour, minute);
            }
        }
        CrashHandler.getInstance().register();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    @Override
    public void onTerminate() {
        // Resets the static photo-selection state held by BitmapUtils.
        BitmapUtils.albumItems.clear();
        BitmapUtils.selectedCount = 0;
        BitmapUtils.maxCount = 0;
        super.onTerminate();
    }

    public static Context getAppContext() {
        return context;
    }
}
