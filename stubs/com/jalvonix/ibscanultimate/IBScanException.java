/*
 * Stand-in for IBScanException of the IBScanUltimate SDK (Integrated Biometrics USB fingerprint
 * scanners; a device SDK that is not available here): what IBScan and IBScanDevice throw, with the
 * kind of failure as getType().
 */
package com.jalvonix.ibscanultimate;

public class IBScanException extends Exception {

    public enum Type {
        INVALID_PARAM_VALUE,
        DEVICE_NOT_FOUND,
        DEVICE_NOT_INITIALIZED,
        CAPTURE_STILL_RUNNING,
        CAPTURE_NOT_RUNNING,
        FILE_IO
    }

    private final Type type;

    public IBScanException(Type type) {
        super(type.toString());
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
