/*
 * Single-constant enum whose getter returns "FACE", the same text as the constant's own name.
 */
package com.fenmevia.client;

public enum BiometricType {
	
	FACE("FACE");

	private final String value;

	private BiometricType(String value) {
		this.value = value;
	}

	public String getBiometricType() {
		return this.value;
	}
}
