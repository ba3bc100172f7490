/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial.driver), which no reachable
 * registry serves: written from the calls that AndroidSerialPort makes, with only those members.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached devices that a driver here supports: the Silicon Labs CP210x bridges.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Only CP21xx devices match, unlike the library's prober, which also takes FTDI and
            // CDC ACM.
            if (Cp21xxSerialDriver.supports(device)) {
                drivers.add(new Cp21xxSerialDriver(device));
            }
        }
        return drivers;
    }
}
