/*
 * Holds the Bluetooth printer's UI pieces: the contexts it works with, a connecting dialog, the
 * device list's progress view, and barcode image building. ConnectingDialog posts all its work to
 * the main thread, so show and dismiss may be called from any thread and run in the order they
 * were called. createBarcodeBitmap is static and independent of the printer: it encodes, measures
 * and re-places a barcode image.
 */
package com.renvevel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.view.View;

/**
 * What the Bluetooth printer shows: the contexts it was given, the progress dialog while it
 * connects, the progress view of the device list, and barcode images.
 */
public class PrinterUi {

	/** The context given to initService. */
	Context mContext;
	/** The activity that asked for the last connection or the device list. */
	Context activityContext;
	/** The device list's progress view. */
	View view;
	final ConnectingDialog progressDialog = new ConnectingDialog();

	private final BluetoothPrinter printer;

	PrinterUi(BluetoothPrinter printer) {
		this.printer = printer;
	}

	/**
	 * A progress dialog on activityContext, which the back key cancels; setState may call it from
	 * any thread, so it is shown and dismissed on the main thread.
	 */
	final class ConnectingDialog {
		private final Handler mainThread = new Handler(Looper.getMainLooper());
		private ProgressDialog dialog;

		/**
		 * The checks run on the main thread when the post runs: it shows nothing if a dialog is
		 * already up, the context is not an Activity, or the printer is connected by then.
		 */
		void show() {
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					if ((dialog == null || !dialog.isShowing()) && activityContext instanceof Activity
							&& printer.getState() != BluetoothPrinter.STATE_CONNECTED) {
						// Indeterminate and cancelable, so the back key closes it.
						dialog = ProgressDialog.show(activityContext, null, "Connecting to printer...", true, true);
					}
				}
			});
		}

		/**
		 * Posted on the same handler as show, so a show followed at once by dismiss still ends
		 * with no dialog.
		 */
		void dismiss() {
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		}
	}

	/**
	 * The barcode (with its text below it when displayText is set) on a white image of the print
	 * width, placed left, centred or right as the alignment says.
	 */
	static Bitmap createBarcodeBitmap(String code, NGXBarcodeCommands type, int moduleSize, int height,
			Layout.Alignment alignment, boolean displayText) {
		Bitmap barcode = BarcodeBitmapGenerator.encode(code, type, moduleSize, height);
		if (barcode == null) {
			return null;
		}
		int width = barcode.getWidth();
		int[] row = new int[width];
		// Without the text, the image ends at the first white row below the bars.
		int end = barcode.getHeight();
		boolean barsSeen = false;
		int left = width, right = -1;
		for (int y = 0; y < end; y++) {
			barcode.getPixels(row, 0, width, 0, y, width, 1);
			boolean dark = false;
			for (int x = 0; x < width; x++) {
				// A pixel counts as dark when its red channel is below 128.
				if (Color.red(row[x]) < 128) {
					dark = true;
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
			if (dark) {
				barsSeen = true;
			} else if (barsSeen && !displayText) {
				// Setting end to the current row also stops the loop, since y then exceeds end.
				end = y;
			}
		}
		int shift = 0;
		if (alignment == Layout.Alignment.ALIGN_CENTER) {
			// Centres the dark span: width 384 with dark columns 10 to 209 gives (384 - 200) / 2 -
			// 10 = 82, moving them to 92 to 291.
			shift = (width - (right - left + 1)) / 2 - left;
		} else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
			// Puts the rightmost dark column on the last column: width 384 and right 209 give a
			// shift of 174.
			shift = width - 1 - right;
		}
		// Any other alignment keeps a shift of 0, leaving the bars where the encoder put them.
		Bitmap placed = Bitmap.createBitmap(width, end, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(placed);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(barcode, shift, 0, null);
		// The encoder's image is recycled here; callers get only the placed copy.
		barcode.recycle();
		return placed;
	}
}
