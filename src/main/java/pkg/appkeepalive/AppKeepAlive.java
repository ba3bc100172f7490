/*
 * Wraps a Context to read and change four settings that keep the app running: the
 * ForegroundService, notification permission, the battery-optimization exemption and the overlay
 * permission. Each getter asks a system service for the current state. setEnabled starts or stops
 * ForegroundService directly. The other setters only launch a system settings screen, so the new
 * state is known only after the user acts there. Call the getter again to see it.
 */
package pkg.appkeepalive;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class AppKeepAlive {
    private final Context ctx;

    public AppKeepAlive(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Compares the class name of each running service with ForegroundService. A null
     * ActivityManager gives false.
     */
    public boolean enabled() {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ForegroundService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The channel name and title travel as intent extras, and ForegroundService.onStartCommand
     * reads them. Stopping the service runs its onDestroy, which releases the wake lock.
     */
    public void setEnabled(String notifChan, String notifTitle, boolean enable) {
        Intent serviceIntent = new Intent(ctx, ForegroundService.class);
        if (enable) {
            serviceIntent.putExtra(ForegroundService.KEY_NOTIF_CHANNEL, notifChan);
            serviceIntent.putExtra(ForegroundService.KEY_NOTIF_TITLE, notifTitle);
            ctx.startForegroundService(serviceIntent);
        } else {
            ctx.stopService(serviceIntent);
        }
    }

    public boolean enableNotification() {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm.areNotificationsEnabled();
    }

    public void setEnableNotification(boolean enable) {
        Intent intent = new Intent();
        // The screen opens on every call, whatever enable holds.
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        ctx.startActivity(intent);
    }

    public boolean ignoreBo() {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    public void setIgnoreBo(boolean setTo) {
        // Launches nothing when the exemption already matches the requested value.
        if (setTo == this.ignoreBo()) { return; }
        if (setTo) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            ctx.startActivity(intent);
        }
        else {
            // Turning the exemption off opens the general battery-optimization list, where the
            // user picks the app.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            ctx.startActivity(intent);
        }
    }

    public boolean overlayEnabled() {
        return Settings.canDrawOverlays(ctx);
    }

    public void setOverlayEnabled(boolean enable) {
        if (enable == this.overlayEnabled() ) { return; }
        Intent i = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + ctx.getPackageName())
        );
        // NEW_TASK lets this activity start from a Context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }
}
