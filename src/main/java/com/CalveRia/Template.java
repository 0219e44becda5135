package com.CalveRia;

import java.util.ArrayList;

/**
 * One downloaded document template that reads a barcode: its id, what it is used as, the barcode
 * formats it allows, and the document type, country, state and side it is for. GenerateTemplateTask
 * fills templateList; GenerateXsltTask matches captures against it.
 */
public class Template {

    private String templateId = "";
    private String usedAs = "";
    private ArrayList<String> barcodeType = new ArrayList<>();
    private String documentTypeId = "";
    private String countryCode = "";
    private String state = "";
    private String side = "";

    public static ArrayList<Template> templateList = new ArrayList<Template>();

    public Template(String templateId, String usedAs, ArrayList<String> barcodeType, String documentTypeId,
                    String countryCode, String state, String side) {
        this.templateId = templateId;
        this.usedAs = usedAs;
        this.barcodeType = barcodeType;
        this.documentTypeId = documentTypeId;
        this.countryCode = countryCode;
        this.state = state;
        this.side = side;
    }

    public ArrayList<String> getBarcodeType() {
        return barcodeType;
    }

    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getState() {
        return state;
    }

    public String getSide() {
        return side;
    }

    @Override
    public String toString() {
        return "Template{" + templateId + ", " + usedAs + ", " + barcodeType + ", " + documentTypeId
                + ", " + countryCode + ", " + state + ", " + side + "}";
    }
}
