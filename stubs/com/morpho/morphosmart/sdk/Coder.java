/*
 * Stand-in for Coder of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK that is
 * not available here): the coder a capture uses for the template. Only the value the project passes to MorphoDevice.capture.
 */
package com.morpho.morphosmart.sdk;

public enum Coder {
    MORPHO_DEFAULT_CODER
}
