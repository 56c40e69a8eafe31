package com.printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renvevel.DebugLog;

/**
 * This receiver listens to Bluetooth device discovery events, and updates the
 * device list when new devices are discovered.
 */
final class BluetoothDiscoveryReceiver extends BroadcastReceiver {

	/**
	 * The discovery dialog that this receiver is used with.
	 */
	private DiscoveryDialog discoveryDialog;

	/**
	 * Constructs a new receiver for the discovery dialog given as argument.
	 * 
	 * @param myDiscoveryDialog
	 *            the discovery dialog that this receiver is used with
	 */
	BluetoothDiscoveryReceiver(final DiscoveryDialog myDiscoveryDialog) {
		super();
		this.discoveryDialog = myDiscoveryDialog;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param context
	 *            the context in which this receiver is used
	 * @param intent
	 *            information about the event that occurred
	 */
	public final void onReceive(final Context context, final Intent intent) {
		// One receiver serves four actions; any other action falls through and is ignored.
		String action = intent.getAction();

		/* When discovery finds a device */
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Skip devices that are already paired
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				// Only devices that isSupportedPrinterName accepts are listed. Name and address are added
				// together, so a position in deviceNames is also the position in deviceAddresses,
				// which the click listener relies on.
				if (BluetoothPrinter.isSupportedPrinterName(device.getName())) {
					if (DebugLog.isDebugMode()) {
						// In debug mode the row shows the address on a second line.
						discoveryDialog.deviceNames.add(device.getName()
								+ "\n" + device.getAddress());
					} else {
						discoveryDialog.deviceNames.add(device.getName());
					}
					discoveryDialog.deviceAddresses.add(device.getAddress());
				}
			}
			// When discovery finished without results, show a placeholder
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// The placeholder goes into deviceNames only, never deviceAddresses, so clicking it
			// finds no address.
			if (discoveryDialog.deviceNames.getCount() == 0) {
				discoveryDialog.deviceNames.add("No devices found");
			}
			discoveryDialog.progressIndicator.setVisibility(View.GONE);
		} else if (BluetoothDevice.ACTION_UUID.equals(action)) {
			DebugLog.logTrace("ACTION_UUID");
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonding has finished, so the flag set when the user chose a device is cleared.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				BluetoothPrinter.INSTANCE.connectingToNewDevice = false;
			}
		}
	}
}
