package com.fenmevia.testsupport;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Robolectric's UsbDeviceConnection answers its native serial and file-descriptor queries with
 * null and 0; this shadow gives an opened USB reader a serial number and a descriptor, as a real
 * connection has. Use with @Config(shadows = UsbReaderConnectionShadow.class).
 */
@Implements(UsbDeviceConnection.class)
public class UsbReaderConnectionShadow extends ShadowUsbDeviceConnection {

    public static final String SERIAL = "USB-READER-0001";

    @Implementation
    protected String getSerial() {
        return SERIAL;
    }

    @Implementation
    protected int getFileDescriptor() {
        return 7;
    }
}
