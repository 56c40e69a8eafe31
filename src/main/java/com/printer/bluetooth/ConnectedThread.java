package com.printer.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import com.renvevel.DebugLog;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
final class ConnectedThread extends Thread {

	/**
	 * The Bluetooth socket to the connecting device.
	 */
	private final BluetoothSocket socket;

	/**
	 * The input stream of the connection.
	 */
	private final InputStream inputStream;

	/**
	 * The output stream of the connection.
	 */
	private final OutputStream outputStream;

	/**
	 * The Bluetooth printer that this thread is used with.
	 */
	private BluetoothPrinter printer;

	/**
	 * Flag that indicates that the thread has been cancelled.
	 */
	private boolean cancelled = false;

	/**
	 * Constructs a new thread to handle the connection for the Bluetooth
	 * printer and the Bluetooth socket given as arguments.
	 * 
	 * @param aPrinter
	 *            the Bluetooth printer that this thread is used with
	 * @param aSocket
	 *            the Bluetooth socket to the printing device
	 */
	public ConnectedThread(final BluetoothPrinter aPrinter,
			final BluetoothSocket aSocket) {
		// Stream failures are only logged. The temporaries let the final fields be assigned
		// exactly once.
		super();
		this.printer = aPrinter;
		this.socket = aSocket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		// Get the BluetoothSocket input and output streams
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			DebugLog.logException("temp sockets not created", e); // $NON-NLS-1$
		}

		inputStream = tmpIn;
		outputStream = tmpOut;
	}

	/** {@inheritDoc} */
	public final void run() {
		// Each read takes no more than printer.receiveBuffer has room for, so a frame that arrives
		// in pieces is assembled there across reads.
		byte[] buffer = new byte[32];
		int bytes;
		// Keep listening to the InputStream until cancelled
		while (!cancelled) {
			// available() is polled instead of blocking in read, so the loop rechecks cancelled
			// between reads.
			try {
				// Read from the InputStream

				int available = inputStream.available();
				// Release a pending write token when nothing is waiting
				if (available == 0 && printer.tokenQueue.peek() != null) {
					// write() puts one token per send. The only takes are here, when input is
					// idle, and on an acknowledgement.
					printer.tokenQueue.take();
				}

				if (available == 0) {
					continue;
				}

				bytes = inputStream.read(buffer, 0, printer.receiveBuffer.length - printer.receivedCount);
				if (bytes > 0) {
					// A single 0xAA byte acknowledges a write
					if (bytes == 1 && buffer[0] == (byte) 0xAA) {
						// An acknowledgement only consumes the token, if one is still pending, and is
						// never copied into the receive buffer.
						printer.tokenQueue.poll();
						continue;
					} else {
						try {
							// Appends at receivedCount. If the chunk would overrun receiveBuffer,
							// the catch discards everything gathered so far, including this chunk.
							System.arraycopy(buffer, 0, printer.receiveBuffer,
									printer.receivedCount, bytes);
						} catch (ArrayIndexOutOfBoundsException e) {
							printer.receivedCount = 0;
							bytes = 0;
							Arrays.fill(printer.receiveBuffer, (byte) 0);
						}

						printer.receivedCount += bytes;
						DebugLog.logTrace("Read Length : " + bytes);
						DebugLog.logTrace("readBytes : "
								+ printer.receivedCount);
						DebugLog.logTrace("buffer from Printer : "
								+ DebugLog.bytesToHex(buffer));
						DebugLog.logTrace("Reading from Printer :"
								+ DebugLog.bytesToHex(printer.receiveBuffer));
					}
				}

				// A status is decoded only when exactly 4 or 8 bytes have accumulated; any other
				// count keeps gathering.
				if (printer.receivedCount != 4 && printer.receivedCount != 8) {
					continue;
				}

				// The case labels expect each byte as two hex digits followed by a space.
				String rBuffer = DebugLog
						.bytesToHex(printer.receiveBuffer);

				DebugLog.logTrace("Reading buf Printer :" + rBuffer); //$NON-NLS-1$

				// Reset before the switch, so the next frame starts at index 0 whatever branch
				// runs.
				printer.receivedCount = 0;
				int iPercentage = 0;
				switch (rBuffer) {
				case BluetoothPrinter.POWER_OFF_ACK: {
					printer.updateStatusMessage("Bluetooth Printer is Switched Off"); //$NON-NLS-1$
					printer.sendHandlerMessage(BluetoothPrinter.PRINTER_SWITCHED_OFF,
							"Bluetooth Printer is Switched Off"); //$NON-NLS-1$
					printer.disconnectFromPrinter();
					break;
				}

				case BluetoothPrinter.PAPER_IN_ACK: {
					printer.updateStatusMessage("PAPER IN"); //$NON-NLS-1$
					printer.sendHandlerMessage(BluetoothPrinter.PRINTER_PAPER_IN, "PAPER IN"); //$NON-NLS-1$
					break;
				}
				case BluetoothPrinter.PAPER_OUT_ACK: {
					printer.updateStatusMessage("PAPER OUT"); //$NON-NLS-1$
					printer.sendHandlerMessage(BluetoothPrinter.PRINTER_PAPER_OUT, "PAPER OUT"); //$NON-NLS-1$
					break;
				}
				default: {
					if (rBuffer.startsWith("1B 42 ")) { //$NON-NLS-1$
						String[] hexBytes = rBuffer.split(" "); //$NON-NLS-1$
						// The third byte is the level, e.g. "1B 42 5A ..." gives
						// Integer.decode("0x5A") = 90, shown as "Battery level: 90%".
						iPercentage = Integer.decode("0x" + hexBytes[2]);
						printer.updateStatusMessage("Battery level: " + String.valueOf(iPercentage)
										+ "%"); //$NON-NLS-1$
						printer.sendHandlerMessage(BluetoothPrinter.BATTERY_CHARGE_LEVEL,
								String.valueOf(iPercentage));
					}
					break;
				}
				}
			} catch (IOException e) {
				DebugLog.logException("disconnected", e); // $NON-NLS-1$
				// A read failure means the link is gone, so the printer disconnects and the loop
				// ends.
				printer.disconnectFromPrinter();
				break;
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Writes the buffer to the OutputStream of the socket.
	 * 
	 * @param buffer
	 *            the data to send
	 */
	public final void write(final byte[] buffer) {
		try {

			// The token is queued before sending, so the reader can release it when the
			// acknowledgement arrives.
			printer.tokenQueue.put(new Byte[1]);
			outputStream.write(buffer);
		} catch (IOException e) {
			printer.disconnectFromPrinter();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the connected socket and causes the thread to finish.
	 */
	public final void cancel() {
		// The flag is set before closing, so run leaves its loop at the next check.
		cancelled = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			// ignore
		}
	}

}
