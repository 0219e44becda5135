/*
 * Holds one fingerprint reader choice for the pairing screen: its display name, timeout, image
 * size, finger count, USB flag and driver format. Only the timeout and image size can change after
 * construction.
 */
package com.fenmevia.fingerprintcapture;

public class FingerprintDevice {

    /**
     * Label of the placeholder spinner entry. PairDeviceActivity compares names against it with
     * equals to hide the inputs and block pairing.
     */
    public static String DEFAULT_LABEL = "Select Device";
    public static String FUTRONIC_LABEL = "Futronic FS80/FS88";
    public static String IB_WATSON_LABEL = "IB Watson Mini";
    public static String MORPHO_LABEL = "Morpho MSO1300E2";
    private String name;
    private int timeout;
    private int imageSize;
    private int fingerprintCount;
    private boolean usesUsb;
    private String serial;
    private String sdkDriver;


    public FingerprintDevice(String name, int timeout, int imageSize, int fingerprintCount, boolean usesUsb, String sdkDriver) {
        this.name = name;
        this.timeout = timeout;
        this.imageSize = imageSize;
        this.usesUsb = usesUsb;
        this.fingerprintCount = fingerprintCount;
        this.sdkDriver = sdkDriver;
    }

    public String getName() {
        return name;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public boolean isUsbDevice() {
        return usesUsb;
    }
    public String getSerial() {
        return serial;
    }
    public int getFingerprintCount() {
        return fingerprintCount;
    }
    public String getSdkDriver() {
        return sdkDriver;
    }
    /**
     * ArrayAdapter shows each entry through toString, so the spinner lists device names.
     */
    @Override
    public String toString() {
        return name;
    }

}
