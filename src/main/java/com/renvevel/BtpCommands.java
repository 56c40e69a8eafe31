/*
 * Named formatting choices, as plain constants that carry no command bytes of their own.
 */
package com.renvevel;

/**
 * Font size, font style and alignment commands of the BTP printers.
 */
public enum BtpCommands {
	FONT_SIZE_NORMAL,
	FONT_SIZE_DOUBLE_HEIGHT,
	FONT_SIZE_DOUBLE_WIDTH,
	FONT_SIZE_DOUBLE_W_H,
	FONT_STYLE_REGULAR,
	FONT_STYLE_BOLD,
	FONT_KANNADA,
	LEFT_ALIGN,
	CENTER_ALIGN
}
