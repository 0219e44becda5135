// Stand-in for io.fotoapparat.selector.JpegQualitySelectorsKt (Fotoapparat camera library, not
// served): a fixed JPEG quality, when it lies in the range the camera offers.
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class JpegQualitySelectorsKt {

    private JpegQualitySelectorsKt() {
    }

    public static Function1<IntRange, Integer> manualJpegQuality(final int quality) {
        return range -> range.contains(quality) ? quality : null;
    }
}
