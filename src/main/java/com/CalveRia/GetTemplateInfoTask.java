/*
 * Fetches OCR layout templates from an ID server in the background and stores them in the shared
 * static OCRLayoutDefs.OCRLayoutDefsList, then offers static lookups over that list. The download
 * rewrites the server URL and posts a GET_OCR_TEMPLATES report request. It flattens the XML reply
 * into a key/value map, picks the Base64 template column from the result rows, decodes it and
 * parses the JSON inside into OCRLayoutDefs and their Components. The lookup methods only see
 * templates after a download has refilled the list. Every failure is printed or logged and
 * swallowed, so callers only notice it through an unchanged, partial or empty list.
 */
package com.CalveRia;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The parameter, progress and result types are all String, but doInBackground ignores its
 * parameters and returns null; the only outcome is the change to OCRLayoutDefs.OCRLayoutDefsList.
 */
public class GetTemplateInfoTask extends AsyncTask<String, String, String> {

    private  String loginId = "";
    private  String password = "";
    /**
     * Overwritten by generateTemplateRequest with the ids endpoint derived from it, so the task
     * changes its own copy of the URL before posting.
     */
    private  String idServerUrl = "";
    private  String merchantId = "";
    public static String barcodeExtractData = "";
    public static String PDF_417_Format = "PDF_417";
    private Activity activityContext;
    private boolean isCallBack = false;
    /**
     * Sent as Application_Code in the request; generateRequestXML reads this field rather than
     * taking it as an argument.
     */
    private String appCode="";

    public GetTemplateInfoTask(Activity context, String loginId, String password, String serverUrl,
                                String merchantId, boolean isCallBack, String appCode) {
        this.loginId = loginId;
        this.password = password;
        this.idServerUrl = serverUrl;
        this.merchantId = merchantId;
        this.activityContext = context;
        this.isCallBack = isCallBack;
        this.appCode = appCode;
    }

    @Override
    protected String doInBackground(String... params) {
        // Runs the whole download synchronously on the AsyncTask worker thread; because nothing is
        // returned, results are read from the static template list afterwards.
        generateTemplateRequest();
        return null;
    }

    private void generateTemplateRequest() {

        String barcodeType = "";
        try {
            try {
                // Keeps the text before the first "service" and appends service/ids/, e.g.
                // a/b/service/x becomes a/b/service/ids/. A URL without "service" keeps its full
                // text and gets the suffix appended directly, with no slash added. If the rewrite
                // throws, it is only logged and the original URL is posted to.
                String[] str = idServerUrl.split("service");
                // split drops trailing empty strings, so a URL made only of "service" yields an
                // empty array and is left unchanged.
                if (str.length > 0) {
                    idServerUrl = str[0] + "service/ids/";
                }
            } catch (Exception e) {
                Log.d("GetTemplateInfoTask", "GetTemplateInfoTask Exc : " + e);
            }
            // This copy carries the real password and is the one sent; the second build below
            // exists only for logging.
            String requestXML = generateRequestXML(loginId, password, merchantId);
            // the password is masked in the logged copy of the request
            SdkUtils.logBlock("GetTemplateInfoTask Request XML", generateRequestXML(loginId, "****", merchantId));
            HttpXmlClient httpXmlClient = new HttpXmlClient(true);
            // readTemplate only acts on the Field_Names and Field_Values elements of this reply.
            String responseXML = httpXmlClient.postXmlLogged(requestXML, idServerUrl, false);
            SdkUtils.logBlock("GetTemplateInfoTask Response XML", responseXML);
            // A blank reply skips parsing entirely, so the previously downloaded template list
            // stays in place.
            if (!SdkUtils.isBlank(responseXML)) {
                // Logs the reply length in bytes of the platform default charset, not in
                // characters.
                SdkUtils.logBlock("GetTemplateInfoTask Response XML size: ", "" + responseXML.getBytes().length);
                // Runtime exceptions from these two steps, such as a Field_Values row too short
                // for the template column, land in the catch below and are only printed.
                Map<String, String> entityProperties = convertTransformedXMLToMap(responseXML);
                readTemplate(entityProperties);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the request XML for the OCR template report.
     *
     * @param loginId    Login Identifier
     * @param password   Login Password
     * @param merchantId Merchant Number
     * @return String representation of Request XML
     */
    protected String generateRequestXML(String loginId, String password, String merchantId) {
        // GET_OCR_TEMPLATES report request with the caller's security data
        StringBuilder xml = new StringBuilder();
        xml.append("<Interface>");
        xml.append("<Data_Interface>");
        xml.append("<GetReportRQ>");
        xml.append("<Security_Data>");
        xml.append("<Unique_Data>");
        xml.append("<Login_Data>");
        // Every caller-supplied value passes through escapeXml so characters such as & or < cannot
        // break the element structure; a null value is concatenated as the literal text null.
        xml.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>");
        xml.append("<Application_Code>"+escapeXml(appCode)+"</Application_Code>");
        xml.append("</Login_Data>");
        xml.append("</Unique_Data>");
        xml.append("<Password>" + escapeXml(password) + "</Password>");
        xml.append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>");
        xml.append("</Security_Data>");
        xml.append("<ReportRequest_Data>");
        xml.append("<Report_Name>GET_OCR_TEMPLATES</Report_Name>");
        // RESPONSE_TYPE JSON is why the decoded template column is later parsed with JSONObject
        // rather than as XML.
        xml.append("<Report_Parameters>");
        xml.append("<Parameter_Name>RESPONSE_TYPE</Parameter_Name>");
        xml.append("<Parameter_Value>JSON</Parameter_Value>");
        xml.append("</Report_Parameters>");
        xml.append("<Report_Output>");
        xml.append("<Skip_Filter>N</Skip_Filter>");
        xml.append("<Report_Output_Type>");
        xml.append("<On_Line>Y</On_Line>");
        xml.append("</Report_Output_Type>");
        xml.append("</Report_Output>");
        xml.append("</ReportRequest_Data>");
        xml.append("</GetReportRQ>");
        xml.append("</Data_Interface>");
        xml.append("</Interface>");
        return xml.toString();
    }

    /**
     * TextUtils.htmlEncode turns &, <, >, quotes and apostrophes into entities, e.g. a&b becomes
     * a&amp;b; null is passed through as null.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Flattens the reply into tag-name/text pairs in document order, keeping only the non-blank
     * text of leaf elements; nesting and attributes are lost. A repeated tag overwrites the
     * earlier value. Field_Values elements are the exception: they get numbered keys
     * Field_Values_0, Field_Values_1 and so on, so every row survives. A parse error stops reading
     * and returns the pairs collected so far.
     */
    private Map<String, String> convertTransformedXMLToMap(String transformedXML) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        XmlPullParserFactory pullParserFactory = null;
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns local names, so a prefixed element
            // still produces a key such as Field_Names.
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(transformedXML));
            int eventType = parser.getEventType();
            String value = "";
            String previousTag = "";
            int i = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Reset on each start tag so an element only keeps text read after it
                        // opened.
                        value = null;
                        // Remembers the last opened tag; for a leaf element it equals the closing
                        // tag, which is how Field_Values rows are recognised at END_TAG.
                        previousTag = tag;
                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace between elements trims to empty, which leaves the enclosing
                        // element's end tag blank so it is skipped.
                        value = parser.getText().trim();
                        break;
                    case XmlPullParser.END_TAG:
                        if (!SdkUtils.isBlank(value)) {
                            // Strips newline and @ characters before storing, e.g. a@b followed by
                            // a newline and c becomes abc.
                            value = value.replaceAll("[\n@]", "");
                        }
                        if (!SdkUtils.isBlank(value)) {
                            // Three Field_Values rows become Field_Values_0, _1 and _2; i only
                            // advances when a row is stored, so the numbering has no gaps.
                            if ("Field_Values".equalsIgnoreCase(previousTag)) {
                                result.put(previousTag + "_" + i, value.trim());
                                i++;
                            } else {
                                // Other leaf elements are keyed by name; when a later duplicate
                                // overwrites a value, LinkedHashMap keeps the first insertion
                                // position.
                                result.put(tag, value.trim());
                            }
                        }
                        // Cleared so the parent's end tag, which comes next, does not reuse the
                        // child's text.
                        value = "";
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Finds the TemplateDefinations column in the comma-separated Field_Names header. It then
     * takes that column from each Field_Values row split on || and Base64-decodes it as UTF-8.
     * Example: Field_Names "Id, TemplateDefinations" gives index 1, and a row "7||X" selects X.
     * Rows are visited in map order and each one overwrites the last, so the final row's column is
     * what gets parsed; a blank column there leaves nothing to parse.
     */
    private void readTemplate(Map<String, String> entityProperties){

        // An empty map, e.g. from a reply that failed to parse, changes nothing.
        if(null==entityProperties || entityProperties.isEmpty()){
            return;
        }

        int variableForTemplateDef = -1;
        if (entityProperties.containsKey("Field_Names")) {
            // Spaces are removed before splitting, so " TemplateDefinations" still matches;
            // otherwise the name must match this spelling exactly.
            final String fieldLine = entityProperties.get("Field_Names").replace(" ",  "");
            final List<String> fieldNames = Arrays.asList(fieldLine.split(","));
            // Stays -1 when the header or the column is missing; then no row is decoded, and the
            // empty string passed on makes parseTemplateDefXML return at once.
            variableForTemplateDef = fieldNames.indexOf("TemplateDefinations");
        }

        String tempDefEncXml = "";
        for (Map.Entry<String, String> entry : entityProperties.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (!key.isEmpty() && !value.isEmpty() && key.contains("Field_Values")) {
                // split drops trailing empty columns, so a row shorter than the index makes get
                // throw; the exception reaches generateTemplateRequest's catch and the template
                // list is left untouched.
                final List<String> transformXMLEntity = Arrays.asList(entityProperties.get(key).split("\\|\\|"));
                if (variableForTemplateDef != -1) {
                    tempDefEncXml = transformXMLEntity.get(variableForTemplateDef);
                    if(!SdkUtils.isBlank(tempDefEncXml)){
                        // Base64.DEFAULT accepts line breaks in the encoded text; invalid Base64
                        // throws IllegalArgumentException, which is handled the same way.
                        byte[] data = Base64.decode(tempDefEncXml, Base64.DEFAULT);
                        tempDefEncXml = new String(data, StandardCharsets.UTF_8);
                    }
                }
            }
        }

        parseTemplateDefXML(tempDefEncXml);
    }

    /**
     * Parses the decoded text as JSON shaped as an OCRLayoutDefList object holding an
     * OCRLayoutDefs array, and rebuilds the shared list from scratch. Missing optional keys
     * default to "" or false. A Size without x2 or y2, or a value of the wrong type, throws and
     * ends the loop, keeping the definitions added before it.
     */
    private void parseTemplateDefXML(String data) {

        // Blank input returns before the list is cleared, so a reply without template data keeps
        // the previous templates.
        if(SdkUtils.isBlank(data)){
            return;
        }

        try {
            // Cleared before parsing, so a JSON error leaves the list empty or holding only the
            // entries read before the error.
            OCRLayoutDefs.OCRLayoutDefsList.clear();

            try {
                JSONObject parentJObj = new JSONObject(data);
                if (null == parentJObj) {
                    return;
                }
                // getJSONObject and getJSONArray throw when these keys are absent, which ends
                // parsing with an empty list.
                final JSONObject objectList = parentJObj.getJSONObject("OCRLayoutDefList");
                final JSONArray arrayObj = objectList.getJSONArray("OCRLayoutDefs");
                for (int i = 0; i < arrayObj.length(); i++) {

                    JSONObject formatJObj = arrayObj.getJSONObject(i);
                    String Name = "";
                    if(formatJObj.has("Name")){
                        Name = formatJObj.getString("Name");
                    }

                    boolean MRZPresent = false;
                    if(formatJObj.has("MRZPresent")){
                        MRZPresent = formatJObj.getBoolean("MRZPresent");
                    }

                    String CountryCode = "";
                    if(formatJObj.has("CountryCode")){
                        CountryCode = formatJObj.getString("CountryCode");
                    }

                    String mrzCountryCode = "";
                    if(formatJObj.has("mrzCountryCode")){
                        mrzCountryCode = formatJObj.getString("mrzCountryCode");
                    }

                    String DocumentTypeCode = "";
                    if(formatJObj.has("DocumentTypeCode")){
                        DocumentTypeCode = formatJObj.getString("DocumentTypeCode");
                    }

                    String Side = "";
                    if(formatJObj.has("Side")){
                        Side = formatJObj.getString("Side");
                    }

                    String state = "";
                    if(formatJObj.has("state")){
                        state = formatJObj.getString("state");
                    }

                    String TemplateId = "";
                    if(formatJObj.has("TemplateId")){
                        TemplateId = formatJObj.getString("TemplateId");
                    }

                    Size size = new Size();
                    if(formatJObj.has("Size")){
                        JSONObject JobsizeList = formatJObj.getJSONObject("Size");
                        // OpenCV Size takes width then height, so x2 is the width and y2 the
                        // height; without a Size key the default is 0 by 0.
                        int x2 = JobsizeList.getInt("x2");
                        int y2 = JobsizeList.getInt("y2");
                        size = new Size(x2, y2);
                    }

                    JSONArray jsonArray = null;
                    // Component may arrive as a single object or as an array; a lone object is
                    // wrapped in a new array so the loop below handles both. An absent Component
                    // leaves jsonArray null, and the definition then has no components.
                    if (formatJObj.has("Component") && formatJObj.get("Component") instanceof JSONObject) {
                        if (null == jsonArray) {
                            jsonArray = new JSONArray();
                        }
                        jsonArray.put(formatJObj.getJSONObject("Component"));
                    } else {
                        if(formatJObj.has("Component")) {
                            jsonArray = formatJObj.getJSONArray("Component");
                        }
                    }
                    OCRLayoutDefs xsltFormat = new OCRLayoutDefs();
                    if(null != jsonArray && jsonArray.length()>0){
                        for (int k = 0; k < jsonArray.length(); k++) {
                            final JSONObject jsnObjComponent = jsonArray.getJSONObject(k);
                            if(null != jsnObjComponent) {
                                Component component = new Component();

                                if (jsnObjComponent.has("Name")) {
                                    String comName = jsnObjComponent.getString("Name");
                                    component.setName(comName);
                                }

                                if (jsnObjComponent.has("Format")) {
                                    String comFormat = jsnObjComponent.getString("Format");
                                    component.setFormat(comFormat);
                                }

                                if (jsnObjComponent.has("PreserveSpace")) {
                                    String preserveSpace = jsnObjComponent.getString("PreserveSpace");
                                    component.setPreserveSpace(preserveSpace);
                                }

                                String comType = "";
                                if (jsnObjComponent.has("Type")) {
                                    comType = jsnObjComponent.getString("Type");
                                }

                                int x1 = 0;
                                int y1 = 0;
                                int x2 = 0;
                                int y2 = 0;
                                if (jsnObjComponent.has("x1")) {
                                    x1 = jsnObjComponent.getInt("x1");
                                }

                                if (jsnObjComponent.has("y1")) {
                                    y1 = jsnObjComponent.getInt("y1");
                                }
                                if (jsnObjComponent.has("x2")) {
                                    x2 = jsnObjComponent.getInt("x2");
                                }
                                if (jsnObjComponent.has("y2")) {
                                    y2 = jsnObjComponent.getInt("y2");
                                }
                                // OpenCV builds the Rect from the two corners, e.g. (10,20) and
                                // (110,60) give x 10, y 20, width 100, height 40; missing
                                // coordinates default to 0.
                                component.setComponentRect(new Rect(new Point(x1, y1), new Point(x2, y2)));

                                // only typed components other than images are kept
                                if (!SdkUtils.isBlank(comType) && !comType.equalsIgnoreCase("Image")) {
                                    // getComponents returns the live list, so adding to it fills
                                    // the definition directly.
                                    xsltFormat.getComponents().add(component);
                                }
                            }
                        }
                    }
                    xsltFormat.setName(Name);
                    xsltFormat.setMRZPresent(MRZPresent);
                    xsltFormat.setCountryCode(CountryCode);
                    xsltFormat.setMrzCountryCode(mrzCountryCode);
                    xsltFormat.setDocumentTypeCode(DocumentTypeCode);
                    xsltFormat.setSide(Side);
                    xsltFormat.setState(state);
                    xsltFormat.setSize(size);
                    xsltFormat.setTemplateId(TemplateId);

                    // A definition with a blank Name, or a Name containing U21, is built but not
                    // added to the shared list.
                    if (!SdkUtils.isBlank(Name) && !Name.contains("U21")) {
                        OCRLayoutDefs.OCRLayoutDefsList.add(xsltFormat);
                    }

                    xsltFormat = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logged even after an exception, reporting how many definitions the list holds at that
        // point.
        Log.d("Template","Template downloaded successfully! size: "+OCRLayoutDefs.OCRLayoutDefsList.size());
    }

    /**
     * Replaces only the last occurrence of find, e.g. replaceLast("a", "b", "aXa") gives "aXb";
     * when find is absent, the input is returned unchanged.
     */
    public static String replaceLast(String find, String replace, String string) {
        int lastIndex = string.lastIndexOf(find);

        if (lastIndex == -1) {
            return string;
        }

        String beginString = string.substring(0, lastIndex);
        String endString = string.substring(lastIndex + find.length());

        return beginString + replace + endString;
    }

    /**
     * Each non-blank argument must equal the matching template field, ignoring case, while a blank
     * argument matches anything; person is compared with the document type code. Of the matches,
     * only templates with MRZPresent set count, and the last one in list order wins. Null comes
     * back when none qualify or the list is empty. Example: country USA with the rest blank picks
     * the last MRZ template whose country code is USA.
     */
    public static OCRLayoutDefs isTemplateFoundForMRZ(String country,String state,String person,String idSide){
        if(OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size()>0){

            OCRLayoutDefs temp = null;

            for(int index=0;index<OCRLayoutDefs.OCRLayoutDefsList.size();index++){
                OCRLayoutDefs template = OCRLayoutDefs.OCRLayoutDefsList.get(index);
                // Each flag starts true so that a blank criterion leaves it true and acts as a
                // wildcard.
                boolean countryMatched = true;
                boolean stateMatched = true;
                boolean docTypeMatched = true;
                boolean sideMatched = true;
                if(!SdkUtils.isBlank(country)){
                    // equalsIgnoreCase returns false for a null field, so a template missing a
                    // value never matches a non-blank criterion.
                    if(country.equalsIgnoreCase(template.getCountryCode())){
                        Log.d("MRZ","MRZ ::: Country matched");
                        countryMatched =true;
                    }else{
                        countryMatched =false;
                    }
                }

                if(!SdkUtils.isBlank(state)){
                    if(state.equalsIgnoreCase(template.getState())){
                        Log.d("MRZ","MRZ ::: State matched");
                            stateMatched = true;
                    }else{
                        stateMatched = false;
                    }
                }

                if(!SdkUtils.isBlank(person)){
                    if(person.equalsIgnoreCase(template.getDocumentTypeCode())){
                        Log.d("MRZ","MRZ ::: Doc type matched");
                            docTypeMatched = true;
                    }else{
                        docTypeMatched = false;
                    }
                }

                if(!SdkUtils.isBlank(idSide)){
                    if(idSide.equalsIgnoreCase(template.getSide())){
                        Log.d("MRZ","MRZ ::: ID side matched");
                            sideMatched = true;
                    }else{
                        sideMatched = false;
                    }
                }

                // Later matches replace earlier ones, so list order decides which template wins.
                if(countryMatched && stateMatched && docTypeMatched && sideMatched){
                    if(template.getMRZPresent()) {
                        temp = template;
                    }
                }
            }

            if(temp != null && temp.getMRZPresent()){
                return temp;
            }
        }
        return null;
    }

    /**
     * Uses the same matching as isTemplateFoundForMRZ but without the MRZPresent filter: it
     * returns the last template in list order whose non-blank criteria all match, or null.
     */
    public static OCRLayoutDefs isTemplateFoundForTextExtraction(String country,String state,String person,String idSide){
        if(OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size()>0){

            OCRLayoutDefs temp = null;

            for(int index=0;index<OCRLayoutDefs.OCRLayoutDefsList.size();index++){
                OCRLayoutDefs template = OCRLayoutDefs.OCRLayoutDefsList.get(index);
                boolean countryMatched = true;
                boolean stateMatched = true;
                boolean docTypeMatched = true;
                boolean sideMatched = true;
                if(!SdkUtils.isBlank(country)){
                    if(country.equalsIgnoreCase(template.getCountryCode())){
                        Log.d("TXT","TXT ::: Country matched");
                        countryMatched =true;
                    }else{
                        countryMatched =false;
                    }
                }

                if(!SdkUtils.isBlank(state)){
                    if(state.equalsIgnoreCase(template.getState())){
                        Log.d("TXT","TXT ::: State matched");
                            stateMatched = true;
                    }else{
                        stateMatched = false;
                    }
                }

                if(!SdkUtils.isBlank(person)){
                    if(person.equalsIgnoreCase(template.getDocumentTypeCode())){
                        Log.d("TXT","TXT ::: Doc type matched");
                            docTypeMatched = true;
                    }else{
                        docTypeMatched = false;
                    }
                }

                if(!SdkUtils.isBlank(idSide)){
                    if(idSide.equalsIgnoreCase(template.getSide())){
                        Log.d("TXT","TXT ::: ID side matched");
                            sideMatched = true;
                    }else{
                        sideMatched = false;
                    }
                }

                if(countryMatched && stateMatched && docTypeMatched && sideMatched){
                    Log.d("TXT","TXT ::: template found");
                        temp = template;
                }
            }

            if(temp != null){
                return temp;
            }
        }
        return null;
    }

    /**
     * Returns the same result as isTemplateFoundForTextExtraction, the last template matching all
     * non-blank criteria with the MRZ flag ignored; only the log output differs.
     */
    public static OCRLayoutDefs isExtractTemplate(String country,String state,String person,String idSide){
        if(OCRLayoutDefs.OCRLayoutDefsList != null && OCRLayoutDefs.OCRLayoutDefsList.size()>0){

            OCRLayoutDefs temp = null;

            for(int index=0;index<OCRLayoutDefs.OCRLayoutDefsList.size();index++){
                OCRLayoutDefs template = OCRLayoutDefs.OCRLayoutDefsList.get(index);
                boolean countryMatched = true;
                boolean stateMatched = true;
                boolean docTypeMatched = true;
                boolean sideMatched = true;
                if(!SdkUtils.isBlank(country)){
                    if(country.equalsIgnoreCase(template.getCountryCode())){
                        Log.d("MRZ","MRZ ::: Country matched");
                        countryMatched =true;
                    }else{
                        countryMatched =false;
                    }
                }

                if(!SdkUtils.isBlank(state)){
                    if(state.equalsIgnoreCase(template.getState())){
                        Log.d("MRZ","MRZ ::: State matched");
                        stateMatched = true;
                    }else{
                        stateMatched = false;
                    }
                }

                if(!SdkUtils.isBlank(person)){
                    if(person.equalsIgnoreCase(template.getDocumentTypeCode())){
                        Log.d("MRZ","MRZ ::: Doc type matched");
                        docTypeMatched = true;
                    }else{
                        docTypeMatched = false;
                    }
                }

                if(!SdkUtils.isBlank(idSide)){
                    if(idSide.equalsIgnoreCase(template.getSide())){
                        Log.d("MRZ","MRZ ::: ID side matched");
                        sideMatched = true;
                    }else{
                        sideMatched = false;
                    }
                }

                // Unlike isTemplateFoundForMRZ, there is no MRZPresent check here.
                if(countryMatched && stateMatched && docTypeMatched && sideMatched){
                        temp = template;
                }
            }

            if(temp != null){
                return temp;
            }
        }
        return null;
    }
}
