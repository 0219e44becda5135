// Stand-in for io.fotoapparat.selector.SensorSensitivitySelectorsKt (Fotoapparat camera library,
// not served): choosing the highest or lowest ISO value the camera offers.
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SensorSensitivitySelectorsKt {

    private SensorSensitivitySelectorsKt() {
    }

    public static Function1<Iterable<? extends Integer>, Integer> highestSensorSensitivity() {
        return available -> {
            Integer best = null;
            for (Integer iso : available) {
                if (best == null || iso > best) best = iso;
            }
            return best;
        };
    }

    public static Function1<Iterable<? extends Integer>, Integer> lowestSensorSensitivity() {
        return available -> {
            Integer best = null;
            for (Integer iso : available) {
                if (best == null || iso < best) best = iso;
            }
            return best;
        };
    }
}
