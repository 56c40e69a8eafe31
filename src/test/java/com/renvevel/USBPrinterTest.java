/*
 * Exercises the shared USBPrinter singleton on Robolectric against a simulated USB printer and the
 * serial service that PrinterLink registers for binding. Most tests go through connect(): it
 * attaches the device, binds the service, idles the main looper and connects, then captures every
 * byte that reaches the device. Printed output is decoded with Raster, and status and state
 * messages are read back through the Messages handler. Because INSTANCE keeps its state between
 * tests, tearDown restores the 48 mm width and calls onActivityDestroy, so each test starts from
 * STATE_NONE.
 */
package com.renvevel;

import static com.renvevel.testing.PrinterLink.assertRefused;
import static com.renvevel.testing.PrinterLink.await;
import static com.renvevel.testing.PrinterLink.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;

import com.renvevel.testing.PrinterLink;
import com.renvevel.testing.PrinterLink.Messages;
import com.renvevel.testing.PrinterLink.Raster;
import com.renvevel.testing.PrinterLink.Received;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class USBPrinterTest {
	/**
	 * One instance shared by every test, so anything a test changes carries over unless tearDown
	 * resets it.
	 */
	private final USBPrinter printer = USBPrinter.INSTANCE;
	private Activity activity;
	private Messages handler;
	private UsbSerialService service;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Messages();
		// Built fresh for each test and registered for binding before any initServices call binds
		// it.
		service = PrinterLink.serialService();
	}

	@After
	public void tearDown() {
		// Later tests assume 384-dot rows, so the width is reset before the printer is released.
		printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
		printer.onActivityDestroy();
	}

	private Received connect() {
		PrinterLink.attachUsbPrinter();
		printer.initServices(activity, handler);
		// Runs the bind callback posted to the main looper, so the service is connected before
		// connectPrinter uses it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(printer.connectPrinter());
		// The capture reads the service's usbConnection, which only exists once connectPrinter has
		// opened the device.
		return PrinterLink.usbReceived(service);
	}

	/**
	 * Waits for one complete raster image plus suffix further bytes, then drains the buffer so the
	 * next print is parsed from its start. With suffix 4, the feed and cut bytes 1B 47 1B 49 must
	 * also have arrived.
	 */
	private static Raster raster(Received received, int suffix) {
		await(() -> {
			Raster image = new Raster(received.bytes());
			// end stays -1 until the closing 1B 32 follows the rows.
			return image.end >= 0 && received.bytes().length >= image.end + suffix;
		});
		// take(0) returns at once with everything received and empties the buffer.
		return new Raster(received.take(0));
	}

	@Test
	public void initServicesBindsAndStartsTheSerialService() {
		assertTrue(printer.initServices(activity, handler));
		printer.initSerialPortServices();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertEquals(UsbSerialService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(handler.texts(USBPrinter.STATUS_TEXT).containsAll(
				Arrays.asList("USB Serial is initialized OK", "USB Serial is initialized")));
		// A null handler is refused with IllegalArgumentException.
		try {
			printer.initServices(activity, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// The single-argument overload refuses a null context with this exact message.
		assertRefused("Context cannot be Null", () -> printer.initServices(null));
	}

	@Test
	public void theDeviceListOpensThePickedDevice() {
		PrinterLink.attachUsbPrinter();
		printer.initServices(activity, handler);
		shadowOf(Looper.getMainLooper()).idle();
		printer.showDeviceList(activity);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The list shows the device path given in attachUsbPrinter.
		assertEquals("/dev/bus/usb/001/002", dialog.getItems()[0]);
		dialog.clickOnItem(0);
		assertTrue(handler.has(USBPrinter.MESSAGE_STATE_CHANGE, USBPrinter.ACTION_SERIALPORT_CONNECTED));
		assertTrue(handler.texts(USBPrinter.DEVICE_NAME).contains("/dev/bus/usb/001/002"));
		assertEquals(USBPrinter.STATE_CONNECTED, printer.getState());
	}

	@Test
	public void connectPrinterNeedsAnAttachedDevice() {
		printer.initServices(activity, handler);
		shadowOf(Looper.getMainLooper()).idle();
		// With no device attached, connecting fails and sets STATE_CONNECT_EXCEPTION. Attaching
		// one afterwards lets the same instance connect without initialising again.
		assertFalse(printer.connectPrinter());
		assertEquals(USBPrinter.STATE_CONNECT_EXCEPTION, printer.getState());
		PrinterLink.attachUsbPrinter();
		assertTrue(printer.connectPrinter());
		assertEquals(USBPrinter.STATE_CONNECTED, printer.getState());
		assertEquals(USBPrinter.ACTION_SERIALPORT_CONNECTED, printer.getSerialPortState());
	}

	@Test
	public void textIsPrintedAsRasterRowsThenFedAndCut() {
		Received received = connect();
		assertTrue(printer.printText("Hello"));
		Raster image = raster(received, 0);
		assertTrue(image.darkRows() > 0);
		// Rows are at most 48 bytes (384 dots at 48 mm) and carry no trailing zero byte. A blank
		// line is therefore an empty row.
		for (byte[] row : image.rows)
			assertTrue(row.length <= 48 && (row.length == 0 || row[row.length - 1] != 0));

		// The true flag appends FeedLine (1B 47) and FullCut (1B 49) after the image, as mapped in
		// feedAndCutCommands.
		assertTrue(printer.printText("Hello", true));
		image = raster(received, 4);
		assertArrayEquals(bytes(0x1B, 0x47, 0x1B, 0x49), image.after());
		TextPaint paint = new TextPaint();
		paint.setTextSize(40);
		assertTrue(printer.printText("Hello", Layout.Alignment.ALIGN_CENTER, paint, false));
		image = raster(received, 4);
		assertTrue(image.darkRows() > 0);

		// Empty text is refused before anything is sent to the printer.
		assertFalse(printer.printText(""));
		assertEquals(0, received.bytes().length);
		printer.onActivityDestroy();
		// The handler is set again after destroy, so the "Not connected" status can be seen.
		printer.setHandler(handler);
		assertFalse(printer.printText("Hello"));
		assertTrue(handler.texts(USBPrinter.STATUS_TEXT).containsAll(
				Arrays.asList("No text to print", "Not connected to any USB printer")));
	}

	@Test
	public void imagesArePrintedFromBitmapsBytesAndFiles() throws Exception {
		Received received = connect();
		Bitmap black = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		assertTrue(printer.printImage(black));
		Raster image = raster(received, 0);
		assertEquals(8, image.darkRows());
		assertEquals(25, image.rows.get(0).length);
		// The int overload changes the row count: 4 rows here instead of 8.
		assertTrue(printer.printImage(black, 4));
		assertEquals(4, raster(received, 0).rows.size());

		byte[] content = new byte[60];
		content[0] = 1;
		content[59] = 2;
		// 60 bytes split into rows of 48 and 12. Row one, 1 followed by zeros, is trimmed to 1
		// byte. Row two ends in 2, so it keeps all 12 bytes.
		assertTrue(printer.printImage(content));
		assertArrayEquals(bytes(0x1B, 0x31, 1, 0, 1, 0x1B, 0x31, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0x1B, 0x32),
				received.take(23));

		String file = PrinterLink.logoFile(activity, 64, 32);
		assertTrue(printer.printImage(file));
		Raster fromFile = raster(received, 0);
		assertTrue(printer.printImage(BitmapFactory.decodeFile(file)));
		Raster fromBitmap = raster(received, 0);
		// A file and the bitmap decoded from it give the same 32 rows.
		assertEquals(32, fromFile.rows.size());
		for (int y = 0; y < 32; y++)
			assertArrayEquals(fromBitmap.rows.get(y), fromFile.rows.get(y));
		// A path with no file behind it returns false.
		assertFalse(printer.printImage(activity.getCacheDir() + "/missing.png"));
		// A transparent picture wider than the paper is scaled down and prints as blank paper.
		assertArrayEquals(new byte[384 * 4 / 8],
				BitmapConverter.bitmapToMonoBytes(Bitmap.createBitmap(768, 8, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void addedTextAndImagesArePrintedAsOneImage() throws Exception {
		Received received = connect();
		printer.addText("Hello");
		printer.addImage(PrinterLink.logoFile(activity, 64, 32));
		// addText and addImage only queue content; print renders it as one image, taller than the
		// 32-row logo alone.
		printer.print();
		Raster image = raster(received, 0);
		assertTrue(image.rows.size() > 32);
		printer.print();
		// A second print with nothing queued reports "No text to print", showing that print
		// empties the queue.
		assertEquals("No text to print", handler.texts(USBPrinter.STATUS_TEXT).get(handler.texts(USBPrinter.STATUS_TEXT).size() - 1));
	}

	@Test
	public void printerWidthSetsTheRowLength() {
		Received received = connect();
		// 72 bytes of 0xFF fill one 576-dot row at 72 mm. At 48 mm the same bytes split into rows
		// of 48 and 24.
		byte[] row = new byte[72];
		Arrays.fill(row, (byte) 0xFF);
		assertTrue(printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_72MM));
		assertEquals(576, printer.getMaxImgPrintWidth());
		printer.printImage(row);
		assertEquals(72, raster(received, 0).rows.get(0).length);
		assertTrue(printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM));
		assertEquals(384, printer.getMaxImgPrintWidth());
		printer.printImage(row);
		Raster image = raster(received, 0);
		assertEquals(48, image.rows.get(0).length);
		assertEquals(24, image.rows.get(1).length);
	}

	@Test
	public void feedAndCutCommands() {
		Received received = connect();
		printer.FeedLine();
		printer.PartialCut();
		printer.FullCut();
		// The commands map to FeedLine 1B 47, PartialCut 1B 48 and FullCut 1B 49, sent in call
		// order.
		assertArrayEquals(bytes(0x1B, 0x47, 0x1B, 0x48, 0x1B, 0x49), received.take(6));
	}

	@Test
	public void barcodesOfEveryTypeArePrintedAndBadSizesRefused() {
		Received received = connect();
		// Contents are looked up by ordinal, so the order must follow NGXBarcodeCommands'
		// declaration order, and a new type needs an entry here.
		String[] contents = { "5901234123457", "96385074", "CODE39", "12345678", "A1234B", "CODE128", "qr", "pdf417" };
		for (NGXBarcodeCommands type : NGXBarcodeCommands.values()) {
			printer.printBarcode(contents[type.ordinal()], type, 80, 300);
			assertTrue(type.name(), raster(received, 0).darkRows() > 0);
		}
		// The boolean overload is also accepted for QR codes and still prints dark rows.
		printer.printBarcode("qr", NGXBarcodeCommands.QRCode, 80, 300, true);
		assertTrue(raster(received, 0).darkRows() > 0);
		// Height is limited to 1..255, width to 1..384, and EAN-13 contents must be exactly 13
		// digits.
		assertRefused("Barcode Height should be between 1 and 255, but got 256",
				() -> printer.printBarcode("1", NGXBarcodeCommands.CODE128, 256, 100));
		assertRefused("Barcode Width should be between 1 and 384, but got 385",
				() -> printer.printBarcode("1", NGXBarcodeCommands.CODE128, 80, 385, true));
		assertRefused("Requested contents should be 13 digits long, but got 12",
				() -> printer.printBarcode("590123412345", NGXBarcodeCommands.JAN13_EAN13, 80, 100));
	}

	@Test
	public void serialDataGoesBothWays() throws Exception {
		Received received = connect();
		printer.writeDataToSerialPort("AT");
		printer.writeDataToSerialPort(bytes(1, 2));
		// String and byte writes reach the device raw and in call order.
		assertArrayEquals(bytes('A', 'T', 1, 2), received.take(4));

		// Simulates the printer sending two bytes back to the phone.
		shadowOf(service.usbConnection).writeIncomingData(bytes(7, 8));
		await(() -> service.serialPort.available() == 2);
		assertArrayEquals(bytes(7, 8), printer.readDataFromSerialPort());
		// Once drained, a read returns an empty array rather than null.
		assertEquals(0, printer.readDataFromSerialPort().length);

		// After stopping, byte 9 still reaches the port's buffer, but byte 10 stays out of it for
		// at least 200 ms. Restarting delivers 10, so both bytes are read together.
		printer.stopReadDataFromSerialPort();
		shadowOf(service.usbConnection).writeIncomingData(bytes(9));
		await(() -> service.serialPort.available() == 1);
		shadowOf(service.usbConnection).writeIncomingData(bytes(10));
		Thread.sleep(200);
		assertEquals(1, service.serialPort.available());
		printer.restartReadDataFromSerialPort();
		await(() -> service.serialPort.available() == 2);
		assertArrayEquals(bytes(9, 10), printer.readDataFromSerialPort());

		printer.disconnectSerialPortService();
		assertTrue(handler.has(USBPrinter.MESSAGE_STATE_CHANGE, USBPrinter.ACTION_SERIALPORT_DISCONNECTED));
		// After disconnect, a read returns null rather than an empty array.
		assertEquals(null, printer.readDataFromSerialPort());
		printer.connectSerialPort();
		assertEquals(USBPrinter.ACTION_SERIALPORT_CONNECTED, printer.getSerialPortState());
		printer.writeDataToSerialPort("B");
		// A new capture is needed because the earlier one was reading the previous connection's
		// stream.
		assertArrayEquals(bytes('B'), new Received(shadowOf(service.usbConnection).getOutgoingDataStream()).take(1));

		// Connecting again closes the open connection and stops its reader.
		Thread reader = (Thread) PrinterLink.field(service, "readThread");
		printer.connectSerialPort();
		await(() -> !reader.isAlive());
		assertEquals(USBPrinter.ACTION_SERIALPORT_CONNECTED, printer.getSerialPortState());
	}

	@Test
	public void activityDestroyReleasesTheManager() {
		connect();
		printer.onActivityDestroy();
		assertEquals(USBPrinter.STATE_NONE, printer.getState());
		assertEquals(USBPrinter.ACTION_SERIALPORT_DISCONNECTED, printer.getSerialPortState());
		// Destroy unbinds exactly one service connection and clears serialPort. connectPrinter
		// then fails until services are initialised again.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertEquals(null, service.serialPort);
		assertFalse(printer.connectPrinter());
	}

	@Test
	public void destroyingTheServiceClosesItsConnection() {
		connect();
		Thread reader = (Thread) PrinterLink.field(service, "readThread");
		// Calling onDestroy directly, as Android would on stopping the service, is enough to drop
		// the port and end the reader thread.
		service.onDestroy();
		assertEquals(USBPrinter.ACTION_SERIALPORT_DISCONNECTED, printer.getSerialPortState());
		assertEquals(null, service.serialPort);
		await(() -> !reader.isAlive());
	}
}
