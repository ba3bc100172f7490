/*
 * Stands in for the USB-serial device on the mount's cable, a Silicon Labs CP210x bridge, which is
 * not rebuilt: a Robolectric shadow of UsbDeviceConnection that serves bulk IN data, keeps what is
 * written, and takes the bridge's vendor control requests, answering the modem status with the CTS
 * line it was given. Its UsbManager part keeps the permission request and delivers the answer, as
 * the system does.
 */
package com.sysalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Queue;

@Implements(UsbDeviceConnection.class)
public class SerialDevice extends ShadowUsbDeviceConnection {
    /**
     * Product id for attach; with the vendor 0x10C4 that attach sets, Cp21xxSerialDriver.supports
     * accepts it.
     */
    public static final int CP2102 = 0xEA60;
    /** What the device received on its bulk OUT endpoint. */
    public static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** Chunks the device sends, one per bulk IN transfer. */
    public static final Queue<byte[]> toHost = new ArrayDeque<>();
    /**
     * Set by IFC_ENABLE: true after a value of 1, false after any other value.
     */
    public static boolean enabled;
    /**
     * Last rate received by SET_BAUDRATE, 0 until one arrives.
     */
    public static int baudRate;
    /** SET_LINE_CTL: data bits << 8 | parity << 4 | stop bits code. */
    public static int lineControl = -1;
    /**
     * Changes only on SET_MHS requests whose value has the RTS mask bit 0x0200 set.
     */
    public static boolean rts;
    /**
     * Set by the test; GET_MDMSTS reports it to the host as bit 0x10 of the status byte.
     */
    public static boolean cts;
    /** The bits of every PURGE request, or-ed together. */
    public static int purged;
    /**
     * The device that attach built last; answerPermission reuses it, so attach has to run first.
     */
    private static UsbDevice device;

    /**
     * All of this state is static and outlives one test, so it must be cleared between tests or
     * written bytes, queued chunks and a pending permission request would carry over; lineControl
     * returns to -1 so a test can tell that no SET_LINE_CTL arrived.
     */
    public static void reset() {
        written.reset();
        toHost.clear();
        enabled = rts = cts = false;
        baudRate = purged = 0;
        lineControl = -1;
        Permissions.request = null;
    }

    /** Plugs in a Silicon Labs device with one interface and its two bulk endpoints. */
    public static void attach(Context context, int productId, boolean hasPermission) {
        // Interface number 0, the one the driver claims.
        UsbInterface intf = new UsbInterface(0, 0, "CP210x", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // 0x81 has the direction bit set, making it the bulk IN endpoint; 0x01 is bulk OUT; both
        // take 64-byte packets.
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {intf});
        // Vendor 0x10C4 together with productId decides whether Cp21xxSerialDriver.supports
        // accepts the device: only 0xEA60, 0xEA70 and 0xEA71 pass.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, productId, 0, 0, 0, "Silicon Labs",
                "CP210x UART Bridge", "1.00", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // With hasPermission false the code under test has to request permission, which
        // Permissions keeps instead of asking anyone.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, hasPermission);
    }

    /** The user's answer to the permission request: the system sends the request's PendingIntent. */
    public static void answerPermission(Context context, boolean granted) throws PendingIntent.CanceledException {
        // Permission is granted in the manager before the intent goes out, so a receiver that
        // checks hasPermission while handling the answer already sees it.
        if (granted) {
            shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        }
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        // Needs a requestPermission call since the last reset; request is null otherwise.
        Permissions.request.send(context, 0, answer);
        // Running the main looper delivers the broadcast, so the receiver has handled the answer
        // when this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // OUT transfers are taken whole and appended to written; returning length is what the
        // driver's write checks for.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            written.write(buffer, 0, length);
            return length;
        }
        // Each IN transfer takes one queued chunk; an empty queue gives -1 as a timed-out transfer
        // would, which the driver's read turns into 0 bytes.
        byte[] chunk = toHost.poll();
        if (chunk == null) {
            return -1;
        }
        // The length argument does not cut the chunk, so each chunk must fit the caller's buffer.
        System.arraycopy(chunk, 0, buffer, 0, chunk.length);
        return chunk.length;
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // 0xC1 is the device-to-host vendor request type; a single status byte answers, with cts
        // giving 0x10 and no other bit set.
        if (requestType == 0xC1 && request == 0x08) { // GET_MDMSTS
            buffer[0] = (byte) (cts ? 0x10 : 0);
            return 1;
        }
        // Any other request type, like an unknown request below, fails with -1, which the driver's
        // control() turns into an IOException.
        if (requestType != 0x41) {
            return -1;
        }
        switch (request) {
            case 0x00: // IFC_ENABLE
                enabled = value == 1;
                break;
            case 0x03: // SET_LINE_CTL
                lineControl = value;
                break;
            case 0x07: // SET_MHS
                if ((value & 0x0200) != 0) {
                    rts = (value & 0x0002) != 0;
                }
                break;
            case 0x12: // PURGE
                // Bits accumulate: purging both sides sends 0x05 | 0x0A and leaves 0x0F here.
                purged |= value;
                break;
            case 0x1E: // SET_BAUDRATE
                // Little-endian: 115200 arrives as bytes 00 C2 01 00 and is put back together as
                // 0x0001C200.
                baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
                break;
            default:
                return -1;
        }
        // A request with no data stage has length 0, which still counts as success because it is
        // not negative.
        return length;
    }

    /**
     * Keeps the PendingIntent instead of asking the user; answerPermission sends it later with the
     * chosen answer.
     */
    @Implements(UsbManager.class)
    public static class Permissions extends ShadowUsbManager {
        public static PendingIntent request;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            request = pendingIntent;
        }
    }
}
