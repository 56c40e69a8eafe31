/*
 * Handles a tap on an already paired printer: it stops discovery, takes the address at the tapped
 * position from the paired-address list, and saves it as the preferred printer. Unlike the
 * new-device path, it leaves the new-device flag unset.
 */
package com.renvevel;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class PairedDeviceClickListener implements AdapterView.OnItemClickListener {

    private DeviceScanDialog scanner;

    PairedDeviceClickListener(DeviceScanDialog _scanner) {
        scanner = _scanner;
    }

    @Override
    public final void onItemClick(AdapterView<?> av, View v, int position, long id) {
        DebugLog.logTrace("Paired Device OnItemClick");

        // Cancel discovery before connecting
        scanner.bluetoothAdapter.cancelDiscovery();

        try {
            String pairedAddress = scanner.pairedAddresses.get(position);
            Log.i("NGX", "Paired Device Address : " + pairedAddress);
            DebugLog.logTrace("Paired Device Address : " + pairedAddress);
            // Any failure here is logged; the dialog still closes below.
            BluetoothPrinter.INSTANCE.savePreferredPrinter(pairedAddress);

        } catch (IndexOutOfBoundsException e) {
            DebugLog.logException(e);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // The reset and the cancel run whether or not the lookup succeeded.
        BluetoothPrinter.deviceListShowing = false;
        scanner.dialog.cancel();
    }
}
