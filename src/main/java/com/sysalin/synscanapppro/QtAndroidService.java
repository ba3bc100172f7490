package com.sysalin.synscanapppro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Start-only service: onBind returns null, so clients cannot bind to it.
 */
public class QtAndroidService extends Service {
    private static final String TAG = "SynScan Service";

    private void restartService() {
       Intent intent = new Intent();
       intent.setAction(QtServiceBroadcastReceiver.RESTART);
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
        // Asks the receiver to start the service again whenever it is destroyed.
        restartService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "in onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service after it kills the process.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "in onBind");
        return null;
    }
}
