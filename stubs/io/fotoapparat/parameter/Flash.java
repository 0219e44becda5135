// Stand-in for io.fotoapparat.parameter.Flash (Fotoapparat camera library, not served):
// the flash modes the project's selectors name.
package io.fotoapparat.parameter;

public enum Flash {
    OFF,
    TORCH
}
