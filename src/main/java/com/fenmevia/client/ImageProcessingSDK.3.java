package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.callback.CallbackContract;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingFotoapparat;
import com.fenmevia.imageprocessing.SkipImageProcessingPortraitActivity;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {
	private static ImageProcessingResponseListener imageProcessingResponseListener;
	private static String url;
	private static String loginID = "";
	private static String password = "";
	private static String merchantID;
	private static String productName;
	private static Integer productID;
	private static Bitmap titleImageCaptureBitmap;
	private static Integer imageHeight = 830, imageWidth = 1170;
	private static Integer enableCaptureButtonTime = 15;

	public void autoCapture(Activity activity,
							ImageType imageType,
							JSONObject additionalDataJson,
							Bitmap titleImage,
							int instructionImage,
							HashMap<String, String> snippetFields,
                            JSONObject uiProperties) throws JSONException {

		/* Check if SDK initialized */
		if(!isSDKInitialized()) {
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onAutoImageCaptureResultAvailable(new HashMap<String, String>(),
						ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
				return;
			}
			((AutoImageCaptureListener) getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(new HashMap<String, String>(),
					ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
		} else if (imageType.toString().equals(ImageType.SNIPPET_CAPTURE.toString()) && (snippetFields == null || snippetFields.isEmpty())) {
			/* check if imgType is snippet, snippet filed name must be available, if not return request parameter error */
			if (null != imageProcessingResponseListener) {
				imageProcessingResponseListener.onAutoImageCaptureResultAvailable(new HashMap<String, String>(),
						ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				return;
			}
			((AutoImageCaptureListener) getInstance().getSDKResponseListener()).onAutoImageCaptureResultAvailable(new HashMap<String, String>(),
					ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
		} else {
			/* Prepare parameter bundle */
			/* initializing default values */
			boolean capturePortrait = true;
			int minLightThreshold = 70;
			int minFocusThreshold = 12;
			int maxFocusThreshold = 35;
			int glarePercentThreshold = 25;
			ColorCode idOutlineColor = null;
			ColorCode detectedIdOutlineColor = null;
			ColorCode idOutsideOutlineColor = null;
			ColorCode detectedIdOutsideOutlineColor = null;

			boolean showInstruction = true;
			int maxImageSize = 500;
			int highResImgHeight = imageHeight;
			int highResImgWidth = imageWidth;

			boolean captureEnable = false;
			int imgCaptureEnabletime = enableCaptureButtonTime;
			String typefaceType = "DEFAULT";
			ColorCode backButtonColor = null;
			ColorCode retryButtonColor = null;
			ColorCode retryButtonBorderColor = null;
			ColorCode confirmButtonColor = null;
			ColorCode confirmButtonStlyeColor = null;
			ColorCode textLabelColor = null;
			ColorCode instructionButtonColor = null;
			ColorCode instructionButtonStyleColor = null;
			ColorCode headerTextLebelColor = null;
			int headerTextStyle;
			String fieldName = "";

			String idCaptureBorder = "Thick";

			String headerTextSize = "",textLabelSize = "";

			/* Reading values from JSON doc */

			if(uiProperties.has(UIConfigurationParameters.FIELD_NAME)){
				fieldName=(String)uiProperties.get(UIConfigurationParameters.FIELD_NAME);
			}

			/* read capture portrait
			 * values will br Y or N
			 */
			if(uiProperties.has(UIConfigurationParameters.CAPTURE_PORTRAIT)){
				capturePortrait="Y".equalsIgnoreCase((String)uiProperties.get(UIConfigurationParameters.CAPTURE_PORTRAIT))?true:false;
			}
			if(uiProperties.has(UIConfigurationParameters.LIGHT_THRESHOLD)){
				minLightThreshold = Integer.parseInt((String)uiProperties.get(UIConfigurationParameters.LIGHT_THRESHOLD));
			}
			if(uiProperties.has(UIConfigurationParameters.MIN_FOCUS_THRESHOLD)){
				minFocusThreshold = Integer.parseInt((String)uiProperties.get(UIConfigurationParameters.MIN_FOCUS_THRESHOLD));
			}
			if(uiProperties.has(UIConfigurationParameters.MAX_FOCUS_THRESHOLD)){
				maxFocusThreshold = Integer.parseInt((String)uiProperties.get(UIConfigurationParameters.MAX_FOCUS_THRESHOLD));
			}
			if(uiProperties.has(UIConfigurationParameters.GLARE_PERCENTAGE)){
				glarePercentThreshold = Integer.parseInt((String)uiProperties.get(UIConfigurationParameters.GLARE_PERCENTAGE));
			}
			if(uiProperties.has(UIConfigurationParameters.ENABLE_CAPTURE_BUTTON_TIME)){
				imgCaptureEnabletime = Integer.parseInt((String)uiProperties.get(UIConfigurationParameters.ENABLE_CAPTURE_BUTTON_TIME));
			}

			if(uiProperties.has(UIConfigurationParameters.MAX_IMAGE_SIZE)){
				maxImageSize = Integer.parseInt((String)uiProperties.get(UIConfigurationParameters.MAX_IMAGE_SIZE));
			}
			if(uiProperties.has(UIConfigurationParameters.IMAGE_HEIGHT)){
				highResImgHeight = Integer.parseInt((String)uiProperties.get(UIConfigurationParameters.IMAGE_HEIGHT));
			}
			if(uiProperties.has(UIConfigurationParameters.IMAGE_WIDTH)){
				highResImgWidth = Integer.parseInt((String)uiProperties.get(UIConfigurationParameters.IMAGE_WIDTH));
			}
			/* read id outline color */
			String colorCode, alpha;

			if(uiProperties.has(UIConfigurationParameters.ID_OUTLINE_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.ID_OUTLINE_COLOR);
			} else {
				colorCode = "FFFFFF";
			}
			if(uiProperties.has(UIConfigurationParameters.ID_OUTLINE_COLOR_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.ID_OUTLINE_COLOR_ALPHA);
			} else {
				alpha = "1";
			}
			idOutlineColor = new ColorCode(colorCode,Integer.parseInt(alpha));

			/* read detected id outline color */
			if(uiProperties.has(UIConfigurationParameters.DETECTED_ID_OUTLINE_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.DETECTED_ID_OUTLINE_COLOR);
			} else {
				colorCode = "6EB24C";
			}
			if(uiProperties.has(UIConfigurationParameters.DETECTED_ID_OUTLINE_COLOR_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.DETECTED_ID_OUTLINE_COLOR_ALPHA);
			} else {
				alpha = "1";
			}
			detectedIdOutlineColor = new ColorCode(colorCode,Integer.parseInt(alpha));

			/* read id outside outline color */
			if(uiProperties.has(UIConfigurationParameters.ID_OUTSIDE_OUTLINE_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.ID_OUTSIDE_OUTLINE_COLOR);
			} else {
				colorCode = "FFFFFF";
			}
			if(uiProperties.has(UIConfigurationParameters.ID_OUTSIDE_OUTLINE_COLOR_APLHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.ID_OUTSIDE_OUTLINE_COLOR_APLHA);
			} else {
				alpha = "1";
			}
			idOutsideOutlineColor = new ColorCode(colorCode,Integer.parseInt(alpha));


			/* read detected id outside outline color */
			if(uiProperties.has(UIConfigurationParameters.DETECTED_ID_OUTSIDE_OUTLINE_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.DETECTED_ID_OUTSIDE_OUTLINE_COLOR);
			} else {
				colorCode = "487D95";
			}
			if(uiProperties.has(UIConfigurationParameters.DETECTED_ID_OUTSIDE_OUTLINE_COLOR_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.DETECTED_ID_OUTSIDE_OUTLINE_COLOR_ALPHA);
			} else {
				alpha = "1";
			}
			detectedIdOutsideOutlineColor = new ColorCode(colorCode,Integer.parseInt(alpha));
			
			if(uiProperties.has(UIConfigurationParameters.SHOW_INSTRUCTION)){
				showInstruction = "Y".equalsIgnoreCase((String)uiProperties.get(UIConfigurationParameters.SHOW_INSTRUCTION))?true:false;
			}
			if(uiProperties.has(UIConfigurationParameters.CAPTURE_ENABLE)){
				captureEnable = "Y".equalsIgnoreCase((String)uiProperties.get(UIConfigurationParameters.CAPTURE_ENABLE))?true:false;
			}
			
			/* read typeface */
			if(uiProperties.has(UIConfigurationParameters.TYPEFACE_TYPE)){
				typefaceType = (String)uiProperties.get(UIConfigurationParameters.TYPEFACE_TYPE);
			}
			if(uiProperties.has(UIConfigurationParameters.TYPEFACE_STYLE)){
				headerTextStyle = FontUtils.getTextStyle((String)uiProperties.get(UIConfigurationParameters.TYPEFACE_STYLE));
			} else {
				headerTextStyle = FontUtils.getTextStyle("");
			}
			
			
			
			/* read back button color */
			if(uiProperties.has(UIConfigurationParameters.BACK_BUTTON_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.BACK_BUTTON_COLOR);
			} else {
				colorCode = "FFAD36";
			}
			if(uiProperties.has(UIConfigurationParameters.BACK_BUTTON_COLOR_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.BACK_BUTTON_COLOR_ALPHA);
			} else {
				alpha = "1";
			}
			backButtonColor = new ColorCode(colorCode,Integer.parseInt(alpha));
			
			
			/* read retry button color */
			if(uiProperties.has(UIConfigurationParameters.RETRY_BUTTON_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.RETRY_BUTTON_COLOR);
			} else {
				colorCode = "FFAD36";
			}
			if(uiProperties.has(UIConfigurationParameters.RETRY_BUTTON_COLOR_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.RETRY_BUTTON_COLOR_ALPHA);
			} else {
				alpha = "1";
			}
			retryButtonColor = new ColorCode(colorCode,Integer.parseInt(alpha));
			
			
			/* read retry button border color */
			if(uiProperties.has(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR);
			} else {
				colorCode = "FFAD36";
			}
			if(uiProperties.has(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR_ALPHA);
			} else {
				alpha = "1";
			}
			retryButtonBorderColor = new ColorCode(colorCode,Integer.parseInt(alpha));

			/* read confirm button color */
			if(uiProperties.has(UIConfigurationParameters.CONFIRM_BUTTON_COLOR)){
				colorCode 	= (String)uiProperties.get(UIConfigurationParameters.CONFIRM_BUTTON_COLOR);
			} else {
				colorCode 	= "FFAD36";
			}
			if(uiProperties.has(UIConfigurationParameters.CONFIRM_BUTTON_COLOR_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.CONFIRM_BUTTON_COLOR_ALPHA);
			} else {
				alpha = "1";
			}
			confirmButtonColor = new ColorCode(colorCode,Integer.parseInt(alpha));

			/* read confirm button style color */
			if(uiProperties.has(UIConfigurationParameters.CONFIRM_BUTTON_STYLE)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.CONFIRM_BUTTON_STYLE);
			} else {
				colorCode 	= "FFFFFF";
			}
			if(uiProperties.has(UIConfigurationParameters.CONFIRM_BUTTON_STYLE_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.CONFIRM_BUTTON_STYLE_ALPHA);
			} else {
				alpha 		= "1";
			}
			confirmButtonStlyeColor = new ColorCode(colorCode,Integer.parseInt(alpha));
			
			
			/* read text label color */
			if(uiProperties.has(UIConfigurationParameters.TEXT_LABEL_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.TEXT_LABEL_COLOR);
			} else {
				colorCode = "FFFFFF";
			}
			
			if(uiProperties.has(UIConfigurationParameters.TEXT_LABEL_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.TEXT_LABEL_ALPHA);
			} else {
				alpha = "1";
			}
			textLabelColor = new ColorCode(colorCode,Integer.parseInt(alpha));
			
			/* read instruction buton color */
			if(uiProperties.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_COLOR)){
				colorCode= (String)uiProperties.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_COLOR);	
			} else {
				colorCode= "FFFFFF";
			}
			if(uiProperties.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_ALPHA);
			} else {
				alpha = "1";
			}
			instructionButtonColor = new ColorCode(colorCode,Integer.parseInt(alpha));

			/* read instruction Text color */
			if(uiProperties.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_COLOR)){
				colorCode 	= (String)uiProperties.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_COLOR);
			} else {
				colorCode 	= "487D95";
			}
			if(uiProperties.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_ALPHA);
			} else {
				alpha 		= "1";
			}
			instructionButtonStyleColor = new ColorCode(colorCode,Integer.parseInt(alpha));

			/* Setting default color to all missing internal parameters */
			if(idOutlineColor == null){
				idOutlineColor = new ColorCode("FFFFFF",1);;
			}
			if(detectedIdOutlineColor == null){
				detectedIdOutlineColor = new ColorCode("6EB24C",1);;
			}
			if(idOutsideOutlineColor == null){
				idOutsideOutlineColor = new ColorCode("FFFFFF",1);;
			}
			if(detectedIdOutsideOutlineColor == null){
				detectedIdOutsideOutlineColor = new ColorCode("487D95",1);;
			}
			/** reading the colors for header text label */
			if(uiProperties.has(UIConfigurationParameters.HEADER_TEXT_LABEL_COLOR)){
				colorCode = (String)uiProperties.get(UIConfigurationParameters.HEADER_TEXT_LABEL_COLOR);
			} else {
				colorCode = "FFFFFF";
			}

			if(uiProperties.has(UIConfigurationParameters.HEADER_TEXT_LABEL_ALPHA)){
				alpha = (String)uiProperties.get(UIConfigurationParameters.HEADER_TEXT_LABEL_ALPHA);
			} else {
				alpha = "1";
			}
			headerTextLebelColor = new ColorCode(colorCode,Integer.parseInt(alpha));

			/* read typeface */
			String headerTypefaceType = "DEFAULT";
			int hedaerTextStyle;
			if (uiProperties.has(UIConfigurationParameters.HEADER_TYPEFACE_TYPE)) {
				headerTypefaceType = (String) uiProperties.get(UIConfigurationParameters.HEADER_TYPEFACE_TYPE);
			}
			if (uiProperties.has(UIConfigurationParameters.HEADER_TYPEFACE_STYLE)) {
				hedaerTextStyle = FontUtils.getTextStyle((String) uiProperties.get(UIConfigurationParameters.HEADER_TYPEFACE_STYLE));
			} else {
				hedaerTextStyle = FontUtils.getTextStyle("");
			}

				/*** reading lable text size from the JSON */
			if(uiProperties.has(UIConfigurationParameters.HEADER_TEXT_LABEL_SIZE)){
				headerTextSize = (String)uiProperties.get(UIConfigurationParameters.HEADER_TEXT_LABEL_SIZE);
			}

			if(uiProperties.has(UIConfigurationParameters.TEXT_LABEL_SIZE)){
				textLabelSize = (String)uiProperties.get(UIConfigurationParameters.TEXT_LABEL_SIZE);
			}

			/*** reading Id capture border parameters from the JSON */
			if(uiProperties.has(UIConfigurationParameters.ID_CAPTURE_BORDER)){
				idCaptureBorder = (String)uiProperties.get(UIConfigurationParameters.ID_CAPTURE_BORDER);
			}

			AppContext.setActivity(activity, true);
			ImageUtils.maxLevel = maxImageSize;
			titleImageCaptureBitmap = titleImage;

			/* Prepare bundle */
			Bundle params = new Bundle();
			params.putBoolean(SdkConfig.capturePortraitKey, capturePortrait);

			params.putBoolean(SdkConfig.highResImgModeKey, true);
			params.putInt(SdkConfig.highResImgHeightKey,highResImgHeight);
			params.putInt(SdkConfig.highResImgWidthKey,highResImgWidth);
			params.putBoolean(SdkConfig.captureImageEnableKey,captureEnable);

			params.putString(SdkConfig.processedImageTypesKey, imageType.toString());

			params.putInt(SdkConfig.captureBtnEnableTimingKey,imgCaptureEnabletime);
			params.putInt(SdkConfig.minLightThresholdKey, minLightThreshold);
			params.putInt(SdkConfig.minFocusThresholdKey, minFocusThreshold);
			params.putInt(SdkConfig.maxFocusThresholdKey, maxFocusThreshold);
			params.putInt(SdkConfig.glarePercentThresholdKey,glarePercentThreshold);

			params.putString("ID_OUTLINE_COLOR", idOutlineColor.getHexColorCode());
			params.putFloat("ID_OUTLINE_ALPHA", idOutlineColor.getAlpha());

			params.putString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor.getHexColorCode());
			params.putFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineColor.getAlpha());

			params.putString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor.getHexColorCode());
			params.putFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineColor.getAlpha());

			params.putString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor.getHexColorCode());
			params.putFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineColor.getAlpha());

			params.putString("FIELD_NAME", fieldName);
			params.putSerializable("SNIPPET_FIELD", snippetFields);

			/** preparing params for the type face */
			params.putString("TYPEFACE_TYPE", typefaceType);
			params.putInt("TYPEFACE_STYLE",headerTextStyle);

			params.putString("BACK_BUTTON_COLOR", backButtonColor.getHexColorCode());
			params.putFloat("BACK_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(backButtonColor.getTransparency()));
			
			params.putString("RETRY_BUTTON_COLOR", retryButtonColor.getHexColorCode());
			params.putFloat("RETRY_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(retryButtonColor.getTransparency()));

			params.putString("RETRY_BUTTON_BORDER_COLOR", retryButtonBorderColor.getHexColorCode());
			params.putFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA", ImageUtils.qualityToScale(retryButtonBorderColor.getTransparency()));
			
			params.putString("CONFIRM_BUTTON_COLOR", confirmButtonColor.getHexColorCode());
			params.putFloat("CONFIRM_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(confirmButtonColor.getTransparency()));

			params.putString("CONFIRM_BUTTON_STYLE", confirmButtonStlyeColor.getHexColorCode());
			params.putFloat("CONFIRM_BUTTON_STYLE_ALPHA", ImageUtils.qualityToScale(confirmButtonStlyeColor.getTransparency()));
			
			params.putString("TEXT_LABEL_COLOR", textLabelColor.getHexColorCode());
			params.putFloat("TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(textLabelColor.getTransparency()));
			
			params.putString("INST_BTN_COLOR", instructionButtonColor.getHexColorCode());
			params.putFloat("INST_BTN_ALPHA", ImageUtils.qualityToScale(instructionButtonColor.getTransparency()));

			params.putString("INST_BTN_TXT_COLOR", instructionButtonStyleColor.getHexColorCode());
			params.putFloat("INST_BTN_TXT_ALPHA", ImageUtils.qualityToScale(instructionButtonStyleColor.getTransparency()));

			params.putString("HEADER_TEXT_LABEL_COLOR",headerTextLebelColor.getHexColorCode());
			params.putFloat("HEADER_TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(headerTextLebelColor.getTransparency()));

			params.putString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
			params.putInt("HEADER_TYPEFACE_STYLE", hedaerTextStyle);

			params.putString("HEADER_TEXT_LABEL_SIZE",headerTextSize);
			params.putString("TEXT_LABEL_SIZE",textLabelSize);

			params.putString("ID_CAPTURE_BORDER",idCaptureBorder);

			params.putString("IDServerUrl", url);
			params.putString("loginId", loginID);
			params.putString("password", password);
			params.putString("applicationCode", SdkPaths.sdkName);
			params.putString("merchantId", merchantID);
			params.putString("productId",productID+"");
			params.putString("productName", productName+"");
			
			if(null != additionalDataJson && additionalDataJson.length() >0){
				params.putString("additionalDataJSON",additionalDataJson.toString());
			}

			params.putString("INSTRUCTION_TYPE", "ID_INSTRUCTION"); //default
			/* Set image resId */
			if(instructionImage > 0){
				params.putInt("INSTRUCTION_IMAGE_RES_ID",instructionImage);
			} else if(imageType == ImageType.FRONT){
				params.putInt("INSTRUCTION_IMAGE_RES_ID",R.drawable.id_front_instruction);
			} else if(imageType == ImageType.BACK){
				params.putInt("INSTRUCTION_IMAGE_RES_ID",R.drawable.id_back_instruction);
			} else {
				params.putInt("INSTRUCTION_IMAGE_RES_ID",R.drawable.id_capture_instruction);
			}

			if(showInstruction){
				Intent i = new Intent(activity, InstructionActivity.class);
				i.putExtra("INSTRUCTION_BUNDLE", params);
				activity.startActivity(i);
			}
			else{
				Intent i = null;
				if(capturePortrait){
					i = new Intent(activity, SkipImageProcessingPortraitActivity.class);
				}
				else{
					i = new Intent(activity, SkipImageProcessingFotoapparat.class);
				}
				i.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", params);
				activity.startActivity(i);
			}
		}
	}

}
