package com.bluetooth.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout.Alignment;
import android.text.TextPaint;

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

/**
 * Enum singleton: one driver instance per process. Its connection, handler and preferences are
 * shared by every caller.
 */
public enum BluetoothPrinter {

	INSTANCE;

	// Constants relevent to this service
	/**
	 * Indicating nothing. [Driver]
	 */
	public static final int STATE_NONE = 0;
	/**
	 * Indicating listening for incoming connects. [Driver]
	 */
	public static final int STATE_LISTEN = 1;
	/**
	 * Indicating initiating an outgoing connection. [Driver]
	 */
	public static final int STATE_CONNECTING = 2;
	/**
	 * Indicating being connected to a remote device. [Driver]
	 */
	public static final int STATE_CONNECTED = 3;
	/**
	 * @hide Message types sent from the BluetoothPrinterService Handler
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * @hide Message types sent from the BluetoothPrinterService Handler
	 */
	public static final int MESSAGE_DEVICE_NAME = 4;
	/**
	 * @hide Message types sent from the BluetoothPrinterService Handler
	 */
	public static final int MESSAGE_STATUS = 5;
	/**
	 * @hide Key names received from the BluetoothPrinterService Handler
	 */
	public static final String DEVICE_NAME = "device_name";
	/**
	 * @hide Key names received from the BluetoothPrinterService Handler
	 */
	public static final String STATUS_TEXT = "status_text";
	/**
	 * @hide BTP - SPP UUID
	 */
	static final UUID BTP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	BluetoothAdapter adapter = null;
	private Handler mHandler = null;
	private AcceptThread acceptThread;
	ConnectThread connectThread;
	private ConnectedThread connectedThread;
	int state;

	private Context mContext;
	private SharedPreferences preferences;
	private String preferredAddress = "";
	private int printerStatus = 0;
	private String printerStatusMessage;

	private DeviceListDialog deviceListHelper = DeviceListDialog.INSTANCE;

	static boolean bDialogShown = false;

	static final String NAME = "PRN-BTP";
	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 2;

	// Printer States
	private static final int BTP_NONE = 0;
	private static final int BTP_BT_ON = 1;

	// Printer Commands
	private static byte[] BTPC_PRINT_LINE_FEED = { 0X0A };
	private static byte[] BTPC_PRINT_LOGO = { 0X1B, 0X2F, 0X00 };
	private static byte[] BTPC_PRINT_LINE_FEED_LOGO = { 0X0A, 0X1B, 0X2F };
	private static byte[] BTPC_SET_FONT_SIZE_NORMAL = { 0X1B, 0x21, 0X00 };
	private static byte[] BTPC_SET_FONT_SIZE_DOUBLE_HEIGHT = { 0X1B, 0x21, 0X0F };
	private static byte[] BTPC_SET_FONT_SIZE_DOUBLE_WIDTH = { 0X1B, 0x21, (byte) 0XF0 };
	private static byte[] BTPC_SET_FONT_SIZE_DOUBLE_W_H = { 0X1B, 0x21, (byte) 0XFF };
	private static byte[] BTPC_SET_FONT_STYLE_REGULAR = { 0X1B, 0X74, 0X00 };
	private static byte[] BTPC_SET_FONT_STYLE_BOLD = { 0X1B, 0X74, 0X01 };
	private static byte[] BTPC_SET_FONT_KANNADA = { 0X1B, 0X74, 0X0A };
	private static byte[] BTPC_DISABLE_AUTO_SWITCHOFF = { 0X1B, 0X41 };
	private static byte[] BTPC_SET_ALIGNMENT_LEFT = { 0X1B, 0X10, 0X00 };
	private static byte[] BTPC_SET_ALIGNMENT_CENTER = { 0X1B, 0X10, 0X01 };

	/**
	 * Four-byte command sent in place of imageBuffer for an all-zero image row. Its bytes are set
	 * in resetFields.
	 */
	byte[] emptyLineCommand = new byte[4];
	/**
	 * Four header bytes followed by one 48-byte row. printImage writes only indexes 4 to 51, so
	 * the header set in resetFields is kept.
	 */
	byte[] imageBuffer = new byte[52];/* B - 4 , N - 48 */

	boolean suppressReconnect = false;
	boolean pairingInProgress = false;
	private boolean enablingBluetooth = false;

	ArrayBlockingQueue pendingWrites = new ArrayBlockingQueue(1);

	private TextPaint textPaint;
	private static int FONT_SIZE = 16;

	// initService should be called in onCreate method of the activity
	/**
	 * Initialize the Printer with the handler {@link Handler} specified
	 * 
	 * @param AppContext
	 * @param AsyncHandler
	 * @hide
	 */
	public final boolean initService(Context AppContext, Handler AsyncHandler) {
		DebugLog.logTrace();
		if (AsyncHandler == null)
			throw new IllegalArgumentException("Handler cannot be Null");
		mHandler = AsyncHandler;
		return (initService(AppContext));
	}

	// initService should be called in onCreate method of the activity
	/**
	 * Initialize the Printer
	 * 
	 * @param AppContext
	 *            The context of the Activity which calls this method.
	 * @return <b>true</b>
	 * @hide
	 */
	@SneakyThrows
	public final boolean initService(Context AppContext) {
		DebugLog.logTrace();
		// A second call after Bluetooth is on only reports the status. While Bluetooth is still
		// off, printerStatus is BTP_NONE and a further call runs the setup again.
		if (printerStatus != BTP_NONE) {
			showStatus("Bluetooth Printer is already initialized - "
					+ printerStatus);
			return true;
		} else if (AppContext == null)
			throw new IllegalArgumentException("Context cannot be Null");
		else {
			adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null)
				throw new BluetoothNotSupportedException();
			mContext = AppContext;
			printerStatus = BTP_NONE;
			preferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			preferredAddress = preferences.getString("mBtpDevice", "");
			state = STATE_NONE;
			deviceListHelper.setContext(mContext);
			showStatus("Bluetooth Printer is initialized OK");
			// With Bluetooth off, AppContext must be an Activity for this cast. The result arrives
			// through onActivityResult. enablingBluetooth stops onActivityPause and
			// onActivityResume from acting while the system prompt is shown.
			if (!adapter.isEnabled()) {
				enablingBluetooth = true;
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				((Activity) AppContext).startActivityForResult(enableIntent,
						REQUEST_ENABLE_BT);
			} else {
				printerStatus = BTP_BT_ON;
				start();
				connectSavedDevice();
			}
			// textPaint exists only after this point, so printUnicodeText(String) must not be
			// called before initService.
			textPaint = new TextPaint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(FONT_SIZE);
			return true;
		}
	}

	/**
	 * Setting handler for receiving messages from bluetooth printer.
	 */
	public final void setHandler(Handler aHandler) {
		mHandler = aHandler;
	}

	/**
	 * Returns the current Bluetooth Connection State. must be one of {@link #STATE_NONE},
	 * {@link #STATE_LISTEN}, {@link #STATE_CONNECTING}, or
	 * {@link #STATE_CONNECTED}.
	 * 
	 * @return the connection state
	 */
	public final synchronized int getState() {
		DebugLog.logTrace();
		return state;
	}

	/**
	 * Returns the current printer driver status. <br/>
	 * Can be either one of BTP_NONE or BTP_BT_ON
	 * 
	 * @return status
	 */
	public final int getPrinterStatus() {
		DebugLog.logTrace();
		return printerStatus;
	}

	/**
	 * Returns the status text of printer driver <br/>
	 * Possible values of the text depends on the current state
	 * 
	 * @return status text
	 */
	public final String getPrinterStatusMessage() {
		DebugLog.logTrace();
		return printerStatusMessage;
	}

	/**
	 * Closing the service, call this method in onDestroy of the activity
	 */
	public final void closeService() {
		DebugLog.logTrace();
		if (printerStatus > BTP_NONE)
			stop();
		if (bDialogShown)
			deviceListHelper.release();
		// Clears the handler along with everything else, so no status or state messages are sent
		// after this.
		resetFields();
	}

	/**
	 * Print the text passed as parameter in the bluetooth printer <br/>
	 * Printing with this method will not add new line at the end of text. <br/>
	 * New lines are to be added in the text explicitly using line feed
	 * character(\n).
	 * 
	 * @param text
	 * @return true if printing is success <br/>
	 *         false otherwise
	 */
	public final boolean printText(String text) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		if (text == null || text.length() == 0) {
			showStatus("No text to print");
			return false;
		}
		// The text is cut into pieces of 100 characters, not bytes, before encoding. For example,
		// 250 characters are written as 100, 100 and 50. When the length is an exact multiple of
		// 100, no trailing piece is written.
		int div = text.length() / 100;
		for (int i = 0; i < div; i++) {
			write(text.substring(i * 100, (i + 1) * 100).getBytes());
		}
		if (text.length() % 100 != 0) {
			write(text.substring(div * 100).getBytes());
		}
		showStatus("Print Text - OK");
		return true;
	}

	/**
	 * Print the text passed as parameter in the bluetooth printer
	 * </p>
	 * New line will be added at the end of the line.
	 * 
	 * @param text
	 * @return true if printing is success <br/>
	 *         false otherwise
	 */
	public final boolean printTextLine(String text) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		if (text == null || text.length() == 0) {
			showStatus("No text to print");
			return false;
		}
		int div = text.length() / 100;
		for (int i = 0; i < div; i++) {
			write(text.substring(i * 100, (i + 1) * 100).getBytes());
		}
		if (text.length() % 100 != 0) {
			write(text.substring(div * 100).getBytes());
		}

		write(BTPC_PRINT_LINE_FEED);
		showStatus("Print Text - OK");
		return true;
	}

	public final boolean printAsciiText(String text) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		if (text == null || text.length() == 0) {
			showStatus("No text to print");
			return false;
		}
		int div = text.length() / 100;
		byte[] stringBytes = null;
		for (int i = 0; i < div; i++) {
			try {
				// If the code page is unavailable, the pieces already written stay sent and the
				// method returns false.
				stringBytes = text.substring(i * 100, (i + 1) * 100).getBytes(
						"CP1252");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				showStatus("Code page not supported");
				return false;
			}
			write(stringBytes);
		}
		if (text.length() % 100 != 0) {
			try {
				stringBytes = text.substring(div * 100).getBytes("CP1252");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				showStatus("Code page not supported");
				return false;
			}
			write(stringBytes);
		}
		showStatus("Print Text - OK");
		return true;
	}

	/**
	 * Prints the text encoded in code page CP1252 and adds a line feed at the
	 * end.
	 */
	public final boolean printAsciiTextLine(String text) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		if (text == null || text.length() == 0) {
			showStatus("No text to print");
			return false;
		}
		int div = text.length() / 100;
		byte[] stringBytes = null;
		for (int i = 0; i < div; i++) {
			try {
				stringBytes = text.substring(i * 100, (i + 1) * 100).getBytes(
						"CP1252");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				showStatus("Code page not supported");
				return false;
			}
			write(stringBytes);
		}
		if (text.length() % 100 != 0) {
			try {
				stringBytes = text.substring(div * 100).getBytes("CP1252");
			} catch (UnsupportedEncodingException e) {
				DebugLog.logException(e);
				showStatus("Code page not supported");
				return false;
			}
			write(stringBytes);
		}
		write(BTPC_PRINT_LINE_FEED);
		showStatus("Print Text - OK");
		return true;
	}

	/**
	 * prints the logo which has already be setup using setLogo method
	 * 
	 * @return true if success
	 */
	public final boolean printLogo() {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		write(BTPC_PRINT_LOGO);
		showStatus("Print Logo - OK");
		return true;
	}

	/**
	 * Disables auto switch off of the bluetooth printer.
	 * 
	 * @return true if success
	 */
	public final boolean disableAutoSwitchOff() {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		write(BTPC_DISABLE_AUTO_SWITCHOFF);
		showStatus("Disabled Autoswitch off");
		return true;
	}

	/**
	 * Set the time for auto switch off of the bluetooth printer.
	 * 
	 * @param timeInMinutes
	 * @param keepSwitchOnWhenOnline
	 * @return
	 */
	public final boolean setAutoSwitchOffTime(int timeInMinutes,
			boolean keepSwitchOnWhenOnline) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		byte[] ascii = { 0X1B, 0X40, 0X00, 0X00, 0X00, 0X00, 0X00 };
		// The minutes are packed as four bytes, most significant first. For example, 30 becomes 00
		// 00 00 1E. The last byte depends only on keepSwitchOnWhenOnline.
		ascii[2] = (byte) (timeInMinutes >> 24);
		ascii[3] = (byte) (timeInMinutes >> 16);
		ascii[4] = (byte) (timeInMinutes >> 8);
		ascii[5] = (byte) (timeInMinutes);
		ascii[6] = (byte) (keepSwitchOnWhenOnline ? 0X1B : 0x00);
		DebugLog.logTrace(DebugLog.bytesToHex(ascii));
		write(ascii);
		showStatus("Set Autoswitch off Time OK");
		return true;
	}

	/**
	 * line feeding
	 */
	public final boolean printLineFeed() {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		write(BTPC_PRINT_LINE_FEED);
		showStatus("Print Line feed - OK");
		return true;
	}

	/**
	 * Converts the image at the specified file path into 1 bit bitmap image and
	 * sends image to printer to be saved in the memory of printer.
	 * 
	 * @param imageFilepath
	 *            - Full path of the file containing the pattern
	 * @param invert
	 * @param dither
	 * @return <b>true</b> if logo is set <br/>
	 *         <b>false</b> otherwise
	 */
	public final boolean setLogo(String imageFilepath, boolean invert,
			boolean dither) {
		return setLogo(imageFilepath, invert, dither, 0);
	}

	/**
	 * Converts the image at the specified file path into 1 bit bitmap image and
	 * sends image to printer to be saved in the memory of printer.
	 * 
	 * @param imageFilepath
	 *            - Full path of the file containing the pattern
	 * @param invert
	 * @param dither
	 * @param threashold
	 *            for converting 8 bit to 1 bit
	 * @return <b>true</b> if logo is set <br/>
	 *         <b>false</b> otherwise
	 */
	public final boolean setLogo(String imageFilepath, boolean invert,
			boolean dither, int threashold) {
		Bitmap bitmap = NgxImageFactory.LoadLogo(imageFilepath);
		if (bitmap == null)
			return false;
		return setLogo(bitmap.getWidth(), bitmap.getHeight(),
				NgxImageFactory.getNgxImageByteArray(NgxImageFactory.BinarizeImage(
						bitmap, invert, dither, threashold)));
	}

	/**
	 * Converts the image at the specified file path into 1 bit bitmap image and
	 * sends image to printer to be saved in the memory of printer. The image is
	 * encoded in unicode format.
	 * 
	 * @param imageFilepath
	 * @param invert
	 * @param dither
	 * @return <b>true</b> if logo is set <br/>
	 *         <b>false</b> otherwise
	 */
	public final boolean unicodeSetLogo(String imageFilepath, boolean invert,
			boolean dither) {
		return unicodeSetLogo(imageFilepath, invert, dither, 0);
	}

	public final boolean unicodeSetLogo(String imageFilepath, boolean invert,
			boolean dither, int threashold) {

		Bitmap bitmap = NgxImageFactory.LoadLogo(imageFilepath);
		if (bitmap == null)
			return false;
		return setLogo(bitmap.getWidth(), bitmap.getHeight(),
				NgxImageFactory.getUnicodeNgxImageByteArray(NgxImageFactory
						.BinarizeImage(bitmap, invert, dither, threashold)));
	}

	public final boolean setLogo(int width, int height, byte[] ascii) {
		DebugLog.logTrace();
		// Width must be a multiple of 8 from 8 to 248, and height a multiple of 8 from 8 to 248.
		// Sizes outside this return false without any status message.
		if (width > 255 || width < 8 || width % 8 != 0) {
			return false;
		}
		if (height > 255 || height <= 0 || height % 8 != 0) {
			return false;
		}

		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		byte[] asciiCommands = { 0X1B, 0X2A, 0X00, 0X00, 0X00, 0X00 };
		asciiCommands[2] = (byte) (width & 0XFF);
		// The height byte carries height / 2, not the height itself. For example, height 16 is
		// sent as 8.
		asciiCommands[3] = (byte) ((height / 2) & 0XFF);
		// checksum covers the size bytes followed by the image data
		byte[] header = { 0x00, 0x00, 0x00, 0x00 };
		header[2] = asciiCommands[2];
		header[3] = asciiCommands[3];
		byte[] src = new byte[ascii.length + header.length];
		System.arraycopy(header, 0, src, 0, header.length);
		System.arraycopy(ascii, 0, src, header.length, ascii.length);
		byte[] verification = { 0x00, 0x00 };
		short res = 0;
		for (byte a : src)
			res += (a & 0xFF);
		// The sum is held in a short, so it wraps modulo 65536. It is sent low byte first. For
		// example, width 16, height 8 and image bytes {0xFF, 0x01} give 16 + 4 + 255 + 1 = 276 =
		// 0x0114, which is sent as 0x14, 0x01.
		res = (short) (res & 0xFFFF);
		verification[0] = ((byte) (res & 0xFF));
		verification[1] = ((byte) ((res >> 8) & 0xFF));

		DebugLog.logTrace("Image Checksum : "
				+ DebugLog.bytesToHex(verification));
		asciiCommands[4] = verification[0];
		asciiCommands[5] = verification[1];
		write(asciiCommands);
		try {
			// Pauses 100 ms between the header and the image bytes. If the sleep is interrupted,
			// only the stack trace is printed and the data is still sent.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		write(ascii);

		/* auto print logo */
		write(BTPC_PRINT_LINE_FEED_LOGO);

		showStatus("Set Logo - OK");
		return true;
	}   

	public final boolean setPrintFontSize(BtpCommands fontSizeCommand) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		// A null command makes the enum switch throw NullPointerException. The default branch is
		// reached only by BtpCommands values not listed.
		switch (fontSizeCommand) {
		case FONT_SIZE_NORMAL:
			write(BTPC_SET_FONT_SIZE_NORMAL);
			showStatus("Set Font Size - OK");
			return true;
		case FONT_SIZE_DOUBLE_HEIGHT:
			write(BTPC_SET_FONT_SIZE_DOUBLE_HEIGHT);
			showStatus("Set Font Size - OK");
			return true;
		case FONT_SIZE_DOUBLE_WIDTH:
			write(BTPC_SET_FONT_SIZE_DOUBLE_WIDTH);
			showStatus("Set Font Size - OK");
			return true;
		case FONT_SIZE_DOUBLE_W_H:
			write(BTPC_SET_FONT_SIZE_DOUBLE_W_H);
			showStatus("Set Font Size - OK");
			return true;
		default:
			showStatus("Unknown font size command");
			return false;// BTP Command not found
		}
	}

	public final boolean setPrintFontStyle(BtpCommands fontStyleCommand) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		switch (fontStyleCommand) {
		case FONT_STYLE_REGULAR:
			write(BTPC_SET_FONT_STYLE_REGULAR);
			showStatus("Set Font Style - OK");
			return true;
		case FONT_STYLE_BOLD:
			write(BTPC_SET_FONT_STYLE_BOLD);
			showStatus("Set Font Style - OK");
			return true;
		case FONT_KANNADA:
			write(BTPC_SET_FONT_KANNADA);
			showStatus("Set Font Style - OK");
			return true;
		default:
			showStatus("Unknown font style command");
			return false;// BTP Command not found
		}
	}

	public final boolean setAlignment(BtpCommands alignment) {
		DebugLog.logTrace();
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		switch (alignment) {
		case LEFT_ALIGN:
			write(BTPC_SET_ALIGNMENT_LEFT);
			showStatus("Set Alignment - OK");
			return true;
		case CENTER_ALIGN:
			write(BTPC_SET_ALIGNMENT_CENTER);
			showStatus("Set Alignment - OK");
			return true;
		default:
			showStatus("Unknown alignment command");
			return false;// BTP Command not found
		}
	}
	
	public final boolean printUnicodeText(String text) {
		return printUnicodeText(text, Alignment.ALIGN_NORMAL, textPaint);
	}

	public final boolean printUnicodeText(String text, Alignment alignment,
			TextPaint p) {
		DebugLog.logTrace();
		if (text == null || text.length() == 0) {
			showStatus("No text to print");
			return false;
		}
		if (getState() != STATE_CONNECTED) {
			showStatus("Not connected to any bluetooth printer");
			return false;
		}
		Bitmap bitmap = NgxImageFactory.createMultiLineTextImage(mContext, text, alignment, p);
		printImage(NgxImageFactory.getNgxTextImageByteArray(bitmap));
		bitmap.recycle();
		return true;
	}

	/**
	 * No connection check is made here. When not connected, write drops every row and this still
	 * returns true.
	 */
	public final boolean printImage(byte[] array) {
		// The array is sent as rows of 48 bytes, each placed after the 4 fixed header bytes of
		// imageBuffer. For example, 100 bytes give two full rows plus a 4-byte remainder.
		int limit = array.length / 48;
		int i = 0;
		for (i = 0; i < limit; i++) {
			System.arraycopy(array, i * 48, imageBuffer, 4, 48);
			try {
				Thread.sleep(8);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean isEmpty = true;
			for (int j = 4; j < imageBuffer.length; j++) {
				if (imageBuffer[j] != 0) {
					isEmpty = false;
					break;
				}
			}
			// An all-zero row is sent as the 4-byte emptyLineCommand instead of the full 52-byte
			// buffer.
			if (isEmpty) {
				write(emptyLineCommand);
			} else {
				write(imageBuffer);
			}
		}
		if (array.length % 48 != 0) {
			// last partial row, padded with blank bytes
			Arrays.fill(imageBuffer, 4, imageBuffer.length, (byte) 0);
			// After the loop, i equals limit, so this copies the bytes that remain after the last
			// full row. The rest of the row stays zero because of the fill above.
			System.arraycopy(array, i * 48, imageBuffer, 4, array.length % 48);
			write(imageBuffer);
		}

		return true;
	}

	/**
	 * Set debug mode for plugin
	 * 
	 * @param debugMode
	 * @hide
	 */
	public final void setDebugService(boolean debugMode) {
		DebugLog.setDebugMode(debugMode);
		if (debugMode)
			DebugLog.logTrace("Bluetooth Printer Service Debug - ON");
		else
			DebugLog.logTrace("Bluetooth Printer Service Debug - OFF");
	}

	/**
	 * Show dialog of paired devices and select the printer device from the list
	 * with this method
	 */
	public final void showDeviceList(Activity AppActivity) {
		DebugLog.logTrace();
		bDialogShown = true;
		deviceListHelper.showDialog(AppActivity);
	}

	/**
	 * Connect to the device corresponding the mac address which is passed as a
	 * parameter
	 * 
	 * @param macAddress
	 */
	public final void connectToPrinterUsingMacAddress(String macAddress) {
		// Saved under "mBtpDevice" with a synchronous commit before connecting. preferences is
		// null until initService has run.
		preferredAddress = macAddress;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mBtpDevice", preferredAddress);
		editor.commit();
		connectSavedDevice();
	}

	/**
	 * Remove the MAC address of printer from stored preferences
	 */
	public final void clearPreferredPrinter() {
		DebugLog.logTrace();
		preferredAddress = "";
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mBtpDevice", preferredAddress);
		editor.commit();
	}

	/**
	 * Un-pairs all available bluetooth printers from the device
	 * 
	 * @return <b>true</b> if any of the printers is unpaired. <br/>
	 *         <b>false</b> otherwise
	 */
	public final boolean unPairBluetoothPrinters() {
		DebugLog.logTrace();
		// adapter is null until initService runs. This line is outside the try, so a call before
		// initService throws.
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		boolean isCleared = false;
		try {
			Class<?> clazz = Class.forName(BluetoothDevice.class
					.getCanonicalName());
			// removeBond is not part of the public BluetoothDevice API, so it is found by
			// reflection. Any failure returns false, even if some devices were already unpaired.
			Method removeBondMethod = clazz.getMethod("removeBond");
			String deviceName;
			for (BluetoothDevice device : pairedDevices) {
				deviceName = device.getName();
				DebugLog.logTrace("Device Name : " + deviceName);
				// Only devices whose name starts with "BTP", ignoring case, are unpaired.
				if (isBtpDevice(deviceName)) {
					removeBondMethod.invoke(device);
					DebugLog.logTrace("Cleared Pairing");
					isCleared = true;
				}
			}
			// The connection is dropped and the saved address cleared only when at least one
			// printer was unpaired.
			if (isCleared) {
				stopConnectionIfActive();
				clearPreferredPrinter();
			}
			return isCleared;
		} catch (Exception e) {
			DebugLog.logException("Error pairing", e);
			return false;
		}
	}

	/**
	 * returns the version of the driver
	 * 
	 * @return <b>String</b> containing information about the driver version
	 */
	public final String getDriverVersion() {
		DebugLog.logTrace();
		return "V 0.9";
	}

	/**
	 * returns the version of firmware of bluetooth printer
	 * 
	 * @return <b>String</b> containing information about the printing device
	 *         firmware
	 */
	public final String getPrinterFirmwareVersion() {
		DebugLog.logTrace();
		return "---";
	}

	/**
	 * If connected to any printer this method will also print the information
	 * on the printing device. This data is hard coded in driver.
	 * 
	 * @return <b>String</b> containing information about the driver
	 */
	public final String aboutDriver() {
		DebugLog.logTrace();
		String info = "V 0.9 - Example Software Co.";
		if (getState() == STATE_CONNECTED)
			printTextLine(info);
		return info;
	}

	// Activity Forwarding Methods
	/**
	 * This method has to be called in onActivityResult method of activity
	 */
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data, Activity AppActivity) {
		DebugLog.logTrace();
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now Enabled. Show the paired devices
				printerStatus = BTP_BT_ON;
				// An empty saved address means no printer has been chosen yet, so the device list
				// is shown instead.
				if (preferredAddress.length() > 0) {
					connectSavedDevice();
				} else {
					showDeviceList(AppActivity);
				}
			} else {
				// User did not enable Bluetooth or an error occured
				showStatus("Bluetooth not enabled");
			}
		}
	}

	/**
	 * This method has to be called in onPause method of activity
	 */
	public final void onActivityPause() {
		DebugLog.logTrace();
		// The connection is closed on pause unless reconnecting is suppressed or the Bluetooth
		// enable prompt caused the pause.
		if (!suppressReconnect && !enablingBluetooth)
			stopConnectionIfActive();
	}

	/**
	 * This method has to be called in onResume method of activity
	 */
	public final void onActivityResume() {
		DebugLog.logTrace();
		DebugLog.logTrace("mPrinterStatus : " + printerStatus + "; state : "
				+ getState());
		// return if already connected /start listening
		if (!suppressReconnect && !enablingBluetooth && printerStatus > BTP_NONE
				&& getState() == STATE_NONE) {
			start();
			connectSavedDevice();
		}
		// The first resume after the enable prompt only clears the flag.
		if (enablingBluetooth)
			enablingBluetooth = false;
	}

	/**
	 * This method has to be called in onDestroy method of activity
	 */
	public final void onActivityDestroy() {
		DebugLog.logTrace();
		closeService();
	}

	private BluetoothPrinter() {
		// Sets the fixed header bytes of emptyLineCommand and imageBuffer before any print can use
		// them.
		resetFields();
	}

	// * Service Methods
	private void resetFields() {
		DebugLog.logTrace("initClassMembers");
		adapter = null;
		mHandler = null;
		acceptThread = null;
		connectThread = null;
		connectedThread = null;
		state = STATE_NONE;
		mContext = null;
		preferences = null;
		preferredAddress = "";
		printerStatus = BTP_NONE;
		printerStatusMessage = "";
		bDialogShown = false;
		suppressReconnect = false;
		emptyLineCommand[0] = 0X1B;
		emptyLineCommand[1] = 0X31;
		emptyLineCommand[2] = 0X00;
		emptyLineCommand[3] = 0X00;
		imageBuffer[0] = 0X1B;
		imageBuffer[1] = 0X31;
		imageBuffer[2] = 0X30;
		imageBuffer[3] = 0X00;
	}

	/**
	 * Set the current state of the connection
	 * 
	 * @param state
	 *            the connection state
	 */
	final synchronized void setState(int state) {
		// The new state is sent to the handler as arg1 of MESSAGE_STATE_CHANGE.
		DebugLog.logTrace("conn state" + this.state + " -> " + state);
		this.state = state;
		if (mHandler != null) {
			// Give the new state to the Handler so the UI Activity can update
			mHandler.obtainMessage(BluetoothPrinter.MESSAGE_STATE_CHANGE,
					state, -1).sendToTarget();
		}
	}

	/**
	 * Send the status to the UI Activity
	 */
	private void showStatus(String status) {
		printerStatusMessage = status;
		if (mHandler != null) {
			// Give the status message to the Handler so the UI Activity can
			// show
			Message msg = mHandler.obtainMessage(MESSAGE_STATUS);
			Bundle bundle = new Bundle();
			bundle.putString(STATUS_TEXT, status);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 * 
	 * @param device
	 *            The BluetoothDevice to connect
	 */
	private synchronized void connectToDevice(BluetoothDevice device) {
		DebugLog.logTrace("connect to: 1 " + device);
		// Cancel any thread attempting to make a connection
		if (state == STATE_CONNECTING && connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}

		DebugLog.logTrace("connect to: 2 " + device);
		// Cancel any thread currently running a connection
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		DebugLog.logTrace("connect to: 3 " + device);
		// Start the thread to connect with the given device
		connectThread = new ConnectThread(this, device);
		DebugLog.logTrace("connect to: 4 " + device);
		connectThread.start();
		DebugLog.logTrace("connect to: 5 " + device);
		setState(STATE_CONNECTING);
	}

	/**
	 * Start the printer service. Specifically start AcceptThread to begin a
	 * session in listening (server) mode. Called by the Activity onResume()
	 */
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
		setState(STATE_LISTEN);
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 * 
	 * @param socket
	 *            The BluetoothSocket on which the connection was made
	 * @param device
	 *            The BluetoothDevice that has been connected
	 */
	final synchronized void onConnected(BluetoothSocket socket,
			BluetoothDevice device) {
		DebugLog.logTrace("bluetooth connection established to : "
				+ device.getAddress());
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

		// Cancel the accept thread because we only want to connect to one
		// device
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		connectedThread = new ConnectedThread(this, socket);
		connectedThread.start();

		// Send the name of the connected device back to the UI Activity
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(DEVICE_NAME, device.getName());
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		setState(STATE_CONNECTED);
	}

	private synchronized void stop() {
		DebugLog.logTrace("stop");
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
	 * Write to the ConnectedThread in an unsynchronized manner
	 * 
	 * @param out
	 *            The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	private void write(byte[] out) {

		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (state != STATE_CONNECTED)
				return;
			r = connectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	final void stopConnectionIfActive() {
		// Does nothing until Bluetooth is on. stop also cancels the accept thread, leaving the
		// state STATE_NONE.
		if (printerStatus != BTP_BT_ON)
			return;
		if (getState() == STATE_CONNECTED || getState() == STATE_CONNECTING)
			stop();
	}

	private void connectSavedDevice() {
		// Does nothing until Bluetooth is on.
		if (printerStatus != BTP_BT_ON)
			return;
		if (preferredAddress.length() > 0) {
			DebugLog.logTrace("Saved Bluetooth Device : " + preferredAddress);
			BluetoothDevice savedDevice = adapter
					.getRemoteDevice(preferredAddress);
			connectToDevice(savedDevice);
		} else {
			DebugLog.logTrace("No Saved Bluetooth Device");
		}
	}

	static boolean isBtpDevice(String deviceName) {
		if (deviceName != null) {
			// The prefix test ignores case, using the default locale for the uppercase conversion.
			deviceName = deviceName.toUpperCase(Locale.getDefault());
			return deviceName.startsWith("BTP");
		}
		return false;
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	static void connectionFailed(BluetoothPrinter printer) {
		DebugLog.logTrace("Bluetooth connection failed");
		// Falls back to STATE_LISTEN rather than STATE_NONE.
		printer.setState(STATE_LISTEN);
		printer.showStatus("Unable to connect device");
	}

	static void clearConnectThread(BluetoothPrinter printer) {
		printer.connectThread = null;
	}

	static void clearDialogShown() {
		bDialogShown = false;
	}
}
