/*
 * Sends a fingerprint-biometrics customer enrolment as an XML ThirdPartyFormUpdateRQ on a
 * background thread and passes the parsed reply to the SDK listener on the UI thread. The request
 * follows EmployeeCreateTask's layout and reuses its static toEmployeeXml. It escapes credentials
 * with TextUtils.htmlEncode instead. The response field carries the parsed map from the worker
 * thread to a UI runnable, which posts exactly one callback per run. After a successful reply the
 * session id can be reset.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.FingerprintEnrolmentListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.helpers.SdkXmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FingerprintEnrolmentTask extends AsyncTask<String, String, String> {

	private Activity activity;
	private String loginId = "";
	private String password = "";
	private String applicationCode = "";
	private String url = "";
	private String merchantId = "";
	private String productId = "";
	private String formElement = "";
	private String additionalData = "";
	private boolean saveAsDraft = false;
	/**
	 * When true, a non-empty reply resets the session id before the success callback is delivered.
	 */
	private boolean resetSession = true;
	private String faceImageType = "";
	private String faceImageType2 = "";

	
	public FingerprintEnrolmentTask(Activity activity, String loginId, String password, 
			String applicationCode, String url, String merchantId, String productId, 
			String formElement, String additionalData, 
			boolean saveAsDraft, boolean resetSession, String faceImageType) {
		this.activity = activity;
		this.loginId = loginId;
		this.password = password;
		this.applicationCode = applicationCode;
		this.url = url;
		this.merchantId = merchantId;
		this.productId = productId;
		this.formElement = formElement;
		this.additionalData = additionalData;
		this.saveAsDraft = saveAsDraft;
		this.resetSession = resetSession;
		this.faceImageType = faceImageType;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		SessionState.ensureSessionId();
	}
	
	protected String runTask(String... params) {
		submitFingerprintEnrolment();
		return null;
	}
	
	/**
	 * Written on the worker thread and read by the UI runnable; it stays empty on a blank reply or
	 * on any exception.
	 */
	Map<String,String> response = new HashMap<String, String>();
	private void submitFingerprintEnrolment() {
		String result = "";
		try {
			// The timing covers both building the XML and the HTTP post, and is sent as the event
			// duration.
			long timeStart = System.currentTimeMillis();
			String requestXml = buildRequestXml(loginId, applicationCode, password, merchantId,
					productId, formElement, additionalData, saveAsDraft,faceImageType);
			// The mask uses the same htmlEncode as the builder, so the encoded password in the XML
			// is matched and replaced.
			SdkUtils.logBlock("FingerprintEnrolmentTask Request XML",
					requestXml.replace("<Password>" + TextUtils.htmlEncode(password) + "</Password>", "<Password>****</Password>"));
			HttpXmlClient xmlClient = new HttpXmlClient(true);
			final String xmlResponse = xmlClient.postXml(requestXml, url);
			SdkUtils.logBlock("FingerprintEnrolmentTask Response XML", xmlResponse);
			long timeEnd = System.currentTimeMillis();
			long time = timeEnd - timeStart;
			JSONObject eventRecordJson = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "ONLINE_CALL",
					"", "Customer enrollment with FP Biometrics", String.valueOf(time), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			KinesisFirehose.getInstance(activity).saveKinesisRecords(activity, eventRecordJson);
			// Parsing is skipped for a blank reply, leaving the map empty for the failure branch.
			if(!SdkUtils.isBlank(xmlResponse)){
				response = XmlResponseParser.parseParameterMap(xmlResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posted unconditionally, and the branch is chosen inside the runnable from the response
		// map.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// On failure the listener still receives the empty map, with the last recorded
				// status code or SOME_ERROR_OCCURRED when none was recorded.
				if(response.isEmpty()) {
					if(null != ImageProcessingSDK.getInstance() 
							&& null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						if(null==SdkPaths.lastStatusCode)
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintEnrolmentFinished(response, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						else
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintEnrolmentFinished(response,  ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
					} else {
						if(null==SdkPaths.lastStatusCode)
							((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(response, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						else
							((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(response, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
					}
				} else {
					// The reset happens before listeners are notified, so any request they start
					// from the callback sees the reset session state.
					if(resetSession) {
						SessionState.resetSessionId();
					}
					// Prefers the image-processing response listener; otherwise the general SDK
					// listener is cast to FingerprintEnrolmentListener.
					if(null != ImageProcessingSDK.getInstance() 
							&& null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFingerprintEnrolmentFinished(response, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
					else {
						((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(response, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}
			}
		});
	}

	/**
	 * The last argument goes through EmployeeCreateTask.toEmployeeXml, so it must be a JSON object
	 * string; anything else is caught there and gives an empty Employee_Information element.
	 */
	protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId,
			String productId, String formElement, String additionalData, boolean saveAsDraft, String employeeData) {
		String qualityImageBase64 = null;
		// The encrypted face image is chosen by the faceImageType2 field, falling back to the
		// plain face image.
		if(faceImageType2.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())){
			qualityImageBase64 =  FormData.getEncryptedProcessedFaceImage();
		}else if(faceImageType2.equals(FaceImageType.OVAL_FACE.getFaceImageType())){
			qualityImageBase64 = FormData.getEncryptedOvalFaceImage();
		}else {
			qualityImageBase64 =  FormData.getEncryptedFaceImage();
		}

		String addtionalDataxml = SdkXmlUtils.buildAdditionalDataXml(
				additionalData, loginId, merchantId, activity);
		String enrolementXml = SdkXmlUtils.getEnrolmentXml();
		String livePhotoXml = SdkXmlUtils.buildLivePhotoXml(qualityImageBase64);		
		StringBuilder xmlBuilder = new StringBuilder();
		// Unlike EmployeeCreateTask, barcode XML comes before Employee_Information here.
		xmlBuilder.append("<ThirdPartyFormUpdateRQ>")
			.append("<Security_Data>")
				.append("<Unique_Data><Login_Data><Login_Id>"+TextUtils.htmlEncode(loginId)+"</Login_Id>")
				.append("<Application_Code>"+applicationCode+"</Application_Code>")
				.append("</Login_Data></Unique_Data>")
				.append("<Password>"+TextUtils.htmlEncode(password)+"</Password>")
				.append("<Merchant_Id>"+merchantId+"</Merchant_Id>")
				.append(GenerateTokenTask.buildAuthHeader())
				.append("</Security_Data>")
			.append("<FormDetails>")
				.append("<FormKey>"+SessionState.ensureSessionId()+"</FormKey>")
				.append("<ProductId>"+productId+"</ProductId>")
				.append("<"+formElement+">")
				.append("<IDmission_Image_Processing>")
				.append(CaptureSignatureActivity.buildSignatureXml())
				.append(BarcodeScannerActivity.buildXml())
				.append("<Employee_Information>")//beware: This 'Employee_Information' xml tag is used for another online call
				.append(EmployeeCreateTask.toEmployeeXml(employeeData))
				.append("</Employee_Information>")
				.append("<Additional_Data>")
				.append(addtionalDataxml)
				.append("</Additional_Data>")
				.append(enrolementXml)
				.append(livePhotoXml)
				.append("</IDmission_Image_Processing>")
				.append("</"+formElement+">");
				// A draft save adds a Draft transition, and a final submission sets
				// IsManualOnlineCall to Y instead.
				if(saveAsDraft) {
					xmlBuilder.append("<Transition>")
						.append("<Name>Draft</Name>")
					.append("</Transition>");
				} else {
					// Set this flag for final submission
					xmlBuilder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
				}
				xmlBuilder.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
			String lat = GeoLocation.getLatitude();
			String longi = GeoLocation.getLongitude();
			// Location is included only when both values are non-blank and non-zero; a non-numeric
			// value throws inside the caller's try.
			if(!SdkUtils.isBlank(lat) && !SdkUtils.isBlank(longi) && 0!=Float.parseFloat(lat) && 0!=Float.parseFloat(longi)) {
				xmlBuilder.append("<GeoLocationDetail>")
						.append("<Latitude>"+lat+"</Latitude>")
						.append("<Longitude>"+longi+"</Longitude>")
						.append("</GeoLocationDetail>");
			}
			xmlBuilder.append("</FormDetails>")		
			.append("</ThirdPartyFormUpdateRQ>");
		return xmlBuilder.toString();
	}

	@Override
	protected String doInBackground(String... params) {
		return runTask(params);
	}
}
