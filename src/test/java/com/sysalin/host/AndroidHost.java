/*
 * Stands in for the parts of the Android system that Robolectric does not play by itself: name
 * lookups on a Network, a record of the networks asked for, the input service reporting a game
 * controller coming and going, and the events it delivers.
 */
package com.sysalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class AndroidHost {
    /**
     * Holds only static helpers and shadow classes, so no instance is made.
     */
    private AndroidHost() {
    }

    /**
     * Android resolves a network's names with InetAddress.getAllByNameOnNet, which the JDK lacks;
     * this resolves them as the JDK does, so that Android's own HTTP stack runs over a Network.
     */
    @Implements(Network.class)
    public static class NetworkNames extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            // The host name is resolved through the JDK's own lookup, which does not depend on
            // which Network was asked.
            return InetAddress.getAllByName(host);
        }
    }

    /** Keeps the last network request, which Robolectric's ConnectivityManager does not show. */
    @Implements(ConnectivityManager.class)
    public static class Connectivity extends ShadowConnectivityManager {
        /**
         * It is static and never cleared here, so it keeps the last request across tests until
         * another request replaces it.
         */
        public static NetworkRequest lastRequest;

        @Override
        @Implementation
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            lastRequest = request;
            // The request is stored before super runs, so Robolectric still registers the callback
            // as usual.
            super.requestNetwork(request, callback);
        }
    }

    /** Reports a new gamepad as the input service does: first the device list, then the device. */
    public static void attachGamepad(Context context, int deviceId) {
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
                ClassParameter.from(int[].class, new int[] {deviceId, 1}));
        InputDevice gamepad = new InputDevice.Builder().setId(deviceId).setName("Gamepad " + deviceId)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(gamepad);
        // The input listeners are called on the main looper, so it is idled before returning and
        // their native calls are already recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reports the gamepad gone: the device list without it, then the device removed. The list
     * keeps the virtual keyboard (id -1) that a device always has, listed before the gamepad;
     * Android never reports the first listed device as removed.
     */
    public static void detachGamepad(Context context, int deviceId) {
        InputDevice keyboard = new InputDevice.Builder().setId(-1).setName("Virtual")
                .setSources(InputDevice.SOURCE_KEYBOARD).build();
        // The keyboard is added so that the list sent next has a first entry other than the
        // gamepad.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(keyboard);
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
                ClassParameter.from(int[].class, new int[] {-1, keyboard.getGeneration()}));
        // The removal comes after the new list, in the order the class comment gives.
        shadowOf(context.getSystemService(InputManager.class)).removeInputDevice(deviceId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static KeyEvent gamepadKey(int deviceId, int action, int code, int repeat) {
        // The arguments are down time and event time 0, then action, key code and repeat count,
        // meta state 0, the device id, scan code 0, flags 0, and a gamepad source.
        return new KeyEvent(0, 0, action, code, repeat, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** A joystick move with the hat and the two sticks (X, Y left; Z, RZ right) at the given values. */
    public static MotionEvent gamepadMotion(int deviceId, float hatX, float hatY, float x, float y, float z, float rz) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_Z, z);
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        // One pointer with an unknown tool type, precision 1 on both axes, and a joystick source;
        // all other fields are 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
