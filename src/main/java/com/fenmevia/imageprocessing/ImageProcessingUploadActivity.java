/*
 * Sends captured ID document images to a processing server and reports the result back to the SDK.
 * onCreate copies launch extras into fields and starts ProcessImageTask, whose background step
 * runs processImage. processImage has buildRequestXml assemble a ThirdPartyFormUpdateRQ from those
 * fields, the SessionState images and XML fragments from helper classes, posts it to idServerUrl,
 * logs the call duration through KinesisFirehose and parses the reply into responseData. Processed
 * images in the reply go to SessionState.extraMetadata, and the remaining map reaches
 * ImageProcessingSDK on the UI thread with a status code.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.core.AppContext;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.ProcessingDialogFragment;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingUploadActivity extends AppCompatActivity {
    ProcessingDialogFragment requestHelper = new ProcessingDialogFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Filled from intent extras in onCreate, and each keeps its empty default when its extra is
     * absent. environment picks the template subfolder under SdkPaths.idTemplateDir, and
     * idServerUrl is the POST target.
     */
    String environment="", loginId="", password="", applicationCode="", idServerUrl="", templateIds="", merchantId="", productId="", productName = "", additionalDataJson = "";
    String employeeDataJson = "";
    /**
     * getBooleanExtra is given the current value as its fallback, so a missing or unreadable extra
     * leaves false for finalSubmit and true for clearFormKey.
     */
    boolean finalSubmit = false, clearFormKey = true;
    int appId = -1;
    /**
     * These stay null when their extras are absent; buildRequestXml sends them through xmlText,
     * which turns null into an empty element.
     */
    String country_id,state_id,id_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_download);
        AppContext.setActivity(this, true);

        if (getIntent().hasExtra("Environment"))
            environment = getIntent().getStringExtra("Environment");
        if (getIntent().hasExtra("loginId"))
            loginId = getIntent().getStringExtra("loginId");
        if (getIntent().hasExtra("password"))
            password = getIntent().getStringExtra("password");
        if (getIntent().hasExtra("applicationCode"))
            applicationCode = getIntent().getStringExtra("applicationCode");
        if (getIntent().hasExtra("appid"))
            appId = getIntent().getIntExtra("appid", -1);
        if (getIntent().hasExtra("merchantId"))
            merchantId = getIntent().getStringExtra("merchantId");
        if (getIntent().hasExtra("productId"))
            productId = getIntent().getStringExtra("productId");
        if (getIntent().hasExtra("productName"))
            productName = getIntent().getStringExtra("productName");
        if (getIntent().hasExtra("TemplateIds"))
            templateIds = getIntent().getStringExtra("TemplateIds");
        if (getIntent().hasExtra("IDServerUrl"))
            idServerUrl = getIntent().getStringExtra("IDServerUrl");
        if (getIntent().hasExtra("country_id"))
            country_id = getIntent().getStringExtra("country_id");
        if (getIntent().hasExtra("state_id"))
            state_id = getIntent().getStringExtra("state_id");
        if (getIntent().hasExtra("id_type"))
            id_type = getIntent().getStringExtra("id_type");
        if (getIntent().hasExtra("additionalDataJSON"))
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        if (getIntent().hasExtra("final_submit"))
            finalSubmit = getIntent().getBooleanExtra("final_submit", finalSubmit);
        if (getIntent().hasExtra("clear_form_key"))
            clearFormKey = getIntent().getBooleanExtra("clear_form_key", clearFormKey);
        if (getIntent().hasExtra("employeeDataJSON"))
            employeeDataJson = getIntent().getStringExtra("employeeDataJSON");

        // Replaces the empty initial list with the fixed-size list of service ids that make a
        // final submit use IDS_FINAL_SUBMIT instead of VALIDATE_IMAGE.
        validServiceIds = Arrays.asList("20","25","30");

        // The network call cannot run on the main thread, so processImage runs inside the task's
        // doInBackground.
        new ProcessImageTask().execute();
        // The activity closes straight after starting the task. It has no interaction, and the
        // outcome reaches the caller through ImageProcessingSDK.
        finish();
    }

    /**
     * The String params and result are unused: doInBackground returns null, so onResult receives
     * null and does nothing.
     */
    class ProcessImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {
            processImage();
            return null;
        }

        @Override
        protected void onPostExecute(final String obj) {
            onResult(obj);
        }

        protected void onResult(final String result) {
        }
    }

    public void processImage() {
        String message = "";
        try {
            long startTime = System.currentTimeMillis();
            // The template path is SdkPaths.idTemplateDir joined to environment with the platform
            // separator.
            String xmlRequest = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, SdkPaths.idTemplateDir + File.separator + environment, additionalDataJson, finalSubmit);
            // The masking only matches because buildRequestXml escapes the password with the same
            // xmlText call, so the logged request shows the same Password element with **** in
            // place of the value.
            SdkUtils.logBlock("processImageOnServer Request XML", xmlRequest.replace("<Password>" + xmlText(password) + "</Password>", "<Password>****</Password>"));
            HttpXmlClient httpPost = new HttpXmlClient(true);
            String response = httpPost.postXml(xmlRequest, idServerUrl);
            SdkUtils.logBlock("processImageOnServer Response XML", response);
            // The measured time covers both building the XML and the round trip. For example, a
            // start at 1000 ms and a reply at 3500 ms record "2500".
            long diffTime = System.currentTimeMillis() - startTime;
            JSONObject json = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "ONLINE_CALL", "", "ID Validation", String.valueOf(diffTime), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(ImageProcessingUploadActivity.this).saveKinesisRecords(this, json);
            // A blank reply skips parsing, so responseData stays empty and the error branch below
            // reports the failure.
            if (!SdkUtils.isBlank(response)) {
                // Any exception from building, posting or parsing is printed and swallowed.
                // Whatever responseData holds at that point is what gets reported.
                responseData = XmlResponseParser.parseParameterMap(response);
                // Move the processed front image out of the response into session metadata.
                if(responseData.containsKey("Processed_Image")){
                    SessionState.extraMetadata.put(ImageType.FRONT_PROCESSED.toString(),responseData.get("Processed_Image"));
                    responseData.remove("Processed_Image");
                }
                // Move the processed back image out of the response into session metadata.
                if(responseData.containsKey("ProcessedImageID_BACK")){
                    SessionState.extraMetadata.put(ImageType.BACK_PROCESSED.toString(),responseData.get("ProcessedImageID_BACK"));
                    responseData.remove("ProcessedImageID_BACK");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

        }

        // Without a registered SDK instance, nothing is reported and the activity still finishes.
        if (null != ImageProcessingSDK.getInstance()) {
            // processImage runs on the task's worker thread, so the SDK callback is posted to the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty map counts as failure even if a reply arrived, for example when it
                    // held only the two image keys removed above.
                    if (responseData.isEmpty()) {
                        // When no server status code has been recorded, a generic
                        // SOME_ERROR_OCCURRED response is sent. Otherwise the recorded code is
                        // mapped to its response.
                        if (null == SdkPaths.lastStatusCode)
                            ImageProcessingSDK.getInstance().onImageProcessingRequestComplete(responseData, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        else
                            ImageProcessingSDK.getInstance().onImageProcessingRequestComplete(responseData, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
                    } else
                        ImageProcessingSDK.getInstance().onImageProcessingRequestComplete(responseData, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
            });
        }

        finish();
    }

    /**
     * Holds the parsed reply, minus the processed images, and is read later on the UI thread.
     */
    Map<String, String> responseData = new HashMap<>();


    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String productName, String templateRootPath, String additionalDataJson, boolean finalSubmit) {
        String frontImage = "", backImage = "";
        // Local copies shadow the fields, so the XML below uses their values at the moment the
        // request is built.
        String country_id = this.country_id, state_id = this.state_id, id_type = this.id_type;
        String serviceId = "";
        // An image is included only when records is non-null, non-empty and holds that side's key.
        // Otherwise its element is sent empty.
        if (null != SessionState.records && !SessionState.records.isEmpty()) {
            if (SessionState.records.containsKey(ImageType.FRONT.toString())) {
                frontImage = FormData.getEncryptedFrontImage();
            }
            if (SessionState.records.containsKey(ImageType.BACK.toString())) {
                backImage = FormData.getEncryptedBackImage();
            }
        }
        String additionalData = SdkXmlUtils.buildAdditionalDataXml(additionalDataJson, loginId, merchantId, this);
        String enrolmentXml = SdkXmlUtils.getEnrolmentXml();
        // Service_ID is read only to choose the SearchName. JSONObject.getString coerces a numeric
        // 25 to "25". Malformed JSON is printed and leaves serviceId empty, which matches none of
        // the valid ids.
        if(!SdkUtils.isBlank(additionalDataJson)){
            try {
                JSONObject json = new JSONObject(additionalDataJson);
                if(json.has("Service_ID")){
                    serviceId = json.getString("Service_ID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        StringBuilder requestXmlData;
        // Text values from the caller go through xmlText. productName is used as the element name
        // that wraps the processing block, so it has to be a valid XML name.
        requestXmlData = new StringBuilder("<ThirdPartyFormUpdateRQ>"
                + "<Security_Data>"
                + "<Unique_Data>"
                + "<Login_Data>"
                + "<Login_Id>" + xmlText(loginId) + "</Login_Id>"
                + "<Application_Code>" + xmlText(applicationCode) + "</Application_Code>"
                + "</Login_Data>"
                + "</Unique_Data>"
                + "<Password>" + xmlText(password) + "</Password>"
                + "<Merchant_Id>" + xmlText(merchantId) + "</Merchant_Id>"
                + GenerateTokenTask.buildAuthHeader()
                + "</Security_Data>"
                + "<FormDetails>"
                + "<FormKey>" + SessionState.ensureSessionId() + "</FormKey>"
                + "<ProductId>" + xmlText(productId) + "</ProductId>"
                + "<" + productName + ">"
                + "<IDmission_Image_Processing>"
                + CaptureSignatureActivity.buildSignatureXml()
                + "<ID_Image_Processing>"
                + "<ID_Type>" + xmlText(id_type) + "</ID_Type>"
                + "<ID_Country>" + xmlText(country_id) + "</ID_Country>"
                + "<ID_State>" + xmlText(state_id) + "</ID_State>"
                + "<ID_Image_Front>" + frontImage + "</ID_Image_Front>"
                + "<ID_Image_Back>" + backImage + "</ID_Image_Back>"
                + SdkXmlUtils.buildIdAutoCaptureXml()
                + "<OS_Detected>Android</OS_Detected>"
                + "</ID_Image_Processing>"
                + BarcodeScannerActivity.buildXml()
                + "<Employee_Information>"
                + EmployeeCreateTask.toEmployeeXml(employeeDataJson)
                + "</Employee_Information>"
                + "<Additional_Data>"
                + additionalData + "</Additional_Data>"
                + enrolmentXml
                + "</IDmission_Image_Processing>"
                + "</" + productName + ">");

        // Example: finalSubmit true with Service_ID "25" appends a Draft transition and
        // IDS_FINAL_SUBMIT, while Service_ID "10" gets the Draft transition with VALIDATE_IMAGE. A
        // non-final call is flagged as a manual online call and always uses VALIDATE_IMAGE.
        if(finalSubmit) {
            requestXmlData.append("<Transition><Name>Draft</Name></Transition>");
            if(validServiceIds.contains(serviceId)) {
                requestXmlData.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
            } else {
                requestXmlData.append("<SearchName>VALIDATE_IMAGE</SearchName>");
            }
        } else {
            requestXmlData.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
            requestXmlData.append("<SearchName>VALIDATE_IMAGE</SearchName>");
        }

        // Location is sent only when both coordinates are non-blank and non-zero, so "0.0" with
        // "12.3" is skipped. A non-numeric value makes Float.parseFloat throw, and processImage
        // catches that before any request is posted.
        if (!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude())
                && 0 != Float.parseFloat(GeoLocation.getLatitude())
                && 0 != Float.parseFloat(GeoLocation.getLongitude())) {
            requestXmlData.append("<GeoLocationDetail>"
                    + "<Latitude>" + GeoLocation.getLatitude() + "</Latitude>"
                    + "<Longitude>" + GeoLocation.getLongitude() + "</Longitude>"
                    + "</GeoLocationDetail>");
        }

        // The optional elements above must come before these closing tags so they stay inside
        // FormDetails.
        requestXmlData.append("</FormDetails>"
                + "</ThirdPartyFormUpdateRQ>");
        return  requestXmlData.toString();
    }
    /**
     * This list is empty until onCreate replaces it, and until then every final submit falls to
     * VALIDATE_IMAGE.
     */
    private List<String> validServiceIds = new ArrayList<>();

    private static String xmlText(String value) {
        // TextUtils.htmlEncode escapes <, >, &, and both quote characters, so values cannot break
        // the element structure. Null becomes an empty string.
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

}
