/*
 * Sends an employee update form to the server in the background and reports the result to the
 * SDK's listener on the UI thread. The constructor takes the credentials, form identifiers, the
 * employee JSON and which face image to send. The background step builds the request XML from
 * those fields plus shared capture state read from FormData, SessionState, GeoLocation and other
 * helpers. It then posts the request, records a timing event for Firehose and parses the reply
 * into a map. A non-empty map gives a success callback; any other outcome, including an exception,
 * gives a callback with an empty map and the last recorded status code.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.UpdateEmployeeListener;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task's result is not used to deliver anything: doInBackground always returns null, and
 * callers learn the outcome only through the listener callbacks.
 */
public class EmployeeUpdateTask extends AsyncTask<String, String, String>
{

	private Activity activity;
	private String sessionKey = "";
	private String employeeInfoJson = "";
	private String loginId = "";
	private String password = "";
	private String serverUrl = "";
	private String merchantId = "";
	private String productId = "";
	private String formTag = "";
	private String additionalInfo = "";
	private String customField = "";
	/**
	 * Compared against the FaceImageType values to choose the processed or oval face image; any
	 * other value, including empty, sends the plain face image.
	 */
	private String imageType = "";
	/**
	 * When true the request carries a Draft transition; when false it is marked as a manual online
	 * call instead.
	 */
	private boolean isDraft = false;

	public EmployeeUpdateTask(Activity activity, String loginId, String password, String serverUrl, String merchantId, String productId, String formTag,
	                          String imageType, String additionalInfo, String customField, String employeeInfoJson, String sessionKey, boolean isDraft)
	{
		this.loginId = loginId;
		this.password = password;
		this.serverUrl = serverUrl;
		this.merchantId = merchantId;
		this.productId = productId;
		this.formTag = formTag;
		this.sessionKey = sessionKey;
		this.activity = activity;
		this.isDraft = isDraft;
		this.employeeInfoJson = employeeInfoJson;
		this.additionalInfo = additionalInfo;
		this.customField = customField;
		this.imageType = imageType;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// Runs on the UI thread before the background work so that a session id exists; the
		// request reads it again as its FormKey and in the timing event.
		SessionState.ensureSessionId();
	}

	@Override
	protected String doInBackground(String... params)
	{
		// The varargs are ignored; every input comes from the fields set in the constructor.
		sendEmployeeUpdate();

		return null;
	}

	private void sendEmployeeUpdate()
	{
		// Starts empty so the finally block can tell whether a usable reply was parsed; only a
		// successful, non-empty parse leaves it filled.
		Map<String, String> parametersMap = new HashMap<>();
		String responseXML = "";
		String requestString = "";

		try
		{
			// The measured span covers XML building, logging and the HTTP post; for example, a
			// start of 1000 ms and an end of 1350 ms report "350".
			long startTime = System.currentTimeMillis();

			requestString = buildUpdateRequestXml(loginId, SdkPaths.sdkName, password, merchantId, productId, formTag, employeeInfoJson, additionalInfo, customField);

			// Masks the password before logging by matching the exact HTML-encoded Password
			// element that buildUpdateRequestXml writes; if the encoding there changes, this match
			// must change with it.
			SdkUtils.logBlock("Employee Update Request XML", requestString.replace("<Password>" + TextUtils.htmlEncode(password) + "</Password>", "<Password>****</Password>"));

			HttpXmlClient httpXmlClient = new HttpXmlClient(true);
			responseXML = httpXmlClient.postXml(requestString, serverUrl);

			SdkUtils.logBlock("Employee Update Response XML", responseXML);

			long requestTime = System.currentTimeMillis() - startTime;

			// The timing event is saved before the reply is checked, so it is recorded even when
			// the reply is blank or cannot be parsed.
			JSONObject kinesisRecordJson = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "ONLINE_CALL", "", "Employee Update", String.valueOf(requestTime), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));

			KinesisFirehose firehose = KinesisFirehose.getInstance(activity);
			firehose.saveKinesisRecords(activity, kinesisRecordJson);

			if (!SdkUtils.isBlank(responseXML))
			{
				parametersMap = XmlResponseParser.parseParameterMap(responseXML);
				// A final copy is needed because the anonymous Runnable below can only capture
				// effectively final locals.
				final Map<String, String> finalParametersMap = parametersMap;
				// Returning here still runs the finally block, which sees the empty map and sends
				// the failure callback.
				if (parametersMap.isEmpty()) return;

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Prefers the image processing listener; when there is none, the generic
						// SDK response listener is cast to UpdateEmployeeListener and used
						// instead.
						if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
						{
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateEmployeeFinished(finalParametersMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
						else
						{
							((UpdateEmployeeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateEmployeeFinished(finalParametersMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
					}
				});
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			// The map is empty when the reply was blank, parsed to nothing, or an exception was
			// thrown before parsing finished, so each of these cases produces exactly one failure
			// callback.
			if (parametersMap.isEmpty())
			{
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses the status code left by the last SDK call, falling back to
						// SOME_ERROR_OCCURRED when none was recorded.
						ResponseStatusCode status = null == SdkPaths.lastStatusCode ? ResponseStatusCode.SOME_ERROR_OCCURRED : SdkPaths.lastStatusCode;
						if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener())
						{
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateEmployeeFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
						}
						else
						{
							((UpdateEmployeeListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateEmployeeFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
						}
					}
				});
			}
		}
	}

	/**
	 * The parameters shadow the fields of the same names, while imageType, sessionKey and isDraft
	 * are still read from the fields; the result is one ThirdPartyFormUpdateRQ document.
	 */
	protected String buildUpdateRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String formTag, String employeeInfoJson, String additionalInfo, String customField)
	{
		String faceImage = "";

		if (imageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType()))
		{
			faceImage = FormData.getEncryptedProcessedFaceImage();
		}
		else if (imageType.equals(FaceImageType.OVAL_FACE.getFaceImageType()))
		{
			faceImage = FormData.getEncryptedOvalFaceImage();
		}
		else
		{
			faceImage = FormData.getEncryptedFaceImage();
		}

		// Built before the main XML so that it can be inserted inside the Additional_Data element.
		String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(sessionKey, loginId, merchantId, activity);

		String enrolmentXml = SdkXmlUtils.getEnrolmentXml();

		StringBuilder xml = new StringBuilder();

		// Nesting order: Security_Data with the credentials and auth header, then FormDetails
		// holding the session FormKey, the ProductId and an element named by formTag. That element
		// wraps the signature, the employee fields and photo, the live photo, the barcode, the
		// additional data and the enrolment XML. Only loginId and password are HTML-encoded here.
		xml.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>")
				.append("<Unique_Data>").append("<Login_Data>").append("<Login_Id>" + TextUtils.htmlEncode(loginId) + "</Login_Id>").append("<Application_Code>" + applicationCode + "</Application_Code>").append("</Login_Data>").append("</Unique_Data>")
				.append("<Password>" + TextUtils.htmlEncode(password) + "</Password>").append("<Merchant_Id>" + merchantId + "</Merchant_Id>").append(GenerateTokenTask.buildAuthHeader()).append("</Security_Data>")

				.append("<FormDetails>").append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>").append("<ProductId>" + productId + "</ProductId>")

				.append("<" + formTag + ">")
				.append("<IDmission_Image_Processing>").append(CaptureSignatureActivity.buildSignatureXml()).append("<Employee_Information>")
				.append(EmployeeUpdateTask.buildBasicEmployeeXml(employeeInfoJson)).append(EmployeeUpdateTask.buildEmployeePhotoXml(faceImage))
				.append("</Employee_Information>").append(SdkXmlUtils.buildLivePhotoXml(faceImage)).append(BarcodeScannerActivity.buildXml())
				.append("<Additional_Data>").append(additionalDataXml).append("</Additional_Data>")
				.append(enrolmentXml)
				.append("</IDmission_Image_Processing>").append("</" + formTag + ">");

		if (isDraft)
		{
			xml.append("<Transition><Name>Draft</Name></Transition>");
		}
		else
		{
			xml.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
		}

		// The SearchName is the same for drafts and final submissions.
		xml.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");

		// Location is sent only when both coordinates are non-blank and parse to a non-zero float;
		// for example, latitude "0" skips the block, while "12.5" and "3.1" add it.
		if (!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude()) && 0 != Float.parseFloat(GeoLocation.getLatitude()) && 0 != Float.parseFloat(GeoLocation.getLongitude()))
		{
			xml.append("<GeoLocationDetail>").append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>").append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>").append("</GeoLocationDetail>");
		}

		// Closes FormDetails after the optional geolocation, so that block stays inside
		// FormDetails.
		xml.append("</FormDetails>").append("</ThirdPartyFormUpdateRQ>");

		return xml.toString();
	}

	/**
	 * Returns an empty string for a blank image, so that no empty Employee_Photo element is
	 * written.
	 */
	public static String buildEmployeePhotoXml(String faceImage)
	{
		StringBuilder xml = new StringBuilder();

		if (!SdkUtils.isBlank(faceImage))
		{
			xml.append("<Employee_Photo>" + faceImage + "</Employee_Photo>");
		}
		return xml.toString();
	}

	/**
	 * Writes one XML element for each key of the employee JSON and then one for each key of the
	 * product JSON's Employee_Information object. If the employee JSON fails to parse, the error
	 * is only printed, and whatever was built before the failure is returned.
	 */
	public static String buildEmployeeXml(String empInfoJson, String productJson)
	{

		JSONObject productObject = new JSONObject();
		if (!SdkUtils.isBlank(productJson))
		{
			try
			{
				// optJSONObject yields null when the key is missing or is not an object; the null
				// check below turns that, and any parse failure, into an empty object so the
				// second loop adds nothing.
				productObject = new JSONObject(productJson).optJSONObject("Employee_Information");
			}
			catch (Exception exc)
			{
				Log.e("SDK", "getCreateEmployeeNode custom product exc: " + exc);
			}
			if (null == productObject)
			{
				productObject = new JSONObject();
			}
		}

		StringBuilder xml = new StringBuilder();

		JSONObject empJsonObject = null;

		try
		{
			empJsonObject = new JSONObject(empInfoJson);

			String key = null;
			String value = null;

			for (Iterator<String> iter = empJsonObject.keys(); iter.hasNext(); )
			{
				key = iter.next();
				// Employee values are HTML-encoded, so {"Name":"A&B"} becomes
				// <Name>A&amp;B</Name>; keys are used as element names unchanged.
				value = TextUtils.htmlEncode(empJsonObject.getString(key));
				xml.append("<" + key + ">" + value + "</" + key + ">");
			}

			for (Iterator<String> iter = productObject.keys(); iter.hasNext(); )
			{
				key = iter.next();
				value = productObject.optString(key);
				// Product values pass through SdkXmlUtils.getImageForType rather than HTML
				// encoding before they are appended.
				value = SdkXmlUtils.getImageForType(value);
				xml.append("<" + key + ">").append(value).append("</" + key + ">");
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return xml.toString();
	}

	public static String buildBasicEmployeeXml(String empInfoJson)
	{
		// Passes no product JSON, so only the employee keys become elements.
		return buildEmployeeXml(empInfoJson, null);
	}
}
