/*
 * Sends the system's USB permission answer as a broadcast and checks that only a grant is passed
 * to the native host, tagged with the id the receiver was built with. It also checks that after
 * deinitialize, called twice, later answers reach nothing.
 */
package com.sysalin.androidserialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.sysalin.host.NativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeHost.UsbPermission.class)
public class AndroidUsbPermissionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void answer(boolean granted) {
        Intent intent = new Intent(AndroidUsbPermissionReceiver.ACTION_USB_PERMISSION);
        intent.setPackage(app.getPackageName());
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so it must be idled before the native
        // record is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionReachesNativeHostUntilDeinitialized() {
        NativeHost.take();
        AndroidUsbPermissionReceiver receiver = new AndroidUsbPermissionReceiver(0x5EED, app);
        answer(false);
        assertTrue(NativeHost.take().isEmpty());
        answer(true);
        // String concatenation prints the id in decimal, as the native call record does.
        assertEquals(Collections.singletonList("onPermitted[" + 0x5EED + "]"), NativeHost.take());

        receiver.deinitialize();
        // A second deinitialize must not throw.
        receiver.deinitialize();
        answer(true);
        assertTrue(NativeHost.take().isEmpty());
    }
}
