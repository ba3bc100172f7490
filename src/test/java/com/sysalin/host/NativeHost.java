/*
 * Stands in for the native C++ host program, which implements the project's `native` methods
 * through JNI and is not rebuilt here. These Robolectric shadows take those calls and record what
 * the host receives, for the example and the tests.
 */
package com.sysalin.host;

import com.sysalin.AndroidHttpDownloader;
import com.sysalin.androidserialport.AndroidUsbPermissionReceiver;
import com.sysalin.extension.HandleControllerNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class NativeHost {
    /** Every native call, as "method[arguments]", in the order the host received them. */
    private static final List<String> received = new ArrayList<>();

    private NativeHost() {
    }

    /**
     * deepToString shows the elements of array arguments such as the ids of
     * onUpdateHandleController, so receive("onUpdateHandleController", 3L, new int[] {1, 2})
     * records "onUpdateHandleController[3, [1, 2]]". The lock is needed because shadows can be
     * called from download threads while a test reads the list.
     */
    static void receive(String method, Object... args) {
        synchronized (received) {
            received.add(method + Arrays.deepToString(args));
        }
    }

    public static List<String> received() {
        synchronized (received) {
            // A copy is returned so the caller can iterate it while other threads keep recording.
            return new ArrayList<>(received);
        }
    }

    /** Returns the calls received so far and forgets them. */
    public static List<String> take() {
        synchronized (received) {
            List<String> calls = new ArrayList<>(received);
            received.clear();
            return calls;
        }
    }

    /** Waits up to ten seconds for a condition that another thread makes true. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 1000 polls of 10 ms make the ten seconds; the condition is tested once more after the
        // loop, so the result is the final state even when time ran out.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    @Implements(AndroidHttpDownloader.class)
    public static class Downloader {
        @Implementation
        protected static void handleNativeEvent(long erasedHandlerFctPtr, int eventType, String eventArg, double eventArgD) {
            receive("handleNativeEvent", erasedHandlerFctPtr, eventType, eventArg, eventArgD);
        }
    }

    @Implements(AndroidUsbPermissionReceiver.class)
    public static class UsbPermission extends ShadowBroadcastReceiver {
        @Implementation
        protected void onPermitted(long nativeContext) {
            receive("onPermitted", nativeContext);
        }
    }

    @Implements(HandleControllerNative.class)
    public static class Controller {
        /**
         * The controller callbacks are recorded with their arguments as they are; the joystick
         * value stays a float in the text.
         */
        @Implementation
        protected static void onHandleDPadEvent(long object, int id, int key, int value) {
            receive("onHandleDPadEvent", object, id, key, value);
        }

        @Implementation
        protected static void onHandleGamePadEvent(long object, int id, int key, int value) {
            receive("onHandleGamePadEvent", object, id, key, value);
        }

        @Implementation
        protected static void onHandleJoystickEvent(long object, int id, int key, float value) {
            receive("onHandleJoystickEvent", object, id, key, value);
        }

        @Implementation
        protected static void onUpdateHandleController(long object, int[] ids) {
            receive("onUpdateHandleController", object, ids);
        }
    }
}
