/*
 * The layout of a machine-readable zone, which decides the class that parses it:
 * MRTD_TD1 (3x30, MrtdTd1), MRTD_TD2 (2x36) and MRTD_TD3 (2x44, passports; both read by
 * MrzResult itself), FRENCH_ID (2x36 starting "IDFRA", FrenchCard), SLOVAK_ID_234 (2x34,
 * TwoLine34Document) and CUSTOM (a layout given as text, MrzCard).
 */
package com.fenmevia.acquisitionapp.mrz;

public enum CardType {
    MRTD_TD1,
    MRTD_TD2,
    MRTD_TD3,
    FRENCH_ID,
    SLOVAK_ID_234,
    CUSTOM
}
