/*
 * A Binder carrying a direct service reference, for clients bound in the same process.
 */
package com.renvevel;

import android.os.Binder;

/**
 * Hands the running UsbSerialService to the component that binds it.
 */
class SerialServiceBinder extends Binder {
    final UsbSerialService service;

    SerialServiceBinder(UsbSerialService service) {
        this.service = service;
    }
}
