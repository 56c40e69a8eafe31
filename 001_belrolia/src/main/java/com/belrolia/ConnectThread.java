package com.belrolia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Runs one connection attempt off the caller's thread, because connect() blocks.
 */
final class ConnectThread extends Thread {
	private final BluetoothSocket socket;
	private final BluetoothDevice device;
	final BluetoothPrinter printer;

	public ConnectThread(BluetoothPrinter printer, BluetoothDevice device) {
		this.printer = printer;
		this.device = device;
		BluetoothSocket tmp = null;
		try {
			tmp = device.createRfcommSocketToServiceRecord(BluetoothPrinter.BTP_UUID);
		} catch (IOException e) {
			DebugLog.logException("create() failed", e);
		}
		// The socket is created up front so cancel() can close it from another thread while
		// connect() is blocked.
		socket = tmp;
	}

	@Override
	public final void run() {
		setName("ConnectThread");
		// Always cancel discovery because it will slow down a connection
		printer.adapter.cancelDiscovery();
		try {
			// This is a blocking call and will only return on a
			// successful connection or an exception
			socket.connect();
		} catch (IOException e) {
			DebugLog.logException("Connect failed : ", e);
			// On failure: report it, close the socket, then restart the printer through start().
			BluetoothPrinter.connectionFailed(printer);
			// Close the socket
			try {
				socket.close();
			} catch (IOException e2) {
				DebugLog.logException("unable to close() socket during connection failure", e2);
			}
			BluetoothPrinter.INSTANCE.start();
			return;
		}

		// Reset the ConnectThread because we're done
		synchronized (BluetoothPrinter.INSTANCE) {
			BluetoothPrinter.resetConnectThread(printer);
		}
		// Start the connected thread
		printer.connected(socket, device);
	}

	/**
	 * Closing the socket makes a blocked connect() throw IOException, which runs the failure path
	 * in run(), including start().
	 */
	public final void cancel() {
		DebugLog.logTrace();
		try {
			socket.close();
		} catch (IOException e) {
			DebugLog.logException("close() of connect socket failed", e);
		}
	}
}
