package com.bluetooth.printer;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

final class DiscoveryCancelListener
implements OnCancelListener{
final DeviceListDialog dialog;

DiscoveryCancelListener(DeviceListDialog dialog){
	this.dialog = dialog;
}

/**
 * Cancelling the dialog, for example with back, hands cleanup to release().
 */
public final void onCancel(DialogInterface dialogInterface){
	dialog.release();
}
}
