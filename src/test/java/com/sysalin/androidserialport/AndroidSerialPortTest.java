/*
 * Drives the USB serial port against the SerialDevice shadow, which keeps the device's settings,
 * the bytes written to it and the bytes queued for the host in static fields. setUp resets those
 * fields because every test shares them. The tests cover opening with a permitted device and every
 * call before and after close, three ways an open can yield no valid port, and the wrap and
 * overflow rules of the port's circular buffer.
 */
package com.sysalin.androidserialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sysalin.host.SerialDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SerialDevice.class, SerialDevice.Permissions.class})
public class AndroidSerialPortTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // JUnit makes a new instance for each test method, so every test starts with an unopened port.
    private final AndroidSerialPort port = new AndroidSerialPort();

    @Before
    public void setUp() {
        SerialDevice.reset();
    }

    @Test
    public void openPortTalksToTheDevice() {
        SerialDevice.attach(app, SerialDevice.CP2102, true);
        port.open(app);
        assertTrue(port.valid());
        assertTrue(SerialDevice.enabled);
        // After opening, the port is expected to set 9600 baud and the line control value that the
        // trailing note explains.
        assertEquals(9600, SerialDevice.baudRate);
        assertEquals(0x0800, SerialDevice.lineControl); // 8 data bits, no parity, 1 stop bit

        assertTrue(port.write(":e1\r".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(":e1\r", SerialDevice.written.toString(StandardCharsets.US_ASCII));
        SerialDevice.toHost.add(new byte[] {'=', (byte) 0xF0});
        assertEquals('=', port.readByte(100));
        // readByte returns the byte as a signed value, so 0xF0 comes back as -16. When nothing
        // arrives within the timeout it returns 256, which is outside the byte range.
        assertEquals(-16, port.readByte(100));
        assertEquals(256, port.readByte(100));

        assertTrue(port.setBaudRate(115200));
        assertEquals(115200, SerialDevice.baudRate);
        // Changing the baud rate must leave the line control value untouched.
        assertEquals(0x0800, SerialDevice.lineControl);
        assertTrue(port.setRTS(true));
        assertTrue(SerialDevice.rts);
        assertEquals(0, port.isCTSSet());
        SerialDevice.cts = true;
        // isCTSSet follows the device flag, giving 0 when it is clear and 1 when it is set; after
        // close it gives 2.
        assertEquals(1, port.isCTSSet());
        SerialDevice.toHost.add(new byte[] {'=', 'A'});
        assertEquals('=', port.readByte(100));
        // The 'A' was already queued behind '=', so the following readByte returning 256 shows the
        // clear dropped it. The device also records the purge value the port sent.
        assertTrue(port.clearReadBuffer());
        assertEquals(0x0A, SerialDevice.purged);
        assertEquals(256, port.readByte(100));

        port.close();
        assertFalse(port.valid());
        assertFalse(SerialDevice.enabled);
        // Once closed, every call reports failure: false, 256 or 2 depending on the call.
        assertFalse(port.write(new byte[] {1}));
        assertEquals(256, port.readByte(100));
        assertFalse(port.clearReadBuffer());
        assertFalse(port.setBaudRate(9600));
        assertFalse(port.setRTS(false));
        assertEquals(2, port.isCTSSet());
    }

    @Test
    public void openWithoutPermissionOrDeviceOpensNothing() {
        port.open(app);
        assertFalse(port.valid());

        SerialDevice.attach(app, 0xEA80, true); // a CP2110, which is HID, not serial
        port.open(app);
        assertFalse(port.valid());
        // No permission request is made for a device the port does not accept.
        assertNull(SerialDevice.Permissions.request);

        SerialDevice.attach(app, SerialDevice.CP2102, false);
        port.open(app);
        assertFalse(port.valid());
        assertFalse(SerialDevice.enabled);
        // Without permission, open asks for it by broadcast with the receiver's action, limited to
        // this app's package.
        Intent request = shadowOf(SerialDevice.Permissions.request).getSavedIntent();
        assertTrue(shadowOf(SerialDevice.Permissions.request).isBroadcast());
        assertEquals(AndroidUsbPermissionReceiver.ACTION_USB_PERMISSION, request.getAction());
        assertEquals(app.getPackageName(), request.getPackage());
    }

    @Test
    public void circularBufferWrapsAndDropsWhatDoesNotFit() {
        // Capacity 4. After 1, 2, 3 are added and 1 and 2 are taken, the buffer holds [3]. Adding
        // the three bytes from index 1 (4, 5, 6) fills it and wraps the write position.
        AndroidSerialPort.CircularBuffer buffer = new AndroidSerialPort.CircularBuffer(4);
        buffer.append(new byte[] {1, 2, 3}, 0, 3);
        assertEquals(1, buffer.pop_front());
        assertEquals(2, buffer.pop_front());
        buffer.append(new byte[] {9, 4, 5, 6}, 1, 3);
        assertEquals(4, buffer.size());
        // When the buffer is full, the new byte 7 is dropped rather than overwriting the oldest,
        // so the pops yield 3 to 6 and then the buffer is empty.
        buffer.append(new byte[] {7}, 0, 1);
        assertEquals(4, buffer.size());
        for (int expected = 3; expected <= 6; expected++) {
            assertEquals(expected, buffer.pop_front());
        }
        assertTrue(buffer.isEmpty());
    }
}
