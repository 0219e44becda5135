// Stand-in for io.fotoapparat.parameter.ScaleType (Fotoapparat camera library, not served):
// how the preview fills the CameraView.
package io.fotoapparat.parameter;

public enum ScaleType {
    /** Fills the view, cropping what overflows. */
    CenterCrop,
    /** Fits inside the view (the default when none is set). */
    CenterInside
}
