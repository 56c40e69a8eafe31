package com.renvevel;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
final class ConnectedThread extends Thread {
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private boolean cancelled = false;
    private BluetoothPrinter printer;

    /**
     * If the streams cannot be obtained, both fields stay null.
     */
    public ConnectedThread(BluetoothPrinter printer, BluetoothSocket socket) {
        this.printer = printer;
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            DebugLog.logException("temp sockets not created", e);
        }

        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     */
    public final void write(byte[] buffer) {
        try {
            outputStream.write(buffer);
        } catch (IOException e) {
            // Any write failure drops the whole connection.
            printer.disconnectFromPrinter();
        }
    }

    @Override
    public final void run() {
        // A piece shorter than a status reply is read no further than the printer's scratch buffer
        // has room for, so a status that arrives in pieces is gathered there across reads; a whole
        // reply or more is read at once, and an overflow starts the gathering again.
        byte[] buffer = new byte[32];
        int bytes;
        int dataIn;

        int writePosition = 0;
        String hexCode;

        // Runs until cancel() sets the flag, an IOException ends the loop, or the printer reports
        // it is switched off and gets disconnected.
        while (!cancelled) {
            try {
                // when nothing is pending, drop the oldest queued command
                if (((dataIn = inputStream.available()) == 0) && (printer.commandQueue.peek() != null)) {
                    printer.commandQueue.take();
                }

                if (dataIn != 0) {
                    bytes = inputStream.read(buffer, 0, (dataIn < printer.scratchBuffer.length)
                            ? printer.scratchBuffer.length - printer.scratchLength : buffer.length);

                    if (bytes > 0) {
                        // A byte compares as a sign-extended int, so this matches a single 0xAA
                        // byte; that byte on its own removes one queued command, if any.
                        if ((bytes == 1) && (buffer[0] == 0xFFFFFFAA)) {
                            printer.commandQueue.poll();
                        } else {
                            try {
                                for (int i = 0; i < bytes; ++i) {
                                    // As with 0xAA above, 0xFFFFFFF8 matches the byte 0xF8; bytes
                                    // 0x60 and 0xF8 are never stored in the scratch buffer.
                                    if ((buffer[i] != 0x60) && (buffer[i] != 0xFFFFFFF8) && (buffer[0] != 0x24)) {
                                        printer.scratchBuffer[writePosition++] = buffer[i];
                                        printer.scratchLength++;
                                    }
                                }

                            } catch (ArrayIndexOutOfBoundsException e) {
                                // When the scratch buffer overflows, everything gathered so far is
                                // thrown away and collection starts again from position 0.
                                printer.scratchLength = 0;
                                writePosition = 0;
                                Arrays.fill(printer.scratchBuffer, (byte) 0x00);
                            }
                        }
                    }

                    // A status message is checked once 4 or 8 bytes have been gathered; both
                    // counters restart at 0 after the check.
                    if ((printer.scratchLength == 4) || (printer.scratchLength == 8)) {
                        hexCode = DebugLog.bytesToHex(printer.scratchBuffer);

                        printer.scratchLength = 0;
                        writePosition = 0;

                        // Cases match bytesToHex output: upper-case pairs, each followed by a
                        // space, including after the last one.
                        switch (hexCode) {
                            case "1B 00 55 00 ":
                                printer.sendStatusMessage("Bluetooth Printer is Switched Off");
                                printer.sendStatusMessage(BluetoothPrinter.PRINTER_SWITCHED_OFF, "Bluetooth Printer is Switched Off");
                                printer.disconnectFromPrinter();
                                break;

                            case "1B 00 66 00 ":
                                printer.sendStatusMessage("PAPER OUT");
                                printer.sendStatusMessage(BluetoothPrinter.PRINTER_PAPER_OUT, "PAPER OUT");
                                break;

                            case "1B 00 67 00 ":
                                printer.sendStatusMessage("PAPER IN");
                                printer.sendStatusMessage(BluetoothPrinter.PRINTER_PAPER_IN, "PAPER IN");
                                break;

                            case "1B 00 68 00 ":
                                printer.sendPrintFinish("PRINTING FINISH");
                                break;
                            default:
                                // 1b 42 xx 00 (85% Battery)
                                if (hexCode.startsWith("1B 42 ")) {
                                    String strArr[] = hexCode.split(" ");

                                    String strHexValue = strArr[2];
                                    // The third byte is read as hex, e.g. "1B 42 55 00 " gives
                                    // 0x55 = 85, reported as "85%".
                                    int iValue = Integer.decode("0x" + strHexValue).intValue();
                                    printer.sendStatusMessage("Battery level: " + String.valueOf(iValue) + "%");
                                    printer.sendStatusMessage(BluetoothPrinter.BATTERY_CHARGE_LEVEL, String.valueOf(iValue));
                                }
                                // The sticker feed count as a two-byte hexadecimal value, high byte first
                                else if (hexCode.startsWith("1B 45 ")) {
                                    String strArr[] = hexCode.split(" ");
                                    String strHexValue = strArr[2] + strArr[3];
                                    int stickerFeeds = Integer.decode("0x" + strHexValue).intValue();
                                    printer.sendStatusMessage(BluetoothPrinter.STICKER_FEEDS, String.valueOf(stickerFeeds));
                                }
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                DebugLog.logException("disconnected", e);
                printer.disconnectFromPrinter();
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sets the stop flag and closes the socket so that a blocked read in run() fails and the loop
     * exits.
     */
    public final void cancel() {
        cancelled = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e2) {
        }
    }
}
