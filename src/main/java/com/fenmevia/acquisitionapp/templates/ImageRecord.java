/*
 * Holds one labelled image entry with its data string and source; the static strings are names for
 * record kinds.
 */
package com.fenmevia.acquisitionapp.templates;

public class ImageRecord {
    private String kind = "IMAGE";
    public static String matchedTemplateType = "MatchedTemplate";
    public static String processedImageType = "ProcessedImage";
    public static String inputImageType = "InputImage";
    public static String componentType = "Component";
    public static String identificationTemplateType = "IdentificationTemplate";
    public String label = "";
    public String data = "";
    public String source = "";

    public ImageRecord(String lbl, String data, String src) {
        label = lbl;
        // Null data leaves the field as the empty string; line breaks are stripped, so "ab\r\ncd"
        // becomes "abcd".
        if (data != null)
            this.data = data.replaceAll("[\r\n]+", "");
        source = src;
    }
}
