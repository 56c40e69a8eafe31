package com.renvevel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** This class is used to convert images into byte arrays supported by BTP.
 */

public class NgxImageFactory {

	/**
	 * Static-only utility; no instances.
	 */
	private NgxImageFactory(){};
	
	private static int threshold = 127; // set a default threshold of 127 (mid-point of 0 - 255 range)
	
	// State variable
	private static boolean IGNORE_ALPHA = true;
	private static boolean INVERT_BITMAP = false; // set to true if you want to make black background/white foreground into white background/black foreground
	
	private static final String IMG_WIDTH_NOT_VALID = "Image Width out of bounds, should be within 8 and 240 pixels";
	private static final String IMG_HEIGHT_NOT_VALID = "Image Height out of bounds, should be within 8 and 255 pixels";
	private static final String IMG_SIZE_NOT_MUL_8 = "Image size should be a multiple of 8";
	
	/**
	 *  method finds optimal threshold value in each Grayscale image
	 * 
	 *  @param	original	A bitmap image available in running buffer
	 *  @return	int	 threshold value for the image received as input parameter
	 */
	private static int otsuTreshold(Bitmap original)
	{
		DebugLog.logTrace();
		int[] histogram = imageHistogram(original);
		int total = original.getHeight() * original.getWidth();

		float sum = 0;
		for (int t = 0 ; t < 256 ; t++) sum += t * histogram[t];

		float sumB = 0;
		int wB = 0;
		int wF = 0;

		float varMax = 0;
		// This writes the static field, so getThreshold() returns the last Otsu result. If every
		// pixel has the same gray value, the loop breaks at that bin and the threshold stays 0.
		threshold = 0;
		for (int t = 0 ; t < 256 ; t++) {
			wB += histogram[t];               // Weight Background
			if (wB != 0) {
				wF = total - wB;                 // Weight Foreground
				// Once the foreground weight hits zero, every pixel is in the background and no
				// higher t can split the classes.
				if (wF == 0) {
					break;
				}

				sumB += (float) (t * histogram[t]);

				float mB = sumB / wB;            // Mean Background
				float mF = (sum - sumB) / wF;    // Mean Foreground

				// Calculate Between Class Variance
				float varBetween = (float) wB * (float) wF * (mB - mF) * (mB - mF);

				// Check if new maximum found
				if (varBetween > varMax) {
					varMax = varBetween;
					threshold = t;
				}
			}
		}
		return threshold;
	}

	/**
	 *  method finds histogram of the image in the image parameter
	 * 
	 *  @param	img	A bitmap image available in running buffer
	 *  @return	int[]	histogram(array of integers)
	 */
	private static int[] imageHistogram(Bitmap img)
	{
		DebugLog.logTrace();
		int[] histogram = new int[256];
		int w = img.getWidth();
		int h = img.getHeight();

		for (int i = 0 ; i < histogram.length ; i++) histogram[i] = 0;

		int red;
		for(int i =0 ; i<w; i++){
			for(int j =0 ; j<h; j++){
				// Reads only red, which assumes R=G=B after the grayscale pass.
				red = Color.red(img.getPixel(i, j));
				histogram[red]++;
			}
		}
		return histogram;
	}

	/**
	 *   method returns the stored threshold value of the Grayscale image
	 * 	 @param	 zero parameter
	 *   @return	int	 (threshold value last computed for an image, or the default of 127 if none was computed)
	 */
	public static int getThreshold() {
		return threshold;
	}

	/**
	 * method is used to load an image as gray scale
	 * 
	 * @param img
	 * @return Bitmap
	 */
	private static Bitmap convertToGrayScale(Bitmap img){
		DebugLog.logTrace();
		int B = 0, G = 0, R = 0, A = 0;
		int w = img.getWidth();
		int h = img.getHeight();
		for(int i =0 ; i<w; i++){
			for(int j =0 ; j<h; j++){
				int pixel = img.getPixel(i, j);
				R = Color.red(pixel);
				G = Color.green(pixel);
				B = Color.blue(pixel);
				A = Color.alpha(pixel);
				// The weights sum to 0.99, so pure white 255 becomes 252 and gray never exceeds
				// 255. R, G and B are then set equal, so later code reads only red.
				R = (int)(0.21 * R + .71 * G + .07 * B);
				img.setPixel(i, j, Color.argb(A, R, R, R));
			}
		}
		return img;
	}

	/**
	 * Bit k counts from the least significant bit, 0 to 7.
	 */
	private static  boolean isSetBit(byte A, int k) {
		return ( (A & (1 << k)) != 0);
	}
	  
	private static byte setByteBit(byte b, int pos) {
		return (byte)(b |  1<<pos);
	}
	
	/**
	 *  For image processing, convert Bitmap to Grayscale values and find out threshold value
	 *  image processing parameters can be set 
	 * 
	 *  @param	bmp	  - Input color Bitmap image
	 *  @param	bIgnoreAlpha  - Optional to ignore bitmap alpha values
	 *  @param	bInvertBitmap - Invert black background/white foreground to white background/black foreground
	 *  @param	threshold - threshold to use; if not positive, the Otsu threshold is computed
	 *  @return	Bitmap - Pixel converted to pure balck and white image
	 */
	
    // convert a color bitmap to monochrome bitmap
	public static Bitmap BinarizeImage(Bitmap bmp, boolean bIgnoreAlpha, boolean bInvertBitmap, int threshold) {
		DebugLog.logTrace();
    	int B = 0, G = 0, R = 0, A = 0;
    	// Converts to gray and then to black and white on the same bitmap, which is modified and
    	// returned.
    	int w = bmp.getWidth();
    	int h = bmp.getHeight();
    	
    	// Convert to grayscale
		for(int i =0 ; i<w; i++){
			for(int j =0 ; j<h; j++){
				int pixel = bmp.getPixel(i, j);
				R = Color.red(pixel);
				G = Color.green(pixel);
				B = Color.blue(pixel);
				A = Color.alpha(pixel);
				R = (int)(0.21 * R + .71 * G + .07 * B);
				bmp.setPixel(i, j, Color.argb(A, R, R, R));
			}
		}
		
    	int othreshold = 0;
    	// A threshold of 0 or below selects Otsu, so 0 itself cannot be requested.
    	if (threshold > 0) {
    		othreshold = threshold;
    	}
    	else {
    		othreshold = otsuTreshold(bmp);
    	}
    	
		// Conver to B&W image
	    for (int y = 0; y < h; ++y) {
		    	  for (int x = 0; x < w; ++x) {
		    		  int pixel = bmp.getPixel(x, y);
			        	R = Color.red(pixel);
			        	A = Color.alpha(pixel);
			        	// Alpha is compared against the gray threshold, not a fixed alpha cutoff.
			        	// Any pixel with alpha below it turns white, whatever its color.
			        	if (bIgnoreAlpha && A < othreshold) {
			        		bmp.setPixel(x,y, Color.WHITE); // make transparent transparents to white background
			        	}
			        	else {
			        		if (R > othreshold) {
			        			if (bInvertBitmap) {
			        				bmp.setPixel(x,y, Color.BLACK);
			        			}
			        			else {
			        				bmp.setPixel(x,y, Color.WHITE);	
			        			}
							} else {
			        			if (bInvertBitmap) {
			        				bmp.setPixel(x,y, Color.WHITE);	
			        			}
			        			else {
									bmp.setPixel(x,y, Color.BLACK);
			        			}
							}
			        	}
		    	  }
	    		}	
		    
	    return bmp;
	 }
	
    /**
     * method is used to extract byte array using image file in Bitmap format
     * 
     * @param bmp = Bitmap formatted Image 
     * 
     * @return byte array of logo 
     */
    public static byte[] getNgxImageByteArray(Bitmap bmp) {
    	DebugLog.logTrace();
    	int R = 0;
   	
		int w = bmp.getWidth();
		int h = bmp.getHeight();
			
		// Only half the rows are packed, at one bit per pixel, MSB first. For example, w=240 and
		// h=64 give 240*32/8 = 960 bytes, which is a multiple of 8.
		int logoSize = (w * (h/2)) / 8;
		DebugLog.logTrace("Logo w : " + w);
		DebugLog.logTrace("Logo h : " + h + " h/2 : " + (h/2));	
		DebugLog.logTrace("Logo size : " + logoSize);
    	    	     
		// Width must be 8 to 240, height 8 to 500, and the packed size a multiple of 8, otherwise
		// this throws IllegalArgumentException.
		if (w > 240 || w < 8) {
			throw new IllegalArgumentException(IMG_WIDTH_NOT_VALID);
		}
		else if (h > 500 || h < 8) {
			throw new IllegalArgumentException(IMG_HEIGHT_NOT_VALID);			
		}
		else if (logoSize % 8 != 0) {
			throw new IllegalArgumentException(IMG_SIZE_NOT_MUL_8);
		}
  	     
    	byte[] logo = new byte[logoSize];
    	byte b = 0;
    	int bc = 7;
    	int lc = 0;
    	
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) { 
				int pixel = bmp.getPixel(x, y);
				R = Color.red(pixel);
				// Any nonzero red sets the bit, so this expects an already binarized bitmap in
				// which white maps to 1.
				if (R > 0) {
					b = setByteBit(b, bc);
				}
				if (bc == 0) {
					bc = 7;
					// Only bytes whose eighth bit falls on an even row are stored. Odd rows are
					// still read but their bytes are dropped, which halves the vertical
					// resolution. When w is not a multiple of 8, a byte can span two rows.
					if (y%2 == 0) {
						logo[lc] = b;
						++lc;
					}
					b = 0;
				}
				else {
					--bc;
				}
            }
        }
		return logo;
    }    

	/**
     * method is used to extract byte array using image file in Bitmap format
     * 
     * @param bmp = Bitmap formatted Image 
     * 
     * @return byte array of logo 
     */
    public static byte[] getUnicodeNgxImageByteArray(Bitmap bmp) {
    	DebugLog.logTrace();

    	int R = 0;
   	
		int w = bmp.getWidth();
		int h = bmp.getHeight();
			
		// Keeps every row, packed MSB first. A byte may span two rows when w is not a multiple of
		// 8.
		int logoSize = (w * h) / 8;
		DebugLog.logTrace("Logo w : " + w);
		DebugLog.logTrace("Logo h : " + h + " h/2 : " + (h/2));	
		DebugLog.logTrace("Logo size : " + logoSize);
    	    	     
		if (w > 240 || w < 8) {
			throw new IllegalArgumentException(IMG_WIDTH_NOT_VALID);
		}
		else if (h > 500 || h < 8) {
			throw new IllegalArgumentException(IMG_HEIGHT_NOT_VALID);			
		}
		else if (logoSize % 8 != 0) {
			throw new IllegalArgumentException(IMG_SIZE_NOT_MUL_8);
		}
  	     
    	byte[] logo = new byte[logoSize];
    	byte b = 0;
    	int bc = 7;
    	int lc = 0;
    	
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) { 
				int pixel = bmp.getPixel(x, y);
				R = Color.red(pixel);
				if (R > 0) {
					b = setByteBit(b, bc);
				}
				if (bc == 0) {
					bc = 7;
					logo[lc] = b;
					++lc;
					b = 0;
				}
				else {
					--bc;
				}
            }
        }
		return logo;
    }    

    
    
    /**
     * method is used to extract byte array from an image file
     * 
     * @param fname = path of the image file 
     * 
     * @return byte array of logo 
     */
    protected static byte[] getNgxImageByteArray(String fname) {
    	Bitmap bmp = LoadLogo(fname);
    	// Uses the static defaults: alpha ignored, no inversion. A file that gives no image gives null.
    	return bmp == null ? null : getNgxImageByteArray(bmp,IGNORE_ALPHA,INVERT_BITMAP);
    }

	/**
     * method is used to extract byte array from an image file
     * 
     * @param fname = path of the image file 
     * 
     * @return byte array of logo 
     */
    protected static byte[] getNgxImageByteArray(String fname, boolean bIgnoreAlpha, boolean bInvertBitmap) {
    	Bitmap bmp = LoadLogo(fname);
    	return bmp == null ? null : getNgxImageByteArray(bmp,bIgnoreAlpha,bInvertBitmap);
    }
 
    /**
     * this method is used for binarization of image 
     * initialization is done for A.R.G.B values 
     * method finds gray scale and calculates threshold
     * then uses threshold to find BW image
     * 
     *  @param	bmp	 - Input Bitmap image
     *  @return	byte[] - byte array for ngx formatted image
     */
    protected static byte[] getNgxImageByteArray(Bitmap bmp, boolean bIgnoreAlpha, boolean bInvertBitmap) {
    	DebugLog.logTrace();
    	int B = 0, G = 0, R = 0, A = 0;
    	
		int w = bmp.getWidth();
		int h = bmp.getHeight();
			
		int logoSize = (w * (h/2)) / 8;
		DebugLog.logTrace("Logo w : " + w);
		DebugLog.logTrace("Logo h : " + h + " h/2 : " + (h/2));	
		DebugLog.logTrace("Logo size : " + logoSize);
    	    	     
		if (w > 240 || w < 8) {
			throw new IllegalArgumentException(IMG_WIDTH_NOT_VALID);
		}
		else if (h > 500 || h < 8) {
			throw new IllegalArgumentException(IMG_HEIGHT_NOT_VALID);			
		}
		else if (logoSize % 8 != 0) {
			throw new IllegalArgumentException(IMG_SIZE_NOT_MUL_8);
		}
         	
        // convert to grayscale
		for(int i =0 ; i<w; i++){
			for(int j =0 ; j<h; j++){
				int pixel = bmp.getPixel(i, j);
				R = Color.red(pixel);
				G = Color.green(pixel);
				B = Color.blue(pixel);
				A = Color.alpha(pixel);
				R = (int)(0.21 * R + .71 * G + .07 * B);
				bmp.setPixel(i, j, Color.argb(A, R, R, R));
			}
		}
		
		// Calculate the byte array after converting the logo
		// have to find the new Threshold for this modified Grayscale image
		int othreshold = otsuTreshold(bmp);
		
    	byte[] logo = new byte[logoSize];
    	byte b = 0;
    	int bc = 7;
    	int lc = 0;
    	
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) { 
				int pixel = bmp.getPixel(x, y);
				R = Color.red(pixel);
				A = Color.alpha(pixel);
	        	// Here a set bit means a white pixel, or a dark one when inverted. The bitmap is
	        	// rewritten in place, so it must be mutable, and the caller's copy ends up black
	        	// and white.
	        	if (bIgnoreAlpha && A < othreshold) { // row major order form
	        		bmp.setPixel(x,y, Color.WHITE);
	        		b = setByteBit(b, bc);
	        	}
	        	else {
	        		if (R > othreshold) {
	        			if (bInvertBitmap) {
	        				bmp.setPixel(x,y, Color.BLACK);
	        			}
	        			else {
	        				bmp.setPixel(x,y, Color.WHITE);
	        				b = setByteBit(b, bc);	        			
	        			}
					} else {
	        			if (bInvertBitmap) {
	        				bmp.setPixel(x,y, Color.WHITE);
	        				b = setByteBit(b, bc);	        			
	        			}
	        			else {
							bmp.setPixel(x,y, Color.BLACK);
	        			}
					}
	        	}
				if (bc == 0) {
					bc = 7;
					if (y%2 == 0) {
						logo[lc] = b;
						++lc;
					}
					b = 0;
				}
				else {
					--bc;
				}
            }
        }
		return logo;
    }    
    
    /**
     * method is used to convert a text image into a byte array,
     * setting a bit (least significant first) for each black pixel
     * 
     * @param bmp
     *            Bitmap of the rendered text
     * 
     * @return byte[] - array of image bytes
     */
    public static byte[] getNgxTextImageByteArray(Bitmap bmp) {
    	DebugLog.logTrace();

    	int w, h;
    	int imgSize = 0;
    	
		w = bmp.getWidth();
		h = bmp.getHeight();
		
		// Rounds down, so a trailing partial byte is dropped when w*h is not a multiple of 8. At
		// 384 pixels wide, each row is 48 bytes.
		imgSize = (w * h) / 8;
		DebugLog.logTrace("img w : " + w);
		DebugLog.logTrace("img h : " + h);	
		DebugLog.logTrace("img size : " + imgSize);
    	    	     
        	byte[] imgByteArray = new byte[imgSize];
        	byte b = 0;
        	int bc = 0;
        	int lc = 0;
        	
        	for(int y =0 ; y<h; y++){
        		for(int x =0 ; x<w; x++){ 
        			int pixel = bmp.getPixel(x, y);
        			// Only pure black (red == 0) sets a bit, so anti-aliased gray edges count as
        			// white. Bits run LSB first, the reverse of the logo packing.
        			if (Color.red(pixel) == 0) {
        				b = setByteBit(b, bc);
        			}
        			if (bc == 7) {
        				bc = 0;
        				imgByteArray[lc] = b;
        				++lc;
        				b = 0;
        			}
        			else {
        				++bc;
        			}
        		}
        	}
        	return imgByteArray;
    }  
  
    private static Point scaleImgSize(int imgX, int imgY){   	
    	Point p = new Point();
    	float ratio;
    	int imgSize = 0;

    	ratio = (imgX/(float)imgY);
    	
    	DebugLog.logTrace(" x : " + imgX + " y : " + imgY );

    	if(imgX > 240){
    		DebugLog.logTrace("into fix  width");
    		imgX = 240;
    		imgY = (int)(imgX/ratio);
    	}
    	// The height is capped after the width, and the width is rescaled from the original ratio,
    	// so the aspect ratio is kept.
    	if(imgY > 528){
    		DebugLog.logTrace("into fix height");
    		imgY =528;
    		imgX = (int)(imgY * ratio);
    	}
    	 
    	// Rounds each side down to a multiple of 8. For example, 250x100 is clamped to 240x96.
    	p.x = (imgX%8 > 0? (imgX/8 * 8) : imgX);
    	p.y = (imgY%8 > 0? (imgY/8 * 8) : imgY);
    	
    	DebugLog.logTrace(" af f  x : " + imgX + " y : " + imgY );

    	imgSize = p.x * p.y / (2*8);
    	DebugLog.logTrace("logo img size : " + imgSize + "  x : " +p.x +" y : " + p.y);

    	// Shrinks the height 8 pixels at a time, so it stays a multiple of 8, until the half-height
    	// packed size is at most 4032 bytes and a multiple of 8. For example, 240x528 gives 7920,
    	// and the loop stops at y=264 with a size of 3960; 56x56 gives 56x48.
    	while(imgSize > 4032 || imgSize % 8 != 0){
    		p.y -= 8;
    		imgSize = p.x * p.y / (2*8);
    	}
    	
      	DebugLog.logTrace("logo img size : " + imgSize + "  x : " +p.x +" y : " + p.y);

    	return p;
    }
    
    @SuppressLint("NewApi")
	public static Bitmap LoadLogo(String pathName){
    	
    	// Returns null for images under 8 pixels in either dimension, and for files whose bounds
    	// cannot be read, which report negative sizes.
    	if(!isImageSizeOK(pathName))
    		return null;
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
        
        int inSampleSize=1; //default
        
        // Reduce the size of the image by an integral factor in case the original is larger than the max
        if(orgImgHeight > 528 || orgImgWidth > 240)
        if(orgImgWidth > orgImgHeight)
        	inSampleSize =  (int) Math.round((float)orgImgHeight/528);
        else
        	inSampleSize = (int) Math.round((float) orgImgWidth/240);
        
        options.inSampleSize = inSampleSize;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setPixel throws on immutable bitmaps, and later binarization writes pixels in place.
            options.inMutable = true;
        }
        Bitmap bitmap=BitmapFactory.decodeFile(pathName,options);
        
        Point p = scaleImgSize(bitmap.getWidth(), bitmap.getHeight());
        
        return Bitmap.createScaledBitmap(bitmap, p.x, p.y, false);
    	}
    
    /**
     * Written by isImageSizeOK and read by LoadLogo right after it. Concurrent calls share these
     * values.
     */
    private static int orgImgHeight = 0, orgImgWidth = 0;
    
    //this is for validating the img size of the required logo
    // returns true if img can be used
	private static boolean isImageSizeOK(String pathName){
  
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// Reads only the header dimensions; no pixels are allocated.
    	options.inJustDecodeBounds = true;
    	@SuppressWarnings("unused")
		Bitmap bitmap = BitmapFactory.decodeFile(pathName,options);  

    	orgImgHeight = options.outHeight;
    	orgImgWidth = options.outWidth;
  	   
    	//Return false if the image is less than 8 pixels in either dimension
    	if(orgImgHeight < 8 || orgImgWidth < 8)
    		return false; 
    	else
    		return true;
    }

	//**** Logo/Bitmap Saving

	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_LOGO = 2;
	private static final int MEDIA_TYPE_LOGO_BIN = 3;

	private static final String IMAGE_DIRECTORY_NAME = "BTP";
	
	/**
	 * Returns null when the directory cannot be created or the type is unknown.
	 */
	private static File getOutputMediaFile(int fileType) {
		
	    // External sdcard location
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
	            IMAGE_DIRECTORY_NAME);
	
	    // Create the storage directory if it does not exist
	    if (!mediaStorageDir.exists()) {
	        if (!mediaStorageDir.mkdirs()) {
	            Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
	            return null;
	        }
	    }
	
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
	            Locale.getDefault()).format(new Date());
	    File mediaFile;
	    
	    switch (fileType) {
	    case MEDIA_TYPE_IMAGE:
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator
	                + "IMG_" + timeStamp + ".jpg");
	        break;
	    case MEDIA_TYPE_LOGO:
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator
	                + "LOGO_" + timeStamp + ".jpg");
	        break;
	    case MEDIA_TYPE_LOGO_BIN:
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator
	        		+ "LOGO_" + timeStamp + ".logo");
	        break;
	    default:
	        return null;
	    }
	    // Create the storage directory if it does not exist
	    if (!mediaStorageDir.exists()) {
	        if (!mediaStorageDir.mkdirs()) {
	            Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
	            return null;
	        }
	    }
	    return mediaFile;
	}
	
	private static int BtpLineWidth = 384;
	public static Bitmap createMultiLineTextImage(Context ctx, String txt, Layout.Alignment txtAlign, TextPaint txtPaint) {
	
		TextPaint	tp = new TextPaint();
		if (txtPaint != null) {
			tp.set(txtPaint);
		}
		else {
		 	tp.setColor(Color.BLACK);
		 	tp.setTextSize(16);
		}
		
		// Text wraps at BtpLineWidth pixels, and the bitmap height follows the laid-out lines.
		// Without a paint, black 16 px text is used.
		StaticLayout layout = new StaticLayout(txt,	tp,BtpLineWidth, txtAlign,1.0F,1.0F,true);

		// Create bitmap
		int tlHeight = layout.getHeight();
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		Bitmap bmp = Bitmap.createBitmap(BtpLineWidth, tlHeight, conf);

		// Create canvas
		Canvas canvas = new Canvas(bmp);
		// The white fill makes untouched pixels read red 255, so only glyph pixels become set
		// bits.
		canvas.drawColor(Color.WHITE);
		layout.draw(canvas);
		
		return bmp;
	}

	// image
	// EXTERNAL_STORAGE_DIRECTORY
	protected static void saveBmpAsImage(Context ctx, Bitmap bmp) {
	
		File file = getOutputMediaFile(MEDIA_TYPE_IMAGE);
		
		FileOutputStream out = null;
       try
       {    
           // A null file makes this throw NullPointerException. That is caught below, and nothing
           // is written.
           out = new FileOutputStream(file);
            // bmp is your Bitmap instance
           bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
       } catch (Exception e)
       {
           e.printStackTrace();
       }finally
       {
          try
          {
             if (out != null)
             {
                out.close();            
                   
                 // Broadcasts only with a context, after the stream is closed, so the scanner sees
                 // the complete file.
                 if (ctx != null) { // Only scan context broadcast if the broadcast receiver is registered to receive
                	 ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))); // this will initiate a  new thread for scan.
                 }	 
             }
          }catch (IOException e)
          {
             e.printStackTrace();
          }
       }	
	}
	
	protected static void saveLogoAsBinary(Context ctx, byte[] logo, int w, int h) {

		File file = getOutputMediaFile(MEDIA_TYPE_LOGO_BIN);

       // A null file makes this throw NullPointerException. That is caught below, and nothing
       // is written.
       try (FileOutputStream out = new FileOutputStream(file))
       {    
           	out.write(logo);
            out.close();  

            if (ctx != null) {
            	 ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))); // this will initiate a  new thread for scan.
            }	           
       } 
      catch (Exception e){
            e.printStackTrace();
        }
	}
	
	protected static void saveLogoAsImage(Context ctx, byte[] logo, int w, int h) {

		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		// Height is h/2 because the logo holds only even rows. Bits are read MSB first, with 1
		// meaning white, to match getNgxImageByteArray. For example, 960 bytes at w=240 give 32
		// rows.
		Bitmap bmp = Bitmap.createBitmap(w, h/2, conf);

		int i = 0;
		int j = 0;
		for (int x = 0; x < logo.length; x++) {
			Byte b = Byte.valueOf(logo[x]);
			for(int z = 7; z >= 0; --z) {
				boolean isSet = isSetBit(b, z);
				if(isSet) {
					bmp.setPixel(i, j, Color.WHITE);  
				}
				else {
					bmp.setPixel(i, j, Color.BLACK);  
				}
				++i;
				if (i >= w) {
					i = 0;
					++j;
				}
			}
			
		}
		
		File file = getOutputMediaFile(MEDIA_TYPE_LOGO);
		FileOutputStream out = null;
	    try
	    {    
	           out = new FileOutputStream(file);
	            // bmp is your Bitmap instance
	           bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
	    } 
	    catch (Exception e) {
	           e.printStackTrace();
	    }
	    finally {
	    	try {
		          if (out != null) {
		                out.close(); 
		                if (ctx != null) {
		                	ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))); // this will initiate a  new thread for scan.
		                }	          
		          }
	    		}
	    		catch (IOException e) {
	            	e.printStackTrace();
	    		}
	    	}	
	}
}
