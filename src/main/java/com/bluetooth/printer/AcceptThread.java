/*
 * Waits on an RFCOMM server socket for a printer to connect, and passes the first socket accepted
 * while the printer is listening or connecting to printer.onConnected. Sockets that arrive in any
 * other state are closed and the wait resumes. cancel closes the server socket, which ends a
 * blocked accept and so the thread.
 */
package com.bluetooth.printer;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import com.renvevel.DebugLog;

/**
 * Listens for an incoming connection from a printer and hands an accepted socket to the printer
 * while it is listening or connecting.
 */
final class AcceptThread extends Thread {
	final BluetoothServerSocket serverSocket;
	final BluetoothPrinter printer;

	AcceptThread(BluetoothPrinter printer) {
		this.printer = printer;
		BluetoothServerSocket tmp = null;
		try {
			tmp = printer.adapter.listenUsingInsecureRfcommWithServiceRecord(
					BluetoothPrinter.NAME, BluetoothPrinter.BTP_UUID);
		} catch (IOException e) {
			DebugLog.logException("listen() failed", e);
		}
		// When listen fails the field stays null and run returns at once, so the thread does
		// nothing.
		serverSocket = tmp;
	}

	public final void run() {
		setName("AcceptThread");
		if (serverSocket == null)
			return;
		while (true) {
			BluetoothSocket socket;
			try {
				// Blocks until a connection arrives; it throws once cancel closes the server
				// socket, which ends the thread.
				socket = serverSocket.accept();
			} catch (IOException e) {
				DebugLog.logException("accept() failed", e);
				return;
			}
			// The state check and the handoff happen under the printer's lock so the state cannot
			// change between them.
			synchronized (printer) {
				if (printer.state == BluetoothPrinter.STATE_LISTEN
						|| printer.state == BluetoothPrinter.STATE_CONNECTING) {
					printer.onConnected(socket, socket.getRemoteDevice());
					// Only one socket is ever handed over; the thread ends after it.
					return;
				}
				try {
					socket.close();
				} catch (IOException e) {
					DebugLog.logException("Could not close unwanted socket", e);
				}
			}
		}
	}

	public final void cancel() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			DebugLog.logException("close() of server failed", e);
		}
	}
}
