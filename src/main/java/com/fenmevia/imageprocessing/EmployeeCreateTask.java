/*
 * Builds an XML ThirdPartyFormUpdateRQ request on a background thread and reports the parsed reply
 * to the SDK listener on the UI thread. The request carries employee fields, signature, barcode,
 * additional data, enrolment data and a live face image. AsyncTask calls onPreExecute first, then
 * doInBackground, which goes through runTask to submitEmployee. submitEmployee times the call,
 * logs it with the password masked, and records an ONLINE_CALL event. It then delivers either the
 * parsed map with SUCCESS or an empty map with an error status. The static toEmployeeXml is also
 * used by FingerprintEnrolmentTask.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.CreateEmployeeListener;
import com.fenmevia.client.FaceImageType;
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
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameter, progress and result types are all String, but the task ignores its params and returns
 * null, so results reach callers only through listener callbacks.
 */
public class EmployeeCreateTask extends AsyncTask<String, String, String> {

	private Activity activity;
	private String loginId = "";
	private String password = "";
	private String url = "";
	private String merchantId = "";
	private String productId = "";
	private String formElement = "";
	private String additionalData = "";
	private String employeeData = "";
	private String extraInfo = "";
	private String extraValue = "";
	/**
	 * Decides whether the request ends with a Draft transition or with the final-submission flag.
	 */
	private boolean saveAsDraft = false;
	private String faceImageType = "";
	
	/**
	 * Only stores the arguments; nothing is built or sent until the task is executed.
	 */
	public EmployeeCreateTask(Activity activity, String loginId, String password, String url, 
			String merchantId, String productId, String formElement, String extraInfo, String extraValue, 
			String employeeData, String additionalData, boolean saveAsDraft) {
		this.loginId = loginId;
		this.password = password;
		this.url = url;
		this.merchantId = merchantId;
		this.productId = productId;
		this.formElement = formElement;
		this.additionalData = additionalData;
		this.activity = activity;
		this.saveAsDraft = saveAsDraft;
		this.employeeData = employeeData;
		this.extraInfo = extraInfo;
		this.extraValue = extraValue;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the background work, so a session id exists before the
		// request uses it as FormKey and in the event record.
		SessionState.ensureSessionId();
	}
	
	protected String runTask(String... params) {
		submitEmployee();
		return null;
	}
	
	/**
	 * Posts the employee creation request and passes the parsed response to the listener.
	 */
	private void submitEmployee() {
		// Stays empty unless a non-blank reply parses into a non-empty map, and that emptiness
		// decides which callback fires below.
		Map<String,String> response = new HashMap<String, String>();
		String result = "";
		try {
			// The measured time covers both building the XML and the HTTP post; if they take 850
			// ms in total, "850" is sent as the event duration.
			long timeStart = System.currentTimeMillis();
			String requestXml = buildRequestXml(loginId, SdkPaths.sdkName, password, merchantId,
					productId, formElement, employeeData, extraInfo, extraValue);
			// The search string is escaped with the same escapeXml10 call the builder used, so the
			// masking matches; a password a<b appears in the XML as a&lt;b and is replaced as a
			// whole.
			SdkUtils.logBlock("Employee Create Request XML",
					requestXml.replace("<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>", "<Password>****</Password>"));
			HttpXmlClient xmlClient = new HttpXmlClient(true);
			final String xmlResponse = xmlClient.postXml(requestXml, url);
			SdkUtils.logBlock("Employee Create Request XML", xmlResponse);
			long timeEnd = System.currentTimeMillis();
			long time = timeEnd - timeStart;
			// Records the call duration and a formatted timestamp under the current session id,
			// then hands the record to KinesisFirehose for saving.
			JSONObject eventRecordJson = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "ONLINE_CALL",
					"", "Employee enrollment with FP Biometrics", String.valueOf(time), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			KinesisFirehose.getInstance(activity).saveKinesisRecords(activity, eventRecordJson);
			// A blank reply skips parsing, which leaves response empty so the failure callback
			// runs.
			if(!SdkUtils.isBlank(xmlResponse)){
				response = XmlResponseParser.parseParameterMap(xmlResponse);
				final Map<String, String> resultMap = response;
				// Only a non-empty map posts the success callback; an empty parse result falls
				// through to the failure check below.
				if (!resultMap.isEmpty()) activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Prefers the image-processing response listener when one is registered;
						// otherwise the general SDK listener is cast to CreateEmployeeListener.
						if(null != ImageProcessingSDK.getInstance() 
								&& null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCreateEmployeeFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else {
							((CreateEmployeeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCreateEmployeeFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
					}
				});
			}
		} catch (Exception e) {
			// Any exception, whether from the network, parsing or a non-numeric geolocation value,
			// is only printed, and response keeps its empty value.
			e.printStackTrace();
		}
		// Runs only when no success callback was posted above, so each run reports once.
		if (response.isEmpty()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Falls back to SOME_ERROR_OCCURRED when no status code was recorded for the
					// last call.
					ResponseStatusCode status = null == SdkPaths.lastStatusCode ? ResponseStatusCode.SOME_ERROR_OCCURRED : SdkPaths.lastStatusCode;
					if(null != ImageProcessingSDK.getInstance() 
							&& null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCreateEmployeeFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
					}
					else {
						((CreateEmployeeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCreateEmployeeFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
					}
				}
			});
		}
	}

	/**
	 * Builds the request from the parameters plus the fields faceImageType, additionalData,
	 * saveAsDraft and activity.
	 */
	protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId,
			String productId, String formElement, String employeeData, 
			String extraInfo, String extraValue) {
		String qualityImageBase64 = null;
		// Chooses which encrypted face image goes into the live-photo element: the processed or
		// oval variant when the type matches, otherwise the plain face image.
		if(faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())){
			qualityImageBase64 =  FormData.getEncryptedProcessedFaceImage();
		}else if(faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())){
			qualityImageBase64 = FormData.getEncryptedOvalFaceImage();
		}else {
			qualityImageBase64 =  FormData.getEncryptedFaceImage();
		}	
		String addtionalDataxml = SdkXmlUtils.buildAdditionalDataXml(
				additionalData, loginId, merchantId, activity);
		String enrolementXml = SdkXmlUtils.getEnrolmentXml();
		String livePhotoXml = SdkXmlUtils.buildLivePhotoXml(qualityImageBase64);
		StringBuilder xmlBuilder = new StringBuilder();
		// Login id and password are XML-escaped, while the other values and the formElement tag
		// name are inserted as given; everything inside FormDetails is wrapped in an element named
		// by formElement.
		xmlBuilder.append("<ThirdPartyFormUpdateRQ>")
			.append("<Security_Data>")
				.append("<Unique_Data><Login_Data><Login_Id>"+StringEscapeUtils.escapeXml10(loginId)+"</Login_Id>")
				.append("<Application_Code>"+applicationCode+"</Application_Code>")
				.append("</Login_Data></Unique_Data>")
				.append("<Password>"+StringEscapeUtils.escapeXml10(password)+"</Password>")
				.append("<Merchant_Id>"+merchantId+"</Merchant_Id>")
				.append(GenerateTokenTask.buildAuthHeader())
				.append("</Security_Data>")
			.append("<FormDetails>")
				.append("<FormKey>"+SessionState.ensureSessionId()+"</FormKey>")
				.append("<ProductId>"+productId+"</ProductId>")
				.append("<"+formElement+">")
				.append("<IDmission_Image_Processing>")
				.append(CaptureSignatureActivity.buildSignatureXml())
				.append("<Employee_Information>")
				.append(toEmployeeXml(employeeData))
				.append("</Employee_Information>")
				.append(BarcodeScannerActivity.buildXml())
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
				// Appended in both the draft and the final case.
				xmlBuilder.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
			String lat = GeoLocation.getLatitude();
			String longi = GeoLocation.getLongitude();
			// Location is sent only when both values are non-blank and parse to non-zero, so "0"
			// or "0.0" omits it; a non-numeric value throws NumberFormatException, which
			// submitEmployee catches.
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
	
	/**
	 * Emits only the employee fields, with no image elements.
	 */
	public static String toEmployeeXml(String employeeData) {
		return toEmployeeXml(employeeData, null);
	}

	/**
	 * Turns employeeData's JSON keys into XML elements, then appends image elements listed under
	 * Employee_Information in the optional customProduct JSON.
	 */
	public static String toEmployeeXml(String employeeData, String customProduct) {
		JSONObject employeeBitmapsJson = new JSONObject();
		// If customProduct fails to parse or lacks Employee_Information, the image map stays an
		// empty object and the second loop adds nothing.
		if (!SdkUtils.isBlank(customProduct)) {
			try {
				JSONObject customProductJson = new JSONObject(customProduct);
				employeeBitmapsJson = customProductJson
						.optJSONObject("Employee_Information");
			} catch (Exception e) {
				Log.e("SDK","getCreateEmployeeNode custom product exc: " + e);
			}
			if (employeeBitmapsJson == null){
				employeeBitmapsJson = new JSONObject();
			}
		}
		StringBuilder result = new StringBuilder();
		String key;
		String value;
		try {
			// Each key becomes an element with its escaped value, so {"Dept":"R&D"} yields
			// <Dept>R&amp;D</Dept>; keys are used as element names unchanged.
			JSONObject employeeDataJson = new JSONObject(employeeData);Iterator<?> keys = employeeDataJson.keys();
			while (keys.hasNext()) {
				key = (String) keys.next();
				value = employeeDataJson.getString(key);
				value = StringEscapeUtils.escapeXml11(value);
				result.append("<" + key + ">" + value + "</" + key + ">");
			}
			// Each image key maps a type value to image data through SdkXmlUtils.getImageForType,
			// which is escaped and wrapped in an element named by the key.
			keys = employeeBitmapsJson.keys();
			while (keys.hasNext()) {
				key = (String) keys.next();
				value = employeeBitmapsJson.optString(key);
				String img = SdkXmlUtils.getImageForType(value);
				img = StringEscapeUtils.escapeXml11(img);
				result.append("<" + key + ">").append(img).append("</" + key + ">");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	@Override
	protected String doInBackground(String... params) {
		return runTask(params);
	}
}
