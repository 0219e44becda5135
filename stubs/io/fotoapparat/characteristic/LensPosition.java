// Stand-in for io.fotoapparat.characteristic.LensPosition (Fotoapparat camera library, not
// served): which camera of the device is used.
package io.fotoapparat.characteristic;

public enum LensPosition {
    BACK,
    FRONT
}
