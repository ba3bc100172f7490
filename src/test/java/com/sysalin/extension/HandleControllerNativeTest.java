/*
 * Feeds gamepad key and motion events, and device attach and detach, into the controller and
 * checks the native calls it makes. Every call carries the delegate set in setUp (99) and the
 * device id (5). take() both returns the calls and clears them, so each assertion sees only what
 * the previous dispatch produced. Buttons map to native key numbers, the hat maps to D-pad events,
 * and stick axes map to joystick events sent only when their value changes.
 */
package com.sysalin.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sysalin.host.AndroidHost;
import com.sysalin.host.NativeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeHost.Controller.class)
public class HandleControllerNativeTest {
    private static final int PAD = 5;
    private Activity activity;
    private HandleControllerNative controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new HandleControllerNative(activity);
        // The delegate value is the first argument of every native call, which is why the expected
        // strings begin with 99.
        HandleControllerNative.setDelegateObject(99);
        NativeHost.take();
    }

    private static KeyEvent key(int action, int code, int repeat) {
        return AndroidHost.gamepadKey(PAD, action, code, repeat);
    }

    private static MotionEvent motion(float hatX, float hatY, float x, float y, float z, float rz) {
        return AndroidHost.gamepadMotion(PAD, hatX, hatY, x, y, z, rz);
    }

    private static List<String> pad(int key, int value) {
        return Collections.singletonList("onHandleGamePadEvent[99, " + PAD + ", " + key + ", " + value + "]");
    }

    @Test
    public void buttonsReachNativeHostOncePerPress() {
        assertTrue(controller.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0)));
        // A repeat count above 0 is a held key; its return value is not checked, but the next
        // assertion shows it sends nothing more.
        controller.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1));
        assertEquals(pad(6, 1), NativeHost.take());
        assertTrue(controller.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0)));
        // Release sends value 0 with the same key number, and the next press with repeat 0 sends 1
        // again.
        assertEquals(pad(6, 0), NativeHost.take());
        controller.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0));
        assertEquals(pad(6, 1), NativeHost.take());

        // numbered buttons fold onto the named ones: 5 is L1, 10 is START
        controller.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_5, 0));
        assertEquals(pad(8, 1), NativeHost.take());
        controller.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_10, 0));
        assertEquals(pad(14, 0), NativeHost.take());

        // Keys that are not gamepad buttons are not consumed and send nothing.
        assertFalse(controller.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        assertTrue(NativeHost.take().isEmpty());
    }

    @Test
    public void hatAndChangedStickAxesReachNativeHost() {
        assertTrue(controller.dispatchGenericMotionEvent(motion(-1, 0, 0, 0, 0, 0)));
        // Hat X at -1 gives D-pad event 0, 1; centring it gives 0, 0.
        assertEquals(Collections.singletonList("onHandleDPadEvent[99, " + PAD + ", 0, 1]"), NativeHost.take());
        assertTrue(controller.dispatchGenericMotionEvent(motion(0, 0, 0, 0, 0, 0)));
        assertEquals(Collections.singletonList("onHandleDPadEvent[99, " + PAD + ", 0, 0]"), NativeHost.take());

        controller.dispatchGenericMotionEvent(motion(0, 0, 0.5f, 0, 0, 0));
        // Only X moved from 0, so only axis 18 is sent.
        assertEquals(Collections.singletonList("onHandleJoystickEvent[99, " + PAD + ", 18, 0.5]"), NativeHost.take());
        controller.dispatchGenericMotionEvent(motion(0, 0, 0.5f, -0.25f, 0, 1));
        // X stays at 0.5 and is not resent, while Y (19) and RZ (21) changed. Z remains 0 and is
        // not sent.
        assertEquals(Arrays.asList("onHandleJoystickEvent[99, " + PAD + ", 19, -0.25]",
                "onHandleJoystickEvent[99, " + PAD + ", 21, 1.0]"), NativeHost.take());
        controller.dispatchGenericMotionEvent(motion(0, 0, 0.5f, -0.25f, 0, 1));
        // The same values again send nothing, so the controller must remember each axis between
        // events.
        assertTrue(NativeHost.take().isEmpty());
    }

    @Test
    public void addedAndRemovedGamepadIsSentToNativeHost() {
        // register must come before the attach, or the change is not reported; unregister at the
        // end keeps the listener from outliving the test.
        controller.register();
        AndroidHost.attachGamepad(activity, PAD);
        assertEquals(Collections.singletonList("onUpdateHandleController[99, [" + PAD + "]]"), NativeHost.take());
        assertEquals(Collections.singletonList(PAD), controller.getGameControllerIds());
        AndroidHost.detachGamepad(activity, PAD);
        assertEquals(Collections.singletonList("onUpdateHandleController[99, []]"), NativeHost.take());
        controller.unregister();
    }
}
