package com.printer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import com.renvevel.DebugLog;

/**
 * This thread runs while attempting to make an outgoing connection with a
 * device. It runs straight through; the connection either succeeds or fails.
 */
final class ConnectThread extends Thread {

	/**
	 * The Bluetooth socket.
	 */
	private final BluetoothSocket socket;

	/**
	 * The Bluetooth device to connect to.
	 */
	private final BluetoothDevice device;

	/**
	 * The Bluetooth printer that this thread is used with.
	 */
	private BluetoothPrinter printer;

	/**
	 * Constructs a new thread for the Bluetooth printer and Bluetooth device
	 * given as arguments.
	 *
	 * @param aPrinter
	 *            the Bluetooth printer that this thread is used with
	 * @param aDevice
	 *            the Bluetooth device to connect to
	 */
	public ConnectThread(final BluetoothPrinter aPrinter,
			final BluetoothDevice aDevice) {
		super();
		this.printer = aPrinter;
		this.device = aDevice;

		BluetoothSocket tmp = null;

		// Get a BluetoothSocket for a connection with the given
		// BluetoothDevice
		try {
			// The socket uses the printer's service UUID. A failure is only logged, and the final
			// field is assigned once after the try.
			tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.sppUuid);
		} catch (IOException e) {
			DebugLog.logException("create() failed", e);
		}
		socket = tmp;
	}

	/** {@inheritDoc} */
	public final void run() {
		// The name identifies this thread in logs and thread dumps.
		setName("ConnectThread"); // $NON-NLS-1$

		// Always cancel discovery before connecting
		printer.bluetoothAdapter.cancelDiscovery();

		// Make a connection to the BluetoothSocket
		try {
			// This is a blocking call and will only return on a
			// successful connection or an exception. A socket that could not be made fails the
			// same way.
			if (socket == null) {
				throw new IOException("no socket");
			}
			socket.connect();
		} catch (IOException e) {
			DebugLog.logTrace("*** Connect IOE - 1 ***"); // $NON-NLS-1$
			// The failure is reported first, then the socket is closed, then the printer service
			// restarts.
			printer.connectionFailed();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e2) {
				DebugLog.logTrace("*** Connect IOE - 2 ***"); // $NON-NLS-1$
			}
			// Restart the service
			BluetoothPrinter.INSTANCE.start();
			return;
		}

		// Reset the ConnectThread because we're done
		synchronized (BluetoothPrinter.INSTANCE) {
			printer.connectThread = null;
		}

		// Start the connected thread
		printer.onSocketConnected(socket, device);
	}

	/**
	 * Closes the connect socket and causes the thread to finish.
	 */
	public final void cancel() {
		// May be called from another thread. Closing the socket makes a blocked connect() throw,
		// and run then takes its failure path.
		DebugLog.logTrace();

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			DebugLog.logException("close() of connect socket failed", e); // $NON-NLS-1$
		}
	}
}
