package com.renvevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Barcode rendered custom business logic
 */
class BarcodeBitmapGenerator {
	private Context context;

	/**
	 * Builds the barcode with its contents printed centred below it, on a white canvas exactly
	 * BitmapConverter.getMaxImgPrintWidth() wide. Anything wider than that is clipped on the right.
	 */
	private static Bitmap renderBitmap(BitMatrix result, final String contents) {
		int width = result.getWidth() ;
		int height = result.getHeight();
		// Row-major ARGB pixels; the pixel at (x, y) is at index y * width + x.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			final int offset = y * width;
			for (int x = 0; x < width; x++) {
				if(result.get(x, y)) {
					pixels[offset+x] = Color.BLACK;
				} else {
					pixels[offset+x] = Color.WHITE;
				}
			}
		}

		Log.i("NGX", "Width: "+ width + " Height: " + height);
		Bitmap bm1=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm1.setPixels(pixels, 0, width, 0, 0, width, height);

		TextPaint tp = new TextPaint();
		tp.setTypeface(Typeface.MONOSPACE);
		tp.setTextSize(18);
		//If the text is too long, hard break it into new lines
		Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;
		// The caption wraps to the barcode's own width, so the caption bitmap is never wider than
		// the barcode.
		StaticLayout layout = new StaticLayout(contents, tp, bm1.getWidth(),align, 1, 1, true);
		Bitmap textbm = Bitmap.createBitmap(bm1.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(textbm);
		canvas.drawColor(Color.WHITE);
		layout.draw(canvas);

		// Create bitmap large enough for our complete content...
		final int cHeight = bm1.getHeight() + textbm.getHeight();
		final int cWidth = Math.max(bm1.getWidth(), textbm.getWidth());
		final  Bitmap comboBitmap = Bitmap.createBitmap(cWidth, cHeight,Bitmap.Config.ARGB_8888);
		// create a canvas object and draw bitmap images into it (background color to white)
		Canvas comboCanvas = new Canvas(comboBitmap);
		comboCanvas.drawColor(Color.WHITE);

		comboCanvas.drawBitmap(bm1, 0, 0f, null);
		comboCanvas.drawBitmap(textbm, 0, bm1.getHeight(), null);

		//Draw onto a white bitmap of the maximum print width
		Bitmap combo2 = Bitmap.createBitmap(BitmapConverter.getMaxImgPrintWidth(), comboBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(combo2);
		canvas2.drawColor(Color.WHITE);
		canvas2.drawBitmap(comboBitmap, 0, 0, null);

		bm1.recycle();
		textbm.recycle();
		return combo2;
	}

	BarcodeBitmapGenerator(SerialPortManager manager) {
	}

	Context getContext() {
		return this.context;
	}

	void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Static function to Generate the Bitmap Image for Barcode Printing.
	 *
	 * @param contents: Content Parameter.
	 * @param type:     BarcodeCommands Parameter
	 * @param width:    Barcode Width as given by the user.
	 * @param height:   Barcode Height as given by the user.
	 * @return an instance of Bitmap <br>
	 * null: If no barcode matrix was produced.
	 */
	static Bitmap encode(String contents, NGXBarcodeCommands type, final int width, int height) {
		// The parameter order is width then height, the reverse of printBarcode. Invalid contents
		// make ZXing throw, and that is rethrown unchecked.
		try {
			BitMatrix result = null;
			switch (type) {
				case CODE39:
					result = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_39, width, height);
					break;

				case JAN13_EAN13:
					// Only exactly 13 characters are accepted here; a 12-digit value without its
					// check digit is refused.
					if (contents.length() == 13) {
						result = new MultiFormatWriter().encode(contents, BarcodeFormat.EAN_13, width, height);
					} else {
						throw new Exception("Requested contents should be 13 digits " + "long, but got " + contents.length());
					}
					break;

				case JAN8_EAN8:
					if (contents.length() == 8) {
						result = new MultiFormatWriter().encode(contents, BarcodeFormat.EAN_8, width, height);
					} else {
						throw new Exception("Requested contents should be 8 digits " + "long, but got " + contents.length());
					}
					break;


				case ITF:
					result = new MultiFormatWriter().encode(contents, BarcodeFormat.ITF, width, height);
					break;

				case CODABAR:
					result = new MultiFormatWriter().encode(contents, BarcodeFormat.CODABAR, width, height);
					break;

				case CODE128:
					result = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128, width, height);
					break;

				case QRCode:
					result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, height);
					break;
				case PDF417:
					result = new MultiFormatWriter().encode(contents, BarcodeFormat.PDF_417, width, height);
					break;
			}
			// result stays null only for a constant without a case above, and then null is
			// returned.
			if (result != null) {
				// Based on the BitMatrix, render the Bitmap.
				return renderBitmap(result, contents);
			}
			return null;
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
