/*
 * Uploads a birth certificate image to the server as a draft form update, off the UI thread. On
 * execution the image is wrapped into upload JSON tied to the session id. A ThirdPartyFormUpdateRQ
 * XML is then built around it with the login and merchant data, XML fragments from
 * CaptureSignatureActivity and BarcodeScannerActivity, additional data and an optional location.
 * The XML is posted and the reply parsed into a map, and a non-empty reply clears the birth
 * certificate image held by FormData. The constructor sets every field, and the worker thread only
 * reads them, apart from birthCertificate, which it overwrites.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.helpers.SdkXmlUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The string params are not read, no progress is published, and the result is always null.
 */
public class BirthCertificateTask extends AsyncTask<String, String, String> {

	private Activity activity;
	private String loginId = "";
	private String password = "";
	private String applicationCode = "";
	private String url = "";
	private String merchantId = "";
	private String productId = "";
	private String formElement = "";
	private String birthCertificate = "";
	private String additionalData = "";

	
	/**
	 * photoFormElement becomes the name of the element wrapping the form data, and
	 * fingerprintFormElement becomes the birth certificate payload.
	 */
	public BirthCertificateTask(Activity activity, String loginId, String password, String applicationCode, 
			String url, String merchantId, String productId, 
			String photoFormElement, String fingerprintFormElement, 
			String additionalData) {
		this.loginId = loginId;
		this.password = password;
		this.applicationCode = applicationCode;
		this.url = url;
		this.merchantId = merchantId;
		this.productId = productId;
		this.formElement = photoFormElement;
		this.birthCertificate = fingerprintFormElement;
		this.additionalData = additionalData;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground, ahead of the worker's own reads of the
		// session id in submitBirthCertificate and buildRequestXml.
		SessionState.ensureSessionId();
	}
	
	protected String runTask(String... params) {
		submitBirthCertificate();
		return null;
	}

	public void submitBirthCertificate() {
		Map<String,String> response = new HashMap<String, String>();
		String result = "";
		try {
			if(!SdkUtils.isBlank(birthCertificate)){
	        	// The field itself is replaced by the wrapped JSON; a blank image goes out as an
	        	// empty Birth_Certificate element.
	        	birthCertificate = ImageUtils.buildUploadJson(birthCertificate, SessionState.ensureSessionId());
	        }
			String requestXml = buildRequestXml(loginId, applicationCode, password, merchantId,
					productId, formElement, birthCertificate, additionalData);
			SdkUtils.logBlock("BirthCertificateTask Request XML",
					requestXml.replace("<Password>" + escapeXml(password) + "</Password>", "<Password>****</Password>"));
			HttpXmlClient xmlClient = new HttpXmlClient(true);
			final String xmlResponse = xmlClient.postXml(requestXml, url);
			SdkUtils.logBlock("BirthCertificateTask Response XML", xmlResponse);
			if(!SdkUtils.isBlank(xmlResponse)){
				response = XmlResponseParser.parseParameterMap(xmlResponse);
			}
		} catch (Exception e) {
			// Any failure is only printed and leaves response empty, including a
			// NumberFormatException raised by non-numeric coordinates in buildRequestXml.
			e.printStackTrace();
		}
		// Any non-empty parsed reply clears the stored image, whatever its content; a blank reply
		// or a failure keeps it.
		if (!response.isEmpty()) {
			FormData.setBirthCertificateImage("");
		}
	}	

	protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId,
			String productId, String formElement, String birthCertificate, String additionalData) {
		String panImageBase64 = "";
		String addtionalDataxml = SdkXmlUtils.buildAdditionalDataXml(
				additionalData, loginId, merchantId, activity);
		StringBuilder xmlBuilder = new StringBuilder();
		// Login, password, merchant and product values are escaped, but formElement is written as
		// an element name and birthCertificate as content without escaping, so both must already
		// be valid XML.
		xmlBuilder.append("<ThirdPartyFormUpdateRQ>")
			.append("<Security_Data>")
				.append("<Unique_Data><Login_Data><Login_Id>"+escapeXml(loginId)+"</Login_Id>")
				.append("<Application_Code>"+escapeXml(applicationCode)+"</Application_Code>")
				.append("</Login_Data></Unique_Data>")
				.append("<Password>"+escapeXml(password)+"</Password>")
				.append("<Merchant_Id>"+escapeXml(merchantId)+"</Merchant_Id>")
				.append(GenerateTokenTask.buildAuthHeader())
				.append("</Security_Data>")
			.append("<FormDetails>")
				.append("<FormKey>"+SessionState.ensureSessionId()+"</FormKey>")
				.append("<ProductId>"+escapeXml(productId)+"</ProductId>")
				.append("<"+formElement+">")
				.append("<IDmission_Image_Processing>")
				.append(CaptureSignatureActivity.buildSignatureXml())
				.append(BarcodeScannerActivity.buildXml())
				.append("<Additional_Data>")
				.append("<Birth_Certificate>"+birthCertificate+"</Birth_Certificate>")
				.append(addtionalDataxml)
				.append("</Additional_Data>")
				.append("</IDmission_Image_Processing>")
				.append("</"+formElement+">")
				.append("<Transition>")
					.append("<Name>Draft</Name>")
				.append("</Transition>")
				.append("<SearchName>IDS_DRAFT</SearchName>");
			String lat = GeoLocation.getLatitude();
			String longi = GeoLocation.getLongitude();
			// Both coordinates must be non-blank and neither may parse to zero: with "12.5" and
			// "0" the GeoLocationDetail block is left out.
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

	private static String escapeXml(String value) {
		// htmlEncode escapes <, >, & and both quote characters; a null value stays null.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	@Override
	protected String doInBackground(String... params) {
		// Returns null in every case, so onPostExecute receives no result.
		return runTask(params);
	}
}
