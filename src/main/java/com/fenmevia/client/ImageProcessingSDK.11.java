package com.fenmevia.client;

import android.app.Activity;
import android.graphics.Bitmap;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.callback.CallbackContract;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.EmployeeUpdateTask;
import com.fenmevia.imageprocessing.GenerateOtpTask;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.VerifyOtpTask;
import com.fenmevia.imageprocessing.VerifyTokenTask;
import com.fenmevia.voicerecording.VoiceRecorder;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {
	private String SERVICE_ID_ERROR = " Selected Service ID is not supported";
	private static Integer productID;
	private static String merchantID;
	private static String productName;
	private static String loginID = "";
	private static String password = "";
	private static String url;
	private static String companyId = "";
	private static ImageProcessingResponseListener imageProcessingResponseListener;

	//Employee
	/*
		@Params
		Activity
		String employeeUniqueID
		JSONObject employee
		JSONObject serviceDetails
		boolean showProgress
		boolean retry
	 */
	public void updateEmployee(Activity activity, String employeeUniqueID, JSONObject employee, JSONObject serviceDetails, boolean showProgress, boolean retry) {
		boolean isSDKInitialized = isSDKInitialized();
		if (!isSDKInitialized) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onUpdateEmployeeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((UpdateEmployeeListener) getInstance().getSDKResponseListener()).onUpdateEmployeeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
			return;
		}
		boolean connectivity = isNetworkAvailable(activity);
		if (!connectivity) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onUpdateEmployeeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((UpdateEmployeeListener) getInstance().getSDKResponseListener()).onUpdateEmployeeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
			return;
		}
		if (employee != null && employee.length() > 0) {
			boolean isValidRequest = isJSONKeyValidForXML(employee.keys());
			if (!isValidRequest) {
				if (null != imageProcessingResponseListener) {
					imageProcessingResponseListener.onUpdateEmployeeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				} else {
					((UpdateEmployeeListener) getInstance().getSDKResponseListener()).onUpdateEmployeeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				}
				return;
			}
		}
		boolean correctServiceID = isCorrectServiceID(serviceDetails);
		if (!correctServiceID) {
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
			response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onUpdateEmployeeFinished(null, response);
			} else {
				((UpdateEmployeeListener) getInstance().getSDKResponseListener()).onUpdateEmployeeFinished(null, response);
			}
			return;
		}
		if (serviceDetails == null) {
			serviceDetails = new JSONObject();
		}
		try {
			if (employee != null) {
				if (!employee.has("Company_ID")) {
					employee.put("Company_ID", companyId);
				}
			} else {
				employee = new JSONObject();
				employee.put("Company_ID", companyId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (retry) {
			SessionState.resetSessionId();
		}
		EmployeeUpdateTask employeeUpdateTask = new EmployeeUpdateTask(activity, loginID, password, url, merchantID, String.valueOf(productID), productName, employeeUniqueID, null, null, employee.toString(), serviceDetails.toString(), showProgress);
		employeeUpdateTask.execute();
	}

	//TokenGenerator
	public void generateToken(Activity activity) {
		boolean isSDKInitialized = isSDKInitialized();
		if (!isSDKInitialized) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onGenerateTokenFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((GenerateTokenListener) getInstance().getSDKResponseListener()).onGenerateTokenFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
			return;
		}
		boolean connectivity = isNetworkAvailable(activity);
		if (!connectivity) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onGenerateTokenFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((GenerateTokenListener) getInstance().getSDKResponseListener()).onGenerateTokenFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
			return;
		}

		GenerateTokenTask generateTokenTask = new GenerateTokenTask(activity, loginID, password, url, merchantID, String.valueOf(productID), productName, null, SdkXmlUtils.getDeviceId2(activity));
		generateTokenTask.execute();
	}

	//TokenVerification
	public void verifyToken(Activity activity) {
		boolean isSDKInitialized = isSDKInitialized();
		if (!isSDKInitialized) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onVerifyTokenFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((VerifyTokenListener) getInstance().getSDKResponseListener()).onVerifyTokenFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
			return;
		}
		boolean connectivity = isNetworkAvailable(activity);
		if (!connectivity) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onVerifyTokenFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((VerifyTokenListener) getInstance().getSDKResponseListener()).onVerifyTokenFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
			return;
		}

		VerifyTokenTask verifyTokenTask = new VerifyTokenTask(activity, loginID, password, url, merchantID, String.valueOf(productID), productName, null, SdkXmlUtils.getDeviceId2(activity));
		verifyTokenTask.execute();
	}

	//SetOTP
	/*
	Input
		email
		mobile number
		otpType Email, SMS, Both
	 */
	public void generateOTP(Activity activity,JSONObject jsonParam ,String email, String mobileNumber, String otpType) {
		boolean isSDKInitialized = isSDKInitialized();
		if (!isSDKInitialized) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((GenerateOTPListener) getInstance().getSDKResponseListener()).onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
			return;
		}
		boolean connectivity = isNetworkAvailable(activity);
		if (!connectivity) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((GenerateOTPListener) getInstance().getSDKResponseListener()).onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
			return;
		}
		if(otpType.equalsIgnoreCase("Email") && SdkUtils.isBlank(email)){
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			} else {
				((GenerateOTPListener) getInstance().getSDKResponseListener()).onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			}
			return;
		}
		if(otpType.equalsIgnoreCase("SMS") && SdkUtils.isBlank(mobileNumber)){
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			} else {
				((GenerateOTPListener) getInstance().getSDKResponseListener()).onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			}
			return;
		}
		if(otpType.equalsIgnoreCase("Both") && (SdkUtils.isBlank(email) || SdkUtils.isBlank(mobileNumber))){
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			} else {
				((GenerateOTPListener) getInstance().getSDKResponseListener()).onGenerateOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			}
			return;
		}
		boolean correctServiceID = isCorrectServiceID(jsonParam);
		if (!correctServiceID) {
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
			response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onGenerateOTPFinished(null, response);
			} else {
				((GenerateOTPListener) getInstance().getSDKResponseListener()).onGenerateOTPFinished(null, response);
			}
			return;
		}

		if(jsonParam == null){
			jsonParam = new JSONObject();
		}
		GenerateOtpTask generateOtpTask = new GenerateOtpTask(activity, loginID, password, url, merchantID, String.valueOf(productID), productName, jsonParam.toString(), email, mobileNumber, otpType);
		generateOtpTask.execute();
	}

	//VerifyOTP
	/*
	Input
		otp
	 */
	public void verifyOTP(Activity activity,JSONObject jsonParam, String otpValue) {
		boolean isSDKInitialized = isSDKInitialized();
		if (!isSDKInitialized) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onVerifyOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((VerifyOTPListener) getInstance().getSDKResponseListener()).onVerifyOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
			return;
		}
		boolean connectivity = isNetworkAvailable(activity);
		if (!connectivity) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onVerifyOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((VerifyOTPListener) getInstance().getSDKResponseListener()).onVerifyOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
			return;
		}

		if(SdkUtils.isBlank(otpValue)){
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onVerifyOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			} else {
				((VerifyOTPListener) getInstance().getSDKResponseListener()).onVerifyOTPFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			}
			return;
		}

		boolean correctServiceID = isCorrectServiceID(jsonParam);
		if (!correctServiceID) {
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
			response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onVerifyOTPFinished(null, response);
			} else {
				((VerifyOTPListener) getInstance().getSDKResponseListener()).onVerifyOTPFinished(null, response);
			}
			return;
		}

		if(jsonParam == null){
			jsonParam = new JSONObject();
		}
		VerifyOtpTask verifyOtpTask = new VerifyOtpTask(activity, loginID, password, url, merchantID, String.valueOf(productID), productName,jsonParam.toString(), otpValue);
		verifyOtpTask.execute();
	}

	/*
	Purpose
		To capture a bank statement
	 */

	public void captureBankStatement(Activity activity) {
		boolean showPreview = true;
		captureBankStatement(activity, showPreview);
	}

	public void captureBankStatement(Activity activity, boolean showPreview) {
		int imageQuality = 70;
		int blurThreshold = 12;
		int glareThreshold = 35;
		int brightnessThreshold = 25;
		int sharpnessThreshold = 60;
		int imageHeight = 500;
		int imageWidth = 1170;
		int imageHeight1 = 800;
		captureBankStatement(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1);
	}

	public void captureBankStatement(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold, int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1) {
		captureBankStatement(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, null);
	}

	public void captureBankStatement(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold, int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1, JSONObject requestParams) {
		captureBankStatement(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, requestParams, new ColorCode("FFFFFF", 1), new ColorCode("6EB24C", 1), new ColorCode("FFFFFF", 1));
	}

	public void captureBankStatement(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold, int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1, JSONObject requestParams, ColorCode buttonBarColor, ColorCode buttonTextColor, ColorCode borderColor) {
		captureBankStatement(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, requestParams, buttonBarColor, buttonTextColor, borderColor, new ColorCode("487D95", 1), null);
	}

	public void captureBankStatement(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold, int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1, JSONObject requestParams, ColorCode buttonBarColor, ColorCode buttonTextColor, ColorCode borderColor, ColorCode overlayColor, Bitmap overlayImage) {
		captureBankStatement(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, requestParams, buttonBarColor, buttonTextColor, borderColor, overlayColor, overlayImage, false, 0);
	}

	public void captureBankStatement(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold,
									 int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1,
									 JSONObject requestParams, ColorCode buttonBarColor, ColorCode buttonTextColor, ColorCode borderColor,
									 ColorCode overlayColor, Bitmap overlayImage, boolean allowDeferred, int bookingID) {
		boolean isSDKInitialized = isSDKInitialized();
		if (!isSDKInitialized) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureBankStatementResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((BankStatementResultListener) getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
			return;
		}
		boolean connectivity = isNetworkAvailable(activity);
		if (!connectivity) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureBankStatementResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((BankStatementResultListener) getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
			return;
		}

		if (requestParams != null && requestParams.length() > 0) {
			boolean isValidRequest = isJSONKeyValidForXML(requestParams.keys());
			if (!isValidRequest) {
				if (null != imageProcessingResponseListener) {
					imageProcessingResponseListener.onCaptureBankStatementResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				} else {
					((BankStatementResultListener) getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				}
				return;
			}
		}

		boolean correctServiceID = isCorrectServiceID(requestParams);
		if (!correctServiceID) {
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
			response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureBankStatementResultAvailable(null, response);
			} else {
				((BankStatementResultListener) getInstance().getSDKResponseListener()).onCaptureBankStatementResultAvailable(null, response);
			}
			return;
		}

		autoCapture(activity, ImageType.BANK_STATEMENT, showPreview, imageQuality,
				blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold,
				imageHeight, imageWidth, imageHeight1, requestParams, buttonBarColor, buttonTextColor, borderColor, overlayColor, overlayImage, allowDeferred, bookingID);
	}

	//Generic Document

	public void captureGenericDocument(Activity activity) {
		boolean showPreview = true;
		captureGenericDocument(activity, showPreview);
	}

	public void captureGenericDocument(Activity activity, boolean showPreview) {
		int imageQuality = 70;
		int blurThreshold = 12;
		int glareThreshold = 35;
		int brightnessThreshold = 25;
		int sharpnessThreshold = 60;
		int imageHeight = 500;
		int imageWidth = 1170;
		int imageHeight1 = 800;
		captureGenericDocument(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1);
	}

	public void captureGenericDocument(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold, int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1) {
		captureGenericDocument(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, null);
	}

	public void captureGenericDocument(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold, int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1, JSONObject requestParams) {
		captureGenericDocument(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, requestParams, new ColorCode("FFFFFF", 1), new ColorCode("6EB24C", 1), new ColorCode("FFFFFF", 1));
	}

	public void captureGenericDocument(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold, int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1, JSONObject requestParams, ColorCode buttonBarColor, ColorCode buttonTextColor, ColorCode borderColor) {
		captureGenericDocument(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, requestParams, buttonBarColor, buttonTextColor, borderColor, new ColorCode("487D95", 1), null);
	}

	public void captureGenericDocument(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold, int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1, JSONObject requestParams, ColorCode buttonBarColor, ColorCode buttonTextColor, ColorCode borderColor, ColorCode overlayColor, Bitmap overlayImage) {
		captureGenericDocument(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, requestParams, buttonBarColor, buttonTextColor, borderColor, overlayColor, overlayImage, false, 0, null);
	}

	public void captureGenericDocument(Activity activity, boolean showPreview, int imageQuality, int blurThreshold, int glareThreshold,
									   int brightnessThreshold, int sharpnessThreshold, int imageHeight, int imageWidth, int imageHeight1,
									   JSONObject requestParams, ColorCode buttonBarColor, ColorCode buttonTextColor, ColorCode borderColor,
									   ColorCode overlayColor, Bitmap overlayImage, boolean allowDeferred, int bookingID, String imageType) {
		boolean isSDKInitialized = isSDKInitialized();
		if (!isSDKInitialized) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((GenericDocumentResultListener) getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
			return;
		}
		boolean connectivity = isNetworkAvailable(activity);
		if (!connectivity) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((GenericDocumentResultListener) getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
			return;
		}

		if (requestParams != null && requestParams.length() > 0) {
			boolean isValidRequest = isJSONKeyValidForXML(requestParams.keys());
			if (!isValidRequest) {
				if (null != imageProcessingResponseListener) {
					imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				} else {
					((GenericDocumentResultListener) getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				}
				return;
			}
		}

		boolean correctServiceID = isCorrectServiceID(requestParams);
		if (!correctServiceID) {
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
			response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, response);
			} else {
				((GenericDocumentResultListener) getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(null, response);
			}
			return;
		}

		autoCapture(activity, ImageType.GENERIC_DOCUMENT, showPreview, imageQuality, blurThreshold, glareThreshold,
				brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1, requestParams, buttonBarColor, buttonTextColor,
				borderColor, overlayColor, overlayImage, allowDeferred, bookingID, imageType);
	}

	public void captureGenericDocument(Activity activity, JSONObject matchmodeparams, JSONObject matchmodeDocType){
		boolean isSDKInitialized = isSDKInitialized();
		if (!isSDKInitialized) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
			return;
		}

		boolean connectivity = isNetworkAvailable(activity);
		if (!connectivity) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
			return;
		}

		if (matchmodeDocType != null && matchmodeDocType.length() > 0) {
			boolean isValidRequest = isJSONKeyValidForXML(matchmodeDocType.keys());
			if (!isValidRequest) {
				if (null != imageProcessingResponseListener) {
					imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				}
				return;
			}
		}

		boolean correctServiceID = isCorrectServiceID(matchmodeDocType);
		if (!correctServiceID) {
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
			response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, response);
			}
			return;
		}

		autoCapture(activity, ImageType.GENERIC_DOCUMENT, matchmodeparams, matchmodeDocType, null);
	}


	//Birth certificate

	public void captureBirthCertificate(Activity activity) {
		boolean showPreview = true;
		captureBirthCertificate(activity, showPreview);
	}

	public void captureBirthCertificate(Activity activity, boolean showPreview) {
		int imageQuality = 70;
		int blurThreshold = 12;
		int glareThreshold = 35;
		int brightnessThreshold = 25;
		int sharpnessThreshold = 60;
		int imageHeight = 500;
		int imageWidth = 1170;
		int imageHeight1 = 800;
		captureBirthCertificate(activity, showPreview, imageQuality, blurThreshold, glareThreshold, brightnessThreshold, sharpnessThreshold, imageHeight, imageWidth, imageHeight1);
	}

}
