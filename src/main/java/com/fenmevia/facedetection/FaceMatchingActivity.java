/*
 * Reads request settings from the launching intent, then gathers the ID and face images on a
 * background task, builds an XML form-update request and posts it to the configured server. The
 * parsed response map, with a status code chosen from it, goes to the SDK singleton's
 * face-matching callback on the UI thread. onCreate fills the fields, starts FaceMatchTask and
 * finishes the activity straight away. submitFaceMatch reads those fields along with shared
 * session and form state, and buildRequestXml assembles the body in a fixed tag order from shared
 * helper fragments.
 */
package com.fenmevia.facedetection;

import android.os.AsyncTask;
import android.os.Bundle;
import org.apache.commons.lang3.StringEscapeUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.IDImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.ProcessingDialogFragment;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.EmployeeCreateTask;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;

public class FaceMatchingActivity extends AppCompatActivity {

    ProcessingDialogFragment sessionState = new ProcessingDialogFragment();

    FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Request settings copied from intent extras in onCreate; each one keeps its initial value
     * when its extra is absent.
     */
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String faceImageType = "";
    private String idImageType = "";
    private String additionalDataJson = "";
    private String employeeDataJson = "";
    /**
     * finalSubmit decides whether buildRequestXml adds the Draft transition or the
     * manual-online-call flag.
     */
    boolean finalSubmit = false;
    boolean clearFormKey = true;
    private int appId = -1;
    /**
     * Filled from the parsed response. It stays empty when the post throws or returns blank text,
     * and that emptiness decides the status reported in submitFaceMatch.
     */
    private Map<String,String> resultMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setActivity(this, true);
        setContentView(R.layout.activity_face_matching);
        // Each extra is copied only when its key is present, so a missing key leaves the field's
        // default in place.
        if(getIntent().hasExtra("faceImageType")){
            faceImageType = getIntent().getStringExtra("faceImageType");
        }
        if(getIntent().hasExtra("idImageType")){
            idImageType = getIntent().getStringExtra("idImageType");
        }
        if(getIntent().hasExtra("loginId")){
            loginId = getIntent().getStringExtra("loginId");
        }
        if(getIntent().hasExtra("password")){
            password = getIntent().getStringExtra("password");
        }
        if(getIntent().hasExtra("applicationCode")){
            applicationCode = getIntent().getStringExtra("applicationCode");
        }
        if(getIntent().hasExtra("applicationCode")){
            appId = getIntent().getIntExtra("appid",-1);
        }
        if(getIntent().hasExtra("merchantId")){
            merchantId = getIntent().getStringExtra("merchantId");
        }
        if(getIntent().hasExtra("productId")){
            productId = getIntent().getStringExtra("productId");
        }
        if(getIntent().hasExtra("productName")){
            productName = getIntent().getStringExtra("productName");
        }
        if(getIntent().hasExtra("IDServerUrl")){
            serverUrl = getIntent().getStringExtra("IDServerUrl");
        }
        if(getIntent().hasExtra("additionalDataJSON")){
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }

        // The current field value is the fallback, so the flag keeps its initial value if the
        // extra holds no boolean.
        if (getIntent().hasExtra("final_submit")) {
            this.finalSubmit = getIntent().getBooleanExtra("final_submit",finalSubmit);
        }
        if (getIntent().hasExtra("clear_form_key")) {
            this.clearFormKey = getIntent().getBooleanExtra("clear_form_key",clearFormKey);
        }
        if(getIntent().hasExtra("employeeDataJSON")){
            employeeDataJson = getIntent().getStringExtra("employeeDataJSON");
        }
        // The request runs on an AsyncTask so the network post stays off the main thread. finish()
        // is called right after the task starts, and the task keeps running with this instance's
        // fields.
        FaceMatchTask faceMatchTask = new FaceMatchTask();
        faceMatchTask.execute();
        finish();

    }

    /**
     * Runs submitFaceMatch on the worker thread. doInBackground always returns null, so
     * onFaceMatchDone receives null, and its body is empty.
     */
    class FaceMatchTask extends AsyncTask<String,String,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            submitFaceMatch();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            onFaceMatchDone(s);
        }

        protected void onFaceMatchDone(String response){
        }

    }
    /**
     * Picks which stored images to send, posts the request built by buildRequestXml and reports
     * the outcome. Any exception while building, posting or parsing is printed, and resultMap then
     * stays as it was, which is empty unless an earlier parse filled it.
     */
    public void submitFaceMatch(){
        String uploadFrontImage = "";
        // For the processed-front type the front image comes from session metadata under the
        // FRONT_PROCESSED key; for any other type, including an empty one, it comes from the
        // encrypted front image in FormData.
        if(idImageType.equals(IDImageType.PROCESSED_ID_FRONT.getIDImageType())){
            uploadFrontImage = SessionState.extraMetadata.get(ImageType.FRONT_PROCESSED.toString());
        }else{
            uploadFrontImage = FormData.getEncryptedFrontImage();
        }
        String uploadBackImage = "";
        // The back image is sent only when the session recorded a BACK capture. Otherwise
        // ID_Image_Back is written with an empty value.
        if(SessionState.records.containsKey(ImageType.BACK.toString())){
            uploadBackImage = FormData.getEncryptedBackImage();
        }
        String uploadFaceImage ="";
        // Any face type other than processed or oval, including an unset one, falls back to the
        // plain encrypted face image.
        if(faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())){
            uploadFaceImage = FormData.getEncryptedProcessedFaceImage();
        }else if(faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())){
            uploadFaceImage = FormData.getEncryptedOvalFaceImage();
        }else{
            uploadFaceImage = FormData.getEncryptedFaceImage();
        }

        String responseXml = "";
        try{
            String reqString = buildRequestXml(loginId, applicationCode, password, merchantId,
                    productId, productName, uploadFrontImage,
                    uploadBackImage, uploadFaceImage,
                    additionalDataJson,finalSubmit,employeeDataJson);
            HttpXmlClient xmlz = new HttpXmlClient(true);
            Logger2.logTimestamped("FaceMatchingActivity postData Called");
            responseXml = xmlz.postXml(reqString, serverUrl);
            Logger2.logTimestamped("FaceMatchingActivity postData Callback");
            // A blank response skips parsing, so resultMap stays empty and the failure branch
            // below picks the status.
            if (!SdkUtils.isBlank(responseXml))
                resultMap = XmlResponseParser.parseParameterMap(responseXml);

            Logger2.logTimestamped("FaceMatchingActivity postData convertTransformedXMLToMap completed");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without an SDK instance no callback is made, and the activity only finishes.
        if(null != ImageProcessingSDK.getInstance()){

            // The callback is posted to the UI thread because this method runs on the AsyncTask's
            // worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // An empty map is reported with the last status code stored in SdkPaths, or
                    // with a generic error if none is stored. A non-empty map is reported as
                    // success whatever its entries say.
                    if(resultMap.isEmpty()){
                        if(null == SdkPaths.lastStatusCode){
                            ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));

                        }else{
                            ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(resultMap, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));

                        }
                    }else{
                        ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }

                }
            });
        }

        finish();

    }

    /**
     * Security_Data carries the login id, application code, password, merchant id and auth header.
     * FormDetails carries the session form key, the product id and an element named after the
     * product, which wraps signature, photo, ID, barcode, employee, additional-data and enrolment
     * fragments. Only credentials and product id go through escapeXml; image strings and helper
     * fragments are appended as given.
     */
    protected String buildRequestXml(String loginId, String applicationCode,
                                     String password, String merchantId,
                                     String productId, String productName,
                                     String frontImage, String backImage,
                                     String faceImage,String additIonalDataJSON,boolean finalSubmit,String employeeDataJSON) {
        String reqXml = "";
        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additIonalDataJSON,loginId,merchantId,this);
        String enrolmentXml = SdkXmlUtils.getEnrolmentXml();

        StringBuilder requestXMLBuilder = new StringBuilder();
        // The product name becomes an element name, so it passes through xmlTagName rather than
        // escapeXml. For example, productName "My Product" yields <MyProduct>...</MyProduct>. The
        // front ID image goes in the face-matching photo slot beside the live face image.
        requestXMLBuilder.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>").append("<Unique_Data>")
                .append("<Login_Data>").append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
                .append("<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>").append("</Login_Data>")
                .append("</Unique_Data>").append("<Password>" + escapeXml(password) + "</Password>")
                .append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>").append(GenerateTokenTask.buildAuthHeader())
                .append("</Security_Data>").append("<FormDetails>").append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>").append("<ProductId>" + escapeXml(productId) + "</ProductId>")
                .append("<" + xmlTagName(productName) + ">")
                .append("<IDmission_Image_Processing>")
                .append(CaptureSignatureActivity.buildSignatureXml())
                .append("<Customer_Photo_Processing>")
                .append("<Live_Customer_Photo>"+faceImage+"</Live_Customer_Photo>")
                .append("<Customer_Photo_for_Face_Matching>"+frontImage+"</Customer_Photo_for_Face_Matching>")
                .append("</Customer_Photo_Processing>")
                .append("<ID_Image_Processing>").append("<ID_Image_Back>"+backImage+"</ID_Image_Back>")
                .append(SdkXmlUtils.buildIdAutoCaptureXml()).append("</ID_Image_Processing>")
                .append(BarcodeScannerActivity.buildXml())
                .append("<Employee_Information>")
                .append(EmployeeCreateTask.toEmployeeXml(employeeDataJSON))
                .append("</Employee_Information>")
                .append("<Additional_Data>")
                .append(additionalDataXml)
                .append("</Additional_Data>")
                .append(enrolmentXml)
                .append("</IDmission_Image_Processing>").append("</" + xmlTagName(productName) + ">");
        // Exactly one of the two elements is added: a final submit requests the Draft transition,
        // and any other submit is flagged as a manual online call.
        if (finalSubmit) {
            requestXMLBuilder.append("<Transition><Name>Draft</Name></Transition>");
        }else {
            requestXMLBuilder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
        }
        requestXMLBuilder.append("<SearchName>FACE_TO_FACE_MATCH</SearchName>");
        // Geolocation is added only when both coordinates are non-blank and parse to non-zero
        // floats; a latitude of "0" omits the block. A non-numeric coordinate makes parseFloat
        // throw NumberFormatException, which submitFaceMatch catches, so in that case no request
        // is posted.
        if(!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude()) && 0 != Float.parseFloat(
                GeoLocation.getLatitude()) && 0 != Float.parseFloat(
                GeoLocation.getLongitude())) {
            // The coordinate strings are written as they are, not the parsed float values.
            requestXMLBuilder.append("<GeoLocationDetail>").append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>");
            requestXMLBuilder.append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>").append("</GeoLocationDetail>");
        }
        requestXMLBuilder.append("</FormDetails>").append("</ThirdPartyFormUpdateRQ>");
        reqXml = requestXMLBuilder.toString();

        return reqXml;
    }

    /**
     * String.valueOf turns null into the text "null" before escaping, so a null value is sent as
     * that word instead of throwing. Ampersand, angle brackets and both quote characters become
     * entities.
     */
    private static String escapeXml(String value) {
        return StringEscapeUtils.escapeXml10(String.valueOf(value));
    }

    /**
     * Removes whitespace and the characters < > & " ' / = so the value can sit between angle
     * brackets. Every other character passes through unchanged, and null becomes the tag name
     * "null".
     */
    private static String xmlTagName(String value) {
        return String.valueOf(value).replaceAll("[\\s<>&\"'/=]", "");
    }
}
