/*
 * Implements PeripheralDevice for the scanner. captureTemplate repeatedly grabs frames through
 * FutronicDeviceController until one has an NFIQ score in range or the loop flags end it. It then
 * encodes the stored image as WSQ, RAW or a JPEG string and records model, serial, hash and NFIQ
 * in SecurePrefs. With preview on, each frame is handed to the UI thread, which shows it in the
 * preview activity's static views and reveals the capture button. The static captured and
 * cancelled flags end the preview loop, and state passes through SdkConfig statics and
 * FutronicCapture.nfiqValue.
 */
package com.fenmevia.peripheral.impl.futronic;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.concurrent.CountDownLatch;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.config.Constants;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.prefs.SecurePrefs;

public class FutronicPeripheral implements PeripheralDevice {

    FutronicDeviceController device;
    private Bitmap previewBitmap = null;
    private int imageQuality=0;
    /**
     * Stays -1 until a frame is shown in the preview; it is saved as the "nfiq" preference value.
     */
    private int nfiqPreviewValue=-1;

    public static boolean captured = false;
    public static boolean cancelled = false;

    /**
     * Creates the controller on first use from the current activity and reports its last open
     * result.
     */
    @Override
    public boolean isConnected() {
        if(null == device) {
            device = new FutronicDeviceController(AppContext.getActivity());
        }
        return device.opened;
    }

    public FutronicPeripheral(Context context) {
        try {
            device = new FutronicDeviceController(context);
        } catch (Exception e) {
            Log.e("", String.valueOf(e.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        // Reopens the USB exchange only when the stored web action is "WebTestDevice"; otherwise
        // it reports ready.
        if (SecurePrefs.getValue("WebTemp", "WebAction", AppContext.getContext()).equals("WebTestDevice"))
            return device.reopen(AppContext.getContext());
        else
            return true;
    }

    @Override
    public String captureTemplate() {
        // Resets all capture state, since the static flags survive between calls.
        captured = false;
        cancelled = false;
        previewBitmap = null;

        SdkConfig.counterZ = 0;

        // Defaults to "0". A non-numeric value makes parseInt throw out of this method.
        String deviceTimeout = SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "0");
        SdkConfig.compressionQuality = SecurePrefs.getMinImageSize();

        // Timeouts below 20 skip the loops and do a single grab.
        if (Integer.parseInt(deviceTimeout) >= 20) {

            FutronicCapture.nfiqValue = 0;
            nfiqPreviewValue = -1;

            if (SdkConfig.showFingerprintPreview) {
                while (!captured && !cancelled) {
                    try {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            // ignored
                        }
                        // Reset so that a grab that computes no score leaves quality at 0.
                        FutronicCapture.nfiqValue = 0;
                        previewBitmap =  device.grabBitmapNow();
                        imageQuality = FutronicCapture.nfiqValue;

                        AppContext.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // First shown frame: the button is still hidden. The preview is
                                // shown for any positive score, and the button appears only when
                                // the score is within maxRetries.
                                if (null != previewBitmap && View.GONE == FutronicFingerprintPreviewImageActivity.captureButton.getVisibility() && imageQuality > 0) {
                                    if (imageQuality <= SdkConfig.maxRetries)
                                        FutronicFingerprintPreviewImageActivity.captureButton.setVisibility(View.VISIBLE);
                                    nfiqPreviewValue = imageQuality;
                                    showPreview();
                                } else if (null != previewBitmap && imageQuality > 0 && imageQuality <= SdkConfig.maxRetries) {
                                    String[] nfiqArr = FutronicFingerprintPreviewImageActivity.ifiqTextView.getText().toString().split(":");
                                    if (nfiqArr.length==2 && !TextUtils.isEmpty(nfiqArr[1].trim()) && imageQuality <= Integer.parseInt(nfiqArr[1].trim())) {
                                        nfiqPreviewValue = imageQuality;
                                        showPreview();
                                    }
                                } else if (0 == imageQuality) {
                                    updatePreviewVisibility();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // UI runnables run in posting order, so waiting on this one ensures the earlier
                // preview posts have finished before encoding.
                final CountDownLatch uiDrained = new CountDownLatch(1);
                AppContext.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uiDrained.countDown();
                    }
                });
                try {
                    uiDrained.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                // Without preview, grabbing repeats until the score is between 1 and maxRetries.
                while (!captured && !cancelled) {
                    FutronicCapture.nfiqValue = 0;
                    previewBitmap = device.grabBitmapNow();
                    imageQuality = FutronicCapture.nfiqValue;
                    if (imageQuality > 0 && imageQuality <= SdkConfig.maxRetries) {
                        captured = true;
                    }
                }
            }

        } else {
            if (device == null) {
                isConnected();
            }
            previewBitmap = device.grabBitmapNow();
        }

        String base64Str = "";
        // counterZ equal to 4 skips encoding, and an empty string is returned.
        if (4 != SdkConfig.counterZ) {

            // Encoding happens only when indexY exceeds compressionQuality, which was read from
            // getMinImageSize at the start.
            if (SdkConfig.indexY > SdkConfig.compressionQuality) {
                if ("WSQ".equals(Constants.sdkCode)) {
                    base64Str = device.getWsqBase64();
                } else if ("RAW".equals(Constants.sdkCode)) {
                    base64Str = device.getRawFile();
                } else {
                    //For JPEG formats.
                    base64Str = SdkConfig.lastMessage;
                    Constants.sdkCode = "JPEG";
                }
            }
            // Strips the line breaks that Base64.DEFAULT adds.
            if (null != base64Str)
                base64Str = base64Str.replaceAll("[\r\n]+", "");

            // Saving requires a non-empty result and either an accepted capture, or counterZ 1
            // with a preview score within maxRetries.
            if (!TextUtils.isEmpty(base64Str) && (captured || (nfiqPreviewValue <= SdkConfig.maxRetries && SdkConfig.counterZ==1))) {
                SdkConfig.counterZ = 0;
                if (SdkConfig.saveFingerprintImage)
                    FileUtils.saveBase64File(base64Str, "single_fingerprint", "jpg");
            }
        }

        SecurePrefs.putValue("WebTemp", "WebFPModel", getDeviceModel(), AppContext.getContext());
        SecurePrefs.putValue("WebTemp", "WebFPSN", getDeviceSerial(), AppContext.getContext());
        SecurePrefs.putValue("WebTemp", "WebFPBC", "W", AppContext.getContext());
        SecurePrefs.putValue("WebTemp", "FingerprintPreview", "Y", AppContext.getContext());

        // The hash is computed even when base64Str is empty.
        SecurePrefs.putValue("WebTemp", "image_hash", ImageUtils.sha256Hex(base64Str), AppContext.getContext());
        SecurePrefs.putValue("WebTemp", "nfiq", "" + nfiqPreviewValue, AppContext.getContext());


        // Clears shared image state and copies indexY into indexX for the next call.
        SdkConfig.lastMessage = null;
        SdkConfig.imageBytes = null;
        previewBitmap = null;
        SdkConfig.indexX = SdkConfig.indexY;
        return base64Str;
    }

    /**
     * Must run on the UI thread. The tag keeps the numeric score next to the displayed text.
     */
    private void showPreview() {
        FutronicFingerprintPreviewImageActivity.previewImageView.setImageBitmap(previewBitmap);
        FutronicFingerprintPreviewImageActivity.ifiqTextView.setText(AppContext.getContext().getResources().getString(R.string.nfiq) + nfiqPreviewValue);
        FutronicFingerprintPreviewImageActivity.ifiqTextView.setTag(nfiqPreviewValue);

        // The preview bitmap is not kept for WSQ and RAW formats.
        if ("WSQ".equals(Constants.sdkCode) || "RAW".equals(Constants.sdkCode))
            previewBitmap = null;
    }

    /**
     * Shows the error text and calls retryCapture only when the text changes from invisible to
     * visible, so a repeated failure does not retry again; it hides the text once the device is
     * available.
     */
    public static void updatePreviewVisibility() {
        if (SdkConfig.deviceUnavailable) {
            if (View.INVISIBLE == FutronicFingerprintPreviewImageActivity.errorTextView.getVisibility()) {
                FutronicFingerprintPreviewImageActivity.errorTextView.setVisibility(View.VISIBLE);
                ((FutronicFingerprintPreviewImageActivity) AppContext.getActivity()).retryCapture();
            }
        } else {
            if (View.VISIBLE == FutronicFingerprintPreviewImageActivity.errorTextView.getVisibility())
                FutronicFingerprintPreviewImageActivity.errorTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public String getDeviceType() {
        if (null != Constants.sdkCode) {
            return Constants.sdkCode;
        }
        // Default to JPEG when no format is set.
        return "JPEG";
    }

    @Override
    public String getDeviceModel() {
        return device.getModel();
    }

    @Override
    public String getDeviceSerial() {
        // The serial is the model name and the device ID joined by "-".
        return getDeviceModel() + "-" + SdkXmlUtils.getDeviceId(AppContext.getActivity());    // For FP it has to be MODEL+"-"+DVCID
    }
}
