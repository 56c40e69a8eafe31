/*
 * Static logging helpers under one tag, with a process-wide debug switch that is off until
 * setDebugMode(true).
 */
package com.renvevel;

import android.util.Log;

/**
 * Debug logging shared by the drivers. Traces are written only in debug mode; exceptions are
 * always logged.
 */
public final class DebugLog {

	private static final String TAG = "BTP";
	private static boolean debugMode = false;

	private DebugLog() {
	}

	public static void setDebugMode(boolean mode) {
		debugMode = mode;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Logs the name of the calling method.
	 */
	public static void logTrace() {
		if (debugMode) {
			// Element 0 is logTrace itself, so element 1 is the method that called it.
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
		}
	}

	public static void logTrace(String message) {
		if (debugMode)
			Log.d(TAG, message);
	}

	public static void logException(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	public static void logException(String message, Exception e) {
		Log.e(TAG, message, e);
	}

	/**
	 * Upper-case hex pairs, each followed by one space: {0x1B, 0x00} gives "1B 00 ".
	 */
	public static String bytesToHex(byte[] bytes) {
		// Three characters per byte, so the builder never grows.
		StringBuilder hex = new StringBuilder(bytes.length * 3);
		for (byte b : bytes)
			hex.append(String.format("%02X ", b & 0xFF));
		return hex.toString();
	}
}
