/*
 * Converts images and text into the packed one-bit-per-dot bytes a printer takes, all at one
 * shared print width (384 dots unless changed). Each byte conversion first passes the bitmap
 * through fitToPrintWidth, which gives every row the same dot count. The packers then read pixels
 * row by row and set bit n of a byte for the nth dot of each group of eight, least significant bit
 * first. Grayscale input is dithered, threshold input is cut at the caller's level, and text is
 * first laid out into a bitmap.
 */
package com.renvevel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

/**
 * A BitmapConverter class to convert files or Bitmaps to a byte[] which can
 * be sent to the printer.
 */
public final class BitmapConverter {

    /**
     * Print width in dots that scaledSize, decodeScaledFile and fitToPrintWidth size output to;
     * 384 dots packs into 48 bytes per row.
     */
    private static int maxImgPrintWidth = 384;
    private static int imageHeight = 0;
    private static int imageWidth = 0;
    /**
     * Width that textToBitmap wraps text to; setMaxImgPrintWidth keeps it equal to the print
     * width.
     */
    private static int layoutWidth = 384;

    static int getMaxImgPrintWidth() {
        return maxImgPrintWidth;
    }

    /**
     * Sets both widths together so text and image bitmaps come out equally wide. A width that is
     * not a multiple of 8 makes rows share bytes, since the packers never start a new byte at a
     * row's end.
     */
    static void setMaxImgPrintWidth(int vMaxImgPrintWidth) {
        maxImgPrintWidth = vMaxImgPrintWidth;
        layoutWidth = maxImgPrintWidth;
    }

    /**
     * This method will convert the Logo Image to Bytes.
     *
     * @param fileName LOGO IMAGE file.
     * @return Bytes to print, or null when the file gives no image.
     */
    static byte[] fileToPrintBytes(String fileName) {
        // decodeScaledFile returns null for a file under 8 pixels on a side or one the decoder
        // cannot read, so callers get null rather than an exception.
        Bitmap bitmap = decodeScaledFile(fileName);
        return bitmap == null ? null : bitmapToMonoBytes(bitmap);
    }

    /**
     * An opaque pixel with luma under 128 sets its bit; a pixel with alpha below 128 or a light
     * one leaves it clear. For example, 384 x 50 gives 2400 bytes. Pixels drawn onto
     * fitToPrintWidth's white canvas come out opaque, so the alpha test matters only for scaled
     * images.
     */
    static byte[] bitmapToMonoBytes(Bitmap bitmap) {
        Bitmap newBit = fitToPrintWidth(bitmap);
        DebugLog.logTrace();

        int bmpWidth = newBit.getWidth();
        int bmpHeight = newBit.getHeight();
        int bytesLength = (bmpWidth * bmpHeight) / 8;

        DebugLog.logTrace("bmp w : " + bmpWidth + " h : " + bmpHeight);
        DebugLog.logTrace("Logo size : " + bytesLength);

        byte[] logoBinArray = new byte[bytesLength];
        int data = 0;
        int dataCount = 0;
        int binaryBmpPosition = 0;

        for (int i = 0; i < bmpHeight; i++)
            for (int j = 0; j < bmpWidth; j++) {
                int pixel = newBit.getPixel(j, i);
                int R = Color.red(pixel);
                int G = Color.green(pixel);
                int B = Color.blue(pixel);
                int A = Color.alpha(pixel);

                // Uses the Rec. 601 luma weights; for example, (200, 100, 50) gives 59.8 + 58.7 +
                // 5.7, truncated to 124.
                int grey = (int) (0.299 * R + 0.587 * G + 0.114 * B);

                if (A < 128) { // transparent pixel, printed as the white paper
                    newBit.setPixel(j, i, Color.BLACK);
                } else { // pixel with color/non-transparent
                    if (grey < 128) { // dark pixel
                        newBit.setPixel(j, i, Color.WHITE);
                        data = data | (1 << dataCount); // set dot
                    } else { // light pixel
                        newBit.setPixel(j, i, Color.BLACK);
                    }
                }
                // Least significant bit first, as bitmapRowsToBytes packs: x = 0 goes to bit 0.
                if (dataCount == 7) {
                    dataCount = 0;
                    logoBinArray[binaryBmpPosition] = (byte) data;
                    binaryBmpPosition = binaryBmpPosition + 1;
                    data = 0;
                } else
                    dataCount = dataCount + 1;
            }

        return logoBinArray;
    }

    /**
     * This method will convert the BitMap to Bytes.
     *
     * @param bitmap BitMap Of the Image which is need to print.
     * @return Bytes to print.
     */
    protected static byte[] bitmapToBytes(Bitmap bitmap) {
        return bitmapRowsToBytes(bitmap, 0);
    }

    /**
     * Sets a dot only where the red channel is exactly 0, so input should already be pure black
     * and white. A printLineHeight from 1 up to one less than the image height packs only that
     * many top rows; any other value packs them all. For example, 24 rows at width 384 give 1152
     * bytes.
     */
    protected static byte[] bitmapRowsToBytes(Bitmap orgBit, int printLineHeight) {
        DebugLog.logTrace();

        Bitmap newBit = fitToPrintWidth(orgBit);
        int imgWidth = newBit.getWidth();
        int imgHeight;

        if ((printLineHeight > 0) && (printLineHeight < newBit.getHeight())) {
            imgHeight = printLineHeight;
        } else {
            imgHeight = newBit.getHeight();
        }

        // Rounds down, like the loop, which stores a byte only after its eighth dot.
        int bytesLength = (imgWidth * imgHeight) / 8;

        DebugLog.logTrace("img w : " + imgWidth);
        DebugLog.logTrace("img h : " + imgHeight);
        DebugLog.logTrace("img size : " + bytesLength);

        byte[] binaryBitmap = new byte[bytesLength];
        int byteData = 0;
        int pixelPos = 0;
        int binaryBmpPos = 0;

        for (int y = 0; y < imgHeight; y++) {
            for (int x = 0; x < imgWidth; x++) {

                int pixel = newBit.getPixel(x, y);
                int R = Color.red(pixel);
                if (R == 0) { // black pixel
                    byteData = byteData | (1 << pixelPos); // set dot
                }

                if (pixelPos == 7) {
                    pixelPos = 0;
                    binaryBitmap[binaryBmpPos] = (byte) byteData;
                    binaryBmpPos = binaryBmpPos + 1;
                    byteData = 0;
                } else
                    pixelPos = pixelPos + 1;
            }
        }
        return binaryBitmap;
    }

    /**
     * Turns the pixels darker than the threshold black and the others white, then packs the image
     * as bitmapToBytes does.
     */
    static byte[] thresholdBitmapToBytes(Bitmap bitmap, int threshold) {
        // A mutable copy is made because setPixel below writes into the bitmap.
        Bitmap mono = fitToPrintWidth(bitmap).copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < mono.getHeight(); y++) {
            for (int x = 0; x < mono.getWidth(); x++) {
                int pixel = mono.getPixel(x, y);
                int grey = (int) (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));
                // Alpha is ignored here. With threshold 128, the pixel (200, 100, 50) has luma 124
                // and turns black; threshold 0 makes everything white and 256 everything black.
                mono.setPixel(x, y, grey < threshold ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmapToBytes(mono);
    }

    /**
     * The returned width is always the print width, and the height is rescaled by the aspect ratio
     * only when x exceeds it. For example, 768 x 400 gives a ratio of 1.92 and a height of 200.
     * Both callers use this only for images wider than the print width.
     */
    protected static Point scaledSize(int x, int y) {
        Point pt = new Point();
        float Y = (float) x / y;

        DebugLog.logTrace(" x : " + x + " y : " + y);

        if (x > maxImgPrintWidth) {
            DebugLog.logTrace("into fix  width");
            x = maxImgPrintWidth;
            y = (int) (x / Y);
        }

        pt.x = maxImgPrintWidth;
        pt.y = y;

        DebugLog.logTrace(" af f  x : " + pt.x + " y : " + pt.y);
        return pt;

    }

    /**
     * The first pass, with inJustDecodeBounds set, only reads the size; the second decodes the
     * pixels. Only landscape images wider than the print width are subsampled, by the rounded
     * width ratio. For example, 1600 x 800 gives round(4.17) = 4, which decodes at 400 x 200 and
     * is then scaled to 384 x 192.
     */
    static Bitmap decodeScaledFile(String fileName) {
        int reqWidth = maxImgPrintWidth;
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Returns null, sizes are in the options variable
        BitmapFactory.decodeFile(fileName, options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;

        boolean valid = true;
        // BitmapFactory reports -1 for both sizes when it cannot decode the file, so this check
        // also rejects unreadable files.
        if ((imageHeight < 8) || (imageWidth < 8)) {
            valid = false;
        }

        if (!valid)
            return null;

        // Calculate inSampleSize
        options = new BitmapFactory.Options();

        int inSampleSize = 1;

        if (imageWidth > reqWidth) {
            if (imageWidth > imageHeight) {
                inSampleSize = Math.round((float) imageWidth / (float) reqWidth);
            }
        }

        options.inSampleSize = inSampleSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }

        // Decode bitmap with inSampleSize set
        Bitmap bmByFile = BitmapFactory.decodeFile(fileName, options);
        Bitmap resizedbitmap;

        if (bmByFile.getWidth() > maxImgPrintWidth) {
            Point printableSize = scaledSize(bmByFile.getWidth(), bmByFile.getHeight());
            return Bitmap
                    .createScaledBitmap(bmByFile, printableSize.x, printableSize.y, false);
        } else {
            resizedbitmap = Bitmap.createBitmap(maxImgPrintWidth, bmByFile.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resizedbitmap);
            canvas.drawColor(Color.WHITE);
            // A narrower image is centred; for example, a width of 200 is drawn at x = (384 - 200)
            // / 2 = 92.
            canvas.drawBitmap(bmByFile, (maxImgPrintWidth - bmByFile.getWidth()) / 2.0f, 0, null);
            return resizedbitmap;
        }
    }

    /**
     * Applies the same sizing as the end of decodeScaledFile to a bitmap already in memory. The
     * result is always exactly the print width. The canvas branch composites onto white, so
     * transparent areas turn white there, while the scaled branch keeps the original alpha.
     */
    private static Bitmap fitToPrintWidth(Bitmap bitmap) {
        Bitmap resizedbitmap;
        if (bitmap.getWidth() > maxImgPrintWidth) {
            Point printableSize = scaledSize(bitmap.getWidth(), bitmap.getHeight());
            return Bitmap
                    .createScaledBitmap(bitmap, printableSize.x, printableSize.y, false);
        } else {
            resizedbitmap = Bitmap.createBitmap(maxImgPrintWidth, bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resizedbitmap);
            canvas.drawColor(Color.WHITE);
            Log.i("NGX", "BitmapWidht: " + String.valueOf(bitmap.getWidth()));
            canvas.drawBitmap(bitmap, (maxImgPrintWidth - bitmap.getWidth()) / 2.0f, 0, null);
            return resizedbitmap;
        }
    }

    /**
     * Convert the Text to BitMap
     *
     * @param gravity    LEFT; CENTER; RIGHT;
     * @param textPaints - this is an  instance of TextPaint class.
     *                   This will the have the printing perfrences ...
     */
    protected static Bitmap textToBitmap(String text, Layout.Alignment gravity, TextPaint textPaints) {
        // Copying into a fresh TextPaint leaves the caller's paint unchanged; when none is given,
        // the text is black at size 16.
        Bitmap bitmap = null;
        TextPaint textPaint = new TextPaint();

        if (textPaints != null)
            textPaint.set(textPaints);
        else {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(16);
        }

        textPaint.getStyle();

        // Uses a line spacing multiplier of 1, no extra spacing and no font padding; the bitmap is
        // made exactly as tall as the wrapped text.
        StaticLayout myStaticLayout = new StaticLayout(text, textPaint, layoutWidth, gravity,
                1, 0, false);
        int layoutheight = myStaticLayout.getHeight();

        bitmap = Bitmap.createBitmap(layoutWidth, layoutheight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawColor(Color.WHITE);
        myStaticLayout.draw(bitmapCanvas);

        return bitmap;
    }

    /**
     * Grayscale will be an expensive operation, it converts the Bitmap pixels
     * to Grayscale and return or send it to in bytes.
     *
     * @param bitmap - the bitmap image to be converted
     * @return bitmap will be returned in BYTE array.
     */
    public static byte[] grayscaleToBytes(Bitmap bitmap) {
        try {
            Bitmap grayscaleBitmap = fitToPrintWidth(bitmap);
            Bitmap alteredBitmap = grayscaleBitmap;
            Bitmap heightCorrection = alteredBitmap;
            Bitmap bmpMonochrome = Bitmap.createBitmap(heightCorrection.getWidth(), heightCorrection.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpMonochrome);
            ColorMatrix ma = new ColorMatrix();
            // Saturation 0 draws equal red, green and blue, so ditherFloydSteinberg can read the
            // red channel alone as grey.
            ma.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(ma));
            canvas.drawBitmap(heightCorrection, 0, 0, paint);

            //apply to already grayscalled bitmap
            bmpMonochrome = ditherFloydSteinberg(bmpMonochrome);

            return bitmapToBytes(bmpMonochrome);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Each grey value becomes pure white at 128 or above and pure black below that, and the
     * difference is spread 3/8 to the right, 3/8 below and 1/4 below-right, truncating toward
     * zero. For example, 100 turns black and adds 37, 37 and 25; 200 turns white and adds -20, -20
     * and -13.
     */
    private static Bitmap ditherFloydSteinberg(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];

        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] gray = new int[height * width];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                gray[width * y + x] = (pixels[width * y + x] >> 16) & 0xFF;
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int newPixel, err;
                int oldPixel = gray[width * y + x];
                if (oldPixel >= 128) {
                    newPixel = 255;
                    pixels[width * y + x] = 0xFFFFFFFF;
                    err = oldPixel - newPixel;
                } else {
                    pixels[width * y + x] = 0xFF000000;
                    err = oldPixel;
                }

                // Only neighbours that exist receive error: the right column passes it only
                // downward, the bottom row only rightward, and the last pixel passes none.
                if (x < width - 1 && y < height - 1) {
                    gray[width * y + x + 1] += 3 * err / 8;
                    gray[width * (y + 1) + x] += 3 * err / 8;
                    gray[width * (y + 1) + x + 1] += err / 4;
                } else if (x == width - 1 && y < height - 1) {
                    // Special case for the right edge.
                    gray[width * (y + 1) + x] += 3 * err / 8;
                } else if (x < width - 1 && y == height - 1) {
                    // Special case for the bottom edge.
                    gray[width * y + x + 1] += err / 4;
                }
            }
        }

        // RGB_565 keeps black at red 0, which is the test bitmapRowsToBytes uses.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        result.setPixels(pixels, 0, width, 0, 0, width, height);

        return result;
    }
}
