/*
 * Sends the liveness verdict from on-device face detection as a form-update request on a
 * background thread. doInBackground first resets the shared session id in SessionState;
 * submitRequest then builds the XML, posts it to serverUrl, records the call duration as an event
 * through KinesisFirehose, and parses the reply into a parameter map. Success is judged only by a
 * Status_Code of '000', and the outcome is only logged. onPostExecute passes the always-null
 * result to handleResult, which is empty here and can be overridden by a subclass.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.GenerateTokenTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.apache.commons.lang3.StringEscapeUtils;

public class UploadOfflinePassiveFaceDetectionTask extends AsyncTask<String, Void, String> {
    private static String TAG = "UploadOfflinePassiveFaceDetectionTask";
    private Activity activity;
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    /**
     * formTag names the element wrapping the image-processing block; imageData is handed to
     * SdkXmlUtils to build the Additional_Data XML.
     */
    private String formTag = "", imageData = "";
    /**
     * Written as Live_Face_Detected 'Y' when true and 'N' otherwise.
     */
    private boolean isLiveFaceDetected = false;

    public UploadOfflinePassiveFaceDetectionTask(Activity _parentActivity, String _loginId, String _applicationCode, String _password, String merchantId,String productId
            , String _formTag, String imageData, String _serverUrl, boolean faceDetectionFlag) {
        activity = _parentActivity;
        loginId = _loginId;
        applicationCode = _applicationCode;
        password = _password;
        this.merchantId = merchantId;
        this.productId = productId;
        formTag = _formTag;
        this.imageData = imageData;
        serverUrl = _serverUrl;
        this.isLiveFaceDetected = faceDetectionFlag;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);

    }

    @Override
    protected String doInBackground(String... params) {
        Log.d("PERFORMANCE", "***PERFORMANCE UploadOfflinePassiveFaceDetectionTask.doInBackground");
        // The reset must come before submitRequest: both the FormKey in buildRequestXml and the
        // event record's key come from ensureSessionId calls made after it.
        SessionState.resetSessionId();
        submitRequest();

        return null;
    }

    /**
     * Receives the background result, which is always null here; the body does nothing with it.
     */
    protected void handleResult(String result) {

    }

    public void submitRequest() {
        // Starts as an empty map, so a failed post or a blank reply falls through to the failure
        // log.
        Map<String, String> responseParameters = new HashMap<String, String>();
        try {
            String sdkRequestXml = buildRequestXml(loginId, applicationCode, password, merchantId, productId, formTag, imageData);
            // The timer starts after the XML is built, so executionTime measures the logging and
            // the HTTP post only.
            long start = System.currentTimeMillis();
            // The password is masked before the request is logged
            SdkUtils.logBlock("uploadFastFillInfoTask Request XML", sdkRequestXml.replace("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>", "<Password>****</Password>"));
            String responseXml = new HttpXmlClient(true).postXml(sdkRequestXml, serverUrl);
            long executionTime = System.currentTimeMillis() - start;
            Log.d("PERFORMANCE", "***PERFORMANCE UploadOfflinePassiveFaceDetectionTask.execution time::: " + executionTime);
            SdkUtils.logBlock("uploadFastFillInfoTask Response XML", responseXml);
            // The event is recorded before the response is checked, so even a blank reply produces
            // an event.
            JSONObject eventRecord = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(),"", "BACKGROUND_CALL", "", "OFFLINE_PASSIVE_FACE", String.valueOf(executionTime), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose kinesisFirehose = KinesisFirehose.getInstance(activity);
            kinesisFirehose.saveKinesisRecords(activity, eventRecord);
            if (!SdkUtils.isBlank(responseXml)) {
                responseParameters = XmlResponseParser.parseParameterMap(responseXml);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success needs a non-empty map whose Status_Code is exactly '000'; e.g. '000' logs
        // success, while '0' or a missing key logs failure.
        if (null != responseParameters && responseParameters.size() > 0 && responseParameters.containsKey("Status_Code")
                && ((String) responseParameters.get("Status_Code")).equals("000")) {
            Log.d(TAG,"Request submitted successfully");
        } else {
            Log.d(TAG,"Unable to submit request");
        }

    }

    /**
     * Login id and password are XML-escaped, but application code, merchant id, product id and
     * formTag are inserted as given. They must therefore already be valid XML text, and formTag
     * must be a valid element name.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String formTag, String imageData) {
        StringBuilder sdkRequestXmlBuilder = new StringBuilder();
        String additionalDataXML = "";
        String liveFaceDetected = "N";
        // The Additional_Data content is built by SdkXmlUtils from the image data, login id,
        // merchant id and activity.
        additionalDataXML = SdkXmlUtils.buildAdditionalDataXml(imageData, loginId,merchantId, activity);
        if(isLiveFaceDetected){
            liveFaceDetected = "Y";
        }

        sdkRequestXmlBuilder.append("<ThirdPartyFormUpdateRQ>")
                .append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>").append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>")
                .append("<Application_Code>" + applicationCode + "</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>")
                .append("<Merchant_Id>" + merchantId + "</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthHeader())
                .append("</Security_Data>")
                .append("<FormDetails>")
                .append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + productId + "</ProductId>")
                .append("<" + formTag + ">")
                .append("<IDmission_Image_Processing>")
                .append("<Additional_Data>").append(additionalDataXML).append("</Additional_Data>")
                .append("<Offline_OCR_Data>")
                .append("<Live_Face_Detected>"+liveFaceDetected+"</Live_Face_Detected>")
                .append("</Offline_OCR_Data>")
                .append("</IDmission_Image_Processing>")
                .append("</" + formTag + ">")
                .append("<Transition>")
                .append("<Name>Draft</Name>")
                .append("</Transition>")
                .append("<SearchName>IDS_FINAL_SUBMIT</SearchName>")
                .append("</FormDetails>")
                .append("</ThirdPartyFormUpdateRQ>");
        return sdkRequestXmlBuilder.toString();
    }
}
