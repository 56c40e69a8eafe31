/*
 * Shows the calls an app makes for each driver, as static methods the launcher runs in order. Each
 * Bluetooth driver is started with the activity and a Handler and then told the printer address;
 * printing follows only once connected. The USB driver is started with a context and handler, then
 * connected, then printed to.
 */
package com.example.printing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.renvevel.USBPrinter;

/**
 * How an app prints through each driver: it starts the driver with its Handler and chooses the
 * printer by its address (in onCreate), then prints (on a button press, once connected).
 */
public final class PrinterExample {

	private PrinterExample() {
	}

	public static void connectV09(Activity activity, Handler handler, String address) {
		com.bluetooth.printer.BluetoothPrinter.INSTANCE.initService(activity, handler);
		// The oldest driver connects by address here, while the two later ones are given a
		// preferred printer instead.
		com.bluetooth.printer.BluetoothPrinter.INSTANCE.connectToPrinterUsingMacAddress(address);
	}

	public static void printV09() {
		com.bluetooth.printer.BluetoothPrinter.INSTANCE.printTextLine("Hello from V 0.9");
		com.bluetooth.printer.BluetoothPrinter.INSTANCE.printUnicodeText("\u0CA8\u0CAE\u0CB8\u0CCD\u0C95\u0CBE\u0CB0");
	}

	public static void connectV101(Activity activity, Handler handler, String address) {
		com.printer.bluetooth.BluetoothPrinter.INSTANCE.initService(activity, handler);
		com.printer.bluetooth.BluetoothPrinter.INSTANCE.setPreferredPrinter(address);
	}

	/**
	 * InterruptedException comes from this driver's printTextLine, so callers must handle it.
	 */
	public static void printV101() throws InterruptedException {
		com.printer.bluetooth.BluetoothPrinter.INSTANCE.printTextLine("Hello from V 1.0.1");
	}

	public static void connectV1010(Activity activity, Handler handler, String address) {
		com.renvevel.BluetoothPrinter.INSTANCE.initService(activity, handler);
		// This driver also needs the activity when the printer is chosen.
		com.renvevel.BluetoothPrinter.INSTANCE.setPreferredPrinter(address, activity);
	}

	public static void printV1010() {
		// This driver takes text through addText before print is called.
		com.renvevel.BluetoothPrinter.INSTANCE.addText("Hello from 1.0.10");
		com.renvevel.BluetoothPrinter.INSTANCE.print();
		com.renvevel.BluetoothPrinter.INSTANCE.printUnicodeText("\u0CA8\u0CAE\u0CB8\u0CCD\u0C95\u0CBE\u0CB0");
	}

	public static void startUsb(Context context, Handler handler) {
		USBPrinter.INSTANCE.initServices(context, handler);
	}

	public static boolean connectUsb() {
		// Returns the driver's own result of the connection attempt.
		return USBPrinter.INSTANCE.connectPrinter();
	}

	public static void printUsb() {
		USBPrinter.INSTANCE.printText("Hello from USB");
	}
}
