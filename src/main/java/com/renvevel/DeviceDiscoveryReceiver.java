package com.renvevel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * BroadcastReceiver to handle Intents from various events during scanning, such as when new
 * devices are discovered.
 */
final class DeviceDiscoveryReceiver extends BroadcastReceiver {

    private DeviceScanDialog scanner;

    /**
     * Holds the dialog whose name and address lists this receiver fills in step with each other.
     */
    DeviceDiscoveryReceiver(DeviceScanDialog _scanner) {
        scanner = _scanner;
    }

    /**
     * Handles three broadcasts: a device found during discovery, discovery finished, and a change
     * in bond state.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // If a remote device was found, add its info to the list.
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Bonded devices are left out here; only unbonded devices whose names pass the
            // print-compatibility check are offered.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                if (BluetoothPrinter.isSupportedPrinterName(device.getName())) {
                    // In debug mode a row also holds the address, so the address list tells a repeat.
                    if (scanner.deviceNames.getPosition(device.getName()) < 0
                            && !scanner.deviceAddresses.contains(device.getAddress())) {

                        Log.i("NGX", "Position: " + String.valueOf(scanner.deviceNames.getPosition(device.getName())));

                        // In debug mode the list entry shows the address on a second line under
                        // the name.
                        if (DebugLog.isDebugMode()) {
                            scanner.deviceNames.add(device.getName() + "\n" + device.getAddress());
                        } else {
                            scanner.deviceNames.add(device.getName());
                        }
                        // Added right after the name so that a list position maps to the same
                        // index in deviceAddresses, which NewDeviceClickListener reads by
                        // position.
                        scanner.deviceAddresses.add(device.getAddress());
                    }
                }
            }

            // When discovery is finished and nothing was found, add text for no devices found.
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (scanner.deviceNames.getCount() == 0) {
                // This placeholder gets no address entry, so a click on it lands in the
                // IndexOutOfBoundsException path of NewDeviceClickListener.
                scanner.deviceNames.add("No devices found");
            }
            // Hides the helper view that RescanClickListener shows again on rescan.
            BluetoothPrinter.INSTANCE.uiHelper.view.setVisibility(View.GONE);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                Log.i("NGX", "bConnectingToNewDevice in receiver: " + BluetoothPrinter.INSTANCE.bConnectingToNewDevice);

                // Connects only when the pairing was started from the new-device list.
                if (BluetoothPrinter.INSTANCE.bConnectingToNewDevice) {
                    Log.i("NGX", "connect calling");
                    BluetoothPrinter.INSTANCE.connectToDevice(device);
                }

                // Cleared on every completed bond, so a later pairing made elsewhere does not
                // trigger a connect.
                BluetoothPrinter.INSTANCE.bConnectingToNewDevice = false;
            }
        }
    }
}
