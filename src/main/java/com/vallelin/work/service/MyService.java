package com.vallelin.work.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.vallelin.work.util.ImClient;

/**
 * The app's background service, started at launch and again on every resume while it is not
 * running. It keeps the IM long-polling client, ImClient, for the whole process: the client logs
 * in whenever a user is logged in and passes notices and messages on as local broadcasts.
 */
public class MyService extends Service {

    private ImClient imClient;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null || imClient == null) {
                return;
            }
            switch (intent.getAction()) {
                case "LOGIN":
                    // A new login starts polling now rather than at the client's next check.
                    if (imClient.isDisconnected() && imClient.hasUserAccount()) {
                        imClient.login();
                    }
                    break;
                case "LOGOUT":
                    imClient.logout();
                    break;
            }
        }
    };

    /**
     * Starts the service with the given intent, aimed at this class.
     */
    public static void start(Context context, Intent intent) {
        intent.setClass(context, MyService.class);
        context.startService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs once per service instance, on the main thread, so the client's handlers use the main
     * looper. Later starts only reach onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        imClient = new ImClient(getApplicationContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN");
        filter.addAction("LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after being killed, so polling resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (imClient != null) {
            // Stops the retry timer; a poll still in flight drops its answer.
            imClient.stop();
            imClient = null;
        }
        super.onDestroy();
    }
}
