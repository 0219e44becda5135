/*
 * Lists the kinds of face image, and each constant's getter returns text equal to its own name.
 */
package com.fenmevia.client;

public enum FaceImageType {
	
	FACE("FACE"),
	
	PROCESSED_FACE("PROCESSED_FACE"),
	
	OVAL_FACE("OVAL_FACE");

	private final String value;

	private FaceImageType(String value) {
		this.value = value;
	}

	public String getFaceImageType() {
		return this.value;
	}
}
