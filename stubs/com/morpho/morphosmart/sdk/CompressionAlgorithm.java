/*
 * Stand-in for CompressionAlgorithm of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK that is
 * not available here): the compression of the image a capture returns (raw gray here). Only the value the project passes to MorphoDevice.capture.
 */
package com.morpho.morphosmart.sdk;

public enum CompressionAlgorithm {
    MORPHO_NO_COMPRESS
}
