/*
 * Stand-in for LatentDetection of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK that is
 * not available here): whether a capture checks for latent prints. Only the value the project passes to MorphoDevice.capture.
 */
package com.morpho.morphosmart.sdk;

public enum LatentDetection {
    LATENT_DETECT_DISABLE
}
