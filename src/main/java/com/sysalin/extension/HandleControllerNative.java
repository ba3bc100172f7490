/*
 * Bridges Android game-controller input to a native delegate identified by a long handle. The
 * activity forwards key and generic motion events to the two dispatch methods. Those methods sort
 * each event into D-pad, button or stick input, map Android key or axis codes to
 * HandleControllerKey values, and pass them to native methods that setDelegateObject looked up by
 * reflection. Separately, once register has been called, an InputManager listener resends the list
 * of connected controller ids on every device add, remove or change. The press set, the D-pad
 * state and the last stick values are per instance, but the delegate handle and the method handles
 * are static and shared by every instance.
 */
package com.sysalin.extension;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HandleControllerNative {
	private final String TAG = "HandleControllerNative";

	private InputManager inputManager;
	private Activity activity;
	/**
	 * Every callback ignores the device id it receives and rebuilds the whole controller list, so
	 * a single add, remove or change event produces one full update.
	 */
	private InputManager.InputDeviceListener inputDeviceListener = new InputManager.InputDeviceListener() {
		@Override
		public void onInputDeviceAdded(int deviceId) {
			updateHandleController();
		}

		@Override
		public void onInputDeviceRemoved(int deviceId) {
			updateHandleController();
		}

		@Override
		public void onInputDeviceChanged(int deviceId) {
			updateHandleController();
		}
	};

	//手柄事件
	enum HandleControllerKey {
		/**
		 * The numeric values, not the ordinals, are what the native side receives as the key
		 * argument, so changing a number changes the protocol.
		 */
		DPAD_LEFT(0), DPAD_RIGHT(1), DPAD_UP(2), DPAD_DOWN(3), GAMEPAD_X(4), GAMEPAD_Y(5),
		GAMEPAD_A(6), GAMEPAD_B(7), GAMEPAD_L1(8), GAMEPAD_R1(9), GAMEPAD_L2(10), GAMEPAD_R2(11),
		GAMEPAD_L3(12), GAMEPAD_R3(13), GAMEPAD_START(14), GAMEPAD_SELECT(15), GAMEPAD_CENTER(17),
		GAMEPAD_GUIDE(17), JOYSTICK_LEFT_X(18), JOYSTICK_LEFT_Y(19), JOYSTICK_RIGHT_X(20),
		JOYSTICK_RIGHT_Y(21), JOYSTICK_THUMB_L(22), JOYSTICK_THUMB_R(23);

		private final int value;

		HandleControllerKey(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	//手柄事件操作
	enum HandleControllerAction {
		/**
		 * Sent as the value argument for D-pad and button events: 1 for a press, 0 for a release.
		 */
		UP(0), DOWN(1);

		private final int value;

		HandleControllerAction(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static native void onHandleDPadEvent(long object, int id, int key, int value);

	public static native void onHandleGamePadEvent(long object, int id, int key, int value);

	public static native void onHandleJoystickEvent(long object, int id, int key, float value);

	public static native void onUpdateHandleController(long object, int[] ids);

	public static Method onHandleDPadEvent;
	public static Method onHandleGamePadEvent;
	public static Method onHandleJoystickEvent;
	public static Method onUpdateHandleController;

	/**
	 * Stores the native handle and resolves the four native methods into the static Method fields.
	 * If a lookup throws, that field and the ones after it stay as they were, and each trigger
	 * method skips the native call while its field is null. Until this runs, events are still
	 * mapped and logged but nothing is forwarded.
	 */
	public static void setDelegateObject(long delegateObject) {
		m_delegateObject = delegateObject;
		try {
			onUpdateHandleController = HandleControllerNative.class.getDeclaredMethod("onUpdateHandleController", long.class,int[].class );
			onHandleDPadEvent = HandleControllerNative.class.getDeclaredMethod("onHandleDPadEvent", long.class, int.class, int.class, int.class);
			onHandleGamePadEvent = HandleControllerNative.class.getDeclaredMethod("onHandleGamePadEvent", long.class, int.class, int.class, int.class);
			onHandleJoystickEvent = HandleControllerNative.class.getDeclaredMethod("onHandleJoystickEvent", long.class, int.class, int.class, float.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passed as the first argument of every native call. Because it is static, all instances share
	 * it.
	 */
	public static long m_delegateObject;
	private int directionPressed = -1;
	private int dpadAction = -1;
	/**
	 * Key codes whose press has been forwarded and whose release has not been seen yet.
	 * dispatchKeyEvent uses it to forward only the first press of a held key.
	 */
	private List<Integer> gamePadActions = new ArrayList<Integer>();
	private float mPreviousLeftJoystickX = 0;
	private float mPreviousLeftJoystickY = 0;
	private float mPreviousRightJoystickX = 0;
	private float mPreviousRightJoystickY = 0;

	/**
	 * The full id list is resent on every device change, an empty one too once the last
	 * controller is gone.
	 */
	private void updateHandleController() {
		try {
			ArrayList<Integer> ids = getGameControllerIds();
			int[] idArray = new int[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				idArray[i] = ids.get(i).intValue();
			}
			if (onUpdateHandleController != null) {
				// The receiver argument is ignored because the target method is static. The boxed
				// id list is copied into an int[] to match the native signature.
				onUpdateHandleController.invoke(this,m_delegateObject,idArray);
			}
			Log.d(TAG, "GAME CONTROLLER SIZE: " + ids.size());
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void triggerHandleDPadEvent(int deviceId, int keyCode, int action) {
		try {
			// Any action other than ACTION_DOWN counts as a release, so ACTION_DOWN becomes 1 and
			// everything else becomes 0.
			int value = action == KeyEvent.ACTION_DOWN ? HandleControllerAction.DOWN.getValue() : HandleControllerAction.UP.getValue();
			int key = 0;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				key = HandleControllerKey.DPAD_UP.getValue();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				key = HandleControllerKey.DPAD_DOWN.getValue();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				key = HandleControllerKey.DPAD_LEFT.getValue();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				key = HandleControllerKey.DPAD_RIGHT.getValue();
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				key = HandleControllerKey.GAMEPAD_CENTER.getValue();
				break;
			case KeyEvent.KEYCODE_GUIDE:
				key = HandleControllerKey.GAMEPAD_GUIDE.getValue();
				break;
			default:
				key = -1;
				break;
			}
			// A key code with no mapping produces -1 and is silently dropped, without a native
			// call or a log entry.
			if (key != -1) {
				if (onHandleDPadEvent != null) {
					onHandleDPadEvent.invoke(this,m_delegateObject, deviceId, key, value);
				}
				Log.d(TAG, "ID: " + deviceId + " KEY: " + key + " VALUE: " + value);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void triggerHandleGamePadEvent(int deviceId, int keyCode, int action) {
		try {
			int value = action == KeyEvent.ACTION_DOWN ? HandleControllerAction.DOWN.getValue() : HandleControllerAction.UP.getValue();
			int key = 0;
			switch (keyCode) {
			// Numbered buttons are folded onto named ones: 3→A, 2→B, 4→X, 1→Y, 5→L1, 6→L2, 7→R1,
			// 8→R2, 9→SELECT, 10→START. The native side therefore cannot tell a numbered button
			// from the named one it maps to.
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_3:
				key = HandleControllerKey.GAMEPAD_A.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_2:
				key = HandleControllerKey.GAMEPAD_B.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_4:
				key = HandleControllerKey.GAMEPAD_X.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_1:
				key = HandleControllerKey.GAMEPAD_Y.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				key = HandleControllerKey.GAMEPAD_L1.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				key = HandleControllerKey.GAMEPAD_R1.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_L2:
				key = HandleControllerKey.GAMEPAD_L2.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_R2:
				key = HandleControllerKey.GAMEPAD_R2.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				key = HandleControllerKey.JOYSTICK_THUMB_L.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				key = HandleControllerKey.JOYSTICK_THUMB_R.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_START:
				key = HandleControllerKey.GAMEPAD_START.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
			case KeyEvent.KEYCODE_BUTTON_9:
				key = HandleControllerKey.GAMEPAD_SELECT.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_5:
				key = HandleControllerKey.GAMEPAD_L1.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_6:
				key = HandleControllerKey.GAMEPAD_L2.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_7:
				key = HandleControllerKey.GAMEPAD_R1.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_8:
				key = HandleControllerKey.GAMEPAD_R2.getValue();
				break;
			case KeyEvent.KEYCODE_BUTTON_10:
				key = HandleControllerKey.GAMEPAD_START.getValue();
				break;
			default:
				key = -1;
				break;
			}
			if (key != -1) {
				if (onHandleGamePadEvent != null) {
					onHandleGamePadEvent.invoke(this,m_delegateObject, deviceId, key, value);
				}
				Log.d(TAG, "ID: " + deviceId + " KEY: " + key + " VALUE: " + value);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Unlike the D-pad and button paths, this one passes the raw float axis position as the value
	 * instead of a press or release code.
	 */
	private void triggerHandleJoystickEvent(int deviceId, int keyCode, float value) {
		try {
			int key = 0;
			switch (keyCode) {
			case MotionEvent.AXIS_X:
				key = HandleControllerKey.JOYSTICK_LEFT_X.getValue();
				break;
			case MotionEvent.AXIS_Y:
				key = HandleControllerKey.JOYSTICK_LEFT_Y.getValue();
				break;
			// AXIS_Z and AXIS_RZ are treated as the right stick's X and Y axes.
			case MotionEvent.AXIS_Z:
				key = HandleControllerKey.JOYSTICK_RIGHT_X.getValue();
				break;
			case MotionEvent.AXIS_RZ:
				key = HandleControllerKey.JOYSTICK_RIGHT_Y.getValue();
				break;
			default:
				key = -1;
				break;
			}
			if (key != -1) {
				if (onHandleJoystickEvent != null) {
					onHandleJoystickEvent.invoke(this,m_delegateObject, deviceId, key, value);
				}
				Log.d(TAG, "ID: " + deviceId + " KEY: " + key + " VALUE: " + value);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private boolean isDpadDevice(MotionEvent event) {
		return (event.getSource() & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD;
	}

	private boolean isGamePadDevice(KeyEvent event) {
		return (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
	}

	private boolean isKeyboardDevice(KeyEvent event) {
		return (event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;
	}

	/**
	 * Only ACTION_MOVE events qualify, so other joystick motion actions fall through to the final
	 * return false in dispatchGenericMotionEvent.
	 */
	private boolean isJoystickDevice(MotionEvent event) {
		return ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
				&& event.getAction() == MotionEvent.ACTION_MOVE;
	}

	/**
	 * Turns hat-axis values into a D-pad key code and stores it in directionPressed and dpadAction
	 * as a side effect. Horizontal is checked before vertical, so a diagonal such as x=1, y=-1
	 * reports RIGHT. When the hat is centred, only dpadAction changes, to UP, and the previously
	 * pressed direction is returned. That way the release can be reported for the key that was
	 * pressed.
	 */
	private int getDirectionPressed(MotionEvent event) {
		if (!isDpadDevice(event)) {
			return -1;
		} else {
			float xaxis = event.getAxisValue(MotionEvent.AXIS_HAT_X);
			float yaxis = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
			if (Float.compare(xaxis, -1.0f) == 0) {
				directionPressed = KeyEvent.KEYCODE_DPAD_LEFT;
				dpadAction = KeyEvent.ACTION_DOWN;
			} else if (Float.compare(xaxis, 1.0f) == 0) {
				directionPressed = KeyEvent.KEYCODE_DPAD_RIGHT;
				dpadAction = KeyEvent.ACTION_DOWN;
			} else if (Float.compare(yaxis, -1.0f) == 0) {
				directionPressed = KeyEvent.KEYCODE_DPAD_UP;
				dpadAction = KeyEvent.ACTION_DOWN;
			} else if (Float.compare(yaxis, 1.0f) == 0) {
				directionPressed = KeyEvent.KEYCODE_DPAD_DOWN;
				dpadAction = KeyEvent.ACTION_DOWN;
			} else {
				dpadAction = KeyEvent.ACTION_UP;
			}
			return directionPressed;
		}
	}

	/**
	 * A device qualifies if its sources include all the gamepad bits or all the joystick bits. The
	 * contains check stops an id from appearing twice.
	 */
	public ArrayList<Integer> getGameControllerIds() {
		ArrayList<Integer> gameControllerDeviceIds = new ArrayList<Integer>();
		int[] deviceIds = InputDevice.getDeviceIds();
		for (int deviceId : deviceIds) {
			InputDevice dev = InputDevice.getDevice(deviceId);
			int sources = dev.getSources();
			if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
					|| ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
				if (!gameControllerDeviceIds.contains(deviceId)) {
					gameControllerDeviceIds.add(deviceId);
				}
			}
		}
		return gameControllerDeviceIds;
	}

	/**
	 * The listener is registered from the UI thread, and the Handler is created inside that
	 * Runnable. It is therefore bound to the main looper, so the device callbacks arrive there.
	 * Registration happens asynchronously after this method returns.
	 */
	public void register() {
		synchronized (this) {
			if (inputManager != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							inputManager.registerInputDeviceListener(inputDeviceListener, new Handler());
							Log.d(TAG, "register");
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Unlike register, this runs straight away on the calling thread.
	 */
	public void unregister() {
		synchronized (this) {
			if (inputManager != null) {
				inputManager.unregisterInputDeviceListener(inputDeviceListener);
				Log.d(TAG, "unregister");
			}
		}
	}

	/**
	 * If the system returns no InputManager, register and unregister do nothing.
	 */
	public HandleControllerNative(Activity activity) {
		this.activity = activity;
		inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
	}

	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Example: a hat event with x=1 sends RIGHT/DOWN. The next event with x=0, y=0 returns the
		// stored RIGHT with UP, sends that release, and then resets both fields to -1. A centred
		// event with no earlier press returns -1 and is not consumed here.
		if (isDpadDevice(event) && getDirectionPressed(event) != -1) {
			triggerHandleDPadEvent(event.getDeviceId(), directionPressed, dpadAction);
			if (dpadAction == KeyEvent.ACTION_UP) {
				directionPressed = -1;
				dpadAction = -1;
			}
			return true;
		}
		// Each of the four axes is forwarded only when its value differs from the last one seen.
		// For example, with a previous X of 0.0, an event with X=0.5 and Y unchanged sends only X.
		// The previous values are single fields, not per device id.
		if (isJoystickDevice(event)) {
			float currentLeftJoystickX = event.getAxisValue(MotionEvent.AXIS_X);// 左手摇杆X轴
			if (Float.compare(currentLeftJoystickX, mPreviousLeftJoystickX) != 0) {
				triggerHandleJoystickEvent(event.getDeviceId(), MotionEvent.AXIS_X, currentLeftJoystickX);
			}
			mPreviousLeftJoystickX = currentLeftJoystickX;
			float currentLeftJoystickY = event.getAxisValue(MotionEvent.AXIS_Y);// 左手摇杆Y轴
			if (Float.compare(currentLeftJoystickY, mPreviousLeftJoystickY) != 0) {
				triggerHandleJoystickEvent(event.getDeviceId(), MotionEvent.AXIS_Y, currentLeftJoystickY);
			}
			mPreviousLeftJoystickY = currentLeftJoystickY;
			float currentRightJoystickX = event.getAxisValue(MotionEvent.AXIS_Z);// 右手摇杆X轴
			if (Float.compare(currentRightJoystickX, mPreviousRightJoystickX) != 0) {
				triggerHandleJoystickEvent(event.getDeviceId(), MotionEvent.AXIS_Z, currentRightJoystickX);
			}
			mPreviousRightJoystickX = currentRightJoystickX;
			float currentRightJoystickY = event.getAxisValue(MotionEvent.AXIS_RZ);// 右手摇杆Y轴
			if (Float.compare(currentRightJoystickY, mPreviousRightJoystickY) != 0) {
				triggerHandleJoystickEvent(event.getDeviceId(), MotionEvent.AXIS_RZ, currentRightJoystickY);
			}
			mPreviousRightJoystickY = currentRightJoystickY;
			return true;
		}
		return false;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// A press is let through only if that key code is not already in gamePadActions, which
		// filters out auto-repeat presses. A release is always let through. Keyboard-sourced
		// events also qualify, but only if they carry one of the button codes below.
		if ((isGamePadDevice(event) || isKeyboardDevice(event))
				&& (event.getAction() == KeyEvent.ACTION_DOWN && !gamePadActions.contains(event.getKeyCode())
						|| event.getAction() == KeyEvent.ACTION_UP)) {
			int keycode = event.getKeyCode();
			switch (keycode) {
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_R1:
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_R2:
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
			case KeyEvent.KEYCODE_BUTTON_1:
			case KeyEvent.KEYCODE_BUTTON_2:
			case KeyEvent.KEYCODE_BUTTON_3:
			case KeyEvent.KEYCODE_BUTTON_4:
			case KeyEvent.KEYCODE_BUTTON_5:
			case KeyEvent.KEYCODE_BUTTON_6:
			case KeyEvent.KEYCODE_BUTTON_7:
			case KeyEvent.KEYCODE_BUTTON_8:
			case KeyEvent.KEYCODE_BUTTON_9:
			case KeyEvent.KEYCODE_BUTTON_10:
				break;
			default:
				// Non-button keys, such as D-pad keys, are not consumed, so the caller can pass
				// them on to normal handling.
				return false;
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// The key is recorded before forwarding, so later repeats of the same press are
				// blocked even when no native method is available.
				gamePadActions.add(event.getKeyCode());
				triggerHandleGamePadEvent(event.getDeviceId(), event.getKeyCode(), KeyEvent.ACTION_DOWN);
			} else {
				// the matching press may not have been seen, so remove by value
				gamePadActions.remove(Integer.valueOf(event.getKeyCode()));
				triggerHandleGamePadEvent(event.getDeviceId(), event.getKeyCode(), KeyEvent.ACTION_UP);
			}
			return true;
		}
		return false;
	}
}
