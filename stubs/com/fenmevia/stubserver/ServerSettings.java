/*
 * Part of the stand-in for the image-processing server (see ImageProcessingServerStub): what the
 * stand-in server is set up with. Tests change the public fields before (or between) requests.
 *
 * Defaults:
 *   loginId "demo_user", password "demo_password", merchantId "demo_merchant"  (the account that
 *     LoginRQ and every Security_Data is checked against; Application_Code is not checked)
 *   companyId "1001", companyName "Demo Company"
 *   subscribedServices: all 41 service IDs the SDK knows (comma list, SUBSCRIBED_SDK_SERVICES)
 *   modelKeyEnabled true: the login reply carries UNIQUE_KEY_ID, so the SDK asks for the passive
 *     face model; modelBytes null: the served model is a small generated flatbuffer-like file
 *     (identifier "TFL3" at byte 4), set modelBytes to serve another model
 *   forcedHttpStatus 0 (off): when set, every request gets that HTTP status and an empty body
 *     (200 gives an empty reply); replyDelayMillis 0: wait before each reply
 *   ocrLayouts / companyTemplates / xsltRows: the data of the three GetReportRQ reports, see
 *     the fields (a USA passport and a national ID card with MRZ, a California driving licence
 *     whose back carries an AAMVA PDF417 barcode read by the XSLT below).
 */
package com.fenmevia.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class ServerSettings {

    public volatile String loginId = "demo_user";
    public volatile String password = "demo_password";
    public volatile String merchantId = "demo_merchant";

    public volatile String companyId = "1001";
    public volatile String companyName = "Demo Company";
    public volatile String subscribedServices = "10,20,25,30,50,55,60,65,70,75,77,78,80,100,105,155,160,165,175,"
            + "180,185,186,190,191,200,300,305,310,320,330,360,361,400,401,410,500,505,510,515,620,660";

    /** Whether the login reply names a model key (UNIQUE_KEY_ID), which makes the SDK download the face model. */
    public volatile boolean modelKeyEnabled = true;
    /** The plain (unencrypted) model file served by the training-model download; null: a generated one. */
    public volatile byte[] modelBytes = null;

    /** 0: off; else every request is answered with this HTTP status and an empty body. */
    public volatile int forcedHttpStatus = 0;
    /** Milliseconds to wait before each reply (read-timeout paths). */
    public volatile long replyDelayMillis = 0;

    /**
     * GET_OCR_TEMPLATES: one JSON object per OCR layout, as the SDK reads them (Name, MRZPresent,
     * CountryCode, mrzCountryCode, DocumentTypeCode, Side, state, TemplateId, Size{x2,y2},
     * Component [{Name, Format, PreserveSpace, Type, x1, y1, x2, y2}]).
     */
    public final List<String> ocrLayouts = new ArrayList<>(Arrays.asList(
            layout("USA_Passport_TD3", "USA", "USA", "PP", "ID_FRONT", "", "5001", 1250, 880,
                    "MRZData", td3Mask(), 30, 690, 1220, 860),
            layout("USA_National_ID_TD1_Back", "USA", "USA", "NID", "ID_BACK", "", "5002", 856, 540,
                    "MRZData", td1Mask(), 20, 300, 836, 530)));

    /**
     * SEARCH_COMPANY_TEMPLATE_DETAILS rows, columns TemplateId, UsedAs, Country, State,
     * DocumentType, Side, BarcodeType (space separated zxing names).
     */
    public final List<String[]> companyTemplates = new ArrayList<>(Arrays.<String[]>asList(
            new String[]{"6001", "BARCODE", "USA", "CA", "DL", "ID_BACK", "PDF_417"}));

    /**
     * GET_XSLT_DATA rows, columns code, match_pattern, xslt (Base64 of an XSLT turning
     * &lt;Records&gt;&lt;Record&gt;line&lt;/Record&gt;..&lt;/Records&gt; into &lt;IDData&gt; leaves), is_disabled,
     * document_type_id, country_code, state, side. No value may hold a comma.
     */
    public final List<String[]> xsltRows = new ArrayList<>(Arrays.<String[]>asList(
            new String[]{"AAMVA_CA_DL", "ANSI", Base64.getEncoder().encodeToString(aamvaXslt().getBytes(StandardCharsets.UTF_8)),
                    "N", "DL", "USA", "CA", "ID_BACK"}));

    /** One OCR layout JSON with one text component (and the photo, an Image component the SDK drops). */
    public static String layout(String name, String country, String mrzCountry, String docType, String side,
                                String state, String templateId, int width, int height,
                                String componentName, String format, int x1, int y1, int x2, int y2) {
        return "{\"Name\":" + MiniJson.quote(name) + ",\"MRZPresent\":" + "MRZData".equals(componentName)
                + ",\"CountryCode\":" + MiniJson.quote(country) + ",\"mrzCountryCode\":" + MiniJson.quote(mrzCountry)
                + ",\"DocumentTypeCode\":" + MiniJson.quote(docType) + ",\"Side\":" + MiniJson.quote(side)
                + ",\"state\":" + MiniJson.quote(state) + ",\"TemplateId\":" + MiniJson.quote(templateId)
                + ",\"Size\":{\"x2\":" + width + ",\"y2\":" + height + "}"
                + ",\"Component\":[{\"Name\":" + MiniJson.quote(componentName) + ",\"Format\":" + MiniJson.quote(format)
                + ",\"PreserveSpace\":\"N\",\"Type\":\"Text\",\"x1\":" + x1 + ",\"y1\":" + y1 + ",\"x2\":" + x2 + ",\"y2\":" + y2 + "}"
                + ",{\"Name\":\"Photo\",\"Type\":\"Image\",\"x1\":0,\"y1\":0,\"x2\":" + (width / 3) + ",\"y2\":" + (height / 2) + "}]}";
    }

    /** Mask of a two-line, 44-character passport MRZ: A letter, N digit, I as read. */
    static String td3Mask() {
        return "II" + "AAA" + repeat('I', 39)
                + repeat('I', 9) + "N" + "AAA" + "NNNNNN" + "N" + "I" + "NNNNNN" + "N" + repeat('I', 14) + "I" + "N";
    }

    /** Mask of a three-line, 30-character ID card MRZ. */
    static String td1Mask() {
        return "II" + "AAA" + repeat('I', 9) + "I" + repeat('I', 15)
                + "NNNNNN" + "N" + "I" + "NNNNNN" + "N" + "AAA" + repeat('I', 11) + "N"
                + repeat('I', 30);
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** XSLT reading the element lines of an AAMVA driving-licence barcode (three-letter element ids). */
    static String aamvaXslt() {
        StringBuilder x = new StringBuilder();
        x.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">")
                .append("<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>")
                .append("<xsl:template match=\"/Records\"><IDData><xsl:for-each select=\"Record\">")
                .append("<xsl:variable name=\"r\" select=\"normalize-space(.)\"/><xsl:choose>")
                .append("<xsl:when test=\"contains($r,'DLDAQ')\"><IDNumber><xsl:value-of select=\"substring-after($r,'DLDAQ')\"/></IDNumber></xsl:when>");
        String[][] elements = {{"DAQ", "IDNumber"}, {"DAC", "FirstName"}, {"DCT", "FirstName"}, {"DCS", "LastName"},
                {"DAD", "MiddleName"}, {"DBB", "DateofBirth"}, {"DBD", "IssueDate"}, {"DBA", "ExpiryDate"},
                {"DAG", "AddressLine1"}, {"DAH", "AddressLine2"}, {"DAI", "City"}, {"DAJ", "State"},
                {"DAK", "ZipCode"}, {"DCG", "IssuingCountry"}};
        for (String[] e : elements) {
            x.append("<xsl:when test=\"starts-with($r,'").append(e[0]).append("')\"><").append(e[1])
                    .append("><xsl:value-of select=\"substring($r,4)\"/></").append(e[1]).append("></xsl:when>");
        }
        x.append("<xsl:when test=\"starts-with($r,'DBC')\"><Gender><xsl:choose>")
                .append("<xsl:when test=\"substring($r,4,1)='1'\">M</xsl:when>")
                .append("<xsl:when test=\"substring($r,4,1)='2'\">F</xsl:when>")
                .append("<xsl:otherwise><xsl:value-of select=\"substring($r,4)\"/></xsl:otherwise>")
                .append("</xsl:choose></Gender></xsl:when>")
                .append("</xsl:choose></xsl:for-each></IDData></xsl:template></xsl:stylesheet>");
        return x.toString();
    }
}
