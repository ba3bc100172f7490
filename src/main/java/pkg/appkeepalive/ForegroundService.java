/*
 * A started foreground service that keeps the device's CPU awake while it runs. Each
 * onStartCommand creates or updates one notification channel, shows a notification built from the
 * intent's channel-name and title extras, and promotes the service to the foreground. It then
 * swaps in a fresh partial wake lock with a 24-hour timeout. onDestroy releases the lock.
 * AppKeepAlive.setEnabled starts and stops the service.
 */
package pkg.appkeepalive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class ForegroundService extends Service {
    private static final String TAG = "appkeepalive.ForegroundService";
    public static final String KEY_NOTIF_CHANNEL = "KEY_NOTIF_CHANNEL";
    public static final String KEY_NOTIF_TITLE = "KEY_NOTIF_TITLE";
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // The channel id is fixed, so repeated starts reuse one channel, and the extra only
        // supplies its visible name.
        String channelId = "channel_appkeepalive_fgs";
        String channelName = intent.getStringExtra(KEY_NOTIF_CHANNEL);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
        Notification notification = new Notification.Builder(this, channelId)
                .setContentTitle(intent.getStringExtra(KEY_NOTIF_TITLE))
                .setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        startForeground(1001, notification); // the param "1001" identifies this foreground service's notification.

        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null){
            // A second start replaces the lock, so the one from the first start is released here.
            if (wakeLock != null && wakeLock.isHeld()){
                wakeLock.release();
            }
            this.wakeLock = powerManager.
                    newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            // Just partial wakelock. The tag is used for debugging purpose.
                            "MyApp::ConnectedExternalDevice" // Follow this convention: AppName::WakelockName
                    );
            // 24*3600*1000 = 86,400,000 ms; after this the lock is released by the system even if
            // the service is still running.
            this.wakeLock.acquire(24*3600*1000L /*24 hours*/ );
            Log.i(TAG, "WakeLock acquired");
        }
        // If the system kills the service, it is not recreated until the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (wakeLock != null && wakeLock.isHeld()){
            wakeLock.release();
            Log.i(TAG, "WakeLock released");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
