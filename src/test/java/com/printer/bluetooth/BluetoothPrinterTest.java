/*
 * Robolectric tests for the shared BluetoothPrinter singleton in this package, run against a
 * simulated paired printer named NDP-01, with debug output off in setUp. The connect helper inits
 * the printer and calls setPreferredPrinter, which saves the address and connects, then waits for
 * the connected state and reads back the socket. The tests cover init with Bluetooth on or off,
 * the single-list device dialog, the connection lifecycle, connect failures through a shadow for a
 * printer that is off, the byte streams for text, images, logos and commands, and the decoding of
 * status replies.
 */
package com.printer.bluetooth;

import static com.renvevel.testing.PrinterLink.await;
import static com.renvevel.testing.PrinterLink.bytes;
import static com.renvevel.testing.PrinterLink.field;
import static com.renvevel.testing.PrinterLink.socketOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvevel.BtpCommands;
import com.renvevel.testing.PrinterLink;
import com.renvevel.testing.PrinterLink.Messages;
import com.renvevel.testing.PrinterLink.Received;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
	private static final String MAC = "00:11:22:33:44:55";
	private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
	private Activity activity;
	private Messages handler;
	private BluetoothDevice device;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Messages();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device = PrinterLink.pairedPrinter(MAC, "NDP-01");
		// Debug mode is reset before each test because the singleton keeps it and one test turns
		// it on.
		printer.setDebugService(false);
	}

	@After
	public void tearDown() {
		printer.closeService();
	}

	private Received connect() {
		printer.initService(activity, handler);
		// setPreferredPrinter both saves the address and starts the connect.
		printer.setPreferredPrinter(MAC);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		return new Received(socketOf(printer));
	}

	private String savedAddress() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("mBtpDevice", "");
	}

	@Test
	public void initServiceWithBluetoothOnIsReadyAndRefusesNulls() {
		assertTrue(printer.initService(activity, handler));
		// A successful init sets status 1 and the OK message.
		assertEquals(1, printer.getPrinterStatus());
		assertEquals("Bluetooth Printer is initialized OK", printer.getPrinterStatusMessage());
		try {
			printer.initService(activity, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		printer.closeService();
		try {
			// The one-argument init must also refuse a null context.
			printer.initService(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void initServiceWithBluetoothOffAsksToEnableItThenConnectsTheSavedPrinter() {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mBtpDevice", MAC).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		printer.initService(activity, handler);
		// With Bluetooth off, init leaves status 0 and asks for the adapter to be enabled.
		assertEquals(0, printer.getPrinterStatus());
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// A cancelled enable request is reported as "Bluetooth not enabled".
		printer.onActivityResult(2, Activity.RESULT_CANCELED, null, activity);
		assertEquals("Bluetooth not enabled", printer.getPrinterStatusMessage());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		printer.onActivityResult(2, Activity.RESULT_OK, null, activity);
		// Once the request succeeds, resuming connects to the saved printer.
		printer.onActivityResume();
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
	}

	@Test
	public void deviceListForgetsTheSavedPrinterListsPrintersAndConnectsThePickedOne() {
		PrinterLink.pairedPrinter("00:11:22:33:44:66", "Headset");
		connect();
		printer.setDebugService(true);
		// Opening the list clears the saved printer and starts discovery at once; child 0 is one
		// list holding paired printers first, then found ones.
		printer.showDeviceList(activity);
		assertEquals("", savedAddress());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
		// Only BTP-01's pairing as NDP-01 counts: the Headset device is left out.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		shadowOf(other).setName("BTP-02");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		await(() -> list.getAdapter().getCount() == 2);
		// The found device is added after the paired entry as name, newline, address.
		assertEquals("BTP-02\n00:11:22:33:44:77", list.getAdapter().getItem(1));

		// Picking it saves the address, closes the dialog, connects, stops discovery and removes
		// every receiver.
		list.performItemClick(null, 1, 0);
		assertEquals("00:11:22:33:44:77", savedAddress());
		assertFalse(dialog.isShowing());
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void anEmptyScanSaysNoDevicesFoundAndCancellingStopsIt() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
		printer.initService(activity, handler);
		printer.showDeviceList(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
		// A discovery-finished broadcast with nothing listed replaces the list with a placeholder.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("No devices found", list.getAdapter().getItem(0));

		// Clicking the placeholder saves nothing and closes the list; receivers go away
		// asynchronously, hence the await.
		list.performItemClick(null, 0, 0);
		assertEquals("", savedAddress());
		assertFalse(BluetoothPrinter.showingDeviceList);
		await(() -> shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void preferredPrinterConnectionAndActivityLifecycle() {
		connect();
		assertEquals(MAC, savedAddress());
		assertTrue(handler.texts(BluetoothPrinter.DEVICE_NAME).contains("NDP-01"));
		// Disconnecting drops to NONE, and connectToPrinter reconnects to the saved printer.
		printer.disconnectFromPrinter();
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		printer.connectToPrinter();
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);

		printer.onActivityPause();
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		printer.onActivityResume();
		// Here resuming only listens, so the connection has to come in through the accept thread's
		// server socket, reached by reflection.
		assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(printer, "acceptThread"), "serverSocket");
		shadowOf(server).deviceConnected(device);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);

		printer.closeService();
		printer.initService(activity, handler);
		printer.setPreferredPrinterWithDelay(MAC);
		// The state is read without await, so setPreferredPrinterWithDelay returns only after the
		// connect has settled.
		assertEquals(BluetoothPrinter.STATE_CONNECTED, printer.getState());
		printer.clearPreferredPrinter();
		assertEquals("", savedAddress());
	}

	@Test
	@Config(shadows = PrinterLink.SwitchedOffPrinter.class)
	public void aPrinterThatIsOffReportsTheFailureAndListensAgain() {
		printer.initService(activity, handler);
		printer.setPreferredPrinterWithDelay(MAC);
		// A failed connect gives this message and a STATE_CONNECT_EXCEPTION change, then falls
		// back to listening.
		assertEquals("Printer is not ON. Check the printer", printer.getPrinterStatusMessage());
		assertTrue(handler.has(BluetoothPrinter.MESSAGE_STATE_CHANGE, BluetoothPrinter.STATE_CONNECT_EXCEPTION));
		assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());

		// With Bluetooth off no socket can be made, and the connect fails the same way.
		handler.received.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		printer.setPreferredPrinterWithDelay(MAC);
		await(() -> handler.has(BluetoothPrinter.MESSAGE_STATE_CHANGE, BluetoothPrinter.STATE_CONNECT_EXCEPTION)
				&& printer.getState() == BluetoothPrinter.STATE_LISTEN);
	}

	@Test
	public void textIsSentInBatchesWithCp1252ForAscii() throws Exception {
		Received received = connect();
		char[] longText = new char[300];
		Arrays.fill(longText, 'x');
		// The 300 characters go out in batches, and only the total of 300 bytes is checked.
		assertTrue(printer.printText(new String(longText)));
		assertEquals(300, received.take(300).length);
		assertTrue(printer.printTextLine("Hi"));
		assertArrayEquals("Hi\n".getBytes(), received.take(3));
		assertTrue(printer.printAsciiTextLine("caf\u00e9"));
		// The ASCII variants encode é as 0xE9; the line variant adds 0x0A.
		assertArrayEquals(bytes('c', 'a', 'f', 0xE9, 0x0A), received.take(5));
		assertTrue(printer.printAsciiText("\u00e9"));
		assertArrayEquals(bytes(0xE9), received.take(1));

		// Empty text is refused while connected; after disconnecting, printing, battery requests
		// and logos are refused as not connected.
		assertFalse(printer.printText(""));
		assertEquals("No text to print", printer.getPrinterStatusMessage());
		printer.disconnectFromPrinter();
		assertFalse(printer.printAsciiTextLine("x"));
		assertEquals("Not connected to any bluetooth printer", printer.getPrinterStatusMessage());
		assertFalse(printer.GetBatteryStatus());
		assertFalse(printer.setLogo(8, 8, new byte[8]));
	}

	@Test
	public void imagesAreSentAsPaddedRows() throws Exception {
		Received received = connect();
		byte[] image = new byte[100];
		Arrays.fill(image, 0, 48, (byte) 0x0F);
		image[99] = 1;
		// Full rows are padded to 48 data bytes and the all-zero middle row is cut to a 4-byte
		// header, 108 bytes in all.
		assertTrue(printer.printImage(image));
		byte[] sent = received.take(108);
		assertArrayEquals(bytes(0x1B, 0x31, 0x30, 0x00, 0x0F), Arrays.copyOfRange(sent, 0, 5));
		assertArrayEquals(bytes(0x1B, 0x31, 0x00, 0x00), Arrays.copyOfRange(sent, 52, 56));
		assertArrayEquals(bytes(0x1B, 0x31, 0x30, 0x00, 0, 0, 0, 1, 0), Arrays.copyOfRange(sent, 56, 65));

		// A 64 by 32 file becomes 32 identical 52-byte rows, each four 0xFF bytes padded with
		// zeros.
		assertTrue(printer.printImage(PrinterLink.logoFile(activity, 64, 32)));
		sent = received.take(32 * 52);
		assertEquals(32 * 52, sent.length);
		byte[] row = Arrays.copyOf(bytes(0x1B, 0x31, 0x30, 0x00, 0xFF, 0xFF, 0xFF, 0xFF), 52);
		for (int y = 0; y < 32; y++)
			assertArrayEquals(row, Arrays.copyOfRange(sent, y * 52, y * 52 + 52));
		// A missing file is refused.
		assertFalse(printer.printImage(activity.getCacheDir() + "/missing.png"));
	}

	@Test
	public void logosAreSentWithHeaderAndChecksumThenPrinted() throws Exception {
		Received received = connect();
		assertTrue(printer.setLogo(16, 8, bytes(0xFF, 0x01)));
		// Header, two data bytes, then 0A 1B 2F; a height of 12 is refused here.
		assertArrayEquals(bytes(0x1B, 0x2A, 16, 4, 0x14, 0x01, 0xFF, 0x01, 0x0A, 0x1B, 0x2F), received.take(11));
		assertFalse(printer.setLogo(16, 12, new byte[16]));
		assertTrue(printer.printLogo());
		assertArrayEquals(bytes(0x1B, 0x2F, 0x00), received.take(3));

		String file = PrinterLink.logoFile(activity, 64, 32);
		assertTrue(printer.setLogo(file, true, false));
		// The 64 by 32 file again sends 137 bytes with 16 in the fourth header byte, while
		// unicodeSetLogo sends all 265.
		assertArrayEquals(bytes(0x1B, 0x2A, 64, 16), Arrays.copyOf(received.take(137), 4));
		assertTrue(printer.setLogo(file, true, false, 100));
		assertEquals(137, received.take(137).length);
		assertTrue(printer.unicodeSetLogo(file, true, false));
		assertEquals(6 + 256 + 3, received.take(265).length);
		// The overload that also takes a bitmap is accepted.
		assertTrue(printer.setLogo(file, true, false, 100, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertFalse(printer.setLogo(activity.getCacheDir() + "/missing.png", true, false));
	}

	@Test
	public void fontAlignmentFeedAndSwitchOffCommands() {
		Received received = connect();
		assertTrue(printer.setPrintFontSize(BtpCommands.FONT_SIZE_DOUBLE_HEIGHT));
		assertTrue(printer.setPrintFontStyle(BtpCommands.FONT_KANNADA));
		assertTrue(printer.setAlignment(BtpCommands.LEFT_ALIGN));
		assertTrue(printer.printLineFeed());
		assertTrue(printer.disableAutoSwitchOff());
		assertTrue(printer.setAutoSwitchOffTime(300, false));
		// Double height is 1B 21 0F, Kannada is 1B 74 0A and left is 1B 10 00; 300 seconds is 00
		// 00 01 2C (0x012C = 300), closed by 0 for the false flag.
		assertArrayEquals(bytes(0x1B, 0x21, 0x0F, 0x1B, 0x74, 0x0A, 0x1B, 0x10, 0x00, 0x0A, 0x1B, 0x41,
				0x1B, 0x40, 0, 0, 0x01, 0x2C, 0), received.take(19));
		// A font style passed as an alignment is refused with its own message.
		assertFalse(printer.setAlignment(BtpCommands.FONT_STYLE_BOLD));
		assertEquals("Unknown alignment command", printer.getPrinterStatusMessage());
	}

	@Test
	public void statusRequestsAndTheirRepliesAreDecoded() throws Exception {
		Received received = connect();
		assertTrue(printer.GetBatteryStatus());
		assertTrue(printer.GetPaperStatus());
		// Battery and paper requests are 1B 42 and 1B 43.
		assertArrayEquals(bytes(0x1B, 0x42, 0x1B, 0x43), received.take(4));

		// The reply 1B 42 5A 00 carries 0x5A = 90, reported as a status text and as
		// BATTERY_CHARGE_LEVEL "90".
		received.reply(0x1B, 0x42, 0x5A, 0x00);
		await(() -> handler.texts(BluetoothPrinter.STATUS_TEXT).contains("Battery level: 90%"));
		assertTrue(handler.received.stream().anyMatch(m -> m.what == BluetoothPrinter.BATTERY_CHARGE_LEVEL
				&& "90".equals(m.getData().getString(BluetoothPrinter.STATUS_TEXT))));
		// A lone 0xAA among replies is passed over; the 1B 00 66 00 and 1B 00 67 00 replies below
		// give PAPER OUT and PAPER IN.
		received.reply(0xAA);
		// Replies that arrive in pieces are put together.
		received.reply(0x1B, 0x00);
		received.reply(0x66, 0x00, 0x1B);
		received.reply(0x00, 0x67, 0x00);
		await(() -> handler.texts(BluetoothPrinter.STATUS_TEXT).containsAll(Arrays.asList("PAPER OUT", "PAPER IN")));
		received.reply(0xAA);
		printer.printLineFeed();
		assertArrayEquals(bytes(0x0A), received.take(1));
		// The reply 1B 00 55 00 means the printer switched off: the link drops to NONE and
		// PRINTER_SWITCHED_OFF is sent.
		received.reply(0x1B, 0x00, 0x55, 0x00);
		await(() -> printer.getState() == BluetoothPrinter.STATE_NONE);
		assertTrue(handler.received.stream().anyMatch(m -> m.what == BluetoothPrinter.PRINTER_SWITCHED_OFF));
	}

	@Test
	public void unpairingVersionsAndClosing() {
		Received received = connect();
		assertEquals("V 1.0.1", printer.getDriverVersion());
		assertEquals("---", printer.getPrinterFirmwareVersion());
		String about = printer.aboutDriver();
		// aboutDriver's text is printed with a trailing newline.
		assertArrayEquals((about + "\n").getBytes(), received.take(about.length() + 1));

		shadowOf(device).setCreatedBond(true);
		// Unpairing removes the bond, drops the link and clears the saved address.
		assertTrue(printer.unPairBluetoothPrinters());
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		assertEquals("", savedAddress());

		printer.showDeviceList(activity);
		// Destroying the activity closes an open device list and resets the status to 0.
		printer.onActivityDestroy();
		assertFalse(BluetoothPrinter.showingDeviceList);
		assertEquals(0, printer.getPrinterStatus());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
