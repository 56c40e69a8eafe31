package com.renvevel;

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
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import lombok.SneakyThrows;

public enum BluetoothPrinter  {

	INSTANCE;

	// constants that indicate the current connectionState of the bluetooth
	// communication;
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int STATE_CONNECT_EXCEPTION = 4;

	// Message types sent from BluetoothPrinter Service
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_STATUS = 5;
	public static final int BATTERY_CHARGE_LEVEL = 6;
	public static final int PRINTER_PAPER_OUT = 7;
	public static final int PRINTER_PAPER_IN = 8;
	public static final int PRINTER_SWITCHED_OFF = 9;
	public static final int PRINT_FINISH=10;
	public static final int STICKER_FEEDS=11;
	public static final int BATTERY_ADC=12;
	

	// Local pairedDevice name
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_MACID = "device_macid";
	// command status
	public static final String STATUS_TEXT = "status_text";
	public static final String PRINT_STATUS = "print_status";
	//battery level ,value only
	public static final String ADC_VALUE = "adc_value";

	private static final String TAG = "NGX";


	/**
	 * uuid,which ids the code for established Bluetooth communication between
	 * local device and pairedDevice
	 */
	final static UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	byte[] scratchBuffer = new byte[4];
	int scratchLength = 0;

	BluetoothAdapter bluetoothAdapter;
	Handler handler;

	/**
	 * A thread that syncronously monitors for incoming socket connection
	 */
	private AcceptThread acceptThread;

	/**
	 * A thread that attempts to connect to a pairedDevice
	 */
	ConnectThread connectThread;

	/**
	 * A thread that syncronously sends/receives data when a bluetooth socket
	 * connection is established
	 */
	private ConnectedThread connectedThread;

	int connectionState;
	//bluetooth device prefr.
	private SharedPreferences preferences;
	private String preferredDeviceAddress = "";

	/**
	 * 0 until Bluetooth is known to be on and 1 afterwards; resetState sets it back to 0.
	 */
	private int printerStatus = 0;
	private String statusMessage;

	private DeviceScanDialog deviceListManager = DeviceScanDialog.INSTANCE;

	public PrinterUi uiHelper = new PrinterUi(this);

	//printer print width configuration
	private int width = 48;

	private TextPaint textPaint;


	boolean activityPaused = false;

	boolean bConnectingToNewDevice = false;


	static boolean printFinish = false;

	ArrayBlockingQueue commandQueue = new ArrayBlockingQueue<>(1);



	BluetoothPrinter() {
		// Static fields of this enum (the command arrays, printAckEnabled, printFinish,
		// deviceListShowing) are initialized only after INSTANCE is constructed, so nothing
		// reached from here may rely on them; deviceListShowing written here is set again by its
		// own initializer.
		resetState();

	}

	private void resetState() {
		DebugLog.logTrace("initClassMembers");

		bluetoothAdapter = null;
		handler = null;

		acceptThread = null;
		connectThread = null;
		connectedThread = null;

		connectionState = STATE_NONE;

		uiHelper.mContext=null;
		uiHelper.activityContext = null;

		preferences = null;
		preferredDeviceAddress = "";
		printerStatus =0;
		statusMessage = "";
		deviceListShowing = false;

		activityPaused = false;
	}



	/**
	 * Initialize of the service
	 * @param context
	 * Activity from the app where the initialization call is made.
	 * @param handler
	 * The Different messages from BluetoothPrinterService are sent through this handler
	 */
	public final boolean initService(Context context,Handler handler) {

		DebugLog.logTrace();

		if (null == handler)
			throw new IllegalArgumentException("Handler cannot be Null");
		else
			this.handler = handler;

		// The handler is stored before delegating, so it is replaced even when the service is
		// already initialized.
		return initService(context);

	}

	/**
	 * Initialize of the service
	 * @param context Activity from the app where the initialization call is made.
	 * @return boolean True if success
	 */
	@SneakyThrows
	public final boolean initService(Context context) {

		DebugLog.logTrace();

		// A nonzero printerStatus means an earlier call already got Bluetooth on. The method then
		// returns at once, before the context is checked or textPaint is rebuilt.
		if(printerStatus != 0)
		{
			sendStatusMessage("Bluetooth Printer is already initialized - "
					+printerStatus);
			return true;
		}
		if (null == context)
			throw new IllegalArgumentException("Context cannot be Null");
		else
			uiHelper.mContext = context;

		// Get local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null) {

			throw new BluetoothNotSupportedException();

		}


		// Printer Service Initialization
		printerStatus = 0;
		preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		preferredDeviceAddress = preferences.getString(
				"mBtpDevice", "");

		connectionState = STATE_NONE;
		try {
			// Failures here are only printed, and initialization continues.
			deviceListManager.initialize((Activity)context);
		} catch (Exception e) {
			e.printStackTrace();

		}

		sendStatusMessage("Bluetooth Printer is initialized OK");

		if (!bluetoothAdapter.isEnabled()) {

			// Marks that the enable dialog is about to pause the activity, so onActivityPause will
			// not disconnect. printerStatus stays 0 until onActivityResult reports RESULT_OK. The
			// context must be an Activity here.
			enableRequested = true;

			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			((Activity) context).startActivityForResult(enableIntent,
					REQUEST_ENABLE_BT);
		} else {
			printerStatus = 1;
		}
		// textPaint is set only here, and the one-argument printUnicodeText uses it.
		textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(16);

		return true;

	}


	public final void FindStickerFeedCount()
	{
		write(findStickerFeedCountCommand);
	}

	public final void SetStickerPrintPosition()
	{
		write(setStickerPrintPositionCommand);
	}

	public final void GetStickerSpacing()
	{
		write(getStickerSpacingCommand);
	}

	public final void SetStickerPrintComplete()
	{

		write(stickerPrintCompleteCommand);
	}


	/**
	 * Generating the Paper Feed of one line.
	 */
	public final void FeedLine() {
		write((byte) 0x0A);
	}

	public final void FeedLine(int lines) {
		// Each line is its own one-byte write. A count of zero or less sends nothing.
		for (int i = 0; i < lines; i++) {
			FeedLine();
		}
	}



	/**
	 * Printer Acknowledgement will be notified after completing print
	 * @param status
	 */
	public final void setPrintFinishStatus(boolean status) {

		printAckEnabled = status;
	}



	/**
	 * printFinish is cleared after the start command is sent. sendPrintFinish sets it again, and
	 * getPrintFinishStatus polls it.
	 */
	public final void setPrintAckStart() {

		logBytesToFile(printAckStartCommand);
		write(printAckStartCommand);
		printFinish = false;
	}

	public final void setPrintAckStop() {
		logBytesToFile(printAckStopCommand);
		write(printAckStopCommand);
	}


	public final boolean getPrintFinishStatus() {
		return printFinish;
	}


	/**
	 * Sets the SharedPreference for opening previously Paired Bluetooth Printer
	 * @param context Context for getting Sharedpreference
	 */
	public final void setSharePreference(Context context)
	{
		preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
	}

	/**
	 * Set's the Handler that will be called by BluetoothPrinterService for the communication
	 * @param handler
	 */
	public final void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public final int getPrinterStatus() {
		DebugLog.logTrace();
		return printerStatus;
	}

	public final String getPrinterStatusMessage() {
		DebugLog.logTrace();
		return statusMessage;
	}



	void sendStatusMessage(String message) {
		// The message is stored even when no handler is set, so getPrinterStatusMessage can still
		// report it.
		statusMessage = message;

		if (handler == null)
			return;

		Message msg = handler.obtainMessage(BluetoothPrinter.MESSAGE_STATUS);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothPrinter.STATUS_TEXT, message);
		msg.setData(bundle);
		handler.sendMessage(msg);

	}

	/**
	 * Gets Printer Battery Charge Level Status
	 *
	 * @return boolean true- if command sent successfully
	 */
	public final boolean GetBatteryStatus() {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		write(batteryStatusCommand);

		sendStatusMessage("Battery Status Command Sent");
		return true;
	}

	/**
	 * Return the current connection connectionState. *
	 */
	public final synchronized int getState() {

		DebugLog.logTrace();
		return connectionState;
	}

	/**
	 * Set the current state of the connection
	 * 
	 * @param state
	 *            An integer defining the current connection connectionState
	 */
	final synchronized void setState(int state) {
		DebugLog.logTrace("conn state " + connectionState + " -> " + state);
		connectionState = state;
		// LISTEN and CONNECTING show the progress dialog, while CONNECTED and CONNECT_EXCEPTION
		// dismiss it; STATE_NONE leaves it as it is. The handler then receives the new state in
		// arg1, with arg2 set to -1.
		switch (connectionState) {

			case STATE_LISTEN:
			case STATE_CONNECTING:
				uiHelper.progressDialog.show();
				break;

			case STATE_CONNECTED:
				uiHelper.progressDialog.dismiss();
				break;

			case STATE_CONNECT_EXCEPTION:
				uiHelper.progressDialog.dismiss();
				break;
		}

		// Give the new state to the Handler so the UI Activity can update
		if (handler != null)
			handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}


	private void write(byte... bytes) {
		Log.i(TAG, "write: bytes " + bytes.length);

		ConnectedThread r;

		// Only the state check and the thread lookup run under the lock. The socket write below
		// runs outside it, so a slow write does not hold up setState or stop. When not connected,
		// the bytes are dropped without any status message.
		synchronized (this) {
			if (connectionState != STATE_CONNECTED)
				return;
			r = this.connectedThread;
		}

		r.write(bytes);
	}


	/**
	 * Gets Printer Paper Status Of Printer
	 *
	 * @return boolean if command is sent successfully
	 */
	public final boolean GetPaperStatus() {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		write(paperStatusCommand);

		sendStatusMessage("Paper Status Command Sent");
		return true;
	}

	/**
	 * Set the Width of the Printer which is being used
	 * @param mPrinterWidth width should be defined from PrinterWidth enum
	 * @return boolean Return true if set success else false
	 */
	public final boolean setPrinterWidth(PrinterWidth mPrinterWidth) {

		// width counts bytes per raster row, while the image limit counts dots: 48 × 8 = 384 and
		// 72 × 8 = 576. A null argument throws NullPointerException from the switch.
		switch (mPrinterWidth) {
			case PRINT_WIDTH_48MM:
				this.width = 48;
				BitmapConverter.setMaxImgPrintWidth(384);
				break;

			case PRINT_WIDTH_72MM:
				this.width = 72;
				BitmapConverter.setMaxImgPrintWidth(576);
				break;

			default:
				return false;
		}

		return true;
	}


	/**
	 * Disables Automatic Switch OFF of Printer
	 *
	 * @return Boolean Returns true if command is sent successfully
	 */
	public final boolean disableAutoSwitchOff() {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any bluetooth printer");
			return false;
		}
		write(disableAutoSwitchOffCommand);
		sendStatusMessage("Disabled Autoswitch off");
		return true;
	}




	/**
	 * Set time for automatic switch off.
	 *
	 * @return true if the commands were sent
	 */
	public final boolean setAutoSwitchOffTime(int seconds, boolean valid) {
		DebugLog.logTrace();

		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any bluetooth printer");
			return false;
		}

		// Layout: 1B, the command byte, seconds as four bytes high byte first, then 0x1B when
		// valid is true or 0 otherwise. Example: 300 seconds gives 00 00 01 2C in bytes 2-5.
		byte[] autoSwitchOffCommand = new byte[7];
		autoSwitchOffCommand[0] = 0x1B;
		autoSwitchOffCommand[1] = 0x40;
		autoSwitchOffCommand[2] = (byte) (seconds >> 24);
		autoSwitchOffCommand[3] = (byte) (seconds >> 16);
		autoSwitchOffCommand[4] = (byte) (seconds >> 8);
		autoSwitchOffCommand[5] = (byte) seconds;
		autoSwitchOffCommand[6] = (valid ? (byte) 0x1B : (byte) 0);

		DebugLog.logTrace(DebugLog.bytesToHex(autoSwitchOffCommand));

		write(autoSwitchOffCommand);

		// The same payload is sent a second time with command byte 0x46. Only byte 1 differs
		// between the two writes.
		autoSwitchOffCommand[1] = 0x46;

		DebugLog.logTrace(DebugLog.bytesToHex(autoSwitchOffCommand));

		write(autoSwitchOffCommand);

		sendStatusMessage("Set Autoswitch off Time OK");

		return true;
	}


	/**
	 * Method used for Priting Unicode Text, it will create Bitmap of
	 * the contents of string and send for printing.
	 *
	 * @param mInputText string to be printed or convert as bitmap.
	 */
	public final void printUnicodeText(String mInputText) {
		printUnicodeText(mInputText, Layout.Alignment.ALIGN_NORMAL, textPaint);
	}
	/**
	 * Method used for Priting Unicode Text, it will create Bitmap of
	 * the contents of string and send for printing.
	 *
	 * @param mInputText string to be printed or convert as bitmap.
	 * @param mAlignment align argument with left, center, or right align
	 * @param mTextPaint have the string mTextPaint such as color, typeface
	 */
	@SneakyThrows
	public final void printUnicodeText(String mInputText, Layout.Alignment mAlignment, TextPaint mTextPaint) {
		DebugLog.logTrace();

		if (mInputText == null || mInputText.length() == 0) {
			sendStatusMessage("No text to print");
			throw new Exception("No Text to print");
		}
		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any bluetooth printer");
			throw new Exception("Printer is not connected");
		}

		Bitmap textBitmap = BitmapConverter.textToBitmap(mInputText, mAlignment, mTextPaint);
		byte[] bytes = BitmapConverter.bitmapToBytes(textBitmap);
		printImage(bytes);
		textBitmap.recycle();

	}


	/**
	 * Print the given Image(byte array print command) by
	 * dividing and sending to printer for printing.
	 *
	 * @param printcmd [] Image converted to byte array through BitmapConverter
	 */
	public final void printImage(byte[] printcmd) {

		// With acknowledgement enabled, the image is wrapped between the ack start (1B 25) and
		// stop (1B 26) commands. Each is a separate write and is logged to its own file.
		if(printAckEnabled)
			setPrintAckStart();

		// Each raster row goes out as 1B 31, a two-byte little-endian data length, then the row
		// data with trailing zero bytes dropped. width is bytes per row, so 48 bytes carry the 384
		// dots set by setPrinterWidth.
		byte[] blobs = new byte[width + 4];
		List<Byte> commandBytes = new ArrayList<Byte>();
		blobs[0] = 0x1B;
		blobs[1] = 0x31;

		// Number of full rows. A 100-byte input at width 48 gives 2 rows, and the remaining 4
		// bytes go out as a shorter final row below.
		int rows = printcmd.length / width;

		for (int i = 0; i < rows; i++) {
			System.arraycopy(printcmd, width * i, blobs, 4, width);
			// blobs is reused for every row. Each copy overwrites all the data bytes, and
			// findLastNonZeroIndex never scans indices 0-3, so the previous row's length bytes do
			// not matter.
			int last = findLastNonZeroIndex(blobs);
			byte[] b = buildLengthHeader(last);
			// The header stores the length low byte first. Example: if the last nonzero data byte
			// is at array index 13, last = 14 and the length is 10, so bytes 2-3 become 0A 00 and
			// 14 bytes are appended.
			blobs[2] = b[1];
			blobs[3] = b[0];

			// Only the header and the data up to the last nonzero byte are appended. An all-zero
			// row sends just the four header bytes with length 0.
			for (int j = 0; j < last; j++) {
				commandBytes.add(blobs[j]);

			}

		}

		int remaining = printcmd.length % width;

		if (remaining != 0) {

			blobs = new byte[remaining + 4];
			blobs[0] = 0x1B;
			blobs[1] = 0x31;

			System.arraycopy(printcmd, width * rows, blobs, 4, remaining);
			int last = findLastNonZeroIndex(blobs);
			byte[] b = buildLengthHeader(last);
			blobs[2] = b[1];
			blobs[3] = b[0];

			for (int j = 0; j < last; j++) {
				commandBytes.add(blobs[j]);

			}

		}

		// 1B 32 follows the last row and closes the whole image.
		commandBytes.add((byte) 0x1B);
		commandBytes.add((byte) 0x32);

		byte[] result = new byte[commandBytes.size()];
		for (int ii = 0; ii < commandBytes.size(); ii++) {
			result[ii] = commandBytes.get(ii);
		}

		logBytesToFile(result);

		write(result);

		if(printAckEnabled)
			setPrintAckStop();

	}

	/**
	 * Saves the given bytes to a time-stamped file in the app's own pictures directory.
	 */
	private static void logBytesToFile(byte[] bytes) {
		try {
			// Every payload passed to printImage, and both ack commands, is written to its own
			// file. Without a context (before initService or after closeService) nothing is
			// written.
			Context context = INSTANCE.uiHelper.mContext;
			if (context == null) {
				return;
			}
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null) {
				return;
			}
			// File names are unique only to the millisecond. Two payloads in the same millisecond
			// go to the same file, and the later one replaces the earlier.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date());
			File file = new File(dir, "Data_" + timeStamp + ".bin");
			if (!file.exists()) {
				file.createNewFile();
			}
			try (FileOutputStream stream = new FileOutputStream(file)) {
				stream.write(bytes);
			}
		} catch (Exception e) {
			// Any failure is only printed, so writing this file never stops a print.
			e.printStackTrace();
		}
	}


	/**
	 * Returns how many bytes of the array to send. That is one past the last nonzero byte at index
	 * 4 or above, or 4 when every data byte is zero. Indices 0-3 hold the header and are never
	 * examined.
	 */
	private static int findLastNonZeroIndex(byte[] bytes) {

		int index = bytes.length - 1;

		while (index > 4) {
			if (bytes[index] != 0) {
				return (index + 1);
			}
			index--;
		}

		// keep the first data byte when it is the only one set
		if (index == 4 && bytes[index] != 0) {
			return (index + 1);
		}

		return index;
	}

	/**
	 * Takes the trimmed array length and returns the data length (that length minus the 4 header
	 * bytes) as [high, low]. Only the low 16 bits survive.
	 */
	private static byte[] buildLengthHeader(int lenInt) {
		lenInt = lenInt - 4;
		byte[] lenArray = new byte[2];
		lenArray[0] = (byte) (lenInt >>> 8);

		lenArray[1] = (byte) lenInt;

		return lenArray;
	}

	/**
	 * Append the Text as an Bitmap into the pending print list
	 * @param mInputText text which should be converted in to bitmap and added to print command list.
	 */
	public final void addText(String mInputText) {
		if (mInputText == null || mInputText.length() == 0) {
			Toast.makeText(uiHelper.mContext, "Not text to add", Toast.LENGTH_LONG).show();
			return;
		}
		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any bluetooth printer");
			return;
		}

		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setTextSize(24);
		addText(mInputText, Layout.Alignment.ALIGN_NORMAL, mTextPaint);
	}


	/**
	 * Append the Text as an Bitmap into the pending print list
	 * @param mInputText string to be printed or convert as bitmap.
	 * @param mAlignment align argument with left, center, or right align
	 * @param mTextPaint have the string paint such as color, typeface
	 */
	public final void addText(String mInputText, Layout.Alignment mAlignment, TextPaint mTextPaint) {
		if (mInputText == null || mInputText.length() == 0) {
			Toast.makeText(uiHelper.mContext, "No text to add", Toast.LENGTH_LONG).show();
			return;
		}
		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any bluetooth printer");
			return;
		}


		Bitmap textBitmap = BitmapConverter.textToBitmap(mInputText, mAlignment, mTextPaint);
		byte[] bytes = BitmapConverter.bitmapToBytes(textBitmap);
		// The bytes are stored as boxed Byte values, and print() unboxes them in the same order.
		for (byte b : bytes) {
			pendingBytes.add(b);
		}


	}


	/**
	 * The width parameter here is the barcode module size and hides the printer row width field.
	 * There is no connection check here; addImage throws when not connected.
	 */
	@SneakyThrows
	public final void addBarcode(String barcode, NGXBarcodeCommands barcodeType, int height,int width, Layout.Alignment mAlignment,
								 boolean displayText) {
		if (barcode == null || barcode.length() == 0) {
			Toast.makeText(uiHelper.mContext, "No barcode to add", Toast.LENGTH_LONG).show();
			return;
		}
		Bitmap bit = generateBarcodeBitmap(barcode,barcodeType,height,width,mAlignment,displayText);

		if(bit!=null) {
			addImage(bit);
			bit.recycle();
		}
		else{
			throw new Exception("Exception during Barcode generation.");
		}

	}

	public final void addBarcode(String barcode, NGXBarcodeCommands barcodeType, int height,int width,
								 boolean displayText) {
		if (barcode == null || barcode.length() == 0) {
			Toast.makeText(uiHelper.mContext, "No barcode to add", Toast.LENGTH_LONG).show();
			return;
		}
		addBarcode(barcode,barcodeType,height,width,Layout.Alignment.ALIGN_NORMAL,displayText);
	}


	// Accumulate the command.
	private List pendingBytes = new ArrayList();

	public final void addImage(String imagePath) {

		if (imagePath == null || imagePath.length() == 0) {
			Toast.makeText(uiHelper.mContext, "Image Path is not provided.", Toast.LENGTH_LONG).show();
			return;
		}
		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any bluetooth printer");
			return;
		}
		Bitmap b =	BitmapConverter.decodeScaledFile(imagePath);

		if(b==null)
		{
			Toast.makeText(uiHelper.mContext, "Image is not present in given path", Toast.LENGTH_LONG).show();
			return;
		}

		byte[] bytes = BitmapConverter.bitmapToBytes(b);
		for (byte by : bytes) {
			pendingBytes.add(by);
		}

	}

	/**
	 *  Append the Image as an Bitmap into the pending print list
	 * @param mInputImage image which should be added to print command list.
	 */
	@SneakyThrows
	public final void addImage(Bitmap mInputImage) {
			if (mInputImage == null)
				throw new Exception("Given bitmap is null");

			if (getState() != STATE_CONNECTED)
			{
				sendStatusMessage("Not connected to any bluetooth printer");
				throw new Exception("Printer is not connected");
			}

			// If conversion fails, everything pending is discarded, including items added by
			// earlier calls.
			try {
				byte[] bytes = BitmapConverter.bitmapToBytes(mInputImage);
				for (byte b : bytes) {
					pendingBytes.add(b);
				}
			}catch (Exception e) {
				// Reset the pending bytes to avoid partial bytes being sent to the printer.
				pendingBytes.clear();
				throw e;
			}
	}


	/**
	 * Sends the print commands contained in the list to printer for printing.
	 * Note: Clears the contents of the pending list
	 */
	@SneakyThrows
	public final void print() {

		if (getState() != STATE_CONNECTED){
			sendStatusMessage("Not connected to any bluetooth printer");
			throw new Exception("Printer not connected");
		}

			// An empty list throws instead of sending an image with no rows.
			if (pendingBytes.size() <= 0){
				sendStatusMessage("No text to print");
				throw new Exception("Nothing to print");
			}

			try{
				byte[] result = new byte[pendingBytes.size()];
				int i =0;
				for (Object object : pendingBytes) {
					byte b = (Byte)object;
					result[i++]=b;
				}
				printImage(result);
			}catch (Exception e) {
				throw e;
			}finally {
				// The list is cleared whether printing succeeds or fails.
				pendingBytes.clear();
			}


	}




	/**
	 * Print the Given Barcode Text
	 * @param barcodetext should be 12 characters
	 */
	@SneakyThrows
	public final void printBarCodeText(String barcodetext) {

		if (barcodetext == null || barcodetext.length() == 0){
			sendStatusMessage("No text to print");
			throw new Exception("No text to print Barcode");
		}
		// The limit counts characters, but the bytes sent use the platform default charset.
		if(barcodetext !=null && barcodetext.length() > 12)
			throw new Exception("Barcode Text should not be greater than 12 characters");

		if (getState() != STATE_CONNECTED){
			sendStatusMessage("Not connected to any bluetooth printer");
			throw new Exception("Printer is not connected");
		}


		// Sent as 1B 11 followed by the text bytes, with no terminator and no length.
		byte[] textBytes = barcodetext.getBytes();

		byte[] printcmd = new byte[2];
		printcmd[0] = 0x1B;
		printcmd[1] = 0x11;

		byte[] result = new byte[2+textBytes.length];
		result[0] = printcmd[0] ;
		result[1] = printcmd[1] ;

		System.arraycopy(textBytes, 0,result, 2, textBytes.length);

		write(result);

	}


	/**
	 * This function will take the given string, and generate Appropriate Barcode, and given to printImage function to print.
	 *
	 * @param code        Text used for Creating Barcode.
	 * @param barcodeType Type of barcode to generate.
	 * @param height      Height of barcode.
	 * @param width       Width of barcode.
	 * @param displayText Boolean value for text display
	 */
	public final void printBarcode(String code, NGXBarcodeCommands barcodeType, int height, int width,
								   boolean displayText) {
		printBarcode(code, barcodeType, height, width, Layout.Alignment.ALIGN_NORMAL, displayText);
	}

	@SneakyThrows
	private Bitmap generateBarcodeBitmap(String code, NGXBarcodeCommands barcodeType, int height, int moduleSize,
										 Layout.Alignment mAlignment, boolean displayText){
		// moduleSize must be between 1 and getMaxImgPrintWidth() for every type. The upper bound
		// is checked here; the lower bound is checked after the height.
		if (moduleSize > getMaxImgPrintWidth()) {
			throw new Exception("QR Code width should be less than " + (getMaxImgPrintWidth() + 1) + ", but got " + moduleSize);
		}
		// Non-QR heights must be 1-255. QR heights must be 1 to getMaxImgPrintWidth(), for example
		// 384 at 48 mm.
		if (barcodeType != NGXBarcodeCommands.QRCode) {
			if (height <= 0 || height > 255) {
				Toast.makeText(uiHelper.mContext, "Barcode Height should be between 1 and 255, but got "+height, Toast.LENGTH_LONG).show(); throw new Exception("Barcode Height should be between 1 and 255, but got "+height);
			}
		}else{
            if(height>0&& height <= getMaxImgPrintWidth()) {

            }
                else
            {
                throw new Exception("QR Code height should be between 1 and  " + getMaxImgPrintWidth() + ", but got " + height);
			}
		}


		if (moduleSize <= 0) {
			Toast.makeText(uiHelper.mContext, "\"Minimum Barcode Width should be 1, but got" + moduleSize, Toast.LENGTH_SHORT).show();
			throw new Exception("Minimum Barcode/QRcode Width should be 1, but got "+moduleSize);

		}

		Bitmap bit = PrinterUi.createBarcodeBitmap(code, barcodeType, moduleSize, height, mAlignment, displayText);

		return bit;
	}

	/**
	 * This function will take the given string, and generate Appropriate Barcode, and given to printImage function to print.
	 *
	 * @param code        Text used for Creating Barcode.
	 * @param barcodeType Type of barcode to generate.
	 * @param height      Height of barcode.
	 * @param moduleSize  Width of barcode.
	 * @param mAlignment  Alignment of the barcode.
	 * @param displayText Boolean value for text display
	 */
	@SneakyThrows
	public final void printBarcode(String code, NGXBarcodeCommands barcodeType, int height, int moduleSize,
								   Layout.Alignment mAlignment, boolean displayText){

		if (getState() != STATE_CONNECTED){
			sendStatusMessage("Not connected to any bluetooth printer");
			throw new Exception("Not connected to any bluetooth printer");
		}


			Bitmap bit = generateBarcodeBitmap(code,barcodeType,height,moduleSize,mAlignment,displayText);

			if(bit!=null) {
				printImage(bit);
				bit.recycle();
			}
			else{
				throw new Exception("Exception during Barcode generation.");
			}

	}

	/**
	 * It Will Return max Image width that can be printed
	 * @return integer
	 */
	public final int getMaxImgPrintWidth(){
		return BitmapConverter.getMaxImgPrintWidth();
	}


	/**
	 * It will take given Bitmap and make Default Image and print it.
	 * @param mImage Image which should be printed.
	 */
	@SneakyThrows
	public final void printImage(Bitmap mImage) {

			Log.i(TAG, "Width (org): " + mImage.getWidth());

			if (getState() != STATE_CONNECTED) {
				sendStatusMessage("Not connected to any bluetooth printer");
				throw new Exception("Not connected to any bluetooth printer");
			}

			printImage(BitmapConverter.bitmapToBytes(mImage));

	}

	/**
	 * It will take given Bitmap and make Text Image and print it.
	 * @param mImage Image which should be printed.
	 */
	@SneakyThrows
	public final void printTextImage(Bitmap mImage) {

			if (getState() != STATE_CONNECTED) {
				sendStatusMessage("Not connected to any bluetooth printer");
				throw new Exception("Not connected to any bluetooth printer");
			}

			printImage(BitmapConverter.bitmapToBytes(mImage));

	}


	/**
	 * Converts the given Bitmap with the given threshold and prints it.
	 * @param mImage Image which should be printed.
	 * @param mThreshold threshold used for the conversion
	 */
	@SneakyThrows
	public final void printTextImage(Bitmap mImage, int mThreshold) {

			if (mImage == null)
				throw new Exception("Given bitmap is null");

			if (getState() != STATE_CONNECTED) {
				sendStatusMessage("Not connected to any bluetooth printer");
				throw new Exception("Not connected to any bluetooth printer");
			}

			printImage(BitmapConverter.thresholdBitmapToBytes(mImage, mThreshold));

	}

	/**
	 * It will print picture logo. Images wider than the print width are scaled down, narrower
	 * ones are centered on a white background of the print width.
	 * @param mImage Image to print
	 */
	@SneakyThrows
	public final void printPicLogoImage(Bitmap mImage) {


			if (mImage == null) {
				Toast.makeText(uiHelper.mContext, "Given bitmap is null", Toast.LENGTH_LONG).show();
				throw new Exception("Given bitmap is null");
			}

			// Example at 384 dots: a 200-dot-wide image is drawn at x = 92 on a white canvas 384
			// wide and of the same height.
			if (mImage.getWidth() > getMaxImgPrintWidth()) {
				Point pointSize = BitmapConverter.scaledSize(mImage.getWidth(), mImage.getHeight());
				mImage = Bitmap.createScaledBitmap(mImage, pointSize.x, pointSize.y, false);
			}else {
				Bitmap bit = Bitmap.createBitmap(getMaxImgPrintWidth(), mImage.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bit);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(mImage, ((float) (getMaxImgPrintWidth() -mImage.getWidth()) / 2), 0, null);
				mImage = bit;
			}

			printImage(BitmapConverter.bitmapToBytes(mImage));

	}

	/**
	 * It will call Raster encoded image by converting to Bitmap, and print it.
	 * @param mImage Image which should be printed.
	 */
	@SneakyThrows
	public final void printRasterImage(Bitmap mImage) {

			if (mImage == null)
				throw new Exception("Given bitmap is null");

			if (getState() != STATE_CONNECTED){
				sendStatusMessage("Not connected to any bluetooth printer");
				throw new Exception("Not connected to any bluetooth printer");
			}

			printImage(BitmapConverter.grayscaleToBytes(mImage));


	}

	/**
	 * Prints the image stored in the given file.
	 * @param fileName
	 */
	public final void printImage(String fileName) {
		Log.i(TAG, "file: " + fileName);

		// A file that gives no image prints nothing.
		byte[] image = BitmapConverter.fileToPrintBytes(fileName);
		if (image != null)
			printImage(image);
	}


	public final void setDebugService(boolean enable) {

		DebugLog.setDebugMode(enable);

		if (enable)
			DebugLog.logTrace("Bluetooth Printer Service Debug - ON");
		else
			DebugLog.logTrace("Bluetooth Printer Service Debug - OFF");

	}

	public final boolean getStatus(boolean mPrinterStatus)
	{
		return mPrinterStatus;
	}


	protected final void savePreferredPrinter(String address) {

		DebugLog.logTrace();

		preferredDeviceAddress = address;

		// The current connection is closed before the new address is stored and reconnected.
		// preferences must already be set, either by initService or by setSharePreference.
		disconnectFromPrinter();

		// Save the selected printer address into the shared preferences
		SharedPreferences.Editor editor = preferences.edit();
		// mBtpDevice is the same key that initService reads and clearPreferredPrinter overwrites.
		editor.putString("mBtpDevice", preferredDeviceAddress);
		editor.apply();

		reconnectPreferredPrinter();

	}

	public final void connectToPrinter(Context mContext){

		uiHelper.activityContext = mContext;

		reconnectPreferredPrinter();

	}
	public final void setPreferredPrinter(String address,Context mContext){
			uiHelper.activityContext = mContext;

			savePreferredPrinter(address);
	}

	@SneakyThrows
	private void reconnectPreferredPrinter() {
		try {

			// printerStatus is 1 only once Bluetooth is known to be on, via initService or an OK
			// enable result. Otherwise this throws.
			if (printerStatus != 1) {
				throw new Exception("Bluetooth is turn off");
			}

			if (preferredDeviceAddress.length() > 0) {
				DebugLog.logTrace("Saved Bluetooth Device : "
						+ preferredDeviceAddress);

				BluetoothDevice mDevice = bluetoothAdapter
						.getRemoteDevice(preferredDeviceAddress);

				if (null == mDevice) {
					DebugLog.logTrace("Null device");
					return;
				}

				// An unpaired device is only asked to bond here; this call does not start a
				// connection.
				if (mDevice.getBondState() != BluetoothDevice.BOND_NONE) {
					connectToDevice(mDevice);
				} else {
					try {
						mDevice.createBond();
					} catch (Exception e) {
						DebugLog.logException(e);

					}
				}
			} else {
				DebugLog.logTrace("No Saved Bluetooth Device");
			}

		} catch (Exception e) {
			throw e;

		}
	}

	synchronized void connectToDevice(BluetoothDevice device) {

		// cancel a connection attempt in progress
		if (connectionState == STATE_CONNECTING) {
			// A pending attempt is cancelled only while the state is CONNECTING. An existing
			// connection is always torn down before the new attempt starts.
			if (connectThread != null) {
				connectThread.cancel();
				connectThread = null;
			}
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		// Start the thread to connect with the given device
		connectThread = new ConnectThread(this, device);
		connectThread.start();
		// The state is set after the thread starts. This method holds the lock, so
		// onConnectionEstablished, which is also synchronized, cannot set CONNECTED before
		// CONNECTING is set here.
		setState(STATE_CONNECTING);
	}

	public final boolean unPairBluetoothPrinters() {
		DebugLog.logTrace();

		boolean mPrinterFound = false;
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();
		try {
			Class<?> mBluetoothDeviceClass = Class
					.forName(BluetoothDevice.class.getCanonicalName());
			// removeBond is not part of the public BluetoothDevice API, so it is looked up by
			// reflection.
			Method removeBond = mBluetoothDeviceClass.getMethod("removeBond");

			for (BluetoothDevice device : pairedDevices) {
				String name = device.getName();

				DebugLog.logTrace("Device Name : " + name);

				if (isSupportedPrinterName(name)) {
					removeBond.invoke(device);

					DebugLog.logTrace("Cleared Pairing");

					mPrinterFound = true;
				}
			}

			// When no supported printer was paired, the connection and the saved address are left
			// untouched.
			if (false == mPrinterFound)
				return false;

			disconnectFromPrinter();

			clearPreferredPrinter();

			return true;
		} catch (Exception e) {
			DebugLog.logException("Error pairing", e);
			return false;
		}
	}

	public final String getPrinterFirmwareVersion() {
		DebugLog.logTrace();

		return "1.0.10";

	}


	private boolean enableRequested = false;

		public final void onActivityResult(int requestCode, int resultCode, Activity mcontext){

			DebugLog.logTrace();

			switch (requestCode) {
				case REQUEST_ENABLE_BT:
					try {
						// Only the enable request code is handled. On success a saved printer is
						// reconnected; with no saved printer the device list is shown. Exceptions
						// from either path are only printed.
						if (resultCode == Activity.RESULT_OK) {
							printerStatus = 1;

							if (preferredDeviceAddress.length() > 0) {
								reconnectPreferredPrinter();
							} else {
								showDeviceList(mcontext);
							}
						} else {
							printerStatus = 0;

							sendStatusMessage("Bluetooth not enabled");

							return;

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
						break;
				default:
						break;
			}
	}

	static boolean deviceListShowing = false;

	@SneakyThrows
	public final void showDeviceList(Activity activity){

			DebugLog.logTrace();

			if(activity == null)	throw new Exception("Activity should not be null");

			// Opening the list forgets the saved printer and disconnects, so a selection always
			// starts with no saved device.
			if (preferredDeviceAddress.length() > 0) {
				clearPreferredPrinter();
			}

			deviceListShowing = true;

			uiHelper.activityContext = activity;

			deviceListManager.show(activity);

	}


	public final void clearPreferredPrinter() {
		DebugLog.logTrace();

		preferredDeviceAddress = "";

		// Save the cleared printer address into the shared preferences
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mBtpDevice", preferredDeviceAddress);
		editor.apply();

		disconnectFromPrinter();
	}

	public final void disconnectFromPrinter() {
		DebugLog.logTrace();

		stop();
	}

	/**
	 * Stop all threads
	 */
	final synchronized void stop() {
		DebugLog.logTrace();
		try {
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

			// Ends in STATE_NONE unless a cancel throws first. Such exceptions are ignored, and
			// setState is then skipped.
			setState(STATE_NONE);
		} catch (Exception e) {

		}
	}

	private static final int REQUEST_ENABLE_BT = 2;


		public final void onActivityPause() {
				// Disconnecting is skipped while an enable request is pending, because the enable
				// dialog itself pauses the activity.
				DebugLog.logTrace();

				// Paused the Activity and Request Not Enablement
				if (!activityPaused && !enableRequested)
					disconnectFromPrinter();
		}

		public final void onActivityResume() {
				DebugLog.logTrace();

				DebugLog.logTrace("mPrinterStatus : " + printerStatus
						+ "; state : " + getState());

				// If Activity Paused or Request Not Enablement
				if (!activityPaused && !enableRequested) {
					// Listening restarts only when Bluetooth is on and there is no connection or
					// attempt in progress.
					if (printerStatus > 0 && getState() == BluetoothPrinter.STATE_NONE) {
						start();
					}

				}

				// The flag covers exactly one pause/resume cycle, the one caused by the enable
				// request.
				if (enableRequested) {
					enableRequested = false;
				}
		}


	/**
	 * Start the Bluetooth Service
	 */
	final synchronized void start() {
		DebugLog.logTrace();

		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		// Any connect or connection thread has been cancelled first, and a listener is created
		// only if none exists.
		if (acceptThread == null) {
			acceptThread = new AcceptThread(this);
			acceptThread.start();
		}

		setState(STATE_LISTEN);
	}




	public final void onActivityDestroy() {
		DebugLog.logTrace();
		closeService();
	}



	public final void closeService() {
		DebugLog.logTrace();

		// stop() is skipped when Bluetooth never came on. resetState then puts printerStatus back
		// to 0, so initService can run again. It also clears the context, which makes
		// logBytesToFile do nothing.
		if (printerStatus > 0) {
			stop();
		}

		if (deviceListShowing)
			deviceListManager.dismiss();

		resetState();
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection
	 * @param socket The BluetoothSocket on which the connection was made
	 * @param device The BluetoothDevice that has been connected
	 */
	final synchronized void onConnectionEstablished(BluetoothSocket socket,
											  BluetoothDevice device) {

		DebugLog.logTrace("bluetooth connection established to : "
				+ device.getAddress());

		// Cancel the thread that completed the connection
		if (connectThread != null) {
			// The connect thread has already handed over its socket. It is dropped together with
			// any older connection and the listener, so only one connection is ever managed.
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
		if (handler != null) {
			// The name and address message is posted before STATE_CONNECTED, so the handler
			// receives the device name first.
			Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(DEVICE_NAME, device.getName());
			bundle.putString(DEVICE_MACID, device.getAddress());
			msg.setData(bundle);
			handler.sendMessage(msg);
		}

		setState(STATE_CONNECTED);
	}

	/**
	 * Reports a failed connection attempt and stops all threads.
	 */
	void connectionFailed() {
		DebugLog.logTrace("Bluetooth connection failed");
		// The handler sees STATE_CONNECT_EXCEPTION first, which dismisses the progress dialog, and
		// then STATE_NONE from stop().
		setState(STATE_CONNECT_EXCEPTION);
		stop();
	}

	/**
	 * Sends the given status text to the handler with the given message type.
	 */
	void sendStatusMessage(int what, String text) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what);
			Bundle bundle = new Bundle();
			bundle.putString(STATUS_TEXT, text);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Sends the print finish status to the handler and marks the print as finished.
	 */
	void sendPrintFinish(String status) {
		if (handler != null) {
			Message msg = handler.obtainMessage(PRINT_FINISH);
			Bundle bundle = new Bundle();
			bundle.putString(PRINT_STATUS, status);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
		printFinish = true;
	}




	// Device Name Prefix mechanism will be here
	static boolean isSupportedPrinterName(String name) {

		// The prefix match is case-insensitive and uses the default locale. A null name is never
		// supported.
		if (name != null
				&& (name.toUpperCase(Locale.getDefault()).startsWith("BTP")
				|| name.toUpperCase(Locale.getDefault()).startsWith("NDP")
				|| name.toUpperCase(Locale.getDefault())
				.startsWith("SAPP"))) {

			return true;
		} else return false;


	}

	// 1B 41 (auto switch off)
	private static byte[] disableAutoSwitchOffCommand = new byte[]{0x1B, 0x41};

	// 1B 42 (battery status command)
	private static byte[] batteryStatusCommand = new byte[]{0x1B, 0x42};

	// 1B 43 (Paper Status Command)
	private static byte[] paperStatusCommand = new byte[]{0x1B, 0x43};

	private static byte[] printAckStartCommand = new byte[]{0x1B, 0x25};

	private static byte[] printAckStopCommand = new byte[]{0x1B, 0x26};

	private static byte[] inkPadCommand = new byte[]{0x1B, 0x2F, 0x00};

	//Sticker Printing
	private static byte[] setStickerPrintPositionCommand = new byte[]{0x1B, 0x47};
	private static byte[] stickerPrintCompleteCommand = new byte[]{0x1B, 0x49};
	private static byte[] getStickerSpacingCommand = new byte[]{0x1B, 0x48};
	private static byte[] findStickerFeedCountCommand = new byte[]{0x1B, 0x45};


	/**
	 * This is static, so it is shared by the single instance and survives closeService.
	 */
	private static boolean printAckEnabled = false;

}
