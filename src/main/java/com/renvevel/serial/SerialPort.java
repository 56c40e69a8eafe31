/*
 * A USB serial port over one interface's bulk endpoints. open finds the endpoints and claims the
 * interface, and the constructor binds a reusable UsbRequest to the IN endpoint. One thread calls
 * receive in a loop, which waits for each packet and queues its bytes, while another drains them
 * through available and readByte; the ConcurrentLinkedQueue lets the two threads share the buffer.
 * write sends synchronously on the OUT endpoint.
 */
package com.renvevel.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A USB serial port: writes go out on the bulk OUT endpoint of one interface of the device, and
 * packets from its bulk IN endpoint are buffered for available() and readByte().
 */
public class SerialPort {
    private static final int WRITE_TIMEOUT = 2000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint outEndpoint;
    private final UsbRequest request = new UsbRequest();
    /**
     * Sized to the IN endpoint's largest packet, so one receive holds a whole packet.
     */
    private final ByteBuffer packet;
    private final ConcurrentLinkedQueue<Byte> received = new ConcurrentLinkedQueue<>();

    private SerialPort(UsbDeviceConnection connection, UsbInterface usbInterface,
                       UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.outEndpoint = outEndpoint;
        this.packet = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
        request.initialize(connection, inEndpoint);
    }

    /**
     * Claims the given interface of the device; null when there is no connection or the interface
     * lacks a bulk IN and a bulk OUT endpoint.
     */
    public static SerialPort open(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        if (device == null || connection == null || interfaceIndex >= device.getInterfaceCount()) {
            return null;
        }
        UsbInterface usbInterface = device.getInterface(interfaceIndex);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // If an interface has several bulk endpoints in one direction, the last one found is used.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                in = endpoint;
            } else {
                out = endpoint;
            }
        }
        // The true flag asks Android to detach any kernel driver holding the interface so it can
        // be claimed.
        if (in == null || out == null || !connection.claimInterface(usbInterface, true)) {
            return null;
        }
        return new SerialPort(connection, usbInterface, out, in);
    }

    public void write(byte[] data) {
        // Blocks for up to WRITE_TIMEOUT milliseconds.
        connection.bulkTransfer(outEndpoint, data, data.length, WRITE_TIMEOUT);
    }

    /**
     * Waits for the next packet from the device and buffers it; false once the port is closed.
     */
    public boolean receive() {
        packet.clear();
        // requestWait blocks until some request on the connection completes; anything but this
        // request is treated as closed.
        if (!request.queue(packet) || connection.requestWait() != request) {
            return false;
        }
        // flip limits reading to the bytes the transfer wrote into the buffer.
        packet.flip();
        while (packet.hasRemaining()) {
            received.add(packet.get());
        }
        return true;
    }

    public int available() {
        return received.size();
    }

    /**
     * Call only when available() is above zero: poll returns null on an empty queue, and unboxing
     * it throws.
     */
    public byte readByte() {
        return received.poll();
    }

    public void close() {
        request.close();
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
