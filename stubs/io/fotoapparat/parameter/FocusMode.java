// Stand-in for io.fotoapparat.parameter.FocusMode (Fotoapparat camera library, not served):
// the focus modes the project's selectors name.
package io.fotoapparat.parameter;

public enum FocusMode {
    CONTINUOUS_FOCUS_VIDEO,
    AUTO,
    FIXED
}
