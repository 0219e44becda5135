package com.fenmevia.peripheral.impl.jalvonix;

import android.content.Context;
import android.text.TextUtils;

import com.fenmevia.config.Constants;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.prefs.SecurePrefs;

/**
 * WatsonMiniFingerprintScanner is used to capture the fingerprint from Integrated Biometrics (IB) Watson Mini scanner.
 * It implements PeripheralDevice and uses IbScanFingerprintScanner to open the scanner,
 * capture the fingerprint, and to stop the capture process.
 */

public class WatsonMiniFingerprintScanner implements PeripheralDevice {
    private static IbScanFingerprintScanner scanner = null;
    public static boolean scanActive = false;
    public static boolean scanCancelled = false;

    /*
     * To create an instance of the WatsonMiniFingerprintScanner class.
     */
    public WatsonMiniFingerprintScanner(Context context) {
        if (null == scanner)
            scanner = new IbScanFingerprintScanner(context);
    }

    /*
     * Asks the shared scanner to refresh itself.
     */
    public void resetScanner() {
        scanner.requestRefresh();
    }

    /*
     * To connect the scanner.
     */
    @Override
    public boolean isConnected() {
        resetScanner();
        scanner.openFirstScanner();
        return (scanner.isDeviceOpened());
    }

    /*
     * To capture the fingerprint from the IB scanner.
     */
    @Override
    public String captureTemplate() {
        if (SdkConfig.flagAd) {

        }
        SdkConfig.compressionQuality = SecurePrefs.getMinImageSize();
        scanActive = false;
        scanCancelled = false;
        SdkConfig.counterZ = 0;
        String templatePng = scanner.captureFingerprint();
        String template = "";

        if (4 != SdkConfig.counterZ) {
            if (!scanCancelled && !TextUtils.isEmpty(templatePng) || SdkConfig.counterZ == 1) {
                if (!TextUtils.isEmpty(templatePng) && scanActive && (SdkConfig.counterZ == 0 || SdkConfig.counterZ == 1)
                        || !TextUtils.isEmpty(templatePng) && IbScanFingerprintScanner.nfiqScore <= SdkConfig.maxRetries) {
                    SdkConfig.counterZ = 0;
                    template = templatePng;
                    SecurePrefs.putValue("WebTemp", "WebFPModel", this.getDeviceModel(), AppContext.getContext());
                    SecurePrefs.putValue("WebTemp", "WebFPSN", this.getDeviceSerial(), AppContext.getContext());
                    SecurePrefs.putValue("WebTemp", "WebFPBC", "W", AppContext.getContext());
                    SecurePrefs.putValue("WebTemp", "FingerprintPreview", "Y", AppContext.getContext());
                    SecurePrefs.putValue("WebTemp", "image_hash", ImageUtils.sha256Hex(templatePng), AppContext.getContext());
                    SecurePrefs.putValue("WebTemp", "nfiq", "" + IbScanFingerprintScanner.shownNfiqScore, AppContext.getContext());
                }
            } else {
                SdkConfig.counterZ = 12;
            }
        }
        return template;
    }

    /**
     * To stop the capture operation of the fingerprint scanner.
     */
    @Override
    public String getErrorMessage() {
        scanner.stopCapture();
        return null;
    }

    /**
     * To check if the fingerprint scanner is ready for capture.
     */
    @Override
    public boolean isReady() {
        boolean ready = scanner.isDeviceOpened();
        if (!ready) {
            ready = isConnected();
        }
        return ready;
    }

    /**
     * To get the model of the fingerprint scanner device.
     */
    @Override
    public String getDeviceModel() {
        return scanner.getProductName();
    }

    /**
     * To get the serial number of the fingerprint scanner device.
     */
    @Override
    public String getDeviceSerial() {
        return scanner.getSerialNumber();
    }

    /**
     * To get the Fingerprint device type.
     */
    @Override
    public String getDeviceType() {
        if (null != Constants.sdkCode) {
            return Constants.sdkCode;
        }
        return "JPEG";
    }
}
