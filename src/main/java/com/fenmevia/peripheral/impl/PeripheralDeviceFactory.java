/*
 * Maps a device display name to a new peripheral instance. of() captures the name and a context;
 * resolve() compares the name against three exact strings and creates the matching peripheral with
 * the application context from AppContext, or returns null for any other name.
 */
package com.fenmevia.peripheral.impl;

import android.content.Context;

import com.fenmevia.core.AppContext;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.peripheral.impl.futronic.FutronicPeripheral;
import com.fenmevia.peripheral.impl.jalvonix.WatsonMiniFingerprintScanner;
import com.fenmevia.peripheral.impl.morpho.MorphoPeripheral;

public class PeripheralDeviceFactory {

    private String deviceName;

    private Context context;

    private PeripheralDeviceFactory(String deviceName, Context context) {
        this.deviceName = deviceName;
        this.context = context;
    }

    public static PeripheralDeviceFactory of(String deviceName, Context context) {
        return new PeripheralDeviceFactory(deviceName, context);
    }

    /**
     * Matching uses equals, so it is exact and case-sensitive, and a null deviceName throws. Each
     * call builds a new instance rather than reusing one.
     */
    public PeripheralDevice resolve(String deviceSerial) {
        if (deviceName.equals("Futronic FS80/FS88")) {
            return new FutronicPeripheral(AppContext.getContext());
        } else if (deviceName.equals("IB Watson Mini")) {
            return new WatsonMiniFingerprintScanner(AppContext.getContext());

        } else if (deviceName.equals("Morpho MSO1300E2")) {
            return new MorphoPeripheral(AppContext.getContext());

        }
        return null;
    }

}
