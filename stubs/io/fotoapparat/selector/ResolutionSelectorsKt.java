// Stand-in for io.fotoapparat.selector.ResolutionSelectorsKt (Fotoapparat camera library, not
// served): picking the largest or smallest resolution by area.
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

/**
 * Selectors keeping the offered resolution of largest or smallest area, the first on ties; none
 * offered gives null.
 */
public final class ResolutionSelectorsKt {

    private ResolutionSelectorsKt() {
    }

    public static Function1<Iterable<? extends Resolution>, Resolution> highestResolution() {
        return available -> {
            Resolution best = null;
            for (Resolution r : available) {
                if (best == null || r.getArea() > best.getArea()) best = r;
            }
            return best;
        };
    }

    public static Function1<Iterable<? extends Resolution>, Resolution> lowestResolution() {
        return available -> {
            Resolution best = null;
            for (Resolution r : available) {
                if (best == null || r.getArea() < best.getArea()) best = r;
            }
            return best;
        };
    }
}
