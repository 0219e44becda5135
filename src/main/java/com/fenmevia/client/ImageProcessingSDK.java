package com.fenmevia.client;

import android.app.Activity;
import android.graphics.Bitmap;
import com.fenmevia.common.CallbackContract;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

    private static int verificationStatus = 0;

    private static Map<String,String> verificationResponse = new HashMap<>();
    private static ArrayList<String> servicesList = new ArrayList<String>();
    private String SERVICE_ID_ERROR = " Selected Service ID is not supported";
    private static boolean isAppitEnabled = false;
    public static boolean isTransparentBackground = false;
    public static boolean isModelDownloaded;
    public static boolean callNewIdDetection = true;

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
}
