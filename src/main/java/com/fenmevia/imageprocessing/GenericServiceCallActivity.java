/*
 * Runs one configurable server call, described by a JSON intent extra, and reports the parsed
 * reply to the SDK's listener. onCreate copies the fields of the "serviceCallJson" extra into
 * instance fields, starts ServiceCallTask and finishes the activity at once. The task runs
 * sendServiceCall off the UI thread. That method builds the request with buildRequestXml, which
 * also sets serviceId from the additional data, posts it to serverUrl, records the timing as a
 * Firehose event and parses the XML reply into responseMap. It then hands the map and a status
 * code to one listener on the UI thread.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.GenericApiCallResponseListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.helpers.SdkXmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericServiceCallActivity extends AppCompatActivity {
    com.fenmevia.core.ProcessingDialogFragment helper = new com.fenmevia.core.ProcessingDialogFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Each of these is filled in onCreate through getJsonString with an empty default, so the
     * fields without initializers are never null once onCreate has run.
     */
    String environment = "", loginId = "", password = "", applicationCode = "", merchantId = "", productId = "",
            productName = "", templateIds = "", serverUrl = "", faceImageType = "", countryId, countryIdSecondary,stateId,stateIdSecondary,
            idType, idTypeSecondary, additionalData = "", employeeData = ""
            , emailId = "", mobileNo = "", notificationType = "", receivedOtp = "", productDefinitionJson = "", addressJson ="";
    String empCode = "";
    boolean clearFormKey = true;
    boolean doExtract = false;
    boolean doVerify = false;

    /**
     * Raw JSON text from the intent, or empty when the extra is absent.
     */
    String serviceCallJson = "";
    /**
     * Stays empty until buildRequestXml reads "Service_ID" from additionalData. It must be set
     * before the parse step in sendServiceCall, which compares it after the request has been
     * built.
     */
    String serviceId = "";
    /**
     * Sent as the event type in the Firehose record. A non-blank "serviceCallType" key in the
     * request JSON replaces this default.
     */
    String serviceCallType = "GENERIC_CALL";
    JSONObject requestJson = null;

    /**
     * Starts empty and is replaced only when the server returns a non-blank reply. An empty map at
     * callback time is what selects the error status.
     */
    Map<String,String> responseMap = new HashMap<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_download);
        AppContext.setActivity(this, true);

        if(getIntent().hasExtra("Environment"))
            environment = getIntent().getStringExtra("Environment");
        if (getIntent().hasExtra("serviceCallJson"))
            serviceCallJson = getIntent().getStringExtra("serviceCallJson");
        // If the text is not valid JSON, requestJson stays null and every getJsonString call below
        // falls back to its default.
        try {
            requestJson = new JSONObject(serviceCallJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loginId = getJsonString(requestJson, "loginId", "");
        password = getJsonString(requestJson, "password", "");
        applicationCode = getJsonString(requestJson, "applicationCode", "");
        merchantId = getJsonString(requestJson, "merchantId", "");
        productId = getJsonString(requestJson, "productId", "");
        productName = getJsonString(requestJson, "productName", "");
        templateIds = getJsonString(requestJson, "TemplateIds", "");
        serverUrl = getJsonString(requestJson, "IDServerUrl", "");

        countryId = getJsonString(requestJson, "country_id", "");
        stateId = getJsonString(requestJson, "state_id", "");
        idType = getJsonString(requestJson, "id_type", "");
        countryIdSecondary = getJsonString(requestJson, "country_id_secondary", "");
        stateIdSecondary = getJsonString(requestJson, "state_id_secondary", "");
        idTypeSecondary = getJsonString(requestJson, "id_type_secondary", "");
        additionalData = getJsonString(requestJson, "additionalDataJSON", "");
        // getJsonBoolean treats only "Y" or "y" as true, so the false default here applies only
        // when the key is blank or missing.
        clearFormKey = getJsonBoolean(requestJson,"clear_form_key",false);
        employeeData = getJsonString(requestJson, "employeeDataJSON", "");
        emailId = getJsonString(requestJson, "emailId", "");
        mobileNo = getJsonString(requestJson, "mobileNo", "");
        notificationType = getJsonString(requestJson, "notificationType", "");

        receivedOtp = getJsonString(requestJson, "receivedOTP", "");

        productDefinitionJson = getJsonString(requestJson, "productDefinitionJSON", "");
        addressJson = getJsonString(requestJson, "addressJson", "");
        // Passing the field as the default keeps false unless the key is present.
        doExtract = getJsonBoolean(requestJson, "doExtract", doExtract);
        doVerify = getJsonBoolean(requestJson, "doVerify", doVerify);
        faceImageType = getJsonString(requestJson, "faceImageType", "");

        empCode = getJsonString(requestJson, "empCode", "");
        serviceCallType = getJsonString(requestJson, "serviceCallType", serviceCallType);
        // The task keeps running after finish(). The listener callback comes from sendServiceCall
        // through runOnUiThread, not from the task's onPostExecute.
        new ServiceCallTask().execute();
        finish();
    }

    /**
     * doInBackground forwards to sendRequestInBackground, which runs sendServiceCall and returns
     * null. handleResult therefore always receives null and does nothing.
     */
    class ServiceCallTask extends AsyncTask<String, Void, String> {

        public ServiceCallTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String sendRequestInBackground(String... params) {
            Log.d("PERFORMANCE", "***PERFORMANCE GenericServiceCallActivity.doInBackground");
            sendServiceCall();
            return null;
        }

        protected void handleResult(String result) {
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected String doInBackground(String... params) {
            return sendRequestInBackground(params);
        }


    }

    public void sendServiceCall() {
        Log.d("PERFORMANCE", "***PERFORMANCE GenericServiceCallActivity ...sending RQ");
        try {
            // The request is built here, on the background thread. This call is what sets
            // serviceId from additionalData.
            String requestString = buildRequestXml( loginId,  applicationCode,  password,  merchantId,  productId,  productName,  (SdkPaths.idTemplateDir + File.separator + environment), additionalData);
            long start = System.currentTimeMillis();
            // The (?s) flag lets the dot match newlines, and the lazy .*? stops at the first
            // closing Password tag. The logged copy shows **** in place of the password while the
            // request itself is unchanged.
            SdkUtils.logBlock("processServerOnline Request XML", requestString.replaceAll("(?s)<Password>.*?</Password>", "<Password>****</Password>"));
            HttpXmlClient client = new HttpXmlClient(true);
            String sdkResponse = client.postXml(requestString, serverUrl);
            long end = System.currentTimeMillis();
            long execTime = end - start;
            Log.d("PERFORMANCE", "***PERFORMANCE GenericServiceCallActivity.execution time::: " + execTime);
            SdkUtils.logBlock("processServerOnline Response XML", sdkResponse);

            // The event is stored before the reply is checked, so it is recorded even when the
            // reply is blank. It is skipped only if postXml or an earlier step throws.
            JSONObject jsonObject = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(),"" ,"ONLINE_CALL","", serviceCallType,String.valueOf(execTime),SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(this).saveKinesisRecords(this,jsonObject);
            if(!SdkUtils.isBlank(sdkResponse)) {
                // Replies for service IDs "51" and "175" use a separate de-duplication parser.
                // Every other ID, including an empty one, uses the generic parameter map.
                if(serviceId.equalsIgnoreCase("51") || serviceId.equalsIgnoreCase("175"))
                    responseMap = XmlResponseParser.parseDeDuplicationResponses(sdkResponse);
                else
                    responseMap = XmlResponseParser.parseParameterMap(sdkResponse);
                // Both processed-image entries are moved out of the map into
                // SessionState.extraMetadata under the FRONT_PROCESSED and BACK_PROCESSED keys.
                // The listener receives the rest of the map without them.
                if (responseMap.containsKey("Processed_Image")) {
                    SessionState.extraMetadata.put(ImageType.FRONT_PROCESSED.toString(), responseMap.get("Processed_Image"));
                    responseMap.remove("Processed_Image");
                }
                if (responseMap.containsKey("ProcessedImageID_BACK")) {
                    SessionState.extraMetadata.put(ImageType.BACK_PROCESSED.toString(), responseMap.get("ProcessedImageID_BACK"));
                    responseMap.remove("ProcessedImageID_BACK");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The listener is called on the UI thread. Each branch uses the image-processing listener
        // when the SDK instance has one, otherwise it casts the general SDK listener to
        // GenericApiCallResponseListener.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (responseMap.isEmpty()) {
                    // With an empty map and no stored status code, the generic SOME_ERROR_OCCURRED
                    // status is sent. When SdkPaths.lastStatusCode is set, that code is sent along
                    // with the empty map.
                    if (null == SdkPaths.lastStatusCode) {
                        if (null !=ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        else
                            ((GenericApiCallResponseListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    } else {
                        if (null !=ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().genericApiCallResponse(responseMap,ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
                        else
                            ((GenericApiCallResponseListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
                    }
                } else {
                    // A non-empty map always counts as SUCCESS, whatever the values inside it are.
                    if (null !=ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    else
                        ((GenericApiCallResponseListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
            }
        });
        finish();
    }

    /**
     * Builds the ThirdPartyFormUpdateRQ body. Each optional section starts as an empty string and
     * is filled only when serviceId or the session data calls for it, so sections left empty add
     * nothing to the output.
     */
    protected String buildRequestXml( String loginId, String applicationCode, String password, String merchantId, String productId, String productName, String filePath, String additionalData) {
        String encryptedFrontImage = "", encryptedBackImage = "", encryptedEmpName = "", encryptedEmpEmail = "";

        String addressJson = this.addressJson;

        String encryptedEmployeeDetailXml = "";
        String encryptedEmployeeInfoXml = "";
        String encryptedEmployeeXml = "";
        String encryptedCustomerPhotoXml = "";
        String encryptedEmployeeDetailXml_C = "";
        String encryptedVideoConferenceXml = "";
        String encryptedEnrolmentXml = "";
        String encryptedVerificationXml = "";
        String encryptedFaceMatchPhotoXml="";
        String encryptedIdImageProcessingXml ="";
        String encryptlivePhotoXml="";

        // The front and back images are encrypted only when SessionState.records has the matching
        // key. Otherwise empty strings go into the ID image-processing section.
        if (null != SessionState.records && !SessionState.records.isEmpty()) {
            if (SessionState.records.containsKey(ImageType.FRONT.toString())) {
                encryptedFrontImage = FormData.getEncryptedFrontImage();

            }
            if (SessionState.records.containsKey(ImageType.BACK.toString())) {
                encryptedBackImage = FormData.getEncryptedBackImage();
            }
        }

        if (!SdkUtils.isBlank(FormData.getEmployeeName())) {
            encryptedEmpName = ImageUtils.buildUploadJson(FormData.getEmployeeName(), SessionState.ensureSessionId());
        }

        if (!SdkUtils.isBlank(FormData.getEmployeeEmail())) {
            encryptedEmpEmail = ImageUtils.buildUploadJson(FormData.getEmployeeEmail(), SessionState.ensureSessionId());
        }

        // This is read whether or not records has a FRONT entry, and it feeds the customer photo
        // and face-match sections.
        String frontImage = FormData.getEncryptedFrontImage();
        String cameraPic;
        // An empty or unrecognised faceImageType falls through to the plain face image.
        if(faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType()))
            cameraPic = FormData.getEncryptedProcessedFaceImage();
        else if(faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType()))
            cameraPic = FormData.getEncryptedOvalFaceImage();
        else
            cameraPic = FormData.getEncryptedFaceImage();


        // Bad JSON in additionalData is only printed, so serviceId keeps its earlier value, empty
        // on first use.
        if(!SdkUtils.isBlank(additionalData)){
            try{
                JSONObject additionalDataObject = new JSONObject(additionalData);
                if(additionalDataObject.has("Service_ID")){
                    serviceId = additionalDataObject.getString("Service_ID");
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        // Exactly one employee section is filled: "75" or "190" builds the detail XML with the
        // face image, "305" builds the info XML from empCode, and any other ID, including empty,
        // builds the plain employee XML.
        if(serviceId.equalsIgnoreCase("75") || serviceId.equalsIgnoreCase("190")){
            encryptedEmployeeDetailXml = SdkXmlUtils.buildEmployeeDetailXml(employeeData, cameraPic);
        } else if (serviceId.equalsIgnoreCase("305")){
            encryptedEmployeeInfoXml = VerifyEmployeeTask.employeeInfoXml( empCode, cameraPic);
        } else
            encryptedEmployeeXml = SdkXmlUtils.buildEmployeeXml(employeeData);

        // Exactly one photo section is filled. The eight listed IDs send only the live photo, and
        // every other ID sends the customer photo together with the front image.
        if(serviceId.equalsIgnoreCase("70") || serviceId.equalsIgnoreCase("105") || serviceId.equalsIgnoreCase("75") || serviceId.equalsIgnoreCase("185") || serviceId.equalsIgnoreCase("175") || serviceId.equalsIgnoreCase("180") || serviceId.equalsIgnoreCase("65") || serviceId.equalsIgnoreCase("305")){
            encryptlivePhotoXml = SdkXmlUtils.buildLivePhotoXml(cameraPic);
        } else {
            encryptedCustomerPhotoXml = SdkXmlUtils.buildCustomerPhotoXml(cameraPic, frontImage);
        }

        // Exactly one of the verification and enrolment sections is filled. For example, "185"
        // gets verification and "70" gets enrolment.
        if(serviceId.equalsIgnoreCase("105") || serviceId.equalsIgnoreCase("305") || serviceId.equalsIgnoreCase("185") || serviceId.equalsIgnoreCase("190")){
            encryptedVerificationXml = SdkXmlUtils.getVerificationXml();
        }
        else{
            encryptedEnrolmentXml = SdkXmlUtils.getEnrolmentXml();
        }

        //adding videoconference
        if((serviceId.equalsIgnoreCase("500") || serviceId.equalsIgnoreCase("505") || serviceId.equalsIgnoreCase("510") || serviceId.equalsIgnoreCase("515")) && !SdkUtils.isBlank(SdkConfig.valueAi)){
            encryptedVideoConferenceXml = SdkXmlUtils.buildVideoConferenceXml();
        }

        if(serviceId.equalsIgnoreCase("500")){

            encryptedFaceMatchPhotoXml = SdkXmlUtils.buildFaceMatchPhotoXml(frontImage);
        }

        // Only service "360" omits the primary ID image-processing section. It is built for every
        // other ID, even when both image strings are empty.
        if(!serviceId.equalsIgnoreCase("360")){
            encryptedIdImageProcessingXml = SdkXmlUtils.buildIdImageProcessingXml(idType, countryId,stateId, encryptedFrontImage, encryptedBackImage);
        }
        String securityXml = SdkXmlUtils.buildSecurityDataXml( loginId,  applicationCode,  password,  merchantId);
        String encryptedSecondaryIdImageXml = SdkXmlUtils.buildSecondaryIdImageProcessingXml(idTypeSecondary, countryIdSecondary, stateIdSecondary, encryptedEmpName, encryptedEmpEmail);
        String signatureXml= CaptureSignatureActivity.buildSignatureXml();
        String barcodeDataXml = BarcodeScannerActivity.buildXml();
        String geoLocXml = SdkXmlUtils.buildGeoLocationDetailXml();
        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalData, loginId, merchantId, this);
        String emailOtpXml = SdkXmlUtils.buildOtpGenerateXml(emailId, mobileNo, notificationType);
        String verifyOtpXml = SdkXmlUtils.buildOtpVerifyXml(receivedOtp);
        String customizedProductXml_C = CustomizedProductExecutionActivity.convertAdditionalDataToXml(productDefinitionJson);
        String employeeInfoXml = SdkXmlUtils.buildEmployeeInfoXml(employeeData, productDefinitionJson);

        String addressProofOfXml = SdkXmlUtils.buildProofOfAddressXml(addressJson);

        VerifyAddressTask.buildSearchName(doExtract, doVerify);

        // productName is used as an XML element name wrapping the processing block. The FormKey
        // comes from the session ID, and the fragments are appended in a fixed order followed by
        // the Draft transition.
        StringBuilder builder = new StringBuilder();
        builder.append("<ThirdPartyFormUpdateRQ>").append(securityXml).append("<FormDetails>").append("<FormKey>"+SessionState.ensureSessionId()+"</FormKey>").append("<ProductId>"+productId+"</ProductId>").
                append("<"+productName+">").append("<IDmission_Image_Processing>").append(encryptedIdImageProcessingXml).append(encryptedSecondaryIdImageXml).append(signatureXml).append(encryptedCustomerPhotoXml).append(encryptedFaceMatchPhotoXml).append(barcodeDataXml).
                        append(encryptedEmployeeXml).append(emailOtpXml).append(verifyOtpXml).append(employeeInfoXml).append(encryptedEmployeeDetailXml).append(encryptedEmployeeInfoXml).
                        append("<Additional_Data>").append(additionalDataXml).append("</Additional_Data>").append(encryptedEnrolmentXml).
                                append(encryptedVerificationXml).append(encryptedEmployeeDetailXml_C).append(encryptedVideoConferenceXml).append(encryptlivePhotoXml).
                                append(customizedProductXml_C).append(addressProofOfXml).
                                append("</IDmission_Image_Processing>").append("</"+productName+">").append("<Transition><Name>Draft</Name></Transition>");
        builder.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");

        builder.append(geoLocXml);

        builder.append("</FormDetails>").append("</ThirdPartyFormUpdateRQ>");
        return builder.toString();
    }

    /**
     * optString yields "" for a missing key, and a blank result is replaced by defaultString. For
     * example, a key holding "" with default "GENERIC_CALL" returns "GENERIC_CALL".
     */
    public static String getJsonString(JSONObject json, String string, String defaultString) {
        String value = "";
        if(null != json)
            value = json.optString(string, "");
        if(SdkUtils.isBlank(value)) value = defaultString;
        return value;
    }

    /**
     * A non-blank value is true only if it equals "Y" ignoring case, so "y" gives true and "N"
     * gives false. A missing or blank key returns the default.
     */
    public static boolean getJsonBoolean(JSONObject json, String string, boolean defaultString) {
        String value = getJsonString(json, string, "");
        if(!SdkUtils.isBlank(value))
            return value.equalsIgnoreCase("Y");
        else
            return defaultString;
    }
}
