/*
 * Starts discovery when the scan button is pressed, then hides the button and shows the progress
 * bar until the scan finishes.
 */
package com.bluetooth.printer;

import android.view.View;
import android.view.View.OnClickListener;

final class ScanButtonClickListener
implements OnClickListener {
final DeviceListDialog dialog;

ScanButtonClickListener(DeviceListDialog dialog){
	this.dialog = dialog;
}

public final void onClick(View view){
	dialog.doDiscovery();
	view.setVisibility(View.GONE);
	dialog.progressBar.setVisibility(View.VISIBLE);
}
}
