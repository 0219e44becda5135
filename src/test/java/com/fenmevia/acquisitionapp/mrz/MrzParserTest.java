/*
 * Feeds three hand-built machine-readable zones to MrzParser.parse: a three-line ID card, a
 * two-line passport and a two-line French ID. It checks the result type, the errors text and the
 * field map from MrzParser.toMap. Each test then alters one check digit and expects MRZValid to
 * drop to N with the matching error messages. A single line of text must throw MrzParseException.
 */
package com.fenmevia.acquisitionapp.mrz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

// Robolectric because MrzParseException logs through android.util.Log.
// The zones below are built from the ICAO 9303 rules (check digits weighted 7-3-1).
@RunWith(RobolectricTestRunner.class)
public class MrzParserTest {

    /**
     * With A=10 and B=11, the document number AB1234567 weighs to 70+33+1+14+9+4+35+18+7 = 191, so
     * its check digit is 1. The birth date 740812 weighs to 49+12+0+56+3+2 = 122, which gives the
     * 2 after it.
     */
    static final String TD1 = "I<UTOAB12345671<<<<<<<<<<<<<<<\n"
            + "7408122F3004157UTO<<<<<<<<<<<4\n"
            + "ERIKSSON<<ANNA<MARIA<<<<<<<<<<";
    /**
     * X counts 33, so X12345678 weighs to 345 and has check digit 5. The birth date 850315 weighs
     * to 56+15+0+21+3+5 = 100, hence the 0 that td3Passport later turns into 1.
     */
    static final String TD3 = "P<UTODOE<<JOHN<PAUL<<<<<<<<<<<<<<<<<<<<<<<<<\n"
            + "X123456785UTO8503150M3001019<<<<<<<<<<<<<<<0";
    /**
     * The twelve digits 880692310285 at the start of the second line weigh to 218, so the document
     * number check digit after them is 8; frenchIdCard changes it to 9.
     */
    static final String FRENCH = "IDFRAMARTIN<<<<<<<<<<<<<<<<<<<750123\n"
            + "8806923102858SOPHIE<<CLAIRE8001014F5";

    @Test
    public void td1IdCard() {
        // An O read for the 0 in the birth date is fixed, and the fixed text is what MRZData holds.
        MrzResult r = MrzParser.parse(TD1.replace("7408122F", "74O8122F"));
        assertTrue(r instanceof MrtdTd1);
        assertEquals("", r.errors);
        Map<String, String> map = MrzParser.toMap(r);
        assertEquals("Y", map.get("MRZValid"));
        assertEquals("ERIKSSON", map.get("LastName"));
        assertEquals("ANNA MARIA", map.get("FirstName"));
        assertEquals("AB1234567", map.get("IDNumber"));
        assertEquals("740812", map.get("DateofBirth"));
        assertEquals("300415", map.get("ExpiryDate"));
        assertEquals("F", map.get("Gender"));
        assertEquals("UTO", map.get("IssuingCountry"));
        assertEquals("UTO", map.get("Nationality"));
        // MRZData must equal the untouched TD1, so the map carries the corrected text rather than
        // the input with the letter O.
        assertEquals(TD1, map.get("MRZData"));

        // The number still weighs to 191 against the new digit 2, so both the document number
        // check and the overall check must fail.
        r = MrzParser.parse(TD1.replace("AB12345671", "AB12345672"));
        assertEquals("N", MrzParser.toMap(r).get("MRZValid"));
        assertTrue(r.errors, r.errors.contains("Invalid Document Number Check digit"));
        assertTrue(r.errors, r.errors.contains("checkDigit validation Failed"));
    }

    @Test
    public void td3Passport() {
        MrzResult r = MrzParser.parse(TD3);
        assertEquals(CardType.MRTD_TD3, r.cardType);
        assertEquals(MrzFormat.Passport, r.format);
        assertEquals("", r.errors);
        Map<String, String> map = MrzParser.toMap(r);
        assertEquals("Y", map.get("MRZValid"));
        assertEquals("DOE", map.get("LastName"));
        assertEquals("JOHN PAUL", map.get("FirstName"));
        assertEquals("X12345678", map.get("IDNumber"));
        assertEquals("850315", map.get("DateofBirth"));
        assertEquals("300101", map.get("ExpiryDate"));
        assertEquals("M", map.get("Gender"));

        r = MrzParser.parse(TD3.replace("8503150M", "8503151M"));
        assertEquals("N", MrzParser.toMap(r).get("MRZValid"));
        assertTrue(r.errors, r.errors.contains("Invalid birth date check digit"));
        assertTrue(r.errors, r.errors.contains("checkDigit validation Failed"));
    }

    @Test
    public void frenchIdCard() {
        MrzResult r = MrzParser.parse(FRENCH);
        assertTrue(r instanceof FrenchCard);
        assertEquals("", r.errors);
        Map<String, String> map = MrzParser.toMap(r);
        assertEquals("Y", map.get("MRZValid"));
        assertEquals("MARTIN", map.get("LastName"));
        assertEquals("SOPHIE CLAIRE", map.get("FirstName"));
        assertEquals("880692310285", map.get("IDNumber"));
        assertEquals("800101", map.get("DateofBirth"));
        assertEquals("F", map.get("Gender"));
        assertEquals("FRA", map.get("IssuingCountry"));

        r = MrzParser.parse(FRENCH.replace("8806923102858", "8806923102859"));
        assertEquals("N", MrzParser.toMap(r).get("MRZValid"));
        assertTrue(r.errors, r.errors.contains("Invalid Document Number Check digit"));
    }

    @Test(expected = MrzParseException.class)
    public void rejectsTextOfOneLine() {
        MrzParser.parse("P<UTODOE<<JOHN");
    }
}
