/*
 * Enumerates the supported fingerprint reader models, each paired with a display label that its
 * getter returns.
 */
package com.fenmevia.client;

public enum FingerprintDeviceType {
	
	FUTRONIC("Futronic FS80/FS88"),
	
	IB_WATSON("IB Watson Mini"),
	
	MORPHO("Morpho");

	private final String value;

	private FingerprintDeviceType(String value) {
		this.value = value;
	}

	public String getFingerprintDeviceType() {
		return this.value;
	}
}
