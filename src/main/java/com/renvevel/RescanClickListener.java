/*
 * Restarts the scan when the rescan control is tapped, hides that control, and shows the printer
 * UI helper's view, which the discovery-finished broadcast hides again.
 */
package com.renvevel;

import android.view.View;
import android.widget.TextView;

final class RescanClickListener implements View.OnClickListener {

    private DeviceScanDialog scanner;
    private TextView button;

    RescanClickListener(DeviceScanDialog _scanner, TextView view) {
        scanner = _scanner;
        button = view;
    }

    public final void onClick(View v) {
        scanner.startScanForDeviceType(button);
        v.setVisibility(View.GONE);
        BluetoothPrinter.INSTANCE.uiHelper.view.setVisibility(View.VISIBLE);
    }
}
