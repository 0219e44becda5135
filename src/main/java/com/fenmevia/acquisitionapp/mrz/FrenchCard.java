/*
 * Parses a two-line French identity card MRZ at fixed positions. normalizeLayout first repairs the
 * sex character on line two and normalizes the name part of line one. The result goes through
 * super.parse and is then read again here with fixed ranges, after errors and valid are reset.
 * Each field sits in its own try block, so one failure does not stop the others. Writes change the
 * parser's lines in place, and those lines become mrzText.
 */
package com.fenmevia.acquisitionapp.mrz;

import org.apache.commons.lang3.StringUtils;

public class FrenchCard extends MrzResult {

    private String normalizeLayout(String mrz) {
        // The input must have at least two lines, because lines[1] is read without a check.
        String[] lines = mrz.split("\n");

        //if blank and sex is missing.
        int offset = 0;
        String sex = "M";
        // Position 34 of line two holds the sex. "|||" gives M and drops two characters, "||"
        // gives M and drops one, and a single "|" gives F. Example: a 38-character line with "|||"
        // at 34 becomes 36 characters with "M" at 34.
        if (lines[1].length() >= 35) {
            if ("|".equals(lines[1].substring(34, 35))) {
                if (lines[1].length() >= 37 && "|||".equals(lines[1].substring(34, 37))) {
                    offset = 2;
                    sex = "M";
                } else if (lines[1].length() >= 36 && "||".equals(lines[1].substring(34, 36))) {
                    offset = 1;
                    sex = "M";
                } else {
                    sex = "F";
                }
            } else {
                sex = normalizeGender(lines[1].substring(34, 35));
            }
            // Lines shorter than 35 characters are kept unchanged. Any lines after the second are
            // dropped by the return below.
            lines[1] = lines[1].substring(0, 34) + sex + lines[1].substring(35 + offset, lines[1].length());
        }
        // Only the first 30 characters of line one are name-normalized; StringUtils.substring
        // returns what exists when the line is shorter.
        return normalizeAlpha(StringUtils.substring(lines[0], 0, 30)) + StringUtils.substring(lines[0], 30) + "\n" + lines[1];
    }

    /**
     * Characters 30–36 of line one.
     */
    public String optional;

    public FrenchCard() {
        super(CardType.FRENCH_ID);
        this.format = MrzFormat.TypeI;
        this.documentType = 'I';
        this.documentSubtype = 'D';
    }

    @Override
    public void parse(String mrz) {
        String normalized = normalizeLayout(mrz);
        super.parse(normalized);
        MrzParser parser = new MrzParser(normalized);
        // Discards anything super.parse recorded, so only this pass's findings remain.
        errors = "";
        valid = "Y";
        try {
            String problems = "";
            // Both lines must be exactly 36 characters; all length problems are reported in one
            // message.
            if (parser.lines[0].length() != 36)
                problems = " First line has " + parser.lines[0].length() + " characters.";
            if (parser.lines.length < 2)
                problems += " Expecting 2 lines:Found" + parser.lines.length;
            else if (parser.lines[1].length() != 36)
                problems += " Second line has " + parser.lines[1].length() + " characters.";
            if (StringUtils.isNotBlank(problems)) {
                valid = "N";
                errors += " Invalid Length-" + problems;
            }
        } catch (Exception e) {
            errors += " Invalid Length";
            valid = "N";
        }
        try {
            String[] names = {"", ""};
            parser.write(new FieldRange(5, 30, 0), normalizeAlpha(parser.read(new FieldRange(5, 30, 0))));
            parser.write(new FieldRange(13, 27, 1), normalizeAlpha(parser.read(new FieldRange(13, 27, 1))));
            names[0] = parser.text(new FieldRange(5, 30, 0));
            names[1] = parser.text(new FieldRange(13, 27, 1));
            setNames(names);
        } catch (Exception e) {
            errors += " Invalid Name";
        }

        try {
            this.nationality = parser.text(new FieldRange(2, 5, 0));
        } catch (Exception e) {
            errors += " Invalid Nationality";
            valid = "N";
        }
        try {
            optional = parser.text(new FieldRange(30, 36, 0));
        } catch (Exception e) {
            errors += " Invalid optional ";
            valid = "N";
        }
        try {
            documentNumber = parser.text(new FieldRange(0, 12, 1));
        } catch (Exception e) {
            errors += " Invalid documentNumber ";
            valid = "N";
        }
        if (!isDocumentNumberCheckSkipped()) {
            try {
                // Character 12 of line two is rewritten, then checked against characters 0–12.
                parser.write(new FieldRange(12, 13, 1), checkDigit(parser.read(new FieldRange(12, 13, 1))));
                parser.verifyCheckDigit(12, 1, new FieldRange(0, 12, 1), "document number");
            } catch (Exception e) {
                errors += " Invalid Document Number Check digit ";
                valid = "N";
            }
        }

        try {
            // The birth date is characters 27–33 of line two, with parseDate as the fallback; its
            // check digit is at 33.
            parser.write(new FieldRange(27, 33, 1), checkDigit(parser.read(new FieldRange(27, 33, 1))));
            birthDate = parser.date(new FieldRange(27, 33, 1));
        } catch (Exception e) {
            try {
                birthDate = parseDate(new FieldRange(27, 33, 1), parser);
            } catch (Exception ex) {
                errors += " Invalid Date of Birth ";
                valid = "N";
            }
        }
        try {
            parser.write(new FieldRange(33, 34, 1), checkDigit(parser.read(new FieldRange(33, 34, 1))));
            parser.verifyCheckDigit(33, 1, new FieldRange(27, 33, 1), "date of birth");
        } catch (Exception e) {
            errors += " Invalid Date of Birth ";
            valid = "N";
        }
        try {
            // Reads position 34, which normalizeLayout has already filled.
            this.gender = parser.read(34, 1);
        } catch (Exception e) {
            errors += " Invalid Date of Birth ";
            valid = "N";
        }
        mrzText = StringUtils.join(parser.lines, "\n");
    }

    @Override
    public String toString() {
        return "FrenchCard{" +
                super.toString() +
                ", optional=" + optional +
                '}';
    }
}
