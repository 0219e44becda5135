/*
 * Stand-in for TemplateType of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK that is
 * not available here): the template format asked of a capture. Only the value the project passes to MorphoDevice.capture.
 */
package com.morpho.morphosmart.sdk;

public enum TemplateType {
    MORPHO_PK_ISO_FMR
}
