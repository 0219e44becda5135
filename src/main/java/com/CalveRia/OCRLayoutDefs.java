/*
 * Holds one downloaded OCR layout definition: country, state, document type and side fields, an
 * MRZ flag, the page Size, and the Components with their rectangles. GetTemplateInfoTask fills
 * instances through the setters and collects them in the static OCRLayoutDefsList, which its
 * lookup methods then search. That list is shared by the whole process and is rebuilt on each
 * download that yields template data.
 */
package com.CalveRia;

import java.util.ArrayList;

import org.opencv.core.Size;

public class OCRLayoutDefs {

    private String Name = "";
    private boolean MRZPresent;
    private String CountryCode = "";
    private String mrzCountryCode = "";
    private String DocumentTypeCode = "";
    private String Side = "";
    private String state = "";
    private String TemplateId = "";
    private ArrayList<Component> components = new ArrayList<>();
    /**
     * Null until setSize is called; the downloader always sets it, to 0 by 0 when no size is
     * given.
     */
    private Size size;

    public OCRLayoutDefs() {
    }

    /**
     * Shared by all instances and callers; GetTemplateInfoTask.parseTemplateDefXML clears and
     * refills it.
     */
    public static ArrayList<OCRLayoutDefs> OCRLayoutDefsList = new ArrayList<>();

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean getMRZPresent() {
        return MRZPresent;
    }

    public void setMRZPresent(boolean MRZPresent) {
        this.MRZPresent = MRZPresent;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    public String getMrzCountryCode() {
        return mrzCountryCode;
    }

    public void setMrzCountryCode(String mrzCountryCode) {
        this.mrzCountryCode = mrzCountryCode;
    }

    public String getDocumentTypeCode() {
        return DocumentTypeCode;
    }

    public void setDocumentTypeCode(String documentTypeCode) {
        DocumentTypeCode = documentTypeCode;
    }

    public String getSide() {
        return Side;
    }

    public void setSide(String side) {
        Side = side;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTemplateId() {
        return TemplateId;
    }

    public void setTemplateId(String templateId) {
        TemplateId = templateId;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds to it changes this definition.
     */
    public ArrayList<Component> getComponents() {
        return components;
    }

    public void setComponents(ArrayList<Component> components) {
        this.components = components;
    }

    /**
     * Returns the first component whose name is exactly MRZData, matched case-sensitively, or null
     * when there is none.
     */
    public Component getMrzComponent() {
        for (Component component : components) {
            if (component.getName().equals("MRZData")) {
                return component;
            }
        }
        return null;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }
}
