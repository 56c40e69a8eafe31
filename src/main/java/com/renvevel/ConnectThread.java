package com.renvevel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * This thread runs while attempting to make an outgoing connection with a
 * device. It runs straight through; the connection either succeeds or fails.
 */
final class ConnectThread extends Thread {
    private final BluetoothSocket socket;
    private final BluetoothDevice device;
    private BluetoothPrinter printer;

    public ConnectThread(BluetoothPrinter printer, BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
        BluetoothSocket tmp = null;

        // Get a BluetoothSocket for a connection with the given BluetoothDevice
        try {
            // this is an insecure rfcomm connection request
            tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.sppUuid);
        } catch (IOException e) {
            DebugLog.logException("create() failed", e);
        }
        // Stays null when socket creation failed.
        socket = tmp;
    }

    /**
     * Closing the socket from another thread makes a blocked connect() in run() throw an
     * IOException, which takes the failure path.
     */
    public final void cancel() {
        DebugLog.logTrace();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            DebugLog.logException("close() of connect socket failed", e);
        }
    }

    @Override
    public final void run() {
        setName("ConnectThread");

        // Cancel discovery before connecting
        printer.bluetoothAdapter.cancelDiscovery();

        // Make a connection to the BluetoothSocket
        try {
            // This is a blocking call and will only return on a successful
            // connection or an exception. A socket that could not be made fails the same way.
            if (socket == null) {
                throw new IOException("no socket");
            }
            socket.connect();
        } catch (IOException e) {
            DebugLog.logTrace("*** Connect IOE - 1 ***");

            DebugLog.logTrace("Error " + e.getMessage());

            printer.connectionFailed();

            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e2) {
                DebugLog.logTrace("*** Connect IOE - 2 ***");
            }
            // After a failed attempt the printer is restarted through the shared instance rather
            // than the printer field.
            BluetoothPrinter.INSTANCE.start();
            return;
        }

        // Reset the ConnectThread because we're done
        synchronized (BluetoothPrinter.INSTANCE) {
            printer.connectThread = null;
        }

        // Start the connected thread
        printer.onConnectionEstablished(socket, device);
    }
}
