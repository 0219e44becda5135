/*
 * Collects launch settings from the starting Intent, then sends one ID-validation request. The
 * request is a ThirdPartyFormUpdateRQ XML document carrying the ID images, signature, barcode,
 * employee data, additional data and the recorded video. onCreate fills the fields and starts
 * VideoMatchTask, whose worker thread calls submitRequest. submitRequest gets the XML from
 * buildRequestXml, posts it to idServerUrl, logs the timing as a Kinesis event and parses the
 * reply into responseData. Processed ID images are moved into SessionState.extraMetadata, and the
 * remaining map goes to ImageProcessingSDK's video-matching callback on the UI thread together
 * with a status code.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import org.apache.commons.lang3.StringEscapeUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.core.AppContext;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.ProcessingDialogFragment;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.videorecording.VideoRecordingFragment2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;


public class IDValidationAndVideoMatchingActivity extends AppCompatActivity {

    ProcessingDialogFragment helper = new ProcessingDialogFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Launch parameters copied from Intent extras in onCreate and read later on the worker thread.
     * Fields initialised to an empty string keep it when their extra is absent, while productName,
     * countryId, stateId and idType stay null in that case.
     */
    String environment = "";
    String loginId = "";
    String password = "";
    String applicationCode = "";
    String idServerUrl = "";
    String templateIds = "";
    String merchantId = "";
    String productId = "";
    String productName;
    String countryId;
    String stateId;
    String idType;
    String additionalDataJson = "";
    String faceImageType = "";
    String employeeDataJson = "";

    /**
     * Stays -1 when the appid extra is absent, and getIntExtra also falls back to -1.
     */
    int appId = -1;
    /**
     * Replaced by the parsed reply only when the response text is non-blank; otherwise it stays
     * empty, which the completion callback reports as a failure.
     */
    Map<String, String> responseData = new HashMap<>();
    /**
     * Chooses the request tail: true appends a Draft transition, false an IsManualOnlineCall flag.
     */
    boolean finalSubmit = false;
    boolean clearFormKey = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_download);
        AppContext.setActivity(this,true);

        // Each extra is copied only when its key is present, and keys must match exactly as
        // written, including mixed styles such as Environment, appid and country_id.
        if (getIntent().hasExtra("Environment")) {
            environment = getIntent().getStringExtra("Environment");
        }
        if (getIntent().hasExtra("loginId")) {
            loginId = getIntent().getStringExtra("loginId");
        }
        if (getIntent().hasExtra("password")) {
            password = getIntent().getStringExtra("password");
        }
        if (getIntent().hasExtra("applicationCode")) {
            applicationCode = getIntent().getStringExtra("applicationCode");
        }
        if (getIntent().hasExtra("appid")) {
            appId = getIntent().getIntExtra("appid", -1);
        }
        if (getIntent().hasExtra("merchantId")) {
            merchantId = getIntent().getStringExtra("merchantId");
        }
        if (getIntent().hasExtra("productId")) {
            productId = getIntent().getStringExtra("productId");
        }
        if (getIntent().hasExtra("productName")) {
            productName = getIntent().getStringExtra("productName");
        }
        if (getIntent().hasExtra("TemplateIds")) {
            templateIds = getIntent().getStringExtra("TemplateIds");
        }
        if (getIntent().hasExtra("IDServerUrl")) {
            idServerUrl = getIntent().getStringExtra("IDServerUrl");
        }
        if (getIntent().hasExtra("country_id")) {
            countryId = getIntent().getStringExtra("country_id");
        }
        if (getIntent().hasExtra("state_id")) {
            stateId = getIntent().getStringExtra("state_id");
        }
        if (getIntent().hasExtra("id_type")) {
            idType = getIntent().getStringExtra("id_type");
        }
        if (getIntent().hasExtra("faceImageType")) {
            faceImageType = getIntent().getStringExtra("faceImageType");
        }
        if (getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }
        // The current field value is the fallback, so the defaults above survive when the extra
        // holds no boolean.
        if(getIntent().hasExtra("final_submit")){
            finalSubmit = getIntent().getBooleanExtra("final_submit",finalSubmit);
        }
        if(getIntent().hasExtra("clear_form_key")){
            clearFormKey = getIntent().getBooleanExtra("clear_form_key",clearFormKey);
        }
        if(getIntent().hasExtra("employeeDataJSON")){
            employeeDataJson = getIntent().getStringExtra("employeeDataJSON");
        }
        // The request runs on an AsyncTask worker thread and finish() is requested at once; the
        // task keeps going because, as an inner class, it holds a reference to this activity.
        new VideoMatchTask().execute();
        finish();
    }
    /**
     * doInBackground calls submitRequest and returns null, so onPostExecute hands null to the
     * empty onResult; the real outcome reaches the caller through the runOnUiThread block inside
     * submitRequest.
     */
    class VideoMatchTask extends AsyncTask<String, Void, String> {

        public VideoMatchTask(){}
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            submitRequest();
            return null;
        }

        protected void onResult(String responseCode) {

        }

        @Override
        protected void onPostExecute(String responseCode) {
            onResult(responseCode);
        }

    }


    /**
     * Any exception while building, posting or parsing is printed and swallowed, so control still
     * reaches the callback with whatever responseData holds, usually the empty map.
     */
    public void submitRequest(){
        try {
            long startTime = System.currentTimeMillis();
            // The output folder is the template directory joined with the environment name; for
            // example, environment demo gives idTemplateDir/demo.
            String processImageRequestXml = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, SdkPaths.idTemplateDir + File.separator + environment,additionalDataJson, finalSubmit);
            // The mask looks for the password in escaped form because buildRequestXml escapes it:
            // a password a&b is written as a&amp;b, so searching for the raw text would miss it
            // and log the real value.
            SdkUtils.logBlock("processImageOnServer Request XML", processImageRequestXml.replace("<Password>" + escapeXml(password) + "</Password>", "<Password>****</Password>"));
            HttpXmlClient httpsXmlService = new HttpXmlClient(true);
            String responseXml = httpsXmlService.postXml(processImageRequestXml, idServerUrl);
            SdkUtils.logBlock("processImageOnServer Response XML", responseXml);
            // Elapsed milliseconds are measured from before the XML was built, so they include
            // reading and encoding the video file, not only the network round-trip.
            long totalTime = System.currentTimeMillis() - startTime;
            JSONObject kinesisRecords = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(),"","ONLINE_CALL","","ID Validation & Face match with video recording",String.valueOf(totalTime),SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(this).saveKinesisRecords(this,kinesisRecords);

            if(!SdkUtils.isBlank(responseXml)){
                responseData = XmlResponseParser.parseParameterMap(responseXml);
                // The processed front and back images are moved into SessionState.extraMetadata
                // under the FRONT_PROCESSED and BACK_PROCESSED keys, so the callback map keeps
                // only the other parameters.
                if (responseData.containsKey("Processed_Image")) {
                    SessionState.extraMetadata.put(ImageType.FRONT_PROCESSED.toString(), responseData.get("Processed_Image"));
                    responseData.remove("Processed_Image");
                }
                if (responseData.containsKey("ProcessedImageID_BACK")) {
                    SessionState.extraMetadata.put(ImageType.BACK_PROCESSED.toString(), responseData.get("ProcessedImageID_BACK"));
                    responseData.remove("ProcessedImageID_BACK");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // No callback is made when the SDK instance is null. Otherwise the status follows the map
        // alone: an empty map gives SdkPaths.lastStatusCode if one is set, else
        // SOME_ERROR_OCCURRED, and any non-empty map gives SUCCESS.
        if(null != ImageProcessingSDK.getInstance()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (responseData.isEmpty()) {
                        if(null == SdkPaths.lastStatusCode) {
                            ImageProcessingSDK.getInstance().onImageProcessingAndVideoMatchingRequestComplete(responseData, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ImageProcessingSDK.getInstance().onImageProcessingAndVideoMatchingRequestComplete(responseData, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
                        }
                    } else {
                        ImageProcessingSDK.getInstance().onImageProcessingAndVideoMatchingRequestComplete(responseData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            });
        }
        finish();
    }

    /**
     * Builds the request by string concatenation. Besides its parameters, it reads countryId,
     * stateId, idType, faceImageType and employeeDataJson plus static state in SessionState,
     * FormData and VideoRecordingFragment2, so all of these must be set first.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String productName, String outputFolder ,String additionalDataJSON, boolean final_submit) {
        String front = "";
        String back = "";
            String strType = countryId;
            String strState = stateId;
            String idmission_id_type = idType;
        // ID images are added only when SessionState.records exists, is non-empty and has the
        // matching FRONT or BACK key; otherwise the ID_Image_Front or ID_Image_Back element is
        // sent empty.
        if (null != SessionState.records && !SessionState.records.isEmpty()) {
            if (SessionState.records.containsKey(ImageType.FRONT.toString())) {
                front = FormData.getEncryptedFrontImage();
            }
            if (SessionState.records.containsKey(ImageType.BACK.toString())) {
                back = FormData.getEncryptedBackImage();
            }
        }
        String backBarcode = "";
        String faceMatchPhoto = FormData.getEncryptedFrontImage();

        String livePhotoBase64="";
        // faceImageType picks the processed or oval face capture; any other value, including the
        // default empty string, falls through to the plain face image.
        if(faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())){
            livePhotoBase64 = FormData.getEncryptedProcessedFaceImage();
        } else if (faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())) {
            livePhotoBase64 = FormData.getEncryptedOvalFaceImage();
        } else {
            livePhotoBase64 = FormData.getEncryptedFaceImage();
        }

        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalDataJSON,loginId,merchantId,this);
        String xml = SdkXmlUtils.getEnrolmentXml();

        String videoData = "";
        // If the recorded file cannot be read, for example because there is no path or no file,
        // the exception is printed and videoData stays empty, so the video JSON is still built
        // with an empty payload.
        try {
            videoData = FileUtils.readFileAsBase64Text(new File(VideoRecordingFragment2.recordedFilePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String videoJson = ImageUtils.buildVideoUploadJson(videoData, SessionState.ensureSessionId());


        // Credentials, IDs and the country, state and type values go through escapeXml. Image
        // payloads, the session id, the video JSON and helper XML fragments are inserted as they
        // are. productName names both the opening and closing element.
        String frontXml = "<ThirdPartyFormUpdateRQ>" +
                "<Security_Data>" +
                "<Unique_Data>" +
                "<Login_Data>" +
                "<Login_Id>" + escapeXml(loginId) + "</Login_Id>" +
                "<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>" +
                "</Login_Data>" +
                "</Unique_Data>" +
                "<Password>" + escapeXml(password) + "</Password>" +
                "<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>" +
                GenerateTokenTask.buildAuthHeader() +
                "</Security_Data>" +
                "<FormDetails>" +
                "<FormKey>" + SessionState.ensureSessionId() + "</FormKey>" +
                "<ProductId>" + escapeXml(productId) + "</ProductId>" +
                "<" + productName + ">" +
                "<IDmission_Image_Processing>" +

                "<ID_Image_Processing>" +
                "<ID_Type>" + escapeXml(idmission_id_type) + "</ID_Type>" +
                "<ID_Country>" + escapeXml(strType) + "</ID_Country>" +
                "<ID_State>" + escapeXml(strState) + "</ID_State>" +
                "<ID_Image_Front>" + front + "</ID_Image_Front>" +
                "<ID_Image_Back>" + back + "</ID_Image_Back>" +
                SdkXmlUtils.buildIdAutoCaptureXml() +
                "<OS_Detected>Android</OS_Detected>"+
                "</ID_Image_Processing>" +
                CaptureSignatureActivity.buildSignatureXml() + BarcodeScannerActivity.buildXml()+
                "<Employee_Information>"+EmployeeCreateTask.toEmployeeXml(employeeDataJson) +
                "</Employee_Information>"+
                "<Additional_Data>"+additionalDataXml+"</Additional_Data>"+xml+
                "<Biometric_Information>"+
                "<Video_Data>" + videoJson + "</Video_Data>" +
                "</Biometric_Information>"+
                "</IDmission_Image_Processing>" +
                "</" + productName + ">";
        // The IDS_FINAL_SUBMIT search name follows in both branches.
        if(final_submit){
            frontXml = frontXml + "<Transition><Name>Draft</Name></Transition>";
        }else{
            frontXml = frontXml + "<IsManualOnlineCall>Y</IsManualOnlineCall>";
        }
        frontXml = frontXml +"<SearchName>IDS_FINAL_SUBMIT</SearchName>";
        // Coordinates are added only when both are non-blank and parse to non-zero floats; a
        // latitude of 0.0 omits the block. A non-numeric value makes Float.parseFloat throw, which
        // lands in submitRequest's catch and leaves responseData empty.
        if (!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude()) && 0f != Float.parseFloat(GeoLocation.getLatitude()) && 0f != Float.parseFloat(GeoLocation.getLongitude())) {
            frontXml = frontXml +"<GeoLocationDetail>" +
                    "<Latitude>" + GeoLocation.getLatitude() + "</Latitude>" +
                    "<Longitude>" + GeoLocation.getLongitude() + "</Longitude>" +
                    "</GeoLocationDetail>";
        }

        frontXml = frontXml +"</FormDetails>" +
                "</ThirdPartyFormUpdateRQ>";

        return frontXml;
    }

    /**
     * Applies the XML 1.0 escaping of commons-lang, turning &, <, >, double quote and single quote
     * into entities.
     */
    private static String escapeXml(String value) {
        return StringEscapeUtils.escapeXml10(value);
    }

}
