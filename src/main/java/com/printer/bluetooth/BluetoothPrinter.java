package com.printer.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import com.renvevel.BluetoothNotSupportedException;
import com.renvevel.BtpCommands;
import com.renvevel.DebugLog;
import com.renvevel.NgxImageFactory;

import lombok.SneakyThrows;

public enum BluetoothPrinter {

	INSTANCE;

	// connection states
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote device
	public static final int STATE_CONNECT_EXCEPTION = 4;
	/**
	 * Handler "what" codes. The state itself travels in arg1, so these values do not collide with
	 * the STATE_ values.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;

	public static final int MESSAGE_DEVICE_NAME = 4;

	// message from service to main
	public static final int MESSAGE_STATUS = 5;
	public static final int BATTERY_CHARGE_LEVEL = 6;
	public static final int PRINTER_PAPER_OUT = 7;
	public static final int PRINTER_PAPER_IN = 8;
	public static final int PRINTER_SWITCHED_OFF = 9;

	// status message Text
	public static final String DEVICE_NAME = "device_name";

	public static final String STATUS_TEXT = "status_text";

	// Serial port profile uuid
	static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	BluetoothAdapter bluetoothAdapter = null;

	Handler mHandler = null;

	private AcceptThread acceptThread;

	ConnectThread connectThread;

	private ConnectedThread connectedThread;

	int state;

	private Context mContext; // context from activity

	private SharedPreferences preferences; // preference manager

	private String preferredPrinter = ""; // mac address of preferred printer

	private String printerStatusMessage; // status message text

	private DiscoveryDialog deviceListHelper = DiscoveryDialog.INSTANCE; // device list helper

	static boolean showingDeviceList = false;

	// Print commands
	private static byte[] lineFeedCommand = new byte[] { 10 };

	private static byte[] logoPrintCommand = new byte[] { 27, 47, 0 };

	private static byte[] logoEndCommand = new byte[] { 10, 27, 47 };

	private static byte[] fontSizeNormalCommand = new byte[] { 27, 33, 0 };

	private static byte[] fontSizeDoubleHeightCommand = new byte[] { 27, 33, 15 };

	/**
	 * -16 and -1 are the Java signed-byte forms of 0xF0 and 0xFF.
	 */
	private static byte[] fontSizeDoubleWidthCommand = new byte[] { 27, 33, -16 };

	private static byte[] fontSizeDoubleWhCommand = new byte[] { 27, 33, -1 };

	private static byte[] fontStyleRegularCommand = new byte[] { 27, 116, 0 };

	private static byte[] fontStyleBoldCommand = new byte[] { 27, 116, 1 };

	private static byte[] fontKannadaCommand = new byte[] { 27, 116, 10 };

	private static byte[] disableAutoSwitchOffCommand = new byte[] { 27, 65 };

	private static byte[] alignLeftCommand = new byte[] { 27, 16, 0 };

	private static byte[] alignCenterCommand = new byte[] { 27, 16, 1 };

	private static byte[] batteryStatusCommand = new byte[] { 0x1B, 0x42 };

	private static byte[] paperStatusCommand = new byte[] { 0x1B, 0x43 };

	public static final String POWER_OFF_ACK = "1B 00 55 00 ";

	public static final String PAPER_OUT_ACK = "1B 00 66 00 ";

	public static final String PAPER_IN_ACK = "1B 00 67 00 ";

	private byte[] blankRow = new byte[4];

	byte[] receiveBuffer = new byte[4];

	private int mPrinterStatus;

	int receivedCount = 0;

	private byte[] imageRowBuffer = new byte[52];

	boolean paused = false;

	boolean connectingToNewDevice = false;

	private boolean enableRequested = false;

	ArrayBlockingQueue tokenQueue = new ArrayBlockingQueue<>(1);

	// *******************************************************************************************//
	// * Initialize Service - by passing the activity context including the handler for messages *//
	// *******************************************************************************************//
	/**
	 * Initialize Service Call before calling any other API functions
	 * 
	 * @param context--Current activity
	 * @param handler--Handler for status messages
	 * @return boolean true if service can be started
	 */
	public final boolean initService(Context context, Handler handler) {
		DebugLog.logTrace();
		if (handler == null)
			throw new IllegalArgumentException("Handler cannot be Null");
		else 
			this.mHandler = handler;

		return initService(context);
	}

	/**
	 * initService(Context)
	 * 
	 * @param Context--Current activity Initialize Service Call before calling any other API functions
	 * @return boolean true if service can be started
	 */
	@SneakyThrows
	public final boolean initService(Context context) {
		DebugLog.logTrace();
		// A second call returns early without touching the adapter or preferences. The handler
		// passed through the two-argument overload is still replaced first.
		if (mPrinterStatus != 0) {
			updateStatusMessage("Bluetooth Printer is already initialized - " + mPrinterStatus);
			return true;
		}

		if (context == null)
			throw new IllegalArgumentException("Context cannot be Null");
		else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				throw new BluetoothNotSupportedException();
			} else { // Bluetooth is supported in the device
				mContext = context;
				mPrinterStatus = 0;
				preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				preferredPrinter = preferences.getString("mBtpDevice", "");
				state = STATE_NONE;
				deviceListHelper.init(mContext);
				updateStatusMessage("Bluetooth Printer is initialized OK");

				// With Bluetooth off, the context must be an Activity, because of the cast.
				// mPrinterStatus stays 0 until onActivityResult sees request code 2 with
				// RESULT_OK.
				if (!bluetoothAdapter.isEnabled()) {
					// Keeps the pause caused by the enable dialog from disconnecting, and the
					// matching resume from restarting listening. onActivityResume clears it again.
					enableRequested = true;
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					((Activity) context).startActivityForResult(enableIntent, 2);

				} else
					mPrinterStatus = 1;
			}
		}
		return true;

	}


	/**
	 * setHandler(Handler)
	 * 
	 * @param Handler --Handler used for status messages from service Set the handler for status messages. This is optional. If set, then have to update the status
	 *        messages in the handler
	 */
	public final void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * public final int getState()
	 * 
	 * @return int (one of the values defined in STATE_XXXX) Here you may get the state of the service:
	 *         STATE_NONE,STATE_LISTEN,STATE_CONNECTING,STATE_CONNECTED,STATE_CONNECT_EXCEPTION
	 */

	public final synchronized int getState() {

		DebugLog.logTrace();

		return this.state;

	}

	/**
	 * public final int getPrinterStatus() Final printer status
	 * 
	 * @return int
	 *         <p>
	 * 
	 *         <pre>
	 * 
	 *         0 -- local Bluetooth Service not initialized yet
	 *         1 -- Initialized OK. Ready for printing
	 *         
	 *         </pre>
	 * 
	 *         </p>
	 */
	public final int getPrinterStatus() {
		DebugLog.logTrace();
		return mPrinterStatus;
	}

	/**
	 * public final String getPrinterStatusMessage() Status message text
	 * 
	 * @return String
	 * 
	 *         <p>
	 * 
	 *         <pre>
	 * 
	 *         Last status message of the service 
	 *         This can be displayed for debugging 
	 *         
	 *         </pre>
	 * 
	 *         </p>
	 */
	public final String getPrinterStatusMessage() {
		DebugLog.logTrace();
		return this.printerStatusMessage;
	}

	/**
	 * closeService()
	 * 
	 * Close local Bluetooth connection
	 * 
	 * <p>
	 * Stop service and reset the fields so as to restart from initialization
	 * </p>
	 */
	public final void closeService() {
		DebugLog.logTrace();
		// Threads exist only after Bluetooth was enabled, so stop() is skipped before that.
		if (mPrinterStatus > 0) {
			this.stop();
		}

		if (showingDeviceList) {
			deviceListHelper.close();
		}

		// This clears the handler, adapter and preferences. initService must run again before any
		// API that uses them.
		resetFields();
	}

	/**
	 * printText(String Text)
	 * 
	 * @param String
	 *            --any language
	 * 
	 * @return boolean true -- if it is connected to bluetooth printer and sent for printing
	 */
	public final boolean printText(String text) throws InterruptedException {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		if (text == null || text.length() == 0) {
			updateStatusMessage("No text to print");
			return false;
		}

		// Process in batches of 250 characters
		int numberOfBatches = text.length() / 250;
		for (int batch = 0; batch < numberOfBatches; batch++) {
			// The end index is exclusive, so each batch holds exactly 250 characters.
			String substring = text.substring(batch * 250, 250 * (batch + 1));
			write(substring.getBytes());
			Thread.sleep(1000);
		}

		// Check if any remaining text
		if (text.length() % 250 != 0) {
			write(text.substring(numberOfBatches * 250).getBytes());
		}
		updateStatusMessage("Print Text - OK");
		return true;
	}

	/**
	 * printTextLine(String Text) Print a text line of any language with new line char at the end
	 * 
	 * @param String
	 *            --any language
	 * @return boolean true -- if send for printing
	 */
	public final boolean printTextLine(String text) throws InterruptedException {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		if (text == null || text.length() == 0) {
			updateStatusMessage("No text to print");
			return false;
		}

		// The line feed is written even though printText's result is ignored. Its only failure
		// cases were already ruled out by the checks above.
		printText(text);
		write(BluetoothPrinter.lineFeedCommand);
		updateStatusMessage("Print Text - OK");
		return true;
	}

	/**
	 * printAsciiText(String text)
	 * 
	 * @param String
	 *            --Ascii text(English)
	 * @return boolean true --When it is connected to printer
	 */
	public final boolean printAsciiText(String text) throws InterruptedException {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}
		if (text == null || text.length() == 0) {
			updateStatusMessage("No text to print");
			return false;
		}

		// Process in batches of 250 characters
		int numberOfBatches = text.length() / 250;
		for (int batch = 0; batch < numberOfBatches; batch++) {
			String substring = text.substring(batch * 250, 250 * (batch + 1));
			try {
				// If CP1252 is unavailable, the method returns false. Any batches already written
				// have been printed by then.
				write(substring.getBytes("CP1252"));
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				updateStatusMessage("Code page not supported");
				return false;
			}
			Thread.sleep(1000);
		}

		// Check if any remaining text
		if (text.length() % 250 != 0) {
			try {
				write(text.substring(numberOfBatches * 250).getBytes("CP1252"));
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				updateStatusMessage("Code page not supported");
				return false;
			}
		}
		updateStatusMessage("Print Text - OK");
		return true;
	}

	/**
	 * printAsciiTextLine(String Text) Print a text line of any ascii with new line char at the end
	 * 
	 * @param String
	 *            --ascii character
	 * @return boolean true -- if send for printing
	 */
	public final boolean printAsciiTextLine(String text) throws InterruptedException {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		if (text == null || text.length() == 0) {
			updateStatusMessage("No text to print");
			return false;
		}

		printAsciiText(text);
		write(BluetoothPrinter.lineFeedCommand);
		updateStatusMessage("Print Text - OK");
		return true;
	}

	/**
	 * printLogo()
	 * 
	 * @return boolean - true-- Print Logo command is sent
	 * 
	 */
	public final boolean printLogo() {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		write(BluetoothPrinter.logoPrintCommand);
		updateStatusMessage("Print Logo - OK");
		return true;
	}

	public final boolean GetBatteryStatus() {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		write(BluetoothPrinter.batteryStatusCommand);
		updateStatusMessage("Battery Status Command Sent");
		return true;
	}

	public final boolean GetPaperStatus() {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		write(BluetoothPrinter.paperStatusCommand);
		updateStatusMessage("Paper Status Command Sent");
		return true;
	}

	/**
	 * disableAutoSwitchOff()
	 * 
	 * <p>
	 * SYSTEM will never go auto switch off
	 * </p>
	 */

	public final boolean disableAutoSwitchOff() {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}
		write(BluetoothPrinter.disableAutoSwitchOffCommand);
		updateStatusMessage("Disabled Autoswitch off");
		return true;
	}

	/**
	 * setAutoSwitchOffTime
	 * 
	 */

	public final boolean setAutoSwitchOffTime(int timeout, boolean powerOff) {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}
		byte[] command = new byte[7];

		command[0] = 0x1B;
		command[1] = 0x40;
		// The timeout is sent big-endian in four bytes. For example, 300 (0x0000012C) goes out as
		// 00 00 01 2C. The last byte is 0x1B when powerOff is set, otherwise 0x00.
		command[2] = (byte) (timeout >> 24);
		command[3] = (byte) (timeout >> 16);
		command[4] = (byte) (timeout >> 8);
		command[5] = (byte) (timeout);
		command[6] = powerOff ? (byte) 0x1B : (byte) 0x00;
		DebugLog.logTrace(DebugLog.bytesToHex(command));
		write(command);
		updateStatusMessage("Set Autoswitch off Time OK");

		return true;
	}

	/**
	 * printLineFeed()
	 * 
	 * <p>
	 * moves the printer to next line
	 * </p>
	 */

	public final boolean printLineFeed() {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		write(BluetoothPrinter.lineFeedCommand);
		updateStatusMessage("Print Line feed - OK");
		return true;
	}

	/**
	 * setLogo(String filename,boolean invertColor,boolean dithering) Sets App Logo
	 * 
	 * @param String
	 *            --Filename of the image in the device/sd card
	 * @return boolean - true-- if Logo is sent to printer
	 */
	public final boolean setLogo(String filename, boolean inverted, boolean ditherColor) {
		return this.setLogo(filename, inverted, ditherColor, 0);
	}

	/**
	 * setLogo(String filename,boolean invertColor,boolean dithering,int threshold) Sets App Logo
	 * 
	 * @param String
	 *            -- Filename of the image in the device/sd card
	 * @param boolean
	 *            --invertColor
	 * @param boolean
	 *            --dithering
	 * @param integer
	 *            --threshold
	 * @return boolean - true--Logo is sent to printer
	 */
	public final boolean setLogo(String filename, boolean invertColor, boolean dithering, int threshold) {
		final Bitmap sourceBitmap = NgxImageFactory.LoadLogo(filename);
		if (sourceBitmap == null) {
			return false;
		}

		// Converted width/height should be multiples of 8
		final int width = sourceBitmap.getWidth();
		final int height = sourceBitmap.getHeight();
		final Bitmap processedBitmap = NgxImageFactory.BinarizeImage(sourceBitmap, invertColor, dithering, threshold);
		// Width and height come from the loaded image before binarizing. Sizes that are not
		// multiples of 8 make setLogo(int, int, byte[]) return false.
		final byte[] imageData = NgxImageFactory.getNgxImageByteArray(processedBitmap);
		return setLogo(width, height, imageData);
	}

	/**
	 * setLogo(String filename,boolean invertColor,boolean dithering,int threshold,Bitmap output) Checks that the logo image can be loaded and binarized
	 * 
	 * @param String
	 *            --Filename of image in the device/sd card
	 * @param boolean
	 *            --invertColor
	 * @param boolean
	 *            --dithering
	 * @param integer
	 *            --threshold
	 * @param Bitmap
	 *            --Preview image
	 * @return boolean - true-- if the image could be loaded and binarized
	 */
	public final boolean setLogo(String filename, boolean invertColor, boolean dithering, int threshold, Bitmap output) {
		// returns a bit map version of the image in the specified file
		final Bitmap sourceBitmap = NgxImageFactory.LoadLogo(filename);
		if (sourceBitmap == null) { // if the returned image is null
			return false; // exit
		}

		final Bitmap processedBitmap = NgxImageFactory.BinarizeImage(sourceBitmap, invertColor, dithering, threshold);
		if (processedBitmap == null) {
			return false;
		}

		return true;
	}

	// **************************************************
	// Functions for unicode images
	// **************************************************

	public final boolean unicodeSetLogo(String filename, boolean invertColor, boolean dithering) {
		return unicodeSetLogo(filename, invertColor, dithering, 0);
	}

	/**
	 * unicodeSetLogo Sets App Logo
	 * 
	 * @param String
	 *            --Filename of the image in the device/sd card
	 * @param boolean
	 *            --invertColor
	 * @param boolean
	 *            --dithering
	 * @param integer
	 *            -- threshold
	 * @return boolean - true--Logo is sent to printer
	 */
	public final boolean unicodeSetLogo(String filename, boolean invertColor, boolean dithering, int threshold) {
		final Bitmap sourceBitmap = NgxImageFactory.LoadLogo(filename);
		if (sourceBitmap == null) {
			return false;
		}

		// Converted width/height should be multiples of 8
		final int width = sourceBitmap.getWidth();
		final int height = sourceBitmap.getHeight();

		final Bitmap processedBitmap = NgxImageFactory.BinarizeImage(sourceBitmap, invertColor, dithering, threshold);

		final byte[] imageData = NgxImageFactory.getUnicodeNgxImageByteArray(processedBitmap);

		return setLogo(width, height, imageData);
	}

	/**
	 * setLogo(int width,int height,byte[] logoData) Sets App Logo
	 * 
	 * @param integer
	 *            --New logo width
	 * @param integer
	 *            --New logo height
	 * @param byte []
	 *            new bitmap
	 * @return boolean-- true if Logo is set with the supplied data. Width and height of logo image MUST be multiples of 8 and at most 255, if not, the logo will
	 *         be rejected
	 */
	public final boolean setLogo(int width, int height, byte[] logoData) {
		DebugLog.logTrace();

		/*
		 * Error check: width / height must be multiples of 8 and at most 255
		 */

		if (width > 255 || width < 8 || width % 8 != 0)
			return false;

		if (height > 255 || height <= 0 || height % 8 != 0) {
			return false;
		}

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		// Prepare the logo header
		byte[] logoHeader = new byte[6];

		logoHeader[0] = 27; // ESC
		logoHeader[1] = 42; // *
		logoHeader[2] = (byte) (width);
		// The header carries half the height. For example, a 64x32 logo gives the header start 1B
		// 2A 40 10.
		logoHeader[3] = (byte) (height / 2);

		// Checksum based on initial two bytes + logo width + logo height + bitmap array

		byte[] temp = new byte[4];
		temp[2] = logoHeader[2];
		temp[3] = logoHeader[3];

		byte[] temp2 = new byte[4 + logoData.length];

		System.arraycopy(temp, 0, temp2, 0, 4);
		System.arraycopy(logoData, 0, temp2, 4, logoData.length);

		byte[] checksum = new byte[2];
		// The short wraps modulo 65536 as bytes are added. Each byte is widened as unsigned
		// (0..255), so a data byte of -1 adds 255, not -1.
		short sum = 0;
		for (byte i : temp2) {
			sum += i & 0xFF; // set the signed byte to unsigned byte
		}

		sum &= 0xffff;

		// Checksum goes out low byte first. For example, a sum of 0x1234 is sent as 34 12.
		checksum[0] = (byte) sum;
		checksum[1] = (byte) (sum >> 8);

		DebugLog.logTrace("Image Checksum : " + DebugLog.bytesToHex(checksum));

		// Add the checksum to the logo header

		logoHeader[4] = checksum[0];
		logoHeader[5] = checksum[1];

		write(logoHeader);
		try {
			// The header must reach the printer ahead of the bitmap. An interrupt here only cuts
			// the pause short; the data is still sent.
			Thread.sleep(100); // short pause between header and bitmap data
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		write(logoData); // send the actual bitmap data
		write(BluetoothPrinter.logoEndCommand);
		updateStatusMessage("Set Logo - OK");

		return true;
	}

	/**
	 * setPrintFontSize(FontSize fontSize) The fontSize can be any of 1) FONT_SIZE_NORMAL 2) FONT_SIZE_DOUBLE_HEIGHT 3) FONT_SIZE_DOUBLE_WIDTH 4)
	 * FONT_SIZE_DOUBLE_W_H
	 * 
	 * @param Font
	 *            - Size
	 * @return boolean -- true if font size supported
	 * 
	 * 
	 */
	public final boolean setPrintFontSize(BtpCommands fontSize) {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		switch (fontSize) {
			case FONT_SIZE_NORMAL: {
				write(BluetoothPrinter.fontSizeNormalCommand);
				updateStatusMessage("Set Font Size - OK");
				return true;
			}
			case FONT_SIZE_DOUBLE_HEIGHT: {
				write(BluetoothPrinter.fontSizeDoubleHeightCommand);
				updateStatusMessage("Set Font Size - OK");
				return true;
			}

			case FONT_SIZE_DOUBLE_WIDTH: {
				write(BluetoothPrinter.fontSizeDoubleWidthCommand);
				updateStatusMessage("Set Font Size - OK");
				return true;
			}

			case FONT_SIZE_DOUBLE_W_H: {
				write(BluetoothPrinter.fontSizeDoubleWhCommand);
				updateStatusMessage("Set Font Size - OK");
				return true;
			}

			default: {
				updateStatusMessage("Unknown font size command");
				break;
			}
		}
		return false;
	}

	/**
	 * setPrintFontStyle(FontStyle fontStyle)
	 * 
	 * @param The
	 *            fontStyle can be any of FONT_STYLE_REGULAR FONT_STYLE_BOLD FONT_KANNADA
	 * 
	 * @return boolean -- true if font supported
	 */

	public final boolean setPrintFontStyle(BtpCommands fontStyle) {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		switch (fontStyle) {
			case FONT_STYLE_REGULAR: {
				write(BluetoothPrinter.fontStyleRegularCommand);
				updateStatusMessage("Set Font Style - OK");
				return true;
			}
			case FONT_STYLE_BOLD: {
				write(BluetoothPrinter.fontStyleBoldCommand);
				updateStatusMessage("Set Font Style - OK");
				return true;
			}

			case FONT_KANNADA: {
				write(BluetoothPrinter.fontKannadaCommand);
				updateStatusMessage("Set Font Style - OK");
				return true;
			}

			default: {
				updateStatusMessage("Unknown font style command");
				break;
			}
		}
		return false;
	}

	/**
	 * setAlignment(Alignment alignment)
	 * 
	 * @param alignment
	 * 
	 *            set left / center alignment of printer
	 */

	public final boolean setAlignment(BtpCommands alignment) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			updateStatusMessage("Not connected to any bluetooth printer");
			return false;
		}
		switch (alignment) {
			case LEFT_ALIGN: {
				write(BluetoothPrinter.alignLeftCommand);
				updateStatusMessage("Set Alignment - OK");
				return true;
			}

			case CENTER_ALIGN: {
				write(BluetoothPrinter.alignCenterCommand);
				updateStatusMessage("Set Alignment - OK");
				return true;
			}

			default: {
				updateStatusMessage("Unknown alignment command");
				break;
			}
		}
		return false;
	}

	/**
	 * printImage(byte[])
	 * 
	 * @return boolean - true-- If the service can do selected printing
	 */
	public final boolean printImage(byte[] bytes) {
		// Only whole 48-byte rows are sent in this loop. An empty array sends nothing and still
		// returns true. The connection state is not checked here; write() drops the rows if not
		// connected.
		final int lines = bytes.length / 48; // Number of lines

		for (int jj = 0; jj < lines; jj++) {
			// Each 48-byte row is copied in after the fixed 4-byte row header (1B 31 30 00) set in
			// resetFields. The header bytes are never overwritten here.
			System.arraycopy(bytes, jj * 48, imageRowBuffer, 4, 48);
			try {
				Thread.sleep(8);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			boolean isrowempty = true;
			for (int kk = 4; kk < 52; kk++) {

				if (imageRowBuffer[kk] != (byte) 0) { // if it is not a blank row which is filled with byte 0x00, we need to print
					isrowempty = false;
					break;
				}
			}

			// A row of all zeros is replaced by the 4-byte blankRow command (1B 31 00 00) instead
			// of 52 bytes.
			if (isrowempty) // Detect a blank line row
			{
				write(blankRow);
			} else {
				write(imageRowBuffer); // write the imageRowBuffer
			}

		}

		// If read bytes remains (not a multiple of 48 bytes)
		if (bytes.length % 48 != 0) {
			// A partial last row is padded with zeros to 48 bytes. For example, 100 bytes give two
			// full rows plus 4 data bytes and 44 zeros. Stale bytes from the previous row must be
			// cleared, or they would print again.
			final int remaining = bytes.length % 48;
			System.arraycopy(bytes, lines * 48, imageRowBuffer, 4, remaining);
			Arrays.fill(imageRowBuffer, 4 + remaining, 52, (byte) 0);
			write(imageRowBuffer);
		}
		return true;
	}

	/**
	 * printImage(String filename)
	 * 
	 * @param filename
	 * @return boolean-- If the service can do selected printing
	 */
	public final boolean printImage(String filename) {
		final Bitmap sourceBitmap = NgxImageFactory.LoadLogo(filename);
		if (sourceBitmap == null) {
			return false;
		}

		// The picture is placed at the left edge of a white 384-dot line, one 48-byte row per
		// pixel row, black pixels as dots.
		final Bitmap line = Bitmap.createBitmap(384, sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(line);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(sourceBitmap, 0, 0, null);
		final byte[] bytes = NgxImageFactory.getNgxTextImageByteArray(line);

		return printImage(bytes);
	}

	/**
	 * setDebugService(boolean)
	 * 
	 * @param Debug
	 *            mode
	 */
	public final void setDebugService(boolean debugOn) {
		DebugLog.setDebugMode(debugOn);
		if (debugOn)
			DebugLog.logTrace("Bluetooth Printer Service Debug - ON");
		else
			DebugLog.logTrace("Bluetooth Printer Service Debug - OFF");
	}

	/**
	 * showDeviceList()
	 * 
	 * 
	 */

	public final void showDeviceList(Activity activity) {

		DebugLog.logTrace();

		// Choosing from the list starts with no saved printer, so the stored address is cleared
		// first.
		if (preferredPrinter.length() > 0) {
			clearPreferredPrinter();
		}

		showingDeviceList = true;
		deviceListHelper.show(activity);
	}

	/**
	 * setPreferredPrinterWithDelay()
	 * 
	 * @param String
	 * 
	 *            Set the preferred printer and wait up to 10 seconds for the connection
	 */

	public final void setPreferredPrinterWithDelay(String mac) {

		DebugLog.logTrace();

		// Blocks the calling thread for up to about 10 s: ten 1 s polls of the state. It returns
		// early once connected. An interrupt ends the wait without an error.
		setPreferredPrinter(mac);

		try {
			int retryCount = 0;
			while (getState() != STATE_CONNECTED) {
				updateStatusMessage("In progress....");
				retryCount++;
				Thread.sleep(1000);
				if (retryCount >= 10) {
					updateStatusMessage("Printer is not ON. Check the printer");
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setPreferredPrinter()
	 * 
	 * @param String
	 * 
	 */

	public final void setPreferredPrinter(String mac) {

		DebugLog.logTrace();

		this.preferredPrinter = mac;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mBtpDevice", preferredPrinter);
		// commit() writes synchronously, so the address is stored before the connection attempt
		// starts.
		editor.commit();
		connectToPrinter();
	}

	/**
	 * clearPreferredPrinter()
	 * 
	 *            Clear Preferred Printer
	 */

	public final void clearPreferredPrinter() {

		DebugLog.logTrace();

		preferredPrinter = "";
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mBtpDevice", preferredPrinter);
		editor.commit();
	}

	/**
	 * unPairBluetoothPrinters()
	 * 
	 * @return true if any printer was unpaired
	 * 
	 *         Unpair Bluetooth Printers
	 */

	public final boolean unPairBluetoothPrinters() {
		DebugLog.logTrace();

		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		boolean found = false;
		try {
			// removeBond is not part of the public BluetoothDevice API, so it is looked up by
			// reflection. Any failure jumps to the catch and returns false. Bonds removed before
			// the failure stay removed, but the disconnect and preference clearing are skipped.
			Class<?> btDevice = Class.forName(BluetoothDevice.class.getCanonicalName());
			Method removeBondMethod = btDevice.getMethod("removeBond");
			for (BluetoothDevice device : pairedDevices) {
				String name = device.getName();
				DebugLog.logTrace("Device Name : " + name);
				// Only devices whose names pass isSupportedPrinterName are unpaired. Other bonded
				// devices are left alone.
				if (isSupportedPrinterName(name)) {
					removeBondMethod.invoke(device);
					found = true;
					DebugLog.logTrace("Cleared Pairing");
				}
			}
			if (found) {

				disconnectFromPrinter();
				clearPreferredPrinter();
				return true;
			}
		} catch (Exception e) {
			DebugLog.logException("Error pairing", e);
		}
		return false;
	}

	/**
	 * getDriverVersion()
	 * 
	 * @return String - Driver version
	 */
	public final String getDriverVersion() {
		DebugLog.logTrace();
		return "V 1.0.1";
	}

	/**
	 * getPrinterFirmwareVersion()
	 * 
	 * @return String - Printer firmware version
	 */
	public final String getPrinterFirmwareVersion() {
		DebugLog.logTrace();
		return "---";
	}

	/**
	 * aboutDriver()
	 * 
	 * @return String - About the Bluetooth Printer Driver; printed too when connected
	 */
	public final String aboutDriver() {
		DebugLog.logTrace();
		String aboutDriver = "V 1.1.3 - Sample Devices Inc.";
		// The version text is printed only when connected, but it is returned either way.
		if (getState() == STATE_CONNECTED)
			try {
				printTextLine(aboutDriver);
			} catch (Exception e) {
				e.printStackTrace();
			}

		return aboutDriver;
	}

	// ========================================
	// Activity life cycle events
	// ========================================

	/**
	 * onActivityResult(int, int, Intent, Activity)
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 * @param activity
	 * 
	 *            Activity result handler
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
		DebugLog.logTrace();
		switch (requestCode) {

			// Must match the request code passed to startActivityForResult in initService.
			case 2: { // Bluetooth enable request

				if (resultCode == Activity.RESULT_OK) {

					mPrinterStatus = 1;

					// With a saved printer, connection starts at once. Otherwise the device list
					// is shown so the user can pick one.
					if (preferredPrinter.length() > 0) {
						connectToPrinter();
					} else {

						this.showDeviceList(activity);
					}
				} else {
					updateStatusMessage("Bluetooth not enabled");
				}
				break;
			}
		}
	}

	/**
	 * onActivityPause()
	 * 
	 */
	public final void onActivityPause() {
		DebugLog.logTrace();
		// Disconnects on every pause, except when pause handling is suppressed or the enable
		// dialog is in front.
		if (!paused && !enableRequested) {
			disconnectFromPrinter();
		}
	}

	/**
	 * onActivityResume()
	 * 
	 */
	public final void onActivityResume() {
		DebugLog.logTrace();
		DebugLog.logTrace("mPrinterStatus : " + mPrinterStatus + "; state : " + getState());
		// Listening restarts only once Bluetooth is enabled (status > 0) and nothing is connecting
		// or connected.
		if (!paused && !enableRequested) {
			if (mPrinterStatus > 0) {
				if (getState() == STATE_NONE) {
					// restart listening
					start();
				}
			}
		}
		if (enableRequested)
			enableRequested = false;
	}

	/**
	 * onActivityDestroy()
	 * 
	 */
	public final void onActivityDestroy() {
		DebugLog.logTrace();
		this.closeService();
	}

	// ========================================
	// Private functions
	// ========================================

	/*
	 * Constructor, zero the fields
	 */
	private BluetoothPrinter() {
		// The enum constant is built once. resetFields also sets the fixed command headers of
		// blankRow and imageRowBuffer, which printImage relies on.
		resetFields();
	}

	/*
	 * initClassMembers()
	 */
	private void resetFields() {
		DebugLog.logTrace("initClassMembers");

		bluetoothAdapter = null; // adapter for bluetooth service

		mHandler = null;

		acceptThread = null;

		connectThread = null;

		connectedThread = null;

		state = STATE_NONE;

		mContext = null;

		preferences = null;

		preferredPrinter = "";

		mPrinterStatus = 0;

		printerStatusMessage = "";

		showingDeviceList = false;

		paused = false;
		// Header for an all-zero image row. printImage sends only these 4 bytes for such a row.
		blankRow[0] = 0x1b;
		blankRow[1] = 0x31;
		blankRow[2] = 0x00;
		blankRow[3] = 0x00;

		// Header kept in bytes 0..3 of every image row. printImage fills bytes 4..51 with pixel
		// data.
		imageRowBuffer[0] = 0x1b;
		imageRowBuffer[1] = 0x31;
		imageRowBuffer[2] = 0x30;
		imageRowBuffer[3] = 0x00;
	}

	/**
	 * Synchronized together with getState(), so readers always see the latest state. Every change
	 * is also posted to the handler as MESSAGE_STATE_CHANGE, with the new state in arg1.
	 */
	final synchronized void setState(final int state) {
		DebugLog.logTrace("conn state" + this.state + " -> " + state);
		this.state = state;
		if (mHandler != null) {
			mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	/*
	 * updateStatusMessage(String) Set or replace the new status to the field and handler if exists.
	 * 
	 * @param String
	 */
	void updateStatusMessage(String message) {
		Message msg;
		this.printerStatusMessage = message; // set the new status message

		if (this.mHandler != null) { // send message to main if handler exists
			msg = this.mHandler.obtainMessage(BluetoothPrinter.MESSAGE_STATUS);
			Bundle bundle = new Bundle();
			bundle.putString(BluetoothPrinter.STATUS_TEXT, message);
			msg.setData(bundle);
			this.mHandler.sendMessage(msg);
		}
	}

	/*
	 * Send a message with the given code and status text to the handler if exists
	 */
	void sendHandlerMessage(int what, String text) {
		if (this.mHandler != null) {
			Message msg = this.mHandler.obtainMessage(what);
			Bundle bundle = new Bundle();
			bundle.putString(BluetoothPrinter.STATUS_TEXT, text);
			msg.setData(bundle);
			this.mHandler.sendMessage(msg);
		}
	}

	/*
	 * Report a failed connection attempt and stop all threads
	 */
	void connectionFailed() {
		DebugLog.logTrace("Bluetooth connection failed");
		// The handler sees STATE_CONNECT_EXCEPTION first, then STATE_NONE from stop().
		setState(STATE_CONNECT_EXCEPTION);
		stop();
	}

	private synchronized void connectToDevice(final BluetoothDevice device) {
		// Cancel any thread attempting to make a connection
		if (state == STATE_CONNECTING) {
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		// Start the thread to connect with the given device
		connectThread = new ConnectThread(this, device);
		connectThread.start();
		// The state is set after the thread starts, so a very fast connect could report
		// STATE_CONNECTED before this line runs.
		setState(STATE_CONNECTING);
	}

	final synchronized void start() {
		DebugLog.logTrace();

		// Cancel any thread attempting to make a connection
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		// Start the thread to listen on a BluetoothServerSocket
		if (acceptThread == null) {
			acceptThread = new AcceptThread(this);
			acceptThread.start();
		}
		// The accept thread is reused if one is already running. Only the connect and connected
		// threads are replaced.
		setState(STATE_LISTEN);
	}

	final synchronized void onSocketConnected(final BluetoothSocket mmSocket, final BluetoothDevice mmDevice) {
		DebugLog.logTrace("bluetooth connection established to : " + mmDevice.getAddress());

		// Cancel the thread that completed the connection
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		// Cancel the accept thread because we only want to connect to one device
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		// Start the thread to manage the connection and perform transmissions
		connectedThread = new ConnectedThread(this, mmSocket);
		connectedThread.start();

		// The device name is posted before STATE_CONNECTED, so the UI has the name when the state
		// change arrives.
		if (mHandler != null) {
			// Send the name of the connected device back to the UI Activity
			Message msg = mHandler.obtainMessage(BluetoothPrinter.MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(BluetoothPrinter.DEVICE_NAME, mmDevice.getName());
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

		setState(STATE_CONNECTED);
	}

	/**
	 * stop() Stop all threads
	 * 
	 *            Stop bluetooth service
	 */
	final synchronized void stop() {
		DebugLog.logTrace();

		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * write(byte[]) Write to the ConnectedThread in an unsynchronized manner
	 * 
	 * @param byte
	 *            [] out The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	private void write(byte[] out) {
		DebugLog.logTrace("Write bytes : " + DebugLog.bytesToHex(out));
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return;
			}
			r = this.connectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	/**
	 * disconnectFromPrinter()
	 * 
	 *         Disconnect from bluetooth printer
	 */

	public final void disconnectFromPrinter() {
		DebugLog.logTrace();
		this.stop();
	}

	/**
	 * connectToPrinter() Connect to the saved preferred printer, if any
	 */

	public final void connectToPrinter() {
		// Returns silently until Bluetooth is enabled. A printer saved before that is connected
		// later from onActivityResult.
		if (mPrinterStatus != 1) {
			return;
		}
		if (preferredPrinter.length() > 0) {
			DebugLog.logTrace("Saved Bluetooth Device : " + preferredPrinter);
			// preferredPrinter must be a valid MAC address string for getRemoteDevice.
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(preferredPrinter);
			connectToDevice(device);
		} else {
			DebugLog.logTrace("No Saved Bluetooth Device");
		}
	}

	static boolean isSupportedPrinterName(String deviceName) {
		if (deviceName != null) {
			// The prefix match ignores case, so "btp-01" and "NDP..." both match. A null name is
			// never a supported printer.
			if (deviceName.toUpperCase(Locale.getDefault()).startsWith("BTP")
					|| deviceName.toUpperCase(Locale.getDefault()).startsWith("NDP")) {
				return true;
			}
		}
		return false;
	}

}
