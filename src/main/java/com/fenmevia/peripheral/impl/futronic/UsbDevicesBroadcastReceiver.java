/*
 * Responds to USB broadcasts by setting up the configured fingerprint peripheral when fingerprint
 * support is enabled. The device type is read from settings only while Constants.fallbackValue is
 * blank, with a default value, and it also sets debugEnabled. One device type returns without
 * setup. For the two handled peripheral classes, isConnected is called so that the controller is
 * created and the USB open is attempted.
 */
package com.fenmevia.peripheral.impl.futronic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.config.Constants;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.imageprocessing.AppitApplication;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.peripheral.impl.jalvonix.WatsonMiniFingerprintScanner;

public class UsbDevicesBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.d("", "::::::UsbDevicesBroadcastReceiver onReceive");
        if(!ImageProcessingSDK.isFPDeviceSupportEnabled())
        {
            Log.d("", "::::::UsbDevicesBroadcastReceiver onReceive ::: FP device support is disabled");
            return;
        }
        intent.getAction();
        try
        {
            AppitApplication appContext = (AppitApplication) context.getApplicationContext();
            if (appContext != null) {
                // The stored type is cached in a static, so later broadcasts reuse it without
                // reading settings again.
                if (SdkUtils.isBlank(Constants.fallbackValue)) {
                    Constants.fallbackValue = SettingsPrefs.getPreferenceValue("deviceType",
                            "Futronic FS80/FS88");
                    if(Constants.fallbackValue.contains("Evolute"))
                        Constants.debugEnabled = false;
                    else
                        Constants.debugEnabled = true;
                }
                // Returns before any peripheral is set up for this type.
                if (Constants.fallbackValue.contains("Morpho"))
                    return;
                appContext.initPeripheral(Constants.fallbackValue, Constants.serverCode);
                PeripheralDevice fingerprintDevice = appContext.getPeripheral();
                // isConnected is called only for its side effect of creating or opening the
                // device; the result is ignored.
                if (null != fingerprintDevice) {
                    if (fingerprintDevice instanceof FutronicPeripheral) {
                        fingerprintDevice.isConnected();
                    } else if (fingerprintDevice instanceof WatsonMiniFingerprintScanner) {
                        fingerprintDevice.isConnected();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed cast of the application context, is only logged.
            Log.d("", "APPIT:AppItService:catch:getApplicationContext is null");
            Log.e("", String.valueOf(e.getMessage()), e);
        }
    }
}
