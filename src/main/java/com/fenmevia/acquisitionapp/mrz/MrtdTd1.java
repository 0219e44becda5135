/*
 * Parses a three-line TD1 machine-readable zone into the fields inherited from MrzResult plus two
 * optional-data fields. parse first rewrites pipe-marked sex characters, then lets the superclass
 * parse the text, and then re-reads each field through one MrzParser that holds the lines. Every
 * field step catches its own failure, adds text to errors and sets valid to "N", so one bad field
 * never stops the rest. Some check-digit failures are retried with altered digits before being
 * reported, and mrzText is rebuilt from the parser's lines at the end.
 */
package com.fenmevia.acquisitionapp.mrz;

import org.apache.commons.lang3.StringUtils;

public class MrtdTd1 extends MrzResult {
    public String optional;

    public String optional2;

    public MrtdTd1 () {
        super(CardType.MRTD_TD1);
    }
    /**
     * Rewrites the sex character at index 7 of the second line; for example "8001014|||25..."
     * becomes "8001014M25...", because "|||" gives M and drops two extra characters, "||" gives M
     * and drops one, and a single "|" becomes F. "|||" is tested before "||" because any "|||"
     * also starts with "||". Lines shorter than 11 characters are left unchanged.
     */
    private static String normalizeSex(String mrz){
        String[] lines=mrz.split("\n");
        String sex="M";
        int offset=0;
        if(lines[1].length()>=11) {
            if ("|".equals(lines[1].substring(7, 8))) {
                if ("|||".equals(lines[1].substring(7, 10))) {
                    sex = "M";
                    offset = 2;
                } else if ("||".equals(lines[1].substring(7, 9))) {
                    sex = "M";
                    offset = 1;
                }else{
                    sex = "F";
                }
            } else
                sex = normalizeGender(lines[1].substring(7, 8));
            // offset skips the extra pipe characters, so the line gets shorter by offset
            // characters.
            lines[1] = lines[1].substring(0, 7) + sex + lines[1].substring(8 + offset, lines[1].length());
        }
        return StringUtils.join(lines,"\n");
    }
    @Override
    public void parse(String mrz) {
        // Runs before super.parse so that the superclass and the MrzParser below both see the
        // rewritten sex character.
        mrz=normalizeSex(mrz);
        super.parse(mrz);

        final MrzParser p = new MrzParser(mrz);
        // Resets whatever super.parse left, so errors and valid reflect only the checks below;
        // each message is appended with a leading space.
        errors="";
        valid="Y";
        //check for at least 3 lines and 30 characters per line
        try{
            String msg="";
            if (p.lines[0].length() != 30) {
                msg=" First line has " + p.lines[0].length()+ " characters.";
            }

            if (p.lines.length<3) {
                    msg+=(" Expecting 3 lines:Found"+p.lines.length);
            }else{
                if (p.lines[1].length() != 30) {
                    msg+=(" Second line has " + p.lines[1].length() + " characters.");
                }
                if (p.lines[2].length() != 30) {
                    msg+=(" Third line has " + p.lines[2].length() + " characters.");
                }
            }
            // Length problems are gathered into one message, so a single "Invalid Length-" entry
            // lists every bad line.
            if(StringUtils.isNotBlank(msg)){
                valid="N";
                errors+=" Invalid Length-"+msg;
            }
        }catch(Exception e){
            errors+=" Invalid Length";
            valid="N";

        }

        try {
            this.documentNumber = p.text(new FieldRange(5, 14, 0));
        } catch (Exception e) {
            this.errors=this.errors+" Invalid Document Number";
            this.valid="N";

        }

        try {
            this.optional = p.text(new FieldRange(15, 30, 0));
        } catch (Exception e) {
            this.errors=this.errors+" Invalid Optional Number";
            this.valid="N";

        }
        if(!isDocumentNumberCheckSkipped())
        {
            try
            {

                // Rewrites the check character with checkDigit's result before it is verified, so
                // the normalized character stays in the parser's lines.
                p.write(new FieldRange(14, 15, 0), this.checkDigit(p.read(new FieldRange(14, 15, 0))));
                p.verifyCheckDigit(14, 0, new FieldRange(5, 14, 0), "document number");

            }
            catch (final Exception e)
            {
                try
                {
                    //The document number may continue into the optional field
                    if (!StringUtils.isBlank(this.optional) && !this.optional.replace("<","").isEmpty()){
                        // Treats the document number as running on through the check character and
                        // all of optional but its last character, which then serves as the check
                        // digit; with optional "ABC7" the section is documentNumber + char 14 +
                        // "ABC" and the digit is checked at index 18.
                        final String documentNumberSection= this.documentNumber +p.read(new FieldRange(14, 15, 0))+this.optional.substring(0,this.optional.length()-1);
                        p.verifyCheckDigit(15+this.optional.length()-1, 0,documentNumberSection, "document number");
                    }
                    else
                        throw e;
                }
                catch(final Exception ex){

                    this.errors=this.errors+" Invalid Document Number Check digit";
                    this.valid="N";
                }
            }
        }

        try {
            p.write(new FieldRange(0, 6, 1), this.checkDigit(p.read(new FieldRange(0, 6, 1))));
            // The raw field is kept only after its check character has been normalized; if that
            // step fails, parseDate gives a second chance before birthDate becomes null.
            this.birthDate = p.read(new FieldRange(0, 6, 1));
        } catch (Exception e) {
            try {
                this.birthDate=parseDate(new FieldRange(0,6, 1), p);
            }catch(Exception e2){
                this.birthDate = null;
                this.errors=this.errors+" Invalid birth date";
                this.valid="N";
            }
        }

        try {

            p.write(new FieldRange(6, 7, 1), this.checkDigit(p.read(new FieldRange(6, 7, 1))));
            p.verifyCheckDigit(6, 1, new FieldRange(0, 6, 1), "date of birth");
        } catch (Exception e) {
            this.errors=this.errors+" Invalid birth date check digit";
            this.valid="N";

        }

        try {
            this.gender = p.read(7, 1);
        } catch (Exception e) {
            this.errors=this.errors+" Invalid Gender";
            this.valid="N";
        }

        try {
            p.write(new FieldRange(8, 14, 1), this.checkDigit(p.read(new FieldRange(8, 14, 1))));
            this.expiryDate = p.read(new FieldRange(8, 14, 1));
            // For issuing code "KYA" the date moves to kyaExpiryDate and expiryDate is cleared;
            // the composite check below is also skipped for this code.
            if("KYA".equalsIgnoreCase(p.read(new FieldRange(2, 5, 0)))) {
                this.kyaExpiryDate=expiryDate;
                this.expiryDate=null;
            }
        } catch (Exception e) {
            try {
                this.expiryDate=parseDate(new FieldRange(8,14, 1), p);
            }catch(Exception e2){
                this.expiryDate = null;
                this.errors=this.errors+" Invalid expiration date";
                this.valid="N";
            }
        }
        try {
            p.write(new FieldRange(14, 15, 1), this.checkDigit(p.read(new FieldRange(14, 15, 1))));
            p.verifyCheckDigit(14, 1, new FieldRange(8, 14, 1), "expiration date");
        } catch (Exception e) {
            this.errors=this.errors+" Invalid expiration date";
            this.valid="N";
        }

        try {
            // The nationality characters are written back after normalizeAlpha, so text and
            // the final mrzText use the normalized letters.
            p.write(new FieldRange(15, 18, 1), normalizeAlpha(p.read(new FieldRange(15, 18, 1))));
            this.nationality = p.text(new FieldRange(15, 18, 1));
        } catch (Exception e) {
            this.errors=this.errors+" Invalid Nationality";
            this.valid="N";

        }

        try {
            this.optional2 = p.text(new FieldRange(18, 29, 1));
        } catch (Exception e) {
            this.errors=this.errors+" Invalid Optional2 number";
            this.valid="N";
        }
        if(!isCompositeCheckSkipped())
        {
            try {
                if(!"KYA".equalsIgnoreCase(p.read(new FieldRange(2, 5, 0))))
                    p.verifyCheckDigit(29, 1, p.read(new FieldRange[] { new FieldRange(5, 30, 0), new FieldRange(0, 7, 1), new FieldRange(8, 15, 1), new FieldRange(18, 29, 1) }), "mrz");
            } catch (Exception e) {
                try {
                    //Retry with the composite check digit shifted by 3; the original digits are restored afterwards
                    final String compositeCheckDigit=p.read(new FieldRange(29,30,1));
                    final String s1=p.read(new FieldRange(8,14,1));
                    try{
                        // First retry adds 3 to the printed composite digit mod 10, e.g. 8 becomes
                        // 1. A non-numeric digit makes parseInt throw, and the nested catch then
                        // records the failure.
                        final int n=(Integer.parseInt(compositeCheckDigit)+3)%10;
                        final String compositeCheckDigitFixed=Integer.toString(n);
                        p.write(new FieldRange(29,30,1),compositeCheckDigitFixed);

                        p.verifyCheckDigit(29, 1, p.read(new FieldRange[] { new FieldRange(5, 30, 0), new FieldRange(0, 7, 1), new FieldRange(8, 15, 1), new FieldRange(18, 29, 1) }), "mrz");
                    }catch(final Exception ecf){
                        try{
                            final int n=(Integer.parseInt(compositeCheckDigit)+3)%10;
                            final String compositeCheckDigitFixed=Integer.toString(n);
                            p.write(new FieldRange(29,30,1),compositeCheckDigitFixed);

                            //Also rewrite the expiry date field from the parsed expiry date
                            final String fixedExpiryDate=formatDate(this.expiryDate);
                            // Second retry also replaces the expiry field with formatDate of the
                            // parsed expiryDate, for when the printed and parsed dates differ.
                            p.write(new FieldRange(8,14,1),fixedExpiryDate);

                            p.verifyCheckDigit(p.read(new FieldRange[] { new FieldRange(5, 30, 0), new FieldRange(0, 7, 1), new FieldRange(8, 15, 1), new FieldRange(18, 29, 1) }), "mrz",compositeCheckDigit.charAt(0),compositeCheckDigitFixed.charAt(0));
                        }catch(Exception ex){
                            this.errors=this.errors+" checkDigit validation Failed";
                            this.valid="N";
                        }
                    } finally {
                        // Always puts back the printed composite digit and expiry field, so
                        // mrzText keeps the original characters whichever retry passed.
                        p.write(new FieldRange(29,30,1),compositeCheckDigit);
                        p.write(new FieldRange(8,14,1),s1);
                    }

                }catch(Exception ex){
                    this.errors=this.errors+" checkDigit validation Failed";
                    this.valid="N";
                }
            }
        }


        try {
            // The whole third line is normalized to letters before it is read.
            p.write(new FieldRange(0, 30, 2), normalizeAlpha(p.read(new FieldRange(0, 30, 2))));
            setNames(p.readName(new FieldRange(0, 30, 2)));
        } catch (Exception e) {
            this.errors=this.errors+" Invalid Name";
            this.valid="N";

        }

        // Built from the parser's lines, so it includes every rewrite above except the composite
        // retries undone in the finally block.
        this.mrzText = StringUtils.join(p.lines, "\n");
    }

    @Override
    public String toString() {
        return "MRTD-TD1{" + super.toString() + ", optional=" + this.optional + ", optional2=" + this.optional2 + '}';
    }
}
