/*
 * Sends a verify-token request to the server and hands the parsed reply to the SDK's listener. The
 * caller supplies credentials, server URL, merchant, product and form names through the
 * constructor. Executing the task first runs onPreExecute on the main thread. doInBackground then
 * builds the request XML, posts it, logs both sides and parses the reply into a map. The map
 * reaches the listener on the UI thread, so doInBackground itself returns nothing useful.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VerifyTokenListener;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringEscapeUtils;

public class VerifyTokenTask extends AsyncTask<String, String, String> {
    private String apiKey = "";
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String formElementName = "";
    private String extraField="";
/**
 * Static, so every instance shares it: the most recently constructed task decides which activity
 * runs the UI callback and which one is passed to the additional-data builder.
 */
private static Activity activity;



    public VerifyTokenTask(Activity activity2, String loginId2, String password2, String serverUrl2, String merchantId2, String productId2, String formElementName2,String apiKey,String extraField) {
        this.loginId = loginId2;
        this.password = password2;
        this.serverUrl = serverUrl2;
        this.merchantId = merchantId2;
        this.productId = productId2;
        this.formElementName = formElementName2;
        this.apiKey = apiKey;
        activity=activity2;
        this.extraField=extraField;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, ahead of the second ensureSessionId call
        // whose result buildRequestXml writes as FormKey.
        SessionState.ensureSessionId();
    }

    protected String runVerifyToken(String... strArr) {
        verifyToken();
        // Always null; the outcome reaches the caller only through the listener in verifyToken, so
        // onPostExecute receives null.
        return null;
    }

    private void verifyToken() {
        String str = "";
          Map responseMap = new HashMap();
        try {
            String requestXml = buildRequestXml(this.loginId, SdkPaths.sdkName, this.password, this.merchantId, this.productId, this.formElementName,this.extraField);
            // the password is masked before the request is logged
            SdkUtils.logBlock("Verify Token Request XML", requestXml.replace("<Password>" + StringEscapeUtils.escapeXml10(this.password) + "</Password>", "<Password>****</Password>"));
            // This network call blocks, which is acceptable because verifyToken runs on the
            // AsyncTask background thread.
            String postXml = new HttpXmlClient(true).postXml(requestXml, this.serverUrl);
            SdkUtils.logBlock("Verify Token Response XML", postXml);
            // A blank reply, or any exception below, leaves responseMap empty: the failure is answered after the catch.
            if    (!SdkUtils.isBlank(postXml)){
                 responseMap = XmlResponseParser.parseParameterMap(postXml);

                // A final copy is needed because the anonymous Runnable can only capture
                // effectively final locals, and responseMap is reassigned above.
                final Map finalResponseMap = responseMap;
                // Listener calls are posted to the UI thread because this method runs in the
                // background.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                              // The image processing response listener is used when it is set;
                              // otherwise the general SDK listener is cast to VerifyTokenListener,
                              // so it must implement that interface or the cast throws inside the
                              // Runnable.
                              if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyTokenFinished(finalResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        else
                                  ((VerifyTokenListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyTokenFinished(finalResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                });
            }
        } catch (Exception e) {
            // Also catches parse failures, such as a non-numeric geolocation string reaching
            // Float.parseFloat in buildRequestXml.
            e.printStackTrace();
        } catch (Throwable th) {
            throw th;
        }
        if (responseMap.isEmpty()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResponseStatusCode status = null == SdkPaths.lastStatusCode ? ResponseStatusCode.SOME_ERROR_OCCURRED : SdkPaths.lastStatusCode;
                    if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyTokenFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    else
                        ((VerifyTokenListener)ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyTokenFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                }
            });
        }
    }

    /**
     * Assembles ThirdPartyFormUpdateRQ in a fixed order. Security data comes first, with login,
     * password and merchant. FormDetails follows, holding the session FormKey, the product, and an
     * element named by formName that wraps signature, barcode and additional data. Then come the
     * manual-call and search flags and an optional geolocation block. Login and password are
     * escaped; other values are concatenated exactly as given.
     */
    protected String buildRequestXml(String loginId2, String applicationCode, String password2, String merchantId2, String productId2, String formName,String extraField) {
        StringBuilder sb = new StringBuilder();
        String buildAdditionalDataXml = SdkXmlUtils.buildAdditionalDataXml(this.apiKey,loginId2,merchantId2, activity);

        // formName becomes the element name itself, so it must be a valid XML name for the request
        // to parse.
        sb.append(new StringBuilder().append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>").append("<Unique_Data>").append("<Login_Data>").append("<Login_Id>" + StringEscapeUtils.escapeXml10(loginId2) + "</Login_Id>").append("<Application_Code>" + applicationCode + "</Application_Code>").append("</Login_Data>").append("</Unique_Data>").append("<Password>" + StringEscapeUtils.escapeXml10(password2) + "</Password>").append("<Merchant_Id>" + merchantId2 + "</Merchant_Id>").append(GenerateTokenTask.buildAuthHeader()).append("</Security_Data>").append("<FormDetails>").append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>").append("<ProductId>" + productId2 + "</ProductId>").append("<" + formName + ">").append("<IDmission_Image_Processing>").append(CaptureSignatureActivity.buildSignatureXml()).append(BarcodeScannerActivity.buildXml()).append("<Additional_Data>").append(buildAdditionalDataXml).append("</Additional_Data>").append("</IDmission_Image_Processing>").append("</" + formName + ">").append("<IsManualOnlineCall>Y</IsManualOnlineCall>").append("<SearchName>IDS_DRAFT</SearchName>").toString());
        // Geolocation is added only when both coordinates are non-blank and non-zero. For example,
        // a latitude of "0.4" keeps the block, while "0.0" drops it.
        if (!(SdkUtils.isBlank(GeoLocation.getLatitude()) || SdkUtils.isBlank(GeoLocation.getLongitude()) || 0 == Float.parseFloat(GeoLocation.getLatitude()) || 0 == Float.parseFloat(GeoLocation.getLongitude()))) {
            sb.append("<GeoLocationDetail>").append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>").append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>").append("</GeoLocationDetail>");
        }
        // FormDetails is closed after the optional geolocation so that block stays inside it.
        sb.append("</FormDetails>").append("</ThirdPartyFormUpdateRQ>");
        return sb.toString();
    }

    @Override
    protected String doInBackground(String... strArr) {
        return runVerifyToken(strArr);
    }
}
