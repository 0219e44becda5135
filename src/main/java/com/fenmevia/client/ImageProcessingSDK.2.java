package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.callbacks.CallbackContract;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.customization.UiConfigProvider;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.imageprocessing.CustomizedProductExecutionActivity;
import com.fenmevia.imageprocessing.ProcessingStateRegistry;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageProcessingSDK implements VoiceRecorder.VoiceRecordingListener2, CallbackContract.CompletionListener {
    public static boolean enableKinesisFirehose = false;

    public static ImageProcessingSDK imageProcessingSDK;
    private static String url;

    private static String loginID = "";
    private static String password = "";
    private static String merchantID;
    private static String productName;
    private static String language;
    private static Integer productID;

    private static ImageProcessingResponseListener imageProcessingResponseListener;

    private static HashMap<String, String> englishLabels = new HashMap<String, String>();
    private static HashMap<String, String> spanishLabels = new HashMap<String, String>();

    private static boolean isInitialized = false;
    private static int verificationStatus = 0;
    private static Map<String, String> verificationResponse = new HashMap<String, String>();

    private IDMSDKCallBackListener sdkResponseListener;

    private static boolean isAppitEnabled = false;

    private String SERVICE_ID_ERROR = " Selected Service ID is not supported";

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
            initializeAsync(activity, downloadXsltUrl, loginId, password, mercId, 1, "Identity_Validation_and_Face_Matching", language, false, false);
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
                showTitleBarInHeader, false, bgColor, false, mainColor, false, naviTextColor, false, this);
    }

    public void customizeUserInterface(String jsonString) {
        UiConfigProvider.applyConfig(jsonString);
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
}
