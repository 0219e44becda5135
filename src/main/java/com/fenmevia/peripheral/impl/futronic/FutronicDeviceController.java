/*
 * Owns the USB exchange and runs one capture at a time for the peripheral wrapper. grabBitmapNow
 * cancels any earlier FutronicCapture, reopens the exchange if needed and runs a new capture
 * synchronously through startCapture. toBitmap then turns the 8-bit buffer into a grayscale Bitmap
 * and, for WSQ and RAW, stores the raw bytes in SdkConfig.imageBytes. getWsqBase64 and getRawFile
 * encode those stored bytes, so they give a useful result only after a toBitmap call that stored
 * them.
 */
package com.fenmevia.peripheral.impl.futronic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.futronictech.Scanner;
import com.futronictech.UsbDeviceDataExchangeImpl;
import com.futronictech.ftrWsqAndroidHelper;
import com.fenmevia.config.Constants;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.helpers.ImageUtils;
import com.fenmevia.prefs.SecurePrefs;

import java.io.File;

public class FutronicDeviceController {
    public static boolean autoOpenFlag = true;
    public static boolean deviceReady = true;
    public static boolean captureReady = true;
    /**
     * Cleared at each grabBitmapNow, filled by the capture from scanner version info, and parsed
     * by getModel.
     */
    public static String deviceModelKey = "";
    Context context;


    private UsbDeviceDataExchangeImpl usbExchange = null;

    private Scanner scanner = null;

    private FutronicCapture capture = null;

    /**
     * Result of the last OpenDevice call; FutronicPeripheral.isConnected returns it.
     */
    boolean opened=true;

    public FutronicDeviceController(Context cntxt) {
        context=cntxt;
        usbExchange = new UsbDeviceDataExchangeImpl(context, null);
        opened =  usbExchange.OpenDevice(0, true);
        scanner = new Scanner();
    }

    /**
     * Creates the exchange only if none exists, then opens it again and records the result in
     * opened.
     */
    public boolean reopen(Context context) {
        if(null == usbExchange){
            usbExchange = new UsbDeviceDataExchangeImpl(context, null);
        }
        opened =  usbExchange.OpenDevice(0, true);
        return opened;
    }

    public String getModel() {
        String model=null;
        try {
            model = SecurePrefs.parseScannerModel(FutronicDeviceController.deviceModelKey);
        }catch (Exception e){
           // ignored
        }
        // A blank or unparsable key falls back to model "FS80".
        if(SdkUtils.isBlank(model)){  //assign default device type
            model="FS80";
        }
        return model;
    }

    public String getRawFile(){
        String base64Value = "";
        // Round-trips imageBytes through a cache file to get Base64. A failed read returns "", and
        // the file is deleted in either case.
        File rawFile = new File(context.getCacheDir(), "temp.raw");
        SecurePrefs.writeFile(SdkConfig.imageBytes, rawFile);
        try {
            base64Value = SecurePrefs.readFileBase64(rawFile);
        } catch (Exception e) {
            // ignored
        }
        FileUtils.deleteFile(rawFile);
        return base64Value;
    }

    public String getWsqBase64(){
        String base64Value = "";
        // A separate Scanner instance is opened only to get a device handle for the WSQ
        // conversion, and it is closed before returning.
        Scanner new_scanner = new Scanner();
        boolean deviceOpen;
        if (FutronicCapture.useUsbHost) {
            deviceOpen = new_scanner.OpenDeviceOnInterfaceUsbHost(usbExchange);
        } else {
            deviceOpen = new_scanner.OpenDevice();
        }
        if (!deviceOpen) {
            Log.d("", new_scanner.GetErrorMessage());
            return base64Value;
        } else {
            // The output buffer is the raw image size; only the first mWSQ_size bytes are encoded.
            byte[] bWSQ = new byte[SdkConfig.previewWidth * SdkConfig.previewHeight];
            long devId = new_scanner.GetDeviceHandle();
            ftrWsqAndroidHelper wsqHepler = new ftrWsqAndroidHelper();
            wsqHepler.mDPI = 500;

            // The fourth argument evaluates to 2.25. Width and height come from
            // SdkConfig.previewWidth and previewHeight, set during capture.
            if (wsqHepler.ConvertRawToWsq(devId, SdkConfig.previewWidth, SdkConfig.previewHeight, .225f * 10, SdkConfig.imageBytes, bWSQ)) {
                // Base64.DEFAULT inserts line breaks, which captureTemplate strips later.
                base64Value = Base64.encodeToString(bWSQ, 0, wsqHepler.mWSQ_size, Base64.DEFAULT);
            }

            if (FutronicCapture.useUsbHost) {
                new_scanner.CloseDeviceUsbHost();
            } else {
                new_scanner.CloseDevice();
            }
            return base64Value;
        }
    }

    /**
     * Blocks until acquireImage returns. The stored timeout is in seconds, so "30" gives 30000 ms;
     * a non-numeric value throws, and the method returns false.
     */
    boolean startCapture() {
        try {
            if (!SdkUtils.isBlank(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "")))
                SdkConfig.timeoutMillis = Integer.valueOf(SettingsPrefs.getPreferenceValue("ACTUAL_DEVICE_TIMEOUT_VALUE", "")) * 1000;
            SecurePrefs.checkWebFingerprint();

            SdkConfig.counterZ = 0;
            // A new capture each time resets buffer, size and open state.
            capture = new FutronicCapture(usbExchange);
            capture.acquireImage();
        } catch (Exception e) {
            Log.e("", String.valueOf(e.getMessage()));
            return false;
        }
        return true;
    }


    public Bitmap toBitmap() {
        Bitmap bitmap = null;
        try {
            // A bitmap is built only when a buffer exists, the score does not exceed maxRetries
            // and counterZ is neither 1 nor equal to timeoutMillis.
            if (null != capture && null != capture.imageBuffer && FutronicCapture.nfiqValue <= SdkConfig.maxRetries
                    && SdkConfig.counterZ != 1 && SdkConfig.counterZ != SdkConfig.timeoutMillis) {

                int[] arr = new int[capture.imageWidth * capture.imageHeight];
                for (int j = 0; j < capture.imageWidth * capture.imageHeight; j++) {
                    int v = capture.imageBuffer[j] & 0xFF;
                    // Copies the byte into red, green and blue with opaque alpha; 0x80 becomes
                    // 0xFF808080.
                    arr[j] = 0xFF000000 | v * 0x010101;
                }

                Bitmap bm = Bitmap.createBitmap(arr, capture.imageWidth, capture.imageHeight, Bitmap.Config.RGB_565);
                int w, h;
                h = bm.getHeight();
                w = bm.getWidth();

                // The frame is redrawn through a zero-saturation color filter into a new RGB_565
                // bitmap.
                Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                Canvas c = new Canvas(resultBitmap);
                Paint p = new Paint();
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                p.setColorFilter(f);
                c.drawBitmap(bm, 0, 0, p);
                bitmap = resultBitmap;
                if (bitmap == bm) {
                    bitmap = null;
                } else {
                    // If storeIfTooLarge returns false, the caller gets null.
                    if (!ImageUtils.storeIfTooLarge(bitmap)) {
                        bitmap = null;
                    } else {
                        // Only the WSQ and RAW formats keep the raw buffer for later encoding.
                        if ("WSQ".equals(Constants.sdkCode)) {
                            SdkConfig.imageBytes = capture.imageBuffer;
                        } else if ("RAW".equals(Constants.sdkCode)) {
                            SdkConfig.imageBytes = capture.imageBuffer;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Starts a fresh capture and returns its bitmap, or null when the device cannot be opened.
     */
    public Bitmap grabBitmapNow() {
        Bitmap bitmap=null;
        deviceModelKey="";
        if (capture != null){
            capture.cancel();
        }
        if (opened) {
            startCapture();
            return toBitmap();
        } else {
            usbExchange.CloseDevice();
            opened = usbExchange.OpenDevice(0, true);
            if(opened) {
                startCapture();
                return toBitmap();
            }
            else {
                // counterZ becomes 2 only when the reopen failed and no open is pending.
                if (!usbExchange.IsPendingOpen()) {
                    SdkConfig.counterZ = 2;
                }
            }
        }
        return bitmap;
    }

}
