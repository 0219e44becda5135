/*
 * Turns text names into Typeface constants and style flags. Names are matched without regard to
 * case, and anything unrecognized, including null, falls back to Typeface.DEFAULT or
 * Typeface.NORMAL.
 */
package com.fenmevia.helpers;

import android.graphics.Typeface;

/**
 * Maps font and text style names to Android typeface values.
 */
public class FontUtils {
    public static Typeface getTypeface(String _value) {
        Typeface tf = Typeface.DEFAULT;
        // Calling equalsIgnoreCase on the literal keeps null input safe. For example, "serif"
        // gives Typeface.SERIF and "bold" gives Typeface.DEFAULT.
        if ("SANS_SERIF".equalsIgnoreCase(_value))
            tf = Typeface.SANS_SERIF;
        else if ("SERIF".equalsIgnoreCase(_value))
            tf = Typeface.SERIF;
        else if ("MONOSPACE".equalsIgnoreCase(_value))
            tf = Typeface.MONOSPACE;
        else if ("DEFAULT_BOLD".equalsIgnoreCase(_value))
            tf = Typeface.DEFAULT_BOLD;
        return tf;
    }

    public static int getTextStyle(String _value) {
        int ts = Typeface.NORMAL;
        if ("NORMAL".equalsIgnoreCase(_value))
            ts = Typeface.NORMAL;
        else if ("BOLD".equalsIgnoreCase(_value))
            ts = Typeface.BOLD;
        else if ("ITALIC".equalsIgnoreCase(_value))
            ts = Typeface.ITALIC;
        else if ("BOLD_ITALIC".equalsIgnoreCase(_value))
            ts = Typeface.BOLD_ITALIC;
        return ts;
    }
}
