/*
 * Stand-in for IBScan of the IBScanUltimate SDK (Integrated Biometrics USB fingerprint scanners,
 * e.g. Watson Mini; a device SDK that is not available here): the entry point that counts, describes
 * and opens the attached scanners. One scanner (index 0) is always attached; the image it captures
 * comes from the finger source that a run or test sets on IBScanDevice (see there).
 * isScanDevice tells a USB device of Integrated Biometrics (vendor id 0x113F); requestPermission
 * grants at once and reports it to the IBScanListener on the main thread.
 */
package com.jalvonix.ibscanultimate;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

public class IBScan {

    private static final int VENDOR_ID = 0x113F;
    private static final String PRODUCT_NAME = "WATSON MINI";
    private static final String SERIAL_NUMBER = "STANDIN-0001";

    private static IBScan instance = null;

    private final IBScanDevice device = new IBScanDevice();
    private volatile IBScanListener scanListener = null;

    private IBScan() {
    }

    public static synchronized IBScan getInstance(Context context) {
        if (instance == null) {
            instance = new IBScan();
        }
        return instance;
    }

    public static boolean isScanDevice(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getVendorId() == VENDOR_ID;
    }

    public void setScanListener(IBScanListener listener) {
        this.scanListener = listener;
    }

    public void requestPermission(int deviceId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IBScanListener listener = scanListener;
                if (listener != null) {
                    listener.scanDevicePermissionGranted(0, true);
                }
            }
        });
    }

    public int getDeviceCount() throws IBScanException {
        return 1;
    }

    public DeviceDesc getDeviceDescription(int deviceIndex) throws IBScanException {
        checkIndex(deviceIndex);
        return new DeviceDesc(PRODUCT_NAME, SERIAL_NUMBER, device.isOpened());
    }

    /** Opens the scanner; an open scanner is handed back as it is. */
    public IBScanDevice openDevice(int deviceIndex) throws IBScanException {
        checkIndex(deviceIndex);
        device.open();
        return device;
    }

    private void checkIndex(int deviceIndex) throws IBScanException {
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) {
            throw new IBScanException(IBScanException.Type.DEVICE_NOT_FOUND);
        }
    }

    /** What getDeviceDescription tells of a scanner at the time of the call. */
    public static class DeviceDesc {
        public final String productName;
        public final String serialNumber;
        public final boolean isOpened;

        DeviceDesc(String productName, String serialNumber, boolean isOpened) {
            this.productName = productName;
            this.serialNumber = serialNumber;
            this.isOpened = isOpened;
        }
    }
}
