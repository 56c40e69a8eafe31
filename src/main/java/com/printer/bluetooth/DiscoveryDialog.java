/*
 * A single dialog listing printers to pick from, shared through the enum's one instance. show
 * builds the list from bonded devices whose names BluetoothPrinter supports, registers a receiver
 * on the activity for found devices, discovery end and bond changes, shows the dialog and starts
 * discovery. Clicks on a row and the receiver's results are handled by separate classes that get
 * this instance. Cancelling the dialog calls close, which undoes what show set up; init must run
 * before show, since show uses the adapter init fetched.
 */
package com.printer.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import com.renvevel.DebugLog;

/**
 * The list of printers to choose from: the bonded supported printers, then the unbonded ones that
 * discovery finds. Row i of deviceNames is the printer at deviceAddresses index i.
 */
enum DiscoveryDialog {

	INSTANCE;

	BluetoothAdapter bluetoothAdapter;

	/**
	 * Rebuilt on every show, so rows from an earlier showing never carry over.
	 */
	ArrayAdapter<String> deviceNames;

	List<String> deviceAddresses;

	ProgressBar progressIndicator;

	AlertDialog dialog;

	private Activity activity;

	/**
	 * One receiver for the enum's lifetime, registered on each show and unregistered on close.
	 */
	private final BluetoothDiscoveryReceiver receiver = new BluetoothDiscoveryReceiver(this);

	final void init(Context context) {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Lists the bonded printers, registers for discovery results and starts discovery.
	 */
	final void show(Activity activity) {
		this.activity = activity;
		deviceNames = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
		deviceAddresses = new ArrayList<>();
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
			if (BluetoothPrinter.isSupportedPrinterName(device.getName())) {
				// In debug mode a row shows the address on a second line; the address list is the
				// same either way.
				deviceNames.add(DebugLog.isDebugMode() ? device.getName() + "\n" + device.getAddress()
						: device.getName());
				deviceAddresses.add(device.getAddress());
			}
		}

		ListView list = new ListView(activity);
		list.setAdapter(deviceNames);
		list.setOnItemClickListener(new DeviceListItemClickListener(this));
		progressIndicator = new ProgressBar(activity);
		progressIndicator.setIndeterminate(true);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(list);
		layout.addView(progressIndicator);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		activity.registerReceiver(receiver, filter);

		dialog = new AlertDialog.Builder(activity).setTitle("Select a printer").setView(layout)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						close();
					}
				}).create();
		dialog.show();

		// A discovery already running is cancelled and started again, so results begin from this
		// showing.
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	/**
	 * Closes the list, unregisters the receiver and stops discovery.
	 */
	final void close() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		try {
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// already unregistered
		}
		bluetoothAdapter.cancelDiscovery();
		BluetoothPrinter.showingDeviceList = false;
	}
}
