/*
 * Stand-in for usb-serial-for-android (com.hoho.android.usbserial.driver), which no reachable
 * registry serves: written from the calls that AndroidSerialPort makes, with only those members.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Silicon Labs CP210x USB to UART bridge, driven with the vendor requests of its published
 * interface specification (AN571). Only the first interface is driven, as the one port.
 */
public class Cp21xxSerialDriver implements UsbSerialDriver {
    static final int VENDOR_SILABS = 0x10C4;
    /** CP2102, CP2105 and CP2108. */
    private static final int[] PRODUCTS = {0xEA60, 0xEA70, 0xEA71};

    static final int REQTYPE_HOST_TO_DEVICE = 0x41;
    static final int REQTYPE_DEVICE_TO_HOST = 0xC1;
    static final int IFC_ENABLE = 0x00;
    static final int SET_LINE_CTL = 0x03;
    static final int SET_MHS = 0x07;
    static final int GET_MDMSTS = 0x08;
    static final int PURGE = 0x12;
    static final int SET_BAUDRATE = 0x1E;

    static final int MHS_RTS = 0x0002;
    static final int MHS_RTS_MASK = 0x0200;
    static final int MDMSTS_CTS = 0x10;
    static final int PURGE_TRANSMIT = 0x05;
    static final int PURGE_RECEIVE = 0x0A;
    static final int LINE_CTL_STOPBITS_1 = 0;
    static final int LINE_CTL_STOPBITS_2 = 2;

    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port = new Cp21xxSerialPort();

    public Cp21xxSerialDriver(UsbDevice device) {
        this.device = device;
    }

    static boolean supports(UsbDevice device) {
        if (device.getVendorId() != VENDOR_SILABS) {
            return false;
        }
        for (int product : PRODUCTS) {
            if (device.getProductId() == product) {
                return true;
            }
        }
        return false;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // One port for the first interface only, unlike the library, which makes one port per
        // interface, so the two-port CP2105 and four-port CP2108 expose all their ports there.
        return Collections.singletonList(port);
    }

    private class Cp21xxSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            UsbInterface intf = device.getInterface(0);
            if (!connection.claimInterface(intf, true)) {
                throw new IOException("Could not claim interface " + intf.getId());
            }
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            this.connection = connection;
            this.usbInterface = intf;
            try {
                if (readEndpoint == null || writeEndpoint == null) {
                    throw new IOException("No bulk endpoints");
                }
                control(IFC_ENABLE, 1, null);
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            try {
                control(IFC_ENABLE, 0, null);
            } finally {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            checkOpen();
            int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMs);
            // A negative count is a timeout or a failed transfer: no data either way.
            return Math.max(count, 0);
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            checkOpen();
            // The whole buffer goes out in one bulk transfer; the library's write splits larger
            // buffers into several transfers.
            int count = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMs);
            if (count != src.length) {
                throw new IOException("Wrote " + count + " of " + src.length + " bytes");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            // The rate travels as a 32-bit little-endian number in the data stage.
            byte[] rate = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
            control(SET_BAUDRATE, 0, rate);
            int stopCode = stopBits == STOPBITS_1 ? LINE_CTL_STOPBITS_1 : LINE_CTL_STOPBITS_2;
            control(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | stopCode, null);
        }

        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
            checkOpen();
            int mask = (purgeWriteBuffers ? PURGE_TRANSMIT : 0) | (purgeReadBuffers ? PURGE_RECEIVE : 0);
            if (mask != 0) {
                control(PURGE, mask, null);
            }
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            checkOpen();
            control(SET_MHS, MHS_RTS_MASK | (value ? MHS_RTS : 0), null);
        }

        @Override
        public boolean getCTS() throws IOException {
            checkOpen();
            byte[] status = new byte[1];
            int count = connection.controlTransfer(REQTYPE_DEVICE_TO_HOST, GET_MDMSTS, 0,
                    usbInterface.getId(), status, status.length, CONTROL_TIMEOUT_MS);
            if (count != status.length) {
                throw new IOException("Modem status not read: " + count);
            }
            return (status[0] & MDMSTS_CTS) != 0;
        }

        private void checkOpen() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
        }

        private void control(int request, int value, byte[] data) throws IOException {
            int length = data == null ? 0 : data.length;
            int result = connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value,
                    usbInterface.getId(), data, length, CONTROL_TIMEOUT_MS);
            if (result < 0) {
                throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed: " + result);
            }
        }
    }
}
