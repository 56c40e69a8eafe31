/*
 * The two print head widths, as constants.
 */
package com.renvevel;

/**
 * Print head widths: 48 mm heads print 384 dots (48 bytes) a row, 72 mm heads 576 dots (72 bytes).
 */
public enum PrinterWidth {
	PRINT_WIDTH_48MM,
	PRINT_WIDTH_72MM
}
