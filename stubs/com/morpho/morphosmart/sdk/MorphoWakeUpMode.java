/*
 * Stand-in for MorphoWakeUpMode of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK
 * that is not available here): how the reader wakes up for a capture. The project passes the code
 * of MORPHO_WAKEUP_LED_ON to MorphoDevice.capture.
 */
package com.morpho.morphosmart.sdk;

public enum MorphoWakeUpMode {
    MORPHO_WAKEUP_LED_ON(1);

    private final int code;

    MorphoWakeUpMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
