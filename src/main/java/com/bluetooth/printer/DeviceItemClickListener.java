/*
 * Handles a tap on a found device. It stops discovery, looks up the address at the tapped row, and
 * connects with pairingInProgress set. It then marks the dialog no longer shown and cancels it.
 */
package com.bluetooth.printer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.renvevel.DebugLog;

final class DeviceItemClickListener
	implements OnItemClickListener {
	final DeviceListDialog dialog;

	DeviceItemClickListener(DeviceListDialog dialog){
		this.dialog = dialog;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id){
		DebugLog.logTrace();
		dialog.adapter.cancelDiscovery();
		try{
			String address = dialog.discoveredAddresses.get(position);
			BluetoothPrinter.INSTANCE.pairingInProgress = true;
			BluetoothPrinter.INSTANCE.connectToPrinterUsingMacAddress(address);
		}
		catch(IndexOutOfBoundsException e) {
			DebugLog.logException(e);
		}
		BluetoothPrinter.clearDialogShown();
		dialog.dialog.cancel();
	}
}
