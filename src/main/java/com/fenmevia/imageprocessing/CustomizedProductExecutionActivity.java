/*
 * A screenless activity that runs a customized product on the server. onCreate copies intent
 * extras, starts ExecutionTask and finishes at once. On a worker thread, executeCustomProduct
 * builds a ThirdPartyFormUpdateRQ that nests employee, additional-data and product-definition XML
 * under an element named by productName. It posts the request, records the elapsed time as an
 * event via KinesisFirehose, and parses the reply into responseMap. The outcome goes to
 * ImageProcessingSDK's onExecuteCustomProductRequestComplete on the UI thread, with SUCCESS for a
 * non-empty map and an error status otherwise.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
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
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.location.GeoLocation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomizedProductExecutionActivity extends AppCompatActivity {

	private String loginId = "";
	private String password = "";
	private String applicationCode = "";
	private String merchantId = "";
	private String productId = "";
	private String additionalDataJson = "";
	private String fashionDataJson = "";
	private String productDefinitionJson = "";
	private String serverUrl = "";
	private String productName = "";
	/**
	 * Chooses between a draft transition and a manual online-call flag in the request; false
	 * unless the intent says otherwise.
	 */
	private boolean finalSubmit = false;
	private boolean clearFormKey = true;
	private int appId = -1;
	/**
	 * Stays empty unless a non-blank reply is parsed, and an empty map is reported as failure.
	 */
	private Map<String,String> responseMap = new HashMap<String, String>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppContext.setActivity(this, true);

		if (getIntent().hasExtra("loginId"))
			loginId = getIntent().getStringExtra("loginId");

		if (getIntent().hasExtra("password"))
			password = getIntent().getStringExtra("password");

		if (getIntent().hasExtra("applicationCode"))
			applicationCode = getIntent().getStringExtra("applicationCode");

		if (getIntent().hasExtra("appid"))
			appId = getIntent().getIntExtra("appid",-1);

		if (getIntent().hasExtra("merchantId"))
			merchantId = getIntent().getStringExtra("merchantId");

		if (getIntent().hasExtra("productId"))
			productId = getIntent().getStringExtra("productId");

		if (getIntent().hasExtra("productName"))
			productName = getIntent().getStringExtra("productName");

		if (getIntent().hasExtra("IDServerUrl"))
			serverUrl = getIntent().getStringExtra("IDServerUrl");

		if (getIntent().hasExtra("additionalDataJSON"))
			additionalDataJson = getIntent().getStringExtra("additionalDataJSON");

		// The current field value is passed as the fallback, so a missing or non-boolean extra
		// keeps the default.
		if (getIntent().hasExtra("final_submit"))
			finalSubmit = getIntent().getBooleanExtra("final_submit", finalSubmit);

		if (getIntent().hasExtra("clear_form_key"))
			clearFormKey = getIntent().getBooleanExtra("clear_form_key", clearFormKey);

		// The "employeeDataJSON" extra is held in fashionDataJson and later becomes the
		// Employee_Information content.
		if (getIntent().hasExtra("employeeDataJSON"))
			fashionDataJson = getIntent().getStringExtra("employeeDataJSON");

		if (getIntent().hasExtra("productDefinitionJSON"))
			productDefinitionJson = getIntent().getStringExtra("productDefinitionJSON");

		// finish() runs immediately; the task still holds this activity and later uses its
		// runOnUiThread and context.
		new ExecutionTask().execute();
		finish();
	}

	/**
	 * There is no onPostExecute override, so the callback is delivered from executeCustomProduct
	 * through runOnUiThread.
	 */
	class ExecutionTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			return runInBackground(args);
		}

		protected String runInBackground(String... args) {
			executeCustomProduct();
			return null;
		}
	}

	/**
	 * Any exception in building, posting, event recording or parsing is printed and skips the
	 * remaining steps. responseMap then stays empty and the callback reports an error status.
	 */
	private void executeCustomProduct() {
		try {

			// The timer starts before the XML is built, so the recorded time covers both building
			// and posting.
			long start = System.currentTimeMillis();
			String request = buildCustomProductXml(loginId, applicationCode, password,merchantId,productId,productName,additionalDataJson, fashionDataJson, productDefinitionJson ,finalSubmit);

			HttpXmlClient http = new HttpXmlClient(true);
			Logger2.logTimestamped("CustomizedProductExecutionActivity postData Called");
			String response = http.postXml(request, serverUrl);
			Logger2.logTimestamped("CustomizedProductExecutionActivity postData Callback");
			long end = System.currentTimeMillis();

			long timeTaken = end-start;

			// The event carries the session id, the type "ONLINE_CALL", a fixed label, the elapsed
			// milliseconds as text, and a timestamp formatted by SdkXmlUtils.
			JSONObject eventRecordJson = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(),"",
					"ONLINE_CALL", "","ID Validation and Face Match(Customize)",
					String.valueOf(timeTaken),SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			// Saved before the reply is parsed, so a failure here leaves responseMap empty even if
			// the server answered.
			KinesisFirehose.getInstance(this).saveKinesisRecords(this,eventRecordJson);

			if (!SdkUtils.isBlank(response)) {
				responseMap = XmlResponseParser.parseParameterMap(response);
			}

			Logger2.logTimestamped("CustomizedProductExecutionActivity postData convertTransformedXMLToMap completed");

		} catch (Exception e) {
			e.printStackTrace();
		}
		if(null != ImageProcessingSDK.getInstance()) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When the map is empty, the status is SdkPaths.lastStatusCode if it is set,
					// otherwise SOME_ERROR_OCCURRED.
					if(responseMap.isEmpty()){
						if(null == SdkPaths.lastStatusCode)
							ImageProcessingSDK.getInstance().onExecuteCustomProductRequestComplete(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						else
							ImageProcessingSDK.getInstance().onExecuteCustomProductRequestComplete(responseMap, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
					}
					else{
						ImageProcessingSDK.getInstance().onExecuteCustomProductRequestComplete(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}
			});

		}


		// Runs on the worker thread, whether or not a callback was posted.
		finish();
	}


	/**
	 * The three JSON inputs are converted first. Then a Security_Data block is built like
	 * CompleteOperation's, except that it has no start-time comment, followed by FormDetails
	 * holding the FormKey, the product id, and the product block. After that come either a
	 * Transition or an IsManualOnlineCall element, the fixed SearchName, and the optional
	 * location.
	 */
	protected String buildCustomProductXml(String loginID, String appCode, String idServerPassword, String merchantId, String productId,String productName,String additionalDataJson, String employeeDataJson, String productDefinitionJson ,boolean isFinal) {
		String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalDataJson, loginID, merchantId, this, productDefinitionJson);

		// Employee XML is built from the employee JSON together with the product definition.
		String fashionDataXML = EmployeeCreateTask.toEmployeeXml(employeeDataJson, productDefinitionJson);
		String productDefinitionXML = convertAdditionalDataToXml(productDefinitionJson);

		StringBuilder sb = new StringBuilder();
		sb.append("<ThirdPartyFormUpdateRQ>");
		sb.append("<Security_Data>");
		sb.append("<Unique_Data>");
		sb.append("<Login_Data>");
		sb.append("<Login_Id>" + escapeXml(loginID) + "</Login_Id>");
		sb.append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>");
		sb.append("</Login_Data>");
		sb.append("</Unique_Data>");
		sb.append("<Password>" + escapeXml(idServerPassword) + "</Password>");
		sb.append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>");
		sb.append(GenerateTokenTask.buildAuthHeader());
		sb.append("</Security_Data>");
		sb.append("<FormDetails>");
		sb.append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>");
		sb.append("<ProductId>" + escapeXml(productId) + "</ProductId>");
		// productName is written unescaped as an element name and wraps the whole
		// IDmission_Image_Processing block, so it must already be a valid XML name.
		sb.append("<" + productName + ">");

		sb.append("<IDmission_Image_Processing>");

		sb.append("<Employee_Information>");
		sb.append(fashionDataXML);
		sb.append("</Employee_Information>");

		sb.append("<Additional_Data>");
		sb.append(additionalDataXml);
		sb.append("</Additional_Data>");

		// The product-definition elements sit after Additional_Data inside the same wrapper.
		sb.append(productDefinitionXML);
		sb.append("</IDmission_Image_Processing>");
		sb.append("</" + productName + ">");

		// With isFinal true the request asks for the Draft transition; otherwise it carries
		// IsManualOnlineCall=Y.
		if(isFinal) {
			sb.append("<Transition><Name>Draft</Name></Transition>");
		}
		else{
			sb.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
		}
		// Updating latitude and longitude to the XML
		sb.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
		// The location is added only when both coordinates are non-blank and non-zero. A
		// non-numeric coordinate throws NumberFormatException, which executeCustomProduct catches,
		// so nothing is posted.
		if(!SdkUtils.isBlank(GeoLocation.getLatitude()) && !SdkUtils.isBlank(GeoLocation.getLongitude())){
			if(0 != Float.parseFloat(GeoLocation.getLatitude()) && 0 != Float.parseFloat(GeoLocation.getLongitude())) {
				sb.append("<GeoLocationDetail>");
				sb.append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>");
				sb.append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>");
				sb.append("</GeoLocationDetail>");
			}
		}

		sb.append("</FormDetails>");
		sb.append("</ThirdPartyFormUpdateRQ>");

		return sb.toString();
	}

	/**
	 * Escapes &, <, >, " and ' as entities; a null value stays null and is written as "null".
	 */
	private static String escapeXml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Turns each top-level key whose value is a JSON object into an element, with one child
	 * element per inner key. For example, {"Product":{"Name":"x"}} yields a Product element with a
	 * Name child holding the processed, escaped value. Blank input returns "".
	 */
	public static String convertAdditionalDataToXml(String additionalData) {
		StringBuilder sb = new StringBuilder();
		if(!SdkUtils.isBlank(additionalData)) {
			try {
				JSONObject additionalDataJson = new JSONObject(additionalData);
				if(additionalDataJson != null && additionalDataJson.length() > 0) {
					Iterator<String> keys = additionalDataJson.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						// These two sections are written elsewhere in the request, so they are
						// skipped here to avoid duplicates.
						if(key.equals("Additional_Data") || key.equals("Employee_Information")){
							continue;
						}
						// Top-level values that are not JSON objects are left out of the output.
						JSONObject jsonObject = additionalDataJson.optJSONObject(key);
						if(jsonObject != null) {
							Iterator<String> innerkeys = jsonObject.keys();
							StringBuilder customData = new StringBuilder();
							while(innerkeys.hasNext()) {
								String innerKey = innerkeys.next();
								// Each value passes through SdkXmlUtils.getImageForType before
								// escaping. The key names themselves are used as element names
								// without escaping.
								String value = SdkXmlUtils.getImageForType(jsonObject.optString(innerKey));
								customData.append("<"+innerKey+">"+escapeXml(value)+"</"+innerKey+">");
							}
							sb.append("<"+key+">"+customData.toString()+"</"+key+">");
						}
					}
				}
			} catch(Exception e) {
				// When parsing fails, the method returns the elements already completed, or "" if
				// the failure came first.
				Log.e("SDK", "getCustomProductExecutionXML custom product exc: "+e);
			}
		}

		return sb.toString();
	}



}
