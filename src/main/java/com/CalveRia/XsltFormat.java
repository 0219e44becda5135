/*
 * Plain data holder for one format entry: a code, a match pattern, XSLT text, a disabled flag kept
 * as text, and the document type, country, state and side it applies to, plus a list of barcode
 * types. Instances can be gathered in the static XsltList, which is shared process-wide.
 */
package com.CalveRia;

import java.util.ArrayList;

public class XsltFormat {

    private String code = "";
    private String matchPattern = "";
    private String xslt = "";
    /**
     * Held as a String rather than a boolean, so callers decide how its text is interpreted.
     */
    private String isDisabled = "";
    private String documentTypeId = "";
    private String countryCode = "";
    private String state = "";
    private String side = "";

    /**
     * Starts empty, and neither constructor fills it; it only changes through
     * setBarcodeTypeFromTemplate or by adding to the list that getBarcodeTypeFromTemplate returns.
     */
    private ArrayList<String> barcodeTypeFromTemplate = new ArrayList<>();
    /**
     * One list for the whole process; it starts empty and is not tied to any instance.
     */
    public static ArrayList<XsltFormat> XsltList = new ArrayList<XsltFormat>();

    public XsltFormat() {

    }

    /**
     * Copies all eight values as given, so null arguments replace the empty-string defaults.
     */
    public XsltFormat(String code, String matchPattern, String xslt, String isDisabled,
                      String documentTypeId, String countryCode, String state, String side) {
        this.code = code;
        this.matchPattern = matchPattern;
        this.xslt = xslt;
        this.isDisabled = isDisabled;
        this.documentTypeId = documentTypeId;
        this.countryCode = countryCode;
        this.state = state;
        this.side = side;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

    public String getXslt() {
        return xslt;
    }

    public void setXslt(String xslt) {
        this.xslt = xslt;
    }

    public String getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(String isDisabled) {
        this.isDisabled = isDisabled;
    }

    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(String documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    /**
     * Returns the live list, so changes made by the caller affect this object.
     */
    public ArrayList<String> getBarcodeTypeFromTemplate() {
        return barcodeTypeFromTemplate;
    }

    public void setBarcodeTypeFromTemplate(ArrayList<String> barcodeTypeFromTemplate) {
        this.barcodeTypeFromTemplate = barcodeTypeFromTemplate;
    }
}
