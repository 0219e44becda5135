/*
 * Reads machine-readable zones. The static parse picks the layout class from the line count, the
 * line length and the "IDFRA" prefix of the French card, and lets that class parse the text; toMap
 * turns a result into the flat map the capture screens send on. An instance holds the lines of one
 * MRZ and reads, rewrites and checks them by FieldRange; the layouts write their OCR fix-ups back
 * into lines so that the joined lines become the corrected text. Check digits follow ICAO 9303:
 * weights 7, 3, 1 repeating, '<' counts 0, digits their value, A=10 ... Z=35, sum modulo 10.
 */
package com.fenmevia.acquisitionapp.mrz;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MrzParser {

    public final String[] lines;

    /**
     * The layout guessed from the shape of the lines; only named in the exceptions.
     */
    private final CardType format;

    public MrzParser(String mrz) {
        this.lines = mrz.split("\n");
        this.format = detect(lines);
    }

    /**
     * 3 lines give TD1; of 2 lines, "IDFRA" gives the French card, 34 characters the 2x34 card,
     * fewer than 40 TD2 and more a TD3 passport. Any other line count gives null.
     */
    private static CardType detect(String[] lines) {
        if (lines.length == 3)
            return CardType.MRTD_TD1;
        if (lines.length != 2)
            return null;
        if (lines[0].startsWith("IDFRA"))
            return CardType.FRENCH_ID;
        if (lines[0].length() == 34)
            return CardType.SLOVAK_ID_234;
        return lines[0].length() < 40 ? CardType.MRTD_TD2 : CardType.MRTD_TD3;
    }

    /**
     * Parses MRZ text (lines separated by "\n") with the class its layout needs. Field problems
     * do not throw: they are listed in errors and make valid "N". Text with neither two nor three
     * lines throws MrzParseException.
     */
    public static MrzResult parse(String mrz) {
        // Text masked by Strings.applyMask comes without its line breaks: its length gives the
        // lines (3x30, 2x34, 2x36 or 2x44).
        if (!mrz.contains("\n") && (mrz.length() == 90 || mrz.length() == 68 || mrz.length() == 72 || mrz.length() == 88))
            mrz = mrz.replaceAll("(.{" + (mrz.length() == 90 ? 30 : mrz.length() / 2) + "})(?!$)", "$1\n");
        final CardType type = detect(mrz.split("\n"));
        if (type == null)
            throw new MrzParseException("Expecting 2 or 3 lines", "mrz", null, null);
        final MrzResult result;
        switch (type) {
            case MRTD_TD1:
                result = new MrtdTd1();
                break;
            case FRENCH_ID:
                result = new FrenchCard();
                break;
            case SLOVAK_ID_234:
                result = new TwoLine34Document();
                break;
            default:
                result = new MrzResult(type);
        }
        result.parse(mrz);
        return result;
    }

    /**
     * The fields of a result under the SDK's field names, blank ones left out (callers keep the
     * map with the most entries), then the custom fields, "MRZData" (the corrected text) and
     * "MRZValid" ("Y"/"N").
     */
    public static Map<String, String> toMap(MrzResult result) {
        final Map<String, String> map = new LinkedHashMap<>();
        put(map, "LastName", result.surname);
        put(map, "FirstName", result.givenNames);
        put(map, "IDNumber", result.documentNumber);
        put(map, "DateofBirth", result.birthDate);
        put(map, "ExpiryDate", result.expiryDate);
        put(map, "Gender", result.gender);
        put(map, "IssuingCountry", result.issuingCountry);
        put(map, "Nationality", result.nationality);
        for (Map.Entry<String, String> e : result.extraFields.entrySet())
            put(map, e.getKey(), e.getValue());
        put(map, "MRZData", result.mrzText);
        map.put("MRZValid", "Y".equals(result.valid) ? "Y" : "N");
        return map;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (StringUtils.isNotBlank(value))
            map.put(key, value);
    }

    /**
     * OCR fix-up for a place that holds a letter: digits that look like letters become those
     * letters; anything else is returned unchanged.
     */
    public static char toAlpha(char c) {
        switch (c) {
            case '0': return 'O';
            case '1': return 'I';
            case '2': return 'Z';
            case '4': return 'A';
            case '5': return 'S';
            case '6': return 'G';
            case '7': return 'T';
            case '8': return 'B';
            default: return c;
        }
    }

    /**
     * OCR fix-up for a place that holds a digit: letters that look like digits become those
     * digits; anything else ('<' included) is returned unchanged.
     */
    public static char toNumeric(char c) {
        switch (c) {
            case 'O': case 'Q': case 'D': case 'U': return '0';
            case 'I': case 'L': case 'J': return '1';
            case 'Z': return '2';
            case 'A': return '4';
            case 'S': return '5';
            case 'G': return '6';
            case 'T': return '7';
            case 'B': return '8';
            default: return c;
        }
    }

    /**
     * The ICAO 9303 check digit of the given characters.
     */
    public static char computeCheckDigitChar(String str) {
        final int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            final int value;
            if (c == '<')
                value = 0;
            else if (c >= '0' && c <= '9')
                value = c - '0';
            else if (c >= 'A' && c <= 'Z')
                value = c - 'A' + 10;
            else
                throw new MrzParseException("Invalid character '" + c + "' in " + str, "check digit", null, null);
            sum += value * weights[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    /**
     * The characters of the range, as they stand.
     */
    public String read(FieldRange range) {
        if (range.line >= lines.length || range.start < 0 || range.end > lines[range.line].length() || range.start > range.end)
            throw new MrzParseException("Range outside the text", "range", range, format);
        return lines[range.line].substring(range.start, range.end);
    }

    /**
     * The characters of the ranges, joined in order (the composite check string).
     */
    public String read(FieldRange[] ranges) {
        final StringBuilder sb = new StringBuilder();
        for (FieldRange r : ranges)
            sb.append(read(r));
        return sb.toString();
    }

    /**
     * The one character at column col of line row.
     */
    public String read(int col, int row) {
        return read(new FieldRange(col, col + 1, row));
    }

    /**
     * The range with fillers turned into spaces, trimmed, runs of spaces made one.
     */
    public String text(FieldRange range) {
        return read(range).replace('<', ' ').trim().replaceAll(" +", " ");
    }

    /**
     * A name field: the part before the first "<<" is the surname, the rest the given names;
     * fillers inside each part become spaces.
     */
    public String[] readName(FieldRange range) {
        final String[] parts = read(range).split("<<", 2);
        final String surname = parts[0].replace('<', ' ').trim().replaceAll(" +", " ");
        final String givenNames = parts.length > 1 ? parts[1].replace('<', ' ').trim().replaceAll(" +", " ") : "";
        return new String[]{surname, givenNames};
    }

    /**
     * Replaces the characters of the range; the value must have the range's length, so that the
     * positions of the other fields stay.
     */
    public void write(FieldRange range, String value) {
        final String old = read(range);
        if (value.length() != old.length())
            throw new MrzParseException("Value " + value + " does not fit", "range", range, format);
        lines[range.line] = lines[range.line].substring(0, range.start) + value + lines[range.line].substring(range.end);
    }

    /**
     * A YYMMDD date, returned as its six digits; throws if it is not a calendar date.
     */
    public String date(FieldRange range) {
        final String s = read(range);
        try {
            if (!s.matches("[0-9]{6}"))
                throw new ParseException(s, 0);
            final SimpleDateFormat f = new SimpleDateFormat("yyMMdd", Locale.US);
            f.setLenient(false);
            f.parse(s);
        } catch (ParseException e) {
            throw new MrzParseException("Invalid date " + s, "date", range, format);
        }
        return s;
    }

    /**
     * A country code (letters, fixed by toAlpha, fillers dropped), for example "D" from "D<<".
     */
    public String country(FieldRange range) {
        final char[] chars = read(range).toCharArray();
        for (int i = 0; i < chars.length; i++)
            chars[i] = toAlpha(chars[i]);
        final String code = new String(chars).replace("<", "");
        if (!code.matches("[A-Z]+"))
            throw new MrzParseException("Invalid country " + new String(chars), "country", range, format);
        return code;
    }

    /**
     * Checks the check digit at column col of line row against the characters of the range.
     */
    public void verifyCheckDigit(int col, int row, FieldRange range, String fieldName) {
        verifyCheckDigit(col, row, read(range), fieldName);
    }

    /**
     * Checks the check digit at column col of line row against the given characters; throws
     * MrzParseException naming the field when they differ.
     */
    public void verifyCheckDigit(int col, int row, String str, String fieldName) {
        final char digit = computeCheckDigitChar(str);
        final char printed = read(col, row).charAt(0);
        if (digit != printed)
            throw new MrzParseException("Check digit of " + fieldName + " is " + printed + ", expected " + digit, fieldName, new FieldRange(col, col + 1, row), format);
    }

    /**
     * Passes when the check digit of the characters is either of the two given digits.
     */
    public void verifyCheckDigit(String str, String fieldName, char digit, char otherDigit) {
        final char computed = computeCheckDigitChar(str);
        if (computed != digit && computed != otherDigit)
            throw new MrzParseException("Check digit of " + fieldName + " is " + digit + "/" + otherDigit + ", expected " + computed, fieldName, null, format);
    }
}
