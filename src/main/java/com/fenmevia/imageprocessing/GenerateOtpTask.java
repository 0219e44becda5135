/*
 * Asks the server to generate a one-time password, in the background. It builds a
 * ThirdPartyFormUpdateRQ naming the recipient email, contact number and notification type, logs it
 * with the password masked, posts it and records the call's duration as an event. The reply is
 * parsed into responseMap. Back on the UI thread, the registered listener's onGenerateOTPFinished
 * receives the map with SUCCESS when it has entries. When the map is empty, it receives the last
 * recorded status code or, failing that, SOME_ERROR_OCCURRED. The session id returned by
 * ensureSessionId serves both as FormKey and as the event record's session field.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.client.GenerateOTPListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GenerateOtpTask extends AsyncTask<String, String, String> {

    private String loginId = "";
    private String password = "";
    private String merchantId = "";
    private String productId = "";
    private String formName = "";
    /**
     * Together with phone and notificationType, copied escaped into the Generate_and_Verify_OTP
     * block of the request.
     */
    private String email = "";
    private String phone = "";
    private String notificationType = "";
    /**
     * buildOtpXml reads this field directly, since that method takes no additional-data parameter.
     */
    private String additionalData = "";
    private String url = "";
    /**
     * Supplies runOnUiThread for the callback and the context for the event recorder and the
     * additional-data builder.
     */
    private Activity activity;

    /**
     * Shared between the background thread and the UI runnable. It is empty after any failure,
     * which selects the error callback.
     */
    private Map<String, String> responseMap = new HashMap<String, String>();

    /**
     * Stores the arguments unchanged. No application code is taken here; sendOtpRequest passes
     * SdkPaths.sdkName in its place.
     */
    public GenerateOtpTask(Activity act, String loginId, String pwd,
                           String contactUrl, String merchantkey, String products, String formName,
                           String additionalData, String email, String phone,
                           String notificationType) {
        this.loginId = loginId;
        this.password = pwd;
        this.url = contactUrl;
        this.merchantId = merchantkey;
        this.productId = products;
        this.formName = formName;
        this.additionalData = additionalData;
        this.activity = act;
        this.email = email;
        this.phone = phone;
        this.notificationType = notificationType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground. The same call later yields the FormKey and
        // the event's session id.
        SessionState.ensureSessionId();
    }

    @Override
    protected String doInBackground(String... params) {
        // Delivery happens through runOnUiThread inside sendOtpRequest, so the returned null is
        // not used.
        sendOtpRequest();
        return null;
    }

    private void sendOtpRequest() {
        String xml = "";
        try {
            // The timer starts before the XML is built, so the measured time covers building plus
            // the network post. For example, a start of 1000 and an end of 1350 records "350"
            // milliseconds.
            final long startTime = System.currentTimeMillis();
            // SdkPaths.sdkName fills the application-code slot. The log masking below replaces the
            // escaped password element, so it relies on buildOtpXml escaping the password with the
            // same escapeXml.
            xml = buildOtpXml(this.loginId, SdkPaths.sdkName, this.password,
                    this.merchantId, this.productId, this.formName, this.email,
                    this.phone, this.notificationType);
            // keep the password out of the log
            SdkUtils.logBlock("Generate Token Request XML",
                    xml.replace("<Password>" + escapeXml(this.password) + "</Password>", "<Password>****</Password>"));

            HttpXmlClient httpXmlClient = new HttpXmlClient(true);
            xml = httpXmlClient.postXml(xml, url);
            SdkUtils.logBlock("Generate Token Response XML", xml);

            final long endTime = System.currentTimeMillis();
            final long diffInMillis = endTime - startTime;

            // The event is stored before the reply is parsed, so a blank reply is still recorded.
            // If postXml throws, control jumps to the catch and no event is stored. Its fields are
            // the session id, the fixed "ONLINE_CALL" and "OTP Generation" labels, the duration
            // and a formatted timestamp.
            final JSONObject jsonObject = KinesisFirehose.getEventRecordJson(
                    SessionState.ensureSessionId(), "",
                    "ONLINE_CALL",
                    "", "OTP Generation", String.valueOf(diffInMillis), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(activity).saveKinesisRecords(activity, jsonObject);

            // Blank replies leave responseMap empty.
            if (!SdkUtils.isBlank(xml)) {
                responseMap = XmlResponseParser.parseParameterMap(xml);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }

        activity.runOnUiThread(new Runnable() {

            public void run() {
                // Error path: lastStatusCode is checked first, with SOME_ERROR_OCCURRED as the
                // fallback. In both branches the image-processing listener is used when the SDK
                // instance and that listener exist; otherwise the SDK response listener is cast to
                // GenerateOTPListener.
                if (responseMap.isEmpty()) {

                    if (null == SdkPaths.lastStatusCode) {
                        if (null != ImageProcessingSDK.getInstance()
                                && null != ImageProcessingSDK.getInstance()
                                .getImageProcessingResponseListener()) {
                            ImageProcessingSDK
                                    .getInstance()
                                    .getImageProcessingResponseListener()
                                    .onGenerateOTPFinished(
                                            responseMap,
                                            ResponseStatusCode
                                                    .getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        } else {
                            ((GenerateOTPListener)ImageProcessingSDK
                                    .getInstance()
                                    .getSDKResponseListener())
                                    .onGenerateOTPFinished(
                                            responseMap,
                                            ResponseStatusCode
                                                    .getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        }
                    } else {
                        if (null != ImageProcessingSDK.getInstance()
                                && null != ImageProcessingSDK.getInstance()
                                .getImageProcessingResponseListener()) {
                            ImageProcessingSDK
                                    .getInstance()
                                    .getImageProcessingResponseListener()
                                    .onGenerateOTPFinished(
                                            responseMap,
                                            ResponseStatusCode
                                                    .getResponse(SdkPaths.lastStatusCode));
                        } else {
                            ((GenerateOTPListener)ImageProcessingSDK
                                    .getInstance()
                                    .getSDKResponseListener())
                                    .onGenerateOTPFinished(
                                            responseMap,
                                            ResponseStatusCode
                                                    .getResponse(SdkPaths.lastStatusCode));
                        }
                    }
                    return;
                } else {

                    // Any non-empty map is reported as SUCCESS without looking at its entries.
                    if (null != ImageProcessingSDK.getInstance()
                            && null != ImageProcessingSDK.getInstance()
                            .getImageProcessingResponseListener()) {
                        ImageProcessingSDK
                                .getInstance()
                                .getImageProcessingResponseListener()
                                .onGenerateOTPFinished(
                                        responseMap,
                                        ResponseStatusCode
                                                .getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((GenerateOTPListener)ImageProcessingSDK
                                .getInstance()
                                .getSDKResponseListener())
                                .onGenerateOTPFinished(
                                        responseMap,
                                        ResponseStatusCode
                                                .getResponse(ResponseStatusCode.SUCCESS));
                    }

                }
            }
        });
    }

    /**
     * Builds the request string. Security_Data holds the credentials. FormDetails holds FormKey,
     * ProductId and an element named by formname that wraps signature XML, barcode XML, the
     * Generate_and_Verify_OTP block and Additional_Data. These are followed by IsManualOnlineCall
     * N, SearchName Generate_OTP and the optional geo block.
     */
    protected String buildOtpXml(String loginId, String appcode,
                                 String password, String merchantkey, String productId,
                                 String formname, String email, String phone,
                                 String notificationType) {

        // Draws on the additionalData field, not on a parameter.
        String xmlAdditionalData = SdkXmlUtils.buildAdditionalDataXml(
                additionalData, loginId, merchantkey, activity);

        StringBuilder sbXml = new StringBuilder();
        sbXml.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>")
                .append("<Unique_Data>").append("<Login_Data>")
                .append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
                .append("<Application_Code>" + escapeXml(appcode) + "</Application_Code>")
                .append("</Login_Data>").append("</Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>")
                .append("<Merchant_Id>" + escapeXml(merchantkey) + "</Merchant_Id>")
                .append("</Security_Data>").append("<FormDetails>")
                .append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>")
                .append("<" + formname + ">")
                .append("<IDmission_Image_Processing>")
                .append(CaptureSignatureActivity.buildSignatureXml())
                .append(BarcodeScannerActivity.buildXml())
                .append("<Generate_and_Verify_OTP>")
                .append("<To_Email>" + escapeXml(email) + "</To_Email>")
                .append("<Contact_Number>" + escapeXml(phone) + "</Contact_Number>")
                .append("<Notification_Type>" + escapeXml(notificationType)
                        + "</Notification_Type>")
                .append("</Generate_and_Verify_OTP>")
                .append("<Additional_Data>").append(xmlAdditionalData)
                .append("</Additional_Data>")
                .append("</IDmission_Image_Processing>")
                .append("</" + formname + ">");
        // do not go to the draft state.
        sbXml.append("<IsManualOnlineCall>N</IsManualOnlineCall>");
        // call the search type.
        sbXml.append("<SearchName>Generate_OTP</SearchName>");
        // set the Geo location in xml
        if (!SdkUtils.isBlank(GeoLocation.getLatitude())
                && !SdkUtils.isBlank(GeoLocation.getLongitude())
                && 0 != Float.parseFloat(GeoLocation.getLatitude())
                && 0 != Float.parseFloat(GeoLocation.getLongitude())) {
            // Added only when both coordinates are non-blank and neither parses to zero. For
            // example, latitude "0" skips it even when longitude is "45.2". A non-numeric value
            // throws here and sends the caller to its error path.
            sbXml.append("<GeoLocationDetail>")
                    .append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>")
                    .append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>")
                    .append("</GeoLocationDetail>");
        }
        sbXml.append("</FormDetails>");
        sbXml.append("</ThirdPartyFormUpdateRQ>");
        return sbXml.toString();
    }

    /**
     * Escapes markup characters via TextUtils.htmlEncode and returns null for null input.
     */
    private static String escapeXml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

}
