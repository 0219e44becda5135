/*
 * Parses a custom MRZ by reading the inherited layout text, in which each line lists fields as
 * named lengths. parseLayout turns that text into per-line character ranges in layout order. parse
 * then walks those ranges and sends each known field name to its typed member, or to extraFields
 * if the name is not known. Problems build up in errors, and most of them also set valid to "N". A
 * CheckDigit entry checks the field placed just before it, and a FinalCheckDigit entry checks a
 * joined string of the fields it lists together with their check digits.
 */
package com.fenmevia.acquisitionapp.mrz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MrzCard extends MrzResult {

    /**
     * Insertion order matters: parse pairs each CheckDigit entry with the entry before it. A
     * repeated name keeps only its last range, at the position where it first appeared.
     */
    private Map<String, FieldRange> fieldRanges = new LinkedHashMap<>();
    /**
     * Field names taken from the FinalCheckDigit entry, in the order listed; parse joins their
     * characters in this order.
     */
    private List<String> checkDigitFields = new ArrayList<>();

    public MrzCard() {
        super(CardType.CUSTOM);
    }

    private final String blockPattern = "(<[a-zA-Z0-9]+>\\[[0-9]+\\])";
    private final String fieldPattern = "<([a-zA-Z0-9]+)>\\[([0-9]+)\\]";
    /**
     * The bracket here holds comma-separated field names instead of a digit length, so
     * blockPattern does not match this entry and it is handled on its own.
     */
    private final String finalCheckPattern = "<(FinalCheckDigit)>\\[([a-zA-Z,0-9]+)\\]";

    // Each layout line lists fields as <Name>[length]; positions are assigned in order of appearance.
    private void parseLayout() {
        fieldRanges.clear();
        checkDigitFields.clear();
        if (StringUtils.isNotBlank(layout)) {
            String[] lines = layout.split("\n");
            Pattern blockPat = Pattern.compile(blockPattern);
            Pattern fieldPat = Pattern.compile(fieldPattern);
            Pattern finalPat = Pattern.compile(finalCheckPattern);

            for (int i = 0; i < lines.length; i++) {
                // Offsets restart on every layout line and ranges run end-exclusive. For example,
                // "<MrzCode>[2]<IssuingCountry>[3]" gives MrzCode 0–2 and IssuingCountry 2–5 on
                // that line.
                int start = 0;
                Matcher blockMatcher = blockPat.matcher(lines[i]);
                while (blockMatcher.find()) {
                    // The block is matched again only to pull out the name and length groups; both
                    // patterns have the same shape, so this always finds a match.
                    Matcher fieldMatcher = fieldPat.matcher(blockMatcher.group(1));
                    if (fieldMatcher.find()) {
                        String fieldName = fieldMatcher.group(1);
                        int length = Integer.parseInt(fieldMatcher.group(2));
                        FieldRange range = new FieldRange(start, start + length, i);
                        start += length;
                        if ("CheckDigit".equalsIgnoreCase(fieldName))
                            fieldName = fieldName + "#" + fieldRanges.size();
                        fieldRanges.put(fieldName, range);
                    }
                }

                Matcher finalMatcher = finalPat.matcher(lines[i]);
                if (finalMatcher.find()) {
                    String checkFields = finalMatcher.group(2);
                    if (StringUtils.isNotBlank(checkFields))
                        checkDigitFields.addAll(Arrays.asList(checkFields.split(",")));
                    // The final check digit takes one character right after the last sized field
                    // on its line, wherever it is written on that line. If those fields total 43
                    // characters, it sits at 43–44.
                    FieldRange range = new FieldRange(start, start + 1, i);
                    fieldRanges.put("FinalCheckDigit", range);
                }
            }

        }
    }

    @Override
    public void parse(String mrz) {
        MrzParser parser = new MrzParser(mrz);
        // The ranges must exist before the loop; with a blank layout there are none, so parse
        // reads no fields and valid stays "Y".
        parseLayout();
        errors = "";
        valid = "Y";
        Map.Entry<String, FieldRange> previous = null;
        Map<String, String> values = new LinkedHashMap<>();
        String checkChars = "";
        for (Map.Entry<String, FieldRange> entry : fieldRanges.entrySet()) {
            String key = entry.getKey();
            // The type and subtype come from the first two characters of the whole input, whatever
            // range the layout gives. A failure here, or on Name, adds an error but leaves valid
            // unchanged.
            if ("MrzCode".equalsIgnoreCase(key)) {
                try {
                    format = MrzFormat.parse(mrz);
                    this.documentType = mrz.charAt(0);
                    this.documentSubtype = mrz.charAt(1);
                } catch (Exception e) {
                    errors += " Invalid " + key;
                }
            } else if ("Name".equalsIgnoreCase(key)) {
                try {
                    setNames(parser.readName(entry.getValue()));
                } catch (Exception e) {
                    errors += " Invalid Name";
                }
            } else if ("DateofBirth".equalsIgnoreCase(key)) {
                try {
                    // The range is rewritten with checkDigit's result for its current
                    // characters before the date is read. If either step throws, parseDate is
                    // tried instead, and only when both fail is the field marked invalid.
                    parser.write(entry.getValue(), checkDigit(parser.read(entry.getValue())));
                    this.birthDate = parser.date(entry.getValue());
                } catch (Exception e) {
                    try {
                        this.birthDate = parseDate(entry.getValue(), parser);
                    } catch (Exception ex) {
                        errors += " Invalid dateOfBirth";
                        valid = "N";
                    }
                }
            } else if ("ExpiryDate".equalsIgnoreCase(key)) {
                try {
                    parser.write(entry.getValue(), checkDigit(parser.read(entry.getValue())));
                    this.expiryDate = parser.date(entry.getValue());
                } catch (Exception e) {
                    try {
                        this.expiryDate = parseDate(entry.getValue(), parser);
                    } catch (Exception ex) {
                        errors += " Invalid expiration date";
                        valid = "N";
                    }
                }
            } else if ("IDNumber".equalsIgnoreCase(key)) {
                try {
                    this.documentNumber = parser.text(entry.getValue());
                } catch (Exception e) {
                    errors += " Invalid Document Number";
                    valid = "N";
                }
            } else if ("IssuingCountry".equalsIgnoreCase(key)) {
                try {
                    this.issuingCountry = parser.country(entry.getValue());
                } catch (Exception e) {
                    errors += " Invalid Issuing Country";
                    valid = "N";
                }
            } else if ("Nationality".equalsIgnoreCase(key)) {
                try {
                    this.nationality = parser.country(entry.getValue());
                } catch (Exception e) {
                    errors += " Invalid Nationality";
                    valid = "N";
                }
            } else if ("Gender".equalsIgnoreCase(key)) {
                try {
                    // Only the start offset and line of the range are used; the declared length is
                    // ignored.
                    this.gender = parser.read(entry.getValue().start, entry.getValue().line);
                } catch (Exception e) {
                    errors += " Invalid Gender";
                    valid = "N";
                }
            } else if ("CheckDigit".equalsIgnoreCase(StringUtils.substringBefore(key, "#")) && previous != null) {
                // Stored as, for example, "DateofBirth_CheckDigit" so that the final composite can
                // include it.
                values.put(previous.getKey() + "_CheckDigit", parser.read(entry.getValue()));
                if ("IDNumber".equalsIgnoreCase(previous.getKey())) {
                    // The document number's digit is checked against the parsed documentNumber
                    // text, and only when isDocumentNumberCheckSkipped() is false; any other field is checked
                    // against its own range.
                    if (!isDocumentNumberCheckSkipped()) {
                        try {
                            parser.verifyCheckDigit(entry.getValue().start, entry.getValue().line, documentNumber, "document number");
                        } catch (Exception e) {
                            errors += " Invalid Document Number Check digit";
                            valid = "N";
                        }
                    }
                } else {
                    try {
                        parser.verifyCheckDigit(entry.getValue().start, entry.getValue().line, previous.getValue(), previous.getKey());
                    } catch (Exception e) {
                        errors += " Invalid " + previous.getKey();
                        valid = "N";
                    }
                }
            } else {
                extraFields.put(key, parser.text(entry.getValue()));
            }
            previous = entry;
            // Every entry, check digits included, is recorded in values as its raw characters.
            values.put(key, parser.read(entry.getValue()));
        }

        // Example: with "IDNumber,DateofBirth", the composite is the ID characters, then their
        // check digit, then the date characters, then their digit. Names with no recorded value
        // are skipped. The lookups are case-sensitive, unlike the dispatch above, so each listed
        // name must match the spelling in the layout.
        if (CollectionUtil.isNotEmpty(checkDigitFields)) {
            for (String field : checkDigitFields) {
                if (values.get(field) != null)
                    checkChars += values.get(field);
                if (values.get(field + "_CheckDigit") != null)
                    checkChars += values.get(field + "_CheckDigit");
            }
            try {
                parser.verifyCheckDigit(fieldRanges.get("FinalCheckDigit").start, fieldRanges.get("FinalCheckDigit").line, checkChars, "mrz");
            } catch (Exception e) {
                e.printStackTrace();
                errors += "  checkDigit validation Failed";
                valid = "N";
            }
        }
        // The joined lines include every in-place write made above.
        mrzText = StringUtils.join(parser.lines, "\n");
    }

    @Override
    public String toString() {
        // Custom fields that have no typed member are added to the base text.
        return super.toString() + " " + extraFields;
    }
}
