/*
 * The fields read from one machine-readable zone, and the reading shared by all layouts. parse
 * reads what every ICAO layout has in the same place (document code in characters 0-2 and issuing
 * country in 2-5 of line one) and keeps the text; for the two-line TD2 and TD3 (passport) layouts,
 * which no subclass reads, it also reads every other field and checks all check digits. Like the
 * subclasses, each field step catches its own failure, adds text to errors and sets valid to "N".
 * Dates are kept as their YYMMDD digits. The static helpers are the OCR fix-ups the layouts use.
 */
package com.fenmevia.acquisitionapp.mrz;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MrzResult {
    public final CardType cardType;

    public MrzFormat format;
    public char documentType;
    public char documentSubtype;

    public String issuingCountry;
    public String documentNumber;
    public String surname;
    public String givenNames;
    public String nationality;
    public String birthDate;
    public String gender;
    public String expiryDate;
    /**
     * For issuing code "KYA" (MrtdTd1) the date printed where TD1 puts the expiry date.
     */
    public String kyaExpiryDate;

    /**
     * Fields that have no member of their own, by name.
     */
    public final Map<String, String> extraFields = new LinkedHashMap<>();

    /**
     * For MrzCard: the field layout, one line per MRZ line, each field as {@code <Name>[length]}.
     */
    public String layout;

    /**
     * The MRZ text after the fix-ups written back into it.
     */
    public String mrzText;

    /**
     * The problems found, each with a leading space; empty when there are none.
     */
    public String errors = "";
    public String valid = "N";

    /**
     * Set for documents that print no check digit for the document number, or none over the
     * whole zone; the layouts then leave that check out.
     */
    public boolean skipDocumentNumberCheck;
    public boolean skipCompositeCheck;

    public MrzResult(CardType cardType) {
        this.cardType = cardType;
    }

    public void parse(String mrz) {
        final MrzParser p = new MrzParser(mrz);
        errors = "";
        valid = "Y";
        mrzText = mrz;
        try {
            format = MrzFormat.parse(mrz);
            documentType = mrz.charAt(0);
            documentSubtype = mrz.charAt(1);
        } catch (Exception e) {
            errors += " Invalid Document Code";
            valid = "N";
        }
        try {
            issuingCountry = p.country(new FieldRange(2, 5, 0));
        } catch (Exception e) {
            errors += " Invalid Issuing Country";
            valid = "N";
        }
        if (cardType == CardType.MRTD_TD2 || cardType == CardType.MRTD_TD3) {
            final String[] raw = new String[p.lines.length];
            for (int i = 0; i < raw.length; i++)
                raw[i] = String.valueOf(p.lines[i]);
            parseTwoLines(p, cardType == CardType.MRTD_TD3 ? 44 : 36);
            for (int i = 0; i < raw.length; i++)
                if (!raw[i].equals(String.valueOf(p.lines[i])))
                    mrzText = mrzText.replace(raw[i], String.valueOf(p.lines[i]));
        }
    }

    /**
     * TD2 and TD3 share the second line up to the expiry check digit (27); the optional data runs
     * from 28 to the composite digit in the last column, and in TD3 ends in its own check digit
     * at 42 (the personal number).
     */
    private void parseTwoLines(MrzParser p, int length) {
        try {
            String l = "";
            if (p.lines[0].length() != length)
                l = " First line has " + p.lines[0].length() + " characters.";
            if (p.lines[1].length() != length)
                l += " Second line has " + p.lines[1].length() + " characters.";
            if (StringUtils.isNotBlank(l)) {
                valid = "N";
                errors += " Invalid Length-" + l;
            }
        } catch (Exception e) {
            errors += " Invalid Length";
            valid = "N";
        }
        try {
            setNames(p.readName(new FieldRange(5, length, 0)));
        } catch (Exception e) {
            errors += " Invalid Name";
            valid = "N";
        }
        try {
            documentNumber = p.text(new FieldRange(0, 9, 1));
        } catch (Exception e) {
            errors += " Invalid Document Number";
            valid = "N";
        }
        if (!isDocumentNumberCheckSkipped()) {
            try {
                p.verifyCheckDigit(9, 1, new FieldRange(0, 9, 1), "document number");
            } catch (Exception e) {
                errors += " Invalid Document Number Check digit";
                valid = "N";
            }
        }
        try {
            nationality = p.country(new FieldRange(10, 13, 1));
        } catch (Exception e) {
            errors += " Invalid Nationality";
            valid = "N";
        }
        try {
            birthDate = p.date(new FieldRange(13, 19, 1));
        } catch (Exception e) {
            try {
                birthDate = parseDate(new FieldRange(13, 19, 1), p);
            } catch (Exception ex) {
                errors += " Invalid birth date";
                valid = "N";
            }
        }
        try {
            p.verifyCheckDigit(19, 1, new FieldRange(13, 19, 1), "date of birth");
        } catch (Exception e) {
            errors += " Invalid birth date check digit";
            valid = "N";
        }
        try {
            gender = normalizeGender(p.read(20, 1));
        } catch (Exception e) {
            errors += " Invalid Gender";
            valid = "N";
        }
        try {
            expiryDate = p.date(new FieldRange(21, 27, 1));
        } catch (Exception e) {
            try {
                expiryDate = parseDate(new FieldRange(21, 27, 1), p);
            } catch (Exception ex) {
                errors += " Invalid expiration date";
                valid = "N";
            }
        }
        try {
            p.verifyCheckDigit(27, 1, new FieldRange(21, 27, 1), "expiration date");
        } catch (Exception e) {
            errors += " Invalid expiration date check digit";
            valid = "N";
        }
        final boolean passport = length == 44;
        final FieldRange optional = new FieldRange(28, passport ? 42 : length - 1, 1);
        try {
            final String value = p.text(optional);
            if (!value.isEmpty())
                extraFields.put(passport ? "PersonalNumber" : "OptionalData", value);
            // ICAO lets an empty personal number have '<' as its check digit.
            if (passport && !(value.isEmpty() && "<".equals(p.read(42, 1))))
                p.verifyCheckDigit(42, 1, optional, "personal number");
        } catch (Exception e) {
            errors += passport ? " Invalid Personal Number" : " Invalid Optional Data";
            valid = "N";
        }
        if (!isCompositeCheckSkipped()) {
            try {
                p.verifyCheckDigit(length - 1, 1, p.read(new FieldRange[]{new FieldRange(0, 10, 1), new FieldRange(13, 20, 1), new FieldRange(21, length - 1, 1)}), "mrz");
            } catch (Exception e) {
                errors += " checkDigit validation Failed";
                valid = "N";
            }
        }
    }

    /**
     * names[0] is the surname, names[1] (if given) the given names.
     */
    public void setNames(String[] names) {
        surname = names[0];
        givenNames = names.length > 1 ? names[1] : "";
    }

    public boolean isDocumentNumberCheckSkipped() {
        return skipDocumentNumberCheck;
    }

    public boolean isCompositeCheckSkipped() {
        return skipCompositeCheck;
    }

    /**
     * OCR fix-up for a run of digits (a date or a check digit): each character through
     * MrzParser.toNumeric, same length; throws if a character is still not a digit.
     */
    public String checkDigit(String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = MrzParser.toNumeric(chars[i]);
            if (!Character.isDigit(chars[i]))
                throw new MrzParseException("Not a digit: " + s, "digits", null, null);
        }
        return new String(chars);
    }

    /**
     * Fallback for a date the direct read rejected: fixes the characters with toNumeric, and when
     * exactly one is still unreadable, takes the digit that makes the check digit right after the
     * range match. The fixed date is written back and returned; throws if no date results.
     */
    public static String parseDate(FieldRange range, MrzParser parser) {
        final char[] chars = parser.read(range).toCharArray();
        int unreadable = -1;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = MrzParser.toNumeric(chars[i]);
            if (!Character.isDigit(chars[i])) {
                if (unreadable >= 0)
                    throw new MrzParseException("Unreadable date " + parser.read(range), "date", range, null);
                unreadable = i;
            }
        }
        if (unreadable >= 0) {
            final char check = MrzParser.toNumeric(parser.read(range.end, range.line).charAt(0));
            for (char d = '0'; d <= '9'; d++) {
                chars[unreadable] = d;
                if (MrzParser.computeCheckDigitChar(new String(chars)) == check)
                    break;
            }
            if (MrzParser.computeCheckDigitChar(new String(chars)) != check)
                throw new MrzParseException("Unreadable date " + parser.read(range), "date", range, null);
        }
        parser.write(range, new String(chars));
        return parser.date(range);
    }

    /**
     * OCR fix-up for letters: each character but '<' through MrzParser.toAlpha.
     */
    public static String normalizeAlpha(String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = MrzParser.toAlpha(chars[i]);
        return new String(chars);
    }

    /**
     * OCR fix-up for the one sex character: M, F, X and '<' stand; N, H and W (read for M)
     * give M, E and P (read for F) give F; anything else gives '<' (unspecified).
     */
    public static String normalizeGender(String s) {
        final char c = MrzParser.toAlpha(s.charAt(0));
        switch (c) {
            case 'M': case 'N': case 'H': case 'W':
                return "M";
            case 'F': case 'E': case 'P':
                return "F";
            case 'X':
                return "X";
            default:
                return "<";
        }
    }

    /**
     * A parsed date as the six YYMMDD characters it is printed with.
     */
    public static String formatDate(String date) {
        if (date == null || !date.matches("[0-9]{6}"))
            throw new MrzParseException("Invalid date " + date, "date", null, null);
        return date;
    }

    @Override
    public String toString() {
        return "MrzResult{" +
                "cardType=" + cardType +
                ", format=" + format +
                ", documentType=" + documentType + documentSubtype +
                ", issuingCountry=" + issuingCountry +
                ", documentNumber=" + documentNumber +
                ", surname=" + surname +
                ", givenNames=" + givenNames +
                ", nationality=" + nationality +
                ", birthDate=" + birthDate +
                ", gender=" + gender +
                ", expiryDate=" + expiryDate +
                (kyaExpiryDate != null ? ", kyaExpiryDate=" + kyaExpiryDate : "") +
                ", valid=" + valid +
                ", errors=" + errors +
                '}';
    }
}
