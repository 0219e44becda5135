/*
 * Null-safe emptiness checks: a null collection counts as empty, so isNotEmpty returns false for
 * it.
 */
package com.fenmevia.acquisitionapp.mrz;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isEmpty( Collection col ) {
        return col == null || col.isEmpty();
    }

    public static boolean isNotEmpty( Collection col ) {
        return !isEmpty( col );
    }
}
