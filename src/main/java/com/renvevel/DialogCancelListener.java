/*
 * When the dialog it is registered on is cancelled, this listener dismisses the scan dialog it was
 * given.
 */
package com.renvevel;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    private DeviceScanDialog scanner;

    DialogCancelListener(DeviceScanDialog _scanner) {
        scanner = _scanner;
    }

    public final void onCancel(DialogInterface dialog) {
        scanner.dismiss();
    }
}
