package com.belrolia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * onReceive runs on the main thread, so it may update the dialog's adapters directly.
 */
final class DiscoveryReceiver extends BroadcastReceiver {
	final DeviceListDialog printer;

	DiscoveryReceiver(DeviceListDialog printer) {
		this.printer = printer;
	}

	/**
	 * Handler for bluetooth discovery actions
	 */
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// When discovery finds a device
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonded devices belong to the paired list, so they are skipped to avoid listing them
			// twice.
			if(device.getBondState() == BluetoothDevice.BOND_BONDED){
				return;
			}
			if(!BluetoothPrinter.isPrinterName(device.getName())){
				return;
			}
			printer.foundAdapter.add(device.getName() + "\n" + device.getAddress());
			printer.discoveredAddresses.add(device.getAddress());

		}else  if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// The placeholder is added, and the progress bar hidden, only when discovery found
			// nothing.
			if (printer.foundAdapter.getCount() == 0) {
				printer.foundAdapter.add("No devices found");
				printer.progressBar.setVisibility(View.GONE);
			}
		}else if(BluetoothDevice.ACTION_UUID.equals(action)){
			// Neither filter registered by DeviceListDialog includes ACTION_UUID, so this only
			// logs.
			DebugLog.logTrace("ACTION_UUID");
		}
		else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(device.getBondState() == BluetoothDevice.BOND_BONDED){
				// Bonding completed, so the pairing flag is cleared.
				BluetoothPrinter.INSTANCE.pairing = false;
			}
		}
	}
}
