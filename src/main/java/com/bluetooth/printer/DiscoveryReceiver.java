package com.bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renvevel.DebugLog;

final class DiscoveryReceiver extends BroadcastReceiver {
	final DeviceListDialog dialog;

	DiscoveryReceiver(DeviceListDialog devicelistdialog) {
		super();
		dialog = devicelistdialog;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice bluetoothdevice = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int bondState = bluetoothdevice.getBondState();
			// Only unpaired devices with a supported printer name are listed.
			if (bondState != BluetoothDevice.BOND_BONDED
					&& BluetoothPrinter
							.isBtpDevice(bluetoothdevice.getName())) {
				// In debug mode the address is shown under the name.
				if (DebugLog.isDebugMode())
					dialog.foundAdapter.add((new StringBuilder(String
							.valueOf(bluetoothdevice.getName()))).append("\n")
							.append(bluetoothdevice.getAddress()).toString());
				else
					dialog.foundAdapter.add(bluetoothdevice.getName());
				// Rows and addresses are added together, so row i maps to deviceAddresses index i.
				dialog.discoveredAddresses.add(bluetoothdevice.getAddress());
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// This placeholder row gets no address entry.
			if (dialog.foundAdapter.getCount() == 0)
				dialog.foundAdapter.add("No devices found");
			dialog.progressBar.setVisibility(View.GONE);
			dialog.activity.setProgressBarIndeterminateVisibility(false);
		} else if (BluetoothDevice.ACTION_UUID.equals(action)) {
			DebugLog.logTrace("ACTION_UUID");
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice bluetoothdevice1 = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int state = bluetoothdevice1.getBondState();
			// Clears the flag set when a device was picked from the list.
			if (state == BluetoothDevice.BOND_BONDED)
				BluetoothPrinter.INSTANCE.pairingInProgress = false;
		}
	}
}
