/*
 * Single-constant enum whose getter returns "CARD", the same text as the constant's own name.
 */
package com.fenmevia.client;

public enum CardImageType {
	
	CARD("CARD");

	private final String value;

	private CardImageType(String value) {
		this.value = value;
	}

	public String getCardImageType() {
		return this.value;
	}

}
