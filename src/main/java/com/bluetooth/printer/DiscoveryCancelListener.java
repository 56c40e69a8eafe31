package com.bluetooth.printer;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

final class DiscoveryCancelListener
implements OnCancelListener{
final DeviceListDialog dialog;

DiscoveryCancelListener(DeviceListDialog devicelistdialog){
	dialog = devicelistdialog;
}

/**
 * Cancelling the dialog, for example with back, hands cleanup to handleCancel.
 */
public final void onCancel(DialogInterface dialoginterface){
	dialog.release();
}
}
