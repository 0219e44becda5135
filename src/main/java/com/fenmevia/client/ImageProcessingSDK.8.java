package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.callback.CallbackContract;
import com.fenmevia.config.UiConfigProvider;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.facedetection.FaceDetectionOpenCVFotoapparat;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {
  public static ImageProcessingSDK imageProcessingSDK;
  
  private static ImageProcessingResponseListener imageProcessingResponseListener;
  
  private static String loginID = "";
  
  private static String password = "";
  
  private static String merchantID;
  
  private static String productName;
  
  private static Integer productID;
  
  private static HashMap<String, String> customizedLabels = new HashMap<String, String>();
  
  private static HashMap<String, String> defaultLabels = new HashMap<String, String>();
  
  private static boolean fdTitleOnTop = false;
  
  private static boolean fdHintOnTop = true;
  
  private static boolean fdHintIconOnTop = true;
  
  private static boolean fdTitleImageOnTop = true;
  
  private static Bitmap fdTitleImageBitmap;
  
  private static String url;
  
  public static boolean hideFaceTitle = false;
  
  public static boolean hideFacehintMsg = false;
  
  public static boolean hideFacehintIcon = false;
  
  public static boolean hideFacetitleImage = false;
  
  private static final String BACK_BUTTON_COLOR = "BACK_BUTTON_COLOR";
  
  private static final String BACK_BUTTON_COLOR_ALPHA = "BACK_BUTTON_COLOR_ALPHA";
  
  private static final String DUMMY_IMAGE_COLOR = "fd_dummy_image_color";
  
  private static final String DUMMY_IMAGE_COLOR_ALPHA = "fd_dummy_image_color_alpha";
  
  private static final String ENABLE_CROPPING = "ENABLE_CROPPING";
  
  private static final String ENABLE_DONOTCAPTURE = "ENABLE_DONOTCAPTURE";
  
  private static final String ALLOW_BOTH_CAMERA = "ALLOW_BOTH_CAMERA";
  
  private static final String RETRY_ACTIVITY_TYPE = "RETRY_ACTIVITY_TYPE";
  
  private static final String NEW_FD_ACTIVITY_TYPE = "NEW_FD_ACTIVITY";
  
  private static final String LEFT_DELTA = "LEFT_DELTA";
  
  private static final String RIGHT_DELTA = "RIGHT_DELTA";
  
  private static final String UP_DELTA = "UP_DELTA";
  
  private static final String DOWN_DELTA = "DOWN_DELTA";
  
  private static final String GLARE_THRESHOLD = "GLARE_THRESHOLD";
  
  private static final String LIGHT_THRESHOLD = "LIGHT_THRESHOLD";
  
  private static final String FOCUS_THRESHOLD = "FOCUS_THRESHOLD";
  
  private static final String PASSIVE_FACE_DETECTION_THRESHOLD = "PASSIVE_FACEDETECTION_THRESHOLD";
  
  private static final String EYES_OPEN_THRESHOLD = "EYES_OPEN_THRESHOLD";
  
  private static final String SPOOF_DETECTION_THRESHOLD = "SPOOF_DETECTION_THRESHOLD";
  
  private static final String SMILE_THRESHOLD = "SMILE_THRESHOLD";
  
  private static final int DEFAULT_SMILE_THRESHOLD = 20;
  
  private static final String LAUNCH_FRONT_CAMERA = "LAUNCH_FRONT_CAMERA";
  
  public static final String ENABLE_PREVIEW_SCREEN = "fd_preview_screen";
  
  private static final String FACE_OUTLINE_COLOR = "FACE_OUTLINE_COLOR";
  
  private static final String FACE_OUTLINE_COLOR_ALPHA = "FACE_OUTLINE_COLOR_ALPHA";
  
  private static final String DETECTED_FACE_OUTLINE_COLOR = "DETECTED_FACE_OUTLINE_COLOR";
  
  private static final String DETECTED_FACE_OUTLINE_COLOR_ALPHA = "DETECTED_FACE_OUTLINE_COLOR_ALPHA";
  
  private static final String OUTSIDE_FACE_OUTLINE_COLOR = "OUTSIDE_FACE_OUTLINE_COLOR";
  
  private static final String OUTSIDE_FACE_OUTLINE_COLOR_ALPHA = "OUTSIDE_FACE_OUTLINE_COLOR_ALPHA";

  private static final String PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR = "PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR";

  private static final String PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA = "PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA";

  private static final String DETECTED_OUTSIDE_FACE_OUTLINE_COLOR = "DETECTED_OUTSIDE_FACE_OUTLINE_COLOR";
  
  private static final String DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA = "DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA";
  
  private static final String TYPEFACE_TYPE = "TYPEFACE_TYPE";
  
  private static final String TYPEFACE_STYLE = "TYPEFACE_STYLE";
  
  private static final String RETRY_BUTTON_COLOR = "RETRY_BUTTON_COLOR";
  
  private static final String RETRY_BUTTON_COLOR_ALPHA = "RETRY_BUTTON_COLOR_ALPHA";
  
  private static final String RETRY_BUTTON_BORDER_COLOR = "RETRY_BUTTON_BORDER_COLOR";
  
  private static final String RETRY_BUTTON_BORDER_COLOR_ALPHA = "RETRY_BUTTON_BORDER_COLOR_ALPHA";
  
  private static final String CONFIRM_BUTTON_COLOR = "CONFIRM_BUTTON_COLOR";
  
  private static final String CONFIRM_BUTTON_COLOR_ALPHA = "CONFIRM_BUTTON_COLOR_ALPHA";
  
  private static final String CONFIRM_BUTTON_STYLE = "CONFIRM_BUTTON_STYLE";
  
  private static final String CONFIRM_BUTTON_STYLE_ALPHA = "CONFIRM_BUTTON_STYLE_ALPHA";
  
  private static final String TEXT_LABEL_COLOR = "TEXT_LABEL_COLOR";
  
  private static final String TEXT_LABEL_ALPHA = "TEXT_LABEL_ALPHA";
  
  private static final String INST_BTN_COLOR = "INST_BTN_COLOR";
  
  private static final String INST_BTN_ALPHA = "INST_BTN_ALPHA";
  
  private static final String INST_BTN_TXT_COLOR = "INST_BTN_TXT_COLOR";
  
  private static final String INST_BTN_TXT_ALPHA = "INST_BTN_TXT_ALPHA";
  
  private static final String HEADER_TEXT_LABEL_COLOR = "HEADER_TEXT_LABEL_COLOR";
  
  private static final String HEADER_TEXT_LABEL_ALPHA = "HEADER_TEXT_LABEL_ALPHA";
  
  private static final String HEADER_TYPEFACE_TYPE = "HEADER_TYPEFACE_TYPE";
  
  private static final String HEADER_TYPEFACE_STYLE = "HEADER_TYPEFACE_STYLE";
  
  private static final String HEADER_TEXT_LABEL_SIZE = "HEADER_TEXT_LABEL_SIZE";
  
  private static final String TEXT_LABEL_SIZE = "TEXT_LABEL_SIZE";
  
  private static final String INSTRUCTION_PREVIEW_BACKGROUND_COLOR = "INSTRUCTION_PREVIEW_BACKGROUND_COLOR";
  
  private static final String INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA = "INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA";
  
  public static final String PASSIVE_FACEDETECTION_TEXT_HINT_LABEL_COLOR = "fd_passive_text_hint_label_color";
  
  public static final String PASSIVE_FACEDETECTION_TEXT_HINT_LABEL_COLOR_ALPHA = "fd_passive_text_hint_label_color_alpha";
  
  private static final String CAPTURE_SUCCESS_MESSAGE_COLOR = "fd_capture_success_message_color";
  
  private static final String CAPTURE_SUCCESS_MESSAGE_COLOR_ALPHA = "fd_capture_success_message_color_alpha";
  
  private static final String SUCCESS_MESSAGE_TYPEFACE_TYPE = "fd_success_message_typeface_type";
  
  private static final String SUCCESS_MESSAGE_TYPEFACE_STYLE = "fd_success_message_typeface_style";
  
  private static final String SUCCESS_MESSAGE_SIZE = "fd_success_message_size";
  
  private static final String INSTRUCTION_TYPE = "INSTRUCTION_TYPE";
  
  private static final String FACE_INSTRUCTION = "FACE_INSTRUCTION";
  
  private static final String INSTRUCTION_IMAGE_RES_ID = "INSTRUCTION_IMAGE_RES_ID";
  
  private static final String FACE_OUTLINE_IMG_ID = "FACE_OUTLINE_IMG_ID";
  
  private static final String FACE_OUTSIDE_OUTLINE_IMG_ID = "FACE_OUTSIDE_OUTLINE_IMG_ID";
  
  private static final String FACE_OUTLINE_PROGRESS_IMAGE = "FACE_PROGRESS_IMAGES";
  
  private static final String FACE_PROGRESS_BAR_DELAY = "FACE_PROGRESS_BAR_DELAY";
  
  private static final String FACE_TURN_ARROW_LIST = "FACE_TURN_ARROW_LIST";
  
  private static final String FACE_TOGGLE_CAMERA_ICON = "FACE_TOGGLE_CAMERA_ICON";
  
  private static final String SHOW_PREVIEW_SCREEN = "SHOW_PREVIEW_SCREEN";
  
  private static final String SATURATION_VALUE = "SATURATION_VALUE";
  
  private static final String FACE_CONTOURS = "FACE_CONTOURS";
  
  private static final String UPLOAD_FACE_DATA = "UPLOAD_FACE_DATA";
  
  private static final String ENABLE_BGR = "ENABLE_BGR";
  
  private static final String SHOW_CUSTOM_UI = "SHOW_CUSTOM_UI";
  
  private static final String LOGIN_TO_OFFLINE = "OFFLINE_BACKGROUND_CALL";
  
  private static final String SERVICE_TYPE = "Service_ID";
  
  private static final String OFFLINE_SERVICE_TYPE = "660";
  
  private static final String ADDITIONALDATAJSON = "additionalDataJSON";
  
  private static final String FD_ENABLE_MANUAL_CAPTURE = "enable_manual_capture_button";
  
  private static final String FD_ENABLE_MANUAL_CAPTURE_TIME = "manual_capture_time";
  
  private static final String FD_ENABLE_MANUAL_CAPTURE_RETRY_COUNT = "manual_capture_retry_count";
  
  public static final String FD_UI_LABEL_SHADE_ENABLED = "fdLabelShadeEnable";
  
  public static final String MERCHANT_ID = "merchantId";
  
  public static final String PRODUCT_ID = "productId";
  
  public static final String PRODUCT_NAME = "productName";
  
  public static final String IDENTITY_URL = "IDServerUrl";
  
  public static final String APPLICATION_CODE = "applicationCode";
  
  public static final String PASSWORD = "password";
  
  public static final String LOGIN_ID = "loginId";
  
  public static final String UPLOAD_DATA_ENVIRONMENT = "fd_data_upload_environment";
  
  public void detectFace(final Activity appActivity, JSONObject faceDetectionLabelJsonObject , JSONObject additionalDataObj ) {
    Bundle faceDetectionBundle;
    if (!isSDKInitialized()) {
      if ( null != imageProcessingResponseListener)
        imageProcessingResponseListener.onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
       else
        ((FaceDetectionListener)getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<String, String>(), 
            ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
      return;
    } 
    int leftDelta = 25;
    int rightDelta = 25;
    int upDelta = 8;
    int downDelta = 12;
    int glareThreshold = 10;

    HashMap<String, String> faceDetectionConfiguration = UiConfigProvider.getFaceDetectionConfig().getConfigurations();
    HashMap<String,String> faceDetectionLabels =  UiConfigProvider.getFaceDetectionConfig().getLabels();
    
    HashMap<String, String> defaultUIConfigurations = UiConfigProvider.getDefaultConfig().getConfigurations();
    HashMap<String,String> defaultUILables = UiConfigProvider.getDefaultConfig().getLabels();
    
    if (faceDetectionLabels != null && !faceDetectionLabels.isEmpty())
      customizedLabels.putAll(faceDetectionLabels); 
    if (defaultUILables != null && !defaultUILables.isEmpty())
      defaultLabels.putAll(defaultUILables); 

    String fdTitleImageBitmapBase64 = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_title_img_bitmap_base64","");
    int lightThreshold = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_light_threshold",60);
    int focusThreshold = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_focus_threshold",15);
    int passiveFaceDetectionThreshold = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_detection_threshold",90);
    int eyeOpenThreshold = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_eye_open_threshold",40);
    int spoofDetectionThreshold = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_Spoof_Detection_threshold",90);
    int imageQuality = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_max_image_size",500);
    int saturationValue = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_saturation_value",5);
    int manualCaptureTime = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_enable_manual_capture_time",60);
    int manualCaptureRetryCount = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_enable_manual_capture_retry_count",2);

    boolean isLaunchFrontCamera = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_launch_front_camera",true);
    boolean isShowPreviewScreen = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_show_preview_screen",false);
    boolean isLableShadeEnabled = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_enable_label_shadow",true);
    boolean isManualCaptureEnabled = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_enable_manual_capture",false);

    ColorCode faceOutlineColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_outline_color","FF0000","fd_outline_color_alpha","1");

    ColorCode detectedFaceOutlineColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_detected_face_outline_color","6EB24C","fd_detected_face_outline_color_alpha","1");

    ColorCode outsideFaceOutlineColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_outside_face_outline_color","FFFFFF","fd_outside_face_outline_color_alpha","1");

    ColorCode passiveOutsideFaceOutlineColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
            "fd_passive_outside_face_outline_color","FFFFFF","fd_passive_outside_face_outline_color_alpha","1");

    ColorCode detectedOutsideFaceOutlineColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_detected_outside_face_outline_color","FFFFFF","fd_detected_outside_face_outline_color_alpha","1");

    String typefaceType = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_label_text_typeface_type","");
    String typefaceStyle = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_label_text_typeface_style","");

    ColorCode backButtonColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_back_button_color","FFAD36","fd_back_button_color_alpha","1");
    ColorCode retryButtonColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_retry_button_color","FFAD36","fd_retry_button_color_alpha","1");
    ColorCode retryButtonBorderColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_retry_button_border_color","FFAD36","fd_retry_button_border_color_alpha","1");
    ColorCode confirmButtonColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_confirm_button_color","FFAD36","fd_confirm_button_color_alpha","1");
    ColorCode confirmButtonStyleColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_confirm_button_background_color","FFFFFF","fd_confirm_button_background_color_alpha","1");
    ColorCode textLabelColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_label_text_color","FFFFFF","fd_label_text_alpha","1");
    ColorCode instBtnColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_instruction_button_color","FFFFFF","fd_instruction_button_alpha","1");
    ColorCode instBtnTxtColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_instruction_button_txt_color","487D95","fd_instruction_button_txt_alpha","1");
    ColorCode headerTxtLabelColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_header_text_label_color","FFFFFF","fd_header_text_label_alpha","1");
    ColorCode instructionPreviewBackgroundColorColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_instruction_preview_background_color","FFFFFF","fd_instruction_preview_background_color_alpha","1");
    ColorCode captureSuccessMessageColorColor = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_capture_success_message_color","33CC33","fd_capture_success_message_color_alpha","1");
    ColorCode captureDummyImageColorColor = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_dummy_image_color","5CBAEA","fd_dummy_image_color_alpha","1");

    ColorCode passiveTextHintLabelColorCode = getColorCodeConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,
        "fd_passive_text_hint_label_color","FFFFFF","fd_passive_text_hint_label_color_alpha","1");


    String headerTypefaceType = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_header_text_typeface_type","DEFAULT");
    String headerTypefaceStyle = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_header_text_typeface_style","NORMAL");
    String headerTxtLabelSize = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_header_text_label_size","");
    String txtLabelSize = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_label_text_size","");
    String successMessageTypefaceType = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_success_message_typeface_type","DEFAULT_BOLD");
    String successMessageTypefaceStyle = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_success_message_typeface_style","BOLD");
    String successMessageTypefaceSize = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_success_message_size","23");

    int instructionImageResId = getIntUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_instruction_img_resource_id",0);

    boolean isBothCamera = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_toggle_camera",false);
    boolean isCroppingEnable = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_enable_cropping",false);
    boolean isDonotCaptureEnable = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_enable_donotcapture",false);
    boolean uploadFaceData = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_upload_facedata",false);
    boolean enableBGR = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_enable_bgr",false);

    String faceConturList = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_face_contours","Zero");
    boolean isShowInstructionScreen = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_show_instruction_screen",true);

    fdTitleOnTop = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_face_title_label_on_top",false);
    fdHintOnTop = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_face_hint_message_on_top",false);
    fdHintIconOnTop = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_face_hint_icon_on_top",false);
    fdTitleImageOnTop = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_title_image_on_top",false);

    hideFaceTitle = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_hide_face_title_lable",false);
    hideFacehintMsg = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_hide_face_hint_message",false);
    hideFacehintIcon = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_hide_face_hint_icon",false);
    hideFacetitleImage = getBooleanUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_hide_title_image",false);

    String isShowCustomUi = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_show_custom_ui","");
    String faceOutlineImageId = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_face_outline_image_id","");
    String faceOutsideOutlineImageId = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_outside_face_outline_image_id","");
    String enableFaceProgressBar = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_face_outline_progress_images","");
    String enableProgressBarDelay = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_face_outline_progress_images_delay","");
    String faceTurnArrowList = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_face_turn_arrow_list","");
    String toggleCameraBtnIcon = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_toggle_camera_button_icon","");

    String enablePreviewScreen = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_preview_screen","ENABLE");
    String dataUploadEnvironment = getStringUIConfig(faceDetectionLabelJsonObject, faceDetectionConfiguration,defaultUIConfigurations,"fd_data_upload_environment","DEMO");

    AppContext.setActivity(appActivity, true);
    ImageUtils.maxLevel = imageQuality;
    
    if ( !  SdkUtils.isBlank(fdTitleImageBitmapBase64)){
     fdTitleImageBitmap = ImageUtils.base64ToBitmap(fdTitleImageBitmapBase64);
    }
    else
    {
      try { fdTitleImageBitmap.recycle(); } catch (Exception ex) {}
      fdTitleImageBitmap = null;
    }

    faceDetectionBundle = new Bundle();

    faceDetectionBundle.putInt(LEFT_DELTA, leftDelta);
    faceDetectionBundle.putInt(RIGHT_DELTA, rightDelta);
    faceDetectionBundle.putInt(UP_DELTA, upDelta);
    faceDetectionBundle.putInt(DOWN_DELTA, downDelta);
    faceDetectionBundle.putInt(GLARE_THRESHOLD, glareThreshold);
    faceDetectionBundle.putInt(LIGHT_THRESHOLD, lightThreshold);
    faceDetectionBundle.putInt(FOCUS_THRESHOLD, focusThreshold);
    faceDetectionBundle.putInt(SMILE_THRESHOLD, DEFAULT_SMILE_THRESHOLD);
    faceDetectionBundle.putInt(PASSIVE_FACE_DETECTION_THRESHOLD, passiveFaceDetectionThreshold);
    faceDetectionBundle.putInt(EYES_OPEN_THRESHOLD, eyeOpenThreshold);
    faceDetectionBundle.putInt(SPOOF_DETECTION_THRESHOLD, spoofDetectionThreshold);

    faceDetectionBundle.putBoolean(LAUNCH_FRONT_CAMERA, isLaunchFrontCamera);
    faceDetectionBundle.putBoolean(SHOW_PREVIEW_SCREEN, isShowPreviewScreen);

    faceDetectionBundle.putString(FACE_OUTLINE_COLOR, faceOutlineColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(FACE_OUTLINE_COLOR_ALPHA, faceOutlineColorCode.getAlpha());

    faceDetectionBundle.putString(DETECTED_FACE_OUTLINE_COLOR, detectedFaceOutlineColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(DETECTED_FACE_OUTLINE_COLOR_ALPHA, detectedFaceOutlineColorCode.getAlpha());

    faceDetectionBundle.putString(OUTSIDE_FACE_OUTLINE_COLOR, outsideFaceOutlineColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(OUTSIDE_FACE_OUTLINE_COLOR_ALPHA, outsideFaceOutlineColorCode.getAlpha());

    faceDetectionBundle.putString(PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR, passiveOutsideFaceOutlineColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA, passiveOutsideFaceOutlineColorCode.getAlpha());

    faceDetectionBundle.putString(DETECTED_OUTSIDE_FACE_OUTLINE_COLOR,
       detectedOutsideFaceOutlineColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA,
       detectedOutsideFaceOutlineColorCode.getAlpha());

    faceDetectionBundle.putString(TYPEFACE_TYPE, typefaceType);
    faceDetectionBundle.putInt(TYPEFACE_STYLE, FontUtils.getTextStyle(typefaceStyle));

    faceDetectionBundle.putString(BACK_BUTTON_COLOR, backButtonColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(BACK_BUTTON_COLOR_ALPHA,
       ImageUtils.qualityToScale(backButtonColorCode.getTransparency()));

    faceDetectionBundle.putString(RETRY_BUTTON_COLOR, retryButtonColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(RETRY_BUTTON_COLOR_ALPHA,
       ImageUtils.qualityToScale(retryButtonColorCode.getTransparency()));

    faceDetectionBundle.putString(RETRY_BUTTON_BORDER_COLOR, retryButtonBorderColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(RETRY_BUTTON_BORDER_COLOR_ALPHA,
       ImageUtils.qualityToScale(retryButtonBorderColorCode.getTransparency()));

    faceDetectionBundle.putString(CONFIRM_BUTTON_COLOR, confirmButtonColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(CONFIRM_BUTTON_COLOR_ALPHA,
       ImageUtils.qualityToScale(confirmButtonColorCode.getTransparency()));

    faceDetectionBundle.putString(CONFIRM_BUTTON_STYLE, confirmButtonStyleColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(CONFIRM_BUTTON_STYLE_ALPHA,
       ImageUtils.qualityToScale(confirmButtonStyleColorCode.getTransparency()));

    faceDetectionBundle.putString(TEXT_LABEL_COLOR, textLabelColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(TEXT_LABEL_ALPHA, ImageUtils.qualityToScale(textLabelColorCode.getTransparency()));

    faceDetectionBundle.putString(INST_BTN_COLOR, instBtnColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(INST_BTN_ALPHA, ImageUtils.qualityToScale(instBtnColorCode.getTransparency()));

    faceDetectionBundle.putString(INST_BTN_TXT_COLOR, instBtnTxtColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(INST_BTN_TXT_ALPHA, ImageUtils.qualityToScale(instBtnTxtColorCode.getTransparency()));

    faceDetectionBundle.putString(HEADER_TEXT_LABEL_COLOR, headerTxtLabelColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(HEADER_TEXT_LABEL_ALPHA,
       ImageUtils.qualityToScale(headerTxtLabelColorCode.getTransparency()));

    faceDetectionBundle.putString(HEADER_TYPEFACE_TYPE, headerTypefaceType);
    faceDetectionBundle.putInt(HEADER_TYPEFACE_STYLE, FontUtils.getTextStyle(headerTypefaceStyle));

    faceDetectionBundle.putString(HEADER_TEXT_LABEL_SIZE, headerTxtLabelSize);
    faceDetectionBundle.putString(TEXT_LABEL_SIZE, txtLabelSize);

    faceDetectionBundle.putString(INSTRUCTION_PREVIEW_BACKGROUND_COLOR,
       instructionPreviewBackgroundColorColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA,
       ImageUtils.qualityToScale(instructionPreviewBackgroundColorColorCode.getTransparency()));

    faceDetectionBundle.putString(CAPTURE_SUCCESS_MESSAGE_COLOR, captureSuccessMessageColorColor.getHexColorCode());
    faceDetectionBundle.putFloat(CAPTURE_SUCCESS_MESSAGE_COLOR_ALPHA,
       ImageUtils.qualityToScale(captureSuccessMessageColorColor.getTransparency()));

    faceDetectionBundle.putString(DUMMY_IMAGE_COLOR, captureDummyImageColorColor.getHexColorCode());
    faceDetectionBundle.putFloat(DUMMY_IMAGE_COLOR_ALPHA,
       ImageUtils.qualityToScale(captureDummyImageColorColor.getTransparency()));

    faceDetectionBundle.putString(INSTRUCTION_TYPE, FACE_INSTRUCTION);
    faceDetectionBundle.putInt(INSTRUCTION_IMAGE_RES_ID, instructionImageResId);

    faceDetectionBundle.putBoolean(ALLOW_BOTH_CAMERA, isBothCamera);
    faceDetectionBundle.putBoolean(ENABLE_CROPPING, isCroppingEnable);
    faceDetectionBundle.putBoolean(ENABLE_DONOTCAPTURE, isDonotCaptureEnable);
    faceDetectionBundle.putInt(SATURATION_VALUE, saturationValue);
    faceDetectionBundle.putBoolean(UPLOAD_FACE_DATA, uploadFaceData);
    faceDetectionBundle.putBoolean(ENABLE_BGR, enableBGR);
    faceDetectionBundle.putString(FACE_CONTOURS,faceConturList);

    faceDetectionBundle.putString(SHOW_CUSTOM_UI, isShowCustomUi);
    faceDetectionBundle.putString(FACE_OUTLINE_IMG_ID, faceOutlineImageId);
    faceDetectionBundle.putString(FACE_OUTSIDE_OUTLINE_IMG_ID, faceOutsideOutlineImageId);
    faceDetectionBundle.putString(FACE_OUTLINE_PROGRESS_IMAGE, enableFaceProgressBar);
    faceDetectionBundle.putString(FACE_PROGRESS_BAR_DELAY, enableProgressBarDelay);
    faceDetectionBundle.putString(FACE_TURN_ARROW_LIST, faceTurnArrowList);
    faceDetectionBundle.putString(FACE_TOGGLE_CAMERA_ICON, toggleCameraBtnIcon);
    faceDetectionBundle.putBoolean(LAUNCH_FRONT_CAMERA, isLaunchFrontCamera);
    faceDetectionBundle.putBoolean(FD_UI_LABEL_SHADE_ENABLED, isLableShadeEnabled);
    faceDetectionBundle.putString(LOGIN_ID, loginID);
    faceDetectionBundle.putString(PASSWORD, password);
    faceDetectionBundle.putString(APPLICATION_CODE,SdkPaths.sdkName);
    faceDetectionBundle.putString(MERCHANT_ID,merchantID);
    faceDetectionBundle.putString(PRODUCT_ID,""+productID);
    faceDetectionBundle.putString(PRODUCT_NAME,""+productName);
    faceDetectionBundle.putString(IDENTITY_URL,url);

    faceDetectionBundle.putBoolean(FD_ENABLE_MANUAL_CAPTURE, isManualCaptureEnabled);
    faceDetectionBundle.putInt(FD_ENABLE_MANUAL_CAPTURE_TIME, manualCaptureTime);
    faceDetectionBundle.putInt(FD_ENABLE_MANUAL_CAPTURE_RETRY_COUNT, manualCaptureRetryCount);

    faceDetectionBundle.putString(ENABLE_PREVIEW_SCREEN, enablePreviewScreen);
    faceDetectionBundle.putString(PASSIVE_FACEDETECTION_TEXT_HINT_LABEL_COLOR, passiveTextHintLabelColorCode.getHexColorCode());
    faceDetectionBundle.putFloat(PASSIVE_FACEDETECTION_TEXT_HINT_LABEL_COLOR_ALPHA,
       ImageUtils.qualityToScale(passiveTextHintLabelColorCode.getTransparency()));

    faceDetectionBundle.putString(SUCCESS_MESSAGE_TYPEFACE_TYPE, successMessageTypefaceType);
    faceDetectionBundle.putInt(SUCCESS_MESSAGE_TYPEFACE_STYLE, FontUtils.getTextStyle(successMessageTypefaceStyle));
    faceDetectionBundle.putString(SUCCESS_MESSAGE_SIZE, successMessageTypefaceSize);

    faceDetectionBundle.putString(UPLOAD_DATA_ENVIRONMENT, dataUploadEnvironment);

    faceDetectionBundle.putString(IDENTITY_URL,url);

    // A service id of 660 in the additional data marks an offline background login
    boolean isLoginToOffline = false;
    if (  null != additionalDataObj && additionalDataObj.length()>0 ) {
      faceDetectionBundle.putString(ADDITIONALDATAJSON, additionalDataObj.toString());
      try {
        if ( additionalDataObj.has(SERVICE_TYPE)) {
          if ( additionalDataObj.getString(SERVICE_TYPE).equalsIgnoreCase(OFFLINE_SERVICE_TYPE) ) {
            isLoginToOffline = true;
            }
        }
      }
      catch (JSONException ex)
      {
        ex.printStackTrace();
      }

      faceDetectionBundle.putBoolean(LOGIN_TO_OFFLINE, isLoginToOffline);
    }


    // Always uses the passive face detection flow
    boolean NEW_FD_ACTIVITY  =  true;
    if (isShowInstructionScreen) {
      Intent instructionIntent = new Intent(appActivity, InstructionActivity.class);
      if ( NEW_FD_ACTIVITY )
        faceDetectionBundle.putString(RETRY_ACTIVITY_TYPE, NEW_FD_ACTIVITY_TYPE);
      instructionIntent.putExtra("INSTRUCTION_BUNDLE", faceDetectionBundle);
      appActivity.startActivity(instructionIntent);
    } else {
      Intent faceDetectionIntent = null;
      if ( NEW_FD_ACTIVITY ) {

        faceDetectionIntent = new Intent(appActivity, PassiveFaceDetectionActivity.class);
        faceDetectionIntent.putExtra("APP_MODE", FaceProcessor.CaptureMode.LivenessPrediction);
      }
      else {
        faceDetectionIntent = new Intent(appActivity, FaceDetectionOpenCVFotoapparat.class);
      }
      faceDetectionIntent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
      faceDetectionIntent.putExtra(LEFT_DELTA, leftDelta);
      faceDetectionIntent.putExtra(RIGHT_DELTA, rightDelta);
      faceDetectionIntent.putExtra(UP_DELTA, upDelta);
      faceDetectionIntent.putExtra(DOWN_DELTA, downDelta);
      appActivity.startActivity(faceDetectionIntent);
    }

	}
}
