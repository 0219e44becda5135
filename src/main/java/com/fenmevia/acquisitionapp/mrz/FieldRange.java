/*
 * A run of characters in one line of a machine-readable zone: start is inclusive, end exclusive,
 * line counts from 0. For example (5, 14, 0) is the document number of a TD1 card.
 */
package com.fenmevia.acquisitionapp.mrz;

public class FieldRange {
    public final int start;
    public final int end;
    public final int line;

    public FieldRange(int start, int end, int line) {
        this.start = start;
        this.end = end;
        this.line = line;
    }

    @Override
    public String toString() {
        return "line " + line + " [" + start + "," + end + ")";
    }
}
