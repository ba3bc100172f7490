/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial.driver), which no reachable
 * registry serves: written from the calls that AndroidSerialPort makes, with only those members.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A supported USB device and the serial ports it offers.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
