/*
 * One captured fingerprint as the readers and the four-finger capture hand it to FormData: the
 * template (Base64 image or WSQ/RAW data), the finger it belongs to, its NFIQ score, the reader's
 * model and serial number, and the data format. FormData encrypts and decrypts the template in place.
 */
package com.fenmevia.fingerprintcapture;

public class FingerprintRecord {

    private String template;
    private String fingerType;
    private String nfiq;
    private String model;
    private String serialNumber;
    private String type;

    public FingerprintRecord(String template, String fingerType, String nfiq, String model, String serialNumber, String type) {
        this.template = template;
        this.fingerType = fingerType;
        this.nfiq = nfiq;
        this.model = model;
        this.serialNumber = serialNumber;
        this.type = type;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * The data sent for this record: the template.
     */
    public String getData() {
        return template;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The data format (e.g. JPEG, WSQ, RAW), sent as "FORMAT".
     */
    public String getType() {
        return type;
    }

}
