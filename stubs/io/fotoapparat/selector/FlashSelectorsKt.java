// Stand-in for io.fotoapparat.selector.FlashSelectorsKt (Fotoapparat camera library, not served):
// choosing a flash mode when the camera offers it.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

public final class FlashSelectorsKt {

    private FlashSelectorsKt() {
    }

    public static Function1<Iterable<? extends Flash>, Flash> off() {
        return SelectorsKt.single(Flash.OFF);
    }

    public static Function1<Iterable<? extends Flash>, Flash> torch() {
        return SelectorsKt.single(Flash.TORCH);
    }
}
