/*
 * Uploads a bank statement as a draft form update. Once executed, the task converts the statement
 * data to upload JSON on a background thread and builds a ThirdPartyFormUpdateRQ XML request with
 * login, product, signature, barcode, additional-data and optional geolocation parts. It posts
 * that request to idServerUrl and parses the reply into a parameter map. A non-empty map clears
 * the stored bank statement image in FormData, while failures are only printed and leave the image
 * in place. Nothing is handed to onPostExecute, since doInBackground always returns null.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;

public class BankStatementTask extends AsyncTask<String, String, String> {

    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";

    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String statementData = "";
    private String additionalDataJson = "";
    /**
     * Passed to SdkXmlUtils.buildAdditionalDataXml when the request is built.
     */
    private Activity activity;

    public BankStatementTask(Activity activity, String loginId,
                             String password, String applicationCode, String idServerUrl,
                             String merchantId, String productId, String productName, String bankStatement,
                             String additionalDataJson) {
        this.loginId = loginId;
        this.password = password;
        this.applicationCode = applicationCode;
        this.idServerUrl = idServerUrl;
        this.merchantId = merchantId;
        this.productId = productId;
        this.productName = productName;
        this.statementData = bankStatement;
        this.additionalDataJson = additionalDataJson;
        this.activity = activity;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Obtains a session id on the UI thread before doInBackground runs; the same SessionState
        // call later supplies the id for the upload JSON and the FormKey.
        String sessionId = SessionState.ensureSessionId();
    }

    @Override
    protected String doInBackground(String... params) {
        // The whole upload runs synchronously on the background thread.
        fetchBankStatement();
        return null;
    }

    public void fetchBankStatement() {
        String ret = "";
        Map<String, String> resultMap = new HashMap<>();
        try {
            if (!SdkUtils.isBlank(statementData)) {
                // Overwrites the field with the JSON built from the raw statement and the current
                // session id, so later reads see the converted value. Blank statement data is sent
                // unchanged.
                statementData = ImageUtils.buildUploadJson(statementData, SessionState.ensureSessionId());
            }
            String requestXML = buildBankStatementRequest(loginId,
                    applicationCode, password, merchantId,
                    productId, productName, statementData, additionalDataJson);
            // The logged copy swaps the password element for ****. The search string is escaped
            // the same way as in buildBankStatementRequest, so it matches: a password "a&b"
            // appears as "a&amp;b" in both.
            SdkUtils.logBlock("BankStatementTask Request XML",
                    requestXML.replace("<Password>" + escapeXml(password) + "</Password>", "<Password>****</Password>"));

            HttpXmlClient httpClient = new HttpXmlClient(true);
            ret = httpClient.postXml(requestXML, idServerUrl);
            SdkUtils.logBlock("BankStatementTask Response XML", ret);

            // A blank response leaves resultMap empty.
            if (!SdkUtils.isBlank(ret)) {
                resultMap = XmlResponseParser.parseParameterMap(ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // resultMap is empty when the post threw, the response was blank or parsing gave no
        // entries. Only a non-empty map clears the image.
        if (!resultMap.isEmpty()) {
            FormData.setBankStatementImage("");
        }
    }

    /**
     * Builds the request by plain string concatenation. productName becomes the element wrapping
     * the image-processing block, so "Loan" gives <Loan>...</Loan>. The request ends with a Draft
     * transition and the search name IDS_DRAFT.
     */
    protected String buildBankStatementRequest(String loginId,
                                               String applicationCode, String password, String merchantId,
                                               String productId, String productName, String bankStatement, String addiDataJson) {
        String ret = "";
        String addiDataXml = SdkXmlUtils.buildAdditionalDataXml(addiDataJson, loginId, merchantId, activity);

        StringBuilder sb = new StringBuilder();
        sb.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>")
                .append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
                .append("<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>")
                .append("</Login_Data>").append("</Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>")
                .append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthHeader())
                .append("</Security_Data>").append("<FormDetails>")
                .append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>")
                .append("<" + productName + ">")
                .append("<IDmission_Image_Processing>")
                .append(CaptureSignatureActivity.buildSignatureXml())
                .append(BarcodeScannerActivity.buildXml())
                .append("<Additional_Data>")
                .append("<Bank_Statement>" + bankStatement + "</Bank_Statement>")
                .append(addiDataXml)
                .append("</Additional_Data>")
                .append("</IDmission_Image_Processing>")
                .append("</" + productName + ">")
                .append("<Transition>")
                .append("<Name>Draft</Name>")
                .append("</Transition>")
                .append("<SearchName>IDS_DRAFT</SearchName>");
        // Geolocation is added only when both coordinates are non-blank and neither parses to
        // zero; a latitude of "0.0" drops the whole block. A non-numeric value makes
        // Float.parseFloat throw, which fetchBankStatement catches, so no request is sent.
        if (!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude())
                && 0 != Float.parseFloat(GeoLocation.getLatitude()) && 0 != Float.parseFloat(GeoLocation.getLongitude())) {
            sb.append("<GeoLocationDetail>").append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>").append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>")
                    .append("</GeoLocationDetail>");
        }
        sb.append("</FormDetails>")
                .append("</ThirdPartyFormUpdateRQ>");

        ret = sb.toString();

        return ret;
    }

    /**
     * Null stays null; other values go through TextUtils.htmlEncode, which escapes ampersands,
     * angle brackets and quotes.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

}
