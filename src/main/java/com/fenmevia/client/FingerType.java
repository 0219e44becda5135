/*
 * Enumerates the ten fingers plus UNKNOWN, each paired with a human-readable label.
 */
package com.fenmevia.client;

public enum FingerType {
	
	RTHUMB("Right Thumb"), 
 RIFINGER("Right Index Finger"), 
 RMFINGER("Right Middle Finger"), 
 RRFINGER("Right Ring Finger"), 
 RLFINGER("Right Little Finger"), 
 LTHUMB("Left Thumb"), 
 LIFINGER("Left Index Finger"), 
 LMFINGER("Left Middle Finger"), 
 LRFINGER("Left Ring Finger"), 
 LLFINGER("Left Little Finger"), 
 UNKNOWN("Unknown");

	private final String value;

	private FingerType(String value) {
		this.value = value;
	}

	/**
	 * Returns the label rather than the constant name, so RIFINGER gives "Right Index Finger"
	 * while name() gives "RIFINGER".
	 */
	public String getFingerType() {
		return this.value;
	}

}
