/*
 * Robolectric tests that drive the shared BluetoothPrinter singleton against a simulated paired
 * printer and check the exact bytes it writes to the socket. setUp turns Bluetooth on and pairs a
 * device named BTP-01, and tearDown closes the service so every test starts from a fresh
 * initService on the same INSTANCE. The connect helper initialises the printer, connects by MAC,
 * waits for the background connect to finish and wraps the socket in a Received reader. Each test
 * then calls one group of printer methods and compares what arrives, or what is refused, with
 * fixed byte sequences and status texts.
 */
package com.bluetooth.printer;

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
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvevel.BtpCommands;
import com.renvevel.testing.PrinterLink;
import com.renvevel.testing.PrinterLink.Messages;
import com.renvevel.testing.PrinterLink.Received;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
	/**
	 * Address of the printer paired in setUp; it is both the saved preference value and the
	 * expected connect target.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * One instance serves every test, so anything a test leaves set stays set until tearDown's
	 * closeService.
	 */
	private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
	private Activity activity;
	private Messages handler;
	private BluetoothDevice device;

	@Before
	public void setUp() {
		// A fully created activity is needed because the printer starts activities for result and
		// shows dialogs through it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Messages();
		// Bluetooth is on by default; tests that need it off switch it off themselves after this.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The paired device's name is what the device list and the DEVICE_NAME message are
		// expected to show.
		device = PrinterLink.pairedPrinter(MAC, "BTP-01");
	}

	@After
	public void tearDown() {
		printer.closeService();
	}

	/**
	 * Connecting happens in the background, so the helper polls the state before reading the
	 * socket; the returned Received collects what the printer writes.
	 */
	private Received connect() {
		printer.initService(activity, handler);
		printer.connectToPrinterUsingMacAddress(MAC);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		return new Received(socketOf(printer));
	}

	/**
	 * The default of "" is what tests compare against to check that the saved printer was cleared.
	 */
	private String savedAddress() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("mBtpDevice", "");
	}

	@Test
	public void initServiceWithBluetoothOnListensAndConnectsTheSavedPrinter() {
		// Saving the address before init is what makes init connect without a device pick.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mBtpDevice", MAC).commit();
		assertTrue(printer.initService(activity, handler));
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		// The handler must see a LISTEN state change before the connect completes.
		assertTrue(handler.has(BluetoothPrinter.MESSAGE_STATE_CHANGE, BluetoothPrinter.STATE_LISTEN));
		assertTrue(handler.texts(BluetoothPrinter.STATUS_TEXT).contains("Bluetooth Printer is initialized OK"));
	}

	@Test
	public void initServiceWithBluetoothOffAsksToEnableItThenConnectsOrShowsTheList() {
		// With the adapter off, init asks for Bluetooth through an ACTION_REQUEST_ENABLE activity
		// request instead of listening.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		printer.initService(activity, handler);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		// Request code 2 answers the enable request; no address is saved in this test, so resuming
		// shows the device list dialog rather than connecting.
		printer.onActivityResult(2, Activity.RESULT_OK, null, activity);
		printer.onActivityResume();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		printer.connectToPrinterUsingMacAddress(MAC);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
	}

	@Test
	public void initServiceRefusesANullHandlerOrContext() {
		try {
			// Each null argument is rejected on its own, so the two calls are checked separately.
			printer.initService(activity, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			printer.initService(null, handler);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void deviceListShowsPairedPrintersScansAndConnectsThePickedOne() {
		// A second bonded device named Headset is added; the paired list below still holds one
		// entry, so it is left out.
		PrinterLink.pairedPrinter("00:11:22:33:44:66", "Headset");
		printer.initService(activity, handler);
		printer.showDeviceList(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout views = (LinearLayout) shadowOf(dialog).getView();
		// Children 1, 3 and 5 of the dialog layout are the paired list, the found list and the
		// scan button; changing the dialog layout breaks these indexes.
		ListView paired = (ListView) views.getChildAt(1);
		ListView found = (ListView) views.getChildAt(3);
		assertEquals(1, paired.getAdapter().getCount());
		// Entries read as name, newline, address.
		assertEquals("BTP-01\n" + MAC, paired.getAdapter().getItem(0));

		views.getChildAt(5).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		shadowOf(other).setName("BTP-02");
		// An ACTION_FOUND broadcast stands for a discovery result; the found list fills
		// asynchronously, hence the await.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		await(() -> found.getAdapter().getCount() == 1);

		// Picking a found device saves its address, closes the dialog, connects, stops discovery
		// and unregisters every receiver.
		found.performItemClick(null, 0, 0);
		assertEquals("00:11:22:33:44:77", savedAddress());
		assertFalse(dialog.isShowing());
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

		// Picking the paired entry while already linked to the other device must reconnect to MAC,
		// which the await checks through the socket's remote address.
		printer.showDeviceList(activity);
		views = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		paired = (ListView) views.getChildAt(1);
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertEquals(MAC, savedAddress());
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED
				&& socketOf(printer).getRemoteDevice().getAddress().equals(MAC)
				&& shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

		// With no bonded devices the paired list shows a placeholder, and clicking it leaves the
		// dialog open.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
		printer.showDeviceList(activity);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		paired = (ListView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
		assertEquals("No paired devices found", paired.getAdapter().getItem(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void aSocketThatCannotBeMadeFailsTheConnectAndListensAgain() {
		printer.initService(activity, handler);
		// Bluetooth is switched off after init so the socket cannot be made; the printer reports
		// the failure and goes back to listening.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		printer.connectToPrinterUsingMacAddress(MAC);
		await(() -> handler.texts(BluetoothPrinter.STATUS_TEXT).contains("Unable to connect device"));
		assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());
	}

	@Test
	public void connectionFollowsTheSavedAddressAndTheActivity() {
		// Connecting by MAC also stores that MAC as the saved printer.
		connect();
		assertEquals(MAC, savedAddress());
		assertTrue(handler.texts(BluetoothPrinter.DEVICE_NAME).contains("BTP-01"));
		assertTrue(handler.has(BluetoothPrinter.MESSAGE_STATE_CHANGE, BluetoothPrinter.STATE_CONNECTED));

		// Pausing drops the link to NONE, and resuming reconnects to the saved printer.
		printer.onActivityPause();
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		printer.onActivityResume();
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);

		printer.clearPreferredPrinter();
		assertEquals("", savedAddress());
	}

	@Test
	public void aConnectionAcceptedWhileListeningIsTakenUp() {
		printer.initService(activity, handler);
		assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());
		// Reflection reaches the accept thread's server socket so an incoming connection can be
		// simulated; the field names acceptThread and serverSocket must match the printer class.
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(printer, "acceptThread"), "serverSocket");
		shadowOf(server).deviceConnected(device);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		Received received = new Received(socketOf(printer));
		// A line feed goes out as the single byte 0x0A over the accepted socket.
		printer.printLineFeed();
		assertArrayEquals(bytes(0x0A), received.take(1));
	}

	@Test
	public void textIsSentInHundredCharacterPiecesWithCp1252ForAscii() {
		Received received = connect();
		char[] longText = new char[250];
		Arrays.fill(longText, 'x');
		assertTrue(printer.printText(new String(longText)));
		// The 250 characters are sent in pieces, but only the total of 250 bytes is checked.
		assertEquals(250, received.take(250).length);
		assertTrue(printer.printTextLine("Hello"));
		assertArrayEquals("Hello\n".getBytes(), received.take(6));
		assertTrue(printer.printAsciiText("caf\u00e9"));
		// The ASCII variants encode é as the single byte 0xE9, one byte per character.
		assertArrayEquals(bytes('c', 'a', 'f', 0xE9), received.take(4));
		assertTrue(printer.printAsciiTextLine("\u00e9"));
		assertArrayEquals(bytes(0xE9, 0x0A), received.take(2));
		assertTrue(handler.texts(BluetoothPrinter.STATUS_TEXT).contains("Print Text - OK"));
	}

	@Test
	public void printingIsRefusedWithoutAConnectionOrText() {
		printer.initService(activity, handler);
		// Every print and setting call is refused with the same status message until a printer is
		// connected.
		assertFalse(printer.printText("x"));
		assertEquals("Not connected to any bluetooth printer", printer.getPrinterStatusMessage());
		assertFalse(printer.printUnicodeText("x"));
		assertFalse(printer.printLogo());
		assertFalse(printer.setPrintFontSize(BtpCommands.FONT_SIZE_NORMAL));
		connect();
		// Once connected, empty and null text are still refused, with "No text to print".
		assertFalse(printer.printTextLine(""));
		assertEquals("No text to print", printer.getPrinterStatusMessage());
		assertFalse(printer.printAsciiText(null));
		assertFalse(printer.printUnicodeText(""));
	}

	@Test
	public void unicodeTextIsSentAsImageRows() {
		Received received = connect();
		// Kannada text is drawn and sent as image rows rather than as text bytes.
		assertTrue(printer.printUnicodeText("\u0C95\u0CA8\u0CCD\u0CA8\u0CA1 Hello"));
		printer.printLineFeed();
		// darkRows gives -1 until the final line feed is in, so the await waits for the whole
		// image.
		await(() -> darkRows(received.bytes()) >= 0);
		assertTrue(darkRows(received.bytes()) > 0);
	}

	/** Counts the rows with dots, or gives -1 until every row and the closing line feed arrived. */
	private static int darkRows(byte[] sent) {
		// Walks the stream row by row: every row starts 1B 31, and a third byte of 0x30 marks a
		// 52-byte row of 4 header and 48 data bytes, otherwise the row is a 4-byte blank one.
		int i = 0, dark = 0;
		// The loop stops before the last byte, which must be the closing 0x0A; for one full row
		// plus a line feed, i goes 0 to 52, which is length minus 1.
		while (i < sent.length - 1) {
			assertArrayEquals(bytes(0x1B, 0x31), Arrays.copyOfRange(sent, i, i + 2));
			if (sent[i + 2] == 0x30) {
				dark++;
				i += 52;
			} else {
				i += 4;
			}
		}
		// Any other stopping point means bytes are still missing, so -1 is returned.
		return i == sent.length - 1 && sent[i] == 0x0A ? dark : -1;
	}

	@Test
	public void imageRowsArePaddedAndBlankRowsShortened() {
		Received received = connect();
		// Three 48-byte rows: bytes 0 to 47 are all 0x0F, 48 to 95 are zero, and 96 to 99 end with
		// a 1.
		byte[] image = new byte[100];
		Arrays.fill(image, 0, 48, (byte) 0x0F);
		image[99] = 1;
		assertTrue(printer.printImage(image));
		// A full row takes 52 bytes and the blank middle row only 4, so 52 + 4 + 52 = 108.
		byte[] sent = received.take(52 + 4 + 52);
		assertEquals(108, sent.length);
		// The row header carries the data length 0x30, which is 48, followed by 00.
		assertArrayEquals(bytes(0x1B, 0x31, 0x30, 0x00, 0x0F), Arrays.copyOfRange(sent, 0, 5));
		assertArrayEquals(bytes(0x1B, 0x31, 0x00, 0x00), Arrays.copyOfRange(sent, 52, 56));
		// The short last row of four bytes is padded with zeros up to 48.
		assertArrayEquals(bytes(0x1B, 0x31, 0x30, 0x00, 0, 0, 0, 1, 0), Arrays.copyOfRange(sent, 56, 65));
	}

	@Test
	public void logosAreSentWithHeaderAndChecksumThenPrinted() throws Exception {
		Received received = connect();
		assertTrue(printer.setLogo(16, 8, bytes(0xFF, 0x01)));
		// Exact stream for a 16 by 8 logo: the 1B 2A header with width and three more bytes, the
		// two data bytes, then 0A 1B 2F.
		assertArrayEquals(bytes(0x1B, 0x2A, 16, 4, 0x14, 0x01, 0xFF, 0x01, 0x0A, 0x1B, 0x2F), received.take(11));
		// A width of 12 and a height of 256 are both refused.
		assertFalse(printer.setLogo(12, 8, new byte[12]));
		assertFalse(printer.setLogo(16, 256, new byte[16]));
		assertTrue(printer.printLogo());
		// printLogo sends 1B 2F 00.
		assertArrayEquals(bytes(0x1B, 0x2F, 0x00), received.take(3));

		String file = PrinterLink.logoFile(activity, 64, 32);
		assertTrue(printer.setLogo(file, true, false));
		// A 64 by 32 file sent with these flags carries 16 rows: 6 header bytes, 64 * 16 / 8 = 128
		// data bytes and 3 trailer bytes, 137 in all.
		byte[] sent = received.take(6 + 64 * 16 / 8 + 3);
		assertArrayEquals(bytes(0x1B, 0x2A, 64, 16), Arrays.copyOf(sent, 4));
		assertEquals(6 + 128 + 3, sent.length);
		// The overload with 100 as an extra argument sends the same 137 bytes.
		assertTrue(printer.setLogo(file, true, false, 100));
		assertEquals(137, received.take(137).length);
		// unicodeSetLogo keeps all 32 rows: 6 + 256 + 3 = 265 bytes.
		assertTrue(printer.unicodeSetLogo(file, true, false));
		sent = received.take(6 + 64 * 32 / 8 + 3);
		assertEquals(6 + 256 + 3, sent.length);
		// The trailer 0A 1B 2F sits at offsets 262 to 264, right after the 6 + 256 header and data
		// bytes.
		assertArrayEquals(bytes(0x0A, 0x1B, 0x2F), Arrays.copyOfRange(sent, 262, 265));
		assertTrue(printer.setLogo(PrinterLink.logoFile(activity, 56, 56), true, false));
		// A 56 by 56 file gives 24 as the fourth header byte, with 56 * 24 / 8 data bytes.
		assertArrayEquals(bytes(0x1B, 0x2A, 56, 24), Arrays.copyOf(received.take(6 + 56 * 24 / 8 + 3), 4));
		// A missing file is refused by both logo calls.
		assertFalse(printer.setLogo(activity.getCacheDir() + "/missing.png", true, false));
		assertFalse(printer.unicodeSetLogo(activity.getCacheDir() + "/missing.png", true, false));
	}

	@Test
	public void fontAlignmentFeedAndSwitchOffCommands() {
		Received received = connect();
		assertTrue(printer.setPrintFontSize(BtpCommands.FONT_SIZE_DOUBLE_W_H));
		assertTrue(printer.setPrintFontStyle(BtpCommands.FONT_STYLE_BOLD));
		assertTrue(printer.setAlignment(BtpCommands.CENTER_ALIGN));
		assertTrue(printer.printLineFeed());
		// Font size, style, alignment and feed go out in call order as three-byte commands
		// followed by 0x0A.
		assertArrayEquals(bytes(0x1B, 0x21, 0xFF, 0x1B, 0x74, 0x01, 0x1B, 0x10, 0x01, 0x0A), received.take(10));
		// An alignment constant passed as a font size is refused with its own message.
		assertFalse(printer.setPrintFontSize(BtpCommands.LEFT_ALIGN));
		assertEquals("Unknown font size command", printer.getPrinterStatusMessage());
		assertTrue(printer.disableAutoSwitchOff());
		assertTrue(printer.setAutoSwitchOffTime(30, true));
		// Switch-off off is 1B 41; a 30-second time becomes 1B 40 and 00 00 00 1E (30), then 1B
		// for the true flag.
		assertArrayEquals(bytes(0x1B, 0x41, 0x1B, 0x40, 0, 0, 0, 0x1E, 0x1B), received.take(9));
	}

	@Test
	public void unpairingRemovesPrinterBondsAndTheSavedAddress() {
		connect();
		// A created bond lets unpairing show up as BOND_NONE.
		shadowOf(device).setCreatedBond(true);
		// Unpairing also drops the link and clears the saved address; with no bonded devices left
		// it returns false.
		assertTrue(printer.unPairBluetoothPrinters());
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		assertEquals("", savedAddress());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
		assertFalse(printer.unPairBluetoothPrinters());
	}

	@Test
	public void versionsAndAboutDriver() {
		Received received = connect();
		assertEquals("V 0.9", printer.getDriverVersion());
		assertEquals("---", printer.getPrinterFirmwareVersion());
		String about = printer.aboutDriver();
		// aboutDriver's text is also printed, followed by a newline.
		assertArrayEquals((about + "\n").getBytes(), received.take(about.length() + 1));
	}

	@Test
	public void closeServiceStopsEverythingAndAllowsInitAgain() {
		connect();
		// The device list is opened first so closeService can be seen dismissing it.
		printer.showDeviceList(activity);
		printer.closeService();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		// After closing, the printer status reads 0.
		assertEquals(0, printer.getPrinterStatus());
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
		// Destroy after close is allowed, and a new init reconnects to the MAC saved by the
		// earlier connect.
		printer.onActivityDestroy();
		printer.initService(activity, handler);
		assertTrue(handler.texts(BluetoothPrinter.STATUS_TEXT).contains("Bluetooth Printer is initialized OK"));
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
	}

	@Test
	public void anAckKeepsTheLinkAndAFailedWriteDropsIt() throws Exception {
		Received received = connect();
		// Two 0xAA acknowledgements leave the link connected across two writes.
		received.reply(0xAA);
		received.reply(0xAA);
		printer.printLineFeed();
		printer.printLineFeed();
		assertArrayEquals(bytes(0x0A, 0x0A), received.take(2));
		assertEquals(BluetoothPrinter.STATE_CONNECTED, printer.getState());

		// Closing the socket's sink makes the next write fail, which drops the state to NONE.
		shadowOf(socketOf(printer)).getOutputStreamSink().close();
		printer.printLineFeed();
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
	}
}
