/*
 * Obtains an auth token from the server and keeps it for later requests. doInBackground builds a
 * Generate_Token request carrying the hardware id, posts it, times and records the call, and
 * parses the reply. It then stores any Auth_Token entry under the TOKEN preference before
 * reporting SUCCESS on the UI thread. An empty result map instead reports the last status code or
 * SOME_ERROR_OCCURRED, with an empty map. The static buildAuthHeader reads the stored preference
 * back, so other requests such as GenericDocTask's can add Auth_Token and Hardware_Id to their
 * Security_Data.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.client.GenerateTokenListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.PreferenceUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GenerateTokenTask extends AsyncTask<String, String, String> {

    private Activity activity;

    private String loginId = "";
    private String password = "";
    private String merchantId = "";
    private String productId = "";
    private String formName = "";
    /**
     * Sent twice in the request: as Hardware_Id in Security_Data and as HardWare_ID inside
     * Generate_Token. It is also handed to saveAuthToken.
     */
    private String hardwareId = "";

    private String additionalData = "";

    private String url = "";

    /**
     * Stores the arguments unchanged. The application code is not taken here; SdkPaths.sdkName is
     * used when the XML is built.
     */
    public GenerateTokenTask(Activity act, String loginId, String pwd,
                             String contactUrl, String merchantkey, String products, String formName,
                             String additionalData, String hardwareId) {
        this.loginId = loginId;
        this.password = pwd;
        this.url = contactUrl;
        this.merchantId = merchantkey;
        this.productId = products;
        this.formName = formName;
        this.additionalData = additionalData;
        this.activity = act;
        this.hardwareId = hardwareId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground. The same call later gives the FormKey and
        // the event's session id.
        SessionState.ensureSessionId();
    }

    @Override
    protected String doInBackground(String... params) {
       // The callbacks are posted with runOnUiThread inside sendTokenRequest, so the returned null
       // is unused.
       sendTokenRequest();
        return null;
    }

    private void sendTokenRequest() {
        String xml = "";
        // Local rather than a field. It stays empty when the post throws or returns blank text,
        // which triggers the error callback after the try.
        Map<String, String> responseMap = new HashMap<String, String>();
        try {
            // Timing covers building plus posting. For example, a start of 2000 and an end of 2600
            // records "600" under the "Generate Token" label.
            final long startTime = System.currentTimeMillis();
            xml = buildTokenXml(this.loginId, SdkPaths.sdkName, this.password,
                    this.merchantId, this.productId, this.formName, this.hardwareId);
            // keep the password out of the log
            SdkUtils.logBlock("Generate Token Request XML",
                    xml.replace("<Password>" + escapeXml(this.password) + "</Password>", "<Password>****</Password>"));

            HttpXmlClient httpXmlClient = new HttpXmlClient(true);
            xml = httpXmlClient.postXml(xml, url);
            SdkUtils.logBlock("Generate Token Response XML", xml);

            final long endTime = System.currentTimeMillis();
            final long diffInMillis = endTime - startTime;

            // Stored before parsing, so a blank reply is still recorded. An exception from postXml
            // skips it.
            final JSONObject jsonObject = KinesisFirehose.getEventRecordJson(
                    SessionState.ensureSessionId(), "",
                    "ONLINE_CALL",
                    "", "Generate Token", String.valueOf(diffInMillis), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
            KinesisFirehose.getInstance(activity).saveKinesisRecords(activity, jsonObject);

            if (!SdkUtils.isBlank(xml)) {
                responseMap = XmlResponseParser.parseParameterMap(xml);

                // A final alias is needed because responseMap is reassigned, which stops the
                // anonymous Runnable from capturing it.
                final Map<String, String> tokenMap = responseMap;
                // Runs on the background thread before the callback is posted, so the listener's
                // handler already finds the token in the preferences.
                saveAuthToken(tokenMap, hardwareId);
                activity.runOnUiThread(new Runnable() {

                    public void run() {

                        if (null != ImageProcessingSDK.getInstance()
                                && null != ImageProcessingSDK.getInstance()
                                .getImageProcessingResponseListener()) {
                            ImageProcessingSDK
                                    .getInstance()
                                    .getImageProcessingResponseListener()
                                    .onGenerateTokenFinished(
                                            tokenMap,
                                            ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else {
                            ((GenerateTokenListener)ImageProcessingSDK
                                    .getInstance()
                                    .getSDKResponseListener())
                                    .onGenerateTokenFinished(
                                            tokenMap,
                                            ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        }
        // This check sits outside the try, so exceptions and blank replies both reach it. It
        // passes a fresh empty map rather than responseMap.
        if (responseMap.isEmpty()) {
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    // Status fallback: SdkPaths.lastStatusCode when set, otherwise
                    // SOME_ERROR_OCCURRED. The image-processing listener is preferred when
                    // present; otherwise the SDK response listener is cast to
                    // GenerateTokenListener.
                    ResponseStatusCode status = null == SdkPaths.lastStatusCode ? ResponseStatusCode.SOME_ERROR_OCCURRED : SdkPaths.lastStatusCode;
                    if (null != ImageProcessingSDK.getInstance()
                            && null != ImageProcessingSDK.getInstance()
                            .getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                .onGenerateTokenFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    } else {
                        ((GenerateTokenListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
                                .onGenerateTokenFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            });
        }
    }

    /**
     * Builds the request string with Security_Data credentials plus Hardware_Id, then FormDetails.
     * FormDetails holds FormKey, ProductId and an element named by formname that wraps signature
     * XML, the Generate_Token block, barcode XML and Additional_Data. These are followed by
     * IsManualOnlineCall Y, SearchName Generate_Token and the optional geo block.
     */
    protected String buildTokenXml(String loginId, String appcode,
                                   String password, String merchantkey, String productId,
                                   String formname, String hardwareId) {


        String xmlAdditionalData = SdkXmlUtils.buildAdditionalDataXml(
                additionalData, loginId, merchantkey, activity);

        StringBuilder sbXml = new StringBuilder();
        sbXml.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>")
                .append("<Unique_Data>").append("<Login_Data>")
                .append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
                .append("<Application_Code>" + escapeXml(appcode) + "</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>")
                .append("<Merchant_Id>" + escapeXml(merchantkey) + "</Merchant_Id>")
                .append("<Hardware_Id>" + escapeXml(hardwareId) + "</Hardware_Id>")
                .append("</Security_Data>").append("<FormDetails>")
                .append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>")
                .append("<" + formname + ">")
                .append("<IDmission_Image_Processing>")
                .append(CaptureSignatureActivity.buildSignatureXml())
                .append("<Generate_Token>")
                .append("<HardWare_ID>" + escapeXml(hardwareId) + "</HardWare_ID>")
                .append("</Generate_Token>")
                .append(BarcodeScannerActivity.buildXml())
                .append("<Additional_Data>")
                .append(xmlAdditionalData).append("</Additional_Data>")
                .append("</IDmission_Image_Processing>").append("</" + formname + ">");
        // manual online call
        sbXml.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
        // call the search type.
        sbXml.append("<SearchName>Generate_Token</SearchName>");
        // set the Geo location in xml
        if (!SdkUtils.isBlank(GeoLocation.getLatitude())
                && !SdkUtils.isBlank(GeoLocation.getLongitude())
                && 0f != Float.parseFloat(GeoLocation.getLatitude())
                && 0f != Float.parseFloat(GeoLocation.getLongitude())) {
            // Added only when both coordinates are non-blank and neither parses to zero; "0.0" for
            // either coordinate omits it.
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


    /**
     * Returns Auth_Token and Hardware_Id elements when the TOKEN preference, read through
     * AppContext's context, holds non-blank text. Otherwise it returns an empty string. An
     * exception is printed, and the text built up to that point is returned.
     */
    public static String buildAuthHeader(){
        StringBuilder sb=new StringBuilder();
        try {
            if(!SdkUtils.isBlank(PreferenceUtils.getPreference(AppContext.getContext(), "TOKEN", ""))){
                sb.append("<Auth_Token>" + escapeXml(PreferenceUtils.getPreference(AppContext.getContext(),"TOKEN","")) + "</Auth_Token>")
                        .append("<Hardware_Id>"+escapeXml(ImageProcessingSDK.getHardwareId())+"</Hardware_Id>");
            }else{
                sb.append("");
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return sb.toString();

    }

    /**
     * Scans every entry and stores the value of any key equal to Auth_Token ignoring case, such as
     * AUTH_TOKEN, under the TOKEN preference via the activity. Null or empty maps store nothing,
     * and a map without such a key leaves any earlier token untouched.
     */
    public void saveAuthToken(Map<String, String> responseMap, String hardwareId) {
        if(null!=responseMap && !responseMap.isEmpty()) {
            Set<Map.Entry<String,String>> set = responseMap.entrySet();

            for (Map.Entry<String,String> entry:set) {
                String key= entry.getKey();
                String value = entry.getValue();

                if (key.equalsIgnoreCase("Auth_Token")) {
                    PreferenceUtils.putPreference(activity, "TOKEN", value);
                }

            }
        }
    }

}
