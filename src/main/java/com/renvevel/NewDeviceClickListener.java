/*
 * Handles a tap on a discovered printer that is not yet bonded: it stops discovery, takes the
 * address at the tapped row, sets the new-device flag, saves the address as preferred, and then
 * closes the list.
 */
package com.renvevel;

import android.view.View;
import android.widget.AdapterView;

final class NewDeviceClickListener implements AdapterView.OnItemClickListener {

    private DeviceScanDialog scanner;

    NewDeviceClickListener(DeviceScanDialog _scanner) {
        scanner = _scanner;
    }

    @Override
    public final void onItemClick(AdapterView<?> av, View v, int position, long id) {
        DebugLog.logTrace("New Device OnItemClick");

        // Cancel discovery before connecting
        scanner.bluetoothAdapter.cancelDiscovery();

        try {
            // The "No devices found" row has no address at its position, so tapping it lands in
            // the IndexOutOfBoundsException handler.
            String newSelectedAddress = scanner.deviceAddresses.get(position);
            DebugLog.logTrace("New Device Address : " + newSelectedAddress);
            // The bond-state receiver connects only while this flag is set, and clears it once the
            // device is bonded.
            BluetoothPrinter.INSTANCE.bConnectingToNewDevice = true;
            BluetoothPrinter.INSTANCE.savePreferredPrinter(newSelectedAddress);
        } catch (IndexOutOfBoundsException e) {
            DebugLog.logException("ERROR in New Device", e);
            DebugLog.logException(e);
        } catch (Exception e) {
            DebugLog.logException("ERROR in New Device", e);
            DebugLog.logException(e);
        }
        BluetoothPrinter.deviceListShowing = false;
        scanner.dialog.cancel();
    }
}
