/*
 * Unchecked exception that records which MRZ field failed, where in the text it lies and the card
 * format, and writes the error text to the Android debug log; the error text is not passed to
 * RuntimeException, so getMessage returns null.
 */
package com.fenmevia.acquisitionapp.mrz;

import android.util.Log;

public class MrzParseException extends RuntimeException {
    public final String fieldName;
    public final FieldRange location;
    public final CardType format;

    public MrzParseException(final String error, final String fieldName, final FieldRange location, final CardType format) {
        Log.d("MrzParseException", "Failed to parse MRZ " + format + " " + fieldName + " at " + location + ": " + error);
        this.fieldName = fieldName;
        this.format = format;
        this.location = location;
    }
}
