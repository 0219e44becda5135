package com.fenmevia.client;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import com.CalveRia.GenerateTemplateTask;
import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.CalveRia.OCRLayoutDefs;
import com.CalveRia.XsltFormat;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.carddetection.CardDetectionActivity;
import com.fenmevia.carddetection.CardDetectionModelActivity;
import com.fenmevia.config.UiConfigProvider;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.ResponseCache;
import com.fenmevia.core.SdkConfig;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.docdetect.IDCaptureModelLandscapeActivity;
import com.fenmevia.facedetection.FaceDetectionNewActivity;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.FaceMatchingActivity;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.fourFingCapture.FingerDetectionModelActivity;
import com.fenmevia.helpers.FontUtils;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.PreferenceUtils;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.CompleteOperation;
import com.fenmevia.imageprocessing.CustomizedProductExecutionActivity;
import com.fenmevia.imageprocessing.EmployeeCreateTask;
import com.fenmevia.imageprocessing.EmployeeUpdateTask;
import com.fenmevia.imageprocessing.FingerprintEnrolmentTask;
import com.fenmevia.imageprocessing.FingerprintVerificationTask;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.GenerateOtpTask;
import com.fenmevia.imageprocessing.GenerateTokenTask;
import com.fenmevia.imageprocessing.GenericServiceCallActivity;
import com.fenmevia.imageprocessing.IDValidationAndVideoMatchingActivity;
import com.fenmevia.imageprocessing.ImageProcessingAndFaceMatchingActivity;
import com.fenmevia.imageprocessing.ImageProcessingUploadActivity;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.imageprocessing.ProcessingStateRegistry;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SkipImageProcessingFotoapparat;
import com.fenmevia.imageprocessing.SkipImageProcessingPortraitActivity;
import com.fenmevia.imageprocessing.UpdateCustomerActivity;
import com.fenmevia.imageprocessing.VerifyAddressTask;
import com.fenmevia.imageprocessing.VerifyCustomerActivity;
import com.fenmevia.imageprocessing.VerifyEmployeeTask;
import com.fenmevia.imageprocessing.VerifyOtpTask;
import com.fenmevia.imageprocessing.VerifyTokenTask;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillModelActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.location.CallbackContract;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.ModelDownloadTask;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.fenmevia.passivefacedetection.TfLiteClassifier;
import com.fenmevia.peripheral.impl.futronic.FutronicFingerprintPreviewImageActivity;
import com.fenmevia.peripheral.impl.jalvonix.WatsonMiniFingerprintPreviewImageActivity;
import com.fenmevia.peripheral.impl.morpho.MorphoFingerprintPreviewImageActivity;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.scanbarcode.MLkitBarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;
import com.fenmevia.snippet.SnippetCaptureActivity;
import com.fenmevia.snippet.SnippetView;
import com.fenmevia.videorecording.VideoRecordingActivity;
import com.fenmevia.videorecording.VideoRecordingFragment;
import com.fenmevia.videorecording.VideoRecordingFragment2;
import com.fenmevia.voicerecording.CustomizeVoiceRecordingActivity;
import com.fenmevia.voicerecording.VoiceRecorder;
import com.fenmevia.voicerecording.VoiceRecordingActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image Processing Software Development Kit (SDK), and this java class represents the interface of the SDK.
 * This Class Provides client library functions to i) Initialize SDK ii) Capture
 * image and if required collect document data iii) Upload image and if
 * required document data to server for processing iv) Fetch processing result
 * from server v) Show result on UI
 * This class contains the APIs which may be used to integrate
 * with id mission image processing services.
 */
@SuppressWarnings({"rawtypes", "unused"})
public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener2 {
    private static final String TAG = "ImageProcessingSDK";

    //Default Values::

    // ID Capture
    public static final int dAlpha = 1;
    public static final int dPassiveAlpha = 1;
    public static final int deltaLeftThreshold = 25;
    public static final int deltaRightThreshold = 25;
    public static final int deltaUpThreshold = 8;
    public static final int deltaDownThreshold = 12;
    public static final int dIDCaptureAlpha = 50;
    public static final int dLightThreshold = 70;
    public static final int dMinFocusThreshold = 12;
    public static final int dMaxFocusThreshold = 35;
    public static final int dGlarePercentage = 25;
    public static final int dCaptureBtnEnableTime = 60;
    public static final int dImageSize = 500;
    public static final int dImageHeight = 1170;
    public static final int dImgaeWidth = 800;
    public static final int dEdgeThresh = 70;
    public static final int dLightThresholdPOA = 70;
    public static final int dMinFocusThresholdPOA = 12;
    public static final int dMaxFocusThresholdPOA = 35;
    public static final int dGlarePercentagePOA = 25;
    public static final int dCaptureBtnEnableTimePOA = 60;
    public static final int dImageSizePOA = 500;
    public static final int dImageHeightPOA = 1170;
    public static final int dImgaeWidthPOA = 800;
    public static final int dLaplaceFocus = 700;
    public static final int dIDSaturationScore = 5;
    public static final int dIDZoomScore = 20;
    public static final boolean dPortraitOrientation = true;
    public static final boolean dShowInstruction = true;
    public static final boolean dEnableCapture = false;
    public static final boolean dOpenCamera = true;
    public static final boolean dShadeEnable = true;
    public static final boolean dDisableRectDrawing = true;
    public static final boolean dIsRealIDRequired = false;

    //Face Capture
    public static final int dFaceGlareThreshold = 5;
    public static final int dFaceLightThreshold = 60;
    public static final int dFaceFocusThreshold = 15;
    public static final int dFaceDetectionThreshold = 20;
    public static final int dImageSizeForFace = 500;
    public static final int dSaturationValue = 5;
    public static final int dEnableCaptureTime = 60;
    public static final int dManualCaptureRetryCount = 2;
    public static final int dPassiveFaceDetectionThreshold = 90;
    public static final int dPassive_EyesOpenThreshold = 40;
    public static final int dPassive_SpoofDetectionThreshold = 90;
    public static final boolean dFaceLaunchFrontCamera = true;
    public static final boolean dFaceEnableToggleButton = false;
    public static final boolean dFaceEnableCropping = false;
    public static final boolean dUploadFaceData = false;
    public static final boolean dEnableBGR = false;
    public static final boolean dFaceShowPreviewScreen = false;
    public static final boolean dFaceShowInstructionScreen = true;
    public static final boolean dFacePassiveFaceDetection = true;

    //Common to Face and ID
    public static final String dFaceOutlineColor = "FF0000";
    public static final String dDetectedFaceOutlineColor = "6EB24C";
    public static final String dOutsideFaceOutlineColor = "FFFFFF";
    public static final String dDetectedOutsideFaceOutlineColor = "FFFFFF";
    public static final String dIdOutlineColor = "FFFFFF";
    public static final String dDetectedIdOutlineColor = "6EB24C";
    public static final String dOutsideIdOutlineColor = "FFFFFF";
    public static final String dDetectedOutsideIdOutlineColor = "487D95";
    public static final String backButtonColor = "FFAD36";
    public static final String typeFaceType = "DEFAULT";
    public static final String typeFaceStyle = "NORMAL";
    public static final String dSuccessTypeFaceType = "DEFAULT_BOLD";
    public static final String dSuccessTypeFaceStyle = "BOLD";
    public static final String dSuccessFontSize = "23";
    public static final String retryButtonColor = "FFAD36";
    public static final String retryButtonBorderColor = "FFAD36";
    public static final String confirmButtonColor = "FFAD36";
    public static final String confirmButtonStyle = "FFFFFF";
    public static final String textLabelColor = "FFFFFF";
    public static final String instructionContinueButtonColor = "FFFFFF";
    public static final String instructionContinueButtonTextColor = "487D95";
    public static final String dFaceContour = "Zero";
    public static final String dIdCaptureBorder = "Thick";
    public static final String dFingerBackgroundColor = "487D95";
    public static final String dInstructionPreviewBackgroundColor = "FFFFFF";
    public static final String dPassiveOutsideFaceOutlineColor = "FFFFFF";
    public static final String dCaptureSuccessMessageBackgroundColor = "33CC33";
    public static final String dFacePreviewType = "ENABLE";
    public static final String dFaceDummyImageColor = "5CBAEA";
    public static final String dPassiveTextHintColor = "FFFFFF";
    public static final String dIdDummyImageColor = "5CBAEA";
    public static final String dSignatureTextLabelColor = "000000";
    public static final String dSignatureTitleLabel = "";
    public static final String dFaceDataUploadEnvironment = "DEMO";
    public static final String dVCTextLabelColor = "FFFFFF";
    public static final String dVCTextLabelSize = "16";
    public static final String dVCTypeFaceType = "DEFAULT_BOLD";
    public static final String dVCTypeFaceStyle = "BOLD";
    public static final boolean dFDTitleOnTop = false;
    public static final boolean dFDHintOnTop = true;
    public static final boolean dFDHintIconOnTop = true;
    public static final boolean dFDTitleImageOnTop = true;

    //Finger Print

    public static final int dFingerprintNFIQValue = 3;
    public static final int dFingerprintDeviceTimeout = 50;
    public static final int dFingerprintImageSize = 20;
    public static final int dFocus4f = 15;
    public static final int dGlare4f = 30;
    public static final int dNumberOfFingerToCheck = 1;
    public static final int dIndexFingerThreshold4FMin = 75;
    public static final int dMiddleFingerThreshold4FMin = 75;
    public static final int dRingFingerThreshold4FMin = 75;
    public static final int dBabyFingerThreshold4FMin = 75;
    public static final int dIndexFingerThreshold4F = 150;
    public static final int dMiddleFingerThreshold4F = 150;
    public static final int dRingFingerThreshold4F = 150;
    public static final int dBabyFingerThreshold4F = 150;
    public static final int dSaveImageWidth4F = 450;
    public static final int dAggressivenessFactor4F = 0;
    public static final int dZoom4F = 10;
    public static final int dRidgeWidth=45;
    public static final int dFingerLengthPercentage=40;
    public static final int dSharpThreshold=20;
    public static final int dFingerWidthAverageCounter=5;
    public static final int dFarPercentage=60;
    public static final int dTooFarPercenatge=50;

    public static final boolean dIndexCapture = true;
    public static final boolean dMiddleCapture = true;
    public static final boolean dRingCapture = true;
    public static final boolean dBabyCapture = true;
    public static final boolean dProcessCapturedFrame = true;
    public static final boolean dCaptureLeftHand = true;
    public static final boolean dMaskUnwantedPart = false;
    public static final boolean dIndexKeep = true;
    public static final boolean dMiddleKeep = false;
    public static final boolean dRingKeep = false;
    public static final boolean dBabyKeep = false;

    public static final int dInitialFrameHeight = 0;
    public static final int dVideoConferenceWidth = 640;
    public static final int dVideoConferenceHeight = 480;
    public static final int dVideoConferenceFrameRate = 15;
    public static final int maxBarcodeScan = 15;   // Max count for Barcode scan
    private static final boolean isFPDeviceSupportEnabled= false;
    public static final int dMRZRetryCount=15;
    public static final int dBarcodeRetryCount=15;
    public static final int dMRZBarcodeRetryCount=15;
    public static final int dIDCaptureMRZRetryCount=15;
    public static final boolean dIsEmbossedCard=true;
    public static final boolean dIsEnableManualCapture=false;
    public static final boolean dIsEnableKinesisFirehose=true;
    public static boolean enableKinesisFirehose=false;

    public static ImageProcessingSDK imageProcessingSDK;
    private static ImageProcessingResponseListener imageProcessingResponseListener;
    private IDMSDKCallBackListener sdkResponseListener;
    private static String url;
    private static String loginID="";
    private static String password="";
    private static String merchantID;
    private static String productName;
    private static String language;
    private static String companyId="";
    private static String companyName="";
    public static String initServiceID="";
    public static String manualReviewRequired="";
    public static String bypassAgeValidation="";
    public static String bypassNameMatching="";
    public static String deduplicationRequired="";
    public static String needImmediateResponse="";
    public static String postDataAPIRequired="";
    public static String sendInputImagesPOST="";
    public static String sendProcessedImagesPOST="";
    public static String deduplicationManualReviewRequired="";
    public static String idBackImageRequired="";
    private static Integer productID;
    private static Integer maxImageSize = 500;
    private static Integer focusThreshold = 25;
    private static Integer minimumFocusThreshold = 15;
    private static Integer imageHeight = 830;
    private static Integer imageWidth = 1170;
    private static Integer minimumLightThreshold = 60;
    private static Integer enableCaptureButtonTime = 15;
    private static Integer glarePercentageThreshold = 2;
    private static boolean enableDebug = false;
    private static HashMap<String, String> customizedLabels = new HashMap<>();
    private static HashMap<String, String> defaultLabels = new HashMap<>();
    private static HashMap<String, String> englishLabels = new HashMap<>();
    private static HashMap<String, String> spanishLabels = new HashMap<>();
    private static boolean fdTitleOnTop = false;
    private static boolean fdHintOnTop = true;
    private static boolean fdHintIconOnTop = true;
    private static boolean fdTitleImageOnTop = true;

    private static Bitmap fdTitleImageBitmap;
    private static Bitmap titleImageCaptureBitmap;
    public static boolean hideIdCaptureTitle=false;
    public static boolean hideIdCaptureHintMsg=false;
    public static boolean hideIdCaptureTitleImg=false;
    public static boolean hideFaceTitle=false;
    public static boolean hideFacehintMsg=false;
    public static boolean hideFacehintIcon=false;
    public static boolean hideFacetitleImage=false;

   public static String idTitleAlignment="Top";
   public static String idHintMsgAlignment="Center";
   public static String idTitleImgMsgAlignment="Bottom";
    private static final String EMP_ROLE_BANK_AGENT = "BANK_AGENT";
    private static final String XML_NODE_REGULAR_EXPRESSION = "[a-zA-Z_:]([a-zA-Z0-9_:.])*";
    private static String HARDWARE_ID = "";
    private VoiceRecorder voiceRecording;

    // Voice Capture
    public static final String dVoiceRecordingTime = "15";
    public static final String dVoiceButtonColor = "FFFFFF";
    public static final String dVoiceBackgroundColor = "000000";
    public static final String dDisplayPosition = "Center";
    public static final String dVoiceTextLabelColor = "FFFFFF";
    public static final String dVoiceTitleLabelColor = "FFFFFF";
    public static final String dTitleLabelSize = "18";
    public static final String dTextLabelSize = "18";
    public static final String dCounterLabelSize = "38";
    public static final boolean dAutoPlay = true;
    public static final boolean dVoiceTitleLabelTop = true;

    public static final String FINGERPRINT = "Fingerprint";
    public static final String FINGER_TYPE = "FingerType";
    public static final String FINGER_NFIQ = "Finger_NFIQ";
    public static final String DEVICE_MODEL = "Device_Model";
    public static final String DEVICE_SERIAL = "Device_Serial";
    public static final String FINGERPRINT_FORMAT = "Fingerprint_Format";
    public static final String FINGERPRINT_COUNT = "Fingerprint_Count";

    public static final String PROCESS_IMAGE_REQUEST = "processImageRequest";
    public static final String PROCESS_IMAGE_RESPONSE = "processImageResponse";

    public static final String PROCESS_IMAGE_WITHOUT_BASE64_REQUEST = "processImageWithoutBase64Request";

    public static final String MATCH_FACE_REQUEST = "matchFaceRequest";
    public static final String MATCH_FACE_RESPONSE = "matchFaceResponse";
    public static final String MATCH_FACE_WITHOUT_BASE64_REQUEST = "matchFaceWithoutBase64Request";

    public static final String VERIFY_CUST_REQUEST = "verifyCustRequest";
    public static final String VERIFY_CUST_RESPONSE = "verifyCustResponse";
    public static final String VERIFY_CUST_WITHOUT_BASE64_REQUEST = "verifyCustWithoutBase64Request";

    public static final String PROCESS_IMAGE_MATCH_FACE_REQUEST = "processImageMatchFaceRequest";
    public static final String PROCESS_IMAGE_MATCH_FACE_RESPONSE = "processImageMatchFaceResponse";
    public static final String PROCESS_IMAGE_MATCH_FACE_WIT_BASE64_REQUEST = "processImageMatchFaceWitBase64Request";

    public static final String COMPLETE_OPERATION_REQUEST = "completeOperationRequest";
    public static final String COMPLETE_OPERATION_RESPONSE = "completeOperationResponse";
    public static final String COMPLETE_OPERATION_WITHOUT_BASE64_REQUEST = "completeOperationWithoutBase64Request";


    private static boolean isGPSFromInitializeCall = false;

    public static final String FRONT_IMAGE = "FRONT_IMAGE";
    public static final String BACK_IMAGE = "BACK_IMAGE";
    public static final String FACE_IMAGE = "FACE_IMAGE";
    public static final String PROCESSED_FACE_IMAGE = "PROCESSED_FACE_IMAGE";
    public static final String OVAL_FACE_IMAGE = "OVAL_FACE_IMAGE";
    public static final String SIGNATURE_IMAGE = "SIGNATURE_IMAGE";
    public static final String VOICE_DATA = "VOICE_DATA";
    public static final String FINGERPRINT_DATA = "FINGERPRINT_DATA";
    public static final String BARCODE_IMAGE = "BARCODE_IMAGE";
    public static final String BARCODE_CONTENT = "BARCODE_CONTENT";
    public static final String BARCODE_TYPE = "BARCODE_TYPE";

    public static final String POA_IMAGE = "POA_IMAGE";
    public static final String BANK_STATEMENT_IMAGE = "BANK_STATEMENT_IMAGE";
    public static final String BIRTH_CERTIFICATE_IMAGE = "BIRTH_CERTIFICATE_IMAGE";
    public static final String GENERIC_DOCUMENT_IMAGE = "GENERIC_DOCUMENT_IMAGE";
    public static final String SLANT_DOCUMENT_IMAGE = "SLANT_DOCUMENT_IMAGE";
    public static final String FRONT_SECONDARY_IMAGE = "FRONT_SECONDARY_IMAGE";
    public static final String BACK_SECONDARY_IMAGE = "BACK_SECONDARY_IMAGE";

    private static String[] defaultServiceID = {"10", "20", "25", "30", "50", "55", "60", "65", "70","75", "77", "78", "80", "100", "105","155", "160", "165", "175", "180", "185", "186", "190", "191", "200","300", "305", "310","320", "330", "360", "361", "400", "401","410","500", "505", "510", "515","620","660"};
    private static boolean isInitialized;
    private static boolean isBarcodeScreenPortrait=false;

    private static volatile int verificationStatus = 0;

    private static Map<String,String> verificationResponse = new HashMap<>();
    private static ArrayList<String> servicesList = new ArrayList<String>();
    //Error Message to be displayed if service ID passed is not correct
    private String SERVICE_ID_ERROR = " Selected Service ID is not supported";
    private static boolean isAppitEnabled = false;
    public static boolean isTransparentBackground = false;
    public static boolean isModelDownloaded;
    public static boolean callNewIdDetection = true;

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

    public static boolean isIsModelDownloaded() {
        return isModelDownloaded;
    }

    public static void setIsModelDownloaded(boolean isModelDownloaded) {
        ImageProcessingSDK.isModelDownloaded = isModelDownloaded;
    }

    public static boolean getIsBarcodeScreenPortrait() {
        return isBarcodeScreenPortrait;
    }

    public static void setBarcodeScreenPortrait(boolean barcodeScreenPortrait) {
        isBarcodeScreenPortrait = barcodeScreenPortrait;
    }

    public int getMaxImageSize() {
        return maxImageSize;
    }

    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public int getFocusThreshold() {
        return focusThreshold;
    }

    public void setFocusThreshold(int focusThreshold) {
        this.focusThreshold = focusThreshold;
    }

    public int getMinFocusScoreThreshold() {
        return minimumFocusThreshold;
    }

    public void setMinFocusScoreThreshold(int minFocusScoreThreshold) {
        this.minimumFocusThreshold = minFocusScoreThreshold;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void seImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getMinimumLightThreshold() {
        return minimumLightThreshold;
    }

    public void setMinimumLightThreshold(int minimumLightThreshold) {
        this.minimumLightThreshold = minimumLightThreshold;
    }

    public int getEnableCaptureButtonTime() {
        return enableCaptureButtonTime;
    }

    public void setEnableCaptureButtonTime(int enableCaptureButtonTime) {
        this.enableCaptureButtonTime = enableCaptureButtonTime;
    }

    public int getGlarePercentageThreshold() {
        return glarePercentageThreshold;
    }

    public void setGlarePercentageThreshold(int glarePercentageThreshold) {
        this.glarePercentageThreshold = glarePercentageThreshold;
    }

    public static ImageProcessingSDK getImageProcessingSDK() {
        return imageProcessingSDK;
    }

    public static void setImageProcessingSDK(ImageProcessingSDK imageProcessingSDK) {
        ImageProcessingSDK.imageProcessingSDK = imageProcessingSDK;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        ImageProcessingSDK.url = url;
    }

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        ImageProcessingSDK.loginID = loginID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        ImageProcessingSDK.password = password;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(String merchantID) {
        ImageProcessingSDK.merchantID = merchantID;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String language) {
        ImageProcessingSDK.language = language;
    }

    public static boolean isEnableDebug() {
        return enableDebug;
    }

    public static void setEnableDebug(boolean enableDebug) {
        ImageProcessingSDK.enableDebug = enableDebug;
    }

    public static String getHardwareId() {
        return HARDWARE_ID;
    }

    public static void setHardwareId(String HARDWARE_ID) {
        ImageProcessingSDK.HARDWARE_ID = HARDWARE_ID;
    }

    public static String getLabelForKey(String key) {
        if (customizedLabels.containsKey(key)) return customizedLabels.get(key);
        if ("es".equals(language)) {
            return spanishLabels.get(key);
        } else if ("my".equals(language)) {
            return englishLabels.get(key);
        } else if ("ar".equals(language)) {
            return englishLabels.get(key);
        }
        if (defaultLabels.containsKey(key)) {
            return defaultLabels.get(key);
        }
        return englishLabels.get(key);
    }

    public static boolean isFdTitleOnTop() {
        return fdTitleOnTop;
    }

    public static void setFdTitleOnTop(boolean fdTitleOnTop) {
        ImageProcessingSDK.fdTitleOnTop = fdTitleOnTop;
    }

    public static boolean isFdHintOnTop() {
        return fdHintOnTop;
    }

    public static void setFdHintOnTop(boolean fdHintOnTop) {
        ImageProcessingSDK.fdHintOnTop = fdHintOnTop;
    }

    public static boolean isFdHintIconOnTop() {
        return fdHintIconOnTop;
    }

    public static void setFdHintIconOnTop(boolean fdHintIconOnTop) {
        ImageProcessingSDK.fdHintIconOnTop = fdHintIconOnTop;
    }

    public static boolean isFdTitleImageOnTop() {
        return fdTitleImageOnTop;
    }

    public static void setFdTitleImageOnTop(boolean fdTitleImageOnTop) {
        ImageProcessingSDK.fdTitleImageOnTop = fdTitleImageOnTop;
    }

    public static Bitmap getFdTitleImageBitmap() {
        return fdTitleImageBitmap;
    }

    public static void setFdTitleImageBitmap(Bitmap fdTitleImageBitmap) {
        ImageProcessingSDK.fdTitleImageBitmap = fdTitleImageBitmap;
    }

    public static Bitmap getTitleImageCaptureBitmap() {
        return titleImageCaptureBitmap;
    }

    public static void setTitleImageCaptureBitmap(Bitmap titleImageCaptureBitmap) {
        ImageProcessingSDK.titleImageCaptureBitmap = titleImageCaptureBitmap;
    }

    private ImageProcessingSDK() {
    }

    public static void initializeAsync(Activity activity, String url, String loginId, String password, String merchantID, Integer productID, String productName, String language, boolean enableGPS) {
        initializeAsync(activity, url, loginId, password, merchantID, productID, productName, language, false, enableGPS);
    }

    public void setImageProcessingResponseListener(ImageProcessingResponseListener imageProcessingResponseListener) {
        this.imageProcessingResponseListener = imageProcessingResponseListener;
    }

    public ImageProcessingResponseListener getImageProcessingResponseListener() {
        return imageProcessingResponseListener;
    }

    public void setSDKResponseListener(IDMSDKCallBackListener sdkResponseListener) {
        this.sdkResponseListener = sdkResponseListener;
    }

    public IDMSDKCallBackListener getSDKResponseListener() {
        return this.sdkResponseListener;
    }

    public <T> T getSDKResponseListener(T listenerSwitch) {
        return listenerSwitch;
    }

    public static void initializeAsync(final Activity activity, final String url, final String loginId, final String password, final String merchantId, final Integer productId, final String productName, final String language, final boolean finalSubmit, final boolean clearFormKey) {
        AppContext.setActivity(activity, true);
        SdkPaths.initPaths(activity);
        if (isRootedDevice(activity)) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.DEVICE_NOT_SUPPORTED);
            res.setStatusMessage("Error in Processing : Device is Rooted");
            onInitializeRequestComplete(null, res);
            return;
        }

        if (!SdkXmlUtils.isValidUrl(url)) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            res.setStatusMessage("Invalid request parameter : URL");
            onInitializeRequestComplete(null, res);
        } else if (SdkUtils.isBlank(productName) || !productName.matches("[a-zA-Z_:]([a-zA-Z0-9_:.])*")) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            res.setStatusMessage("Invalid request parameter : Product Name");
            onInitializeRequestComplete(null, res);
        } else if (SdkUtils.isBlank(loginId)) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            res.setStatusMessage("Invalid request parameter : Login ID");
            onInitializeRequestComplete(null, res);
        } else if (SdkUtils.isBlank(password)) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            res.setStatusMessage("Invalid request parameter : Password");
            onInitializeRequestComplete(null, res);
        } else if (SdkUtils.isBlank(merchantId)) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            res.setStatusMessage("Invalid request parameter : Merchant ID");
            onInitializeRequestComplete(null, res);
        } else if (SdkUtils.isBlank(productId + "") || 0 == productId) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            res.setStatusMessage("Invalid request parameter : Product ID");
            onInitializeRequestComplete(null, res);
        } else if (!SdkUtils.isBlank(language) && !LocaleHelper.isSupportedLanguage(language)) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            res.setStatusMessage("Invalid request parameter : Language");
            onInitializeRequestComplete(null, res);
        } else if (isInitializationRequired(loginId, password)) {
            verificationStatus = 0;
            verificationResponse = new HashMap<String, String>();
            new InitializeSDKTask(url, loginId, password, true, merchantId, productId,
                    productName, language, finalSubmit, clearFormKey)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            onInitializeSuccess(null, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS), activity, url, loginId, password,
                    merchantId, productId, productName, language, finalSubmit, clearFormKey);
        }
    }

    public static ImageProcessingSDK initialize(Activity activity, String url, String loginId, String password, String merchantId, Integer productId, String productName, String language) throws InitializationException {
        return initialize(activity, url, loginId, password, merchantId, productId, productName, language, false, true);
    }

    public static ImageProcessingSDK initialize(Activity activity, String url, String loginId, String password, String merchantId, Integer productId, String productName, String language, boolean finalSubmit) throws InitializationException {
        return initialize(activity, url, loginId, password, merchantId, productId, productName, language, false, finalSubmit);
    }

    public static ImageProcessingSDK initialize(Activity activity, String url, String loginId, String password, String merchantId, Integer productId, String productName, String language, boolean finalSubmit, JSONObject uiConfig) throws InitializationException {
        return initialize(activity, url, loginId, password, merchantId, productId, productName, language, false, finalSubmit, uiConfig);
    }

    public static ImageProcessingSDK initialize(Activity activity, String url, String loginId, String password, String merchantId, Integer productId, String productName, String language, boolean finalSubmit, boolean clearFormKey) throws InitializationException {
        return initialize(activity, url, loginId, password, merchantId, productId, productName, language, finalSubmit, clearFormKey, null);
    }

    public static ImageProcessingSDK initialize(Activity activity, String url, String loginId, String password, String merchantId, Integer productId, String productName, String language, boolean finalSubmit, boolean clearFormKey, JSONObject uiConfig) throws InitializationException {
        AppContext.setContext(activity);
        SdkXmlUtils.startTimer();
        SdkPaths.initPaths(activity);
        enableKinesisFirehose = getBooleanUIConfig(uiConfig, null, null, "enable_kinesis_firehose", true);
        if (isRootedDevice(activity)) {
            throw new InitializationException("Error in Processing : Device is Rooted");
        } else if (!SdkXmlUtils.isValidUrl(url)) {
            throw new InitializationException("Invalid request parameter : URL");
        } else if (SdkUtils.isBlank(productName) || !productName.matches("[a-zA-Z_:]([a-zA-Z0-9_:.])*")) {
            throw new InitializationException("Invalid request parameter : Product Name");
        } else if (SdkUtils.isBlank(loginId)) {
            throw new InitializationException("Invalid request parameter : Login ID");
        } else if (SdkUtils.isBlank(password)) {
            throw new InitializationException("Invalid request parameter : Password");
        } else if (SdkUtils.isBlank(merchantId)) {
            throw new InitializationException("Invalid request parameter : Merchant ID");
        } else if (SdkUtils.isBlank(productId + "") || 0 == productId) {
            throw new InitializationException("Invalid request parameter : Product ID");
        } else if (!SdkUtils.isBlank(language) && !LocaleHelper.isSupportedLanguage(language)) {
            throw new InitializationException("Invalid request parameter : Language");
        } else if (isInitializationRequired(loginId, password)) {
            verificationStatus = 0;
            verificationResponse = new HashMap<String, String>();
            new InitializeSDKTask(url, loginId, password, false, merchantId, productId,
                    productName, language, finalSubmit, clearFormKey)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Block until the background verification reports a result
            while (verificationStatus == 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            if (verificationStatus == 1) {
                imageProcessingSDK.isInitialized = true;
                verificationResponse.clear();
                initializeSuccess(activity, url, loginId, password, merchantId, productId,
                        productName, language, finalSubmit, clearFormKey);
                downloadFaceModel(activity);
                downloadTemplateDetail(activity);
                return getInstance();
            } else {
                imageProcessingSDK.isInitialized = false;
                if (verificationResponse.isEmpty()) {
                    throw new InitializationException("An error has occurred, please try again");
                } else {
                    throw new InitializationException("Error : " + verificationResponse.get(
                            "Status_Message"));
                }
            }
        } else {
            initializeSuccess(activity, url, loginId, password, merchantId, productId,
                    productName, language, finalSubmit, clearFormKey);
            return getInstance();
        }
    }

    public static ImageProcessingSDK initialize(Activity activity, String url, String loginId,
                                                String password, String merchantId,
                                                Integer productId, String productName,
                                                String language, boolean showHomeScreen,
                                                boolean enableLogging, boolean enableAppit)
            throws IllegalArgumentException {
        if (!isAppitEnabled) return null;
        AppContext.setContext(activity);
        SdkPaths.initPaths(activity);
        if (enableAppit) {
            imageProcessingSDK.isInitialized = true;
            initializeSuccess(activity, url, loginId, password, merchantId, productId,
                    productName, language, showHomeScreen, enableLogging);
            return getInstance();
        }
        return null;
    }

    public static void downloadXslt(final Activity activity, JSONObject uiConfig) {
        String loginId = getStringUIConfig(uiConfig, null, null, "loginId", "");
        String password = getStringUIConfig(uiConfig, null, null, "password", "");
        final String url = getStringUIConfig(uiConfig, null, null, "IDServerUrl", "");
        String mercId = getStringUIConfig(uiConfig, null, null, "merchantId", "");
        String applicationId = getStringUIConfig(uiConfig, null, null, "applicationCode", "");

        if (!isNetworkAvailable(activity)) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            } else {
                ((DownloadXsltResultListener) getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            }
        } else if (SdkUtils.isBlank(loginId)) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            } else {
                ((DownloadXsltResultListener) getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            }
        } else if (SdkUtils.isBlank(password)) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            } else {
                ((DownloadXsltResultListener) getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            }
        } else if (SdkUtils.isBlank(url)) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            } else {
                ((DownloadXsltResultListener) getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            }
        } else if (SdkUtils.isBlank(mercId)) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            } else {
                ((DownloadXsltResultListener) getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            }
        } else if (SdkUtils.isBlank(applicationId)) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            } else {
                ((DownloadXsltResultListener) getInstance().getSDKResponseListener()).onDownloadXsltResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            }
        } else {
            String downloadXsltUrl = url;
            try {
                String splitted[] = url.split("service");
                if (splitted.length > 0) {
                    downloadXsltUrl = splitted[0] + "service/integ/idm/thirdparty/upsert";
                }
            } catch (Exception e) {
                Log.d("downloadXslt", "downloadXslt Exc : " + e);
            }

            SdkPaths.sdkName = applicationId;
            new GenerateXsltTask(activity, loginId, password, downloadXsltUrl, mercId, true, applicationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static ImageProcessingSDK getInstance() {
        if (imageProcessingSDK == null) {
            imageProcessingSDK = new ImageProcessingSDK();
        }
        return imageProcessingSDK;
    }

    public void initializeLabels(HashMap<String, String> english, HashMap<String, String> spanish) {
        this.englishLabels = english;
        this.spanishLabels = spanish;
    }

    public void customizeUserInterface(boolean showHeader, boolean showFooter, boolean showLogoInHeader, boolean showTitleBarInHeader, String bgColor, String mainColor, String naviTextColor) {
        imageProcessingSDK.customizeUserInterface(showHeader, false, showFooter, false, showLogoInHeader, false,
                showTitleBarInHeader, false, idTitleAlignment, false, idHintMsgAlignment, false, idTitleImgMsgAlignment, false, this);
    }

    public void customizeUserInterface(String jsonString) {
        if (!UiConfigProvider.applyConfig(jsonString)) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            } else {
                ((CustomizeUserInterfaceResultListener) (getInstance().getSDKResponseListener())).onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            }
        }
    }

    public void customizeUserInterface(JSONObject jsonObject) {
        if (jsonObject != null) {
            customizeUserInterface(jsonObject.toString());
        }
    }

    public void executeGenericRequest(Activity activity, JSONObject productDefinition, JSONObject additionalData, JSONObject employeeData, boolean finalSubmit, boolean clearFormKey) {
        boolean canRun = false;
        if (ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.CUSTOM_PRODUCT_EXECUTION)) {
            canRun = true;
            ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.CUSTOM_PRODUCT_EXECUTION);
        }
        if (!isSDKInitialized()) {
            onExecuteCustomProductRequestComplete(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!canRun) {
            onExecuteCustomProductRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
        } else if (!isCorrectServiceID(additionalData)) {
            Response res = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            res.setStatusMessage(res.getStatusMessage() + SERVICE_ID_ERROR);
            onExecuteCustomProductRequestComplete(null, res);
        } else {
            if (clearFormKey) {
                SessionState.resetSessionId();
            }
            Intent intent = new Intent(activity, CustomizedProductExecutionActivity.class);
            intent.putExtra("loginId", loginID);
            intent.putExtra("password", password);
            intent.putExtra("applicationCode", SdkPaths.sdkName);
            intent.putExtra("merchantId", merchantID);
            intent.putExtra("productId", productID + "");
            intent.putExtra("productName", productName + "");
            intent.putExtra("IDServerUrl", url);
            if (null != additionalData && additionalData.length() > 0) {
                intent.putExtra("additionalDataJSON", additionalData.toString());
            }
            if (null != employeeData && employeeData.length() > 0) {
                intent.putExtra("employeeDataJSON", employeeData.toString());
            }
            if (null != productDefinition && productDefinition.length() > 0) {
                intent.putExtra("productDefinitionJSON", productDefinition.toString());
            }
            intent.putExtra("final_submit", finalSubmit);
            intent.putExtra("clear_form_key", clearFormKey);
            activity.startActivity(intent);
        }
    }

    public void autoCapture(final Activity activity, final ImageType imageType) {
        autoCapture(activity, imageType, true);
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation) {
        autoCapture(activity, imageType, showAnimation, 70, 12, 35, 25, 60, 500, 1170, 800);
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation, int brightness, int blurMin, int blurMax, int glare, int countDownTimer, int maxImageSize, int captureImageHeight, int captureImageWidth) {
        autoCapture(activity, imageType, showAnimation, brightness, blurMin, blurMax, glare, countDownTimer, maxImageSize, captureImageHeight, captureImageWidth, null);
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation, int brightness, int blurMin, int blurMax, int glare, int countDownTimer, int maxImageSize, int captureImageHeight, int captureImageWidth, JSONObject configJson) {
        autoCapture(activity, imageType, showAnimation, brightness, blurMin, blurMax, glare, countDownTimer, maxImageSize, captureImageHeight, captureImageWidth, configJson, new ColorCode("FFFFFF", 1), new ColorCode("6EB24C", 1), new ColorCode("FFFFFF", 1));
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation, int brightness, int blurMin, int blurMax, int glare, int countDownTimer, int maxImageSize, int captureImageHeight, int captureImageWidth, JSONObject configJson, ColorCode outlineColor, ColorCode detectedOutlineColor, ColorCode outsideOutlineColor) {
        autoCapture(activity, imageType, showAnimation, brightness, blurMin, blurMax, glare, countDownTimer, maxImageSize, captureImageHeight, captureImageWidth, configJson, outlineColor, detectedOutlineColor, outsideOutlineColor, new ColorCode("487D95", 1), null);
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation, int brightness, int blurMin, int blurMax, int glare, int countDownTimer, int maxImageSize, int captureImageHeight, int captureImageWidth, JSONObject configJson, ColorCode outlineColor, ColorCode detectedOutlineColor, ColorCode outsideOutlineColor, ColorCode detectedOutsideOutlineColor, Bitmap overlayBitmap) {
        autoCapture(activity, imageType, showAnimation, brightness, blurMin, blurMax, glare, countDownTimer, maxImageSize, captureImageHeight, captureImageWidth, configJson, outlineColor, detectedOutlineColor, outsideOutlineColor, detectedOutsideOutlineColor, overlayBitmap, false, 0);
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation, int brightness, int blurMin, int blurMax, int glare, int countDownTimer, int maxImageSize, int captureImageHeight, int captureImageWidth, JSONObject configJson, ColorCode outlineColor, ColorCode detectedOutlineColor, ColorCode outsideOutlineColor, ColorCode detectedOutsideOutlineColor, Bitmap overlayBitmap, boolean showInstruction, int instructionId) {
        autoCapture(activity, imageType, showAnimation, brightness, blurMin, blurMax, glare, countDownTimer, maxImageSize, captureImageHeight, captureImageWidth, configJson, outlineColor, detectedOutlineColor, outsideOutlineColor, detectedOutsideOutlineColor, overlayBitmap, showInstruction, instructionId, "");
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation, int brightness, int blurMin, int blurMax, int glare, int countDownTimer, int maxImageSize, int captureImageHeight, int captureImageWidth, JSONObject configJson, ColorCode outlineColor, ColorCode detectedOutlineColor, ColorCode outsideOutlineColor, ColorCode detectedOutsideOutlineColor, Bitmap overlayBitmap, boolean showInstruction, int instructionId, String fieldName) {
        autoCapture(activity, imageType, showAnimation, brightness, blurMin, blurMax, glare, countDownTimer, maxImageSize, captureImageHeight, captureImageWidth, configJson, outlineColor, detectedOutlineColor, outsideOutlineColor, detectedOutsideOutlineColor, overlayBitmap, showInstruction, instructionId, fieldName, null);
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation, int brightness, int blurMin, int blurMax, int glare, int countDownTimer, int maxImageSize, int captureImageHeight, int captureImageWidth, JSONObject configJson, ColorCode outlineColor, ColorCode detectedOutlineColor, ColorCode outsideOutlineColor, ColorCode detectedOutsideOutlineColor, Bitmap overlayBitmap, boolean showInstruction, int instructionId, String fieldName, HashMap<String, String> extraDataMap) {
        autoCapture(activity, imageType, showAnimation, brightness, blurMin, blurMax, glare,
                countDownTimer, maxImageSize, captureImageHeight, captureImageWidth, configJson, outlineColor,
                detectedOutlineColor, outsideOutlineColor, detectedOutsideOutlineColor, overlayBitmap,
                showInstruction, instructionId, fieldName, extraDataMap, false);
    }

    public void autoCapture(Activity activity, ImageType imageType, boolean showAnimation,
                            int brightness, int blurMin, int blurMax, int glare,
                            int countDownTimer, int maxImageSize, int captureImageHeight,
                            int captureImageWidth, JSONObject configJson, ColorCode outlineColor,
                            ColorCode detectedOutlineColor, ColorCode outsideOutlineColor,
                            ColorCode detectedOutsideOutlineColor, Bitmap overlayBitmap,
                            boolean showInstruction, int instructionId, String fieldName,
                            HashMap<String, String> extraDataMap, boolean enableRetake) {

        try {
            JSONObject updatedConfig = new JSONObject();
            updatedConfig.put(UIConfigurationParameters.CAPTURE_PORTRAIT, showAnimation ? "Y" : "N");
            updatedConfig.put(UIConfigurationParameters.LIGHT_THRESHOLD, brightness + "");
            updatedConfig.put(UIConfigurationParameters.MIN_FOCUS_THRESHOLD, blurMin + "");
            updatedConfig.put(UIConfigurationParameters.MAX_FOCUS_THRESHOLD, blurMax + "");
            updatedConfig.put(UIConfigurationParameters.GLARE_PERCENTAGE, glare + "");
            updatedConfig.put(UIConfigurationParameters.ENABLE_CAPTURE_BUTTON_TIME, countDownTimer + "");
            updatedConfig.put(UIConfigurationParameters.MAX_IMAGE_SIZE, maxImageSize + "");
            updatedConfig.put(UIConfigurationParameters.IMAGE_HEIGHT, captureImageHeight + "");
            updatedConfig.put(UIConfigurationParameters.IMAGE_WIDTH, captureImageWidth + "");
            updatedConfig.put(UIConfigurationParameters.ID_OUTLINE_COLOR, outlineColor.getHexColorCode() + "");
            updatedConfig.put(UIConfigurationParameters.ID_OUTLINE_COLOR_ALPHA, outlineColor.getTransparency() + "");
            updatedConfig.put(UIConfigurationParameters.DETECTED_ID_OUTLINE_COLOR, detectedOutlineColor.getHexColorCode() + "");
            updatedConfig.put(UIConfigurationParameters.DETECTED_ID_OUTLINE_COLOR_ALPHA, detectedOutlineColor.getTransparency() + "");
            updatedConfig.put(UIConfigurationParameters.ID_OUTSIDE_OUTLINE_COLOR, outsideOutlineColor.getHexColorCode() + "");
            updatedConfig.put(UIConfigurationParameters.ID_OUTSIDE_OUTLINE_COLOR_APLHA, outsideOutlineColor.getTransparency() + "");
            updatedConfig.put(UIConfigurationParameters.DETECTED_ID_OUTSIDE_OUTLINE_COLOR, detectedOutsideOutlineColor.getHexColorCode() + "");
            updatedConfig.put(UIConfigurationParameters.DETECTED_ID_OUTSIDE_OUTLINE_COLOR_ALPHA, detectedOutsideOutlineColor.getTransparency() + "");
            updatedConfig.put(UIConfigurationParameters.SHOW_INSTRUCTION, showInstruction ? "Y" : "N");
            updatedConfig.put(UIConfigurationParameters.CAPTURE_ENABLE, enableRetake ? "Y" : "N");
            updatedConfig.put(UIConfigurationParameters.FIELD_NAME, fieldName);

            autoCapture(activity, imageType, configJson, overlayBitmap, instructionId, extraDataMap, updatedConfig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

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
			params.putString("country_id", "");
			params.putString("state_id", "");
			params.putString("id_type", "");
			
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

	public void autoCapture(Activity activity, ImageType imageType,
							int width, int height, boolean showAutoCapture, boolean showCameraGrid, int darkThreshold, boolean showDebugLog, int autoCaptureTimeout) {
		autoCapture(activity, imageType, showAutoCapture, darkThreshold, 12, 35, 25, autoCaptureTimeout, 500, width,
				height, null, new ColorCode("FFFFFF", 1),
				new ColorCode("6EB24C", 1), new ColorCode("FFFFFF", 1), new ColorCode("487D95", 1), titleImageCaptureBitmap,
				false, 0, null, null, false);
	}

	public void autoCapture(final Activity activity, ImageType imageType,
							int screenWidth, int screenHeight, boolean showAutoCapture, boolean showCameraGrid, int darkThreshold, boolean showDebugLog, int autoCaptureTimeout,
							ColorCode autoCaptureBoxColor, ColorCode documentFillColor,
							ColorCode messageFontColor, ColorCode messageBoxColor, Bitmap titleImage) {
		autoCapture(activity, imageType, showAutoCapture, darkThreshold, 12, 35, 25, autoCaptureTimeout, 500,
				screenWidth, screenHeight, null, autoCaptureBoxColor, documentFillColor,
				messageFontColor, messageBoxColor, titleImage, false, 0, null, null, false);
	}

    // Image processing SDK entry point; the code below starts the ID capture screens with their UI settings.
    /**
     * Starts auto image capture with default configurations.
     *
     * @param activity       the caller activity
     * @param imageType      the type of image that needs to be processed, e.g. ImageType.FRONT
     * @param uiCustomConfig the schema for specifying all the UI properties of the Activity
     * @param additionalData additional data passed on to the capture screens
     * @param snippetField   the field name that needs to be captured if the imageType is snippet
     *                       e.g. ImageType.SNIPPET_CAPTURE
     */
    public void autoCapture(Activity activity, ImageType imageType, JSONObject uiCustomConfig, JSONObject additionalData, HashMap<String, String> snippetField) {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onAutoImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else if (null != sdkResponseListener) {
                AutoImageCaptureListener _listener = (AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                _listener.onAutoImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else {
            if (imageType.toString().equals(ImageType.SNIPPET_CAPTURE.toString()) && (snippetField == null || snippetField.isEmpty())) {
                if (null != imageProcessingResponseListener) {
                    imageProcessingResponseListener.onAutoImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
                } else if (null != sdkResponseListener) {
                    AutoImageCaptureListener _listener = (AutoImageCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener();
                    _listener.onAutoImageCaptureResultAvailable(new HashMap<>(), ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
                }
            } else {
                HashMap<String, String> primaryUIConfig = null;
                HashMap<String, String> defaultUIConfig = null;
                HashMap<String, String> primaryUILabels = null;
                HashMap<String, String> defaultUILabels = null;
                if (imageType.toString().equals(ImageType.FRONT.toString())) {
                    primaryUIConfig = UiConfigProvider.frontCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.frontDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.frontCustom().getLabels();
                    defaultUILabels = UiConfigProvider.frontDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.BACK.toString())) {
                    primaryUIConfig = UiConfigProvider.backCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.backDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.backCustom().getLabels();
                    defaultUILabels = UiConfigProvider.backDefault().getLabels();
                    if (primaryUIConfig == null || primaryUIConfig.isEmpty())
                        primaryUIConfig = UiConfigProvider.frontCustom().getUiConfig();
                    if (defaultUIConfig == null || defaultUIConfig.isEmpty())
                        defaultUIConfig = UiConfigProvider.frontDefault().getUiConfig();
                    if (primaryUILabels == null || primaryUILabels.isEmpty())
                        primaryUILabels = UiConfigProvider.frontCustom().getLabels();
                    if (defaultUILabels == null || defaultUILabels.isEmpty())
                        defaultUILabels = UiConfigProvider.frontDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.GENERIC_DOCUMENT.toString())) {
                    primaryUIConfig = UiConfigProvider.genericDocumentCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.genericDocumentDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.genericDocumentCustom().getLabels();
                    defaultUILabels = UiConfigProvider.genericDocumentDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.SNIPPET_CAPTURE.toString())) {
                    primaryUIConfig = UiConfigProvider.snippetCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.snippetDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.snippetCustom().getLabels();
                    defaultUILabels = UiConfigProvider.snippetDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                    primaryUIConfig = UiConfigProvider.slantedCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.slantedDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.slantedCustom().getLabels();
                    defaultUILabels = UiConfigProvider.slantedDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.FRONT_SECONDARY.toString())) {
                    primaryUIConfig = UiConfigProvider.frontSecondaryCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.frontSecondaryDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.frontSecondaryCustom().getLabels();
                    defaultUILabels = UiConfigProvider.frontSecondaryDefault().getLabels();
                } else if (imageType.toString().equals(ImageType.BACK_SECONDARY.toString())) {
                    primaryUIConfig = UiConfigProvider.backSecondaryCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.backSecondaryDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.backSecondaryCustom().getLabels();
                    defaultUILabels = UiConfigProvider.backSecondaryDefault().getLabels();
                } else {
                    primaryUIConfig = UiConfigProvider.frontCustom().getUiConfig();
                    defaultUIConfig = UiConfigProvider.frontDefault().getUiConfig();
                    primaryUILabels = UiConfigProvider.frontCustom().getLabels();
                    defaultUILabels = UiConfigProvider.frontDefault().getLabels();
                }
                if (primaryUILabels != null && !primaryUILabels.isEmpty())
                    customizedLabels.putAll(primaryUILabels);
                if (defaultUILabels != null && !defaultUILabels.isEmpty())
                    defaultLabels.putAll(defaultUILabels);
                boolean isPortrait = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_portrait", true);
                boolean showInstruction = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_show_instruction", true);
                boolean openCamera = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_open_camera", true);
                boolean enableLabelShadow = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_enable_label_shadow", true);
                boolean idDisableRectDrawing = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_disable_rectangle_drawing", true);

                int minimumLightThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_light_threshold", 70);
                int minimumFocusThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_min_focus_threshold", 12);
                int maximumFocusThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_max_focus_threshold", 35);
                int glarePercentThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_glare_percentage", 25);
                int idImageMaxSize = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_max_image_size", 500);
                int idFullHDHeight = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_image_height", 1170);
                int idFullHDWidth = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_image_width", 800);
                int instruction_img_res_id = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_instruction_img_resource_id", 0);
                int idImageEdgeThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_image_edge_threshold", 70);
                int idBarcodeScanMaxLimit = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "barcode_scan_max_limit", 15);
                int idMRZRetryCount = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_mrz_retry_count", 15);
                int minFocusScoreThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_focus_score", 700);
                int minSaturationScoreThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_saturation_score", 5);
                int minZoomScoreThreshold = getIntUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_zoom_score", 20);

                String idGenericDocFieldName = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_generic_doc_fieldname", "");
                String typeFaceType = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_label_text_typeface_type", "DEFAULT");
                String labelStyle = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_label_text_typeface_style", "NORMAL");
                String headerTypeFaceType = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_header_text_typeface_type", "DEFAULT");
                String headerStyle = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_header_text_typeface_style", "NORMAL");
                String headerLabelSize = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_header_text_label_size", "");
                String labelSize = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_label_text_size", "");
                String idCaptureBorder = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_border_style", "Thick");
                String country = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_country", "");
                String state = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_state", "");
                String idType = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_type", "");

                ColorCode outlineColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_outline_color", "FFFFFF", "id_outline_color_alpha", "1");
                ColorCode detectedOutlineColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_detected_id_outline_color", "6EB24C", "id_detected_id_outline_color_alpha", "1");
                ColorCode outsideOutlineColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_outside_outline_color", "FFFFFF", "id_outside_outline_color_aplha", "1");
                ColorCode detectedOutsideOutlineColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_detected_id_outside_outline_color", "487D95", "id_detected_id_outside_outline_color_alpha", "1");
                ColorCode backButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_back_button_color", "FFAD36", "id_back_button_color_alpha", "1");
                ColorCode retryButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_retry_button_color", "FFAD36", "id_retry_button_color_alpha", "1");
                ColorCode retryButtonBorderColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_retry_button_border_color", "FFAD36", "id_retry_button_border_color_alpha", "1");
                ColorCode confirmButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_confirm_button_color", "FFAD36", "id_confirm_button_color_alpha", "1");
                ColorCode confirmButtonStyle = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_confirm_button_background_color", "FFFFFF", "id_confirm_button_background_color_alpha", "1");
                ColorCode textLabelColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_label_text_color", "FFFFFF", "id_label_text_alpha", "1");
                ColorCode instButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_instruction_button_color", "FFFFFF", "id_instruction_button_alpha", "1");
                ColorCode instButtonTxtColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_instruction_button_txt_color", "487D95", "id_instruction_button_txt_alpha", "1");
                ColorCode headerTextLabelColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_header_text_label_color", "FFFFFF", "id_header_text_label_alpha", "1");
                ColorCode idCaptureButtonColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_button_color", "", "id_capture_button_alpha", "1");
                ColorCode idCaptureBackGroundColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_background_color", "", "id_capture_background_color_alpha", "50");
                ColorCode idCaptureCompleteMessageColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_capture_success_message_color", "33CC33", "id_capture_success_message_color_alpha", "1");
                ColorCode idDummyImageColor = getColorCodeConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_dummy_image_color", "5CBAEA", "id_dummy_image_color_alpha", "1");

                String titleImageBitmapBase64 = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_title_img_bitmap_base64", "");
                idTitleAlignment = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_title_label_alignment", idTitleAlignment);
                idHintMsgAlignment = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_hint_message_alignment", idHintMsgAlignment);
                idTitleImgMsgAlignment = getStringUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_title_image_alignment", idTitleImgMsgAlignment);
                hideIdCaptureTitle = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_hide_id_title_label", hideIdCaptureTitle);
                hideIdCaptureHintMsg = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_hide_id_hint_message", hideIdCaptureHintMsg);
                hideIdCaptureTitleImg = getBooleanUIConfig(uiCustomConfig, primaryUIConfig, defaultUIConfig, "id_hide_id_title_image", hideIdCaptureTitleImg);

                AppContext.setActivity(activity, true);
                ImageUtils.maxLevel = idImageMaxSize;
                if (!SdkUtils.isBlank(titleImageBitmapBase64))
                    titleImageCaptureBitmap = ImageUtils.base64ToBitmap(titleImageBitmapBase64);
                else {
                    try {
                        titleImageCaptureBitmap.recycle();
                    } catch (Exception ignored) {
                    }
                    titleImageCaptureBitmap = null;
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean(SdkConfig.capturePortraitKey, isPortrait);
                bundle.putBoolean(SdkConfig.highResImgModeKey, true);
                bundle.putInt(SdkConfig.highResImgHeightKey, idFullHDHeight);
                bundle.putInt(SdkConfig.highResImgWidthKey, idFullHDWidth);
                bundle.putString(SdkConfig.processedImageTypesKey, imageType.toString());
                bundle.putInt(SdkConfig.minLightThresholdKey, minimumLightThreshold);
                bundle.putInt(SdkConfig.minFocusThresholdKey, minimumFocusThreshold);
                bundle.putInt(SdkConfig.maxFocusThresholdKey, maximumFocusThreshold);
                bundle.putInt(SdkConfig.glarePercentThresholdKey, glarePercentThreshold);
                bundle.putInt(SdkConfig.edgeThresholdKey, idImageEdgeThreshold);
                //Customization Parameters
                bundle.putString("ID_OUTLINE_COLOR", outlineColor.getHexColorCode());
                bundle.putFloat("ID_OUTLINE_ALPHA", outlineColor.getAlpha());
                bundle.putString("DETECTED_ID_OUTLINE_COLOR", detectedOutlineColor.getHexColorCode());
                bundle.putFloat("DETECTED_ID_OUTLINE_ALPHA", detectedOutlineColor.getAlpha());
                bundle.putString("ID_OUTSIDE_OUTLINE_COLOR", outsideOutlineColor.getHexColorCode());
                bundle.putFloat("ID_OUTSIDE_OUTLINE_ALPHA", outsideOutlineColor.getAlpha());
                bundle.putString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedOutsideOutlineColor.getHexColorCode());
                bundle.putFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedOutsideOutlineColor.getAlpha());
                // generic document field name
                bundle.putString("FIELD_NAME", idGenericDocFieldName);
                // snippet field to be used for snippet capture
                bundle.putSerializable("SNIPPET_FIELD", snippetField);
                bundle.putString("TYPEFACE_TYPE", typeFaceType);
                bundle.putInt("TYPEFACE_STYLE", FontUtils.getTextStyle(labelStyle));
                //backbutton
                bundle.putString("BACK_BUTTON_COLOR", backButtonColor.getHexColorCode());
                bundle.putFloat("BACK_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(backButtonColor.getTransparency()));
                //retrybutton
                bundle.putString("RETRY_BUTTON_COLOR", retryButtonColor.getHexColorCode());
                bundle.putFloat("RETRY_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(retryButtonColor.getTransparency()));
                //retrybutton border
                bundle.putString("RETRY_BUTTON_BORDER_COLOR", retryButtonBorderColor.getHexColorCode());
                bundle.putFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA", ImageUtils.qualityToScale(retryButtonBorderColor.getTransparency()));
                //confirmbutton
                bundle.putString("CONFIRM_BUTTON_COLOR", confirmButtonColor.getHexColorCode());
                bundle.putFloat("CONFIRM_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(confirmButtonColor.getTransparency()));
                //confirmbutton background color
                bundle.putString("CONFIRM_BUTTON_STYLE", confirmButtonStyle.getHexColorCode());
                bundle.putFloat("CONFIRM_BUTTON_STYLE_ALPHA", ImageUtils.qualityToScale(confirmButtonStyle.getTransparency()));
                //text label
                bundle.putString("TEXT_LABEL_COLOR", textLabelColor.getHexColorCode());
                bundle.putFloat("TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(textLabelColor.getTransparency()));
                //Instruction button
                bundle.putString("INST_BTN_COLOR", instButtonColor.getHexColorCode());
                bundle.putFloat("INST_BTN_ALPHA", ImageUtils.qualityToScale(instButtonColor.getTransparency()));
                //Instruction button text color
                bundle.putString("INST_BTN_TXT_COLOR", instButtonTxtColor.getHexColorCode());
                bundle.putFloat("INST_BTN_TXT_ALPHA", ImageUtils.qualityToScale(instButtonTxtColor.getTransparency()));
                //header text label
                bundle.putString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor.getHexColorCode());
                bundle.putFloat("HEADER_TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(headerTextLabelColor.getTransparency()));
                bundle.putString("HEADER_TYPEFACE_TYPE", headerTypeFaceType);
                bundle.putInt("HEADER_TYPEFACE_STYLE", FontUtils.getTextStyle(headerStyle));
                //text label size
                bundle.putString("HEADER_TEXT_LABEL_SIZE", headerLabelSize);
                bundle.putString("TEXT_LABEL_SIZE", labelSize);
                //Capture Border
                bundle.putString("ID_CAPTURE_BORDER", idCaptureBorder);
                bundle.putString("idCaptureButtonColor", idCaptureButtonColor.getHexColorCode());
                bundle.putFloat("idCaptureButtonAlpha", ImageUtils.qualityToScale(idCaptureButtonColor.getTransparency()));
                bundle.putString("id_capture_background_color", idCaptureBackGroundColor.getHexColorCode());
                bundle.putFloat("id_capture_background_color_alpha", ImageUtils.qualityToScale(idCaptureBackGroundColor.getTransparency()));
                bundle.putString("id_capture_success_message_color", idCaptureCompleteMessageColor.getHexColorCode());
                bundle.putFloat("id_capture_success_message_color_alpha", ImageUtils.qualityToScale(idCaptureCompleteMessageColor.getTransparency()));
                bundle.putString("id_capture_success_message_color", idCaptureCompleteMessageColor.getHexColorCode());
                bundle.putFloat("id_capture_success_message_color_alpha", ImageUtils.qualityToScale(idCaptureCompleteMessageColor.getTransparency()));
                bundle.putString("id_dummy_image_color", idDummyImageColor.getHexColorCode());
                bundle.putFloat("id_dummy_image_color_alpha", ImageUtils.qualityToScale(idDummyImageColor.getTransparency()));
                bundle.putString("IDServerUrl", url);
                bundle.putString("loginId", loginID);
                bundle.putString("password", password);
                bundle.putString("applicationCode", SdkPaths.sdkName);
                bundle.putString("merchantId", merchantID);
                bundle.putString("productId", productID + "");
                bundle.putString("productName", productName + "");
                bundle.putString("country_id", country);
                bundle.putString("state_id", state);
                bundle.putString("id_type", idType);

                bundle.putInt("maxBarcodeScan", idBarcodeScanMaxLimit);
                bundle.putBoolean("labelShadeEnable", enableLabelShadow);
                bundle.putInt("maxMRZScanCount", idMRZRetryCount);
                bundle.putInt("laplaceFocusScore", minFocusScoreThreshold);
                bundle.putInt("idSaturationScore", minSaturationScoreThreshold);
                bundle.putInt("idZoomScore", minZoomScoreThreshold);
                bundle.putBoolean("idDisableRectDrawing", idDisableRectDrawing);

                if (null != additionalData && additionalData.length() > 0)
                    bundle.putString("additionalDataJSON", additionalData.toString());

                bundle.putString("INSTRUCTION_TYPE", "ID_INSTRUCTION");
                if (instruction_img_res_id > 0) {
                    bundle.putInt("INSTRUCTION_IMAGE_RES_ID", instruction_img_res_id);
                } else if (imageType == ImageType.FRONT) {
                    bundle.putInt("INSTRUCTION_IMAGE_RES_ID", R.drawable.id_front_instruction);
                } else if (imageType == ImageType.BACK) {
                    bundle.putInt("INSTRUCTION_IMAGE_RES_ID", R.drawable.id_back_instruction);
                } else {
                    bundle.putInt("INSTRUCTION_IMAGE_RES_ID", R.drawable.id_capture_instruction);
                }
                if (imageType.equals(ImageType.SNIPPET_CAPTURE) && !openCamera) {
                    Intent intent = new Intent(activity, SnippetCaptureActivity.class);
                    intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                    activity.startActivity(intent);
                } else if (showInstruction) {
                    if (imageType == ImageType.SLANTED_IMAGE_CAPTURE)
                        bundle.putString("RETRY_ACTIVITY_TYPE", "SLANT_IMAGE_ACTIVITY");
                    Intent intent = new Intent(activity, InstructionActivity.class);
                    intent.putExtra("INSTRUCTION_BUNDLE", bundle);
                    activity.startActivity(intent);
                } else {
                    if (imageType == ImageType.SLANTED_IMAGE_CAPTURE) {
                        Intent intent;
                        if (isPortrait)
                            intent = new Intent(activity, SlantedIdCapturePortraitActivity.class);
                        else
                            intent = new Intent(activity, SlantedIdCaptureLandscapeActivity.class);
                        intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                        activity.startActivity(intent);
                    } else {
                        if (ImageProcessingSDK.callNewIdDetection) {
                            Intent intent;
                            if (isPortrait)
                                intent = new Intent(activity, IDCaptureModelActivity.class);
                            else
                                intent = new Intent(activity, IDCaptureModelLandscapeActivity.class);
                            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                            activity.startActivity(intent);
                        } else {
                            Intent intent;
                            if (isPortrait)
                                intent = new Intent(activity, SkipImageProcessingPortraitActivity.class);
                            else
                                intent = new Intent(activity, SkipImageProcessingFotoapparat.class);
                            intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", bundle);
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        }
    }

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
			bundle.putString("applicationCode", SdkPaths.sdkName);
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
		if(!requestAccepted){
			onImageProcessingRequestComplete(null,ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
		}
		else if(!isSDKInitialized()){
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
			intent.putExtra("applicationCode", SdkPaths.sdkName);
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

    public void detectFace(final Activity activity, final Bitmap fdTitleImageBitmap, final int instructionImageResId, final JSONObject inputParameters)
            throws JSONException {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFaceDetectionResultAvailable(new HashMap<>(),
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FaceDetectionListener) getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<>(),
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }

            return;
        }

        int lighting_threshold = 60;
        if (inputParameters.has(UIConfigurationParameters.LIGHT_THRESHOLD)) {
            lighting_threshold = Integer.parseInt((String) inputParameters.get(UIConfigurationParameters.LIGHT_THRESHOLD));
        }
        int focus_threshold = 15;
        if (inputParameters.has(UIConfigurationParameters.FOCUS_THRESHOLD)) {
            focus_threshold = Integer.parseInt((String) inputParameters.get(UIConfigurationParameters.FOCUS_THRESHOLD));
        }
        int smile_threshold = 20;
        if (inputParameters.has(UIConfigurationParameters.FACE_DETECTION_THRESHOLD)) {
            smile_threshold = Integer.parseInt((String) inputParameters.get(UIConfigurationParameters.FACE_DETECTION_THRESHOLD));
        }

        int maxImageSizeInKb = 500;
        if (inputParameters.has(UIConfigurationParameters.MAX_IMAGE_SIZE)) {
            maxImageSizeInKb = Integer.parseInt((String) inputParameters.get(UIConfigurationParameters.MAX_IMAGE_SIZE));
        }

        boolean front_camera = true;
        if (inputParameters.has(UIConfigurationParameters.LAUNCH_FRONNT_CAMERA)) {
            if ("Y".equalsIgnoreCase((String) inputParameters.get(UIConfigurationParameters.LAUNCH_FRONNT_CAMERA))) {
                front_camera = true;
            } else {
                front_camera = false;
            }
        }
        boolean preview_flag = true;
        if (inputParameters.has(UIConfigurationParameters.SHOW_PREVIEW)) {
            if ("Y".equalsIgnoreCase((String) inputParameters.get(UIConfigurationParameters.SHOW_PREVIEW))) {
                preview_flag = true;
            } else {
                preview_flag = false;
            }
        }

        String faceOutlineRGB = "FF0000";
        if (inputParameters.has(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR)) {
            faceOutlineRGB = (String) inputParameters.get(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR);
        }

        String faceOutlineAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR_ALPHA)) {
            faceOutlineAlphaStr = (String) inputParameters.get(UIConfigurationParameters.FACE_OUTLINE_HEX_COLOR_ALPHA);
        }
        ColorCode faceDetectionColor = new ColorCode(faceOutlineRGB, Integer.parseInt(faceOutlineAlphaStr));

        String detectedFaceOutlineRGB = "6EB24C";
        if (inputParameters.has(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR)) {
            detectedFaceOutlineRGB = (String) inputParameters.get(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR);
        }

        String detectedFaceOutlineAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR_ALPHA)) {
            detectedFaceOutlineAlphaStr = (String) inputParameters.get(UIConfigurationParameters.DETECTED_FACE_OUTLINE_HEX_COLOR_ALPHA);
        }
        ColorCode detectedFaceDetectionColor = new ColorCode(detectedFaceOutlineRGB, Integer.parseInt(detectedFaceOutlineAlphaStr));

        String outsideFaceOutlineRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR)) {
            outsideFaceOutlineRGB = (String) inputParameters.get(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR);
        }
        String outsideFaceOutlineAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR_ALPHA)) {
            outsideFaceOutlineAlphaStr = (String) inputParameters.get(UIConfigurationParameters.OUTSIDE_FACE_OUTLINE_COLOR_ALPHA);
        }
        ColorCode outsideFaceDetectionColor = new ColorCode(outsideFaceOutlineRGB, Integer.parseInt(outsideFaceOutlineAlphaStr));

        String detectedOutsideFaceOutlineRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR)) {
            detectedOutsideFaceOutlineRGB = (String) inputParameters.get(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR);
        }
        String detectedOutsideFaceOutlineAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR_ALPHA)) {
            detectedOutsideFaceOutlineAlphaStr = (String) inputParameters.get(UIConfigurationParameters.DETECTED_FACE_OUTSIDE_COLOR_ALPHA);
        }
        ColorCode detectedOutsideFaceDetectionColor = new ColorCode(detectedOutsideFaceOutlineRGB, Integer.parseInt(detectedOutsideFaceOutlineAlphaStr));

        boolean show_instruction = true;
        if (inputParameters.has(UIConfigurationParameters.SHOW_INSTRUCTION)) {
            if ("Y".equalsIgnoreCase((String) inputParameters.get(UIConfigurationParameters.SHOW_INSTRUCTION))) {
                show_instruction = true;
            } else {
                show_instruction = false;
            }
        }
        boolean toggle_camera_flag = false;
        if (inputParameters.has(UIConfigurationParameters.TOGGLE_CAMERA)) {
            if ("Y".equalsIgnoreCase((String) inputParameters.get(UIConfigurationParameters.TOGGLE_CAMERA))) {
                toggle_camera_flag = true;
            } else {
                toggle_camera_flag = false;
            }
        }

        String typefaceType = "DEFAULT";
        Typeface typeface = Typeface.DEFAULT;
        if (inputParameters.has(UIConfigurationParameters.TYPEFACE_TYPE)) {
            typefaceType = (String) inputParameters.get(UIConfigurationParameters.TYPEFACE_TYPE);
            typeface = Typeface.MONOSPACE;
        }

        int typefaceStyle;
        if (inputParameters.has(UIConfigurationParameters.TYPEFACE_STYLE)) {
            typefaceStyle = FontUtils.getTextStyle((String) inputParameters.get(UIConfigurationParameters.TYPEFACE_STYLE));
        } else {
            typefaceStyle = FontUtils.getTextStyle("");
        }

        String backBtnRGB = "FFAD36";
        if (inputParameters.has(UIConfigurationParameters.BACK_BUTTON_COLOR)) {
            backBtnRGB = (String) inputParameters.get(UIConfigurationParameters.BACK_BUTTON_COLOR);
        }

        String alphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.BACK_BUTTON_COLOR_ALPHA)) {
            alphaStr = (String) inputParameters.get(UIConfigurationParameters.BACK_BUTTON_COLOR_ALPHA);
        }
        ColorCode backColor = new ColorCode(backBtnRGB, Integer.parseInt(alphaStr));

        String retryBtnRGB = "FFAD36";
        if (inputParameters.has(UIConfigurationParameters.RETRY_BUTTON_COLOR)) {
            retryBtnRGB = (String) inputParameters.get(UIConfigurationParameters.RETRY_BUTTON_COLOR);
        }
        String retryAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.RETRY_BUTTON_COLOR_ALPHA)) {
            retryAlphaStr = (String) inputParameters.get(UIConfigurationParameters.RETRY_BUTTON_COLOR_ALPHA);
        }
        ColorCode retryColor = new ColorCode(retryBtnRGB, Integer.parseInt(retryAlphaStr));

        String retryBtnBdrRGB = "FFAD36";
        if (inputParameters.has(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR)) {
            retryBtnBdrRGB = (String) inputParameters.get(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR);
        }

        String retryBdrAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR_ALPHA)) {
            retryBdrAlphaStr = (String) inputParameters.get(UIConfigurationParameters.RETRY_BUTTON_BORDER_COLOR_ALPHA);
        }
        ColorCode retryBtnBorderColor = new ColorCode(retryBtnBdrRGB, Integer.parseInt(retryBdrAlphaStr));

        String confirmBtnRGB = "FFAD36";
        if (inputParameters.has(UIConfigurationParameters.CONFIRM_BUTTON_COLOR)) {
            confirmBtnRGB = (String) inputParameters.get(UIConfigurationParameters.CONFIRM_BUTTON_COLOR);
        }

        String confirmBtnAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.CONFIRM_BUTTON_COLOR_ALPHA)) {
            confirmBtnAlphaStr = (String) inputParameters.get(UIConfigurationParameters.CONFIRM_BUTTON_COLOR_ALPHA);
        }
        ColorCode confirmColor = new ColorCode(confirmBtnRGB, Integer.parseInt(confirmBtnAlphaStr));

        String confirmBtnStyleRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.CONFIRM_BUTTON_STYLE)) {
            confirmBtnStyleRGB = (String) inputParameters.get(UIConfigurationParameters.CONFIRM_BUTTON_STYLE);
        }

        String confirmBtnStyleAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.CONFIRM_BUTTON_STYLE_ALPHA)) {
            confirmBtnStyleAlphaStr = (String) inputParameters.get(UIConfigurationParameters.CONFIRM_BUTTON_STYLE_ALPHA);
        }
        ColorCode confirmStyleColor = new ColorCode(confirmBtnStyleRGB, Integer.parseInt(confirmBtnStyleAlphaStr));

        String textLblRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.TEXT_LABEL_COLOR)) {
            textLblRGB = (String) inputParameters.get(UIConfigurationParameters.TEXT_LABEL_COLOR);
        }

        String textLblAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.TEXT_LABEL_ALPHA)) {
            textLblAlphaStr = (String) inputParameters.get(UIConfigurationParameters.TEXT_LABEL_ALPHA);
        }
        ColorCode labelColor = new ColorCode(textLblRGB, Integer.parseInt(textLblAlphaStr));

        String instructionBtnRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_COLOR)) {
            instructionBtnRGB = (String) inputParameters.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_COLOR);
        }

        String instructionBtnAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_ALPHA)) {
            instructionBtnAlphaStr = (String) inputParameters.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_ALPHA);
        }
        ColorCode instructionButton = new ColorCode(instructionBtnRGB, Integer.parseInt(instructionBtnAlphaStr));

        String instructionBtnTxtRGB = "487D95";
        if (inputParameters.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_COLOR)) {
            instructionBtnTxtRGB = (String) inputParameters.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_COLOR);
        }

        String instructionBtnTxtAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_ALPHA)) {
            instructionBtnTxtAlphaStr = (String) inputParameters.get(UIConfigurationParameters.INSTRUCTIN_BUTTON_TXT_ALPHA);
        }
        String faceContoursType = "Zero";
        if (inputParameters.has(UIConfigurationParameters.FACE_CONTOURS)) {
            faceContoursType = (String) inputParameters.get(UIConfigurationParameters.FACE_CONTOURS);
        }
        
        ColorCode instructionButtonText = new ColorCode(instructionBtnTxtRGB, Integer.parseInt(instructionBtnTxtAlphaStr));

        String headerTextLabelRGB = "FFFFFF";
        if (inputParameters.has(UIConfigurationParameters.HEADER_TEXT_LABEL_COLOR)) {
            headerTextLabelRGB = (String) inputParameters.get(UIConfigurationParameters.HEADER_TEXT_LABEL_COLOR);
        }
        String headerTextLabelAlphaStr = "1";
        if (inputParameters.has(UIConfigurationParameters.HEADER_TEXT_LABEL_ALPHA)) {
            headerTextLabelAlphaStr = (String) inputParameters.get(UIConfigurationParameters.HEADER_TEXT_LABEL_ALPHA);
        }

        ColorCode headerTextLabelColor = new ColorCode(headerTextLabelRGB, Integer.parseInt(headerTextLabelAlphaStr));
        String headerTypefaceType = "DEFAULT";
        if (inputParameters.has(UIConfigurationParameters.HEADER_TYPEFACE_TYPE)) {
            headerTypefaceType = (String) inputParameters.get(UIConfigurationParameters.HEADER_TYPEFACE_TYPE);
        }

        int headerTypefaceStyle;
        if (inputParameters.has(UIConfigurationParameters.HEADER_TYPEFACE_STYLE)) {
            headerTypefaceStyle = FontUtils.getTextStyle((String) inputParameters.get(UIConfigurationParameters.HEADER_TYPEFACE_STYLE));
        } else {
            headerTypefaceStyle = FontUtils.getTextStyle("");
        }

        String textLabelSize = "";
        if (inputParameters.has(UIConfigurationParameters.HEADER_TEXT_LABEL_SIZE)) {
            textLabelSize = (String) inputParameters.get(UIConfigurationParameters.HEADER_TEXT_LABEL_SIZE);
        }
        String messageLabelSize = "";
        if (inputParameters.has(UIConfigurationParameters.TEXT_LABEL_SIZE)) {
            messageLabelSize = (String) inputParameters.get(UIConfigurationParameters.TEXT_LABEL_SIZE);
        }

        if (inputParameters.has(UIConfigurationParameters.FACE_TITLE_ON_TOP)) {
            fdTitleOnTop = ((String) inputParameters.get(UIConfigurationParameters.FACE_TITLE_ON_TOP)).equals("Y");
        } else {
            fdTitleOnTop = false;
        }

        if (inputParameters.has(UIConfigurationParameters.FACE_HINT_MESSAGE_ON_TOP)) {
            fdHintOnTop = ((String) inputParameters.get(UIConfigurationParameters.FACE_HINT_MESSAGE_ON_TOP)).equals("Y");
        } else {
            fdHintOnTop = false;
        }

        String showCustomUi = "", faceOutlineImgId = "", faceOutsideOutlineImgId = "",
                faceProgressBarImages = "", faceProgressBarDelay = "", faceTurnArrowList = "",
                faceToggleCameraIcon = "";

        if (inputParameters.has("fd_show_custom_ui")) {
            showCustomUi = (String) inputParameters.get("fd_show_custom_ui");
        }
        if (inputParameters.has("fd_face_outline_image_id")) {
            faceOutlineImgId = (String) inputParameters.get("fd_face_outline_image_id");
        }
        if ((inputParameters.has("fd_outside_face_outline_image_id"))) {
            faceOutsideOutlineImgId = (String) inputParameters.get("fd_outside_face_outline_image_id");
        }
        if ((inputParameters.has("fd_face_outline_progress_images"))) {
            faceProgressBarImages = (String) inputParameters.get("fd_face_outline_progress_images");
        }
        if ((inputParameters.has("fd_face_outline_progress_images_delay"))) {
            faceProgressBarDelay = (String) inputParameters.get("fd_face_outline_progress_images_delay");
        }
        if ((inputParameters.has("fd_face_turn_arrow_list"))) {
            faceTurnArrowList = (String) inputParameters.get("fd_face_turn_arrow_list");
        }
        if ((inputParameters.has("fd_toggle_camera_button_icon"))) {
            faceToggleCameraIcon = (String) inputParameters.get("fd_toggle_camera_button_icon");
        }
        boolean isMlKit = true;

        int leftdelta = 25;
        int rightdelta = 25;
        int updelta = 8;
        int downdelta = 12;
        int GLARE_THRESHOLD = 10;

        if (faceDetectionColor == null) {
            faceDetectionColor = new ColorCode("FF0000", 1);
        }
        if (detectedFaceDetectionColor == null) {
            detectedFaceDetectionColor = new ColorCode("6EB24C", 1);
        }
        if (outsideFaceDetectionColor == null) {
            outsideFaceDetectionColor = new ColorCode("FFFFFF", 1);
        }
        if (detectedOutsideFaceDetectionColor == null) {
            detectedOutsideFaceDetectionColor = new ColorCode("FFFFFF", 1);
        }

        AppContext.setActivity(activity, true);

        ImageUtils.maxLevel = maxImageSizeInKb;

        ImageProcessingSDK.fdTitleImageBitmap = fdTitleImageBitmap;
        Bundle extras = new Bundle();
        //FOR FACE DETECTION
        extras.putInt("LEFT_DELTA", leftdelta);
        extras.putInt("RIGHT_DELTA", rightdelta);
        extras.putInt("UP_DELTA", updelta);
        extras.putInt("DOWN_DELTA", downdelta);
        extras.putInt("GLARE_THRESHOLD", GLARE_THRESHOLD);
        extras.putInt("LIGHT_THRESHOLD", lighting_threshold);
        extras.putInt("FOCUS_THRESHOLD", focus_threshold);
        extras.putInt("SMILE_THRESHOLD", smile_threshold);
        extras.putBoolean("LAUNCH_FRONT_CAMERA", front_camera);
        extras.putBoolean("SHOW_PREVIEW_SCREEN", preview_flag);
        extras.putString("FACE_OUTLINE_COLOR", faceDetectionColor.getHexColorCode());
        extras.putFloat("FACE_OUTLINE_COLOR_ALPHA", faceDetectionColor.getAlpha());
        extras.putString("DETECTED_FACE_OUTLINE_COLOR", detectedFaceDetectionColor.getHexColorCode());
        extras.putFloat("DETECTED_FACE_OUTLINE_COLOR_ALPHA", detectedFaceDetectionColor.getAlpha());
        extras.putString("OUTSIDE_FACE_OUTLINE_COLOR", outsideFaceDetectionColor.getHexColorCode());
        extras.putFloat("OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outsideFaceDetectionColor.getAlpha());
        extras.putString("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR", detectedOutsideFaceDetectionColor.getHexColorCode());
        extras.putFloat("DETECTED_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", detectedOutsideFaceDetectionColor.getAlpha());

        extras.putString("TYPEFACE_TYPE", typefaceType);
        extras.putInt("TYPEFACE_STYLE", typefaceStyle);

        extras.putString("BACK_BUTTON_COLOR", backColor.getHexColorCode());
        extras.putFloat("BACK_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(backColor.getTransparency()));

        extras.putString("RETRY_BUTTON_COLOR", retryColor.getHexColorCode());
        extras.putFloat("RETRY_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(retryColor.getTransparency()));

        extras.putString("RETRY_BUTTON_BORDER_COLOR", retryBtnBorderColor.getHexColorCode());
        extras.putFloat("RETRY_BUTTON_BORDER_COLOR_ALPHA", ImageUtils.qualityToScale(retryBtnBorderColor.getTransparency()));

        extras.putString("CONFIRM_BUTTON_COLOR", confirmColor.getHexColorCode());
        extras.putFloat("CONFIRM_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(confirmColor.getTransparency()));

        extras.putString("CONFIRM_BUTTON_STYLE", confirmStyleColor.getHexColorCode());
        extras.putFloat("CONFIRM_BUTTON_STYLE_ALPHA", ImageUtils.qualityToScale(confirmStyleColor.getTransparency()));

        extras.putString("TEXT_LABEL_COLOR", labelColor.getHexColorCode());
        extras.putFloat("TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(labelColor.getTransparency()));

        extras.putString("INST_BTN_COLOR", instructionButton.getHexColorCode());
        extras.putFloat("INST_BTN_ALPHA", ImageUtils.qualityToScale(instructionButton.getTransparency()));

        extras.putString("INST_BTN_TXT_COLOR", instructionButtonText.getHexColorCode());
        extras.putFloat("INST_BTN_TXT_ALPHA", ImageUtils.qualityToScale(instructionButtonText.getTransparency()));

        extras.putString("HEADER_TEXT_LABEL_COLOR", headerTextLabelColor.getHexColorCode());
        extras.putFloat("HEADER_TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(headerTextLabelColor.getTransparency()));

        extras.putString("HEADER_TYPEFACE_TYPE", headerTypefaceType);
        extras.putInt("HEADER_TYPEFACE_STYLE", headerTypefaceStyle);

        extras.putString("HEADER_TEXT_LABEL_SIZE", textLabelSize);
        extras.putString("TEXT_LABEL_SIZE", messageLabelSize);

        extras.putString("INSTRUCTION_TYPE", "FACE_INSTRUCTION");
        extras.putInt("INSTRUCTION_IMAGE_RES_ID", instructionImageResId);

        extras.putBoolean("ALLOW_BOTH_CAMERA", toggle_camera_flag);

        extras.putString("FACE_CONTOURS", faceContoursType);

        extras.putString("SHOW_CUSTOM_UI", showCustomUi);
        extras.putString("FACE_OUTLINE_IMG_ID", faceOutlineImgId);
        extras.putString("FACE_OUTSIDE_OUTLINE_IMG_ID", faceOutsideOutlineImgId);
        extras.putString("FACE_PROGRESS_IMAGES", faceProgressBarImages);
        extras.putString("FACE_PROGRESS_BAR_DELAY", faceProgressBarDelay);
        extras.putString("FACE_TURN_ARROW_LIST", faceTurnArrowList);
        extras.putString("FACE_TOGGLE_CAMERA_ICON", faceToggleCameraIcon);

        if (show_instruction) {
            Intent intent = new Intent(activity, InstructionActivity.class);
            if (isMlKit) {
                extras.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
            }
            intent.putExtra("INSTRUCTION_BUNDLE", extras);
            activity.startActivity(intent);
        } else {

            Intent intent = null;
            if (isMlKit) {
                intent = new Intent(activity, FaceContourDetectionActivity.class);
            } else {
                intent = new Intent(activity, FaceDetectionActivity.class);
            }

            intent.putExtra("FACE_DETECTION_BUNDLE", extras);

            intent.putExtra("LEFT_DELTA", leftdelta);
            intent.putExtra("RIGHT_DELTA", rightdelta);
            intent.putExtra("UP_DELTA", updelta);
            intent.putExtra("DOWN_DELTA", downdelta);

            activity.startActivity(intent);
        }
    }

    public void detectFace(final Activity activity, final JSONObject inputParameters) {
        detectFace(activity, inputParameters, null);
    }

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
      faceDetectionBundle.putBoolean("IS_PASSIVE_FACE_DETECTION", NEW_FD_ACTIVITY);
      instructionIntent.putExtra("INSTRUCTION_BUNDLE", faceDetectionBundle);
      appActivity.startActivity(instructionIntent);
    } else {
      Intent faceDetectionIntent = null;
      if ( NEW_FD_ACTIVITY ) {

        faceDetectionIntent = new Intent(appActivity, PassiveFaceDetectionActivity.class);
        faceDetectionIntent.putExtra("APP_MODE", FaceProcessor.CaptureMode.LivenessPrediction);
      }
      else {
        faceDetectionIntent = new Intent(appActivity, FaceDetectionActivity.class);
      }
      faceDetectionIntent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
      faceDetectionIntent.putExtra(LEFT_DELTA, leftDelta);
      faceDetectionIntent.putExtra(RIGHT_DELTA, rightDelta);
      faceDetectionIntent.putExtra(UP_DELTA, upDelta);
      faceDetectionIntent.putExtra(DOWN_DELTA, downDelta);
      appActivity.startActivity(faceDetectionIntent);
    }

	}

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

		if (!isContinueSubmit) {
			onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
		} else if (!isSDKInitialized()) {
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
			} else if (idImageType != null && idImageType.contains(IDImageType.PROCESSED_ID_FRONT.getIDImageType())
					&& !SessionState.extraMetadata.containsKey(ImageType.FRONT_PROCESSED.toString())) {
				onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE));
			} else if (metadata != null && metadata.length() > 0 && !isJSONKeyValidForXML(metadata.keys())) {
				onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
			} else if (employeeDataJSON != null && employeeDataJSON.length() > 0 && !isJSONKeyValidForXML(employeeDataJSON.keys())) {
				onFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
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
				intent.putExtra("applicationCode", SdkPaths.sdkName);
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
				intent.putExtra("applicationCode", SdkPaths.sdkName);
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
				FormData.getFingerprintTemplates().isEmpty() &&
				FormData.getEncryptedVoiceData().isEmpty()) {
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
			intent.putExtra("applicationCode", SdkPaths.sdkName);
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
			intent.putExtra("applicationCode", SdkPaths.sdkName);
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

		if (!isContinueSubmit) {
			onImageProcessingAndFaceMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
		} else if (!isSDKInitialized()) {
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
				intent.putExtra("applicationCode", SdkPaths.sdkName);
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
			if (null != imageProcessingResponseListener) {
				imageProcessingSDK.getImageProcessingResponseListener().genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			} else {
				((GenericApiCallResponseListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
			}
		} else if (!isNetworkAvailable(activity)) {
			if (null != imageProcessingResponseListener) {
				imageProcessingSDK.getImageProcessingResponseListener().genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			} else {
				((GenericApiCallResponseListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).genericApiCallResponse(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
			}
		} else if (metadata != null && metadata.length() > 0 && !isJSONKeyValidForXML(metadata.keys())) {
			if (null != imageProcessingResponseListener) {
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
				metadata.put("applicationCode", SdkPaths.sdkName);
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

    public void idValidationAndMatchVideo(Activity context, String countryID, String stateID, IdType idType, JSONObject metaDataJson,
                                          JSONObject employeeDataJson, boolean shouldFinalSubmit, boolean isNewUser){
        // Only one image and video matching request may run at a time
        boolean isRunning = ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.PROCESS_IMAGE_MATCH_VIDEO);
        if (isRunning)
            ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.PROCESS_IMAGE_MATCH_VIDEO);
        if (!isRunning) {
            onImageProcessingAndVideoMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
        } else if (!isSDKInitialized()) {
            onImageProcessingAndVideoMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(context)) {
            onImageProcessingAndVideoMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));

        } else if (metaDataJson != null && metaDataJson.length() > 0 && !isJSONKeyValidForXML(metaDataJson.keys())) {

            onImageProcessingAndVideoMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
        }
        // Validating if correct Service ID is passed in metadata as Key
        else if (!isCorrectServiceID(metaDataJson)) {
            Response errorResponse = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            errorResponse.setStatusMessage(errorResponse.getStatusMessage() + SERVICE_ID_ERROR);
            onImageProcessingAndVideoMatchingRequestComplete(null, errorResponse);
        } else {
            try {
                if (employeeDataJson != null) {
                    if (!employeeDataJson.has("Company_ID")) {
                        employeeDataJson.put("Company_ID", companyId);
                    }
                } else {
                    employeeDataJson = new JSONObject();
                    employeeDataJson.put("Company_ID", companyId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isNewUser)
                SessionState.resetSessionId();
            Intent intent = new Intent(context, IDValidationAndVideoMatchingActivity.class);
            intent.putExtra("Environment", "");
            intent.putExtra("loginId", loginID);
            intent.putExtra("password", password);
            intent.putExtra("applicationCode", SdkPaths.sdkName);
            intent.putExtra("merchantId", merchantID);
            intent.putExtra("productId", productID + "");
            intent.putExtra("productName", productName + "");
            intent.putExtra("IDServerUrl", url);
            intent.putExtra("country_id", !SdkUtils.isBlank(countryID) ? countryID : "");
            intent.putExtra("state_id", !SdkUtils.isBlank(stateID) ? stateID : "");
            if (null != idType)
                intent.putExtra("id_type", idType.getIdType().toString());
            else
                intent.putExtra("id_type", "");
            if (null != metaDataJson && metaDataJson.length() > 0)
                intent.putExtra("additionalDataJSON", metaDataJson.toString());
            if (null != employeeDataJson && employeeDataJson.length() > 0)
                intent.putExtra("employeeDataJSON", employeeDataJson.toString());
            intent.putExtra("final_submit", shouldFinalSubmit);
            intent.putExtra("clear_form_key", isNewUser);
            context.startActivity(intent);
        }
    }

    /**
     * detect card
     *
     * @param context
     *
     */
    public void detectCard(Activity context) {
        detectCard(context, null);
    }

    public void detectCard(Activity context, JSONObject metaDataJson) {
        detectCard(context, metaDataJson, null);
    }

    public void detectCard(Activity context, JSONObject metaDataJson, JSONObject billingDetails) {
        boolean showEmbossCard = getBooleanUIConfig(billingDetails, null, null, "card_is_embossed_card", true);
        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCardDetectionResultAvailable(null,ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            else
                ((CardCaptureListener) getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(context)) {
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCardDetectionResultAvailable(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            else
                ((CardCaptureListener) getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
        }else if(!showEmbossCard){
            Bundle params = new Bundle();
            params.putString("loginId", loginID);
            params.putString("password", password);
            params.putString("applicationCode", SdkPaths.sdkName);
            params.putString("merchantId", merchantID);
            params.putString("productId", productID + "");
            params.putString("productName", productName + "");
            params.putString("IDServerUrl", url);
            if(null != metaDataJson && metaDataJson.length()>0)
                params.putString("additionalDataJSON",metaDataJson.toString());
            Intent intent = new Intent(context, CardDetectionModelActivity.class);
            intent.putExtra("CARD_DETECTION_BUNDLE",params);
            context.startActivity(intent);

        }
        else {
            Intent intent = new Intent(context, CardDetectionActivity.class);
            intent.putExtra("Environment", "");
            intent.putExtra("loginId", loginID);
            intent.putExtra("password", password);
            intent.putExtra("applicationCode", SdkPaths.sdkName);
            intent.putExtra("merchantId", merchantID);
            intent.putExtra("productId", productID + "");
            intent.putExtra("productName", productName + "");
            intent.putExtra("IDServerUrl", url);
            if(null != metaDataJson && metaDataJson.length()>0)
                intent.putExtra("additionalDataJSON",metaDataJson.toString());
            context.startActivity(intent);
        }
    }

    /**
     * capture proof of address with auto edge detection
     *
     * @param context
     */
    public void captureProofOfAddress(Activity context) {
        captureProofOfAddress(context, true);
    }

    /**
     * capture proof of address with auto edge detection
     *
     * @param context
     * @param autoCapture {@code true/false} for auto/manual capture
     */
    public void captureProofOfAddress(Activity context, boolean autoCapture) {
        captureProofOfAddress(context, autoCapture, 70, 12, 35, 25, 60, 500, 1170, 800);
    }
    /**
     * capture proof of address with auto edge detection
     *
     * @param context
     * @param autoCapture {@code true/false} for auto/manual capture
     */
    public void captureProofOfAddress(Activity context, boolean autoCapture,int expectedWidth, int expectedHeight,int dbRegionHeightMin,int dbRegionHeightMax,int dbRegionWidthMin,int dbRegionWidthMax,int imageWidth, int imageHeight) {
        captureProofOfAddress(context, autoCapture, expectedWidth, expectedHeight, dbRegionHeightMin, dbRegionHeightMax, dbRegionWidthMin, dbRegionWidthMax, imageWidth, imageHeight, null);
    }

    public void captureProofOfAddress(Activity context, boolean autoCapture, int expectedWidth, int expectedHeight,
                                      int dbRegionHeightMin, int dbRegionHeightMax, int dbRegionWidthMin,
                                      int dbRegionWidthMax, int imageWidth, int imageHeight, JSONObject metaDataJson) {
        captureProofOfAddress(context, autoCapture, expectedWidth, expectedHeight, dbRegionHeightMin, dbRegionHeightMax,
                dbRegionWidthMin, dbRegionWidthMax, imageWidth, imageHeight, metaDataJson, new ColorCode("FFFFFF",1),
                new ColorCode("6EB24C",1), new ColorCode("FFFFFF",1));
    }

    public void captureProofOfAddress(Activity context, boolean autoCapture, int expectedWidth, int expectedHeight,
                                      int dbRegionHeightMin, int dbRegionHeightMax, int dbRegionWidthMin,
                                      int dbRegionWidthMax, int imageWidth, int imageHeight, JSONObject metaDataJson,
                                      ColorCode textColor, ColorCode backgroundColor, ColorCode textFieldBackground) {
            captureProofOfAddress(context, autoCapture, expectedWidth, expectedHeight, dbRegionHeightMin, dbRegionHeightMax,
                    dbRegionWidthMin, dbRegionWidthMax, imageWidth, imageHeight, metaDataJson, textColor,
                    backgroundColor, textFieldBackground, new ColorCode("487D95",1),null);
            }

    public void captureProofOfAddress(Activity context, boolean autoCapture, int expectedWidth,
                                      int expectedHeight,int dbRegionHeightMin,int dbRegionHeightMax,int dbRegionWidthMin,
                                      int dbRegionWidthMax,int imageWidth, int imageHeight, JSONObject metaDataJson,
                                      ColorCode textColor, ColorCode backgroundColor, ColorCode textFieldBackground,
                                      ColorCode buttonColor, Bitmap overlayImage) {
        captureProofOfAddress(context, autoCapture, expectedWidth, expectedHeight, dbRegionHeightMin, dbRegionHeightMax,
                dbRegionWidthMin, dbRegionWidthMax, imageWidth, imageHeight, metaDataJson, textColor,
                backgroundColor, textFieldBackground, buttonColor, overlayImage, false, 0);
    }

    public void captureProofOfAddress(Activity context, boolean autoCapture, int expectedWidth,
                                      int expectedHeight,int dbRegionHeightMin,int dbRegionHeightMax,int dbRegionWidthMin,
                                      int dbRegionWidthMax,int imageWidth, int imageHeight, JSONObject metaDataJson,
                                      ColorCode textColor, ColorCode backgroundColor, ColorCode textFieldBackground,
                                      ColorCode buttonColor, Bitmap overlayImage, boolean showCaptureLayout, int captureRetries) {
        if (!isSDKInitialized()) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCaptureProofOfAddressResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            else
                ((ProofOfAddressResultListener) getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(context)) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCaptureProofOfAddressResultAvailable(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            else
                ((ProofOfAddressResultListener) getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));

        } else if (metaDataJson != null && metaDataJson.length() > 0 && !isJSONKeyValidForXML(metaDataJson.keys())) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCaptureProofOfAddressResultAvailable(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            else
                ((ProofOfAddressResultListener) getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
        }
        // Validating if correct Service ID is passed in metadata as Key
        else if (!isCorrectServiceID(metaDataJson)) {
            Response errorResponse = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            errorResponse.setStatusMessage(errorResponse.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCaptureProofOfAddressResultAvailable(null, errorResponse);
            else
                ((ProofOfAddressResultListener) getInstance().getSDKResponseListener()).onCaptureProofOfAddressResultAvailable(null, errorResponse);

        } else {
            autoCapture(context, ImageType.POA_IMAGE, autoCapture, expectedWidth, expectedHeight,
                    dbRegionHeightMin, dbRegionHeightMax, dbRegionWidthMin, dbRegionWidthMax, imageWidth,
                    imageHeight, metaDataJson, textColor, backgroundColor, textFieldBackground, buttonColor,
                    overlayImage, showCaptureLayout, captureRetries);
        }
    }

    /**
     * verify address for the captured image(poa image)
     */
    public void verifyAddress(Activity context,
                   final JSONObject metaDataJson, final JSONObject employeeDataJson, boolean shouldDraft, boolean isNewUser,boolean shouldFinalSubmit) {
        if(!isSDKInitialized()){

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyAddressFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            else
                ((VerifyAddressListener) getInstance().getSDKResponseListener()).onVerifyAddressFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(context)) {
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyAddressFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            else
                ((VerifyAddressListener) getInstance().getSDKResponseListener()).onVerifyAddressFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));

        } else if (employeeDataJson != null && employeeDataJson.length() > 0 && !isJSONKeyValidForXML(employeeDataJson.keys())) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyAddressFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            else
                ((VerifyAddressListener) getInstance().getSDKResponseListener()).onVerifyAddressFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
        } else if (FormData.getProofOfAddressImage() == null) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyAddressFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
            else
                ((VerifyAddressListener) getInstance().getSDKResponseListener()).onVerifyAddressFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.IMAGE_NOT_CAPTURED));
        }
        // Validating if correct Service ID is passed as Key
        else if (!isCorrectServiceID(employeeDataJson)) {
            Response errorResponse = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            errorResponse.setStatusMessage(errorResponse.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyAddressFinished(null, errorResponse);
            else
                ((VerifyAddressListener) getInstance().getSDKResponseListener()).onVerifyAddressFinished(null, errorResponse);
        } else {
            JSONObject employeeDataJsonCopy = null != employeeDataJson ? employeeDataJson : new JSONObject();
            JSONObject metaDataJsonCopy = null != metaDataJson ? metaDataJson : new JSONObject();
            new VerifyAddressTask(
                    context, loginID, password, url,
                    merchantID, String.valueOf(productID), productName, metaDataJsonCopy.toString(), employeeDataJsonCopy.toString(), shouldDraft, isNewUser, shouldFinalSubmit
            ).execute();

        }
    }

    /**
     * creates an employee from the captured data
     */
    public void createEmployee(Activity context, final JSONObject metaDataJson, final JSONObject employeeDataJson, boolean shouldFinalSubmit, boolean isNewUser) {
        if (!isSDKInitialized()) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCreateEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            else
                ((CreateEmployeeListener) getInstance().getSDKResponseListener()).onCreateEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(context)) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCreateEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            else
                ((CreateEmployeeListener) getInstance().getSDKResponseListener()).onCreateEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));

        } else if (metaDataJson != null && metaDataJson.length() > 0 && !isJSONKeyValidForXML(metaDataJson.keys())) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCreateEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            else
                ((CreateEmployeeListener) getInstance().getSDKResponseListener()).onCreateEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));

        }
        // Validating if correct Service ID is passed as Key
        else if (!isCorrectServiceID(employeeDataJson)) {
            Response errorResponse = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            errorResponse.setStatusMessage(errorResponse.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCreateEmployeeFinished(null, errorResponse);
            else
                ((CreateEmployeeListener) getInstance().getSDKResponseListener()).onCreateEmployeeFinished(null, errorResponse);

        } else {
            JSONObject employeeDataJsonCopy = null != employeeDataJson ? employeeDataJson : new JSONObject();
            JSONObject metaDataJsonCopy = metaDataJson;
            try {
                if (metaDataJsonCopy != null) {
                    if (!metaDataJsonCopy.has("Company_ID")) {
                        metaDataJsonCopy.put("Company_ID", companyId);
                    }
                } else {
                    metaDataJsonCopy = new JSONObject();
                    metaDataJsonCopy.put("Company_ID", companyId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isNewUser)
                SessionState.resetSessionId();
            new EmployeeCreateTask(
                    context, loginID, password, url,
                    merchantID, String.valueOf(productID), productName,
                    null, null,
                    metaDataJsonCopy.toString(), employeeDataJsonCopy.toString(), shouldFinalSubmit)
                    .execute();
        }
    }

    /**
     * verifies an enrolled employee against the captured face, fingerprint or voice data
     */
    public void verifyEmployee(Activity context, String ippvID, final JSONObject metaDataJson,
                               boolean updateTemplate, boolean isNewUser) {
        if (!isSDKInitialized()) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            else
                ((VerifyEmployeeListener) getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(context)) {
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            else
                ((VerifyEmployeeListener) getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));

        } else if (metaDataJson != null && metaDataJson.length() > 0 && !isJSONKeyValidForXML(metaDataJson.keys())) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            else
                ((VerifyEmployeeListener) getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));

        } else if (SdkUtils.isBlank(SessionState.metadata.get(FaceImageType.FACE.toString())) && FormData.getFingerprintTemplates().isEmpty() && FormData.getEncryptedVoiceData().isEmpty()) {

            if (null != imageProcessingResponseListener) {
                Response errorResponse = ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE);
                errorResponse.setStatusMessage(errorResponse.getStatusMessage() + ": Fingerprint, Face or Voice");
                imageProcessingResponseListener.onVerifyEmployeeFinished(null,
                        errorResponse);
            } else {
                Response errorResponse = ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE);
                errorResponse.setStatusMessage(errorResponse.getStatusMessage() + ": Fingerprint, Face or Voice");
                ((VerifyEmployeeListener) getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(null,
                        errorResponse);
            }
        } else if (SdkUtils.isBlank(ippvID)) {

            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE));
            else
                ((VerifyEmployeeListener) getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE));

        }
        // Validating if correct Service ID is passed in metadata as Key
        else if (!isCorrectServiceID(metaDataJson)) {
            Response errorResponse = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            errorResponse.setStatusMessage(errorResponse.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onVerifyEmployeeFinished(null, errorResponse);
            else
                ((VerifyEmployeeListener) getInstance().getSDKResponseListener()).onVerifyEmployeeFinished(null, errorResponse);
        } else {
            JSONObject metaDataJsonCopy = null != metaDataJson ? metaDataJson : new JSONObject();
            String currentFace = FormData.getEncryptedFaceImage();
            if (isNewUser)
                SessionState.resetSessionId();
            new VerifyEmployeeTask(
                    context, loginID, password, url,
                    merchantID, String.valueOf(productID), productName,
                    currentFace, ippvID, metaDataJsonCopy.toString(),
                    updateTemplate
            ).execute();
        }
    }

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

		GenerateTokenTask generateTokenTask = new GenerateTokenTask(activity, loginID, password, url, merchantID, String.valueOf(productID), productName, null, SdkXmlUtils.getDeviceId(activity));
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

		VerifyTokenTask verifyTokenTask = new VerifyTokenTask(activity, loginID, password, url, merchantID, String.valueOf(productID), productName, null, SdkXmlUtils.getDeviceId(activity));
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

		if (matchmodeDocType != null && matchmodeDocType.length() > 0) {
			boolean isValidRequest = isJSONKeyValidForXML(matchmodeDocType.keys());
			if (!isValidRequest) {
				if (null != imageProcessingResponseListener) {
					imageProcessingResponseListener.onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
				} else {
					((GenericDocumentResultListener) getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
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
			} else {
				((GenericDocumentResultListener) getInstance().getSDKResponseListener()).onCaptureGenericDocumentResultAvailable(null, response);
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

    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation) {
        captureBirthCertificate(activity, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation,null);
    }
    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation, JSONObject value) {
        captureBirthCertificate(activity, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation,value,new ColorCode("FFFFFF", 1),new ColorCode("6EB24C", 1),new ColorCode("FFFFFF", 1));
    }
    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation, JSONObject value, ColorCode maskColor, ColorCode strokeColor, ColorCode callBackColor) {
        captureBirthCertificate(activity, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation,value,maskColor,strokeColor,callBackColor,new ColorCode("487D95", 1),null);
    }
    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation, JSONObject value, ColorCode maskColor, ColorCode strokeColor, ColorCode callBackColor, ColorCode buttonTextColor, Bitmap textPromptImage) {
        captureBirthCertificate(activity, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation,value,maskColor,strokeColor,callBackColor,buttonTextColor,textPromptImage,false,0);
    }
    public void captureBirthCertificate(Activity activity, boolean flash, int maxDocumentResolution, int imageQuality, int matchingRetryCount, int nonMatchingRetryCount, int matchThreshold, int cropPadding, int orientation, int screenOrientation, JSONObject value, ColorCode maskColor, ColorCode strokeColor, ColorCode callBackColor, ColorCode buttonTextColor, Bitmap textPromptImage, boolean captureOnTime, int autoCaptureTime){
        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        }else if(!isNetworkAvailable(activity)){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            } else {
                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            }
        }else if(value!=null && value.length() > 0 && !isJSONKeyValidForXML(value.keys())){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            } else {
                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
            }
        }else if(!isCorrectServiceID(value)){
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            String errorMessage = response.getStatusMessage()+SERVICE_ID_ERROR;
            response.setStatusMessage(errorMessage);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureBirthCertificateResultAvailable(null, response);
            } else {
                ((BirthCertificateResultListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureBirthCertificateResultAvailable(null, response);
            }
        } else {
            autoCapture(activity, ImageType.BIRTH_CERTIFICATE, flash, maxDocumentResolution, imageQuality, matchingRetryCount, nonMatchingRetryCount, matchThreshold, cropPadding, orientation, screenOrientation, value, maskColor, strokeColor, callBackColor, buttonTextColor, textPromptImage, captureOnTime, autoCaptureTime);
        }
    }

    public void setImages(HashMap<String, String> path){
        if(path != null && !path.isEmpty()){
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("setExternalImage", "Y");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (Map.Entry<String, String> entry : path.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null) value = "";
                String imageString = ImageUtils.removeNewlines(value);
                if (key.equalsIgnoreCase(ImageType.FRONT.toString())){
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setFrontImage(imageString);
                } else if (key.equalsIgnoreCase(ImageType.BACK.toString())){
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setBackImage(imageString);
                } else if (key.equalsIgnoreCase(FaceImageType.FACE.getFaceImageType())) {
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setFaceImage(imageString);
                } else if (key.equalsIgnoreCase(FaceImageType.PROCESSED_FACE.getFaceImageType())) {
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setProcessedFaceImage(imageString);
                } else if (key.equalsIgnoreCase(FaceImageType.OVAL_FACE.getFaceImageType())) {
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setOvalFaceImage(imageString);
                } else if (key.equalsIgnoreCase(CardImageType.CARD.toString())){
                    FormData.putDeviceInfo(key,deviceInfo);
                    FormData.setCardImage(imageString);
                }
            else
            {
                if(key.equalsIgnoreCase(ImageType.POA_IMAGE.toString())){
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setProofOfAddressImage(imageString);
                }
                else if (key.equalsIgnoreCase(ImageType.BANK_STATEMENT.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setBankStatementImage(imageString);
                } else if (key.equalsIgnoreCase(ImageType.BIRTH_CERTIFICATE.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setBirthCertificateImage(imageString);
                } else if (key.equalsIgnoreCase(ImageType.GENERIC_DOCUMENT.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setFieldValue(imageString, ImageType.GENERIC_DOCUMENT.toString());
                } else if (key.equalsIgnoreCase(ImageType.SNIPPET_CAPTURE.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setProductId(imageString);
                } else if (key.equalsIgnoreCase(ImageType.SLANTED_IMAGE_CAPTURE.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setEmployeeId(imageString);
                } else if (key.equalsIgnoreCase(ImageType.FRONT_SECONDARY.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setEmployeeName(imageString);
                } else if (key.equalsIgnoreCase(ImageType.BACK_SECONDARY.toString())) {
                    FormData.putDeviceInfo(key, deviceInfo);
                    FormData.setEmployeeEmail(imageString);
                }
            }
            }
        }
    }

    public void completeOperation(Activity activity) {
        boolean sendResponse = false;
        if (ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.COMPLETE_OPERATION)) {
            sendResponse = true;
            ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.COMPLETE_OPERATION);
        }

        if (!isSDKInitialized()) {
            onCompleteOperationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(activity)) {
            onCompleteOperationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
        } else if (SdkUtils.isBlank(SessionState.getSessionId())) {
            onCompleteOperationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE));
        } else if (!sendResponse) {
            onCompleteOperationRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
        } else {
            Intent intent = new Intent(activity, CompleteOperation.class);
            intent.putExtra("Environment", "");
            intent.putExtra("loginId", loginID);
            intent.putExtra("password", password);
            intent.putExtra("applicationCode", SdkPaths.sdkName);
            intent.putExtra("merchantId", merchantID);
            intent.putExtra("productId", productID + "");
            intent.putExtra("IDServerUrl", url);
            activity.startActivity(intent);
        }
    }

    public void startVoiceRecording(Activity activity,int maxVoiceRecordTime) {
        startVoiceRecording(activity,maxVoiceRecordTime,true);
    }
    public void startVoiceRecording(Activity activity,int maxVoiceRecordTime, boolean displayDefaultUI) {
        startVoiceRecording(activity,maxVoiceRecordTime,displayDefaultUI,null);
    }
    public void startVoiceRecording(Activity activity,int maxVoiceRecordTime, boolean displayDefaultUI, JSONObject value){
        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if(!isCorrectServiceID(value)){
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            String errorMessage = response.getStatusMessage()+SERVICE_ID_ERROR;
            response.setStatusMessage(errorMessage);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVoiceRecordingFinished(null, response);
            } else {
                ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, response);
            }
        } else {

            if (displayDefaultUI) {
                Intent intent = new Intent(activity, VoiceRecordingActivity.class);
                intent.putExtra("RECORDING_TIME", maxVoiceRecordTime);
                intent.putExtra("Environment", "");
                intent.putExtra("loginId", loginID);
                intent.putExtra("password", password);
                intent.putExtra("applicationCode", SdkPaths.sdkName);
                intent.putExtra("merchantId", merchantID);
                intent.putExtra("productId", productID + "");
                intent.putExtra("productName", productName + "");
                intent.putExtra("IDServerUrl", url);
                if (null != value && value.length() > 0) {
                    intent.putExtra("additionalDataJSON", value.toString());
                }
                activity.startActivity(intent);
            }
            else {
                if(voiceRecording == null || voiceRecording.getRecordingStopped()){
                    voiceRecording = new VoiceRecorder(activity, maxVoiceRecordTime, imageProcessingSDK);
                    voiceRecording.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
                else {
                    if (null != imageProcessingResponseListener) {
                        imageProcessingResponseListener.onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.VOICE_RECORDING_ALREADY_RUNNING));
                    } else {
                        ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.VOICE_RECORDING_ALREADY_RUNNING));
                    }
                }
            }
        }
    }
    public void startVoiceRecording(Activity activity,JSONObject config,JSONObject value) {
        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if(!isCorrectServiceID(value)){
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            String errorMessage = response.getStatusMessage()+SERVICE_ID_ERROR;
            response.setStatusMessage(errorMessage);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVoiceRecordingFinished(null, response);
            } else {
                ((VoiceRecordingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onVoiceRecordingFinished(null, response);
            }
        } else {

            HashMap<String, String> customizedLabels = UiConfigProvider.getCustomizedConfig().getConfigMap();
            HashMap<String, String> customDefaultLabels = UiConfigProvider.getCustomizedConfig().getLabelMap();
            HashMap<String, String> defaultLabels = UiConfigProvider.getDefaultConfig().getConfigMap();
            HashMap<String, String> defaultDefaultLabels = UiConfigProvider.getDefaultConfig().getLabelMap();

            if(customDefaultLabels != null && !customDefaultLabels.isEmpty())
                this.customizedLabels.putAll(customDefaultLabels);
            if(defaultDefaultLabels != null && !defaultDefaultLabels.isEmpty())
                this.defaultLabels.putAll(defaultDefaultLabels);

            String timing = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_recording_time", "15");
            String voiceDisplayPosition = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_display_position", "Center");
            boolean voiceAutoPlay = getBooleanUIConfig(config, customizedLabels, defaultLabels, "voice_auto_play", true);
            boolean voiceTitleLabelTop = getBooleanUIConfig(config, customizedLabels, defaultLabels, "voice_title_label_on_top", true);
            String voiceTitleLabelSize = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_title_label_size", "18");
            String voiceTextLabelSize = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_text_label_size", "18");
            String voiceCounterLabelSize = getStringUIConfig(config, customizedLabels, defaultLabels, "voice_counter_label_size", "38");
            ColorCode voiceButtonColor = getColorCodeConfig(config, customizedLabels, defaultLabels, "voice_button_color", "FFFFFF", "voice_button_color_alpha", "1");
            ColorCode voiceBackgroundColor = getColorCodeConfig(config, customizedLabels, defaultLabels, "voice_background_color", "000000", "voice_background_color_alpha", "1");
            ColorCode voiceTextLabelColor = getColorCodeConfig(config, customizedLabels, defaultLabels, "voice_text_label_color", "FFFFFF", "voice_text_label_color_alpha", "1");
            ColorCode voiceTitleLabelColor = getColorCodeConfig(config, customizedLabels, defaultLabels, "voice_title_label_color", "FFFFFF", "voice_title_label_color_alpha", "1");

            Bundle voiceBundle = new Bundle();
            voiceBundle.putString("timing",timing);
            voiceBundle.putString("voiceDisplayPosition",voiceDisplayPosition);
            voiceBundle.putBoolean("voiceAutoPlay",voiceAutoPlay);
            voiceBundle.putBoolean("voiceTitleLabelTop",voiceTitleLabelTop);
            voiceBundle.putString("voiceButtonColor",voiceButtonColor.getHexColorCode());
            voiceBundle.putFloat("voiceButtonColorAlpha", ImageUtils.qualityToScale(voiceButtonColor.getTransparency()));
            voiceBundle.putString("voiceBackgroundColor",voiceBackgroundColor.getHexColorCode());
            voiceBundle.putFloat("voiceBackgroundColorAlpha", ImageUtils.qualityToScale(voiceBackgroundColor.getTransparency()));
            voiceBundle.putString("voiceTextLabelColor",voiceTextLabelColor.getHexColorCode());
            voiceBundle.putFloat("voiceTextLabelColorAlpha", ImageUtils.qualityToScale(voiceTextLabelColor.getTransparency()));
            voiceBundle.putString("voiceTitleLabelColor",voiceTitleLabelColor.getHexColorCode());
            voiceBundle.putFloat("voiceTitleLabelColorAlpha", ImageUtils.qualityToScale(voiceTitleLabelColor.getTransparency()));
            voiceBundle.putString("voiceTitleLabelSize",voiceTitleLabelSize);
            voiceBundle.putString("voiceTextLabelSize",voiceTextLabelSize);
            voiceBundle.putString("voiceCounterLabelSize",voiceCounterLabelSize);

            Intent intent = new Intent(activity, CustomizeVoiceRecordingActivity.class);
            intent.putExtra("Environment", "");
            intent.putExtra("loginId", loginID);
            intent.putExtra("password", password);
            intent.putExtra("applicationCode", SdkPaths.sdkName);
            intent.putExtra("merchantId", merchantID);
            intent.putExtra("productId", productID + "");
            intent.putExtra("productName", productName + "");
            intent.putExtra("IDServerUrl", url);
            if (null != value && value.length() > 0) {
                intent.putExtra("additionalDataJSON", value.toString());
            }
            intent.putExtra("voiceBundle",voiceBundle);
            activity.startActivity(intent);
        }
    }

    public void stopVoiceRecording(Activity activity){
        if(null != voiceRecording){
            voiceRecording.setTimeElapsed(true);
        }
    }

    public static void gpsCallAfterAceptingPermission() {
        new ImageProcessingSDK().gpsCallFromAcceptingPermission();
    }
    private void gpsCallFromAcceptingPermission(){
        CallbackContract.getInstance().requestLocation(this);
    }

    private void getGPSFromInitializeCall(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AppContext.setActivity(activity,true);
            activity.startActivity(new Intent(AppContext.getActivity(), PermissionAcceptActivity.class));
        }
        else{
            AppContext.setActivity(activity,true);
            CallbackContract.getInstance().requestLocation(this);
        }
    }

    // Public API to get the GPS coordinate on demand
    public void getGPSCoordinate( Activity activity) {

        if(!isSDKInitialized()){
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((GPSCoordinateListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        }else{
            isGPSFromInitializeCall = false;
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AppContext.setActivity(activity,true);
                activity.startActivity(new Intent(AppContext.getActivity(), PermissionAcceptActivity.class));
            } else {
                SdkXmlUtils.startTimer();
                AppContext.setActivity(activity,true);
                CallbackContract.getInstance().requestLocation(this);
            }
        }
    };

    // Public API to get four finger print
    public void captureFourFingerprint(Activity activity, int focusThreshold, int glarePercentage, int noOfFingersToVerify) throws JSONException {
        JSONObject value = new JSONObject();
        value.put(UIConfigurationParameters.FOCUS_THRESHOLD_4F,focusThreshold+"");
        value.put(UIConfigurationParameters.GLARE_PERCENTAGE_4F,glarePercentage+"");
        value.put(UIConfigurationParameters.NO_OF_FINGER_TO_VERIFY_4F,noOfFingersToVerify+"");

        captureFourFingerprint(activity,value);
    }

    public void captureFourFingerprint(final Activity activity, final JSONObject inputJsonParams) {
        boolean isDeviceSupported = false;

        double memorySize = SdkXmlUtils.getMemoryMegabytes();

        // Four finger capture needs at least 1600 MB of memory
        if (memorySize >= 1600) {
            isDeviceSupported = true;
        }

        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFourFingerCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (!isDeviceSupported) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFourFingerCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.DEVICE_NOT_SUPPORTED));
            } else {
                ((FourFingerCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFourFingerCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.DEVICE_NOT_SUPPORTED));
            }
        } else {

            HashMap<String, String> uiConfigLabels = UiConfigProvider.getCustomConfig().getUiConfig();
            HashMap<String, String> customizedLabels = UiConfigProvider.getCustomConfig().getLabels();

            HashMap<String, String> defaultConfigLabels = UiConfigProvider.getDefaultConfig().getUiConfig();
            HashMap<String, String> defaultLabels = UiConfigProvider.getDefaultConfig().getLabels();

            if ((customizedLabels != null) && (!customizedLabels.isEmpty())) {
                ImageProcessingSDK.customizedLabels.putAll(customizedLabels);
            }

            if ((defaultLabels != null) && (!defaultLabels.isEmpty())) {
                ImageProcessingSDK.defaultLabels.putAll(defaultLabels);
            }
            //Four Finger Capture Configurations.
            String label_text_typeface_type = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_label_text_typeface_type", "");
            String label_text_typeface_style = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_label_text_typeface_style", "");
            ColorCode label_text_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_label_text_color", "FFFFFF", "cfc_label_text_color_alpha", "1");
            ColorCode instruction_button_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_instruction_button_color", "FFFFFF", "cfc_instruction_button_alpha", "1");
            ColorCode instruction_button_txt_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_instruction_button_txt_color", "487D95", "cfc_instruction_button_txt_alpha", "1");
            ColorCode background_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_finger_capture_background_color", "487D95", "cfc_finger_capture_background_color_alpha", "1");
            ColorCode back_button_color = getColorCodeConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_back_button_color", "FFAD36", "cfc_back_button_color_alpha", "1");

            String indexFinger_min_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_indexfinger_min_threshold", "75");
            String middleFinger_min_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_middlefinger_min_threshold", "75");
            String ringFinger_min_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_ringfinger_min_threshold", "75");
            String babyFinger_min_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_babyfinger_min_threshold", "75");

            String indexFinger_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_indexfinger_threshold", "150");
            String middleFinger_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_middlefinger_threshold", "150");
            String ringFinger_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_ringfinger_threshold", "150");
            String babyFinger_threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_babyfinger_threshold", "150");

            String saveImage_width = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_image_width", "450");
            String aggressiveness_f_factor = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_aggressiveness_factor", "0");
            String zoomCamera = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_zoom_camera", "10");
            getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_ridge_width", "45");
            String fingerLength_Threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_finger_length_percentage", "40");
            String sharp_Threshold = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_sharp_threshold", "20");
            String average_FWidth_Counter = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_avg_finger_width_counter", "5");
            String farPercenteage = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_far_percentage", "60");
            String toofarPercenteage = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_too_far_percentage", "50");

            boolean process_Index_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_indexfinger", true);
            boolean process_middle_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_middlefinger", true);
            boolean process_ring_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_ringfinger", true);
            boolean process_baby_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_babyfinger", true);

            boolean keep_index_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_keep_index_finger", true);
            boolean keep_middle_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_keep_middle_finger", false);
            boolean keep_ring_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_keep_ring_finger", false);
            boolean keep_baby_finger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_keep_baby_finger", false);

            boolean show_instruction_screen = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_show_instruction_screen", true);
            boolean processCapturedfinger = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_process_capturedfinger", true);

            String intial_Frame_height = getStringUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_initial_frame_height", "0");
            boolean captureLeftHand = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_capture_left_hand", true);
            boolean maskUnwantedPart = getBooleanUIConfig(inputJsonParams, uiConfigLabels, defaultConfigLabels, "cfc_mask_unwanted_part", false);

            int fingerCaptureType = 1;

            //Bundle : Four Finger Capture Configurations.
            Bundle fingerCaptureBundle = new Bundle();
            fingerCaptureBundle.putString("TYPEFACE_TYPE", label_text_typeface_type);
            fingerCaptureBundle.putInt("TYPEFACE_STYLE", FontUtils.getTextStyle(label_text_typeface_style));
            fingerCaptureBundle.putString("TEXT_LABEL_COLOR", label_text_color.getHexColorCode());
            fingerCaptureBundle.putFloat("TEXT_LABEL_ALPHA", ImageUtils.qualityToScale(label_text_color.getTransparency()));

            fingerCaptureBundle.putString("INST_BTN_COLOR", instruction_button_color.getHexColorCode());
            fingerCaptureBundle.putFloat("INST_BTN_ALPHA", ImageUtils.qualityToScale(instruction_button_color.getTransparency()));
            fingerCaptureBundle.putString("INST_BTN_TXT_COLOR", instruction_button_txt_color.getHexColorCode());
            fingerCaptureBundle.putFloat("INST_BTN_TXT_ALPHA", ImageUtils.qualityToScale(instruction_button_txt_color.getTransparency()));
            fingerCaptureBundle.putString("INSTRUCTION_TYPE", "FP_INSTRUCTION");

            fingerCaptureBundle.putString("BACKGROUND_COLOR", background_color.getHexColorCode());
            fingerCaptureBundle.putFloat("BACKGROUND_COLOR_ALPHA", ImageUtils.qualityToScale(background_color.getTransparency()));

            fingerCaptureBundle.putString("BACK_BUTTON_COLOR", back_button_color.getHexColorCode());
            fingerCaptureBundle.putFloat("BACK_BUTTON_COLOR_ALPHA", ImageUtils.qualityToScale(back_button_color.getTransparency()));

            //Finger Threshold
            fingerCaptureBundle.putString("indexFingerMinThreshold", (indexFinger_min_threshold) + "");
            fingerCaptureBundle.putString("middleFingerMinThreshold", (middleFinger_min_threshold) + "");
            fingerCaptureBundle.putString("ringFingerMinThreshold", (ringFinger_min_threshold) + "");
            fingerCaptureBundle.putString("babyFingerMinThreshold", (babyFinger_min_threshold) + "");

            fingerCaptureBundle.putString("indexFingerThreshold", (indexFinger_threshold) + "");
            fingerCaptureBundle.putString("middleFingerThreshold", (middleFinger_threshold) + "");
            fingerCaptureBundle.putString("ringFingerThreshold", (ringFinger_threshold) + "");
            fingerCaptureBundle.putString("babyFingerThreshold", (babyFinger_threshold) + "");
            fingerCaptureBundle.putString("saveImageWidth", (saveImage_width) + "");
            fingerCaptureBundle.putString("aggressivenessFactor", (aggressiveness_f_factor) + "");
            fingerCaptureBundle.putString("zoomCamera", zoomCamera + "");

            fingerCaptureBundle.putString("farPercentage", farPercenteage + "");
            fingerCaptureBundle.putString("tooFarPercentage", toofarPercenteage + "");
            fingerCaptureBundle.putString("fingerLengthThreshold", fingerLength_Threshold + "");
            fingerCaptureBundle.putString("sharpThreshold", sharp_Threshold + "");
            fingerCaptureBundle.putString("fingerCountForAverageThreshold", average_FWidth_Counter + "");
            //Process Fingers
            fingerCaptureBundle.putBoolean("PROCESS_INDEX_FINGER", process_Index_finger);
            fingerCaptureBundle.putBoolean("PROCESS_MIDDLE_FINGER", process_middle_finger);
            fingerCaptureBundle.putBoolean("PROCESS_RING_FINGER", process_ring_finger);
            fingerCaptureBundle.putBoolean("PROCESS_BABY_FINGER", process_baby_finger);

            //Keep Fingers
            fingerCaptureBundle.putBoolean("KEEP_INDEX_FINGER", keep_index_finger);
            fingerCaptureBundle.putBoolean("KEEP_MIDDLE_FINGER", keep_middle_finger);
            fingerCaptureBundle.putBoolean("KEEP_RING_FINGER", keep_ring_finger);
            fingerCaptureBundle.putBoolean("KEEP_BABY_FINGER", keep_baby_finger);

            fingerCaptureBundle.putBoolean("captureLeftHand", captureLeftHand);
            fingerCaptureBundle.putBoolean("maskUnwantedPart", maskUnwantedPart);
            //Capture Process Finger
            fingerCaptureBundle.putBoolean("PROCESS_CAPTURED_FINGER", processCapturedfinger);
            //Initial Frame Height
            fingerCaptureBundle.putString("INITIAL_FRAME_HEIGHT", intial_Frame_height);

            if (show_instruction_screen) {
                //Launching Instruction Screen.
                Intent instructionIntent = new Intent(activity, InstructionActivity.class);
                instructionIntent.putExtra("INSTRUCTION_BUNDLE", fingerCaptureBundle);
                activity.startActivity(instructionIntent);
            } else {
                //if four finger capture screen
                if (fingerCaptureType == 1) {
                    Intent intent = new Intent(activity, FingerDetectionModelActivity.class);
                    intent.putExtra("FINGER_CAPTURE_BUNDLE", fingerCaptureBundle);
                    //Launching Finger Capture Activity.
                    activity.startActivity(intent);
                }
            }
        }
    }

    public void captureFingerprint(final Activity activity, final FingerprintDeviceType fingerprintDeviceType,
                                   final FingerType fingerType, final int fingerprintNfiq,
                                   final int deviceTimeout, final int minImageSize) {

        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FingerprintCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.WRITE_PERMISSION_REQUIRE));
            } else {
                ((FingerprintCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintCaptureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.WRITE_PERMISSION_REQUIRE));
            }
        } else {
            AppContext.setActivity(activity, false);
            FingerType finger = (null == fingerType ? FingerType.UNKNOWN : fingerType);

            if (fingerprintDeviceType == FingerprintDeviceType.FUTRONIC) {
                Intent fingerprintPreviewActivityIntent = new Intent(AppContext.getActivity(), FutronicFingerprintPreviewImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("FINGER_TYPE", finger.toString());
                bundle.putInt("FINGERPRINT_NFIQ", fingerprintNfiq);
                bundle.putInt("FINGERPRINT_DEVICE_TIMEOUT", deviceTimeout);
                bundle.putInt("FINGERPRINT_MIN_IMAGESIZE", minImageSize);
                fingerprintPreviewActivityIntent.putExtra("FINGERPRINT_CONFIG", bundle);
                activity.startActivity(fingerprintPreviewActivityIntent);
            } else if (fingerprintDeviceType == FingerprintDeviceType.IB_WATSON) {
                Intent fingerprintPreviewActivityIntent = new Intent(AppContext.getActivity(), WatsonMiniFingerprintPreviewImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("FINGER_TYPE", finger.toString());
                bundle.putInt("FINGERPRINT_NFIQ", fingerprintNfiq);
                bundle.putInt("FINGERPRINT_DEVICE_TIMEOUT", deviceTimeout);
                bundle.putInt("FINGERPRINT_MIN_IMAGESIZE", minImageSize);
                fingerprintPreviewActivityIntent.putExtra("FINGERPRINT_CONFIG", bundle);
                activity.startActivity(fingerprintPreviewActivityIntent);
            } else if (fingerprintDeviceType == FingerprintDeviceType.MORPHO) {
                Intent fingerprintPreviewActivityIntent = new Intent(AppContext.getActivity(), MorphoFingerprintPreviewImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("FINGER_TYPE", finger.toString());
                bundle.putInt("FINGERPRINT_NFIQ", fingerprintNfiq);
                bundle.putInt("FINGERPRINT_DEVICE_TIMEOUT", deviceTimeout);
                bundle.putInt("FINGERPRINT_MIN_IMAGESIZE", minImageSize);
                fingerprintPreviewActivityIntent.putExtra("FINGERPRINT_CONFIG", bundle);
                activity.startActivity(fingerprintPreviewActivityIntent);
            } else {

                Toast.makeText(activity, "Not implemented yet", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void clearFingerprint(final FingerType fingerType) {
        FormData.clearFingerprintsForType(fingerType);
    }

    public void enrollFingerprint(final Activity activity, final JSONObject inputJsonParams) {
        enrollFingerprint(activity, inputJsonParams, true);
    }

    public void enrollFingerprint(final Activity activity, final JSONObject inputJsonParams, boolean isFourFingerTemplate) {
        boolean isUniqueCustomerNumber = (null != inputJsonParams) && !SdkUtils.isBlank(inputJsonParams.optString("Unique_Customer_Number"));
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintEnrolmentFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (!isUniqueCustomerNumber) {
            if (null != imageProcessingResponseListener) {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                status.setStatusMessage(status.getStatusMessage() + ": Unique_Customer_Number");
                imageProcessingResponseListener.onFingerprintEnrolmentFinished(null, status);
            } else {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                status.setStatusMessage(status.getStatusMessage() + ": Unique_Customer_Number");
                ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(null, status);
            }
        } else if (!isCorrectServiceID(inputJsonParams)) {
            Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            status.setStatusMessage(status.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintEnrolmentFinished(null, status);
            } else {
                ((FingerprintEnrolmentListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintEnrolmentFinished(null, status);
            }
        } else {
            JSONObject jsonCompanyID = new JSONObject();
            try {
                jsonCompanyID.put("Company_ID", companyId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new FingerprintEnrolmentTask(activity, loginID + "", password + "", SdkPaths.sdkName, url, merchantID + "", productID + "", productName + "", inputJsonParams.toString(), true, isFourFingerTemplate, jsonCompanyID.toString()).execute();
        }
    }

    public void verifyFingerprint(final Activity activity, final JSONObject inputJsonParams) {
        verifyFingerprint(activity, inputJsonParams, true);
    }

    public void verifyFingerprint(final Activity activity, final JSONObject inputJsonParams, boolean isCheckInQueue) {
        boolean isUniqueCustomerNumber = (null != inputJsonParams) && !SdkUtils.isBlank(inputJsonParams.optString("Unique_Customer_Number"));
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintVerificationFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (!isUniqueCustomerNumber) {
            if (null != imageProcessingResponseListener) {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                status.setStatusMessage(status.getStatusMessage() + ": Unique_Customer_Number");
                imageProcessingResponseListener.onFingerprintVerificationFinished(null, status);
            } else {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                status.setStatusMessage(status.getStatusMessage() + ": Unique_Customer_Number");
                ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(null, status);
            }
        } else if (FormData.getFingerprintTemplates().isEmpty()) {
            if (null != imageProcessingResponseListener) {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE);
                status.setStatusMessage(status.getStatusMessage() + ": Fingerprint");
                imageProcessingResponseListener.onFingerprintVerificationFinished(null, status);
            } else {
                Response status = ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_PARAMETER_NOT_AVAILABLE);
                status.setStatusMessage(status.getStatusMessage() + ": Fingerprint");
                ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(null, status);
            }
        } else if (!isCorrectServiceID(inputJsonParams)) {
            Response status = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            status.setStatusMessage(status.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onFingerprintVerificationFinished(null, status);
            } else {
                ((FingerprintVerificationListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFingerprintVerificationFinished(null, status);
            }
        } else {
            new FingerprintVerificationTask(activity, loginID + "", password + "", SdkPaths.sdkName, url, merchantID + "", productID + "", productName + "", inputJsonParams.toString(), true, isCheckInQueue).execute();
        }
    }

    public void startVideoRecording(Activity activity, int maxVideoLengthInSeconds, JSONObject additionalDataJsonObject, String textOnVideoScreen, boolean fragmentMode, boolean showactionbar) {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((VideoRecordingListener) (getInstance().getSDKResponseListener())).onVideoRecordingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else if (!isCorrectServiceID(additionalDataJsonObject)) {
            Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
            response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onVideoRecordingFinished(null, response);
            } else {
                ((VideoRecordingListener) (getInstance().getSDKResponseListener())).onVideoRecordingFinished(null, response);
            }
        } else {
            AppContext.setActivity(activity, false);
            Bundle videoDetailBundle = new Bundle();
            videoDetailBundle.putInt("video_recording_time", maxVideoLengthInSeconds);
            videoDetailBundle.putString("text_on_video_screen", textOnVideoScreen);
            videoDetailBundle.putString("Environment", "");
            videoDetailBundle.putString("loginId", loginID);
            videoDetailBundle.putString("password", password);
            videoDetailBundle.putString("applicationCode", SdkPaths.sdkName);
            videoDetailBundle.putString("merchantId", merchantID);
            videoDetailBundle.putString("productId", String.valueOf(productID));
            videoDetailBundle.putString("productName", String.valueOf(productName));
            videoDetailBundle.putString("IDServerUrl", url);
            if (null != additionalDataJsonObject && additionalDataJsonObject.length() > 0) {
                videoDetailBundle.putString("additionalDataJSON", additionalDataJsonObject.toString());
            }
            VideoRecordingFragment2.activityFinishDisabled = fragmentMode;
            if (VideoRecordingFragment2.activityFinishDisabled) {
                if (showactionbar) {
                    FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
                    videoDetailBundle.putBoolean("show_action_bar", true);
                    videoDetailBundle.putBoolean("is_appit_enable", true);
                    VideoRecordingFragment videoFragment = new VideoRecordingFragment();
                    videoFragment.setArguments(videoDetailBundle);
                    transaction.replace(android.R.id.content, videoFragment);
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
                    videoDetailBundle.putBoolean("show_action_bar", false);
                    videoDetailBundle.putBoolean("is_appit_enable", true);
                    videoDetailBundle.putInt("camera_facing", 1);
                    VideoRecordingFragment2 videoFragment = new VideoRecordingFragment2();
                    videoFragment.setArguments(videoDetailBundle);
                    transaction.replace(android.R.id.content, videoFragment);
                    transaction.commit();
                }
            } else {
                Intent videoRecordingIntent = new Intent(AppContext.getActivity(), VideoRecordingActivity.class);
                videoDetailBundle.putBoolean("show_action_bar", true);
                videoDetailBundle.putInt("camera_facing", 0);
                videoRecordingIntent.putExtra("VIDEO_RECORDING_BUNDLE", videoDetailBundle);
                activity.startActivity(videoRecordingIntent);
            }
        }
    }

    public void startVideoRecording(Activity activity, int maxVideoLengthInSeconds, JSONObject additionalDataJsonObject, String textOnVideoScreen) {
        startVideoRecording(activity, maxVideoLengthInSeconds, additionalDataJsonObject, textOnVideoScreen, false);
    }

    public void startVideoRecording(Activity activity, int maxVideoLengthInSeconds, JSONObject additionalDataJsonObject, String textOnVideoScreen, boolean fragmentMode) {
        startVideoRecording(activity, maxVideoLengthInSeconds, additionalDataJsonObject, textOnVideoScreen, fragmentMode, false);
    }

    public void startVideoConferencing(Activity activity, JSONObject additionalDataJsonObject) {
    }

    public static class CreateSDKEnvironment extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

    }

    public boolean deleteData() {
        boolean result = false;
        try {
            if (SessionState.records != null || SessionState.metadata != null) {
                SessionState.records.clear();
                SessionState.metadata.clear();
                SessionState.extraMetadata.clear();
                SessionState.labels.clear();
                FormData.setProofOfAddressImage("");
                FormData.setBankStatementImage("");
                FormData.setFieldValue("", "");
                FormData.setBirthCertificateImage("");
                FormData.setEmployeeName("");
                FormData.setEmployeeEmail("");
                FormData.setEmployeeId("");
                FormData.resetDeviceInfo();
                VoiceRecordingActivity.setVoiceData("");
                FormData.getFieldValues().clear();
                FormData.setLongitude("");
                FormData.setImageOrigin("");
                FormData.setOperatorId("");
                FormData.setSignatureData("");
                SessionState.resetSessionId();
                result = true;
            }
            FormData.setBarcodeImage("");
            BarcodeScannerActivity.barcodeContent = "";
            BarcodeScannerActivity.barcodeFormat = "";
            FormData.setSignatureImage("");
            ResponseCache.primaryValue = "";
            ResponseCache.secondaryValue = "";
            GenerateXsltTask.barcodeExtractData = "";
            FormData.setTransactionId("");
            FormData.setSessionId("");
            FormData.setRequestId("");
            VideoRecordingFragment2.recordedFilePath = "";
            FormData.clearFieldValues();
            FormData.clearFingerprintTemplates();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void scanBarcode(final Activity activity, final JSONObject additionalDataJsonObject, final boolean isBarcodeScreenPortrait, String barcodeInstructionData) {
        String barcodeDataSegmentCheck = StringUtils.left(String.valueOf(barcodeInstructionData), 5);
        if (!barcodeDataSegmentCheck.equalsIgnoreCase("#IDM#")) {
            if (!isSDKInitialized()) {
                if (null != imageProcessingResponseListener) {
                    imageProcessingResponseListener.onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
                } else {
                    ((ScanBarcodeListener) (getInstance().getSDKResponseListener())).onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
                }
            } else if (!isCorrectServiceID(additionalDataJsonObject)) {
                Response response = ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER);
                response.setStatusMessage(response.getStatusMessage() + SERVICE_ID_ERROR);
                if (null != imageProcessingResponseListener) {
                    imageProcessingResponseListener.onScanBarcodeFinished(null, response);
                } else {
                    ((ScanBarcodeListener) (getInstance().getSDKResponseListener())).onScanBarcodeFinished(null, response);
                }
            } else {
                Bundle barcodeBundle = new Bundle();
                barcodeBundle.putString("IDServerUrl", url);
                barcodeBundle.putString("loginId", loginID);
                barcodeBundle.putString("password", password);
                barcodeBundle.putString("applicationCode", SdkPaths.sdkName);
                barcodeBundle.putString("merchantId", merchantID);
                barcodeBundle.putString("productId", String.valueOf(productID));
                barcodeBundle.putString("productName", String.valueOf(productName));
                barcodeBundle.putString("barcodeinstructiondata", barcodeInstructionData);
                if (null != additionalDataJsonObject && additionalDataJsonObject.length() > 0) {
                    barcodeBundle.putString("additionalDataJSON", additionalDataJsonObject.toString());
                }
                setBarcodeScreenPortrait(isBarcodeScreenPortrait);
                AppContext.setActivity(activity, false);
                Intent barcodeIntent;
                barcodeIntent = new Intent(AppContext.getActivity(), BarcodeScannerActivity.class);
                barcodeIntent.putExtra("BARCODE_SCAN_BUNDLE", barcodeBundle);
                activity.startActivity(barcodeIntent);
            }
        } else {
            String barcodeDataValue = barcodeInstructionData.substring(5);
            final Bundle barcodeBundle = new Bundle();
            barcodeBundle.putString("IDServerUrl", "");
            barcodeBundle.putString("loginId", "");
            barcodeBundle.putString("password", "");
            barcodeBundle.putString("applicationCode", "");
            barcodeBundle.putString("merchantId", "");
            barcodeBundle.putString("productId", "");
            barcodeBundle.putString("productName", "");
            barcodeBundle.putString("additionalDataJSON", "");
            barcodeBundle.putString("barcodeinstructiondata", barcodeDataValue);
            AppContext.setActivity(activity, false);
            setBarcodeScreenPortrait(true);
            Intent barcodeIntent = new Intent(AppContext.getActivity(), BarcodeScannerActivity.class);
            barcodeIntent.putExtra("BARCODE_SCAN_BUNDLE", barcodeBundle);
            activity.startActivity(barcodeIntent);
        }
    }

    public void scanBarcode(final Activity activity, final JSONObject additionalDataJsonObject) {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onScanBarcodeFinished(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((ScanBarcodeListener) (getInstance().getSDKResponseListener())).onScanBarcodeFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else {
            HashMap<String, String> mapUIConfiguration, defaultMapUIConfiguration;
            HashMap<String, String> tempCustomizedLabels;
            HashMap<String, String> tempDefaultLabels;
            mapUIConfiguration = UiConfigProvider.barcodeScreen().getUIConfiguration();
            defaultMapUIConfiguration = UiConfigProvider.defaultBarcodeScreen().getUIConfiguration();
            tempCustomizedLabels = UiConfigProvider.barcodeScreen().getLabels();
            tempDefaultLabels = UiConfigProvider.defaultBarcodeScreen().getLabels();
            final boolean isBarcodeScreenPortrait = getBooleanUIConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "barcode_capture_portrait", true);
            final int barcodeCaptureImageSize = getIntUIConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "barcode_max_image_size", 500);
            if (null != tempCustomizedLabels && !tempCustomizedLabels.isEmpty()) {
                customizedLabels.putAll(tempCustomizedLabels);
            }
            if (null != tempDefaultLabels && !tempDefaultLabels.isEmpty()) {
                defaultLabels.putAll(tempDefaultLabels);
            }
            final Bundle barcodeBundle = new Bundle();
            barcodeBundle.putBoolean("BARCODE_CAPTURE_PORTRAIT", isBarcodeScreenPortrait);
            barcodeBundle.putInt("BARCODE_MAX_IMAGE_SIZE", barcodeCaptureImageSize);
            final Intent barcodeIntent = new Intent(activity, MLkitBarcodeScannerActivity.class);
            barcodeIntent.putExtra("BARCODE_SCAN_BUNDLE", barcodeBundle);
            activity.startActivity(barcodeIntent);
        }
    }

    public void captureSignature(Activity activity) {
        captureSignature(activity, null);
    }

    public void captureSignature(final Activity activity, JSONObject additionalDataJsonObject) {
        if (!isSDKInitialized()) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((SignatureCaptureListener) (getInstance().getSDKResponseListener())).onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else {
            HashMap<String, String> mapUIConfiguration = null;
            HashMap<String, String> defaultMapUIConfiguration = null;
            HashMap<String, String> tempCustomizedLabels = null;
            HashMap<String, String> tempDefaultLabels = null;
            mapUIConfiguration = UiConfigProvider.signatureScreen().getUIConfiguration();
            tempCustomizedLabels = UiConfigProvider.signatureScreen().getLabels();
            defaultMapUIConfiguration = UiConfigProvider.defaultSignatureScreen().getUIConfiguration();
            tempDefaultLabels = UiConfigProvider.defaultSignatureScreen().getLabels();
            if (null != tempCustomizedLabels && !tempCustomizedLabels.isEmpty()) {
                customizedLabels.putAll(tempCustomizedLabels);
            }
            if (null != tempDefaultLabels && !tempDefaultLabels.isEmpty()) {
                defaultLabels.putAll(tempDefaultLabels);
            }
            boolean signatureCaptureActivityTransparentBackground = getBooleanUIConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "signature_capture_background", isTransparentBackground);
            ColorCode signaturePenColor = getColorCodeConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "signature_text_color", "000000", "signature_text_color_alpha", "1");
            String customtitlemsg = getStringUIConfig(additionalDataJsonObject, mapUIConfiguration, defaultMapUIConfiguration, "signature_title_label_message", "");
            if (!SdkUtils.isBlank(customtitlemsg)) {
                customizedLabels.put("signature_title_label_message", customtitlemsg);
            }
            Bundle signatureBundle = new Bundle();
            signatureBundle.putBoolean("isTransparentBackground", signatureCaptureActivityTransparentBackground);
            signatureBundle.putString("signature_text_color", signaturePenColor.getHexColorCode());
            signatureBundle.putFloat("signature_text_color_alpha", ImageUtils.qualityToScale(signaturePenColor.getTransparency()));
            AppContext.setActivity(activity, false);
            Intent intent;
            if (!isAppitEnabled) {
                intent = new Intent(AppContext.getActivity(), CaptureSignatureActivity.class);
            } else {
                intent = new Intent(AppContext.getActivity(), CaptureSignatureActivity.class);
            }
            intent.putExtra("SIGNATURE_CAPTURE_BUNDLE", signatureBundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Method to get the last request xml path
     */
    public String lastRequestXML() {
        return SdkPaths.requestXmlPath;
    }

    /**
     * Method to get the last response xml path
     */
    public String lastResponseXML() {
        return SdkPaths.responseXmlPath;
    }

    /**
     * Method to get the last request xml path without image
     */
    public String lastRequestXMLWithoutImage() {
        return SdkPaths.requestXmlWithoutImagePath;
    }

    /**
     * Method to get the last response xml path without image
     */
    public String lastResponseXMLWithoutImage() {
        return SdkPaths.responseXmlWithoutImagePath;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
            if (nInfo != null) {
                connected = nInfo.isConnected() && nInfo.isAvailable();
            }
            return connected;
        } catch (Exception e) {
        }
        return connected;
    }

    public boolean isSDKInitialized() {
        if (!TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(loginID) && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(merchantID)
                && !TextUtils.isEmpty(productName) && productID != 0 && isInitialized) {
            return true;
        }
        return false;
    }

    private boolean isJSONKeyValidForXML(Iterator<String> tempKeyIterator) {
        while (tempKeyIterator.hasNext()) {
            if (!tempKeyIterator.next().matches("[a-zA-Z_:]([a-zA-Z0-9_:.])*")) {
                return false;
            }
        }
        return true;
    }

    public void customizeUserInterface(boolean fdTitleOnTop, boolean hideFacialCaptureTitle, boolean fdHintOnTop, boolean hideFacialCaptureHintMsg,
                                       boolean fdHintIconOnTop, boolean hideFacialCaptureHintMsgIcon, boolean fdTitleImgOnTop, boolean hideFacialCaptureTitleImgMsg,
                                       String idCaptureTitleMsgAlignment, boolean hideIDCaptureTitleMsg, String idCaptureHintMsgAlignment, boolean hideIDCaptureHintMsg,
                                       String idCaptureTitleImgMsgAlignment, boolean hideIDCaptureTitleImgMsg, ImageProcessingSDK imageProcessingSDKIns) {
        if (!imageProcessingSDKIns.isSDKInitialized()) {

            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            } else {
                ((CustomizeUserInterfaceResultListener) (getInstance().getSDKResponseListener())).onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
            }
        } else {
            ImageProcessingSDK.fdTitleOnTop = fdTitleOnTop;
            ImageProcessingSDK.fdHintOnTop = fdHintOnTop;
            ImageProcessingSDK.fdHintIconOnTop = fdHintIconOnTop;
            ImageProcessingSDK.fdTitleImageOnTop = fdTitleImgOnTop;
            ImageProcessingSDK.idTitleAlignment = idCaptureTitleMsgAlignment;
            ImageProcessingSDK.idHintMsgAlignment = idCaptureHintMsgAlignment;
            ImageProcessingSDK.idTitleImgMsgAlignment = idCaptureTitleImgMsgAlignment;
            ImageProcessingSDK.hideIdCaptureTitle = hideIDCaptureTitleMsg;
            ImageProcessingSDK.hideIdCaptureHintMsg = hideIDCaptureHintMsg;
            ImageProcessingSDK.hideIdCaptureTitleImg = hideIDCaptureTitleImgMsg;
            ImageProcessingSDK.hideFaceTitle = hideFacialCaptureTitle;
            ImageProcessingSDK.hideFacehintMsg = hideFacialCaptureHintMsg;
            ImageProcessingSDK.hideFacehintIcon = hideFacialCaptureHintMsgIcon;
            ImageProcessingSDK.hideFacetitleImage = hideFacialCaptureTitleImgMsg;
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
            } else {
                ((CustomizeUserInterfaceResultListener) (getInstance().getSDKResponseListener())).onCustomizeUserInterfaceResultAvailable(new HashMap(), ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
            }
        }
    }

    @Override
    public void onVoiceRecordingFinish(HashMap<String, String> information) {
        if (null != imageProcessingSDK && null != imageProcessingSDK.getImageProcessingResponseListener()) {
            imageProcessingSDK.getImageProcessingResponseListener().onVoiceRecordingFinished(information, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
        } else {
            ((VoiceRecordingListener) (imageProcessingSDK.getSDKResponseListener())).onVoiceRecordingFinished(information, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
        }
    }

    @Override
    public void onGPSConnectionResponse(Status status) {
        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
            if (!SdkUtils.isBlank(CallbackContract.getInstance().getLocation())) {
                final HashMap<String, String> locationDetailsMap = new HashMap<String, String>();
                locationDetailsMap.put("Latitude", CallbackContract.getInstance().getLatitude());
                locationDetailsMap.put("Longitude", CallbackContract.getInstance().getLongitude());
                if (!isGPSFromInitializeCall) {
                    if (null != imageProcessingResponseListener) {
                        imageProcessingResponseListener.onGPSCoordinateAvailable(locationDetailsMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((GPSCoordinateListener) getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(locationDetailsMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                    GeoLocation.setLatitude(CallbackContract.getInstance().getLatitude());
                    GeoLocation.setLongitude(CallbackContract.getInstance().getLongitude());
                    JSONObject eventRecord = KinesisFirehose.getEventRecordJson("","Location Capture",
                            "Location Capture",locationDetailsMap.toString(),"Location",String.valueOf(SdkXmlUtils.getElapsedMillis()),
                            SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
                    KinesisFirehose kf = KinesisFirehose.getInstance(AppContext.getActivity()) ;
                    kf.saveKinesisRecords(AppContext.getActivity(),eventRecord);
                } else {
                    GeoLocation.setInitialLatitude(CallbackContract.getInstance().getLatitude());
                    GeoLocation.setInitialLongitude(CallbackContract.getInstance().getLongitude());
                }
            }else{
                if (!isGPSFromInitializeCall) {
                    if (null != imageProcessingResponseListener) {
                        imageProcessingResponseListener.onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    } else {
                        ((GPSCoordinateListener) getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                    }
                }
            }
        } else if (!isGPSFromInitializeCall) {
            if (null != imageProcessingResponseListener) {
                imageProcessingResponseListener.onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.ENABLE_GPS));
            } else {
                ((GPSCoordinateListener) getInstance().getSDKResponseListener()).onGPSCoordinateAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.ENABLE_GPS));
            }
        }
    }

    private static boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(activity, status, 2404);
                dialog.setCancelable(false);
                dialog.show();
            }
            return false;
        }
        return true;
    }

    public void onImageProcessingRequestComplete(Map<String, String> map, Response response) {
        if (null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onImageProcessingResultAvailable(map, response);
        } else {
            ((ImageProcessingResultListener) getInstance().getSDKResponseListener()).onImageProcessingResultAvailable(map, response);
        }
        // A request rejected as already running must not clear the running state of the first one
        if (response.getStatusCode() != ResponseStatusCode.REQUEST_ALREADY_RUNNING.getStatusCode()) {
            ProcessingStateRegistry.markIncomplete(ProcessingStateRegistry.Step.PROCESS_IMAGE);
        }
    }

    @Override
    public void onFaceMatchingRequestComplete(Map<String , String> results, Response response) {

        if(null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onFaceMatchingResultAvailable(results,response);
        } else {
            ((FaceMatchingResultListener) getInstance().getSDKResponseListener()).onFaceMatchingResultAvailable(results, response);
        }

        if(response.getStatusCode() != ResponseStatusCode.REQUEST_ALREADY_RUNNING.getStatusCode())
            ProcessingStateRegistry.markIncomplete(ProcessingStateRegistry.Step.MATCH_FACE);
    }

    @Override
    public void onImageProcessingAndFaceMatchingRequestComplete(Map<String, String> results, Response response) {

        if(null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onImageProcessingAndFaceMatchingResultAvailable(results,response);
        } else {
            ((ImageProcessingAndFaceMatchingResultListener) getInstance().getSDKResponseListener()).onImageProcessingAndFaceMatchingResultAvailable(results, response);
        }

        if(response.getStatusCode() != ResponseStatusCode.REQUEST_ALREADY_RUNNING.getStatusCode())
            ProcessingStateRegistry.markIncomplete(ProcessingStateRegistry.Step.PROCESS_IMAGE_MATCH_FACE);
    }

    @Override
    public void onImageProcessingAndVideoMatchingRequestComplete(Map<String, String> results, Response response) {

        if(null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onIDValidationAndVideoMatchingFinished(results,response);
        } else {
            ((IDValidationAndVideoMatchingListener) getInstance().getSDKResponseListener()).onIDValidationAndVideoMatchingFinished(results, response);
        }

        if(response.getStatusCode() != ResponseStatusCode.REQUEST_ALREADY_RUNNING.getStatusCode())
            ProcessingStateRegistry.markIncomplete(ProcessingStateRegistry.Step.PROCESS_IMAGE_MATCH_VIDEO);
    }

    @Override
    public void onCustomerVerificationRequestComplete(Map<String, String> results, Response response) {

        if(null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onCustomerVerificationResultAvailable(results,response);
        } else {
            ((CustomerVerificationResultListener) getInstance().getSDKResponseListener()).onCustomerVerificationResultAvailable(results, response);
        }

        if(response.getStatusCode() != ResponseStatusCode.REQUEST_ALREADY_RUNNING.getStatusCode())
            ProcessingStateRegistry.markIncomplete(ProcessingStateRegistry.Step.VERIFY_CUSTOMER);
    }

    @Override
    public void onCompleteOperationRequestComplete(Map<String, String> results, Response response) {

        if(null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onOperationResultAvailable(results,response);
        } else {
            ((OperationResultListener) getInstance().getSDKResponseListener()).onOperationResultAvailable(results, response);
        }

        if(response.getStatusCode() != ResponseStatusCode.REQUEST_ALREADY_RUNNING.getStatusCode())
            ProcessingStateRegistry.markIncomplete(ProcessingStateRegistry.Step.COMPLETE_OPERATION);
    }

    @Override
    public void onExecuteCustomProductRequestComplete(Map<String, String> results, Response response) {

        if(null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onExecuteCustomProductCall(results,response);
        } else {
            ((ExecuteCustomProductListener) getInstance().getSDKResponseListener()).onExecuteCustomProductCall(results, response);
        }

        if(response.getStatusCode() != ResponseStatusCode.REQUEST_ALREADY_RUNNING.getStatusCode())
            ProcessingStateRegistry.markIncomplete(ProcessingStateRegistry.Step.CUSTOM_PRODUCT_EXECUTION);
    }

    public static void onInitializeRequestComplete(Map<String, String> results, Response response) {
        imageProcessingSDK.isInitialized = false;
        if(null != imageProcessingResponseListener) {
            imageProcessingResponseListener.onInitializationResultAvailable(results,response);
        } else
            ((InitializationResultListener) getInstance().getSDKResponseListener()).onInitializationResultAvailable(results, response);

    }

    public static void onInitializeSuccess(Map<String, String> results, Response response, Activity activity, String idServerUrl, String loginID, String password, String merchantID, int productID, String productName, String language, boolean enableDebug, boolean initializeGPSFlag) {

        imageProcessingSDK.isInitialized = true;

        if(null != imageProcessingResponseListener) {
            initializeSuccess(activity, idServerUrl, loginID, password, merchantID, productID, productName, language, enableDebug, initializeGPSFlag);
            ImageProcessingSDK.downloadFaceModel(activity);
            downloadTemplateDetail(activity);
            imageProcessingResponseListener.onInitializationResultAvailable(results,response);
        } else {
            initializeSuccess(activity, idServerUrl, loginID, password, merchantID, productID, productName, language, enableDebug, initializeGPSFlag);
            ImageProcessingSDK.downloadFaceModel(activity);
            downloadTemplateDetail(activity);
            ((InitializationResultListener) getInstance().getSDKResponseListener()).onInitializationResultAvailable(results, response);
        }

    }

    private static void initializeSuccess(Activity activity, String idServerUrl, String loginID, String password, String merchantID, int productID, String productName, String language, boolean enableDebug, boolean initializeGPSFlag) {
        ImageProcessingSDK imageProcessingSDK = getInstance();
        imageProcessingSDK.url = idServerUrl;
        imageProcessingSDK.loginID = loginID;
        imageProcessingSDK.password = password;
        imageProcessingSDK.merchantID = merchantID;
        imageProcessingSDK.productID = productID;
        imageProcessingSDK.productName = productName;
        if(!SdkUtils.isBlank(language))
            imageProcessingSDK.language = language;
        else
            imageProcessingSDK.language = "en";

        setEnableDebug(enableDebug);

        SessionState.resetSessionId();
        SessionState.extraMetadata.remove(ImageType.FRONT_PROCESSED.toString());
        SessionState.extraMetadata.remove(ImageType.BACK_PROCESSED.toString());

        FileUtils.createDirectory(SdkPaths.idValidationDir);
        FileUtils.createDirectory(SdkPaths.cascadeDir);
        FileUtils.createDirectory(SdkPaths.configuredImageDir);
        FileUtils.createDirectory(SdkPaths.requestResponseXmlDir);
        FileUtils.clearDirectory(SdkPaths.requestResponseXmlDir);
        FileUtils.createDirectory(SdkPaths.templateInfoDir);
        LocaleHelper.setLocale(activity.getBaseContext(), getLanguage());

        ResponseStatusCode.updateErrorMessage();
        imageProcessingSDK.HARDWARE_ID = SdkXmlUtils.getDeviceId(activity);

        if(initializeGPSFlag) {
            isGPSFromInitializeCall = true;
            new ImageProcessingSDK().getGPSFromInitializeCall(activity);
        }
        FaceDetectionNewActivity.isFaceDetectionAvailable(activity);
        UiConfigProvider.init(activity);

        JSONObject logData = KinesisFirehose.getEventRecordJson("",
                "Initialize", "", "", "Initialize", String.valueOf(SdkXmlUtils.getElapsedMillis()),
                SdkXmlUtils.formatTimestamp(System.currentTimeMillis()));
        KinesisFirehose.getInstance(activity).saveKinesisRecords(activity, logData);
    }

    private static boolean isInitializationRequired(String loginId, String password) {
        if(!ImageProcessingSDK.loginID.equals(loginId))
            return true;

        if(!ImageProcessingSDK.password.equals(password))
            return true;

        if(!isInitialized)
            return true;

        return false;
    }

    private static class InitializeSDKTask extends AsyncTask<String, String, String> {

        private String loginID = "";
        private String password = "";
        private String merchantID = "";
        private String productName = "";
        private String language = "";
        private int productID;

        private String idServerUrl = "";
        private boolean isAsyncInitialize;
        private boolean enableDebug, enableGPS;

        public InitializeSDKTask(String idServerUrl, String loginID, String password, boolean isAsyncInitialize, String merchantID, int productID, String productName, String language, boolean enableDebug, boolean enableGPS) {
            this.loginID = loginID;
            this.password = password;
            this.idServerUrl = idServerUrl;
            this.isAsyncInitialize = isAsyncInitialize;
            this.merchantID = merchantID;
            this.productID = productID;
            this.productName = productName;
            this.language = language;
            this.enableDebug = enableDebug;
            this.enableGPS = enableGPS;

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String safeLoginId = loginID != null ? TextUtils.htmlEncode(loginID) : null;
                String safePassword = password != null ? TextUtils.htmlEncode(password) : null;
                String initializationRequestXML = "<Interface>"
                        + "<Employee_Interface>"
                        + "<LoginRQ>"
                        + "<Application_Code>" + SdkPaths.sdkName + "</Application_Code>"
                        + "<Login_Id>" + safeLoginId + "</Login_Id>"
                        + "<Password>" + safePassword + "</Password>"
                        + "<Lite_Response>Y</Lite_Response>" +
                        "</LoginRQ>" +
                        "</Employee_Interface>" +
                        "</Interface>";

                // The login request goes to the "ids" endpoint under the same service root
                String baseUrl = idServerUrl;
                try {
                    String[] splittedUrl = idServerUrl.split("service");
                    if (splittedUrl.length > 0) {
                        baseUrl = splittedUrl[0] + "service/ids/";
                    }
                } catch (Exception e) {
                    Log.d("InitializeSDKTask", "InitializeSDKTask Exc : " + e);
                }
                SdkUtils.logBlock("InitializeSDKTask Request XML", initializationRequestXML.replace("<Password>" + safePassword + "</Password>", "<Password>****</Password>"));
                HttpXmlClient xmlClient = new HttpXmlClient(true);

                String initializationResponseXml = xmlClient.postXml(initializationRequestXML, baseUrl);

                SdkUtils.logBlock("InitializeSDKTask Response XML", initializationResponseXml);

                if (!SdkUtils.isBlank(initializationResponseXml))
                    verificationResponse = XmlResponseParser.parseParameterMap(initializationResponseXml);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ArrayList<String> defaultServiceIDsList = new ArrayList<>(Arrays.asList(defaultServiceID));
            ArrayList<String> subscribedServiceListDisplay = new ArrayList<>();

            verificationStatus = 0;

            if (verificationResponse.isEmpty()) {
                if (null == SdkPaths.lastStatusCode) {
                    verificationStatus = 2;
                } else {
                    verificationStatus = 2;
                }
            } else if (verificationResponse.get("Status_Code") != null && (verificationResponse.get("Status_Code")).equalsIgnoreCase(("000"))
            ) {
                companyId = verificationResponse.get("Company_Id");
                companyName = verificationResponse.get("Company_Name");

                String subscribedServiceList = verificationResponse.get("SUBSCRIBED_SDK_SERVICES");

                if (!SdkUtils.isBlank(subscribedServiceList)) {
                    String[] serviceArray = subscribedServiceList.split(",");
                    ArrayList<String> serviceList = new ArrayList<String>(
                            Arrays.asList(serviceArray));
                    for (String service : serviceList) {
                        if (defaultServiceIDsList.contains(service)) {
                            subscribedServiceListDisplay.add(service);
                        }
                    }
                }

                String uniqueKey = verificationResponse.get("UNIQUE_KEY_ID");
                String publicKey = verificationResponse.get("PUBLIC_KEY");
                FormData.setExtraFieldThree(!SdkUtils.isBlank(uniqueKey) ? uniqueKey : "");
                FormData.setExtraFieldOne(!SdkUtils.isBlank(publicKey) ? publicKey : "");

                verificationStatus = 1;
            } else {
                verificationStatus = 2;
            }

            servicesList.clear();
            if (!subscribedServiceListDisplay.isEmpty()) {
                servicesList.addAll(subscribedServiceListDisplay);
            } else {
                servicesList.addAll(defaultServiceIDsList);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (isAsyncInitialize) {
                if (verificationStatus == 1) {
                    isInitialized = true;

                    ImageProcessingSDK.onInitializeSuccess(null, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS), AppContext.getActivity(), idServerUrl, loginID, password, merchantID, productID, productName, language, enableDebug, enableGPS);
                } else {
                    isInitialized = false;
                    if (verificationResponse.isEmpty()) {
                        com.fenmevia.client.ImageProcessingSDK.onInitializeRequestComplete(null, ResponseStatusCode.getResponse(null == SdkPaths.lastStatusCode ? ResponseStatusCode.SOME_ERROR_OCCURRED : SdkPaths.lastStatusCode)
                        );
                    } else {
                        Response initializeResponse = ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED);
                        initializeResponse.setStatusMessage("Error : "+verificationResponse.get("Status_Message"));
                        com.fenmevia.client.ImageProcessingSDK.onInitializeRequestComplete(null, initializeResponse);

                    }
                }
                verificationResponse.clear();
            }
        }
    }

    public HashMap<String, String> getSDKInfo(Activity activity){
        HashMap<String, String> hashMap = new HashMap<>();

        hashMap.put("VersionName", SdkXmlUtils.getSdkVersionName(activity));
        hashMap.put("VersionCode", SdkXmlUtils.getSdkVersionCode(activity));

        return hashMap;
    }

    public ArrayList<String> getServiceDetails() {
        ArrayList<String> serviceDetails = new ArrayList<>();
        serviceDetails.addAll(servicesList);
        return serviceDetails;
    }

    private boolean isCorrectServiceID(JSONObject logRequest) {
        return true;
    }

    public void setCallExecutionParameter(JSONObject executionsParameters){
        String serviceID = "", manualReviewReq = "", bypassAgeValidReq = "", bypassNamMatchReq = "", dedupReq = "";
        String needImmediateRes = "", postDataAPIReq = "", sendInputImgPOST = "", sendProcessedImgPOST = "";
        String deDupManualReviewReq = "", idBackImageReq = "";
        if(null != executionsParameters) {

            try {
                serviceID = executionsParameters.optString("Service_ID", "");
                manualReviewReq = executionsParameters.optString("Manual_Review_Required", "");
                bypassAgeValidReq = executionsParameters.optString("Bypass_Age_Validation", "");
                bypassNamMatchReq = executionsParameters.optString("Bypass_Name_Matching", "");
                dedupReq = executionsParameters.optString("Deduplication_Required", "");
                needImmediateRes = executionsParameters.optString("Need_Immediate_Response", "");
                postDataAPIReq = executionsParameters.optString("POST_Data_API_Required", "");
                sendInputImgPOST = executionsParameters.optString("Send_Input_Images_in_POST", "");
                sendProcessedImgPOST = executionsParameters.optString("Send_Processed_Images_in_POST", "");
                deDupManualReviewReq = executionsParameters.optString("Deduplication_Manual_Review_Required", "");
                idBackImageReq = executionsParameters.optString("ID_Back_Image_Required", "");

                if(!SdkUtils.isBlank(serviceID))
                    initServiceID = serviceID;
                else
                    initServiceID = "";

                if(!SdkUtils.isBlank(manualReviewReq))
                    manualReviewRequired = manualReviewReq;
                else
                    manualReviewRequired = "";

                if(!SdkUtils.isBlank(bypassAgeValidReq))
                    bypassAgeValidation = bypassAgeValidReq;
                else
                    bypassAgeValidation = "";

                if(!SdkUtils.isBlank(bypassNamMatchReq))
                    bypassNameMatching = bypassNamMatchReq;
                else
                    bypassNameMatching = "";

                if(!SdkUtils.isBlank(dedupReq))
                    deduplicationRequired = dedupReq;
                else
                    deduplicationRequired = "";

                if(!SdkUtils.isBlank(needImmediateRes))
                    needImmediateResponse = needImmediateRes;
                else
                    needImmediateResponse = "";

                if(!SdkUtils.isBlank(postDataAPIReq))
                    postDataAPIRequired = postDataAPIReq;
                else
                    postDataAPIRequired = "";

                if(!SdkUtils.isBlank(sendInputImgPOST))
                    sendInputImagesPOST = sendInputImgPOST;
                else
                    sendInputImagesPOST = "";

                if(!SdkUtils.isBlank(sendProcessedImgPOST))
                    sendProcessedImagesPOST = sendProcessedImgPOST;
                else
                    sendProcessedImagesPOST = "";

                if(!SdkUtils.isBlank(deDupManualReviewReq))
                    deduplicationManualReviewRequired = deDupManualReviewReq;
                else
                    deduplicationManualReviewRequired = "";

                if(!SdkUtils.isBlank(idBackImageReq))
                    idBackImageRequired = idBackImageReq;
                else
                    idBackImageRequired = "";

            } catch (Exception ex) {

            }
        }

    }

    public static String getCompanyName() {
        return companyName;
    }

    public static String getCompanyId() {
        return companyId;
    }

    public static String getStringUIConfig(JSONObject productUiJson, HashMap<String, String> initializeUiList, HashMap<String, String> defaultUiList, String key, String defaultValue) {
        String value = "";

        if(productUiJson != null)
            value = productUiJson.optString(key, "");

        if(SdkUtils.isBlank(value))
            if(initializeUiList != null)
                value = initializeUiList.get(key);

        if(SdkUtils.isBlank(value))
            if(null != defaultUiList)
                value = defaultUiList.get(key);

        if(SdkUtils.isBlank(value))
            value = defaultValue;

        return value;
    }

    public static boolean getBooleanUIConfig(JSONObject productUiJson, HashMap<String, String> initializeUiList, HashMap<String, String> defaultUiList, String key, boolean defaultValue) {
        String value = "";
        boolean returnValue = defaultValue;

        value = getStringUIConfig(productUiJson, initializeUiList, defaultUiList, key, "");

        if(!SdkUtils.isBlank(value))
            returnValue = value.equalsIgnoreCase("Y");

        return returnValue;
    }

    public static int getIntUIConfig(JSONObject productUiJson, HashMap<String, String> initializeUiList, HashMap<String, String> defaultUiList, String key, int defaultValue) {
        String value = "";
        int returnValue = defaultValue;

        value = getStringUIConfig(productUiJson, initializeUiList, defaultUiList, key, "");

        if(!SdkUtils.isBlank(value))
            returnValue = Integer.parseInt(value);

        return returnValue;
    }

    public static float getFloatUIConfig(JSONObject productUiJson, HashMap<String, String> initializeUiList, HashMap<String, String> defaultUiList, String key, float defaultValue) {
        String value = "";
        float returnValue = defaultValue;

        value = getStringUIConfig(productUiJson, initializeUiList, defaultUiList, key, "");

        if(!SdkUtils.isBlank(value))
            returnValue = Float.parseFloat(value);

        return returnValue;
    }

    public static ColorCode getColorCodeConfig(JSONObject productUiJson, HashMap<String, String> initializeUiList, HashMap<String, String> defaultUiList, String colorKeyText, String defColorTextValue, String colorKeyTextSize, String defColorTextSizeValue) {
        ColorCode returnValue = null;
        String textValue = "";
        String textSizeValue = "";

        textValue = getStringUIConfig(productUiJson, initializeUiList, defaultUiList, colorKeyText, defColorTextValue);
        textSizeValue = getStringUIConfig(productUiJson, initializeUiList, defaultUiList, colorKeyTextSize, defColorTextSizeValue);

        returnValue = new ColorCode(textValue, Integer.parseInt(textSizeValue));

        return returnValue;
    }

    public static void clearSnippetData() {
        SnippetCaptureActivity.selectedRegions.clear();
        SnippetView.snippets.clear();
    }

    public static void clearSnippetImage() {
        if(!SdkUtils.isBlank(FormData.getProductId()))
            FormData.setProductId("");
        SnippetCaptureActivity.sourceBitmap.recycle();
    }

    public static void clearCalveRia() {
        if (null != com.CalveRia.Template.templateList && com.CalveRia.Template.templateList.size() > 0)
            com.CalveRia.Template.templateList.clear();
        if (null != com.CalveRia.XsltFormat.XsltList && com.CalveRia.XsltFormat.XsltList.size() > 0)
            com.CalveRia.XsltFormat.XsltList.clear();
        if (null != com.CalveRia.OCRLayoutDefs.OCRLayoutDefsList && com.CalveRia.OCRLayoutDefs.OCRLayoutDefsList.size() > 0)
            com.CalveRia.OCRLayoutDefs.OCRLayoutDefsList.clear();
    }

    public static boolean isFPDeviceSupportEnabled() {
        return isFPDeviceSupportEnabled;
    }

    private static void downloadTemplateDetail(Activity activity) {
        clearCalveRia();
        GetTemplateInfoTask getTemplateDetails = new GetTemplateInfoTask(activity, loginID, password, url, merchantID, false, SdkPaths.sdkName);
        getTemplateDetails.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        GenerateTemplateTask generateTemplate = new GenerateTemplateTask(activity, loginID, password, url, merchantID, false, SdkPaths.sdkName);
        generateTemplate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        GenerateXsltTask generateXslt = new GenerateXsltTask(activity, loginID, password, url, merchantID, false, SdkPaths.sdkName);
        generateXslt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isRootedDevice(final Context context) {
        return false;
    }

    private static void downloadFaceModel(final Activity context) {
        if (!SdkUtils.isBlank(FormData.getExtraFieldThree())) {

            // Setting model file path
            SdkPaths.defaultPath = "PassiveFaceTrainingModel_" + FormData.getExtraFieldThree();

            String modelFilePath = SdkPaths.faceModelDirWithSep + SdkPaths.defaultPath + File.separator + SdkPaths.faceModelFileName;

            // Use the existing face model if it is present and valid, otherwise download it
            if (FileUtils.fileExists(modelFilePath) && ModelDownloadTask.loadModelFile(modelFilePath)) {

                TfLiteClassifier.debugInfo = PreferenceUtils.getPreference(context, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, "");

                setIsModelDownloaded(true);
            } else {

                setIsModelDownloaded(false);

                FormData.setCaptureRetries(0);

                String folderPath = SdkPaths.faceModelDirWithSep + SdkPaths.defaultPath;

                String modelName = "v000042-two-face-0011-0.9693.tflite";

                // Setting model name in sharedPrefrence for error checking
                PreferenceUtils.putPreference(context, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, modelName);

                TfLiteClassifier.debugInfo = PreferenceUtils.getPreference(context, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, "");

                final String trainingModelName = "PassiveFaceTrainingModel_UNIQUE_KEY_ID_9431219_20201006105500";

                String trainingModelApiName = "";

                try {
                    String[] trainingDownloadURL = url.split("upsert");
                    if (trainingDownloadURL.length > 0) {

                        trainingModelApiName = trainingDownloadURL[0] + "trainingModel";
                    }
                } catch (Exception modelTrainingDataDownloadExc) {
                    Log.d("ModelTrainingDownload", "ModelTrainingDataDownload Exc : " + modelTrainingDataDownloadExc);
                }

                // The stored url tells whether the bundled training data belongs to the same environment
                String getSharedPrefUrl = PreferenceUtils.getPreference(context, ModelDownloadTask.SAVE_URL_EXTRA, "");

                boolean checkIsSameEnvironment = FileUtils.directoryExists(SdkPaths.faceModelDirWithSep) && isCheckSameEnvironment(trainingModelApiName, getSharedPrefUrl);

                if (!checkIsSameEnvironment) {

                    String modelTrainingDataPath = SdkPaths.faceModelDirWithSep + trainingModelName;

                    FileUtils.deleteDirectory(SdkPaths.faceModelDirWithSep);

                    FileUtils.createDirectory(modelTrainingDataPath);

                    // For copying assets directory
                    FileUtils.copyAssetsDirectory(trainingModelName, modelTrainingDataPath, context);

                }

                FormData.setExtraFieldFour(FileUtils.getLatestModelVersion(SdkPaths.faceModelDirWithSep));

                // Download model file
                FileUtils.createDirectory(folderPath);

                new ModelDownloadTask(context, loginID, password, trainingModelApiName, merchantID, SdkPaths.sdkName,
                        FormData.getExtraFieldThree(), folderPath, FormData.getExtraFieldFour()).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }
    }

    public static String getFaceModelName(Activity context) {
        return PreferenceUtils.getPreference(context, ModelDownloadTask.MODEL_FILE_NAME_EXTRA, "");
    }

    public static boolean isCheckSameEnvironment(String trainingModelApiName, String sharedPrefUrl) {
        if (trainingModelApiName.equalsIgnoreCase(sharedPrefUrl)) {
            return true;
        } else {
            return false;
        }
    }
}
