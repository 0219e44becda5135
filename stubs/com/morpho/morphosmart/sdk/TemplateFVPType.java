/*
 * Stand-in for TemplateFVPType of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK that is
 * not available here): the finger-vein template format asked of a capture (none here). Only the value the project passes to MorphoDevice.capture.
 */
package com.morpho.morphosmart.sdk;

public enum TemplateFVPType {
    MORPHO_NO_PK_FVP
}
