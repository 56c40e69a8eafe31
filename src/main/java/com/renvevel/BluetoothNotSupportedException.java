/*
 * Checked exception whose toString returns a fixed "Bluetooth not supported" text instead of a
 * message.
 */
package com.renvevel;

public class BluetoothNotSupportedException extends Exception {

	private static final long serialVersionUID = 971941465975338344L;

	private static final String sErrorMessage = "Bluetooth Not Supported on this device"; 
	 /**
	  * getMessage stays null because the constructor passes no message, so only toString gives the
	  * text.
	  */
	 public String toString(){
	        return sErrorMessage;
	    }
}
