/*
 * Drives PrinterExample end to end under Robolectric, one driver at a time: it connects the
 * driver, waits for it to connect, prints, reports what the printer received, then closes the
 * driver before the next one starts. Three Bluetooth drivers share the one paired printer address;
 * the USB driver runs last against the attached USB printer and the service obtained before
 * attaching it. Each driver gets its own Messages, so its report lists only the messages that
 * driver sent. The main looper is idled by hand wherever queued work must run before the next
 * step.
 */
package com.example.printing;

import static com.renvevel.testing.PrinterLink.await;
import static com.renvevel.testing.PrinterLink.socketOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.Message;

import com.renvevel.DebugLog;
import com.renvevel.UsbSerialService;
import com.renvevel.testing.PrinterLink;
import com.renvevel.testing.PrinterLink.Messages;
import com.renvevel.testing.PrinterLink.Received;

import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the phone's part for PrinterExample on Robolectric: the Bluetooth adapter on with one
 * paired printer, one attached USB printer, and prints what each printer received in hex with the
 * driver's status messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	private static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PrinterLink.pairedPrinter(ADDRESS, "BTP-01");
		// The service handle is kept so that the USB printer's received bytes can be read from it
		// after printing.
		UsbSerialService service = PrinterLink.serialService();
		PrinterLink.attachUsbPrinter();

		// A fresh Messages per driver keeps earlier drivers' messages out of this driver's report.
		Messages handler = new Messages();
		PrinterExample.connectV09(activity, handler, ADDRESS);
		Received received = connected(com.bluetooth.printer.BluetoothPrinter.INSTANCE,
				com.bluetooth.printer.BluetoothPrinter.INSTANCE::getState);
		PrinterExample.printV09();
		report("com.bluetooth.printer.BluetoothPrinter", received, handler);
		com.bluetooth.printer.BluetoothPrinter.INSTANCE.closeService();

		handler = new Messages();
		PrinterExample.connectV101(activity, handler, ADDRESS);
		received = connected(com.printer.bluetooth.BluetoothPrinter.INSTANCE,
				com.printer.bluetooth.BluetoothPrinter.INSTANCE::getState);
		PrinterExample.printV101();
		report("com.printer.bluetooth.BluetoothPrinter", received, handler);
		com.printer.bluetooth.BluetoothPrinter.INSTANCE.closeService();

		handler = new Messages();
		PrinterExample.connectV1010(activity, handler, ADDRESS);
		received = connected(com.renvevel.BluetoothPrinter.INSTANCE, com.renvevel.BluetoothPrinter.INSTANCE::getState);
		PrinterExample.printV1010();
		report("com.renvevel.BluetoothPrinter", received, handler);
		com.renvevel.BluetoothPrinter.INSTANCE.closeService();

		handler = new Messages();
		PrinterExample.startUsb(activity, handler);
		// Runs what startUsb queued on the main looper before connectUsb is called, since nothing
		// else drives the looper in this test.
		shadowOf(Looper.getMainLooper()).idle();
		PrinterExample.connectUsb();
		received = PrinterLink.usbReceived(service);
		PrinterExample.printUsb();
		report("com.renvevel.USBPrinter", received, handler);
		com.renvevel.USBPrinter.INSTANCE.onActivityDestroy();
	}

	/** Waits for the driver to connect (its state 3) and reads the bytes its printer receives. */
	private static Received connected(Object printer, IntSupplier state) {
		await(() -> state.getAsInt() == 3);
		return new Received(socketOf(printer));
	}

	/**
	 * Waits until the received bytes stop growing, then prints their count and hex, then every
	 * value of every message the driver posted. The loop samples the length, sleeps 1.5 s and
	 * repeats while nothing has arrived or the length changed: 0 then 40 repeats, 40 then 40 stops
	 * with count 40.
	 */
	private static void report(String driver, Received received, Messages handler) throws InterruptedException {
		// A pipe's reader wakes at least once a second, so the bytes are all in after a quiet second.
		int count;
		do {
			count = received.bytes().length;
			Thread.sleep(1500);
		} while (count == 0 || received.bytes().length != count);
		System.out.println("== " + driver + ": " + count + " bytes");
		System.out.println(DebugLog.bytesToHex(received.bytes()));
		// Handler messages are delivered on the main looper, so it is idled first or
		// handler.received would miss them.
		shadowOf(Looper.getMainLooper()).idle();
		for (Message message : handler.received)
			for (String key : message.getData().keySet())
				System.out.println("   handler " + message.what + ": " + message.getData().get(key));
	}
}
