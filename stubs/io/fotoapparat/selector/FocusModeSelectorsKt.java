// Stand-in for io.fotoapparat.selector.FocusModeSelectorsKt (Fotoapparat camera library, not
// served): choosing a focus mode when the camera offers it.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;
import kotlin.jvm.functions.Function1;

public final class FocusModeSelectorsKt {

    private FocusModeSelectorsKt() {
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> continuousFocusVideo() {
        return SelectorsKt.single(FocusMode.CONTINUOUS_FOCUS_VIDEO);
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> autoFocus() {
        return SelectorsKt.single(FocusMode.AUTO);
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> fixed() {
        return SelectorsKt.single(FocusMode.FIXED);
    }
}
