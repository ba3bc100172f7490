/*
 * Runs a started, unbound service that keeps itself alive. On API 26 and above it promotes itself
 * to the foreground with a minimal notification. When it is destroyed it sends the RESTART
 * broadcast to QtServiceBroadcastReceiver, which starts it again, so the two classes form a
 * restart loop.
 */
package com.sysalin.synscanapppro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class QtAndroidService extends Service {
    private static final String TAG = "SynScan Service";

    private void restartService() {
       Intent intent = new Intent();
       intent.setAction(QtServiceBroadcastReceiver.RESTART);
       // setClass makes the broadcast explicit, so it reaches this app's receiver directly.
       intent.setClass(this, QtServiceBroadcastReceiver.class);
       sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "in onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "in onDestroy");
        super.onDestroy();
        // Sent after super.onDestroy, so the receiver starts a fresh instance.
        restartService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "in onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // QtServiceBroadcastReceiver starts it with startForegroundService from API 26, so it must
        // call startForeground promptly, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a duplicate, so doing this on
            // every start is harmless.
            String channelId = "channel_qt_service";
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelId, "Service", NotificationManager.IMPORTANCE_LOW));
            // startForeground rejects notification id 0, so a nonzero id such as 1002 is required.
            startForeground(1002, new Notification.Builder(this, channelId)
                    .setSmallIcon(android.R.drawable.sym_def_app_icon).build());
        }
        // START_STICKY asks the system to recreate the service after killing it, possibly with a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "in onBind");
        // Returning null refuses binding, so the service is only ever started.
        return null;
    }
}
