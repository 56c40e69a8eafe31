package com.bluetooth.printer;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.renvevel.DebugLog;

/**
 * Tracks writes through pendingWrites: one token per write, removed by the read loop.
 */
final class ConnectedThread extends Thread {
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final BluetoothSocket socket;
	private boolean cancelled = false;
	final BluetoothPrinter printer;

	public ConnectedThread(BluetoothPrinter bluetoothprinter,
			BluetoothSocket bluetoothsocket) {
		super();
		printer = bluetoothprinter;
		InputStream inputstream = null;
		OutputStream outputstream = null;
		socket = bluetoothsocket;
		try {
			inputstream = bluetoothsocket.getInputStream();
			outputstream = bluetoothsocket.getOutputStream();
		} catch (IOException ioexception) {
			DebugLog.logException("temp sockets not created", ioexception);
		}
		inputStream = inputstream;
		outputStream = outputstream;
	}

	public final void run() {
		// Only a one-byte read can acknowledge; longer input is discarded.
		byte b[] = new byte[1024];

		while (!cancelled) {
			try {
				int i = inputStream.available();
				// With no input waiting, a pending token is removed without an acknowledgement.
				if (i == 0 && printer.pendingWrites.peek() != null)
					printer.pendingWrites.take();
				// a single 0xAA byte from the printer acknowledges a pending write
				if (i != 0 && inputStream.read(b) == 1 && b[0] == -86)
					printer.pendingWrites.poll();
			} catch (IOException ioexception) {
				DebugLog.logException("disconnected", ioexception);
				printer.stopConnectionIfActive();
				return;
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}
		}
	}

	public final void write(byte abyte0[]) {
		try {
			// The token is queued before sending so an early acknowledgement finds it.
			printer.pendingWrites.put(new Byte[1]);
			outputStream.write(abyte0);
		} catch (IOException ioexception) {
			printer.stopConnectionIfActive();
		} catch (InterruptedException interruptedexception) {
			interruptedexception.printStackTrace();
		}
	}

	public final void cancel() {
		cancelled = true;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ioexception) {
			return;
		} catch (Exception e) {
			return;
		}
	}
}
