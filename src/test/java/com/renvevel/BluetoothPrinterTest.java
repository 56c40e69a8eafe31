/*
 * Robolectric tests for the com.renvevel BluetoothPrinter singleton, the one with print-finish
 * acknowledgements, selectable printer width and rendered text, images, barcodes and combined
 * prints. setUp pairs BTP-01 and turns debug off, and tearDown resets the print-finish flag and
 * the 48 mm width before closing, because the singleton keeps those between tests. The connect
 * helper saves the MAC with the activity, waits for the link and wraps the socket; the image
 * helper waits until the received bytes parse as a complete Raster and returns it. Tests check the
 * device dialog, bonding, connect progress, status replies and the byte streams for every kind of
 * print.
 */
package com.renvevel;

import static com.renvevel.testing.PrinterLink.assertRefused;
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
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvevel.testing.PrinterLink;
import com.renvevel.testing.PrinterLink.Messages;
import com.renvevel.testing.PrinterLink.Raster;
import com.renvevel.testing.PrinterLink.Received;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
		device = PrinterLink.pairedPrinter(MAC, "BTP-01");
		printer.setDebugService(false);
	}

	@After
	public void tearDown() {
		printer.setPrintFinishStatus(false);
		printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
		printer.closeService();
	}

	private Received connect() {
		printer.initService(activity, handler);
		printer.setPreferredPrinter(MAC, activity);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		return new Received(socketOf(printer));
	}

	private String savedAddress() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("mBtpDevice", "");
	}

	/**
	 * Polls until the bytes parse as a whole raster, one with an end offset, and then parses the
	 * received bytes.
	 */
	private static Raster image(Received received) {
		await(() -> new Raster(received.bytes()).end >= 0);
		return new Raster(received.take(0));
	}

	@Test
	public void initServiceWithBluetoothOnOrOffAndItsSettings() {
		assertTrue(printer.initService(activity, handler));
		assertEquals(1, printer.getPrinterStatus());
		assertEquals("Bluetooth Printer is initialized OK", printer.getPrinterStatusMessage());
		Messages other = new Messages();
		// setHandler redirects later messages, so the refusal text reaches the new handler.
		printer.setHandler(other);
		printer.GetBatteryStatus();
		assertTrue(other.texts(BluetoothPrinter.STATUS_TEXT).contains("Not connected to any bluetooth printer"));
		printer.closeService();

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		printer.initService(activity, handler);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// This overload takes no data argument; a cancel reports "Bluetooth not enabled".
		printer.onActivityResult(2, Activity.RESULT_CANCELED, activity);
		assertEquals("Bluetooth not enabled", printer.getPrinterStatusMessage());
		printer.onActivityResult(2, Activity.RESULT_OK, activity);
		// After OK and resume the status is 1, and with no saved printer the device list is shown.
		printer.onActivityResume();
		assertEquals(1, printer.getPrinterStatus());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		printer.closeService();

		// setSharePreference gives the printer its preferences without init, so clearing works
		// after closeService.
		printer.setSharePreference(activity);
		printer.clearPreferredPrinter();
		assertEquals("", savedAddress());
		try {
			printer.initService(activity, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			printer.initService(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void deviceListShowsPairedPrintersAndScansForNewOnes() {
		// Two printers and a headset are paired; the paired list shows only the two printer names,
		// in no fixed order, so they are compared as a set.
		PrinterLink.pairedPrinter("00:11:22:33:44:66", "SAPP-02");
		PrinterLink.pairedPrinter("00:11:22:33:44:88", "Headset");
		connect();
		printer.showDeviceList(activity);
		assertEquals("", savedAddress());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout views = (LinearLayout) shadowOf(dialog).getView();
		// Children 0, 2 and 4 are the paired list, the found list and the scan button.
		ListView paired = (ListView) views.getChildAt(0);
		ListView found = (ListView) views.getChildAt(2);
		assertEquals(new HashSet<>(Arrays.asList("BTP-01", "SAPP-02")),
				new HashSet<>(Arrays.asList(paired.getAdapter().getItem(0), paired.getAdapter().getItem(1))));
		assertEquals(2, paired.getAdapter().getCount());

		views.getChildAt(4).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		shadowOf(other).setName("NDP-03");
		Intent foundIntent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other);
		activity.sendBroadcast(foundIntent);
		// The same device is reported twice but listed once.
		activity.sendBroadcast(foundIntent);
		// Idling the main looper delivers the broadcasts before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.getAdapter().getCount());

		// The dialog's pairedAddresses list, read by reflection, tells which row holds MAC, since
		// the order is not fixed.
		int pick = MAC.equals(((java.util.List<?>) field(DeviceScanDialog.INSTANCE, "pairedAddresses")).get(0)) ? 0 : 1;
		paired.performItemClick(null, pick, 0);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		assertEquals(MAC, savedAddress());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Picking closes the list, stops discovery and connects.
		assertFalse(BluetoothPrinter.deviceListShowing);
	}

	@Test
	public void aNewPrinterIsBondedThenConnected() {
		printer.initService(activity, handler);
		printer.showDeviceList(activity);
		LinearLayout views = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		views.getChildAt(4).performClick();
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		shadowOf(other).setName("NDP-03");
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) views.getChildAt(2)).performItemClick(null, 0, 0);
		assertEquals("00:11:22:33:44:77", savedAddress());
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());

		// Once a bond-state broadcast reports BONDED, the printer connects to that device.
		shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		assertEquals("00:11:22:33:44:77", socketOf(printer).getRemoteDevice().getAddress());
	}

	@Test
	public void connectingShowsProgressAndReportsTheDevice() {
		printer.initService(activity, handler);
		// The progress dialog is checked while this test holds the printer's monitor, and it is
		// gone once the connect finishes.
		synchronized (printer) {
			printer.setPreferredPrinter(MAC, activity);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MAC, savedAddress());
		// MESSAGE_DEVICE_NAME carries both the device name and its MAC.
		assertTrue(handler.received.stream().anyMatch(m -> m.what == BluetoothPrinter.MESSAGE_DEVICE_NAME
				&& "BTP-01".equals(m.getData().getString(BluetoothPrinter.DEVICE_NAME))
				&& MAC.equals(m.getData().getString(BluetoothPrinter.DEVICE_MACID))));

		printer.disconnectFromPrinter();
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		printer.connectToPrinter(activity);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		printer.onActivityPause();
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		printer.onActivityResume();
		// Resuming only listens, so the reconnect comes in through the server socket reached by
		// reflection.
		assertEquals(BluetoothPrinter.STATE_LISTEN, printer.getState());
		BluetoothServerSocket server = (BluetoothServerSocket) field(field(printer, "acceptThread"), "serverSocket");
		shadowOf(server).deviceConnected(device);
		await(() -> printer.getState() == BluetoothPrinter.STATE_CONNECTED);
		// Clearing the saved printer here also drops the link to NONE.
		printer.clearPreferredPrinter();
		assertEquals("", savedAddress());
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
	}

	@Test
	@Config(shadows = PrinterLink.SwitchedOffPrinter.class)
	public void aFailedConnectIsReportedAndTheListeningDialogCanBeCancelled() {
		printer.initService(activity, handler);
		printer.setPreferredPrinter(MAC, activity);
		await(() -> handler.has(BluetoothPrinter.MESSAGE_STATE_CHANGE, BluetoothPrinter.STATE_CONNECT_EXCEPTION)
				&& printer.getState() == BluetoothPrinter.STATE_LISTEN);
		// After a failed connect the progress dialog is still showing, and the back key dismisses
		// it.
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(connecting.isShowing());
		connecting.onBackPressed();
		assertFalse(connecting.isShowing());

		// With Bluetooth off no socket can be made, and the connect fails the same way.
		handler.received.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		printer.setPreferredPrinter(MAC, activity);
		await(() -> handler.has(BluetoothPrinter.MESSAGE_STATE_CHANGE, BluetoothPrinter.STATE_CONNECT_EXCEPTION)
				&& printer.getState() == BluetoothPrinter.STATE_LISTEN);
	}

	@Test
	public void statusRepliesAreDecodedAndPrintFinishIsMarked() throws Exception {
		Received received = connect();
		assertTrue(printer.GetBatteryStatus());
		assertTrue(printer.GetPaperStatus());
		assertArrayEquals(bytes(0x1B, 0x42, 0x1B, 0x43), received.take(4));
		// The reply 1B 42 5A 00 gives 0x5A = 90, as a status text and as BATTERY_CHARGE_LEVEL.
		received.reply(0x1B, 0x42, 0x5A, 0x00);
		await(() -> handler.texts(BluetoothPrinter.STATUS_TEXT).contains("Battery level: 90%"));
		assertTrue(handler.received.stream().anyMatch(m -> m.what == BluetoothPrinter.BATTERY_CHARGE_LEVEL
				&& "90".equals(m.getData().getString(BluetoothPrinter.STATUS_TEXT))));
		received.reply(0xAA);
		// Replies that arrive in pieces are put together.
		received.reply(0x1B, 0x00);
		received.reply(0x66, 0x00, 0x1B);
		received.reply(0x00, 0x67, 0x00);
		await(() -> handler.texts(BluetoothPrinter.STATUS_TEXT).containsAll(Arrays.asList("PAPER OUT", "PAPER IN")));
		// 0x60 is never stored, so a 96% reply leaves three bytes; the replies after it still come through.
		received.reply(0x1B, 0x42, 0x60, 0x00);
		received.reply(0x1B, 0x00, 0x67, 0x00);
		// The reply 1B 45 01 2C gives a sticker feed count of 0x012C = 300.
		received.reply(0x1B, 0x45, 0x01, 0x2C);
		await(() -> handler.received.stream().anyMatch(m -> m.what == BluetoothPrinter.STICKER_FEEDS
				&& "300".equals(m.getData().getString(BluetoothPrinter.STATUS_TEXT))));

		// setPrintAckStart clears the finish flag; the reply 1B 00 68 00 sets it and reports
		// "PRINTING FINISH"; starting and stopping sent 1B 25 and 1B 26.
		printer.setPrintAckStart();
		assertFalse(printer.getPrintFinishStatus());
		received.reply(0x1B, 0x00, 0x68, 0x00);
		await(() -> printer.getPrintFinishStatus());
		assertTrue(handler.texts(BluetoothPrinter.PRINT_STATUS).contains("PRINTING FINISH"));
		printer.setPrintAckStop();
		assertArrayEquals(bytes(0x1B, 0x25, 0x1B, 0x26), received.take(4));

		// The reply 1B 00 55 00 drops the link and sends PRINTER_SWITCHED_OFF.
		received.reply(0x1B, 0x00, 0x55, 0x00);
		await(() -> printer.getState() == BluetoothPrinter.STATE_NONE);
		assertTrue(handler.received.stream().anyMatch(m -> m.what == BluetoothPrinter.PRINTER_SWITCHED_OFF));
	}

	@Test
	public void printAckWrapsImagesAndStickerFeedAndSwitchOffCommands() {
		Received received = connect();
		printer.setPrintFinishStatus(true);
		printer.printImage(new byte[] { 1 });
		// With the finish flag set, an image is wrapped in 1B 25 and 1B 26; rows here are not
		// padded, so the one-byte row is 1B 31 01 00 01, and 1B 32 ends the image.
		assertArrayEquals(bytes(0x1B, 0x25, 0x1B, 0x31, 1, 0, 1, 0x1B, 0x32, 0x1B, 0x26), received.take(11));
		printer.setPrintFinishStatus(false);

		printer.FindStickerFeedCount();
		printer.SetStickerPrintPosition();
		printer.GetStickerSpacing();
		printer.SetStickerPrintComplete();
		printer.FeedLine();
		printer.FeedLine(2);
		// The sticker commands are 1B 45, 1B 47, 1B 48 and 1B 49; FeedLine() and FeedLine(2) send
		// one and two 0x0A.
		assertArrayEquals(bytes(0x1B, 0x45, 0x1B, 0x47, 0x1B, 0x48, 0x1B, 0x49, 0x0A, 0x0A, 0x0A), received.take(11));

		assertTrue(printer.disableAutoSwitchOff());
		assertTrue(printer.setAutoSwitchOffTime(300, true));
		// With the true flag, 300 seconds (00 00 01 2C) goes out twice, once after 1B 40 and once
		// after 1B 46, each followed by 1B.
		assertArrayEquals(bytes(0x1B, 0x41, 0x1B, 0x40, 0, 0, 1, 0x2C, 0x1B, 0x1B, 0x46, 0, 0, 1, 0x2C, 0x1B),
				received.take(16));
		assertTrue(printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_72MM));
		// At 72 mm the width is 576 dots, and 576 divided by 8 bits per byte allows 72-byte rows,
		// so a full 72-byte row is kept whole.
		assertEquals(576, printer.getMaxImgPrintWidth());
		byte[] row = new byte[72];
		Arrays.fill(row, (byte) 1);
		printer.printImage(row);
		assertEquals(72, image(received).rows.get(0).length);
		printer.disconnectFromPrinter();
		// The same call is refused once disconnected.
		assertFalse(printer.setAutoSwitchOffTime(300, true));
	}

	@Test
	public void textAndImagesArePrintedAsRasterRows() throws Exception {
		Received received = connect();
		printer.printUnicodeText("\u0C95\u0CA8\u0CCD\u0CA8\u0CA1 Hello");
		assertTrue(image(received).darkRows() > 0);
		TextPaint paint = new TextPaint();
		paint.setTextSize(30);
		// Right alignment puts the ink at the row ends; trailing zeros are cut from rows but
		// leading ones are kept, so every non-empty row is longer than 40 bytes.
		printer.printUnicodeText("Hi", Layout.Alignment.ALIGN_OPPOSITE, paint);
		Raster right = image(received);
		assertTrue(right.darkRows() > 0);
		for (byte[] data : right.rows)
			assertTrue(data.length == 0 || data.length > 40);

		byte[] content = new byte[50];
		content[0] = 1;
		content[49] = 2;
		printer.printImage(content);
		// With 50 bytes, row one is content[0] alone (length 1) and row two is bytes 48 and 49,
		// which are 0 and 2 (length 2); trailing zeros are trimmed, then 1B 32 ends the image.
		assertArrayEquals(bytes(0x1B, 0x31, 1, 0, 1, 0x1B, 0x31, 2, 0, 0, 2, 0x1B, 0x32), received.take(13));
		// Printing raw bytes also saves a picture under the app's external pictures folder.
		assertTrue(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length > 0);

		Bitmap black = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		printer.printImage(black);
		// A black 16 by 4 bitmap gives four dark rows through each bitmap print call below.
		assertEquals(4, image(received).darkRows());
		printer.printTextImage(black);
		assertEquals(4, image(received).darkRows());
		printer.printTextImage(black, 100);
		assertEquals(4, image(received).darkRows());
		Bitmap grey = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(150, 150, 150));
		// With 100 as the second argument, a mid-grey of 150 leaves every row blank while black
		// still prints four.
		printer.printTextImage(grey, 100);
		assertEquals(0, image(received).darkRows());
		printer.printPicLogoImage(black);
		assertEquals(4, image(received).darkRows());
		printer.printRasterImage(black);
		assertEquals(4, image(received).darkRows());
		printer.printImage(PrinterLink.logoFile(activity, 64, 32));
		assertEquals(32, image(received).rows.size());
		// A missing file sends nothing at all.
		printer.printImage(activity.getCacheDir() + "/missing.png");
		assertEquals(0, received.bytes().length);

		// Each refusal is checked by its exact message; disconnecting changes which message comes
		// back.
		assertRefused("Given bitmap is null", () -> printer.printRasterImage(null));
		assertRefused("No Text to print", () -> printer.printUnicodeText(""));
		printer.disconnectFromPrinter();
		assertRefused("Printer is not connected", () -> printer.printUnicodeText("x"));
		assertRefused("Not connected to any bluetooth printer", () -> printer.printImage(black));
	}

	@Test
	public void addedItemsArePrintedAsOneImage() throws Exception {
		Received received = connect();
		// Added text, a 32-row file, a 4-row bitmap and a 40-high barcode are queued and printed
		// as one image, so there are more than 32 + 4 + 40 = 76 rows.
		printer.addText("Hello");
		printer.addImage(PrinterLink.logoFile(activity, 64, 32));
		Bitmap black = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		printer.addImage(black);
		printer.addBarcode("CODE128", NGXBarcodeCommands.CODE128, 40, 200, false);
		printer.print();
		Raster all = image(received);
		assertTrue(all.rows.size() > 32 + 4 + 40);
		// print empties the queue, so a second call is refused with "Nothing to print".
		assertRefused("Nothing to print", () -> printer.print());
	}

	@Test
	public void barcodesHonourAlignmentAndText() throws Exception {
		Received received = connect();
		// Contents are picked by ordinal, so this array must follow the order of the barcode
		// types.
		String[] contents = { "5901234123457", "96385074", "CODE39", "12345678", "A1234B", "CODE128", "qr", "pdf417" };
		for (NGXBarcodeCommands type : NGXBarcodeCommands.values()) {
			printer.printBarcode(contents[type.ordinal()], type, 80, 200, true);
			assertTrue(type.name(), image(received).darkRows() > 0);
		}
		// Left-aligned with no text, the barcode takes exactly its height of 60 rows and a first
		// row shorter than 40 bytes.
		printer.printBarcode("CODE128", NGXBarcodeCommands.CODE128, 60, 200, Layout.Alignment.ALIGN_NORMAL, false);
		Raster left = image(received);
		assertEquals(60, left.rows.size());
		// Right-aligned with text adds rows below the 60, and the first row spans all 48 bytes.
		printer.printBarcode("CODE128", NGXBarcodeCommands.CODE128, 60, 200, Layout.Alignment.ALIGN_OPPOSITE, true);
		Raster right = image(received);
		assertTrue(right.rows.size() > 60);
		assertEquals(48, right.rows.get(0).length);
		assertTrue(left.rows.get(0).length < 40);

		// Height must be 1 to 255, a QR code width under 385, and any width at least 1.
		assertRefused("Barcode Height should be between 1 and 255, but got 300",
				() -> printer.printBarcode("1", NGXBarcodeCommands.CODE128, 300, 100, true));
		assertRefused("QR Code width should be less than 385, but got 400",
				() -> printer.printBarcode("1", NGXBarcodeCommands.QRCode, 100, 400, true));
		assertRefused("Minimum Barcode/QRcode Width should be 1, but got 0",
				() -> printer.printBarcode("1", NGXBarcodeCommands.CODE128, 100, 0, true));

		printer.printBarCodeText("12345");
		// Barcode text goes out as 1B 11 and its characters; more than 12 characters are refused.
		assertArrayEquals(bytes(0x1B, 0x11, '1', '2', '3', '4', '5'), received.take(7));
		assertRefused("Barcode Text should not be greater than 12 characters",
				() -> printer.printBarCodeText("1234567890123"));
	}

	@Test
	public void unpairingFirmwareAndClosing() {
		connect();
		assertEquals("1.0.10", printer.getPrinterFirmwareVersion());
		shadowOf(device).setCreatedBond(true);
		// Unpairing removes the bond, clears the saved address and drops the link; with no bonds
		// left it returns false.
		assertTrue(printer.unPairBluetoothPrinters());
		assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
		assertEquals("", savedAddress());
		assertEquals(BluetoothPrinter.STATE_NONE, printer.getState());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
		assertFalse(printer.unPairBluetoothPrinters());

		printer.showDeviceList(activity);
		// Destroying the activity closes the open device list, resets the status to 0 and
		// dismisses the dialog.
		printer.onActivityDestroy();
		assertFalse(BluetoothPrinter.deviceListShowing);
		assertEquals(0, printer.getPrinterStatus());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
