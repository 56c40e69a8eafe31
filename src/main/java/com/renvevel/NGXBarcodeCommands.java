package com.renvevel;

/**
 * Supported barcode symbologies
 */
public enum NGXBarcodeCommands {
	/**
	 * Each constant maps to one ZXing BarcodeFormat in BarcodeBitmapGenerator.encode.
	 */
	JAN13_EAN13,
	JAN8_EAN8,
	CODE39,
	ITF,
	CODABAR,
	CODE128,
	QRCode,
	PDF417
}
