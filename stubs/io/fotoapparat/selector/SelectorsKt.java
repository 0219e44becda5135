// Stand-in for io.fotoapparat.selector.SelectorsKt (Fotoapparat camera library, not served):
// combining selectors. A selector is a function from the options a camera offers to the chosen
// one, or null when none suits.
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

public final class SelectorsKt {

    private SelectorsKt() {
    }

    /** Asks each selector in turn and gives the first answer that is not null. */
    @SafeVarargs
    public static <T> Function1<Iterable<? extends T>, T> firstAvailable(final Function1<Iterable<? extends T>, T>... selectors) {
        return available -> {
            for (Function1<Iterable<? extends T>, T> selector : selectors) {
                T chosen = selector.invoke(available);
                if (chosen != null) return chosen;
            }
            return null;
        };
    }

    /** The option equal to {@code wanted} when it is offered, else null. */
    static <T> Function1<Iterable<? extends T>, T> single(final T wanted) {
        return available -> {
            for (T option : available) {
                if (option.equals(wanted)) return option;
            }
            return null;
        };
    }
}
