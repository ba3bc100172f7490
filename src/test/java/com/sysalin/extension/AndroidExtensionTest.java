/*
 * Checks the static helpers for location, Bluetooth permission and vibration against the
 * activity's Robolectric shadows. Each helper is first called where it should do nothing, then
 * where it should act, and the test inspects the started activity, the permission request or the
 * vibration effect it produced. A fresh activity is built before each test, so its started-intent
 * and permission queues start empty.
 */
package com.sysalin.extension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.LocationManager;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidExtensionTest {
    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN;
    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void gpsTurnOnOpensLocationSettingsOnlyWhenGpsIsOff() {
        // Robolectric reports the GPS provider as enabled by default, so the first call must open
        // nothing.
        assertTrue(AndroidExtension.IS_GPS_OPEN(activity));
        AndroidExtension.GPS_TURN_ON(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(AndroidExtension.IS_GPS_OPEN(activity));
        AndroidExtension.GPS_TURN_ON(activity);
        // With GPS off, the helper opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothPermissionIsEitherGrantAndIsRequestedWhenMissing() {
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        assertTrue(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
        AndroidExtension.BLUETOOTH_OPEN_PERMISSION(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).denyPermissions(CONNECT);
        shadowOf(activity.getApplication()).grantPermissions(SCAN);
        // Either permission on its own is enough, since CONNECT was denied here and SCAN alone
        // still passes.
        assertTrue(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));

        shadowOf(activity.getApplication()).denyPermissions(SCAN);
        assertFalse(AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
        AndroidExtension.BLUETOOTH_OPEN_PERMISSION(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidExtension.PERMISSION_REQUEST_BLUETOOTH, request.requestCode);
        // When both are missing, both are requested in one call, SCAN first, under the helper's
        // own request code.
        assertArrayEquals(new String[] {SCAN, CONNECT}, request.requestedPermissions);
    }

    @Test
    public void triggerVibrateVibratesForTimeAndAmplitude() {
        AndroidExtension.TRIGGER_VIBRATE(activity, 200, 128);
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        // The shadow keeps the last effect's segments in a private static field, so it is read by
        // reflection. A one-shot vibration yields a single step.
        List<Object> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        StepSegment step = (StepSegment) segments.get(0);
        assertEquals(200, step.getDuration());
        // The amplitude argument runs from 0 to 255 and is stored as a fraction, so 128 becomes
        // 128/255, about 0.502.
        assertEquals(128 / 255f, step.getAmplitude(), 1e-6);
    }
}
