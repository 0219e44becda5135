package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.callbacks.CallbackContract;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.imageprocessing.ImageProcessingUploadActivity;
import com.fenmevia.imageprocessing.ProcessingStateRegistry;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillModelActivity;
import com.fenmevia.uiconfig.UiConfigProvider;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class Provides client library functions to i) Initialize SDK ii) Capture
 * image and if required collect document data iii) Upload image and if
 * required document data to server for processing iv) Fetch processing result
 * from server v) Show result on UI
 */

public class ImageProcessingSDK implements CallbackContract.CompletionListener,VoiceRecorder.VoiceRecordingListener2 {

	private static String loginID="", password="", merchantID, productName, url, companyId ="";
	private static Integer productID;
	private static HashMap<String, String> customizedLabels = new HashMap<String, String>();
	private static HashMap<String, String> defaultLabels = new HashMap<String, String>();
	private static ImageProcessingResponseListener imageProcessingResponseListener;
	private String SERVICE_ID_ERROR = " Selected Service ID is not supported";

	public void getAutoFillFieldInformation(final Activity activity, JSONObject uiConfigurationJSON) {
		if(!isSDKInitialized()){
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onAutoFillFieldInformationAvailable(new HashMap<String,String>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}else{
				((AutoFillFieldInformationListener)getInstance().getSDKResponseListener()).onAutoFillFieldInformationAvailable(new HashMap<String,String>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}			
		}else{
			String country_id = getStringUIConfig(uiConfigurationJSON, null, null, "id_country", "");
			String state_id = getStringUIConfig(uiConfigurationJSON, null, null, "id_state", "");
			String id_type = getStringUIConfig(uiConfigurationJSON, null, null, "id_type", "");
			

			XsltFormat xsltForFront = GenerateXsltTask.getXsltNodeForBarcode(country_id, state_id, id_type, "ID_FRONT");
			OCRLayoutDefs ocrLayoutForFront = GetTemplateInfoTask.isTemplateFoundForMRZ(country_id, state_id, id_type, "ID_FRONT");
			
			XsltFormat xsltForBack = GenerateXsltTask.getXsltNodeForBarcode(country_id, state_id, id_type, "ID_BACK");
			OCRLayoutDefs ocrLayoutForBack = GetTemplateInfoTask.isTemplateFoundForMRZ(country_id, state_id, id_type, "ID_BACK");
			
			
			HashMap<String,String> processingModeMap = new HashMap<String,String>();
			
			if(null!=xsltForFront && null!=ocrLayoutForFront){
				processingModeMap.put(ImageType.FRONT.toString(), "BARCODE_MRZ");
			}
			else if(null!=xsltForFront){
				processingModeMap.put(ImageType.FRONT.toString(), "BARCODE");
			}else if(null!=ocrLayoutForFront){
				processingModeMap.put(ImageType.FRONT.toString(), "MRZ");
			}
			
			
			if(null!=xsltForBack && null!=ocrLayoutForBack){
				processingModeMap.put(ImageType.BACK.toString(), "BARCODE_MRZ");
			}
			else if(null!=xsltForBack){
				processingModeMap.put(ImageType.BACK.toString(), "BARCODE");
			}else if(null!=ocrLayoutForBack){
				processingModeMap.put(ImageType.BACK.toString(), "MRZ");
			}
			
			
			if (null != imageProcessingResponseListener) {
				if(processingModeMap.size()>0){
									
					imageProcessingResponseListener.onAutoFillFieldInformationAvailable(processingModeMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
				}
				else{
					imageProcessingResponseListener.onAutoFillFieldInformationAvailable(new HashMap<String,String>(), ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));
				}
				
			} else {
				if(processingModeMap.size()>0){
					
					((AutoFillFieldInformationListener)getInstance().getSDKResponseListener()).onAutoFillFieldInformationAvailable(processingModeMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
				}
				else{
					((AutoFillFieldInformationListener)getInstance().getSDKResponseListener()).onAutoFillFieldInformationAvailable(new HashMap<String,String>(), ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));
				}
			}
			
		}
	}

	public void autoFill(final Activity activity, JSONObject uiConfigurationJSON, JSONObject additionalParameter) {
		if(!isSDKInitialized()){
			
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onAutoFillResultAvailable(new HashMap<String,String>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}else{
				((AutoFillResultListener)getInstance().getSDKResponseListener()).onAutoFillResultAvailable(new HashMap<String,String>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}			
			
		}else{
			String country_id = getStringUIConfig(uiConfigurationJSON, null, null, "id_country", "");
			String state_id = getStringUIConfig(uiConfigurationJSON, null, null, "id_state", "");
			String id_type = getStringUIConfig(uiConfigurationJSON, null, null, "id_type", "");
			
			String id_side = getStringUIConfig(uiConfigurationJSON, null, null, "id_side", "");
			
						
			HashMap<String, String> customTypefaceMap = null;
			HashMap<String,String>globalTypefaceMap = null;
			HashMap<String,String> customTextLabels = null;
			HashMap<String,String> defaultTextLabels = null;
			
			
			
			if(id_side.equals(ImageType.FRONT.toString())){
				globalTypefaceMap = UiConfigProvider.getFrontGlobalConfig().getConfigMap();
				customTypefaceMap = UiConfigProvider.getFrontCustomConfig().getConfigMap();
				
				customTextLabels = UiConfigProvider.getFrontGlobalConfig().getLabelMap();
				defaultTextLabels = UiConfigProvider.getFrontCustomConfig().getLabelMap();
				
				
			}else if(id_side.equals(ImageType.BACK.toString())){
				globalTypefaceMap = UiConfigProvider.getBackGlobalConfig().getConfigMap();
				customTypefaceMap = UiConfigProvider.getBackCustomConfig().getConfigMap();
				
				customTextLabels = UiConfigProvider.getBackGlobalConfig().getLabelMap();
				defaultTextLabels = UiConfigProvider.getBackCustomConfig().getLabelMap();				
				
				
				//Replace null values or empty values by ID_SIDE context
				
				if(globalTypefaceMap == null || globalTypefaceMap.isEmpty()){
					globalTypefaceMap = UiConfigProvider.getFrontGlobalConfig().getConfigMap();
				}
				
				if(customTypefaceMap == null || customTypefaceMap.isEmpty()){
					customTypefaceMap = UiConfigProvider.getFrontCustomConfig().getConfigMap();
				}
				
				if(customTextLabels == null || customTextLabels.isEmpty()){
					customTextLabels = UiConfigProvider.getFrontGlobalConfig().getLabelMap();
				}
				
				if(defaultTextLabels == null || defaultTextLabels.isEmpty()){
					defaultTextLabels = UiConfigProvider.getFrontCustomConfig().getLabelMap();
				}			
				
			}			
			
			
			if(customTextLabels!=null && !customTextLabels.isEmpty()){
				customizedLabels.putAll(customTextLabels);				
			}
			

			if(defaultTextLabels!=null && !defaultTextLabels.isEmpty()){
				defaultLabels.putAll(defaultTextLabels);				
			}
			
			
									
									
			/* Retry Counts */
	
			int maxMRZScanCount = getIntUIConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_mrz_retry_count", 15);
			
			
			int maxBarcodeScanCount = getIntUIConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_barcode_retry_count", 15);
			
			int maxMRZBarcodeScanCount = getIntUIConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_mrz_barcode_retry_count", 15);

			/*Image selection capture screen customization*/
			
			
			getColorCodeConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_outline_color", "FFFFFF", "id_outline_color_alpha", "1");
			
			getColorCodeConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_detected_id_outline_color", "6EB24C", "id_detected_id_outline_color_alpha", "1");
			
			getColorCodeConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_outside_outline_color", "FFFFFF", "id_outside_outline_color_aplha", "1");
			
			getColorCodeConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_detected_id_outside_outline_color", "487D95", "id_detected_id_outside_outline_color_alpha", "1");
			
			ColorCode backButtonColor = getColorCodeConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_back_button_color", "FFAD36", "id_back_button_color_alpha", "1");
			
			getColorCodeConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_label_text_color", "FFFFFF", "id_label_text_alpha", "1");
			
			ColorCode idCaptureBackgrundColor = getColorCodeConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_capture_background_color", "", "id_capture_background_color_alpha", "50");
			
			getColorCodeConfig(uiConfigurationJSON, globalTypefaceMap,customTypefaceMap, "id_capture_success_message_color", "", "id_capture_success_message_color_alpha", "1");
			

			Bundle bundle = new Bundle();
			bundle.putString("country_id", country_id);
			bundle.putString("state_id", state_id);
			bundle.putString("id_type", id_type);
			bundle.putString("id_side", id_side);
			
			bundle.putInt("maxMRZScanCount", maxMRZScanCount);
			bundle.putInt("maxBarcodeScanCount", maxBarcodeScanCount);
			bundle.putInt("maxMRZBarcodeScanCount", maxMRZBarcodeScanCount);
			
			bundle.putString("BACK_BUTTON_COLOR", backButtonColor.getHexColorCode());
			bundle.putFloat("BACK_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(backButtonColor.getTransparency()));
			
			bundle.putString("id_capture_background_color", idCaptureBackgrundColor.getHexColorCode());
			bundle.putFloat("id_capture_background_color_alpha", ImageUtils.qualityToScale(idCaptureBackgrundColor.getTransparency()));
			
			
			
			
			//Server Details
			
			bundle.putString("loginId", loginID);
			bundle.putString("password", password);
			bundle.putString("applicationCode", SdkConfig.APPLICATION_CODE);
			bundle.putString("merchantId", merchantID);
			bundle.putString("productId", productID+"");
			bundle.putString("productName", productName+"");
			bundle.putString("IDServerUrl", url);
			
			if(null!=additionalParameter && additionalParameter.length()>0){
				bundle.putString("additionalDataJSON",additionalParameter.toString());
			}
			
			SessionState.resetSessionId();
			
			
			Intent intent = new Intent(activity,  FastFillModelActivity.class);
			intent.putExtra("FASTFILL_BUNDLE", bundle);
			activity.startActivity(intent);					
			
		}


	}
	
	public void processImage(final Activity activity, String countryCode, String stateCode, IdType idType) {
		processImage(activity, countryCode, stateCode, idType, (JSONObject)null);
	}
	
	public void processImage(final Activity activity, String countryCode, String stateCode, IdType idType, JSONObject additionalParameter) {
		processImage(activity, countryCode, stateCode, idType, additionalParameter,false);
	}
	
	public void processImage(final Activity activity, String countryCode, String stateCode, IdType idType, JSONObject additionalParameter, boolean finalSubmit) {
		processImage(activity, countryCode, stateCode, idType, additionalParameter, finalSubmit,true);
	}
	
	public void processImage(final Activity activity, String countryCode, String stateCode, IdType idType, JSONObject additionalParameter, boolean finalSubmit, boolean createForm) {
		processImage(activity, countryCode, stateCode, idType, additionalParameter,null, finalSubmit, createForm);
	}

	public void processImage(final Activity activity, String countryCode, String stateCode, IdType idType, JSONObject additionalParameter,JSONObject espData, boolean finalSubmit, boolean createForm) {
		boolean requestAccepted = false;
		if(ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.PROCESS_IMAGE)){
			requestAccepted = true;
			ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.PROCESS_IMAGE);
		}
		if(!isSDKInitialized()){
			onImageProcessingRequestComplete(null,ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
		}
		
		else if(!isNetworkAvailable(activity) ){
			onImageProcessingRequestComplete(null,ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
		}
		else if(!SessionState.records.containsKey(ImageType.FRONT.toString()) 
				 && !SessionState.records.containsKey(ImageType.BACK.toString())){
			onImageProcessingRequestComplete(null,ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
		}else if(additionalParameter!=null && additionalParameter.length()>0 && !isJSONKeyValidForXML(additionalParameter.keys())){
			onImageProcessingRequestComplete(null,ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
		}else if(!requestAccepted){
			onImageProcessingRequestComplete(null,ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
		}else if(!isCorrectServiceID(additionalParameter)){
			Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
			response.setStatusMessage(response.getStatusMessage()+SERVICE_ID_ERROR);
			onImageProcessingRequestComplete(null,response);				
		}else{
			try {
				if(espData!=null){				

					if(!espData.has("Company_ID")){
						espData.put("Company_ID", companyId);
					}

				}else{
					espData=new JSONObject();
					espData.put("Company_ID", companyId);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(createForm){
				SessionState.resetSessionId();
			}

			
			Intent intent = new Intent(activity, ImageProcessingUploadActivity.class);
			
			
			intent.putExtra("Environment", "");
			intent.putExtra("loginId", loginID);
			intent.putExtra("password", password);
			intent.putExtra("applicationCode", SdkConfig.APPLICATION_CODE);
			intent.putExtra("merchantId", merchantID);
			intent.putExtra("productId", productID+"");
			intent.putExtra("productName", productName+"");
			intent.putExtra("IDServerUrl", url);	
			
			
			String country_code = "";
			String state_code = "";
			
			if(!SdkUtils.isBlank(countryCode)){
				country_code = countryCode;
			}
			
			if(!SdkUtils.isBlank(stateCode)){
				state_code = stateCode;
			}
			
			intent.putExtra("country_id", country_code);
			intent.putExtra("state_id", state_code);
			
			if(null !=idType)
				intent.putExtra("id_type", idType.getIdType().toString());
			else{
				intent.putExtra("id_type", "");
				
			}
								
			if (null != additionalParameter && additionalParameter.length() > 0) {
				intent.putExtra("additionalDataJSON", additionalParameter.toString());
			}
			
			
			if (null != espData && espData.length() > 0) {
				intent.putExtra("employeeDataJSON", espData.toString());

			}
			
			intent.putExtra("final_submit", finalSubmit);
			intent.putExtra("clear_form_key", createForm);
			activity.startActivity(intent);

		}

	}
	
	
	public void detectFace(final Activity activity) {
		
		detectFace(activity, 60, 15, 20,500,true);
	}
	
	public void detectFace(final Activity activity, int lightIntensityThreshold, int focusThreshold, int faceDetectionThreshold, int maxImageSize, boolean autoStart) {
		
		detectFace(activity, lightIntensityThreshold, focusThreshold, faceDetectionThreshold, maxImageSize,autoStart, false);
	}
	
	public void detectFace(final Activity activity, int lightIntensityThreshold, int focusThreshold, int faceDetectionThreshold, int maxImageSize, boolean autoStart, boolean showPreview) {
		
		detectFace(activity, lightIntensityThreshold, focusThreshold, faceDetectionThreshold,maxImageSize, autoStart, showPreview,  new ColorCode("FF0000", 1),new ColorCode("6EB24C", 1),new ColorCode("FFFFFF", 1));
	}

	public void detectFace(final Activity activity, int lightIntensityThreshold, int focusThreshold, int faceDetectionThreshold, int maxImageSize, boolean autoStart, boolean showPreview, ColorCode faceOutlineColor,ColorCode detectedFaceOutlineColor,ColorCode outsideFaceOutlineColor) {
		
		detectFace(activity, lightIntensityThreshold, focusThreshold, faceDetectionThreshold, maxImageSize,autoStart, showPreview, faceOutlineColor, detectedFaceOutlineColor, outsideFaceOutlineColor, new ColorCode("FFFFFF", 1) , null);
	}
	
	public void  detectFace(final Activity activity, int lightIntensityThreshold, int focusThreshold, int faceDetectionThreshold, int maxImageSize, boolean autoStart, boolean showPreview, ColorCode faceOutlineColor,ColorCode detectedFaceOutlineColor,ColorCode outsideFaceOutlineColor, ColorCode detectedOutsideColor, Bitmap titleImage){
		detectFace(activity, lightIntensityThreshold, focusThreshold, faceDetectionThreshold, maxImageSize, autoStart, showPreview, faceOutlineColor, detectedFaceOutlineColor, outsideFaceOutlineColor, detectedOutsideColor, titleImage, true,0);
	}
	
	public void  detectFace(final Activity activity, int lightIntensityThreshold, int focusThreshold, int faceDetectionThreshold, int maxImageSize, boolean autoStart, boolean showPreview, ColorCode faceOutlineColor,ColorCode detectedFaceOutlineColor,ColorCode outsideFaceOutlineColor, ColorCode detectedOutsideColor, Bitmap titleImage, boolean showInstruction, int faceIndex){
		detectFace(activity, lightIntensityThreshold, focusThreshold, faceDetectionThreshold, maxImageSize, autoStart, showPreview, faceOutlineColor, detectedFaceOutlineColor, outsideFaceOutlineColor, detectedOutsideColor, titleImage, showInstruction, faceIndex, true);
	}

	public void  detectFace(final Activity activity, int lightIntensityThreshold, int focusThreshold, int faceDetectionThreshold, int maxImageSize, boolean autoStart, boolean showPreview, ColorCode faceOutlineColor,ColorCode detectedFaceOutlineColor,ColorCode outsideFaceOutlineColor, ColorCode detectedOutsideColor, Bitmap titleImage, boolean showInstruction, int faceIndex, boolean showToggleCamera) {		
		try {
			JSONObject uiFaceConfigParams = new JSONObject();
			String launchFrontCamera =  autoStart? "Y" : "N";
			String showRPEPreview =  showPreview? "Y" : "N";
			String facecontrs = "Zero";
			
						
			uiFaceConfigParams.put(UIConfigurationParameters.LIGHT_THRESHOLD, lightIntensityThreshold + "");
			uiFaceConfigParams.put(UIConfigurationParameters.FOCUS_THRESHOLD, focusThreshold + "");
			uiFaceConfigParams.put(UIConfigurationParameters.FACE_DETECTION_THRESHOLD, faceDetectionThreshold + "");
			uiFaceConfigParams.put(UIConfigurationParameters.MAX_IMAGE_SIZE, maxImageSize + "");
			uiFaceConfigParams.put(UIConfigurationParameters.LAUNCH_FRONNT_CAMERA, launchFrontCamera);
			uiFaceConfigParams.put(UIConfigurationParameters.SHOW_PREVIEW, showRPEPreview);
			uiFaceConfigParams.put(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR, faceOutlineColor.getHexColorCode() + "");
			uiFaceConfigParams.put(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR_ALPHA, faceOutlineColor.getTransparency()+"");
			uiFaceConfigParams.put(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR, detectedFaceOutlineColor.getHexColorCode() + "");
			uiFaceConfigParams.put(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR_ALPHA, detectedFaceOutlineColor.getTransparency()+"");
			uiFaceConfigParams.put(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR, outsideFaceOutlineColor.getHexColorCode() + "");
			uiFaceConfigParams.put(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR_ALPHA, outsideFaceOutlineColor.getTransparency()+"");

			uiFaceConfigParams.put(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR, detectedOutsideColor.getHexColorCode()+"");
			uiFaceConfigParams.put(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR_ALPHA, detectedOutsideColor.getTransparency()+"");
						
			uiFaceConfigParams.put(UIConfigurationParameters.SHOW_INSTRUCTION, showInstruction? "Y" : "N");
			
			uiFaceConfigParams.put(UIConfigurationParameters.TOGGLE_CAMERA, showToggleCamera? "Y" : "N");
			
			uiFaceConfigParams.put(UIConfigurationParameters.TYPEFACE_TYPE, "DEFAULT");
			uiFaceConfigParams.put(UIConfigurationParameters.TYPEFACE_STYLE, "" + Typeface.NORMAL);
			
			uiFaceConfigParams.put(UIConfigurationParameters.BACK_BUTTON_COLOR, "FFAD36");
			uiFaceConfigParams.put(UIConfigurationParameters.BACK_BUTTON_COLOR_ALPHA, "1");
			uiFaceConfigParams.put(UIConfigurationParameters.RETRY_BUTTON_COLOR, "FFAD36");
			uiFaceConfigParams.put(UIConfigurationParameters.RETRY_BUTTON_COLOR_ALPHA, "1");
			uiFaceConfigParams.put(UIConfigurationParameters.CONFIRM_BUTTON_COLOR, "FFAD36");
			uiFaceConfigParams.put(UIConfigurationParameters.CONFIRM_BUTTON_COLOR_ALPHA, "1");
			
			uiFaceConfigParams.put(UIConfigurationParameters.FACE_CONTOURS, facecontrs);
			
			
			detectFace(activity, titleImage, faceIndex, uiFaceConfigParams);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
