/*
 * Downloads a table of barcode-to-XSLT rules from an identity server on a background AsyncTask
 * thread, then turns scanned barcode text into field maps with those rules. doInBackground builds
 * a login request XML, posts it, flattens the XML reply into an ordered map, and splits each
 * Field_Values row using the column order given in Field_Names. Each row is appended as an
 * XsltFormat to the shared static XsltFormat.XsltList, and the map is handed to a listener on the
 * UI thread. The static helpers later pick a template and XSLT node by country, state, document
 * type and side, decode a barcode from a bitmap, run its text through the Base64-encoded XSLT, and
 * wrap the fields in an IDData JSON object that is stored in barcodeExtractData or returned.
 */
package com.CalveRia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.Result;
import com.fenmevia.acquisitionapp.scan.BarcodeDecoder;
import com.fenmevia.acquisitionapp.scan.XmlRecords;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.client.DownloadXsltResultListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.FormData;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The String parameters and the String result are not used; doInBackground ignores its arguments
 * and returns null, and the outcome reaches callers only through the listener callback.
 */
public class GenerateXsltTask extends AsyncTask<String, String, String> {

    private String loginId = "";
    private String password = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String appCode = "";
    private Activity activityContext;
    private boolean isCallBack;

    /**
     * Static, so it is shared by every instance and thread; saveConvertBarcodeData writes it and
     * the one-argument barcodeScanErrorMessage reads it, and it keeps its last value until a later
     * non-empty save replaces it.
     */
    public static String barcodeExtractData = "";

    //A map to store the response fields of the xslt download
    Map<String, String> resultMap = new HashMap<>();

    /**
     * isCallBack decides whether a listener is notified at the end of generateXsltRequest;
     * activityContext is used only to post that notification to the UI thread.
     */
    public GenerateXsltTask(Activity activityContext, String loginId, String password, String idServerUrl, String merchantId, boolean isCallBack, String appCode) {
        this.loginId = loginId;
        this.password = password;
        this.idServerUrl = idServerUrl;
        this.merchantId = merchantId;
        this.activityContext = activityContext;
        this.isCallBack = isCallBack;
        this.appCode = appCode;
    }

    @Override
    protected String doInBackground(String... strings) {
        generateXsltRequest();
        return null;
    }

    private void generateXsltRequest() {
        String result = "";
        try {
            String[] buffer = idServerUrl.split("service");
            if (buffer.length > 0) {
                idServerUrl = buffer[0] + "service/ids/";
            }
        } catch (Exception exc) {
            Log.d("DownloadXsltTask", "GenerateXsltTask Exc : " + exc);
        }
        try {
            // The request is built twice so that the copy sent carries the real password while the
            // logged copy carries "****".
            String requestXML = generateRequestXML(loginId, password, merchantId);
            //the password is masked in the logged copy of the request
            SdkUtils.logBlock("DownloadXsltTask Request XML", generateRequestXML(loginId, "****", merchantId));
            HttpXmlClient xmlClient = new HttpXmlClient(true);
            String responseXML = xmlClient.postXmlLogged(requestXML, idServerUrl, false);
            SdkUtils.logBlock("DownloadXsltTask Response XML", responseXML);
            // A blank response leaves resultMap as the empty HashMap, which the callback below
            // reports as an error status.
            if (!SdkUtils.isBlank(responseXML)) {
                //the response is in XML parse it in resultMap where key = xml tag and value is xml values in that tag.
                resultMap = convertTransformedXMLToMap(responseXML);
                //we will send this resultMap to developer and from the result map we will read further and set xslt
                readXsltFormat(resultMap);
            }
        } catch (Exception exc) {
            // Exceptions are only printed; the callback below still runs with whatever resultMap
            // held when the failure happened.
            exc.printStackTrace();
        }

        if (isCallBack) {
            // The listener runs on the main thread, and the Runnable reads the task's resultMap
            // field as it stands after the request.
            activityContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the image-processing response listener when one is registered,
                    // otherwise the general SDK listener cast to DownloadXsltResultListener; in
                    // both branches a non-empty map gives SUCCESS, and an empty map gives
                    // SdkPaths.lastStatusCode when it is set and SOME_ERROR_OCCURRED when it is
                    // null.
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        if (resultMap.isEmpty()) {
                            if (null == SdkPaths.lastStatusCode) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            } else {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
                            }
                        } else {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    } else {
                        if (resultMap.isEmpty()) {
                            if (null == SdkPaths.lastStatusCode) {
                                ((DownloadXsltResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                            } else {
                                ((DownloadXsltResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
                            }
                        } else {
                            ((DownloadXsltResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    }
                }
            });
        }
    }

    /**
     * Every caller-supplied value, and the appCode field, is passed through escapeXml10 so
     * characters such as & and < become entities; the report name GET_XSLT_DATA and the
     * Skip_Filter and On_Line flags are fixed.
     */
    protected String generateRequestXML(String loginId, String securityCode, String merchantId) {
        StringBuilder retVal = new StringBuilder();
        retVal.append("<Interface>");
        retVal.append("<Data_Interface>");
        retVal.append("<GetReportRQ>");
        retVal.append("<Security_Data>");
        retVal.append("<Unique_Data>");
        retVal.append("<Login_Data>");
        retVal.append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>");
        retVal.append("<Application_Code>" + StringEscapeUtils.escapeXml10(appCode) + "</Application_Code>");
        retVal.append("</Login_Data>");
        retVal.append("</Unique_Data>");
        retVal.append("<Password>" + StringEscapeUtils.escapeXml10(securityCode) + "</Password>");
        retVal.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>");
        retVal.append("</Security_Data>");

        retVal.append("<ReportRequest_Data>");
        retVal.append("<Report_Name>GET_XSLT_DATA</Report_Name>");
        retVal.append("<Report_Output>");

        retVal.append("<Skip_Filter>N</Skip_Filter>");
        retVal.append("<Report_Output_Type>");

        retVal.append("<On_Line>Y</On_Line>");
        retVal.append("</Report_Output_Type>");
        retVal.append("</Report_Output>");
        retVal.append("</ReportRequest_Data>");
        retVal.append("</GetReportRQ>");
        retVal.append("</Data_Interface>");
        retVal.append("</Interface>");

        return retVal.toString();
    }

    /**
     * Flattens the reply into name-to-text pairs for leaf elements; a repeated element name
     * overwrites its earlier value, except Field_Values, which is stored as Field_Values_0,
     * Field_Values_1 and so on in document order. LinkedHashMap keeps that insertion order for
     * readXsltFormat, and a parse error returns whatever was collected before it.
     */
    private Map<String, String> convertTransformedXMLToMap(String xmlData) {
        XmlPullParserFactory pullParserFactory;
        XmlPullParser parser;
        Map<String, String> resultMap = new LinkedHashMap<>();
        int index = 0;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(xmlData));

            int parserEvent = parser.getEventType();
            String text = "";
            String tag = "";
            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                //parser will start from root tree and moves sequentially to leaf then pulls the data from the parsing tree
                switch (parserEvent) {
                    // Resetting text at each start tag, and to "" at each end tag, means a parent
                    // that holds only child elements never gets an entry: for <A><B>x</B></A>, B
                    // maps to "x" when </B> closes, and at </A> the text is blank, so A is
                    // skipped.
                    case XmlPullParser.START_TAG: text = null;
                        tag = name;
                        break;
                    case XmlPullParser.TEXT: text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (!SdkUtils.isBlank(text)) {
                            // Newlines and '@' characters are removed before storing, e.g.
                            // "a@b\nc" becomes "abc".
                            text = text.replaceAll("[\n@]", "");
                        }
                        if (!SdkUtils.isBlank(text)) {
                            // tag is the most recently opened element; for a leaf it equals name,
                            // the element being closed.
                            if("Field_Values".equalsIgnoreCase(tag) ) {
                                // index advances only for Field_Values entries, so the numbering
                                // stays 0, 1, 2 no matter which other elements appear between
                                // rows.
                                resultMap.put(tag + "_" + index, text.trim());
                                index++;
                            } else {
                                resultMap.put(name, text.trim());
                            }
                        }
                        text ="";
                        break;
                }
                parserEvent = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Field_Names acts as a comma-separated header. For "code,match_pattern,xslt", indexOfCode is
     * 0, indexOfPattern is 1 and indexOfXslt is 2, while every other index stays -1, so those
     * fields are left as "" in each XsltFormat.
     */
    private void readXsltFormat(Map<String, String> responseDataMap) {
        if (null != responseDataMap && !responseDataMap.isEmpty()) {
            int indexOfCode = -1;
            int indexOfPattern = -1;
            int indexOfXslt = -1;
            int indexOfDisabled = -1;
            int indexOfDocumentTypeId = -1;
            int indexOfCountryCode = -1;
            int indexOfState = -1;
            int indexOfSide = -1;

            //first find the index of each column in the Field_Names key
            if (responseDataMap.containsKey("Field_Names")) {
                // Names are matched exactly and case-sensitively by indexOf; a name missing from
                // the header leaves its index at -1.
                List<String> list = Arrays.asList(responseDataMap.get("Field_Names").split(","));
                indexOfCode = list.indexOf("code");
                indexOfPattern = list.indexOf("match_pattern");
                indexOfXslt = list.indexOf("xslt");
                indexOfDisabled = list.indexOf("is_disabled");
                indexOfDocumentTypeId = list.indexOf("document_type_id");
                indexOfCountryCode = list.indexOf("country_code");
                indexOfState = list.indexOf("state");
                indexOfSide = list.indexOf("side");
            }

            for (Map.Entry<String, String> entry : responseDataMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Matches the numbered Field_Values_n keys produced by convertTransformedXMLToMap,
                // in their document order.
                if (!key.isEmpty() && !value.isEmpty() && key.contains("Field_Values")) {
                    // The -1 limit keeps trailing empty columns, so "A,,B,," yields five items and
                    // header positions still line up; list.get throws when a row has fewer columns
                    // than a header position, and generateXsltRequest catches that.
                    List<String> list = Arrays.asList(responseDataMap.get(key).split(",", -1));
                    String code = "";
                    String pattern = "";
                    String xslt = "";
                    String disabled = "";
                    String documentTypeId = "";
                    String countryCode = "";
                    String state = "";
                    String side = "";
                    if (indexOfCode != -1) {
                        code = list.get(indexOfCode);
                    }
                    if (indexOfPattern != -1) {
                        pattern = list.get(indexOfPattern);
                    }
                    if (indexOfXslt != -1) {
                        xslt = list.get(indexOfXslt);
                    }
                    if (indexOfDisabled != -1) {
                        disabled = list.get(indexOfDisabled);
                    }
                    if (indexOfDocumentTypeId != -1) {
                        documentTypeId = list.get(indexOfDocumentTypeId);
                    }
                    if (indexOfCountryCode != -1) {
                        countryCode = list.get(indexOfCountryCode);
                    }
                    if (indexOfState != -1) {
                        state = list.get(indexOfState);
                    }
                    if (indexOfSide != -1) {
                        side = list.get(indexOfSide);
                    }
                    // Appends to the static list read by getXsltNodeForBarcode; nothing here
                    // clears it, so each run adds its rows after any already present.
                    XsltFormat.XsltList.add(new XsltFormat(code, pattern, xslt, disabled, documentTypeId, countryCode, state, side));
                }
            }
        }
    }

    /**
     * Requires a template match first, then scans XsltList for entries whose document type,
     * country and side all match. docTypeWithXSLT keeps the last such entry, and an entry whose
     * non-blank state equals the current state is returned at once. Example: entries (US, DL,
     * ID_BACK, state CA) and (US, DL, ID_BACK, state TX) with current state NY give no state
     * match, so the TX entry, the last match, is returned.
     */
    public static XsltFormat getXsltNodeForBarcode(String currentCountryCode, String currentStateCode, String documentTypeId, String side) {
        XsltFormat nodeToBeReturned = null;
        XsltFormat docTypeWithXSLT = null;
        Template tModel = null;

        // With country, state and document type all blank, no template lookup happens, tModel
        // stays null and the method returns null.
        if (!SdkUtils.isBlank(currentCountryCode) || !SdkUtils.isBlank(currentStateCode) || !SdkUtils.isBlank(documentTypeId)) {
            tModel = isTemplateFoundForBarcode(currentCountryCode, currentStateCode, documentTypeId, side);
        }

        if (tModel != null && XsltFormat.XsltList != null && XsltFormat.XsltList.size() > 0) {
            for (int index = 0; index < XsltFormat.XsltList.size(); index++) {
                XsltFormat xsltNode = XsltFormat.XsltList.get(index);
                //Find the doc type + country code + side with xslt, pick up the right xslt
                if (xsltNode.getDocumentTypeId().equalsIgnoreCase(documentTypeId) &&
                        xsltNode.getCountryCode().equalsIgnoreCase(currentCountryCode) && xsltNode.getSide().equalsIgnoreCase(side)) {

                    docTypeWithXSLT = xsltNode;
                    //if state code is available, then match with state
                    if (!SdkUtils.isBlank(currentStateCode) && !SdkUtils.isBlank(xsltNode.getState()) &&
                            xsltNode.getState().equalsIgnoreCase(currentStateCode)) {
                        nodeToBeReturned = xsltNode;
                        break;
                    }
                }
            }
        }
        if(nodeToBeReturned == null) {
            nodeToBeReturned = docTypeWithXSLT;
        }
        if (nodeToBeReturned != null) {
            // tModel is non-null here because both candidate nodes are set only inside the tModel
            // != null branch; the node is stamped with the template's allowed barcode types, which
            // the scan methods check.
            nodeToBeReturned.setBarcodeTypeFromTemplate(tModel.getBarcodeType());
        }
        return nodeToBeReturned;
    }

    /**
     * Returns the first template in Template.templateList that passes every filter, and each
     * filter applies only when its argument is non-blank. Example: country "USA", blank state,
     * document type "5" and side "ID_BACK" match the first template with that country, document
     * type and side, whatever its state. Returns null when country, state and document type are
     * all blank, even if a side is given.
     */
    public static Template isTemplateFoundForBarcode(String currentCountryCode, String currentStateCode, String documentTypeId, String side) {

        if (!SdkUtils.isBlank(currentCountryCode) || !SdkUtils.isBlank(currentStateCode) || !SdkUtils.isBlank(documentTypeId)) {

            if (Template.templateList != null && Template.templateList.size() > 0) {
                for (int index = 0; index < Template.templateList.size(); index++) {
                    //Based on country, document Id, state and side to filter out the templates in templateList.
                    Template tModel = Template.templateList.get(index);

                    boolean countryFilter = true;
                    boolean stateFilter = true;
                    boolean docFilter = true;
                    boolean sideFilter = true;
                    if (!SdkUtils.isBlank(currentCountryCode)) {
                        countryFilter = false;
                        if (currentCountryCode.equalsIgnoreCase(tModel.getCountryCode())) {
                            Log.d("BARCODE", "BARCODE ::: Country matched");
                            countryFilter = true;
                        }
                    }

                    if (!SdkUtils.isBlank(currentStateCode)) {
                        stateFilter = false;
                        if (currentStateCode.equalsIgnoreCase(tModel.getState())) {
                            Log.d("BARCODE", "BARCODE ::: State matched");
                            stateFilter = true;
                        }
                    }
                    if (!SdkUtils.isBlank(documentTypeId)) {
                        docFilter = false;
                        if (documentTypeId.equalsIgnoreCase(tModel.getDocumentTypeId())) {
                            Log.d("BARCODE", "BARCODE ::: Doc type matched");
                            docFilter = true;
                        }
                    }

                    if (!SdkUtils.isBlank(side)) {
                        sideFilter = false;
                        if (side.equalsIgnoreCase(tModel.getSide())) {
                            Log.d("BARCODE", "BARCODE ::: ID side matched");
                            sideFilter = true;
                        }
                    }

                    if (countryFilter == true && stateFilter == true && docFilter == true && sideFilter == true) {
                        return tModel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares against the ImageType constant names ignoring case; any other value maps to "".
     */
    public static String convertImageType(String imageSide){
        String returnVal = "";
        if (imageSide.equalsIgnoreCase(ImageType.BACK.toString())) {
            returnVal =  "ID_BACK";
        } else if (imageSide.equalsIgnoreCase(ImageType.FRONT.toString())) {
            returnVal = "ID_FRONT";
        }
        return returnVal;
    }

    /**
     * Treats FormData.getTransactionId as already-parsed data and FormData.getSessionId as raw OCR
     * data. When both are present they are merged into IDData JSON and sent with
     * Barcode_already_detected Y; when only the first is present it is XML-escaped and sent with
     * the flag. When only the second is present it is sent escaped without the flag, and when
     * neither is present the result is "".
     */
    public static String getParsedBarcodeData() {
        StringBuilder retVal = new StringBuilder();
        String parseOCRData = FormData.getTransactionId();
        String ocrData = FormData.getSessionId();
        if (!SdkUtils.isBlank(parseOCRData) && !SdkUtils.isBlank(ocrData)) {
           //both values are present, so merge them into one IDData JSON
            parseOCRData = getBarcodeMRZData(parseOCRData, ocrData);
        } else if (!SdkUtils.isBlank(parseOCRData)) {
            parseOCRData = StringEscapeUtils.escapeXml10(parseOCRData);
        }
        if (!SdkUtils.isBlank(parseOCRData)) {
            retVal.append("<Barcode_already_detected>Y</Barcode_already_detected>");
            retVal.append("<OCR_Metadata>" + parseOCRData + "</OCR_Metadata>");
        } else if (!SdkUtils.isBlank(ocrData)) {
            retVal.append("<OCR_Metadata>" + StringEscapeUtils.escapeXml10(ocrData) + "</OCR_Metadata>");
        }
        return retVal.toString();

    }

    /**
     * Keys from parsedOCRData are added first, and keys from ocrData then overwrite any with the
     * same name: {"IDData":{"Name":"A","DOB":"1"}} and {"IDData":{"Name":"B"}} give Name "B" and
     * DOB "1". An input that fails to parse or has no IDData object adds nothing, so the result is
     * at least {"IDData":{}}.
     */
    public static String getBarcodeMRZData(String parsedOCRData, String ocrData) {

        JSONObject barcodeJSON = new JSONObject();
        JSONObject barcodeDataJSON = new JSONObject();
        if (!SdkUtils.isBlank(parsedOCRData)) {
            try {
                JSONObject parsedOCRJSON = new JSONObject(parsedOCRData);
                JSONObject idDataJSONTemp = parsedOCRJSON.getJSONObject("IDData");
                Iterator<String> temp = idDataJSONTemp.keys();
                while (temp.hasNext()) {
                    String key = (String) temp.next();
                    String valueStr = idDataJSONTemp.optString(key);
                    // Keys and values are XML 1.1-escaped so the JSON can be placed inside the
                    // OCR_Metadata element unchanged.
                    barcodeDataJSON.put(StringEscapeUtils.escapeXml11(key), StringEscapeUtils.escapeXml11(valueStr));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!SdkUtils.isBlank(ocrData)) {
            try {
                JSONObject ocrJSON = new JSONObject(ocrData);
                JSONObject idDataJSON = ocrJSON.getJSONObject("IDData");
                Iterator<String> temp = idDataJSON.keys();
                while (temp.hasNext()) {
                    String key = (String) temp.next();
                    String valueStr = idDataJSON.optString(key);
                    barcodeDataJSON.put(StringEscapeUtils.escapeXml11(key), StringEscapeUtils.escapeXml11(valueStr));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            barcodeJSON.put("IDData", barcodeDataJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return SdkUtils.isBlank(barcodeJSON.toString()) ? "" : barcodeJSON.toString();
    }

    public static Map<String, String> convertXsltToBarcodeData(String scannedBarcodeData, XsltFormat node, String barCodeFormat) {
        if(node != null) {
            // For country HND on the ID_BACK side, every character in the Unicode "Other" category
            // (\p{C}), such as control characters, is removed before the XSLT runs.
            if("HND".equalsIgnoreCase(node.getCountryCode()) && "ID_BACK".equalsIgnoreCase(node.getSide())) {
                scannedBarcodeData = scannedBarcodeData.replaceAll("\\p{C}", "");
            }
        }
        return convertXsltToBarcodeData(scannedBarcodeData, node.getXslt(), barCodeFormat);
    }

    //the barcode format is passed along with the data, so the combined result
    //carries a BarCodeDataParsed flag for each barcode format that was parsed
    public static Map<String, String> convertXsltToBarcodeData(String scannedBarcodeData, String xsltData, String barCodeFormat) {
        Map<String, String> xslInput = new LinkedHashMap<>();
        try {
            // Commas in the escaped barcode text are swapped for a ~COMMA~ marker before wrapping;
            // after the transform both real commas and markers become spaces. So "SMITH,JOHN"
            // reaches the XSLT as "SMITH~COMMA~JOHN" and, if copied through, comes out as "SMITH
            // JOHN".
            scannedBarcodeData = XmlRecords.wrapRecords(StringEscapeUtils.escapeXml10(scannedBarcodeData).replace(",", "~COMMA~"));

            scannedBarcodeData = XmlRecords.stripInvalidChars(scannedBarcodeData);
            //set up the barcode input data and run it through the xslt
            if (!SdkUtils.isBlank(scannedBarcodeData) && !SdkUtils.isBlank(xsltData)) {
                // The stored XSLT is Base64 text, which contains no commas and so survives the
                // comma split in readXsltFormat; the decoded bytes are read with the platform
                // default charset.
                byte[] data = Base64.decode(xsltData, Base64.DEFAULT);
                String xsltResponseData = new String(data);

                StringReader sr = new StringReader(xsltResponseData);
                StreamSource xslt = new StreamSource(sr);
                // A new factory and transformer are built on every call; nothing is cached between
                // scans.
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer(xslt);
                StringReader sr2 = new StringReader(scannedBarcodeData);
                StreamSource xslt2 = new StreamSource(sr2);
                StringWriter sw = new StringWriter();
                transformer.transform(xslt2, new StreamResult(sw));
                String transFormSource = sw.toString();
                transFormSource = transFormSource.replaceAll(",", " ");
                transFormSource = transFormSource.replace("~COMMA~", " ");
                Map<String, String> returnFields = XmlRecords.parseFields(transFormSource);
                // The BarcodeDataParsed flags are added only when at least one field came back, so
                // an empty map means the conversion produced nothing. A format such as PDF_417
                // adds BarCodeDataParsed_PDF_417 alongside the general flag.
                if (returnFields != null && !returnFields.isEmpty()){
                    xslInput.putAll(returnFields);
                    xslInput.put("BarcodeDataParsed", "Y");
                    if(barCodeFormat != null && !barCodeFormat.isEmpty()) {
                        xslInput.put("BarCodeDataParsed" + "_" + barCodeFormat, "Y");
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including a Base64 decode or XSLT error, ends the conversion; because
            // fields are added only after a successful transform, the returned map is empty in
            // that case.
            Log.d("Barcode", "Exception::::   " + e);
        }
        return xslInput;
    }

    public static boolean saveConvertBarcodeData(Map<String, String> convertBarcodeData) {
        boolean result = false;
        if(convertBarcodeData != null && !convertBarcodeData.isEmpty()) {
            // Removes an IDData key from the caller's own map so it is not nested inside the new
            // IDData object.
            convertBarcodeData.remove("IDData");
            try {
                JSONObject idDataJSON = new JSONObject(convertBarcodeData);
                JSONObject barcodeJSON = new JSONObject();
                barcodeJSON.put("IDData" ,idDataJSON);
                // Stored in the shared static field; on an empty or null map the field keeps its
                // previous value and false is returned.
                barcodeExtractData = barcodeJSON.toString();
                result = true;
            } catch (Exception e) {
                Log.d("Barcode", "setScannedBarcodeData Exception::::   " + e);
            }
        }
        return result;
    }

    public static boolean barcodeScanErrorMessage(boolean barcodeFound) {
        boolean retVal = false;
        // True means a barcode was found but no converted data was stored, which the caller treats
        // as a scan error.
        if (barcodeFound && SdkUtils.isBlank(barcodeExtractData)) {
            retVal = true;
        }
        return retVal;
    }

    public static boolean barcodeScanErrorMessage(boolean barcodeFound, String barcodeExtractData) {
        boolean retVal = false;
        // Same rule as the one-argument version, but it checks the passed string, which shadows
        // the static field.
        if (barcodeFound && SdkUtils.isBlank(barcodeExtractData)) {
            retVal = true;
        }
        return retVal;
    }

    public static boolean mrzScanErrorMessage(boolean mrzDetected, String mrzData) {
        boolean retVal = false;
        // True when an MRZ was detected but its data is blank.
        if (mrzDetected && SdkUtils.isBlank(mrzData)) {
            retVal = true;
        }
        return retVal;
    }

    //decodes a barcode from the image and converts it with the xslt when its format is
    //in the template's list of allowed barcode types, or when it is PDF417
    public static boolean scanAndStoreBarcodeData(Bitmap bitmap, XsltFormat node) {
        Map<String, String> xslInput = new HashMap<>();
        BarcodeDecoder decoder = new BarcodeDecoder();
        // The decoder yields at most one Result, placed in a one-element array; when nothing is
        // decoded the slot stays null, the map stays empty and saveConvertBarcodeData returns
        // false.
        Result result = decoder.decode(bitmap);
        Result[] results = new Result[1];
        if (result != null) {
            results[0] = result;
        }

        if (null != results && results.length > 0) {
            for (Result tempResult : results) {
                if (tempResult != null &&
                        !SdkUtils.isBlank(tempResult.getText()) && tempResult.getBarcodeFormat() != null && !SdkUtils.isBlank(tempResult.getBarcodeFormat().name())) {
                    // Format names are compared with ZXing's BarcodeFormat.name(); a format
                    // outside the template list is still converted when it equals
                    // GenerateTemplateTask.PDF_417_Format, ignoring case.
                    List<String> allowedBarcodesList = node.getBarcodeTypeFromTemplate();
                    if (null != allowedBarcodesList && allowedBarcodesList.size() > 0
                            && allowedBarcodesList.contains(tempResult.getBarcodeFormat().name())
                    ) {
                        xslInput.putAll(convertXsltToBarcodeData(tempResult.getText(), node, tempResult.getBarcodeFormat().name()));
                    } else {
                        if (tempResult.getBarcodeFormat().name().equalsIgnoreCase(GenerateTemplateTask.PDF_417_Format)) {
                            xslInput.putAll(convertXsltToBarcodeData(tempResult.getText(), node, tempResult.getBarcodeFormat().name()));
                        }
                    }

                }
            }
        }

        return saveConvertBarcodeData(xslInput);
    }

    /**
     * Uses the same decode-and-select rules as scanAndStoreBarcodeData but returns the IDData JSON
     * instead of storing it, and returns "" when nothing was parsed.
     */
    public static String scanAndReturnBarcodeData(Bitmap bitmap, XsltFormat node) {
        Map<String, String> xslInput = new HashMap<>();
        BarcodeDecoder decoder = new BarcodeDecoder();
        Result _result = decoder.decode(bitmap);
        Result[] results = new Result[1];
        if (_result != null) {
            results[0] = _result;
        }
        for (Result result : results) {
            if (result != null &&
                    !SdkUtils.isBlank(result.getText()) && result.getBarcodeFormat() != null && !SdkUtils.isBlank(result.getBarcodeFormat().name())) {
                List<String> allowedBarcodesList = node.getBarcodeTypeFromTemplate();
                if (null != allowedBarcodesList && allowedBarcodesList.size() > 0 && allowedBarcodesList.contains(result.getBarcodeFormat().name())) {
                    xslInput.putAll(convertXsltToBarcodeData(result.getText(), node, result.getBarcodeFormat().name()));
                } else {
                    if (result.getBarcodeFormat().name().equalsIgnoreCase(GenerateTemplateTask.PDF_417_Format)) {
                        //Handle PDF417 here
                        xslInput.putAll(convertXsltToBarcodeData(result.getText(), node, result.getBarcodeFormat().name()));
                    }

                }
            }

        }

        return convertBarcodeDataToString(xslInput);
    }

    /**
     * Mirrors saveConvertBarcodeData but returns the JSON; it also removes IDData from the
     * caller's map.
     */
    private static String convertBarcodeDataToString(Map<String, String> getConvertBarcodeData) {
        String retVal = "";
        if(getConvertBarcodeData != null && !getConvertBarcodeData.isEmpty()) {
            getConvertBarcodeData.remove("IDData");
            try {
                JSONObject idDataJSON = new JSONObject(getConvertBarcodeData);
                JSONObject barcodeJSON = new JSONObject();
                barcodeJSON.put("IDData" ,idDataJSON);
                retVal = barcodeJSON.toString();
            } catch (Exception e) {
                Log.d("Barcode", "setScannedBarcodeData Exception::::   " + e);
            }
        }
        return retVal;
    }

    private static Mat sharpenMat(Mat matroi) {
        // The kernel sums to 1 (9 minus eight 1s), so flat areas keep their brightness while
        // differences from neighbouring pixels are amplified.
        int[][] sharpenMatrix = {
                {-1, -1, -1},
                {-1, 9, -1},
                {-1, -1, -1}
        };
        Mat sharpenMat = new Mat(3, 3, CvType.CV_32FC1);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                sharpenMat.put(i, j, new double[]{sharpenMatrix[i][j]});
            }
        }
        Mat destination = new Mat();
        try {
            // A depth of -1 makes the output use the same depth as the input.
            Imgproc.filter2D(matroi, destination, -1, sharpenMat);
        } catch (Exception excv) {
            destination = matroi;
        }
        ImageUtils.releaseMat(sharpenMat);
        // The input Mat is released here, so callers hand over matroi and use only the returned
        // Mat afterwards.
        ImageUtils.releaseMat(matroi);
        return destination;
    }
}
