/*
 * Starts QtAndroidService when the device finishes booting or when the service sends its own
 * RESTART broadcast. It uses a foreground start from API 26 and a plain start below that, and
 * ignores any other action.
 */
package com.sysalin.synscanapppro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class QtServiceBroadcastReceiver extends BroadcastReceiver {
    public static final String RESTART = "com.sysalin.synscanapppro.RESTART";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || RESTART.equals(intent.getAction())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // Any exception from this call, such as a refused foreground start, is
                    // dropped, so onReceive still returns normally.
                    context.startForegroundService(new Intent(context, QtAndroidService.class));
                } catch (Exception e){
                    // ignored
                }
            } else {
                context.startService(new Intent(context, QtAndroidService.class));
            }
        }
    }
}
