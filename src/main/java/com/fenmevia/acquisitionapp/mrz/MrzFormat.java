/*
 * The document code in the first character of a machine-readable zone (ICAO 9303): P passport,
 * I, A and C identity documents, V visa.
 */
package com.fenmevia.acquisitionapp.mrz;

public enum MrzFormat {
    Passport('P'),
    TypeI('I'),
    TypeA('A'),
    TypeC('C'),
    Visa('V');

    public final char code;

    MrzFormat(char code) {
        this.code = code;
    }

    /**
     * Reads the document code from the first character of the MRZ text, after the OCR letter
     * fix-ups (a read "1" gives I); throws MrzParseException for any other code.
     */
    public static MrzFormat parse(String mrz) {
        final char c = MrzParser.toAlpha(mrz.charAt(0));
        for (MrzFormat f : values()) {
            if (f.code == c)
                return f;
        }
        throw new MrzParseException("Unknown document code " + mrz.charAt(0), "document code", new FieldRange(0, 1, 0), null);
    }
}
