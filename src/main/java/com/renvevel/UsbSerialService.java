/*
 * A bound Android service that holds one USB device, its connection and a serial port, and lets
 * callers write bytes to and read bytes from that port. connectDevice opens the device and starts
 * a ReadThread. closeConnection closes and drops the port and reports
 * ACTION_SERIALPORT_DISCONNECTED to USBPrinter. onCreate must run before any connect, because it
 * fetches the UsbManager used to open devices. SERVICE_CONNECTED is a static flag set in onCreate
 * and cleared in onDestroy.
 */
package com.renvevel;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.renvevel.serial.SerialPort;

public class UsbSerialService extends Service {
    private ReadThread readThread;
    private UsbManager usbManager;
    private IBinder binder = new SerialServiceBinder(this);

    UsbDevice usbDevice;
    UsbDeviceConnection usbConnection;
    SerialPort serialPort;
    protected boolean readerActive;
    public static boolean SERVICE_CONNECTED = false;

    protected final void writeBytes(byte[] bytes) {
        if (this.serialPort != null) {
            this.serialPort.write(bytes);
        }
    }

    protected final byte[] readBytes() {
        if (this.serialPort != null) {
            SerialPort reader = this.serialPort;
            // Reads only as many bytes as available() reports right now, so it returns an empty
            // array when nothing is waiting, and null when no port is set.
            int bufLength = reader.available();
            byte[] buffer = new byte[bufLength];
            for (int i = 0; i < bufLength; ++i) {
                buffer[i] = reader.readByte();
            }
            return buffer;
        }
        return null;
    }

    protected final void disconnect() {
        this.closeConnection();
    }

    protected final void connect() {
        this.connectDevice(null);
    }

    /**
     * A null device reuses the last device; if none was ever given, nothing is opened. A
     * connection still open is closed first.
     */
    protected final void connectDevice(UsbDevice device) {
        if (device != null) {
            usbDevice = device;
        }
        if (usbDevice != null) {
            // Closing first drops any earlier port and read thread, so only one ReadThread is ever
            // tracked.
            closeConnection();
            usbConnection = usbManager.openDevice(usbDevice);
            readThread = new ReadThread(this, (byte) 0);
            readThread.start();
        }
    }

    protected final synchronized void closeConnection() {
        if (readThread != null) {
            readerActive = false;
            ReadThread reader = readThread;

            try {
                // Errors from close are only logged; the thread reference and the disconnected
                // state are still cleared.
                if (reader.service.serialPort != null) {
                    reader.service.serialPort.close();
                    reader.service.serialPort = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            readThread = null;
            // This is reported only when a read thread existed, so closing while unconnected sends
            // no state message.
            USBPrinter.INSTANCE.setSerialPortState(USBPrinter.ACTION_SERIALPORT_DISCONNECTED);
        }
    }

    public void onCreate() {
        readerActive = false;
        SERVICE_CONNECTED = true;
        usbManager = (UsbManager) this.getSystemService(USB_SERVICE);
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate this service after killing it unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeConnection();
        SERVICE_CONNECTED = false;
        usbManager = null;
        super.onDestroy();
    }
}
