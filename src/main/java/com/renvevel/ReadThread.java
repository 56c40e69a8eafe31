/*
 * Opens the USB serial port for UsbSerialService and pumps its incoming bytes on a background
 * thread. The constructor opens the port on the caller's thread and reports the result through
 * USBPrinter before the thread starts. run then calls receive while readerActive is set and sleeps
 * in 10 ms steps while it is not. It ends when receive fails, when interrupted, or when the
 * service's port is cleared or replaced.
 */
package com.renvevel;

import com.renvevel.serial.SerialPort;

/**
 * Opens the serial port on the service's device connection and then, while reading is active,
 * moves the bytes the device sends into the port's buffer, until the port is closed. While
 * reading is stopped, the device keeps what it sends until reading restarts.
 */
class ReadThread extends Thread {
    final UsbSerialService service;

    ReadThread(UsbSerialService service, byte interfaceIndex) {
        this.service = service;
        service.serialPort = SerialPort.open(service.usbDevice, service.usbConnection, interfaceIndex);
        if (service.serialPort == null) {
            USBPrinter.INSTANCE.setSerialPortState(USBPrinter.ACTION_SERIALPORT_NOT_SUPPORTED);
        } else {
            // Reading is switched on only when the port opened.
            service.readerActive = true;
            USBPrinter.INSTANCE.setSerialPortState(USBPrinter.ACTION_SERIALPORT_CONNECTED);
        }
    }

    @Override
    public void run() {
        setName("ReadThread");
        SerialPort port = service.serialPort;
        // Ends as soon as the service drops this port or swaps in another, so an old thread never
        // reads a newer port.
        while (port != null && port == service.serialPort) {
            if (service.readerActive) {
                if (!port.receive()) {
                    return;
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
