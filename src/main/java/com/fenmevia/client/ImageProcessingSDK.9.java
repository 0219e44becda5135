package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.callback.CallbackContract;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.facedetection.FaceMatchingActivity;
import com.fenmevia.imageprocessing.GenericServiceCallActivity;
import com.fenmevia.imageprocessing.ImageProcessingAndFaceMatchingActivity;
import com.fenmevia.imageprocessing.ImageProcessingSession;
import com.fenmevia.imageprocessing.ProcessingStateRegistry;
import com.fenmevia.imageprocessing.UpdateCustomerActivity;
import com.fenmevia.imageprocessing.VerifyCustomerActivity;
import com.fenmevia.voicerecording.VoiceRecorder;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {

	public static ImageProcessingSDK imageProcessingSDK;

	private static ImageProcessingResponseListener imageProcessingResponseListener;

	private static String url;
	private static String loginID = "";
	private static String password = "";
	private static String merchantID;
	private static String productName;
	private static String companyId = "";
	private static Integer productID;
	private String SERVICE_ID_ERROR =" Selected Service ID is not supported";

	/**
	 * Detect face using the default guideline frame margins and colours.
	 */
	public void detectFace(Activity activity, boolean clearForm, boolean showOverlay, boolean showPreviewOption, boolean saveEnrollment, int frameCount) {
		detectFace(activity, 60, 15, 20, 500, clearForm, showPreviewOption, new ColorCode("FF0000", 1), new ColorCode("6EB24C", 1),
				new ColorCode("FFFFFF", 1), new ColorCode("FFFFFF", 1), null, saveEnrollment, frameCount, showOverlay);
	}

	/**
	 * Detect face using the default guideline frame margins and the given colours.
	 */
	public void detectFace(Activity activity, boolean clearForm, boolean showOverlay, boolean showPreviewOption, boolean saveEnrollment, int frameCount,ColorCode frameColour,ColorCode correctAngle,
						   ColorCode incorrectAngle,ColorCode faceCloseValue, Bitmap toolBarBackGroundColor) {
		detectFace(activity,60,15,20,500,clearForm,showPreviewOption,frameColour,correctAngle,incorrectAngle,faceCloseValue,toolBarBackGroundColor,saveEnrollment,frameCount,showOverlay);
	}

	/**
	 * Match the captured face image against the captured document image.
	 *
	 * @param faceImageType    The type of face image to be matched against the document image. 	`face`, 'processed_face', 'oval-face'
	 * @param idImageType      The type of document image. `id_front`, 'processed_id_front'
	 * @param metadata         metadata to be sent
	 * @param finalSubmit      OPTIONAL. Boolean. Default value is FALSE
	 * @param clearForm        OPTIONAL. Boolean. True indicates that session identifier shall be reset and next capture shall continue as a new session. Defalut value is TRUE
	 * @param employeeDataJSON employee data JSON (OPTIONAL)
	 */
	public void matchFaceImage(Activity activity, String faceImageType, String idImageType) {
		matchFaceImage(activity, faceImageType, idImageType, null);
	}

	public void matchFaceImage(Activity activity, String faceImageType, String idImageType, JSONObject metadata) {
		matchFaceImage(activity, faceImageType, idImageType, metadata, false);
	}

	public void matchFaceImage(Activity activity, String faceImageType, String idImageType, JSONObject metadata, boolean finalSubmit) {
		matchFaceImage(activity, faceImageType, idImageType, metadata, finalSubmit, true);
	}

	public void matchFaceImage(Activity activity, String faceImageType, String idImageType, JSONObject metadata, boolean finalSubmit, boolean clearForm) {
		matchFaceImage(activity, faceImageType, idImageType, metadata, finalSubmit, clearForm, null);
	}

	public void matchFaceImage(Activity activity, String faceImageType, String idImageType, JSONObject metadata, boolean clearForm,
			JSONObject employeeDataJSON) {
		matchFaceImage(activity, faceImageType, idImageType, metadata, true, clearForm, employeeDataJSON);
	}

	private void matchFaceImage(Activity activity, String faceImageType, String idImageType, JSONObject metadata, boolean finalSubmit, boolean clearForm, JSONObject employeeDataJSON) {

		boolean isContinueSubmit = false;
		if (ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.MATCH_FACE)) {
			isContinueSubmit = true;
			ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.MATCH_FACE);
		}

		if (!isSDKInitialized()) {
			onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
		} else if (!isNetworkAvailable(activity)) {
			onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
		} else if ((!SdkUtils.isBlank(faceImageType) && (!faceImageType.contains(FaceImageType.FACE.getFaceImageType()) &&
				!faceImageType.contains(FaceImageType.PROCESSED_FACE.getFaceImageType()) && !faceImageType.contains(FaceImageType.OVAL_FACE.getFaceImageType())))
				|| (!SdkUtils.isBlank(idImageType) && (!idImageType.contains(IDImageType.ID_FRONT.getIDImageType()) && !idImageType.contains(IDImageType.PROCESSED_ID_FRONT.getIDImageType())))) {
			onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
		} else {
			if (!SessionState.metadata.containsKey(FaceImageType.FACE.getFaceImageType())
					|| !SessionState.records.containsKey(ImageType.FRONT.toString())) {
				onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
			} else if (idImageType.contains(IDImageType.PROCESSED_ID_FRONT.getIDImageType())
					&& !SessionState.extraMetadata.containsKey(ImageType.FRONT_PROCESSED.toString())) {
				onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE));
			} else if (metadata != null && metadata.length() > 0 && !isJSONKeyValidForXML(metadata.keys())) {
				onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			} else if (employeeDataJSON != null && employeeDataJSON.length() > 0 && !isJSONKeyValidForXML(employeeDataJSON.keys())) {
				onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			} else if (!isContinueSubmit) {
				onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
			} else if(!isCorrectServiceID(metadata)){
				Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
				response.setStatusMessage(response.getStatusMessage()+SERVICE_ID_ERROR);
				onFaceMatchingRequestComplete(null, response);
			} else {

				try {

					if (employeeDataJSON != null) {
						if(!employeeDataJSON.has("Company_ID")){
							employeeDataJSON.put("Company_ID", companyId);
						}
					}else{
						employeeDataJSON = new JSONObject();
						employeeDataJSON.put("Company_ID", companyId);
					}


				}catch (JSONException e){
					e.printStackTrace();
				}

				if (clearForm) {
					SessionState.resetSessionId();
				}

				Intent intent = new Intent(activity, FaceMatchingActivity.class);
				intent.putExtra("faceImageType", faceImageType);
				intent.putExtra("idImageType", idImageType);
				intent.putExtra("loginId", loginID);
				intent.putExtra("password", password);
				intent.putExtra("applicationCode", SdkPaths.SDK_NAME);
				intent.putExtra("merchantId", merchantID);
				intent.putExtra("productId", productID + "");
				intent.putExtra("productName", productName + "");
				intent.putExtra("IDServerUrl", url);

				if (null != metadata && metadata.length() > 0) {
					intent.putExtra("additionalDataJSON", metadata.toString());
				}

				if (null != employeeDataJSON && employeeDataJSON.length() > 0) {
					intent.putExtra("employeeDataJSON",employeeDataJSON.toString());
				}

				intent.putExtra("final_submit", finalSubmit);
				intent.putExtra("clear_form_key", clearForm);

				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Verify customer data based on SessionState or biometric data collected in previous steps.
	 */
	public void verifyCustomer(Activity activity, String biometricType) {
		verifyCustomer(activity, biometricType, null);
	}

	/**
	 * Verify customer data based on SessionState or biometric data collected in previous steps.
	 *
	 * @param metadata   metadata to be sent
	 */
	public void verifyCustomer(Activity activity, String biometricType, JSONObject metadata) {
		verifyCustomer(activity, biometricType, metadata, true);
	}

	/**
	 * Verify customer data based on SessionState or biometric data collected in previous steps.
	 *
	 * @param biometricType - Biometric type of the customer which needs to be verified; only BiometricType.FACE is accepted
	 *
	 * @param metadata   metadata to be sent
	 * @param clearForm  OPTIONAL. Boolean. True indicates that session identifier shall be reset and next capture shall continue as a new session. Defalut value is TRUE
	 */
	public void verifyCustomer(Activity activity, String biometricType, JSONObject metadata, boolean clearForm) {

		boolean isContinueSubmit = false;
		if (ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.VERIFY_CUSTOMER)) {
			isContinueSubmit = true;
			ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.VERIFY_CUSTOMER);
		}

		if (!isSDKInitialized()) {
			onCustomerVerificationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
		} else if (!isNetworkAvailable(activity)) {
			onCustomerVerificationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
		} else if (!SdkUtils.isBlank(biometricType) && biometricType.equalsIgnoreCase(BiometricType.FACE.toString())) {
			if (!SessionState.metadata.containsKey(FaceImageType.FACE.getFaceImageType())) {
				onCustomerVerificationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
			} else if (!isContinueSubmit) {
				onCustomerVerificationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
			} else if(!isCorrectServiceID(metadata)){
				Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
				response.setStatusMessage(response.getStatusMessage()+SERVICE_ID_ERROR);
				onCustomerVerificationRequestComplete(null, response);
			} else {
				if (clearForm) {
					SessionState.resetSessionId();
				}

				Intent intent = new Intent(activity, VerifyCustomerActivity.class);
				intent.putExtra("loginId", loginID);
				intent.putExtra("password", password);
				intent.putExtra("applicationCode", SdkPaths.SDK_NAME);
				intent.putExtra("merchantId", merchantID);
				intent.putExtra("productId", productID + "");
				intent.putExtra("productName", productName + "");
				intent.putExtra("IDServerUrl", url);
				intent.putExtra("biometricType", biometricType);

				if (null != metadata && metadata.length() > 0) {
					intent.putExtra("additionalDataJSON", metadata.toString());
				}

				intent.putExtra("clear_form_key", clearForm);

				activity.startActivity(intent);
			}
		} else {
			onCustomerVerificationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
		}
	}

	/**
	 * Verify customer using the face, fingerprint or voice data captured earlier.
	 *
	 * @param activity
	 * @param metadata
	 * @param clearForm
	 */
	public void verifyCustomer(Activity activity, JSONObject metadata, boolean clearForm) {

		boolean isContinueSubmit = false;
		if (ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.VERIFY_CUSTOMER)) {
			isContinueSubmit = true;
			ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.VERIFY_CUSTOMER);
		}

		if (!isSDKInitialized()) {
			onCustomerVerificationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
		} else if (!isNetworkAvailable(activity)) {
			onCustomerVerificationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
		} else if (!SessionState.metadata.containsKey(FaceImageType.FACE.getFaceImageType()) &&
				ImageProcessingSession.getFingerprintTemplates().isEmpty() &&
				ImageProcessingSession.getEncryptedVoiceData().isEmpty()) {
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE);
			response.setStatusMessage(response.getStatusMessage() + ": Fingerprint, Face or Voice");
			onCustomerVerificationRequestComplete(null, response);
		} else if (!isContinueSubmit) {
			onCustomerVerificationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
		} else {
			if (clearForm) {
				SessionState.resetSessionId();
			}

			Intent intent = new Intent(activity, VerifyCustomerActivity.class);
			intent.putExtra("loginId", loginID);
			intent.putExtra("password", password);
			intent.putExtra("applicationCode", SdkPaths.SDK_NAME);
			intent.putExtra("merchantId", merchantID);
			intent.putExtra("productId", productID + "");
			intent.putExtra("productName", productName + "");
			intent.putExtra("IDServerUrl", url);

			if (null != metadata && metadata.length() > 0) {
				intent.putExtra("additionalDataJSON", metadata.toString());
			}

			intent.putExtra("clear_form_key", clearForm);

			activity.startActivity(intent);
		}
	}

	/**
	 * Update the Customer
	 *
	 * @param faceImageType The type of face image to be sent
	 * @param metadata      metadata to be sent
	 */
	public void updateCustomer(Activity activity, String faceImageType, JSONObject metadata) {
		if (!isSDKInitialized()) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onUpdateCustomerFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
		} else if (!isNetworkAvailable(activity)) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onUpdateCustomerFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
		} else if(!isCorrectServiceID(metadata)){
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
			response.setStatusMessage(response.getStatusMessage()+SERVICE_ID_ERROR);
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onUpdateCustomerFinished(null, response);
			} else {
				((UpdateCustomerListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onUpdateCustomerFinished(null, response);
			}
		} else {
			Intent intent = new Intent(activity, UpdateCustomerActivity.class);
			intent.putExtra("faceImageType", faceImageType);
			intent.putExtra("loginId", loginID);
			intent.putExtra("password", password);
			intent.putExtra("applicationCode", SdkPaths.SDK_NAME);
			intent.putExtra("merchantId", merchantID);
			intent.putExtra("productId", productID + "");
			intent.putExtra("productName", productName + "");
			intent.putExtra("IDServerUrl", url);

			if (null != metadata && metadata.length() > 0) {
				intent.putExtra("additionalDataJSON", metadata.toString());
			}

			activity.startActivity(intent);
		}
	}

	/**
	 * Capture image & Match face
	 */
	public void processImageAndMatchFace(Activity activity, String countryId, String stateId, IdType idType, String faceImageType) {
		processImageAndMatchFace(activity, countryId, stateId, idType, faceImageType, null);
	}

	/**
	 * Capture image & Match face
	 *
	 * @param activity
	 * @param countryId
	 * @param stateId
	 * @param idType
	 * @param faceImageType The type of face image to be matched against the document image. 	`face`, 'processed_face', 'oval-face'
	 * @param metadata      metadata to be sent
	 */
	public void processImageAndMatchFace(Activity activity, String countryId, String stateId, IdType idType, String faceImageType, JSONObject metadata) {
		processImageAndMatchFace(activity, countryId, stateId, idType, faceImageType, metadata, false);
	}

	/**
	 * Capture image & Match face
	 *
	 * @param activity
	 * @param countryId
	 * @param stateId
	 * @param idType
	 * @param faceImageType The type of face image to be matched against the document image. 	`face`, 'processed_face', 'oval-face'
	 * @param metadata      metadata to be sent
	 * @param finalSubmit   OPTIONAL. Boolean. Default value is FALSE
	 */
	public void processImageAndMatchFace(Activity activity, String countryId, String stateId, IdType idType, String faceImageType, JSONObject metadata, boolean finalSubmit) {
		processImageAndMatchFace(activity, countryId, stateId, idType, faceImageType, metadata, finalSubmit, true);
	}

	public void processImageAndMatchFace(Activity activity, String countryId, String stateId, IdType idType, String faceImageType, JSONObject metadata, boolean finalSubmit, boolean clearForm) {
		processImageAndMatchFace(activity, countryId, stateId, idType, faceImageType, metadata, null, finalSubmit, clearForm);
	}

	/**
	 * Capture image & Match face
	 *
	 * @param activity
	 * @param countryId
	 * @param stateId
	 * @param idType
	 * @param faceImageType The type of face image to be matched against the document image. 	`face`, 'processed_face', 'oval-face'
	 * @param metadata      metadata to be sent
	 * @param employeeDataJSON employee data JSON (OPTIONAL)
	 * @param finalSubmit   OPTIONAL. Boolean. Default value is FALSE
	 * @param clearForm     OPTIONAL. Boolean. True indicates that session identifier shall be reset and next capture shall continue as a new session. Defalut value is TRUE
	 */
	public void processImageAndMatchFace(Activity activity, String countryId, String stateId, IdType idType, String faceImageType, JSONObject metadata, JSONObject employeeDataJSON, boolean finalSubmit, boolean clearForm) {

		boolean isContinueSubmit = false;
		if (ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.PROCESS_IMAGE_MATCH_FACE)) {
			isContinueSubmit = true;
			ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.PROCESS_IMAGE_MATCH_FACE);
		}

		if (!isSDKInitialized()) {
			onImageProcessingAndFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
		} else if (!isNetworkAvailable(activity)) {
			onImageProcessingAndFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
		} else if (!SdkUtils.isBlank(faceImageType) && (!faceImageType.contains(FaceImageType.FACE.getFaceImageType()) &&
				!faceImageType.contains(FaceImageType.PROCESSED_FACE.getFaceImageType()) && !faceImageType.contains(FaceImageType.OVAL_FACE.getFaceImageType()))) {
			onImageProcessingAndFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
		} else {
			if (!SessionState.metadata.containsKey(FaceImageType.FACE.getFaceImageType())
					|| !SessionState.records.containsKey(ImageType.FRONT.toString())) {
				onImageProcessingAndFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
			} else if (metadata != null && metadata.length() > 0 && !isJSONKeyValidForXML(metadata.keys())) {
				onImageProcessingAndFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));

			} else if (!isContinueSubmit) {
				onImageProcessingAndFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
			} else if(!isCorrectServiceID(metadata)){
				Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
				response.setStatusMessage(response.getStatusMessage()+SERVICE_ID_ERROR);

				onImageProcessingAndFaceMatchingRequestComplete(null, response);
			} else {

				try{

					if (employeeDataJSON != null) {
						if(!employeeDataJSON.has("Company_ID")){
							employeeDataJSON.put("Company_ID", companyId);
						}
					}else{
						employeeDataJSON = new JSONObject();
						employeeDataJSON.put("Company_ID", companyId);
					}


				}catch (JSONException e){
					e.printStackTrace();
				}

				if (clearForm) {
					SessionState.resetSessionId();
				}

				Intent intent = new Intent(activity, ImageProcessingAndFaceMatchingActivity.class);
				intent.putExtra("faceImageType", faceImageType);
				intent.putExtra("Environment", "");
				intent.putExtra("loginId", loginID);
				intent.putExtra("password", password);
				intent.putExtra("applicationCode", SdkPaths.SDK_NAME);
				intent.putExtra("merchantId", merchantID);
				intent.putExtra("productId", productID + "");
				intent.putExtra("productName", productName + "");
				intent.putExtra("IDServerUrl", url);
				intent.putExtra("country_id", !SdkUtils.isBlank(countryId) ? countryId : "");
				intent.putExtra("state_id", !SdkUtils.isBlank(stateId) ? stateId : "");
				if (null != idType)
					intent.putExtra("id_type", idType.getIdType().toString());
				else
					intent.putExtra("id_type", "");

				if (null != metadata && metadata.length() > 0) {
					intent.putExtra("additionalDataJSON", metadata.toString());
				}

				if (null != employeeDataJSON && employeeDataJSON.length() > 0) {
					intent.putExtra("employeeDataJSON", employeeDataJSON.toString());
				}

				intent.putExtra("final_submit", finalSubmit);
				intent.putExtra("clear_form_key", clearForm);

				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Generic web service caller
	 *
	 * @param activity
	 * @param metadata The data to be sent in JSON format
	 */
	public void genericApiCall(Activity activity, JSONObject metadata) {

		if (!isSDKInitialized()) {
			if (null != imageProcessingSDK) {
				imageProcessingSDK.getImageProcessingResponseListener().genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((GenericApiCallResponseListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
		} else if (!isNetworkAvailable(activity)) {
			if (null != imageProcessingSDK) {
				imageProcessingSDK.getImageProcessingResponseListener().genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((GenericApiCallResponseListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
		} else if (metadata != null && metadata.length() > 0 && !isJSONKeyValidForXML(metadata.keys())) {
			if (null != imageProcessingSDK) {
				imageProcessingSDK.getImageProcessingResponseListener().genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			} else {
				((GenericApiCallResponseListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			}
		} else {


			try{

				if (metadata != null) {
					if(metadata.has("employeeDataJSON")){
						JSONObject employeeData = (JSONObject)metadata.get("employeeDataJSON");
						if(!employeeData.has("Company_ID")){
							employeeData.put("Company_ID", companyId);
						}
						metadata.put("employeeDataJSON",employeeData);
					}else{
						JSONObject employeeData = new JSONObject();
						employeeData.put("Company_ID", companyId);
						metadata.put("employeeDataJSON", employeeData);
					}
				}else {
					JSONObject employeeData = new JSONObject();
					employeeData.put("Company_ID",companyId);
					metadata = new JSONObject();
					metadata.put("employeeDataJSON",employeeData);
				}



			}catch (JSONException e){
				e.printStackTrace();
			}

			try {
				if (metadata != null && metadata.has("clear_form_key")
						&& metadata.get("clear_form_key").toString().equalsIgnoreCase("Y")) {
					SessionState.resetSessionId();
				}
			}catch (JSONException e){
				e.printStackTrace();
			}

			try {
				metadata.put("Environment", "");
				metadata.put("loginId", loginID);
				metadata.put("password", password);
				metadata.put("applicationCode", SdkPaths.SDK_NAME);
				metadata.put("merchantId", merchantID);
				metadata.put("productId", productID + "");
				metadata.put("productName", productName + "");
				metadata.put("IDServerUrl", url);
				Intent intent = new Intent(activity, GenericServiceCallActivity.class);
				intent.putExtra("serviceCallJson", metadata.toString());
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
