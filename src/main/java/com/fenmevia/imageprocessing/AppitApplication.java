/*
 * Application subclass that registers itself with AppContext as soon as it is constructed. It
 * holds one peripheral device, which initPeripheral resolves on demand from a brand and a device
 * type.
 */
package com.fenmevia.imageprocessing;

import android.app.Application;
import android.util.Log;

import com.fenmevia.core.AppContext;
import com.fenmevia.fingerprintcapture.FingerprintDevice;
import com.fenmevia.peripheral.PeripheralDevice;
import com.fenmevia.peripheral.impl.PeripheralDeviceFactory;

public class AppitApplication extends Application {
	private PeripheralDeviceFactory peripheralManager = null;
	private PeripheralDevice peripheral = null;
	private FingerprintDevice fingerprintCapture;

	{
		// Runs in the instance initializer, so AppContext has the application before onCreate or
		// any other lifecycle call.
		AppContext.setContext(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	public PeripheralDevice getPeripheral() {
		return peripheral;
	}

	public void setFingerprintCapture(FingerprintDevice fingerprintCapture) {
		this.fingerprintCapture = fingerprintCapture;
	}

	/**
	 * Returns true only when both PeripheralDeviceFactory.of and resolve complete. Any exception
	 * is logged under tag "AppitApp" and gives false. If resolve throws, peripheralManager already
	 * holds the new factory while peripheral keeps its earlier value.
	 */
	public boolean initPeripheral(String deviceBrand, String deviceType) {
		try {
			peripheralManager = PeripheralDeviceFactory.of(
					deviceBrand,
					this.getApplicationContext()
			);
			peripheral = peripheralManager.resolve(deviceType);
			return true;
		} catch (Exception e) {
			Log.e("AppitApp", String.valueOf(e.getMessage()), e);
		}
		return false;
	}

}
