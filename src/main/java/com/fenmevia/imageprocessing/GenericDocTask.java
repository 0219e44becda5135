/*
 * Posts one document value as a draft form update and reports nothing to any listener.
 * sendDocRequest converts the value field with ImageUtils.buildUploadJson and embeds it under
 * tagName inside Additional_Data. The request also carries GenerateTokenTask's stored auth header.
 * It posts the XML and parses the reply; a non-empty reply leads to FormData.setFieldValue with
 * empty strings. buildDocFields separately turns every entry of FormData's field values into its
 * own element.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a generic document as a draft form update.
 */
public class GenericDocTask extends AsyncTask<String, String, String> {

	private String loginId;
	private String password;
	private String merchantId;
	private String productId;
	private String formName;
	private String additionalData;
	private String tagName;
	private String url;
	private Activity activity;
	private String value;
	private String appCode;


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground. The same call later supplies the session id
		// for buildUploadJson and FormKey.
		SessionState.ensureSessionId();
	}

	@Override
	protected String doInBackground(String... params) {
		sendDocRequest();
		return null;
	}

	/**
	 * Public, so it can be called directly as well as from doInBackground. Nothing is returned or
	 * posted to the UI thread.
	 */
	public  void sendDocRequest() {
	    Map<String, String> responseMap = new HashMap<String, String>();
		String xml = "";
		try {

			// The value field itself is overwritten, so a second call on the same task converts
			// the already converted value again. A blank value is sent as it is.
			if (!SdkUtils.isBlank(value))
				value = ImageUtils.buildUploadJson(value , SessionState.ensureSessionId());

			// Exceptions from building, posting or parsing are printed and leave responseMap
			// empty, so the call below is skipped.
			xml = buildDocXml(this.loginId, this.appCode, this.password,
					this.merchantId, this.productId, this.formName,
					this.value, this.additionalData, this.tagName);
			// keep the password out of the log
			SdkUtils.logBlock("Generic Doc Request XML",
					xml.replace("<Password>" + escapeXml(this.password) + "</Password>", "<Password>****</Password>"));

			HttpXmlClient httpXmlClient = new HttpXmlClient(true);
			xml = httpXmlClient.postXml(xml, url);
			SdkUtils.logBlock("Generic Doc Response XML", xml);
			if (!SdkUtils.isBlank(xml)) {
				responseMap = XmlResponseParser.parseParameterMap(xml);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		// Only a non-empty parsed reply reaches this call, and both arguments are empty strings.
		if (!responseMap.isEmpty()) {
			FormData.setFieldValue("", "");
		}
	}
	
	/**
	 * Builds the request XML that stores the document value under the given tag
	 * and sends the form to draft.
	 */
	protected String buildDocXml(String loginId, String appcode,
			String password, String merchantkey, String productId,
			String formname, String value, String additionalData,String tagsNames) {
		// The auth header from GenerateTokenTask is empty when no token is stored. SearchName is
		// IDS_DRAFT, and a Draft transition is always added.
		String xml = "";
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
				.append(GenerateTokenTask.buildAuthHeader())
				.append("</Security_Data>").append("<FormDetails>")
				.append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
				.append("<ProductId>" + escapeXml(productId) + "</ProductId>")
				.append("<" + formname + ">")
				.append("<IDmission_Image_Processing>")
				.append(CaptureSignatureActivity.buildSignatureXml())
				.append(BarcodeScannerActivity.buildXml())
				.append("<Additional_Data>");
				// The value element goes inside Additional_Data ahead of the additional-data XML.
				// The tag name is trimmed, so " Doc " yields <Doc>…</Doc>.
				sbXml.append("<" + tagsNames.trim() + ">" + escapeXml(value) + "</" + tagsNames.trim() + ">");
				sbXml.append(xmlAdditionalData)
				.append("</Additional_Data>")
				.append("</IDmission_Image_Processing>").append("</" + formname + ">");
		// goes to draft
		sbXml.append("<Transition>")
			.append("<Name>Draft</Name>").append("</Transition>");
		// call the search type.
		sbXml.append("<SearchName>IDS_DRAFT</SearchName>");
		// set the Geo location in xml
		if (!SdkUtils.isBlank(GeoLocation.getLatitude())
				&& !SdkUtils.isBlank(GeoLocation.getLongitude())
				&& 0 != Float.parseFloat(GeoLocation.getLatitude())
				&& 0 != Float.parseFloat(GeoLocation.getLongitude())) {
			// Added only when both coordinates are non-blank and neither parses to zero; "0" for
			// either coordinate omits it.
			sbXml.append("<GeoLocationDetail>")
					.append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>")
					.append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>")
					.append("</GeoLocationDetail>");
		}
		sbXml.append("</FormDetails>");
		sbXml.append("</ThirdPartyFormUpdateRQ>");
		xml = sbXml.toString();
		return xml;
	}

	/**
	 * Escapes markup characters via TextUtils.htmlEncode and returns null for null input.
	 */
	private static String escapeXml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Builds one XML element per stored field value, with the value prepared for upload.
	 */
	public static String buildDocFields() {
		StringBuilder filesBuilder = new StringBuilder();

		// Returns an empty string when FormData returns null or an empty map. Otherwise each key
		// becomes the element name, and each value is passed through buildUploadJson with the
		// session id and then escaped.
		HashMap<String,String> fieldValues = FormData.getFieldValues();

		if (fieldValues != null && !fieldValues.isEmpty() && fieldValues.size() > 0) {
			for (Map.Entry<String,String> v : fieldValues.entrySet()) {
				filesBuilder.append("<" + v.getKey() + ">"
						+ escapeXml(ImageUtils.buildUploadJson(v.getValue(), SessionState.ensureSessionId()))
						+ "</" + v.getKey() + ">");

			}

		}

		return filesBuilder.toString();
	}
	
}
