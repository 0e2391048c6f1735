package com.vallelin.work.util;

import android.content.Context;
import android.os.Build;

import com.vallelin.work.activity.MyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception's stack trace to a file, then hands the exception on to the
 * handler that was in place before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();

        return instance;
    }

    /**
     * Becomes the default handler of every thread. A second call changes nothing.
     */
    public void register() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveLog(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * One file per crash, crash/crash_yyyyMMdd_HHmmss.log in the app's external files folder, or
     * its internal one without external storage.
     */
    private void saveLog(Thread thread, Throwable ex) {
        try {
            Context context = MyApplication.getAppContext();
            if (context == null) {
                return;
            }
            File root = context.getExternalFilesDir(null);
            if (root == null) {
                root = context.getFilesDir();
            }
            File dir = new File(root, "crash");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".log")));
            writer.println("time: " + time);
            writer.println("thread: " + thread.getName());
            writer.println("device: " + Build.BRAND + " " + Build.MODEL + ", sdk " + Build.VERSION.SDK_INT);
            writer.println("version: " + CommonUtils.getAppVersion(context));
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
