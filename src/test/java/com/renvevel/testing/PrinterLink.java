/*
 * Shared helpers for the printer tests, simulating both Bluetooth and USB printers. await polls a
 * condition every 5 ms for up to 10 s and idles the main looper on each round, so handler messages
 * and service callbacks posted by the driver run while the test waits. Received drains a stream on
 * a daemon thread into a synchronized buffer, which take waits on and then resets. Raster parses
 * ESC/POS rows out of those bytes, and field reads private driver state by reflection.
 * serialService must run before the driver binds, and attachUsbPrinter before it connects.
 */
package com.renvevel.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.renvevel.UsbSerialService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The phone's side of a printer on Robolectric: a paired device, the bytes its socket receives,
 * the replies it sends, and the handler messages the driver posts.
 */
public final class PrinterLink {
	/**
	 * The standard Serial Port Profile UUID, which pairedPrinter advertises on each device.
	 */
	public static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";

	private PrinterLink() {
	}

	/** A device the adapter reports as bonded, named and offering the serial port profile. */
	public static BluetoothDevice pairedPrinter(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setUuids(new ParcelUuid[] { ParcelUuid.fromString(SPP) });
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// Copies the bonded set so earlier paired devices remain. Pairing the same address twice
		// leaves one entry, since devices compare by address.
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** Reads the named field through the class chain. */
	public static Object field(Object owner, String name) {
		// Walks from the runtime class up to Object, so private fields of superclasses are found.
		// A subclass field hides a superclass field of the same name.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		// Reached only when no class in the chain declares the field.
		throw new AssertionError("no field " + name);
	}

	/** The socket of the driver's running connection. */
	public static BluetoothSocket socketOf(Object printer) {
		return (BluetoothSocket) field(field(printer, "connectedThread"), "socket");
	}

	public static void await(BooleanSupplier condition) {
		// Ten-second limit, measured from the first check.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Lets posted messages run, since the condition often waits on them.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle, so messages posted just as the condition became true are handled before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Collects every byte the driver writes to the printer, on a thread of its own. */
	public static final class Received {
		/**
		 * Written by the reader thread and read by the test thread, always under this buffer's own
		 * lock.
		 */
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		/**
		 * Left null by the InputStream constructor used for USB, so reply works only for captures
		 * built from a socket.
		 */
		private BluetoothSocket socket;

		public Received(BluetoothSocket socket) {
			this(shadowOf(socket).getOutputStreamSink());
			this.socket = socket;
		}

		public Received(final InputStream sink) {
			Thread reader = new Thread(() -> {
				byte[] buffer = new byte[4096];
				try {
					int n;
					// Ends at end of stream (-1) or, through the catch, when reading fails.
					while ((n = sink.read(buffer)) >= 0) {
						synchronized (bytes) {
							bytes.write(buffer, 0, n);
						}
					}
				} catch (IOException e) {
					// the driver closed or dropped the link
				}
			});
			// A daemon thread, so a reader still blocked on the stream does not keep the JVM
			// running.
			reader.setDaemon(true);
			reader.start();
		}

		public byte[] bytes() {
			synchronized (bytes) {
				return bytes.toByteArray();
			}
		}

		/** Waits until count bytes arrived, then returns them all and starts afresh. */
		public byte[] take(int count) {
			// Returns everything received, even beyond count. take(6) after three commands returns
			// all their bytes, and take(0) returns at once.
			await(() -> bytes().length >= count);
			synchronized (bytes) {
				byte[] all = bytes.toByteArray();
				bytes.reset();
				return all;
			}
		}

		/** Sends bytes from the printer to the driver and waits until the driver has read them. */
		public void reply(int... values) throws IOException {
			// Bytes written to the feeder appear on the socket's input stream. The wait ends when
			// available() reaches 0, meaning the driver has consumed them.
			shadowOf(socket).getInputStreamFeeder().write(PrinterLink.bytes(values));
			shadowOf(socket).getInputStreamFeeder().flush();
			InputStream input = socket.getInputStream();
			await(() -> {
				try {
					return input.available() == 0;
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			});
		}
	}

	/** Keeps copies of the messages a driver posts. */
	public static final class Messages extends Handler {
		public final List<Message> received = new ArrayList<>();

		public Messages() {
			// Bound to the main looper, so messages are handled only when that looper is idled.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles a message once it has been dispatched.
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			received.add(copy);
		}

		public List<String> texts(String key) {
			// Idles first so pending messages are recorded before the scan.
			shadowOf(Looper.getMainLooper()).idle();
			List<String> texts = new ArrayList<>();
			for (Message m : received)
				if (m.getData().getString(key) != null)
					texts.add(m.getData().getString(key));
			return texts;
		}

		public boolean has(int what, int arg1) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : received)
				if (m.what == what && m.arg1 == arg1)
					return true;
			return false;
		}
	}

	/** A printer that is switched off: every connect to it fails. Used through @Config(shadows). */
	@Implements(BluetoothSocket.class)
	public static class SwitchedOffPrinter extends ShadowBluetoothSocket {
		@Implementation
		@Override
		protected void connect() throws IOException {
			throw new IOException("printer is switched off");
		}
	}

	/** Runs the UsbSerialService that binding it hands over, as Android would. */
	public static UsbSerialService serialService() {
		Application app = RuntimeEnvironment.getApplication();
		// setupService runs onCreate. The binder from onBind is what a later bindService on this
		// component hands to the driver.
		UsbSerialService service = Robolectric.setupService(UsbSerialService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbSerialService.class),
				service.onBind(null));
		return service;
	}

	/** Attaches a USB printer with one interface: bulk OUT 0x01 and bulk IN 0x81 of one-byte packets. */
	public static UsbDevice attachUsbPrinter() {
		// Class 0xFF is the USB vendor-specific interface class.
		UsbInterface serial = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
		// Both endpoints have type 2 (bulk): 0x01 points OUT to the device and 0x81 IN to the
		// phone.
		serial.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 1, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 100);
		configuration.setInterfaces(new UsbInterface[] { serial });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "Maker",
				"Receipt printer", "1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false,
				false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The true flag grants permission, so the driver can open the device without asking.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** The bytes the USB printer receives through the service's connection. */
	public static Received usbReceived(UsbSerialService service) {
		// Reads the service's private usbConnection, so it is valid only after a connection has
		// been opened.
		return new Received(shadowOf((UsbDeviceConnection) field(service, "usbConnection")).getOutgoingDataStream());
	}

	public static void assertRefused(String message, Runnable job) {
		try {
			job.run();
			throw new AssertionError("not refused: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/** A PNG file, its left half black and its right half white. */
	public static String logoFile(Context context, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		// For a width of 64, columns 0 to 31 are black and 32 to 63 white.
		canvas.drawRect(0, 0, width / 2, height, paint);
		// Always the same cache file, so each call overwrites the previous logo.
		File file = new File(context.getCacheDir(), "logo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** The rows of an ESC/POS raster image: 1B 31, the length low byte first, the data; 1B 32 closes it. */
	public static final class Raster {
		public final List<byte[]> rows = new ArrayList<>();
		/** Where the bytes after the closing 1B 32 start, or -1 while the image is incomplete. */
		public int end = -1;
		public final byte[] sent;

		public Raster(byte[] sent) {
			this.sent = sent;
			int i = 0;
			// Each row is 1B 31, a little-endian 16-bit length, then that many data bytes. For
			// example, 0C 00 gives a 12-byte row.
			while (i + 1 < sent.length && sent[i] == 0x1B && sent[i + 1] == 0x31 && i + 3 < sent.length) {
				int length = (sent[i + 2] & 0xFF) | (sent[i + 3] & 0xFF) << 8;
				// A row still arriving stops parsing and leaves end at -1, so callers keep
				// waiting.
				if (i + 4 + length > sent.length)
					return;
				rows.add(java.util.Arrays.copyOfRange(sent, i + 4, i + 4 + length));
				i += 4 + length;
			}
			// end is set only when 1B 32 comes right after the last complete row.
			if (i + 1 < sent.length && sent[i] == 0x1B && sent[i + 1] == 0x32)
				end = i + 2;
		}

		public byte[] after() {
			return java.util.Arrays.copyOfRange(sent, end, sent.length);
		}

		/**
		 * Counts rows with at least one byte; empty rows count as blank paper.
		 */
		public int darkRows() {
			int dark = 0;
			for (byte[] row : rows)
				if (row.length > 0)
					dark++;
			return dark;
		}
	}

	public static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte) values[i];
		return data;
	}
}
