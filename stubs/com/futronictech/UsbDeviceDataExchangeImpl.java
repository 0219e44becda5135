/*
 * Stand-in for UsbDeviceDataExchangeImpl of the Futronic SDK (Futronic FS80/FS88 USB fingerprint
 * scanners; a device SDK that is not available here): the USB link to the scanner. One scanner
 * (instance 0) is always attached and permitted, so OpenDevice(0, ...) opens the link at once and
 * no open is ever left pending. A Scanner opens on this link only while it is open.
 */
package com.futronictech;

import android.content.Context;
import android.os.Handler;

public class UsbDeviceDataExchangeImpl {

    private volatile boolean open = false;

    public UsbDeviceDataExchangeImpl(Context context, Handler handler) {
    }

    public boolean OpenDevice(int instance, boolean requestPermission) {
        open = (instance == 0);
        return open;
    }

    public void CloseDevice() {
        open = false;
    }

    public boolean IsPendingOpen() {
        return false;
    }

    boolean isOpen() {
        return open;
    }
}
