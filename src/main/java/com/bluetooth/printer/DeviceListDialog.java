package com.bluetooth.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.renvevel.DebugLog;

/**
 * Single-instance enum holding the dialog's views and lists. DiscoveryReceiver reads and writes
 * its package-private fields directly.
 */
enum DeviceListDialog {

	INSTANCE;
	private Context mContext;
	Activity activity;
	BluetoothAdapter adapter;
	List<String> discoveredAddresses, pairedAddresses;
	ArrayAdapter<String> foundAdapter;
	private ArrayAdapter<String> pairedAdapter;
	AlertDialog dialog;
	private ListView pairedList, foundList;
	private TextView pairedLabel;
	TextView availableLabel;
	ProgressBar progressBar;
	private Button scanButton;

	public final void setContext(Context mContext) {
		DebugLog.setDebugMode(true);
		this.mContext  = mContext;
	}

	public final void showDialog(Activity activity) {
		DebugLog.logTrace();
		// New lists on every showing, so addresses from an earlier dialog don't carry over.
		discoveredAddresses = new ArrayList<>();
		pairedAddresses = new ArrayList<>();
		mContext = activity;
		this.activity = activity;
		AlertDialog.Builder builder;
		// The themed Builder constructor exists only from API 11, so older devices get the default
		// dialog theme.
		if (Build.VERSION.SDK_INT < 11)
			builder = new AlertDialog.Builder(activity);
		else {
			builder =  new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		}
		builder.setTitle("List of devices");
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		@SuppressWarnings({ "deprecation", "ResourceType" }) 
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		scanButton = new Button(mContext);
		scanButton.setLayoutParams(lp);
		scanButton.setText("scan devices");
		scanButton.setOnClickListener(new ScanButtonClickListener(this));
		
		pairedAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
		foundAdapter =  new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
		pairedList = new ListView(mContext);
		pairedList.setLayoutParams(lp);
		pairedList.setAdapter(pairedAdapter);
		pairedList.setOnItemClickListener(pairedClickListener);
		pairedList.setPadding(10, 3, 10, 0);
		foundList= new ListView(mContext);
		foundList.setLayoutParams(lp);
		foundList.setAdapter(foundAdapter);
		foundList.setOnItemClickListener(new DeviceItemClickListener(this));
		foundList.setPadding(10, 3, 10, 0);
		pairedLabel = new TextView(mContext);
		pairedLabel.setText("Paired Devices");
		pairedLabel.setPadding(10, 10, 10, 0);
		availableLabel = new TextView(mContext);
		availableLabel.setText("Other Available Devices");
		availableLabel.setVisibility(View.GONE);
		availableLabel.setPadding(10, 10, 10, 0);
		
		progressBar = new ProgressBar(mContext);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setLayoutParams(lp);
		// Fixed child order: paired label, paired list, available label, found list, progress bar,
		// scan button.
		ll.addView(pairedLabel, 0);
		ll.addView(pairedList, 1);
		ll.addView(availableLabel, 2);
		ll.addView(foundList, 3);
		ll.addView(progressBar, 4);
		ll.addView(scanButton, 5);	
		builder.setView(ll);
				
		// Register for broadcasts when a device is discovered
		IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter1.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The same receiver object is registered twice. Unregistering it once in release() removes
		// both filters.
		this.activity.registerReceiver(receiver, filter1);
		
		// Register for broadcasts when discovery has finished
		IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.activity.registerReceiver(receiver, filter2);
		
		
		adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		BluetoothDevice[] devices = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
		// A bonded device is listed only if it reports BTP_UUID among its UUIDs and its name
		// passes isBtpDevice. If bonded devices exist but none match, the list stays empty with
		// no placeholder.
		if(devices.length > 0){
			for(int k=0;k<devices.length;++k){
				UUID uuid = getDeviceUuid(devices[k]);
				if(!BluetoothPrinter.BTP_UUID.equals(uuid)) continue;

				if(BluetoothPrinter.isBtpDevice(devices[k].getName())){
					// Entry text is name, newline, address. The click listeners rely on the
					// address being the last 17 characters.
					pairedAdapter.add(devices[k].getName() + "\n" + devices[k].getAddress());
					pairedAddresses.add(devices[k].getAddress());
				}
			}//end for
		}else{
			pairedAdapter.add("No paired devices found");
		}

		// Cancelling (back key, outside touch or a picked device) runs release().
		builder.setOnCancelListener(new DiscoveryCancelListener(this));
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Resets printer state, dismisses the dialog, stops discovery and unregisters the receiver.
	 * IllegalArgumentException, thrown when the receiver is not registered (for example on a
	 * second call), is swallowed.
	 */
	public final void release(){
		DebugLog.logTrace();
		BluetoothPrinter.clearDialogShown();
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		if(activity != null)
			activity.setProgressBarIndeterminateVisibility(false);
		if(adapter != null)
			adapter.cancelDiscovery();
		if(receiver != null && mContext != null){
			try{
				mContext.unregisterReceiver(receiver);
			}catch(IllegalArgumentException e){
				return;
			}
		}
	}

	/**
	 * Returns BTP_UUID when the device reports it among its UUIDs, else null; null too when the
	 * reflective call fails.
	 */
	private static UUID getDeviceUuid(BluetoothDevice device) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			try {
				Method getUuidsMethod = BluetoothDevice.class.getDeclaredMethod("getUuids", (Class<?>[]) null);
				getUuidsMethod.setAccessible(true);
				ParcelUuid[] uuids = (ParcelUuid[]) getUuidsMethod.invoke(device, (Object[]) null);
				if(uuids == null)
					return null;
				
				for(ParcelUuid uuid : uuids)
					if(BluetoothPrinter.BTP_UUID.equals(uuid.getUuid()))
						return uuid.getUuid();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			for(int i = 0;i < device.getUuids().length;++i){
				DebugLog.logTrace(device.getUuids()[i].getUuid().toString() + "\n");
			}
			return device.getUuids()[0].getUuid();
		}
	}

	// Shows the available devices section and restarts discovery
	void doDiscovery() {
		// Shows the activity's window progress indicator until discovery finishes or the list
		// closes; the dialog's own progressBar is not made visible here.
		activity.setProgressBarIndeterminateVisibility(true);
		availableLabel.setVisibility(View.VISIBLE);
		// A scan already running is cancelled first, so each press starts a fresh inquiry.
		if(adapter.isDiscovering())
			adapter.cancelDiscovery();
		adapter.startDiscovery();
	}

	private OnItemClickListener pairedClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
			String str = ((TextView)view).getText().toString();
			// A Bluetooth address is six two-digit hex pairs joined by five colons: 6 × 2 + 5 = 17
			// characters.
			String address = str.substring(str.length()-17);
			DebugLog.logTrace("Address: " + address);
			// The "No paired devices found" row holds no address, so picking it does nothing.
			if(!BluetoothAdapter.checkBluetoothAddress(address))
				return;

			// Get the BluetoothDevice object
			BluetoothDevice device = adapter.getRemoteDevice(address);
			// Cancelling runs the cancel listener, so release() stops discovery and unregisters.
			if(dialog != null && dialog.isShowing())
				dialog.cancel();
			if(device != null){
				// Save the printer as the preferred one and connect to it
				BluetoothPrinter.INSTANCE.connectToPrinterUsingMacAddress(address);
			}
		}
	};

	private final BroadcastReceiver receiver = new DiscoveryReceiver(this);
}
