/*
 * Sends a proof-of-address request to the server in the background and reports the parsed reply to
 * the SDK's listener on the UI thread. The constructor stores credentials, the form name, the
 * proof-of-address JSON and three flags. doInBackground runs verifyAddress, which builds the
 * request with buildRequestXml, logs it with Security_Data collapsed, posts it through
 * HttpXmlClient with encryptionKey, saves a timing event record and parses the reply into a map.
 * buildRequestXml uses jsonToXml, escapeXml and buildSearchName, and also reads static state: the
 * session id, the form image, signature, barcode and geolocation data. Success or failure reaches
 * the listener through runOnUiThread, not through onPostExecute.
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
import com.fenmevia.client.VerifyAddressListener;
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
 * The AsyncTask result is always null, so callers must take the outcome from
 * onVerifyAddressFinished.
 */
public class VerifyAddressTask extends AsyncTask<String,String,String> {
	
	/**
	 * Raw JSON text that SdkXmlUtils.buildAdditionalDataXml converts when the request is built.
	 */
	private String additionalData = "";
    /**
     * JSON object text whose keys become child elements of Proof_of_Address; see jsonToXml.
     */
    private String proofOfAddressJson = "";
    private String loginId = "";
    private String password = "";
    /**
     * Passed to postXml with the request and never placed in the XML itself.
     */
    private String encryptionKey = "";
    private String merchantId = "";
    private String productId = "";
    private String formName = "";
    private Activity activity;
    /**
     * Works with addressMatching to choose the SearchName element; see buildSearchName.
     */
    private boolean addressExtraction = false;
    private boolean addressMatching = false;
    /**
     * When true the request carries a Draft transition instead of IsManualOnlineCall Y.
     */
    private boolean draft = false;
    
    /**
     * Constructor for this class
     * @param activity this is the activity from where the API was called.
     * @param loginId Login Id.
     * @param password Password for the authentication.
     * @param encryptionKey Key for the encryption of the data.
     * @param merchantId Merchant Id
     * @param productId Product Id
     * @param formName Name or ID of formtype
     * @param proofofAddressJson String of a JsonObject; each key becomes an element of the proof of address data.
     * @param additionalData It should be string of JsonObject.
     * @param addressExtraction pass true to request address extraction, else pass false
     * @param addressMatching pass true to request address verification, else pass false
     * @param draft pass true to submit as a draft, else pass false
     */
	public VerifyAddressTask(Activity activity, String loginId, String password, 
			String encryptionKey, String merchantId, String productId, String formName, String proofofAddressJson, String additionalData, boolean addressExtraction, boolean addressMatching, boolean draft){
		this.loginId = loginId;
        this.password = password;
        this.encryptionKey = encryptionKey;
        this.merchantId = merchantId;
        this.productId = productId;
        this.formName = formName;
        this.additionalData = additionalData;
        this.proofOfAddressJson = proofofAddressJson;
        this.activity = activity;
        this.addressExtraction = addressExtraction;
        this.addressMatching = addressMatching;
        this.draft=draft;
	}

	/**
	 * Calls SessionState.ensureSessionId on the UI thread before doInBackground starts; the same
	 * call later supplies FormKey and the event record's session value.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		SessionState.ensureSessionId();
	}

	/**
	 * Returns null in every case; verifyAddress delivers the outcome through the listener.
	 */
	protected String runInBackground(String... args) {
		verifyAddress();
		return null;
	}

	private void verifyAddress() {
		// Starts empty so the finally block can tell whether a parsed reply arrived; it stays
		// empty on a blank response or on any exception.
		Map<String, String> result = new HashMap<String, String>();
		try {

			// The measured time covers building the request, both log calls and the network round
			// trip.
			long start = System.currentTimeMillis();

			String requestXml = buildRequestXml(loginId, SdkPaths.sdkName, password, merchantId, productId,
					formName, proofOfAddressJson);

			// The whole Security_Data block is collapsed, so the login id, password, merchant id
			// and auth header are left out of the logged text.
			SdkUtils.logBlock("Verify ProofOfAddressTask Request XML", redactSecurityData(requestXml));

			HttpXmlClient httpXmlClient = new HttpXmlClient(true);
			// An exception while posting skips the parse and leaves result empty, so the finally
			// block sends the failure callback.
			String responseXml = httpXmlClient.postXml(requestXml, encryptionKey);

			SdkUtils.logBlock("Verify ProofOfAddressTask Response XML", responseXml);

			long end = System.currentTimeMillis();
			// This is the difference of two currentTimeMillis readings, so it is in milliseconds.
			// For example, start 1000 and end 3500 send the duration "2500".
			long secondsToProcess = end - start;

			// The event record is saved whether or not the response is blank, but not when an
			// earlier step threw.
			JSONObject eventRecord = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(), "", "ONLINE_CALL", "", "Address Matching", String.valueOf(secondsToProcess), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			KinesisFirehose.getInstance(activity).saveKinesisRecords(activity, eventRecord);

			// A blank response skips parsing; result stays empty and the finally block reports
			// lastStatusCode or SOME_ERROR_OCCURRED.
			if (!SdkUtils.isBlank(responseXml)) {
				result = XmlResponseParser.parseParameterMap(responseXml);

				// The anonymous Runnable can only capture effectively final variables, and result
				// is reassigned above, so it is copied first.
				final Map<String, String> finalResult = result;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The image-processing response listener is used when present; otherwise
						// the generic SDK listener is cast to VerifyAddressListener.
						if(null!=ImageProcessingSDK.getInstance() && null!=ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyAddressFinished(finalResult, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}else{
							((VerifyAddressListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyAddressFinished(finalResult, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
						}
					}
				});

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after success and after failure; an empty map means no usable reply, so the
			// listener gets an empty map and an error status.
			if(result.isEmpty()){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Read on the UI thread when the Runnable runs; falls back to
						// SOME_ERROR_OCCURRED when no status code has been stored.
						ResponseStatusCode status = null == SdkPaths.lastStatusCode ? ResponseStatusCode.SOME_ERROR_OCCURRED : SdkPaths.lastStatusCode;
						if(null!=ImageProcessingSDK.getInstance() && null!=ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onVerifyAddressFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
						}else{
							((VerifyAddressListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVerifyAddressFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
						}
					}
				});
			}
		}
	}

    /**
     * Builds ThirdPartyFormUpdateRQ in this order: Security_Data with credentials and auth header,
     * then FormDetails. FormDetails holds the form key, the product id, a formName element
     * wrapping the image-processing data, the draft or manual-call marker, SearchName and optional
     * geolocation. Login id, password, merchant id, product id, the image and JSON values are
     * escaped; applicationCode and formName are inserted as given.
     */
    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId,
                                     String productId, String formName, String proofOfAddressJson) {
        String formXml = "";
        String additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalData, loginId, merchantId, activity);
        StringBuilder builder = new StringBuilder();

        builder.append("<ThirdPartyFormUpdateRQ>").append("<Security_Data>").
                append("<Unique_Data>").append("<Login_Data>").append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
                .append("<Application_Code>" + applicationCode + "</Application_Code>").append("</Login_Data>").append("</Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>").append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append(GenerateTokenTask.buildAuthHeader()).append("</Security_Data>")
				.append("<FormDetails>").append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>");

        // Proof_of_Address is nested twice: the outer element holds the escaped image from
        // FormData, followed by the elements produced from proofOfAddressJson.
        builder.append("<" + formName + ">")
                .append("<IDmission_Image_Processing>").append(CaptureSignatureActivity.buildSignatureXml()).append("<Proof_of_Address>")
				.append("<Proof_of_Address>"+escapeXml(FormData.getProofOfAddressImage())+"</Proof_of_Address>")
                .append(jsonToXml(proofOfAddressJson))
                .append("</Proof_of_Address>").append(BarcodeScannerActivity.buildXml())
                .append("<Additional_Data>").append(additionalDataXml).append("</Additional_Data>")
                .append("</IDmission_Image_Processing>")
                .append("</" + formName + ">");
        if(draft)
            builder.append("<Transition><Name>Draft</Name></Transition>");
        else
            builder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
        builder.append(buildSearchName(addressExtraction,addressMatching));
		// Geolocation is added only when both coordinates are non-blank and non-zero; for example,
		// latitude "0" with longitude "12.5" leaves it out. A non-numeric coordinate makes
		// parseFloat throw NumberFormatException, which verifyAddress catches and reports as a
		// failure.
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
     * Turns a flat JSON object into sibling elements, one per key, with escaped text; for example,
     * {"City":"A&B"} gives <City>A&amp;B</City>. Keys that are not valid XML names are dropped,
     * and order follows the JSONObject's key iteration. If a lookup throws partway, the elements
     * built so far are returned; text that is not valid JSON gives an empty string.
     */
    public static String jsonToXml(String jsonString) {
StringBuilder builder = new StringBuilder();
        try {
            // Create a JSONObject from the JSON string
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<?> keys = jsonObject.keys();

            // Iterate through the keys in the JSON object
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonObject.getString(key);

                // Construct XML tags
                if (isXmlName(key)) {
                    builder.append("<"+key+">"+escapeXml(value)+"</"+key+">");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Collapses each Security_Data block to an empty element. (?s) lets the dot match newlines and
     * the lazy .*? stops at the first closing tag, so
     * <Security_Data><Password>x</Password></Security_Data> becomes <Security_Data/>. A null input
     * is returned as null.
     */
    private static String redactSecurityData(String xml) {
        if (xml == null) {
            return null;
        }
        return xml.replaceAll("(?s)<Security_Data>.*?</Security_Data>", "<Security_Data/>");
    }

    /**
     * Applies a simplified XML name rule: the first character must be a letter, underscore or
     * colon, and later ones may also be digits, hyphens or periods. "Line_1" passes, while "1st"
     * and "Post Code" fail; null or empty returns false.
     */
    private static boolean isXmlName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = (i == 0)
                    ? (Character.isLetter(c) || c == '_' || c == ':')
                    : (Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.');
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the five XML special characters with entities, so "O'Neil & Co" becomes
     * "O&apos;Neil &amp; Co". String.valueOf turns null into the text "null".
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
     * Maps the two flags to a SearchName element. All four combinations are covered, so the result
     * is never empty: (false, true) gives THIRD_PARTY_ADDRESS_VERIFICATION, (true, false) gives
     * Address_Extraction,Address_Matching and (false, false) gives IDS_DRAFT.
     */
    public static String buildSearchName(boolean addExtract,boolean addMatch) {
    	StringBuilder builder = new StringBuilder();
    	if(!addExtract && !addMatch){
    		builder.append("<SearchName>IDS_DRAFT</SearchName>");
    	}else if(addExtract && addMatch){
    		builder.append("<SearchName>Address_Extraction,Address_Matching,THIRD_PARTY_ADDRESS_VERIFICATION</SearchName>");
    	}else if(!addExtract && addMatch){
            builder.append("<SearchName>THIRD_PARTY_ADDRESS_VERIFICATION</SearchName>");
        }else if(addExtract && !addMatch){
            builder.append("<SearchName>Address_Extraction,Address_Matching</SearchName>");
        }
        
        return builder.toString();
    }

	/**
	 * Runs on the worker thread and only delegates to runInBackground, which always returns null.
	 */
	@Override
	protected String doInBackground(String... args) {
		return runInBackground(args);
	}
}
