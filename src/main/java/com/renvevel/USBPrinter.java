package com.renvevel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Single-instance enum, so connection state, handler, line width and the pending print buffer are
 * shared by every caller in the process.
 */
public enum USBPrinter {
	INSTANCE;

	/**
	 * The STATE_ values 0-2 and ACTION_SERIALPORT_ values 3-5 do not overlap, so receivers can
	 * tell them apart in arg1 of MESSAGE_STATE_CHANGE.
	 */
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_CONNECTED = 1; // now device connected
	public static final int STATE_CONNECT_EXCEPTION = 2; // exception when connect device


	// Possible actions USB serial port
	public static final int ACTION_SERIALPORT_CONNECTED = 3;
	public static final int ACTION_SERIALPORT_DISCONNECTED = 4;
	public static final int ACTION_SERIALPORT_NOT_SUPPORTED = 5;

	// Key names used in the messages sent to the Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String STATUS_TEXT = "status_text";

	// End of transmission marker byte
	public static final byte EOT = 0x03;
	//EOT_COMMAND is an array of byte representation of EOT
	public static final byte[] EOT_COMMAND = new byte[] {EOT};

	// Message types sent to the Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_STATUS = 5;

	// Constant byte array for printer feed line command
	private static final byte[] FEED_LINE_COMMAND = new byte[]{0x1b, 0x47}; // ASCII ESC G
	private static final byte[] PARTIAL_CUT_COMMAND = new byte[]{0x1b, 0x48}; //ASCII ESC H
	private static final byte[] FULL_CUT_COMMAND = new byte[]{0x1b, 0x49}; //ASCII ESC I

	protected String lastDeviceName = ""; //name of the previously set device

	//Class constructor
	USBPrinter() {
		resetState();
	}

	/**
	 * Only the handler and the two state fields are reset; imageBuffer, lineWidth and the device
	 * names are kept.
	 */
	private void resetState() {
		handler = null;
		state = STATE_NONE;
        serialPortState = ACTION_SERIALPORT_DISCONNECTED;
	}

	/**
	 * Convert int to byte array
	 * @param item: Input integer
	 * @return array of byte
	 */
	public static byte[] intToByteArray(int item){
		// The given length counts the 4-byte ESC/POS line header, which is removed here. For
		// example, 52 becomes 48, giving {0x00, 0x30} with the high byte first; printImage stores
		// the two bytes swapped, low byte first.
		int i = item - 4;
		byte[] buf = new byte[2];
		buf[0] = (byte)(i >>> 8);
		buf[1] = (byte)i;
		return buf;
	}

	/** show the connected serial devices */
	public final void showDeviceList(Activity activity) {
		DebugLog.logTrace();
		serialService.showDeviceList(activity);
	}


	/**
	 * Initialize UsbService
	 */
	public final void initSerialPortServices() {
		serialService.initSerialPort();
		sendStatusMessage("USB Serial is initialized");
	}
	
	
	/**
	 * Initialize the USB serial service
	 * 
	 * @param mHandler: Handler that receives state and status messages
	 * @return true
	 */
	public final boolean initServices(Context context, Handler mHandler) {
		
		if (mHandler == null) throw new IllegalArgumentException("Handler cannot be Null");
		handler = mHandler;

		return initServices(context);
	}


	/**
	 * Initialize the USB serial service
	 * 
	 * @return true
	 */
	public final boolean initServices(Context context) {
		// The context must be non-null; an IllegalArgumentException is thrown otherwise.
		if (context == null) throw new IllegalArgumentException("Context cannot be Null");

		serialService.initService(context);
		sendStatusMessage("USB Serial is initialized OK");

		//Setup the Text Paint object to be used for rendering text
		textPaint = new TextPaint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(24);
		return true;
	}
	
	
	/**
	 * ArrayList of byte where all of the text & images that should be printed are accumulated
	 */
	private List imageBuffer = new ArrayList();

	/**
	 * Add some text to the printer buffer. It will be added to the existing image being created,
	 * or it will create a new one if it is the first text to be added
	 * Formatted with default settings:  Align Left
	 * @param text Text to add
	 */
	public final void addText(String text) {
		//Render text using default settings
		TextPaint tp = new TextPaint();
		tp.setTextSize(24);
		addText(text, Layout.Alignment.ALIGN_NORMAL, tp);
	}

	/**
	 * Add some text to the printer buffer. It will be added to the existing image being created,
	 * or it will create a new one if it is the first text to be added
	 * Formatted with specified settings
	 * @param text Text to add
	 * @param align Text alignment
	 * @param textPaint TextPaint object with desired settings
	 */
	public final void addText(String text, Layout.Alignment align, TextPaint textPaint) {
		// Null or empty text is ignored and no status message is sent.
		if (text == null || text.length() == 0) {
			return;
		}

		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any USB printer");
			return;
		}
		//Render the image and interpret the image as byte Array
		Bitmap bm = BitmapConverter.textToBitmap(text, align, textPaint);
		// print later cuts the whole buffer into lineWidth-byte rows, so each appended block lines
		// up only if its length is a multiple of lineWidth.
		byte[] content  = BitmapConverter.bitmapToBytes(bm);
		for (byte b : content) {
			imageBuffer.add(b);
		}
		// The bitmap can be recycled now because its bytes have already been copied into the
		// buffer.
		bm.recycle();
	}

	/**
	 * Add the image contained in the file represented by given String path to printer buffer.
	 * @param path The path of the image
	 */
	public final void addImage(String path) {
		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any USB printer");
			return;
		}
		Bitmap bm = BitmapConverter.decodeScaledFile(path);
		// If the image cannot be loaded, the method returns without adding anything or sending a
		// status message.
		if (bm == null) return;
		byte[] content = BitmapConverter.bitmapToMonoBytes(bm);
		for (byte b : content) {
			imageBuffer.add(b);
		}
		bm.recycle();
	}

	/**
	 * Print the currently created image buffer
	 */
	public final void print() {
		if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any USB printer");
			return;
		}

		if (imageBuffer.size() <= 0) {
			//Its empty -> Nothing to print. Break Out.
			sendStatusMessage("No text to print");
			return;
		}
		//Send the image to be printed
		int i = 0;
		byte[] image = new byte[imageBuffer.size()];
		// Unboxes the accumulated Byte objects into the array that printImage expects.
		for (byte b : (List<Byte>) imageBuffer) {
			image[i++] = b;
		}

		// The buffer is cleared after this call whatever printImage returns, so the content is
		// never sent twice.
		printImage(image);

		//Clean out the image buffer
		imageBuffer.clear();
	}


	/**
	 * Connect to the USB printer
	 * @return true: If the connection is successful <br>
	 *         false: if the connection is not successful.
	 */
	public final boolean connectPrinter() {

		boolean status = false;
		try {
			// Any exception from connect is printed and turned into a false return.
			status = serialService.connect();
			Log.i("NGX", "Connect Status "+status);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}
	
	
	
	/**
	 * Passing null is accepted; status and state messages are then dropped.
	 */
	public final void setHandler(Handler h) {
		this.handler = h;
	}
	
	/**
	 * Handler that receives state and status messages. This is set
	 * through the initServices(Context, Handler) or setHandler(Handler) method
	 */
	private Handler handler = null;
	
	// Member variables
	private int state;
	private int serialPortState;
	private TextPaint textPaint;
	private String deviceName= "";
	private SerialPortManager serialService = SerialPortManager.INSTANCE;

	/**
	 * Set the current state of the Serial Port connection
	 * 
	 * @param serialPortState
	 *            An integer defining the current connection state
	 */
	protected final void setSerialPortState(int serialPortState) {
		this.serialPortState = serialPortState;
		if (this.handler != null)
			this.handler.obtainMessage(MESSAGE_STATE_CHANGE, serialPortState, -1).sendToTarget();
	}

	protected final void setDeviceName(String info) {
		// Keeps the previous name before overwriting it, including when the same name is set
		// again.
		lastDeviceName = deviceName;
		deviceName = info;
		if (handler != null) {
			Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(DEVICE_NAME, info);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * @return Returns the current state of the Serial Port connection
	 */
	public final int getSerialPortState() {
		return serialPortState;
	}

	
	/**
	 * Set the current state of the printer connection
	 * 
	 * @param state
	 *            An integer defining the current connection state
	 */
	protected final void setState(int state) {
		this.state = state;
		if (this.handler != null)
			this.handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * @return Returns the current state of the printer connection
	 */
	public final int getState() {
		return state;
	}

	/**
	 * Send a text String to be printed.
	 * @param text
	 *            text to be printed
	 * @return true: if text is successfully sent = if printer is connected <br>
	 *         false: otherwise
	 */
	public final boolean printText(String text) {
		return printText(text, Layout.Alignment.ALIGN_NORMAL, textPaint);
	}

	/**
	 * Send a text String to be printed.
	 * @param text text to be printed
	 * @param fullCut full(true) or partial cut(false)
	 * @return true: if text is successfully sent = if printer is connected <br>
	 *         false: otherwise
	 */
	public final boolean printText(String text, boolean fullCut) {
		return printText(text, Layout.Alignment.ALIGN_NORMAL, textPaint, fullCut);
	}


	/**
	 * Send a text String to be printed.
	 * @param text text to be printed
	 * @param align alignment
	 * @param textPaint properties used to format Text to print
	 * @param isFullCut full(true) or partial cut(false)
	 * @return true: if text is successfully sent = if printer is connected <br>
	 *         false: otherwise
	 */
	public final boolean printText(String text, Layout.Alignment align, TextPaint textPaint, boolean isFullCut) {
		
		// Feed and cut are sent only when the text itself was sent, so an unconnected printer or
		// empty text gets no cut commands.
		boolean printText = printText(text, align, textPaint);
		//if text printed successfully, feed a line and cut the paper
		if (printText) {
			FeedLine();
			if(isFullCut){
				FullCut();
			}
			else{
				PartialCut();
			}

		}
			
		return printText;
	}


	/**
	 * Send a text String to be printed.
	 * @param text text to be printed
	 * @param align alignment
	 * @param textPaint properties used to format Text to print
	 * @return true: if text is successfully sent = if printer is connected <br>
	 *         false: otherwise
	 */
	public final boolean printText(String text, Layout.Alignment align, TextPaint textPaint) {
			if (getState() != STATE_CONNECTED) {
			sendStatusMessage("Not connected to any USB printer");
			return false;
		}

		if (text != null && text.length() != 0) {
			//Render the image and interpret the image as byte Array
			Bitmap bm = BitmapConverter.textToBitmap(text, align, textPaint);
			byte[] content = BitmapConverter.bitmapRowsToBytes(bm, 0);
			boolean printImage = printImage(content);
			bm.recycle();
			return printImage;
			
		} else {
			sendStatusMessage("No text to print");
		}
		return false;
	}


	/**
	 * Print an image represented by the given Bitmap
	 * @param image Image to be printed
	 * @param maxwidth Maximum width of image. This will scale the bitmap.
	 * @return true: if image is successfully sent to the device
	 *         false: if failed to send the image
	 */
	public final boolean printImage(Bitmap image, int maxwidth) {
		byte[] content;
		// A maxwidth of zero or less sends the bitmap unscaled.
		if (maxwidth > 0) {
			content = BitmapConverter.bitmapRowsToBytes(image, maxwidth);
		} else {
			content = BitmapConverter.bitmapToBytes(image);
		}

		boolean printImage = printImage(content);
		return printImage;
	}

	/**
	 * Print an image represented by the given bitmap
	 * @param image Image to be printed
	 * @return true: if image is successfully sent to the device
	 *         false: if failed to send the image
	 */
	public final boolean printImage(Bitmap image) {
		return printImage(image, 0);
	}


	/**
	 * Print given image through the connected printer
	 * @param content image data to be printed
	 * @return true
	 */
	public final boolean printImage(byte[] content) {


		int image_index = 0;
		int command_len = 0;
		int i;
		int processed_len;
		// Each input row is assumed to be exactly lineWidth bytes; the last row may be shorter and
		// is zero-padded.
		int line_width_bytes = lineWidth;

		// Layout: ESC, 0x31, then the data length low byte and high byte, then the row data.
		byte[] escpos_line = new byte[4 + line_width_bytes];
		List escpos_image = new ArrayList();

		//define ESC/POS line header
		escpos_line[0] = 0x1B;
		escpos_line[1] = 0x31;

		//run through the input array line by line
		for (processed_len = 0 ; image_index < content.length; processed_len++) {

			//copy current line into ESC/POS line, padding a short last line with zeros
			int copy_len = Math.min(line_width_bytes, content.length - image_index);
			System.arraycopy(content, image_index, escpos_line, 4, copy_len);
			// Zero padding stops bytes left over from the previous row from being sent with a
			// short final row.
			Arrays.fill(escpos_line, 4 + copy_len, 4 + line_width_bytes, (byte) 0);
			//increment image_index by line width, to set beginning of next line
			image_index += line_width_bytes;

			//detect line length (minus trailing zeros)
			command_len = getLineLength(escpos_line);

			//insert length into ESC/POS line header
			byte[] lengths = intToByteArray(command_len);
			// Worked example: lineWidth 48 with the last nonzero byte at array index 14 gives a
			// command_len of 15. That becomes a data length of 11, stored as 0x0B, 0x00.
			escpos_line[2] = lengths[1];
			escpos_line[3] = lengths[0];

			//append the current line to image byte array
			for (i=0; i < command_len; i++){
				// Only the header and the bytes up to the last nonzero one are queued; trailing
				// zero bytes of the row are not sent.
				escpos_image.add(escpos_line[i]);
			}

		}

		//Append the Image print commands
		escpos_image.add((byte)0x1B);
		escpos_image.add((byte)0x32);

		// After all the rows, the stream ends with ESC 0x32.
		byte[] escpos_image_array = new byte[escpos_image.size()];

		for (i = 0; i <  escpos_image.size(); i++) {
			escpos_image_array[i] =  (Byte) escpos_image.get(i);
		}

		PrintData(escpos_image_array);


		// This always returns true; a failure inside send is not reported to the caller.
		return true;

	}



	/**
	 * Print image represented by the file from the given String path
	 * @param path Path of the file containing the bitmap data
	 * @return true: if the image was loaded and sent <br>
	 *         false: otherwise
	 */
	public final boolean printImage(String path) {
		byte[] image;
		if ((image = BitmapConverter.fileToPrintBytes(path)) != null) {
			if (printImage(image)) return true;
		}
		return false;
	}

	/**
	 * Scans the row from the last byte (index 3 + lineWidth) down to index 4 and returns the
	 * position after the last nonzero byte. If all scanned bytes are zero, it returns 4, which
	 * means header only with a data length of 0.
	 */
	private int getLineLength(byte[] content) {
		int len = 3 + lineWidth;
		for (; len > 3; len--) {
			if (content[len] != 0) {
				return (len + 1);
			}
		}
		return 4;
	}

	/**
	 * Responsible for sending the data for printing over the serial port to the printer.
	 *
	 * @param data to be sent to serial port
	 */
	public final void PrintData(byte[] data){
		serialService.send(data);
	}

	/**
	 * Bytes per raster row; 48 bytes × 8 pixels = 384 dots and 72 × 8 = 576, matching the widths
	 * set in setPrinterWidth.
	 */
	private int lineWidth = 48;

	/**
	 * Configure printer width settings
	 * @param width PrintWidth
	 */
	public final boolean setPrinterWidth(PrinterWidth width) {
		switch (width) {
			case PRINT_WIDTH_48MM:
				lineWidth = 48;
				BitmapConverter.setMaxImgPrintWidth(384);
				break;
			case PRINT_WIDTH_72MM:
				lineWidth = 72;
				BitmapConverter.setMaxImgPrintWidth(576);
				break;
			// Any width other than these two leaves lineWidth and the image max width unchanged.
			default:
				//Invalid width
				return false;
		}
		return true;
	}

	/**
	 * Get image print width according to printer head-width
	 *
	 * @return Image Maximum Print width
	 */
	public final int getMaxImgPrintWidth()
	{
		return BitmapConverter.getMaxImgPrintWidth();
	}


	/**
	 * Responsible for feeding the line on the printer.
	 *
	 */
	public final void FeedLine(){
		PrintData(FEED_LINE_COMMAND);
	}

	/**
	 * Responsible for partial cut paper command on the printer.
	 *
	 */
	public final void PartialCut(){
		PrintData(PARTIAL_CUT_COMMAND);
	}

	/**
	 * Responsible for full cut paper command on the printer.
	 *
	 */
	public final void FullCut(){
		PrintData(FULL_CUT_COMMAND);
	}

	public final void connectSerialPort() {
			if (serialService != null)
				serialService.connectSerialPort();
	}

	public final void disconnectSerialPortService() {
		serialService.disconnectService();
	}

	/**
	 * Stop to Read the Byte Array which is being received
	 */
	public final void stopReadDataFromSerialPort() {
		serialService.stopReading();
	}

	/**
	 * Start to Read the Byte Array which is being received
	 */
	public final void restartReadDataFromSerialPort() {
		serialService.restartReading();
	}

	/** Write data to serial port
	 *
	 * @param data String
	 */
	public final void writeDataToSerialPort(String data) {
		serialService.write(data);
	}

	/** Write data to serial port
	 *
	 * @param data Byte array
	 */
	public final void writeDataToSerialPort(byte[] data) {
		serialService.writeRaw((Object) data);
	}

	/**
	 *
	 * @return Byte Array
	 */
	public final byte[] readDataFromSerialPort() {
		return serialService.read();
	}

	/**
	 * Sends message about current status through the handler.
	 *
	 * @param msgDetail String with details for the message.
	 */
	private void sendStatusMessage(String msgDetail) {
		if (handler != null) {
			Message msg = handler.obtainMessage(MESSAGE_STATUS);
			Bundle bundle = new Bundle();
			bundle.putString(STATUS_TEXT, msgDetail);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}


	/**
	 * Prints the Barcode of given param
	 * @param contents the value to be encoded as barcode
	 * @param type the barcode symbology of the printed format
	 * @param height the height of the barcode to be printed
	 * @param width the width of the barcode to be printed
	 * @throws Exception
	 */
	public final void printBarcode(String contents, NGXBarcodeCommands type, final int height, int width)  {
		try {
			Bitmap b;
			// The height must be 1-255 and the width 1 to getMaxImgPrintWidth(). Violations, and a
			// null bitmap, become exceptions rethrown unchecked, so callers get a checked
			// Exception that is not declared.
			if (height > 0 && height <= 255) {
				if (width > 0 && width <= getMaxImgPrintWidth()) {
					if ((b = BarcodeBitmapGenerator.encode(contents, type, width, height)) != null) {
						printImage(b);
						b.recycle();
					} else {
						throw new Exception("Exception during Barcode generation.");
					}
				} else {
					throw new Exception ("Barcode Width should be between 1 and " + getMaxImgPrintWidth() + ", but got " + width);
				}
			} else {
				throw new Exception("Barcode Height should be between 1 and 255, but got " + height);
			}

		} catch (Exception ose) {
			throw sneakyThrow(ose);
		}
	}

	

	public final void printBarcode(String contents, NGXBarcodeCommands type, final int height, int width, boolean loadFont)  {
		try {
			Bitmap b;
			if (height > 0 && height <= 255) {
				if (width > 0 && width <= getMaxImgPrintWidth()) {
					if ((b = BarcodeBitmapGenerator.encode(contents, type, width, height)) != null) {
						printImage(b);
						b.recycle();
					} else {
						throw new Exception("Exception during Barcode generation.");
					}
				} else {
					throw new Exception ("Barcode Width should be between 1 and " + getMaxImgPrintWidth() + ", but got " + width);
				}
			} else {
				throw new Exception("Barcode Height should be between 1 and 255, but got " + height);
			}

		} catch (Exception ose) {
			throw sneakyThrow(ose);
		}
	}

	/**
	 * Releases the serial port manager and resets the printer state
	 */
	public final void onActivityDestroy(){
		// Once the state is reset the handler is null, so no messages are delivered until
		// initServices or setHandler supplies a new one.
		SerialPortManager.release(this.serialService);
		resetState();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
