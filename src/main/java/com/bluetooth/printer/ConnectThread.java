/*
 * Opens an insecure RFCOMM connection to one printer device on its own thread and, on success,
 * passes the socket and device to the printer's onConnected(). The socket is made in the
 * constructor, so run() must come after it. cancel() closes that same socket from another thread,
 * which makes a blocking connect() throw and take the failure path.
 */
package com.bluetooth.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import com.renvevel.DebugLog;

final class ConnectThread extends Thread {
	private final BluetoothDevice device;
	private final BluetoothSocket socket;
	final BluetoothPrinter printer;

	public ConnectThread(BluetoothPrinter printer,
			BluetoothDevice device) {
		super();
		this.printer = printer;
		// tmp lets the final field be assigned once even when socket creation throws, in which
		// case socket stays null.
		BluetoothSocket tmp = null;
		this.device = device;
		try {
			tmp = device
					.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.BTP_UUID);
		} catch (IOException e) {
			DebugLog.logException("create() failed", e);
		}
		socket = tmp;
	}

	public final void run() {
		setName("ConnectThread");
		// Discovery is stopped first because an ongoing scan slows a Bluetooth connect.
		printer.adapter.cancelDiscovery();
		try {
			// A socket that could not be made fails as a refused connect does.
			if (socket == null)
				throw new IOException("no socket");
			socket.connect();
		} catch (IOException e) {
			DebugLog.logException("Connect failed : ", e);
			// On failure the socket is closed and start() runs again; onConnected() is skipped.
			BluetoothPrinter.connectionFailed(printer);
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e2) {
				DebugLog.logException(
						"unable to close() socket during connection failure",
						e2);
			}
			BluetoothPrinter.INSTANCE.start();
			return;
		}
		synchronized (BluetoothPrinter.INSTANCE) {
			BluetoothPrinter.clearConnectThread(printer);
		}
		printer.onConnected(socket, device);
		return;
	}

	public final void cancel() {
		DebugLog.logTrace();
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			DebugLog.logException("close() of connect socket failed", e);
		}
	}
}
