/*
 * Connects the USB printer driver to UsbSerialService through one enum instance. initService binds
 * the service; its binder hands over the service reference asynchronously, so until that callback
 * runs, connect fails and the other calls do nothing. connect opens a device through the service
 * and reports the outcome and device name through USBPrinter. release undoes binding and starting
 * and clears all fields, so initService must run again before further use.
 */
package com.renvevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds UsbSerialService, lists the attached USB devices and opens the chosen one through the
 * service. States and the device name are reported through USBPrinter.
 */
enum SerialPortManager {
	INSTANCE;

	private Context context;
	private UsbSerialService service;
	private UsbDevice device;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds because the service hands out a SerialServiceBinder.
			service = ((SerialServiceBinder) binder).service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	final void initService(Context context) {
		this.context = context;
		context.bindService(new Intent(context, UsbSerialService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Starts the service, so that it keeps running while the app is not bound to it.
	 */
	final void initSerialPort() {
		context.startService(new Intent(context, UsbSerialService.class));
	}

	/**
	 * Shows the attached USB devices; picking one connects to it.
	 */
	final void showDeviceList(Activity activity) {
		UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// A snapshot of the attached devices; the click handler indexes this same list, so row
		// which is devices.get(which).
		final List<UsbDevice> devices = new ArrayList<>(usbManager.getDeviceList().values());
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = devices.get(i).getDeviceName();
		}
		new AlertDialog.Builder(activity).setTitle("USB devices")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						device = devices.get(which);
						connect();
					}
				}).show();
	}

	/**
	 * Opens the chosen device, or the first attached one when none was chosen.
	 */
	final boolean connect() {
		// Falls back to the first device the USB manager lists, in its map's iteration order.
		if (device == null && context != null) {
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			for (UsbDevice attached : usbManager.getDeviceList().values()) {
				device = attached;
				break;
			}
		}
		if (service == null || device == null) {
			USBPrinter.INSTANCE.setState(USBPrinter.STATE_CONNECT_EXCEPTION);
			return false;
		}
		service.connectDevice(device);
		// connectDevice leaves serialPort null when the port could not be opened, which is
		// reported as a connect failure.
		if (service.serialPort == null) {
			USBPrinter.INSTANCE.setState(USBPrinter.STATE_CONNECT_EXCEPTION);
			return false;
		}
		// The name is set before STATE_CONNECTED, so anything reacting to the state already sees
		// the new name.
		USBPrinter.INSTANCE.setDeviceName(device.getDeviceName());
		USBPrinter.INSTANCE.setState(USBPrinter.STATE_CONNECTED);
		return true;
	}

	/**
	 * Opens the last device again.
	 */
	final void connectSerialPort() {
		if (service != null)
			service.connect();
	}

	final void send(byte[] data) {
		if (service != null)
			service.writeBytes(data);
	}

	final void write(String data) {
		// String.getBytes uses the platform default charset.
		send(data.getBytes());
	}

	final void writeRaw(Object data) {
		// Anything other than a byte array throws ClassCastException here.
		send((byte[]) data);
	}

	/**
	 * The bytes received since the last read; null when no port is open.
	 */
	final byte[] read() {
		// The check is on the binding only: this is null while no service is bound.
		return service == null ? null : service.readBytes();
	}

	final void stopReading() {
		if (service != null)
			service.readerActive = false;
	}

	final void restartReading() {
		// Reading resumes only with an open port, so ReadThread is not told to read a port that is
		// absent.
		if (service != null && service.serialPort != null)
			service.readerActive = true;
	}

	final void disconnectService() {
		if (service != null)
			service.disconnect();
	}

	/**
	 * Closes the port, unbinds and stops the service.
	 */
	static void release(SerialPortManager manager) {
		manager.disconnectService();
		if (manager.context != null) {
			manager.context.unbindService(manager.serviceConnection);
			manager.context.stopService(new Intent(manager.context, UsbSerialService.class));
		}
		manager.service = null;
		// Cleared so that the next connect picks a device again.
		manager.device = null;
		manager.context = null;
	}
}
