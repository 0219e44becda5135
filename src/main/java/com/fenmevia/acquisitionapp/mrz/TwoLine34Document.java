/*
 * Parses a two-line, 34-column MRZ into the inherited result fields plus an optional number, using
 * MrzParser to read fixed ranges. Each field is read in its own try block, so one bad field
 * appends a message to errors and sets valid to "N" while the remaining fields are still read.
 * Dates fall back to the inherited parseDate when the parser's own date reading fails.
 */
package com.fenmevia.acquisitionapp.mrz;

import org.apache.commons.lang3.StringUtils;

/**
 * Two-line MRZ with 34 characters per line (Slovak ID layout).
 * The first line holds the name from position 5; the second line holds the
 * document number, nationality, birth date, gender, expiration date and optional data.
 */
public class TwoLine34Document extends MrzResult {


    /**
     * Second-line characters 28 to 34, read as text; stays unset when reading fails.
     */
    public String optionalNumber;

    public TwoLine34Document() {
        super(CardType.SLOVAK_ID_234);
    }

    @Override
    public void parse(String textMRZ) {
        super.parse(textMRZ);
        MrzParser p = new MrzParser(textMRZ);

        // Reset after super.parse so the outcome reflects only the checks below; nothing below
        // sets valid back to "Y".
        errors = "";
        valid = "Y";

        try{
            String l = "";
            // lines[0] is read before the line count is checked, so an empty line array throws
            // here and ends in the catch as a bare Invalid Length. A 33-character first line on
            // its own gives " Invalid Length- First line has 33 characters. Expecting 2
            // lines:Found1".
            if (p.lines[0].length() != 34) {
                l = " First line has " + p.lines[0].length() + " characters.";
            }
            if (p.lines.length < 2) {
                l += " Expecting 2 lines:Found" + p.lines.length;
            } else if (p.lines[1].length() != 34) {
                l += " Second line has " + p.lines[1].length() + " characters.";
            }
            if (StringUtils.isNotBlank(l)) {
                valid = "N";
                errors += " Invalid Length-" + l;
            }
        }catch (Exception e) {
            errors += " Invalid Length";
            valid = "N";
        }
        try {
            // FieldRange takes start, end and line index here: the name is characters 5 to 34 of
            // the first line.
            setNames(p.readName(new FieldRange(5, 34, 0)));
        } catch (Exception e) {
            errors += " Invalid Name";
            valid = "N";
        }
        try {
            documentNumber = p.text(new FieldRange(0, 9, 1));
        }catch (Exception e){
            errors += " Invalid Document Number";
            valid = "N";
        }
        // Check digit at second-line position 9, verified only when the inherited flag allows it.
        if(!isDocumentNumberCheckSkipped()) {
            try {
                p.verifyCheckDigit(9, 1, new FieldRange(0, 9, 1), "document number");
            } catch (Exception e) {
                errors += " Invalid Document Number Check digit";
                valid = "N";
            }
        }
        try{
            nationality = p.text(new FieldRange(10,13,1));
        }catch (Exception e) {
            errors += " Invalid Nationality";
            valid = "N";
        }
        // second line, positions 13-19: birth date YYMMDD
        try {
            // If p.date throws, parseDate gets the same range; the date is reported invalid only
            // when both fail.
            birthDate = p.date(new FieldRange(13, 19, 1));
        }catch (Exception e){
            try{
                birthDate = parseDate(new FieldRange(13,19,1),p);
            }catch(Exception ex){
                errors += " Invalid birth date";
                valid = "N";
            }
        }
        try {
            // Runs even when the birth date failed to parse.
            p.verifyCheckDigit(19, 1, new FieldRange(13, 19, 1), "date of birth");
        }catch (Exception e){
            errors += " Invalid birth date check digit";
            valid = "N";
        }
        try{
            // One character at position 20 of the second line.
            gender = p.read(20, 1);
        }catch(Exception e){
            errors += " Invalid Gender";
            valid = "N";
        }
        try {
            expiryDate = p.date(new FieldRange(21, 27, 1));
        }catch (Exception e){
            try{
                expiryDate = parseDate(new FieldRange(21,27,1),p);
            }catch(Exception ex){
                errors += " Invalid expiration date";
                valid = "N";
            }
        }
        try {
            // The check digit at position 27 covers the expiry range 21 to 27.
            p.verifyCheckDigit(27, 1, new FieldRange(21, 27, 1), "expiration date");
        }catch (Exception e){
            errors += " Invalid expiration date";
            valid = "N";
        }
        try {
            optionalNumber = p.text(new FieldRange(28, 34, 1));
        }catch (Exception e){
            errors += " Invalid Optional number";
            valid = "N";
        }


        // Stores the lines as MrzParser split them, joined by newlines, replacing whatever mrzText
        // held before.
        mrzText = StringUtils.join(p.lines, "\n");

    }

    @Override
    public String toString() {
        return "Unknown2x34{" +
                super.toString() +
                ", optional=" + optionalNumber +
                '}';
    }
}
