package com.bluetooth.printer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.renvevel.DebugLog;

/**
 * Clicking a row connects to the matching address, then closes the list.
 */
final class DeviceItemClickListener
	implements OnItemClickListener {
	final DeviceListDialog dialog;

	DeviceItemClickListener(DeviceListDialog devicelistdialog){
		dialog = devicelistdialog;
	}

	public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l){
		DebugLog.logTrace();
		// Discovery is stopped first because an active scan slows connecting.
		dialog.adapter.cancelDiscovery();
		try{
			String s = (String)dialog.discoveredAddresses.get(i);
			BluetoothPrinter.INSTANCE.pairingInProgress = true;
			BluetoothPrinter.INSTANCE.connectToPrinterUsingMacAddress(s);
		}
		catch(IndexOutOfBoundsException indexoutofboundsexception) {
			DebugLog.logException(indexoutofboundsexception);
		}
		BluetoothPrinter.clearDialogShown();
		dialog.dialog.cancel();
	}
}
