package com.printer.bluetooth;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.renvevel.DebugLog;

/**
 * This listener receives the item click event that occurs when the user chooses
 * a device on the devices list.
 */
final class DeviceListItemClickListener implements OnItemClickListener {

	/**
	 * The discovery dialog that this listener is used with.
	 */
	private DiscoveryDialog discoveryDialog;

	/**
	 * Constructs a new listener for the discovery dialog given as argument.
	 * 
	 * @param discoveryDialog
	 *            the discovery dialog that this listener is used with
	 */
	DeviceListItemClickListener(final DiscoveryDialog discoveryDialog) {
		// Owned by the dialog; the listener reads its adapter, address list and dialog on
		// every click.
		this.discoveryDialog = discoveryDialog;
	}

	@Override
	public final void onItemClick(final AdapterView<?> av, final View v,
			final int index, final long id) {
		DebugLog.logTrace("New Device OnItemClick"); //$NON-NLS-1$
		// A running scan is stopped first because discovery slows the connection that follows.
		discoveryDialog.bluetoothAdapter.cancelDiscovery();
		String newDeviceAddress;

		try {
			// The placeholder row "No devices found" has no address, so this throws and is only
			// logged, and the preferred printer stays unchanged.
			newDeviceAddress = discoveryDialog.deviceAddresses.get(index);
			DebugLog.logTrace("New Device Address : " + newDeviceAddress); //$NON-NLS-1$
			// Cleared by the discovery receiver once the device reports BOND_BONDED.
			BluetoothPrinter.INSTANCE.connectingToNewDevice = true;
			BluetoothPrinter.INSTANCE.setPreferredPrinter(newDeviceAddress);
		} catch (IndexOutOfBoundsException e) {
			DebugLog.logException(e);
		}

		// Runs on both paths, so scanning ends even when no address was found.
		BluetoothPrinter.showingDeviceList = false;
		discoveryDialog.dialog.cancel();
	}

}
