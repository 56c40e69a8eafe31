/*
 * A single printer-picking dialog shared through the enum's one instance. initialize fetches the
 * adapter and registers bondReceiver on the application context; show builds the paired list, an
 * initially empty list for newly found printers, a hidden progress view handed to
 * BluetoothPrinter's PrinterUi, and a scan button. show does not start discovery itself: the scan
 * button calls startScanForDeviceType. Clicks and receiver results are handled by separate classes
 * given this instance, and dismiss undoes what show registered on the activity.
 */
package com.renvevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer list: the paired supported printers, and after a scan the unpaired ones found.
 * Row i of a list is the printer at index i of its address list.
 */
enum DeviceScanDialog {

    INSTANCE;

    BluetoothAdapter bluetoothAdapter;
    AlertDialog dialog;
    ArrayAdapter<String> deviceNames;
    List<String> deviceAddresses;
    /**
     * Parallel to the paired list built in show: row i there is the printer at index i here.
     */
    List<String> pairedAddresses;

    private Activity activity;
    /**
     * Registered on each show's activity for found devices and discovery end, and unregistered in
     * dismiss.
     */
    private final DeviceDiscoveryReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);
    /** Outlives the dialog, so that a printer picked from the new devices connects once bonded. */
    private final DeviceDiscoveryReceiver bondReceiver = new DeviceDiscoveryReceiver(this);

    final void initialize(Activity activity) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Context app = activity.getApplicationContext();
        try {
            // Unregistering first means repeated calls leave exactly one registration rather than
            // stacking receivers.
            app.unregisterReceiver(bondReceiver);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        app.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    final void show(Activity activity) {
        this.activity = activity;
        deviceNames = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        deviceAddresses = new ArrayList<>();
        pairedAddresses = new ArrayList<>();
        // The paired names live only in this adapter; only their addresses are kept in a field.
        ArrayAdapter<String> pairedNames = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            if (BluetoothPrinter.isSupportedPrinterName(device.getName())) {
                pairedNames.add(device.getName());
                pairedAddresses.add(device.getAddress());
            }
        }

        ListView pairedList = new ListView(activity);
        pairedList.setAdapter(pairedNames);
        pairedList.setOnItemClickListener(new PairedDeviceClickListener(this));
        TextView newDevicesLabel = new TextView(activity);
        // Hidden until a scan starts.
        newDevicesLabel.setVisibility(View.GONE);
        ListView newList = new ListView(activity);
        newList.setAdapter(deviceNames);
        newList.setOnItemClickListener(new NewDeviceClickListener(this));
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        // PrinterUi keeps this view as the device list's progress view, replaced on every show.
        BluetoothPrinter.INSTANCE.uiHelper.view = progress;
        Button scanButton = new Button(activity);
        scanButton.setText("Scan for printers");
        scanButton.setOnClickListener(new RescanClickListener(this, newDevicesLabel));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pairedList);
        layout.addView(newDevicesLabel);
        layout.addView(newList);
        layout.addView(progress);
        layout.addView(scanButton);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(discoveryReceiver, filter);

        dialog = new AlertDialog.Builder(activity).setTitle("Select a printer").setView(layout)
                .setOnCancelListener(new DialogCancelListener(this)).create();
        dialog.show();
    }

    /**
     * Shows the label over the new devices and starts discovery afresh.
     */
    final void startScanForDeviceType(TextView label) {
        label.setText("Other available printers");
        label.setVisibility(View.VISIBLE);
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Closes the list, unregisters its receiver and stops discovery.
     */
    final void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        try {
            activity.unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
        bluetoothAdapter.cancelDiscovery();
        BluetoothPrinter.deviceListShowing = false;
    }
}
