/*
 * Runs a fingerprint verification round trip off the UI thread: doInBackground builds a
 * ThirdPartyFormUpdateRQ request, logs it with the password masked, posts it with HttpXmlClient
 * and parses the reply into responseMap. The outcome is then handed back on the UI thread to the
 * registered SDK listener. It is SUCCESS when the parsed map has any entries and an error status
 * when it is empty. responseMap is the state shared between the background step and that UI
 * callback. The value returned by SessionState.ensureSessionId() becomes the request's FormKey.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.client.FingerprintVerificationListener;
import com.fenmevia.client.ImageProcessingSDK;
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

/**
 * Sends a fingerprint verification request and reports the result to the SDK listener.
 */
public class FingerprintVerificationTask extends AsyncTask<String, String, String> {

	/**
	 * Host activity, used for runOnUiThread to deliver the result and passed to the
	 * additional-data builder.
	 */
	private Activity activity;
	private String loginId = "";
	private String password = "";
	private String merchantId = "";
	private String productId = "";
	private String formName = "";

	private String appCode = "";
	private String url = "";
	private String additionalData = "";
	/**
	 * Selects the request's closing step in buildVerificationXml: true adds a Draft transition,
	 * false adds IsManualOnlineCall Y.
	 */
	private boolean draft = false;
	/**
	 * Read only on the non-empty response path, where true resets the session id before the
	 * success callback is sent.
	 */
	private boolean showProgress = true;

	/**
	 * Written by the background thread and read by the UI runnable. It stays empty when the post
	 * throws or returns blank text, and that emptiness is what selects the error callback.
	 */
	Map<String, String> responseMap = new HashMap<String, String>();

	/**
	 * Stores the arguments unchanged. contactUrl is the endpoint posted to, and merchantkey,
	 * products and formname feed Merchant_Id, ProductId and the form wrapper element.
	 */
	public FingerprintVerificationTask(Activity act, String loginId,
									   String pwd, String appCode, String contactUrl, String merchantkey,
									   String products, String formname, String additionalData, boolean draft,
									   boolean showProgress) {
		this.activity = act;
		this.loginId = loginId;
		this.password = pwd;
		this.appCode = appCode;
		this.url = contactUrl;
		this.merchantId = merchantkey;
		this.productId = products;
		this.formName = formname;
		this.additionalData = additionalData;
		this.draft = draft;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground. The same call later supplies the FormKey
		// value when the XML is built.
		SessionState.ensureSessionId();
	}

	@Override
	protected String doInBackground(String... params) {
		// The result reaches the listener through runOnUiThread inside verifyFingerprint rather
		// than through onPostExecute, so the returned null is not used.
		verifyFingerprint();
		return null;
	}


	private void verifyFingerprint() {
		String xml = "";
		try {

			// The masking below must escape the password the same way the builder did: for example
			// "a&b" appears in the XML as "a&amp;b", so only the escaped form matches. Any
			// exception while building, posting or parsing, including a NumberFormatException from
			// a non-numeric coordinate, lands in the catch and leaves responseMap empty.
			xml = buildVerificationXml(this.loginId, this.appCode, this.password,
					this.merchantId, this.productId, this.formName,
					this.additionalData, this.draft);
			// keep the password out of the log
			SdkUtils.logBlock("FingerprintVerificationTask Request XML",
					xml.replace("<Password>" + escapeXml(this.password) + "</Password>", "<Password>****</Password>"));

			HttpXmlClient httpXmlClient = new HttpXmlClient(true);

			// The reply text replaces the request in xml. A blank reply skips parsing, so
			// responseMap stays empty.
			xml = httpXmlClient.postXml(xml, url);
			SdkUtils.logBlock("FingerprintVerificationTask Response XML", xml);
			if (!SdkUtils.isBlank(xml)) {
				responseMap = XmlResponseParser.parseParameterMap(xml);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}

		activity.runOnUiThread(new Runnable() {

			public void run() {

				// Empty map means failure: the status is SdkPaths.lastStatusCode when set,
				// otherwise SOME_ERROR_OCCURRED. The image-processing response listener is used
				// when the SDK instance and that listener exist; otherwise the SDK response
				// listener is cast to FingerprintVerificationListener.
				if (responseMap.isEmpty()) {
					if (null != ImageProcessingSDK.getInstance()
							&& null != ImageProcessingSDK.getInstance()
							.getImageProcessingResponseListener()) {
						if (null == SdkPaths.lastStatusCode) {
							ImageProcessingSDK
									.getInstance()
									.getImageProcessingResponseListener()
									.onFingerprintVerificationFinished(
											responseMap,
											ResponseStatusCode
													.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						} else {
							ImageProcessingSDK
									.getInstance()
									.getImageProcessingResponseListener()
									.onFingerprintVerificationFinished(
											responseMap,
											ResponseStatusCode
													.getResponse(SdkPaths.lastStatusCode));
						}
					} else {
						if (null == SdkPaths.lastStatusCode) {
							((FingerprintVerificationListener)ImageProcessingSDK.getInstance()
									.getSDKResponseListener())
									.onFingerprintVerificationFinished(
											responseMap,
											ResponseStatusCode
													.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						} else {
							((FingerprintVerificationListener)ImageProcessingSDK.getInstance()
									.getSDKResponseListener())
									.onFingerprintVerificationFinished(
											responseMap,
											ResponseStatusCode
													.getResponse(SdkPaths.lastStatusCode));
						}
					}
					return;
				} else {
					// Any non-empty map counts as SUCCESS; its entries are not inspected here.
					if (showProgress == true) {
						SessionState.resetSessionId();
					}
					if (null != ImageProcessingSDK.getInstance()
							&& null != ImageProcessingSDK.getInstance()
							.getImageProcessingResponseListener()) {
						ImageProcessingSDK
								.getInstance()
								.getImageProcessingResponseListener()
								.onFingerprintVerificationFinished(
										responseMap,
										ResponseStatusCode
												.getResponse(ResponseStatusCode.SUCCESS));
					} else {
						((FingerprintVerificationListener)ImageProcessingSDK.getInstance()
								.getSDKResponseListener())
								.onFingerprintVerificationFinished(
										responseMap,
										ResponseStatusCode
												.getResponse(ResponseStatusCode.SUCCESS));
					}
				}

			}
		});

	}


	/**
	 * Assembles the request as one string. Security_Data holds the credentials. FormDetails holds
	 * FormKey, ProductId and an element named by formname that wraps signature XML, barcode XML,
	 * Additional_Data and the bio-verification XML. After these come the draft or online-call
	 * marker, the fixed SearchName and optional geo location. Parameter values go through
	 * escapeXml, while formname is written as the element name itself.
	 */
	protected String buildVerificationXml(String loginId, String appcode,
										  String password, String merchantkey, String productId,
										  String formname, String additionalData, boolean draft) {

		String xmlAdditionalData = SdkXmlUtils.buildAdditionalDataXml(
				additionalData, loginId, merchantkey, activity);

		String xmlBioVerify = SdkXmlUtils.getVerificationXml();


		StringBuilder sbXml = new StringBuilder();
		sbXml.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>")
				.append("<Unique_Data>").append("<Login_Data>")
				.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
				.append("<Application_Code>" + escapeXml(appcode) + "</Application_Code>")
				.append("</Login_Data>")
				.append("</Unique_Data>")
				.append("<Password>" + escapeXml(password) + "</Password>")
				.append("<Merchant_Id>" + escapeXml(merchantkey) + "</Merchant_Id>")
				.append("</Security_Data>").append("<FormDetails>")
				.append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
				.append("<ProductId>" + escapeXml(productId) + "</ProductId>")
				.append("<" + formname + ">")
				.append("<IDmission_Image_Processing>")
				.append(CaptureSignatureActivity.buildSignatureXml())
				.append(BarcodeScannerActivity.buildXml())
				.append("<Additional_Data>")
				.append(xmlAdditionalData).append("</Additional_Data>")
				.append(xmlBioVerify)
				.append("</IDmission_Image_Processing>").append("</" + formname + ">");
		// goes to draft
		if (draft) {
			sbXml.append("<Transition><Name>Draft</Name></Transition>");
		} 
		// this will be verification
		else {
			sbXml.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
		}
		// call the search type.
		sbXml.append("<SearchName>CustomerBioVerification</SearchName>");
		// set the Geo location in xml
		if (!SdkUtils.isBlank(GeoLocation.getLatitude())
				&& !SdkUtils.isBlank(GeoLocation.getLongitude())
				&& 0f != Float.parseFloat(GeoLocation.getLatitude())
				&& 0f != Float.parseFloat(GeoLocation.getLongitude())) {
			// Reached only when both coordinates are non-blank and neither parses to zero. For
			// example, "0.0" with "12.5" skips the block, while "12.5" with "-3.1" adds it. The
			// short-circuit && keeps parseFloat from seeing blank strings.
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
	 * Escapes &, <, >, double quotes and apostrophes via TextUtils.htmlEncode; null passes through
	 * as null.
	 */
	private static String escapeXml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}


}
