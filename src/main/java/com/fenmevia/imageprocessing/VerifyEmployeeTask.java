/*
 * Submits an employee verification request in the background and hands the parsed reply to the
 * SDK's listener on the UI thread. verifyEmployee builds the XML through buildRequestXml. That XML
 * holds employeeInfoXml, the signature, barcode, additional-data and verification fragments, and a
 * SearchName chosen from the Service_ID inside additionalData. The request is posted with
 * encryptionKey, a timing event record is saved and the reply is parsed into the result field. One
 * Runnable posted afterwards reports SUCCESS for a non-empty map and an error status otherwise.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VerifyEmployeeListener;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.helpers.SdkXmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * doInBackground always yields null; callers receive the outcome through onVerifyEmployeeFinished.
 */
public class VerifyEmployeeTask extends AsyncTask<String,String,String> {
	
	/**
	 * JSON text used twice: it is converted to Additional_Data XML, and it is read for Service_ID.
	 */
	private String additionalData = "";
    private String loginId = "";
    private String password = "";
    private String encryptionKey = "";
    private String merchantId = "";
    private String productId = "";
    private String formName = "";
    /**
     * Image text written to Employee_Photo after escaping; a blank value leaves the element out.
     */
    private String employeePhoto = "";
    private String employeeCode = "";
    private Activity activity;
    private boolean draft = false;
    /**
     * The Service_ID value, compared ignoring case, that switches SearchName to IDS_FINAL_SUBMIT.
     */
    private String finalServiceId = "305";
    /**
     * Written on the background thread and read by the UI Runnable; it keeps its empty initial map
     * when the response is blank or an exception occurs.
     */
    private Map<String,String> result = new HashMap<>();
    
    /**
     * Constructor for this class
     * @param employeePhoto employee photo
     * @param employeeCode employeeId
     */
	public VerifyEmployeeTask(Activity activity, String loginId, String password, 
			String encryptionKey, String merchantId, String productId, String formName, String employeePhoto, String employeeCode, String additionalData, boolean draft){
		this.loginId = loginId;
        this.password = password;
        this.encryptionKey = encryptionKey;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formName = formName;
        this.additionalData = additionalData;
        this.activity = activity;
        this.draft=draft;
        this.employeePhoto = employeePhoto;
        this.employeeCode = employeeCode;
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
	 * Returns null; the result goes out through the listener instead.
	 */
	protected String runInBackground(String... args) {
		verifyEmployee();
		return null;
	}

	private void verifyEmployee() {
		String dataReceived="";
		try {

			long start = System.currentTimeMillis();

			String requestXml = buildRequestXml(loginId, SdkPaths.sdkName, password, merchantId, productId,
					formName, employeePhoto, employeeCode);

			// Only the request length is logged, which keeps the credentials and photo data out of
			// the log.
			SdkUtils.logBlock("Employee Verify Request XML", "length=" + requestXml.length());

			HttpXmlClient httpXmlClient = new HttpXmlClient(true);
			String responseXml = httpXmlClient.postXml(requestXml, encryptionKey);

			SdkUtils.logBlock("Employee Verify Request XML", responseXml);

			long end = System.currentTimeMillis();
			// Milliseconds between the two readings (1200 for a 1.2-second call), sent as the
			// event duration string.
			long secondsToProcess = end - start;

			JSONObject eventRecord = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "ONLINE_CALL", "", "Employee Verification", String.valueOf(secondsToProcess), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			KinesisFirehose.getInstance(activity).saveKinesisRecords(activity, eventRecord);

			// A blank response leaves result empty, and the UI Runnable reports that as an error.
			if (!SdkUtils.isBlank(responseXml)) {
				result = XmlResponseParser.parseParameterMap(responseXml);
			}
			Logger2.logTimestamped("VerifyEmployeeActivity postData convertTransformedXMLToMap completed");

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posted after the try/catch, so one Runnable is queued whether the request succeeded,
		// came back blank or threw.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The image-processing listener is used when present; otherwise the SDK listener
				// is cast to VerifyEmployeeListener. In both branches, an empty result gets
				// lastStatusCode, or SOME_ERROR_OCCURRED when that is null, and a non-empty result
				// gets SUCCESS.
				if(null!=ImageProcessingSDK.getInstance() && null!=ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
					if(result.isEmpty()){
						if(null==SdkPaths.lastStatusCode){
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyEmployeeFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						}else{
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyEmployeeFinished(result, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
						}
					}else {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyEmployeeFinished(result,
								ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}else{
					if(result.isEmpty()){
						if(null==SdkPaths.lastStatusCode){
							((VerifyEmployeeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(result, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						}else{
							((VerifyEmployeeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(result, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
						}
					}else {
						((VerifyEmployeeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(result,
								ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}
			}
		});
	}

    /**
     * Builds ThirdPartyFormUpdateRQ with Security_Data and the auth header, then FormDetails.
     * Inside the formName element it places the signature, employee block, barcode data,
     * Additional_Data and the verification XML, followed by the draft or manual-call marker,
     * SearchName and optional geolocation.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId,
                                     String productId, String formName, String employeePhoto,String employeeCode) {
        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalData, loginId, merchantId, activity);
        String verificationXml = SdkXmlUtils.getVerificationXml();
		// Stays empty when additionalData is blank, is not valid JSON or lacks Service_ID; an
		// empty value selects Verify_Employee.
		String serviceId = "";
		if(!SdkUtils.isBlank(additionalData)){
			try {
				JSONObject json = new JSONObject(additionalData);
				if(json.has("Service_ID")){
					serviceId = json.getString("Service_ID");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        StringBuilder builder = new StringBuilder();

        builder.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>").
                append("<Unique_Data>").append("<Login_Data>").append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
                .append("<Application_Code>" + applicationCode + "</Application_Code>").append("</Login_Data>").append("</Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>").append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthHeader()).append("</Security_Data>")
				.append("<FormDetails>").append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>");

        builder.append("<" + formName + ">")
                .append("<IDmission_Image_Processing>")
                .append(CaptureSignatureActivity.buildSignatureXml())
                .append(employeeInfoXml(employeeCode, employeePhoto))
                .append(BarcodeScannerActivity.buildXml())
                .append("<Additional_Data>").append(additionalDataXml).append("</Additional_Data>")
				.append(verificationXml)
                .append("</IDmission_Image_Processing>")
                .append("</" + formName + ">");
        if(draft)
            builder.append("<Transition><Name>Draft</Name></Transition>");
        else
            builder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
		// For example, {"Service_ID":"305"} gives IDS_FINAL_SUBMIT, while {"Service_ID":"12"} or a
		// missing key gives Verify_Employee.
		if (serviceId.equalsIgnoreCase(finalServiceId)) {
			builder.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
		} else {
			builder.append("<SearchName>Verify_Employee</SearchName>");
		}
        
		// Added only when both coordinates are non-blank and non-zero. A non-numeric coordinate
		// makes parseFloat throw; verifyEmployee catches it, result stays empty and the error
		// callback runs.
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
	 * Employee_Code is always written, escaped, even when empty; Employee_Photo is written only
	 * for a non-blank image. For example, ("E12", "") gives
	 * <Employee_Information><Employee_Code>E12</Employee_Code></Employee_Information>.
	 */
	public static String employeeInfoXml(String employeeCode, String employeeImage){
		StringBuilder builder = new StringBuilder();
		builder.append("<Employee_Information>");
		builder.append("<Employee_Code>"+escapeXml(employeeCode)+"</Employee_Code>");
		if(!SdkUtils.isBlank(employeeImage)){
			builder.append("<Employee_Photo>"+escapeXml(employeeImage)+"</Employee_Photo>");
		}
		builder.append("</Employee_Information>");
		return builder.toString();
	}

	/**
	 * Escapes &, <, >, " and ' as entities; String.valueOf turns null into the text "null".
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
