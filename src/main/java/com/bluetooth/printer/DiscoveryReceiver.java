/*
 * Receives Bluetooth broadcasts for the device list dialog. Found devices that are not bonded and
 * pass isBtpDevice() are listed. A finished scan stops the progress indicators and adds a
 * placeholder row if the list is empty. A bond reaching BOND_BONDED clears pairingInProgress, and
 * ACTION_UUID is only traced.
 */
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

	DiscoveryReceiver(DeviceListDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int bondState = device.getBondState();
			// Already bonded devices are skipped, so the list shows only devices not yet paired.
			if (bondState != BluetoothDevice.BOND_BONDED
					&& BluetoothPrinter
							.isBtpDevice(device.getName())) {
				// Debug mode shows the address on a second line; otherwise only the name is shown.
				if (DebugLog.isDebugMode())
					dialog.foundAdapter.add(device.getName() + "\n" + device.getAddress());
				else
					dialog.foundAdapter.add(device.getName());
				// Rows and addresses are added together, so row i maps to discoveredAddresses index i.
				dialog.discoveredAddresses.add(device.getAddress());
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// The placeholder gets no address entry, so its row has no matching
			// discoveredAddresses index.
			if (dialog.foundAdapter.getCount() == 0)
				dialog.foundAdapter.add("No devices found");
			dialog.progressBar.setVisibility(View.GONE);
			dialog.activity.setProgressBarIndeterminateVisibility(false);
		} else if (BluetoothDevice.ACTION_UUID.equals(action)) {
			DebugLog.logTrace("ACTION_UUID");
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int state = device.getBondState();
			if (state == BluetoothDevice.BOND_BONDED)
				BluetoothPrinter.INSTANCE.pairingInProgress = false;
		}
	}
}
