/*
 * Sends a user-entered OTP to the server for verification in the background and reports the parsed
 * reply to the SDK's listener on the UI thread. verifyOtp builds the request with buildRequestXml,
 * logs it with the password element masked, posts it with encryptionKey, saves a timing event
 * record and parses the reply into the result field. buildRequestXml puts the escaped OTP in
 * Generate_and_Verify_OTP, with the fixed SearchName Verify_OTP and IsManualOnlineCall N. A
 * Runnable posted after the try/catch picks the status from result and SdkPaths.lastStatusCode.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VerifyOTPListener;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.helpers.SdkXmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The task's own result is null; the listener callback carries the outcome.
 */
public class VerifyOtpTask extends AsyncTask<String,String,String> {
	
	private String additionalData = "";
    private String loginId = "";
    private String password = "";
    private String encryptionKey = "";
    private String merchantId = "";
    private String productId = "";
    private String formName = "";
    private String otp = "";
    /**
     * Static, so all VerifyOtpTask instances share one activity. Each constructor overwrites it,
     * and every running task uses the latest value for the event record, additional data and
     * runOnUiThread.
     */
    private static Activity activity;
    /**
     * Package-visible; filled on the background thread and read by the UI Runnable. It stays the
     * initial empty map on a blank reply or an exception.
     */
    Map<String,String> result = new HashMap<>();
    
    /**
     * Constructor for this class
     * @param activity this is the activity from where the API was called.
     * @param loginId Login Id.
     * @param password Password for the authentication.
     * @param encryptionKey Key for the encryption of the data.
     * @param merchantId Merchant Id
     * @param productId Product Id
     * @param formName Name or ID of formtype
     * @param additionalData It should be string of JsonObject.
     * @param otp OTP received by the user
     */
	public VerifyOtpTask(Activity activity, String loginId, String password, 
			String encryptionKey, String merchantId, String productId, String formName, String additionalData, String otp){
		this.loginId = loginId;
        this.password = password;
        this.encryptionKey = encryptionKey;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formName = formName;
        this.additionalData = additionalData;
        this.activity = activity;
        this.otp = otp;
	}

	/**
	 * Calls SessionState.ensureSessionId on the UI thread before the background work; FormKey and
	 * the event record call it again later.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		SessionState.ensureSessionId();
	}

	/**
	 * Returns null; the result reaches the caller through the listener.
	 */
	protected String runInBackground(String... args) {
		verifyOtp();
		return null;
	}

	private void verifyOtp() {
		String dataReceived="";
		try {

			long start = System.currentTimeMillis();

			String requestXml = buildRequestXml(loginId, SdkPaths.sdkName, password, merchantId, productId,
					formName, otp);

			// Masks the password by replacing its exact escaped element with ****. For password
			// a&b the searched text is <Password>a&amp;b</Password>, matching what buildRequestXml
			// wrote.
			SdkUtils.logBlock("Verify OTP Request XML", requestXml.replace("<Password>" + escapeXml(password) + "</Password>", "<Password>****</Password>"));

			HttpXmlClient httpXmlClient = new HttpXmlClient(true);
			String responseXml = httpXmlClient.postXml(requestXml, encryptionKey);

			SdkUtils.logBlock("Verify OTP Response XML", responseXml);

			long end = System.currentTimeMillis();
			// Milliseconds between the two readings, sent as the event record's duration string.
			long secondsToProcess = end - start;

			JSONObject eventRecord = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "ONLINE_CALL", "", "OTP Verification", String.valueOf(secondsToProcess), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			KinesisFirehose.getInstance(activity).saveKinesisRecords(activity, eventRecord);

			// A blank reply leaves result empty, which the Runnable reports with an error status.
			if (!SdkUtils.isBlank(responseXml)) {
				result = XmlResponseParser.parseParameterMap(responseXml);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posted after the try/catch, so one Runnable runs on every path: an empty result yields
		// lastStatusCode or SOME_ERROR_OCCURRED, and a non-empty one yields SUCCESS.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(result.isEmpty()){
					if(null==SdkPaths.lastStatusCode){
						// Each branch uses the image-processing listener when present and
						// otherwise casts the SDK listener to VerifyOTPListener.
						if(null!=ImageProcessingSDK.getInstance() && null!=ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyOTPFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						}else{
							((VerifyOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyOTPFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						}
					}else{
						if(null!=ImageProcessingSDK.getInstance() && null!=ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyOTPFinished(result, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
						}else{
							((VerifyOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyOTPFinished(result, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
						}
					}
				}else{
					if(null!=ImageProcessingSDK.getInstance() && null!=ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyOTPFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}else{
						((VerifyOTPListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyOTPFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}
			}
		});
	}

    /**
     * Builds ThirdPartyFormUpdateRQ whose Security_Data holds only the login data, password and
     * merchant id. FormDetails holds the form key, product id, the formName element,
     * IsManualOnlineCall N, SearchName Verify_OTP and optional geolocation; there is no draft
     * option.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId,
                                     String productId, String formName, String otp) {
        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalData, loginId, merchantId, activity);
        StringBuilder builder = new StringBuilder();

        builder.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>").
                append("<Unique_Data>").append("<Login_Data>").append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
                .append("<Application_Code>" + applicationCode + "</Application_Code>").append("</Login_Data>").append("</Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>").append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append("</Security_Data>")
				.append("<FormDetails>").append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>");

        // The OTP is escaped into Received_OTP; formName and applicationCode are inserted as
        // given.
        builder.append("<" + formName + ">")
                .append("<IDmission_Image_Processing>").append(CaptureSignatureActivity.buildSignatureXml())
                .append(BarcodeScannerActivity.buildXml())
				.append("<Generate_and_Verify_OTP>")
				.append("<Received_OTP>"+escapeXml(otp)+"</Received_OTP>")
				.append("</Generate_and_Verify_OTP>")
                .append("<Additional_Data>").append(additionalDataXml).append("</Additional_Data>")
                .append("</IDmission_Image_Processing>")
                .append("</" + formName + ">");
        builder.append("<IsManualOnlineCall>N</IsManualOnlineCall>")
                .append("<SearchName>Verify_OTP</SearchName>");
		// Added only when both coordinates are non-blank and non-zero. A non-numeric coordinate
		// makes parseFloat throw; verifyOtp catches it and reports an error.
		if (
				!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude()) && 0!=Float.parseFloat(GeoLocation.getLatitude()) && 0!=Float.parseFloat(GeoLocation.getLongitude())
		) {
			builder.append("<GeoLocationDetail>")
					.append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>")
					.append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>")
					.append("</GeoLocationDetail>");
		}

        builder.append("</FormDetails>").append("</ThirdPartyFormUpdateRQ>");

        return builder.toString();
    }

    /**
     * Escapes &, <, >, " and ' as entities, so "1<2" becomes "1&lt;2"; null becomes the text
     * "null".
     */
    private static String escapeXml(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

	/**
	 * Delegates to runInBackground on the worker thread.
	 */
	@Override
	protected String doInBackground(String... args) {
		return runInBackground(args);
	}
}
