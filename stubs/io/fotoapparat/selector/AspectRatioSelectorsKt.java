// Stand-in for io.fotoapparat.selector.AspectRatioSelectorsKt (Fotoapparat camera library, not
// served): restricting a resolution selector to one aspect ratio.
package io.fotoapparat.selector;

import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

public final class AspectRatioSelectorsKt {

    private AspectRatioSelectorsKt() {
    }

    /**
     * Offers {@code selector} only the 4:3 resolutions (long side over short side within 1% of 4/3,
     * either orientation); null when there is none.
     */
    public static Function1<Iterable<? extends Resolution>, Resolution> standardRatio(final Function1<Iterable<? extends Resolution>, Resolution> selector) {
        return available -> {
            List<Resolution> standard = new ArrayList<>();
            for (Resolution r : available) {
                double ratio = (double) Math.max(r.width, r.height) / Math.min(r.width, r.height);
                if (Math.abs(ratio - 4.0 / 3.0) <= 0.01 * 4.0 / 3.0) standard.add(r);
            }
            return standard.isEmpty() ? null : selector.invoke(standard);
        };
    }
}
