package com.sysalin.synscanapppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QtAndroidServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
        assertNull(broadcast(new Intent(Intent.ACTION_SCREEN_ON)));

        Robolectric.buildService(QtAndroidService.class).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
