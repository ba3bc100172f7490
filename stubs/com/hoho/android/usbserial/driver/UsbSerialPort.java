/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial.driver), which no reachable
 * registry serves: written from the calls that AndroidSerialPort makes, with only those members.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device. Timeouts are in milliseconds, 0 waits without limit.
 */
public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    boolean isOpen();

    /** Returns the number of bytes read, 0 when none came before the timeout. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    void write(byte[] src, int timeoutMs) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

    void setRTS(boolean value) throws IOException;

    boolean getCTS() throws IOException;
}
