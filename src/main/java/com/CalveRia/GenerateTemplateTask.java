/*
 * Fetches company template details from an ID server in the background and turns them into
 * Template objects. generateTemplateRequest rewrites the configured URL to its service/ids/
 * endpoint, builds a report request XML with escaped credentials, posts it, flattens the response
 * into an ordered element-name-to-text map, and passes that map to readTemplate. readTemplate uses
 * the comma-separated Field_Names header to find each column's position within every ||-separated
 * Field_Values row. For each row that has a barcode type, it appends a Template to the shared
 * static Template.templateList. Exceptions are caught and printed rather than thrown to the
 * caller.
 */
package com.CalveRia;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * AsyncTask for Generating Template
 */
public class GenerateTemplateTask extends AsyncTask<String, String, String> {
    private String loginId = "";
    private String password = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String appCode = "";
    private Activity activityContext;
    private boolean isCallBack;
    public static String barcodeExtractData = "";
    /**
     * When a row lists this barcode type among others, it replaces that row's whole barcode list.
     */
    public static String PDF_417_Format = "PDF_417";


    public GenerateTemplateTask(Activity context, String loginId, String password, String idServerUrl, String merchantId, boolean isCallBack, String appCode) {
        this.loginId = loginId;
        this.password = password;
        this.idServerUrl = idServerUrl;
        this.merchantId = merchantId;
        this.activityContext = context;
        this.isCallBack = isCallBack;
        this.appCode = appCode;
    }

    @Override
    protected String doInBackground(String... params) {
        // The params are ignored and the result is always null, so output reaches callers only
        // through resultMap and Template.templateList.
        generateTemplateRequest();
        return null;
    }

    /**
     * Holds the map parsed from the last non-blank response; it stays an empty map when the
     * request fails or the response is blank.
     */
    Map<String,String> resultMap = new HashMap<>();

    private void generateTemplateRequest() {
        String respXml;
        try {
            try {
                final String[] splitUrlArr = idServerUrl.split("service");
                if (splitUrlArr.length > 0) {
                    idServerUrl = splitUrlArr[0] + "service/ids/";
                }
            } catch (final Exception e) {
                Log.d("DownloadTemplateTask", "DownloadTemplateTask Exc : " + e);
            }
            final String requestXML = generateRequestXML(loginId, password, merchantId);
            // Log the request with the password masked
            SdkUtils.logBlock("DownloadTemplateTask Request XML", generateRequestXML(loginId, "****", merchantId));
            final HttpXmlClient hxc = new HttpXmlClient(true);
            // The real request, with the actual password, is the one posted; the masked copy above
            // exists only for logging.
            respXml = hxc.postXmlLogged(requestXML, idServerUrl, false);
            SdkUtils.logBlock("DownloadTemplateTask Response XML", respXml);
            // A blank response skips parsing, so resultMap and the template list keep their
            // earlier contents.
            if (!SdkUtils.isBlank(respXml)) {
                resultMap = convertTransformedXMLToMap(respXml);
                readTemplate(resultMap);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generating XML for web service API.
     */
    protected String generateRequestXML(final String loginID, final String password, final String merchantId) {
        final StringBuilder xml = new StringBuilder();
        // Only the four escaped values vary between calls; the report name, parameters and output
        // options are fixed text.
        xml.append("<Interface>")
                .append("<Data_Interface>")
                .append("<GetReportRQ>")
                .append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>")
                .append("<Login_Id>" + escapeXml(loginID) + "</Login_Id>")
                .append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>")
                .append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append("</Security_Data>")
                .append("<ReportRequest_Data>")
                .append("<Report_Name>SEARCH_COMPANY_TEMPLATE_DETAILS</Report_Name>")
                .append("<Report_Parameters>")
                .append("<Parameter_Name>COMPANY_HIEARCHY</Parameter_Name>")
                .append("<Parameter_Value>Y</Parameter_Value>")
                .append("</Report_Parameters>")
                .append("<Report_Output>")
                .append("<Skip_Filter>N</Skip_Filter>")
                .append("<Report_Output_Type>").append("<On_Line>Y</On_Line>")
                .append("</Report_Output_Type>")
                .append("</Report_Output>")
                .append("</ReportRequest_Data>")
                .append("</GetReportRQ>")
                .append("</Data_Interface>")
                .append("</Interface>");
        return xml.toString();
    }

    // Escapes markup characters so values cannot alter the request structure
    private static String escapeXml(String value) {
        // A null value stays null, and string concatenation then writes the literal text "null"
        // into the element.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Convert String XML to Map.
     *
     * @param transformedXML  String
     * @return  map of element names to their text values.
     */
    private Map<String, String> convertTransformedXMLToMap(String transformedXML) {
        String element = "";
        int field_index = 0;
        // LinkedHashMap keeps document order, so the numbered Field_Values keys are later visited
        // in the order the rows appeared.
        Map<String, String> data = new LinkedHashMap<String, String>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(transformedXML));
            int eventType = xpp.getEventType();

            String text = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Cleared at each start tag so an element with no text of its own does not
                        // pick up text left over from an earlier element.
                        text = null;
                        element = name;
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText().trim();
                        break;
                    case XmlPullParser.END_TAG:
                        if (!SdkUtils.isBlank(text)) {
                            // Strips newlines and '@' characters, so "A@B\nC" becomes "ABC".
                            text = text.replaceAll("[\n@]", "");
                        }
                        if (!SdkUtils.isBlank(text)) {
                            // Uses the last start tag's name, which matches the closing name for
                            // leaf elements; repeated Field_Values become Field_Values_0,
                            // Field_Values_1 and so on, while other repeated names overwrite, so
                            // only their last value is kept.
                            if ("Field_Values".equalsIgnoreCase(element)) {
                                data.put(element + "_" + field_index, text.trim());
                                field_index++;
                            } else {
                                data.put(name, text.trim());
                            }
                        }
                        // Reset so the enclosing element's end tag, which comes next, finds no
                        // text and is not stored.
                        text = "";
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // A parse error stops the loop, but the entries collected before it are still
            // returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Get Template details from map.
     */
    private void readTemplate(Map<String, String> hashMapData) {

        int templateIdIndex = -1, usedAsIndex = -1, BarcodeTypeIndex = -1, countryIndex = -1, doctypeIndex = -1,
                stateIndex = -1, sideIndex = -1;

        if (null == hashMapData || hashMapData.isEmpty()) {
            return;
        }

        if (hashMapData.containsKey("Field_Names")) {
            // Spaces are removed before splitting, so "TemplateId, UsedAs" yields "TemplateId" and
            // "UsedAs"; a column missing from the header gets -1, and without any header every
            // index stays -1.
            List<String> fieldNames = Arrays.asList(hashMapData.get("Field_Names").replace(" ", "").split(","));
            templateIdIndex = fieldNames.indexOf("TemplateId");
            usedAsIndex = fieldNames.indexOf("UsedAs");
            countryIndex = fieldNames.indexOf("Country");
            stateIndex = fieldNames.indexOf("State");
            doctypeIndex = fieldNames.indexOf("DocumentType");
            sideIndex = fieldNames.indexOf("Side");
            BarcodeTypeIndex = fieldNames.indexOf("BarcodeType");
        }

        for (Map.Entry<String, String> set : hashMapData.entrySet()) {
            String key = set.getKey();
            String value = set.getValue();
            // Entries with empty keys or values are skipped.
            if (key.isEmpty() || value.isEmpty()) {
                continue;
            }
            // Matches the numbered keys produced by convertTransformedXMLToMap, one per data row.
            if (key.contains("Field_Values")) {
                // The -1 limit keeps trailing empty fields, so "T1||Front||" still gives three
                // entries and positions line up with the header.
                List<String> tempList = Arrays.asList(hashMapData.get(key).split("\\|\\|", -1));
                String templateId = "";
                String usedSide = "";
                String barcodeType = "";
                String documentType = "";
                String country = "";
                String state = "";
                String side = "";
                ArrayList<String> barcodeTypeArrList = new ArrayList<>();

                if (templateIdIndex != -1) {
                    templateId = tempList.get(templateIdIndex);
                }

                if (usedAsIndex != -1) {
                    usedSide = tempList.get(usedAsIndex);
                }

                if (doctypeIndex != -1) {
                    documentType = tempList.get(doctypeIndex);
                }

                if (countryIndex != -1) {
                    country = tempList.get(countryIndex);
                }

                if (stateIndex != -1) {
                    state = tempList.get(stateIndex);
                }

                if (sideIndex != -1) {
                    side = tempList.get(sideIndex);
                }

                // With header "TemplateId,UsedAs,BarcodeType" and row "T1||Front||PDF_417
                // QR_CODE", the barcode type is the third field, which splits on spaces into
                // ["PDF_417", "QR_CODE"].
                if (BarcodeTypeIndex != -1 && tempList.size() > BarcodeTypeIndex) {
                    barcodeType = tempList.get(BarcodeTypeIndex);
                    if (!SdkUtils.isBlank(barcodeType)) {
                        barcodeTypeArrList = new ArrayList(Arrays.asList(barcodeType.split(" ")));
                        // Because that list contains PDF_417, it is reduced to ["PDF_417"] alone.
                        if (barcodeTypeArrList.contains(PDF_417_Format)) {
                            barcodeTypeArrList.clear();
                            barcodeTypeArrList.add(PDF_417_Format);
                        }
                    }
                }
                // Rows with a blank barcode type, including every row when the header has no
                // BarcodeType column, produce no Template.
                if (!SdkUtils.isBlank(barcodeType)) {
                    Template template = new Template(templateId, usedSide, barcodeTypeArrList, documentType, country, state, side);
                    // The list is static and is only appended to here, so each run adds to
                    // templates from earlier runs.
                    Template.templateList.add(template);
                }
            }
        }
        Log.d("Template", Template.templateList + "");
    }
}
