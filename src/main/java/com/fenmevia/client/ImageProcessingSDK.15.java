package com.fenmevia.client;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.CalveRia.GenerateTemplateTask;
import com.CalveRia.GenerateXsltTask;
import com.CalveRia.GetTemplateInfoTask;
import com.fenmevia.config.UiConfigProvider;
import com.fenmevia.core.AppContext;
import com.fenmevia.core.FileUtils;
import com.fenmevia.core.HttpXmlClient;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.XmlResponseParser;
import com.fenmevia.service.CallbackContract;
import com.fenmevia.facedetection.FaceDetectionNewActivity;
import com.fenmevia.helpers.LocaleHelper;
import com.fenmevia.helpers.SdkXmlUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.imageprocessing.ProcessingStateRegistry;
import com.fenmevia.imageprocessing.ImageProcessingSession;
import com.fenmevia.snippet.SnippetCaptureActivity;
import com.fenmevia.snippet.SnippetView;
import com.fenmevia.voicerecording.VoiceRecorder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.RecordingListener {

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
        imageProcessingSDK.HARDWARE_ID = SdkXmlUtils.getHardwareId(activity);

        if(initializeGPSFlag) {
            isGPSFromInitializeCall = true;
            new ImageProcessingSDK().getGPSFromInitializeCall(activity);
        }
        FaceDetectionNewActivity.init(activity);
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

    public static ImageProcessingSDK imageProcessingSDK;
    private static ImageProcessingResponseListener imageProcessingResponseListener;
    private static boolean isInitialized;
    private static String loginID = "";
    private static String password = "";
    private static String url;
    private static boolean enableDebug = false;

    private static String language;

    private static Integer productID;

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
                ImageProcessingSession.setExtraFieldThree(!SdkUtils.isBlank(uniqueKey) ? uniqueKey : "");
                ImageProcessingSession.setExtraFieldOne(!SdkUtils.isBlank(publicKey) ? publicKey : "");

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
                        com.fenmevia.client.ImageProcessingSDK.onInitializeRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED)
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

    private static final boolean isFPDeviceSupportEnabled = false;
    private static int verificationStatus = 0;
    private static Map<String, String> verificationResponse = new HashMap<String, String>();

    private static String[] defaultServiceID = {"10", "20", "25", "30", "50", "55", "60", "65", "70", "75", "77", "78",
            "80", "100", "105", "155", "160", "165", "175", "180", "185", "186", "190", "191", "200", "300", "305",
            "310", "320", "330", "360", "361", "400", "401", "410", "500", "505", "510", "515", "620", "660"};

    private static ArrayList<String> servicesList = new ArrayList<String>();

    public ArrayList<String> getServiceDetails() {
        ArrayList<String> serviceDetails = new ArrayList<>();
        serviceDetails.addAll(servicesList);
        return serviceDetails;
    }

    private boolean isCorrectServiceID(JSONObject logRequest) {
        return true;
    }

    public static String initServiceID = "";
    public static String manualReviewRequired = "", bypassAgeValidation = "", bypassNameMatching = "", deduplicationRequired = "";
    public static String needImmediateResponse = "", postDataAPIRequired = "", sendInputImagesPOST = "", sendProcessedImagesPOST = "";
    public static String deduplicationManualReviewRequired = "", idBackImageRequired="";

    public void setCallExecutionParameter(JSONObject executionsParameters){
        String serviceID = "", manualReviewReq = "", bypassAgeValidReq = "", bypassNamMatchReq = "", dedupReq = "";
        String needImmediateRes = "", postDataAPIReq = "", sendInputImgPOST = "", sendProcessedImgPOST = "";
        String deDupManualReviewReq = "", idBackImageReq = "";
        if(null != executionsParameters) {

            try {
                serviceID = executionsParameters.getString("Service_ID");
                manualReviewReq = executionsParameters.getString("Manual_Review_Required");
                bypassAgeValidReq = executionsParameters.getString("Bypass_Age_Validation");
                bypassNamMatchReq = executionsParameters.getString("Bypass_Name_Matching");
                dedupReq = executionsParameters.getString("Deduplication_Required");
                needImmediateRes = executionsParameters.getString("Need_Immediate_Response");
                postDataAPIReq = executionsParameters.getString("POST_Data_API_Required");
                sendInputImgPOST = executionsParameters.getString("Send_Input_Images_in_POST");
                sendProcessedImgPOST = executionsParameters.getString("Send_Processed_Images_in_POST");
                deDupManualReviewReq = executionsParameters.getString("Deduplication_Manual_Review_Required");
                idBackImageReq = executionsParameters.getString("ID_Back_Image_Required");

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


    private static String HARDWARE_ID = "";

    private static String merchantID;

    private static String companyId = "";
    private static String companyName = "";
    private static String productName;

    private static boolean isGPSFromInitializeCall = false;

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
        SnippetView.snippetList.clear();
    }

    public static void clearSnippetImage() {
        if(!SdkUtils.isBlank(ImageProcessingSession.getProductId()))
            ImageProcessingSession.setProductId("");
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

}
