/*
 * Exercises AppKeepAlive from the outside. setEnabled starts and stops ForegroundService, which
 * shows its notification on a channel named by the caller and holds one partial wake lock while it
 * runs, while enabled() answers from the running services that ActivityManager reports. The second
 * test shows that each settings getter reads the system state and that each setter opens the
 * matching system screen, through the context the helper was built with, only when the wanted
 * state differs from the current one.
 */
package pkg.appkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppKeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the application context; the settings test builds its own from an activity.
     */
    private final AppKeepAlive keepAlive = new AppKeepAlive(app);

    @Test
    public void foregroundServiceShowsNotificationAndHoldsWakeLock() throws Exception {
        ComponentName component = new ComponentName(app, ForegroundService.class);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                app.getPackageManager().getServiceInfo(component, 0).getForegroundServiceType());

        // setEnabled(true) only asks for the service to start; Robolectric records the intent and
        // the service is then driven by hand with buildService.
        keepAlive.setEnabled("Mount link", "Connected to mount", true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(component, started.getComponent());

        ServiceController<ForegroundService> controller =
                Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(1001, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("Connected to mount", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel's name comes from setEnabled's first argument, the notification title from
        // its second.
        assertEquals("Mount link", nm.getNotificationChannel(notification.getChannelId()).getName());
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // A second start command releases the lock it holds and takes a new one, so only one lock
        // is held at a time.
        controller.startCommand(0, 2); // enabled a second time while running
        assertFalse(first.isHeld());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        controller.destroy();
        // Destroying the service releases its lock.
        assertFalse(wakeLock.isHeld());

        keepAlive.setEnabled(null, null, false);
        // Disabling stops the same component that was started.
        assertEquals(component, shadowOf(app).getNextStoppedService().getComponent());

        ActivityManager am = app.getSystemService(ActivityManager.class);
        // No running services are reported yet, so enabled() is false; it asks ActivityManager
        // rather than remembering setEnabled.
        assertFalse(keepAlive.enabled());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        // Listing the component as running is enough to make enabled() true.
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(keepAlive.enabled());
    }

    @Test
    public void settingsAnswerFromSystemAndOpenTheirScreens() {
        // The host hands in its activity: only the overlay request adds FLAG_ACTIVITY_NEW_TASK.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppKeepAlive keepAlive = new AppKeepAlive(activity);
        String packageUri = "package:" + app.getPackageName();
        // With notifications off in the system, the getter reads false and the setter opens the
        // app's notification settings with the package name as an extra.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(keepAlive.enableNotification());
        keepAlive.setEnableNotification(true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertFalse(keepAlive.ignoreBo());
        // Asking for what is already the case opens no screen.
        keepAlive.setIgnoreBo(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        keepAlive.setIgnoreBo(true);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals(packageUri, intent.getDataString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(keepAlive.ignoreBo());
        keepAlive.setIgnoreBo(false);
        // Turning the exemption off has no per-app request, so the general battery optimisation
        // list opens instead.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(keepAlive.overlayEnabled());
        keepAlive.setOverlayEnabled(true);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals(packageUri, intent.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(keepAlive.overlayEnabled());
        // Overlays are already allowed, so no screen opens.
        keepAlive.setOverlayEnabled(true);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
