/*
 * Listens for the app-private USB permission broadcast that AndroidSerialPort.open() requests.
 * When the user grants access, it passes the event to native code through onPermitted() with the
 * pointer given at construction. The receiver registers itself in its constructor and stays
 * registered until deinitialize() is called.
 */
package com.sysalin.androidserialport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

public class AndroidUsbPermissionReceiver extends BroadcastReceiver
{
    private Context _context;
    private final long _nativeContext;
    public static final String ACTION_USB_PERMISSION = "com.sysalin.androidserialport.USB_PERMISSION";

    // nativeContext is a native pointer
    public AndroidUsbPermissionReceiver(long nativeContext, Context context)
    {
        _nativeContext = nativeContext;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 13, a receiver registered at runtime must state whether other apps may send
        // to it; RECEIVER_NOT_EXPORTED limits it to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(this, filter);
        }
        _context = context;
    }

    /**
     * Clearing _context makes later calls do nothing instead of unregistering again.
     */
    public void deinitialize()
    {
        if (_context != null)
        {
            _context.unregisterReceiver(this);
            _context = null;
        }
    }

    public void onReceive(Context context, Intent intent)
    {
        if (ACTION_USB_PERMISSION.equals(intent.getAction()))
        {
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Log.d("BroadcastReceiver", "permission granted = " + granted);
            // A denial is only logged; native code is not told.
            if (granted)
            {
                onPermitted(_nativeContext);
            }
        }
    }

    //nativeContext is a native pointer
    private native void onPermitted(long nativeContext);
}
