/*
 * Headless activity that sends a customer verification request. onCreate reads intent extras into
 * fields, starts VerifyCustomerTask and finishes, and the task's background thread runs
 * verifyCustomer. That method builds the XML request with the encrypted face image, posts it,
 * records timing through KinesisFirehose and parses the reply. A Service_ID in the additional-data
 * JSON chooses between a final submit and a combined customer search and verification. The parsed
 * map and a status code go back through ImageProcessingSDK on the UI thread.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCustomerActivity extends AppCompatActivity {

    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String biometricType = "";
    private String additionalDataJson = "";
    private int appId = -1;
    /**
     * Replaced only by a parsed non-blank response; an empty map is reported as an error or as the
     * last recorded status code.
     */
    private Map<String, String> customerResult = new HashMap<>();
    // Service_ID for which the request is sent as a final submit instead of a customer search
    private String finalSubmitServiceId = "105";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setActivity(this, true);
        setContentView(R.layout.activity_face_matching);
        // Each extra overrides its field only when present, so absent extras leave the empty
        // defaults and appId stays -1.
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
        if (getIntent().hasExtra("IDServerUrl")) {
            idServerUrl = getIntent().getStringExtra("IDServerUrl");
        }
        if (getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }
        if (getIntent().hasExtra("biometricType")) {
            biometricType = getIntent().getStringExtra("biometricType");
        }
        // The task is started before finish and holds this activity, so verification continues
        // after the screen closes; verifyCustomer calls finish again at the end.
        new VerifyCustomerTask().execute();
        finish();
    }

    /**
     * Only doInBackground does work; onPostExecute is empty because results go out through
     * runOnUiThread.
     */
    class VerifyCustomerTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            verifyCustomer();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    public void verifyCustomer() {

        // Read once before the request is built. Verification always sends the plain encrypted
        // face image, with no selection by image type.
        String faceImage =  FormData.getEncryptedFaceImage();
        try {
            // The elapsed time includes building the request as well as the post, in milliseconds.
            long startAuthentication = System.currentTimeMillis();
            String requestXML = buildVerifyRequest(loginId, applicationCode, password, merchantId,
                    productId, productName, biometricType, faceImage, additionalDataJson);
            HttpXmlClient client = new HttpXmlClient(false);
            Logger2.logTimestamped("VerifyCustomerActivity postData Called");
            String responseXML = client.postXml(requestXML, idServerUrl);
            // The two timestamped log lines around postXml bracket the network call.
            Logger2.logTimestamped("VerifyCustomerActivity postData Callback");
            long end = System.currentTimeMillis() - startAuthentication;
            // Builds an event record of type ONLINE_CALL labelled Customer Verification, carrying
            // the elapsed milliseconds and the formatted current time. It is saved through the
            // KinesisFirehose instance for this context.
            JSONObject jsonResponse = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(),
                    "", "ONLINE_CALL", "","Customer Verification", String.valueOf(end), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(this).saveKinesisRecords(this, jsonResponse);
            // A blank response leaves customerResult empty.
            if (!SdkUtils.isBlank(responseXML)) {
                customerResult = XmlResponseParser.parseParameterMap(responseXML);
            }
            Logger2.logTimestamped("VerifyCustomerActivity postData convertTransformedXMLToMap completed");
        } catch (Exception e) {
            // Failures are only printed; the callback below still runs with whatever
            // customerResult holds.
            e.printStackTrace();
        }
        // Without an SDK instance no callback is posted and the activity just finishes.
        if (null != ImageProcessingSDK.getInstance()) {
            runOnUiThread(new Runnable() {

                public void run() {
                    // An empty result with no SdkPaths.lastStatusCode reports SOME_ERROR_OCCURRED,
                    // an empty result with a last status code passes that code on, and any entry
                    // reports SUCCESS.
                    if (customerResult.isEmpty()) {
                        if (null == SdkPaths.lastStatusCode) {
                            ImageProcessingSDK.getInstance().onCustomerVerificationRequestComplete(customerResult, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        }else {

                            ImageProcessingSDK.getInstance().onCustomerVerificationRequestComplete(customerResult, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
                        }

                    } else {
                        ImageProcessingSDK.getInstance().onCustomerVerificationRequestComplete(customerResult, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                }
            });
        }
        finish();

    }

    /**
     * Unlike the update request, additional data XML is built here even from blank JSON, and the
     * photo block comes before Additional_Data. The security part comes from
     * SdkXmlUtils.getVerificationXml.
     */
    protected String buildVerifyRequest(String loginId,
                                        String applicationCode, String password, String merchantId,
                                        String productId,String productName,
                                        String biometricType, String faceImage, String additionalDataJson) {
        String ret = "";
        String serviceId = "";
        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalDataJson, loginId, merchantId, this);
        String secDataXml = SdkXmlUtils.getVerificationXml();

        // Service_ID is read only from non-blank JSON. Malformed JSON is printed and leaves
        // serviceId empty, which leads to the search path.
        if (!SdkUtils.isBlank(additionalDataJson)) {
            try {
                JSONObject reader = new JSONObject(additionalDataJson);
                if (reader.has("Service_ID")) {
                    serviceId = reader.getString("Service_ID");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<ThirdPartyFormUpdateRQ>")
                .append("<Security_Data>").append("<Unique_Data>")
                .append("<Login_Data>")
                .append("<Login_Id>" + TextUtils.htmlEncode(loginId) + "</Login_Id>")
                .append("<Application_Code>" + TextUtils.htmlEncode(applicationCode) + "</Application_Code>")
                .append("</Login_Data>").append("</Unique_Data>").append("<Password>" + TextUtils.htmlEncode(password) + "</Password>")
                .append("<Merchant_Id>" + TextUtils.htmlEncode(merchantId) + "</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthHeader())
                .append("</Security_Data>").append("<FormDetails>")
                .append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + TextUtils.htmlEncode(productId) + "</ProductId>")
                .append("<" + productName + ">")
                .append("<IDmission_Image_Processing>")
                .append(CaptureSignatureActivity.buildSignatureXml())
                .append(BarcodeScannerActivity.buildXml())
                .append(buildCustomerPhotoXml(faceImage))
                .append("<Additional_Data>").append(additionalDataXml)
                .append("</Additional_Data>")
                .append(secDataXml)
                .append("</IDmission_Image_Processing>")
                .append("</" + productName + ">")
                .append("<Transition><Name>Draft</Name></Transition>");
        // The comparison ignores case. {"Service_ID":"105"} gives IDS_FINAL_SUBMIT, while a
        // missing key or "104" gives SearchCustomer,VerifyCustomer. Both follow the Draft
        // transition already appended.
        if (serviceId.equalsIgnoreCase(finalSubmitServiceId)){
            sb.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
        }else {
            sb.append("<SearchName>SearchCustomer,VerifyCustomer</SearchName>");
        }

        // Coordinates are added only when both are non-blank and non-zero. A non-numeric value
        // makes parseFloat throw out of this method into verifyCustomer's catch, so nothing is
        // posted.
        if (!SdkUtils.isBlank(GeoLocation.getLatitude())
                && !SdkUtils.isBlank(GeoLocation.getLongitude())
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
     * A blank photo yields an empty string and no Customer_Photo_Processing element.
     * Is_Auto_Capture receives FormData.getLatitude() as returned.
     */
    public String buildCustomerPhotoXml(String liveCustomerPhoto) {
        StringBuilder sb = new StringBuilder();
        if (!SdkUtils.isBlank(liveCustomerPhoto)) {
            sb.append("<Customer_Photo_Processing>")
                    .append("<Live_Customer_Photo>" + liveCustomerPhoto + "</Live_Customer_Photo>")
                    .append("<Is_Auto_Capture>" + FormData.getLatitude() + "</Is_Auto_Capture>")
                    .append("</Customer_Photo_Processing>");
        } else {
            sb.append("");
        }
        return sb.toString();
    }
}
