/*
 * Checks that the app's package data match BuildConfig, that boot-completed and the RESTART action
 * start QtAndroidService while an unrelated broadcast starts nothing, and that the manifest
 * declares it a connected-device foreground service. The service built by Robolectric must post a
 * foreground notification when started, and destroying it must start it again.
 */
package com.sysalin.synscanapppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class QtAndroidServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast, runs the main looper so manifest receivers handle it, then returns the
     * next service start Robolectric recorded, or null when the broadcast started none.
     */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootAndRestartStartTheServiceAndDestroyRestartsIt() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(BuildConfig.APPLICATION_ID, info.packageName);
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
        assertEquals(BuildConfig.VERSION_CODE, info.getLongVersionCode());
        String service = QtAndroidService.class.getName();
        assertEquals(service, broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)).getComponent().getClassName());
        assertEquals(service, broadcast(new Intent(QtServiceBroadcastReceiver.RESTART)).getComponent().getClassName());
        // The screen-on broadcast starts nothing, so getNextStartedService has nothing queued and
        // gives null.
        assertNull(broadcast(new Intent(Intent.ACTION_SCREEN_ON)));

        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, QtAndroidService.class), 0).getForegroundServiceType());
        ServiceController<QtAndroidService> controller = Robolectric.buildService(QtAndroidService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        controller.destroy();
        // The restart is recorded only once the main looper has run, so it is idled before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
