/*
 * Opens the first USB serial device found by the usb-serial library's default prober and sets it
 * to 9600 baud 8N1. It then offers byte writes, buffered single-byte reads, baud rate and RTS
 * changes, and CTS queries. Each of these checks valid() first and returns a sentinel (false, 256
 * or 2) when no port is open, so open() must succeed before any of them does work. Reads pass
 * through _readBuffer into the CircularBuffer _buffer, and readByte() hands bytes out from there
 * one at a time. The last applied settings are kept in _lastSetParams so setBaudRate() can change
 * one field and reapply the rest.
 */
package com.sysalin.androidserialport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.List;

public class AndroidSerialPort
{
    /**
     * Set only at the end of open(), after setParams() has succeeded, and cleared by close(); so
     * whenever valid() is true, _lastSetParams is already non-null.
     */
    private UsbSerialPort _port;
    /**
     * Target of one port read; its 500 bytes match the CircularBuffer capacity, so a full read
     * into an empty buffer always fits.
     */
    private final byte[] _readBuffer = new byte[500];
    CircularBuffer _buffer = new CircularBuffer(500);
    private Params _lastSetParams;


    public AndroidSerialPort()
    {
    }

    /**
     * Each failed step is logged and returns without opening. When permission is missing, it sends
     * a request whose result AndroidUsbPermissionReceiver hears, and it returns unopened, so a
     * later open() call is needed to actually open the port.
     */
    public void open(Context context)
    {
        if (valid())
        {
            log("open(): already open");
            return;
        }
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
        {
            log("open(): UsbManager not supported");
            return;
        }
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (availableDrivers.isEmpty())
        {
            log("open(): no supported UsbSerialDriver found");
            return;
        }
        // Only the first driver, and below only its first port, are used when several devices or
        // ports are present.
        UsbSerialDriver driver = availableDrivers.get(0);
        UsbDevice device = driver.getDevice();
        if (!usbManager.hasPermission(device))
        {
            log("open(): no UsbDevice permission");
            // setPackage limits the broadcast to this app, and the action matches the filter that
            // AndroidUsbPermissionReceiver registers.
            Intent intent = new Intent(AndroidUsbPermissionReceiver.ACTION_USB_PERMISSION);
            intent.setPackage(context.getPackageName());
            // The intent is mutable so the system can add EXTRA_PERMISSION_GRANTED to it before
            // delivery.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, permissionIntent);
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null )
        {
            log("open(): UsbManager.openDevice() failed");
            return;
        }
        UsbSerialPort port = driver.getPorts().get(0);
        try
        {
            port.open(connection);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (!port.isOpen())
        {
            log("open(): UsbSerialPort.open() failed");
            // Should port be closed?
        }

        Params params = new Params();
        params.baudRate = 9600;
        params.dataBits = UsbSerialPort.DATABITS_8;
        params.stopBits = UsbSerialPort.STOPBITS_1;
        params.parity = UsbSerialPort.PARITY_NONE;
        if (!setParams(port, params))
        {
            log("open(): calling close()");
            try
            {
                port.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return;
        }

        // assumption: port is open with correct parameters
        _port = port;
    }
    public void close()
    {
        if (_port != null)
        {
            try
            {
                _port.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            _port = null;
        }
    }
    public boolean valid()
    {
        return _port != null && _port.isOpen();
    }

    public boolean write(byte[] buffer)
    {
        if (!valid())
        {
            return false;
        }
        try
        {
            _port.write(buffer, 0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the next byte widened to short, or 256, a value no byte can hold, when the port is
     * closed, the read times out or yields nothing, or the read throws. The port is read only when
     * _buffer is empty, so up to 500 bytes from one read are returned one per call without
     * touching the port.
     */
    public short readByte(int timeoutMs)
    {
        if (!valid())
        {
            return 256;
        }
        if (_buffer.isEmpty())
        {
            try
            {
                int count = _port.read(_readBuffer, timeoutMs);
                if (count <= 0)
                {
                    // no need to log if count < 0 (probably timeout)
                    return 256;
                }
                _buffer.append(_readBuffer, 0, count);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return 256;
            }
        }
        return (short)_buffer.pop_front();
    }

    public boolean clearReadBuffer()
    {
        if (!valid())
        {
            return false;
        }
        try
        {
            // Replacing the buffer drops bytes already read but not yet returned by readByte();
            // purgeHwBuffers(false, true) flushes pending device input and leaves output alone.
            _buffer = new CircularBuffer(500);
            _port.purgeHwBuffers(false, true);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean setBaudRate(int baudRate)
    {
        if (!valid())
        {
            return false;
        }
        // Working on a copy means a failed setParams() leaves _lastSetParams unchanged; for
        // example, 8N1 at 9600 becomes 8N1 at 115200 when baudRate is 115200.
        Params params = _lastSetParams.clone();
        params.baudRate = baudRate;
        return setParams(_port, params);
    }

    public boolean setRTS(boolean val)
    {
        if (!valid())
        {
            return false;
        }
        try
        {
            _port.setRTS(val);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Tri-state result: 1 when CTS is set, 0 when clear, 2 when the port is not open or the query
     * throws.
     */
    public byte isCTSSet()
    {
        if (!valid())
        {
            return 2;
        }
        try
        {
            return _port.getCTS() ? (byte)1 : (byte)0;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return 2;
    }

    private void log(String s)
    {
        Log.d("AndroidSerialPort", s);
    }

    /**
     * _lastSetParams is updated only after the device accepts the settings, so it holds what the
     * port was last successfully set to.
     */
    private boolean setParams(UsbSerialPort port, Params params)
    {
        try
        {
            port.setParameters(params.baudRate, params.dataBits, params.stopBits, params.parity);
            _lastSetParams = params;
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Fixed-capacity byte FIFO over a ring array: _headIndex points at the oldest byte and _size
     * counts stored bytes, so the next free slot is (_headIndex + _size) modulo capacity.
     */
    static class CircularBuffer
    {
        private final byte[] _array;
        private int _headIndex;
        private int _size;

        CircularBuffer(int capacity)
        {
            _array = new byte[capacity];
            _headIndex = 0;
            _size = 0;

        }

        /**
         * Appends all count bytes or none, because a chunk that would exceed capacity is dropped
         * whole. With capacity 500, head 498 and size 0, five bytes land in slots 498, 499, 0, 1
         * and 2.
         */
        public void append(byte[] array, int offset, int count)
        {
            if (_size + count > _array.length)
            {
                return;
            }
            // note: must use % instead of &
            int tailIndex = (_headIndex + _size);
            for (int i = 0; i < count; ++i)
            {
                _array[(tailIndex + i) % _array.length] = array[offset + i];
            }
            _size += count;
        }
        /**
         * Throws on empty, so readByte() makes sure data is present first; the head wraps around,
         * for example from 499 back to 0.
         */
        public byte pop_front()
        {
            if (_size == 0)
            {
                throw new RuntimeException("Empty Buffer");
            }
            byte ret = _array[_headIndex];
            _headIndex = (_headIndex + 1) % _array.length;
            --_size;
            return ret;
        }
        public boolean isEmpty() {
            return _size == 0;
        }
        public int size() {
            return _size;
        }
    }
    /**
     * Serial line settings holding the library's constants for data bits, stop bits and parity;
     * clone() gives a separate copy, so editing it does not touch the stored settings.
     */
    static class Params
    {
        int baudRate;
        int dataBits;
        int stopBits;
        int parity;

        public Params clone()
        {
            Params ret = new Params();
            ret.baudRate = this.baudRate;
            ret.dataBits = this.dataBits;
            ret.stopBits = this.stopBits;
            ret.parity = this.parity;
            return ret;
        }

    }
}
