/*
 * Lists the ID front image kinds and maps each to a different key string, so ID_FRONT gives
 * "INPUT_IMAGE_FRONT".
 */
package com.fenmevia.client;

public enum IDImageType {
	
	ID_FRONT("INPUT_IMAGE_FRONT"),
	
	PROCESSED_ID_FRONT("PROCESSED_IMAGE_FRONT");

	private final String value;

	private IDImageType(String value) {
		this.value = value;
	}

	public String getIDImageType() {
		return this.value;
	}
}
