/*
 * Headless activity that submits a final customer update. onCreate copies the intent extras into
 * fields, starts UpdateCustomerTask and finishes at once, and the task's background thread runs
 * completeOperation. That method builds a ThirdPartyFormUpdateRQ request with the chosen face
 * image, posts it, records a timing event through KinesisFirehose and parses the reply into
 * customerResult. The result and a status code are then delivered to the SDK listener on the UI
 * thread. Fields are filled in onCreate and read on the background thread, so they are all set
 * before execute is called.
 */
package com.fenmevia.imageprocessing;

import android.os.AsyncTask;
import android.os.Bundle;
import org.apache.commons.lang3.StringEscapeUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.UpdateCustomerListener;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.Logger2;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateCustomerActivity extends AppCompatActivity {

	/**
	 * Names the subfolder of SdkPaths.idTemplateDir that completeOperation passes to
	 * buildUpdateRequest.
	 */
	String environment = "";
	String loginId = "";
	String password = "";
	String applicationCode = "";
	String idServerUrl = "";
	String templateIds = "";
	String merchantId = "";
	String productId = "";
	int appId = -1;
	String additionalDataJson = "";
	String productName = "";
	/**
	 * Compared against FaceImageType values in buildUpdateRequest; the default empty string
	 * selects the plain encrypted face image.
	 */
	String faceImageType = "";
	/**
	 * Replaced only by a parsed non-blank server response. It stays empty when the post fails,
	 * which the UI-thread dispatch treats as an error.
	 */
	Map<String, String> customerResult = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_customer);
		AppContext.setActivity(this, true);
		// Each extra overrides its field only when present, so missing extras keep the defaults
		// declared above; appId falls back to -1.
		if (getIntent().hasExtra("Environment")) {
			environment = getIntent().getStringExtra("Environment");
		}
		if (getIntent().hasExtra("loginId")) {
			loginId = getIntent().getStringExtra("loginId");
		}
		if (getIntent().hasExtra("password")) {
			password = getIntent().getStringExtra("password");
		}
		if (getIntent().hasExtra("applicationCode")) {
			applicationCode = getIntent().getStringExtra("applicationCode");
		}
		if (getIntent().hasExtra("appid")) {
			appId = getIntent().getIntExtra("appid", -1);
		}

		if (getIntent().hasExtra("merchantId")) {
			merchantId = getIntent().getStringExtra("merchantId");
		}
		if (getIntent().hasExtra("productId")) {
			productId = getIntent().getStringExtra("productId");
		}
		if (getIntent().hasExtra("productName")) {
			productName = getIntent().getStringExtra("productName");
		}
		if (getIntent().hasExtra("TemplateIds")) {
			templateIds = getIntent().getStringExtra("TemplateIds");
		}

		if (getIntent().hasExtra("IDServerUrl")) {
			idServerUrl = getIntent().getStringExtra("IDServerUrl");
		}
		if (getIntent().hasExtra("additionalDataJSON")) {
			additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
		}
		if (getIntent().hasExtra("faceImageType")) {
			faceImageType = getIntent().getStringExtra("faceImageType");
		}
		// The task starts before finish and keeps a reference to this activity, so the update goes
		// on after the screen closes. completeOperation calls finish again when it is done.
		new UpdateCustomerTask().execute();
		finish();
	}

	/**
	 * Only doInBackground does work; the pre and post hooks just call super.
	 */
	class UpdateCustomerTask extends AsyncTask<String, Void, String> {
		public UpdateCustomerTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			completeOperation();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	public void completeOperation() {

		try {
			// The measured time covers building the request as well as the post, in milliseconds.
			long startUpdateCustomer = System.currentTimeMillis();
			String templateDir = SdkPaths.idTemplateDir + File.separator + environment;
			String requestXML = buildUpdateRequest(loginId, applicationCode, password, merchantId,
					productId, templateDir, additionalDataJson, productName);

			// The logged copy replaces the escaped password element with ****. This only matches
			// because escapeXml here is the same escaping used inside buildUpdateRequest.
			SdkUtils.logBlock("completeOperationTaskOnServer Request XML",
					requestXML.replace("<Password>" + escapeXml(password) + "</Password>", "<Password>****</Password>"));

			HttpXmlClient client = new HttpXmlClient(false);
			Logger2.logTimestamped("CompleteOperation postData Called");
			String responseXML = client.postXml(requestXML, idServerUrl);
			long end = System.currentTimeMillis() - startUpdateCustomer;
			// Builds an event record of type ONLINE_CALL labelled Customer Update, with the
			// elapsed milliseconds as a decimal string and the formatted current time. It is
			// stored through the KinesisFirehose instance for this context.
			JSONObject jsonResponse = KinesisFirehose.getEventRecordJson(SessionState.ensureSessionId(),
					"", "ONLINE_CALL", "","Customer Update", String.valueOf(end), SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
			KinesisFirehose.getInstance(this).saveKinesisRecords(this, jsonResponse);
			if (!SdkUtils.isBlank(responseXML)) {
				customerResult = XmlResponseParser.parseParameterMap(responseXML);
			}

		} catch (Exception e) {

			// Failures are only printed; customerResult keeps its previous value, which is empty
			// unless a response was parsed.
			e.printStackTrace();
		}

		// Status selection: an empty result with no SdkPaths.lastStatusCode gives
		// SOME_ERROR_OCCURRED, an empty result with a last status code passes that code on, and
		// any entry gives SUCCESS.
		runOnUiThread(new Runnable() {
			public void run() {
				if (customerResult.isEmpty()) {
					if (null == SdkPaths.lastStatusCode) {
						// The image processing response listener takes precedence. Otherwise the
						// SDK response listener is cast to UpdateCustomerListener, so it must
						// implement that interface or the cast throws.
						if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateCustomerFinished(customerResult, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
						} else {
							((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(customerResult, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));

						}
					} else {
						if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
							ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateCustomerFinished(customerResult, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
						} else {
							((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(customerResult, ResponseStatusCode.getResponse(SdkPaths.lastStatusCode));
						}
					}

				} else {
					if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
						ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onUpdateCustomerFinished(customerResult, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					} else {
						((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(customerResult, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
					}
				}
			}
		});
		finish();
	}

	protected String buildUpdateRequest(String loginId, String applicationCode,
										String password, String merchantId, String productId,
										String templateDir,  String additionalDataJson, String productName) {
		String ret = "";
		String additionalDataXml = "";
		String faceImage = "";
		// Picks the face image by faceImageType: processed, oval, or the plain encrypted face
		// image for any other value, including the empty default.
		if(faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())){
			faceImage = FormData.getEncryptedProcessedFaceImage();
		}else if(faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())){
			faceImage = FormData.getEncryptedOvalFaceImage();
		}else {
			faceImage = FormData.getEncryptedFaceImage();
		}

		// Additional data XML is built only from non-blank JSON; otherwise the Additional_Data
		// element is sent empty.
		if (!SdkUtils.isBlank(additionalDataJson)) {
			additionalDataXml = SdkXmlUtils.buildAdditionalDataXml(additionalDataJson, loginId, merchantId, this);
		}

		// Enrolment security data from SdkXmlUtils is placed right after Additional_Data.
		String secDataXml = SdkXmlUtils.getEnrolmentXml();

		StringBuilder sb = new StringBuilder();
		sb.append("<ThirdPartyFormUpdateRQ>")
				.append("<Security_Data>").append("<Unique_Data>")
				.append("<Login_Data>").append("<!-- " + HttpXmlClient.getStartTime() + " -->")
				.append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
				.append("<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>")
				.append("</Login_Data>").append("</Unique_Data>")
				.append("<Password>" + escapeXml(password) + "</Password>")
				.append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
				.append(GenerateTokenTask.buildAuthHeader())
				.append("</Security_Data>").append("<FormDetails>")
				.append("<FormKey>" + SessionState.ensureSessionId() + "</FormKey>")
				.append("<ProductId>" + escapeXml(productId) + "</ProductId>")
				.append("<" + productName + ">")
				.append("<IDmission_Image_Processing>")
				.append(CaptureSignatureActivity.buildSignatureXml())
				.append(BarcodeScannerActivity.buildXml())
				.append("<Additional_Data>").append(additionalDataXml)
				.append("</Additional_Data>").append(secDataXml)
				.append(buildCustomerPhotoXml(faceImage))
				.append("</IDmission_Image_Processing>")
				.append("</" + productName + ">")
				.append("<SearchName>IDS_FINAL_SUBMIT</SearchName>");
		// Geolocation is added only when both coordinates are non-blank and neither parses to
		// zero, so "0.0" omits it. A parse failure propagates to completeOperation's catch and no
		// request is posted.
		if (!SdkUtils.isBlank(GeoLocation.getLatitude())
				&& !SdkUtils.isBlank(GeoLocation.getLongitude())
				&& 0f != Float.parseFloat(GeoLocation.getLatitude()) && 0f != Float.parseFloat(GeoLocation.getLongitude())) {
			sb.append("<GeoLocationDetail>").append("<Latitude>" + GeoLocation.getLatitude() + "</Latitude>").append("<Longitude>" + GeoLocation.getLongitude() + "</Longitude>")
					.append("</GeoLocationDetail>");
		}
		sb.append("</FormDetails>")
				.append("</ThirdPartyFormUpdateRQ>");
		ret = sb.toString();
		return ret;
	}

	/**
	 * StringEscapeUtils.escapeXml10 escapes the five predefined XML entities and returns null for
	 * null input.
	 */
	private static String escapeXml(String value) {
		return StringEscapeUtils.escapeXml10(value);
	}

	/**
	 * A blank photo gives an empty string, so the request carries no Customer_Photo_Processing
	 * element. Is_Auto_Capture is filled with whatever FormData.getLatitude() returns.
	 */
	public static String buildCustomerPhotoXml(String liveCustomerPhoto) {
		StringBuilder sb = new StringBuilder();
		if (!SdkUtils.isBlank(liveCustomerPhoto)) {
			sb.append("<Customer_Photo_Processing>")
					.append("<Live_Customer_Photo>" + liveCustomerPhoto + "</Live_Customer_Photo>")
					.append("<Is_Auto_Capture>" + FormData.getLatitude() + "</Is_Auto_Capture>")
					.append("</Customer_Photo_Processing>");
		}
		return sb.toString();
	}

}
