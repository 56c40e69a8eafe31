/*
 * Owns a connected printer socket. write() queues one marker in the printer's pendingWrites per
 * call, then sends the bytes. run() polls the input stream and removes markers as the printer
 * answers. An IOException on either side calls stopConnectionIfActive(). cancel() sets a flag that
 * ends the loop and closes the socket.
 */
package com.bluetooth.printer;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.renvevel.DebugLog;

final class ConnectedThread extends Thread {
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final BluetoothSocket socket;
	/**
	 * run() reads this on each pass, and only cancel() sets it.
	 */
	private boolean cancelled = false;
	final BluetoothPrinter printer;

	public ConnectedThread(BluetoothPrinter printer,
			BluetoothSocket socket) {
		super();
		this.printer = printer;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		this.socket = socket;
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			DebugLog.logException("temp sockets not created", e);
		}
		inputStream = tmpIn;
		outputStream = tmpOut;
	}

	public final void run() {
		byte[] buffer = new byte[1024];

		while (!cancelled) {
			try {
				int available = inputStream.available();
				// With no input waiting and a marker queued, take() removes the head marker; with
				// nothing queued and no input, the loop just spins.
				if (available == 0 && printer.pendingWrites.peek() != null)
					printer.pendingWrites.take();
				// a single 0xAA byte from the printer acknowledges a pending write
				if (available != 0 && inputStream.read(buffer) == 1 && buffer[0] == (byte) 0xAA)
					printer.pendingWrites.poll();
			} catch (IOException e) {
				DebugLog.logException("disconnected", e);
				printer.stopConnectionIfActive();
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public final void write(byte[] buffer) {
		try {
			// The marker is queued before the bytes are sent, and put() waits if the queue has no
			// room.
			printer.pendingWrites.put(new Byte[1]);
			outputStream.write(buffer);
		} catch (IOException e) {
			printer.stopConnectionIfActive();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final void cancel() {
		cancelled = true;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			return;
		} catch (Exception e) {
			return;
		}
	}
}
