/*
 * Stand-in for EnrollmentType of the MorphoSmart SDK (Morpho MSO fingerprint readers; a device SDK that is
 * not available here): how many acquisitions a capture takes. Only the value the project passes to MorphoDevice.capture.
 */
package com.morpho.morphosmart.sdk;

public enum EnrollmentType {
    ONE_ACQUISITIONS
}
