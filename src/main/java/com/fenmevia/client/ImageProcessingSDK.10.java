package com.fenmevia.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.callbacks.CallbackContract;
import com.fenmevia.carddetection.CardDetectionActivity;
import com.fenmevia.carddetection.CardDetectionModelActivity;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.imageprocessing.EmployeeCreateTask;
import com.fenmevia.imageprocessing.IDValidationAndVideoMatchingActivity;
import com.fenmevia.imageprocessing.ImageProcessingSession;
import com.fenmevia.imageprocessing.ProcessingStateRegistry;
import com.fenmevia.imageprocessing.VerifyAddressTask;
import com.fenmevia.imageprocessing.VerifyEmployeeTask;
import com.fenmevia.voicerecording.VoiceRecorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the APIs which may be used to integrate
 * with id mission image processing services.
 */

public class ImageProcessingSDK implements CallbackContract.CompletionListener, VoiceRecorder.VoiceRecordingListener {

    private static String url = null;
    private static String loginID = "";
    private static String merchantID = null;
    private static String password = "";

    private static String companyId = "";


    private static String productName = null;
    private static Integer productID = null;
    private static ImageProcessingResponseListener imageProcessingResponseListener;

    //Error Message to be displayed if service ID passed is not correct
    private String SERVICE_ID_ERROR = " Selected Service ID is not supported";

    public void idValidationAndMatchVideo(Activity context, String countryID, String stateID, IdType idType, JSONObject metaDataJson,
                                          JSONObject employeeDataJson, boolean shouldFinalSubmit, boolean isNewUser){
        // Only one image and video matching request may run at a time
        boolean isRunning = ProcessingStateRegistry.isPending(ProcessingStateRegistry.Step.PROCESS_IMAGE_MATCH_VIDEO);
        if (isRunning)
            ProcessingStateRegistry.markCompleted(ProcessingStateRegistry.Step.PROCESS_IMAGE_MATCH_VIDEO);
        if (!isSDKInitialized()) {
            onImageProcessingAndVideoMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(context)) {
            onImageProcessingAndVideoMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));

        } else if (metaDataJson != null && metaDataJson.length() > 0 && !isJSONKeyValidForXML(metaDataJson.keys())) {

            onImageProcessingAndVideoMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.INVALID_REQUEST_PARAMETER));
        } else if (!isRunning) {
            onImageProcessingAndVideoMatchingRequestComplete(null, ResponseStatusCode.getResponse(ResponseStatusCode.REQUEST_ALREADY_RUNNING));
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
            intent.putExtra("applicationCode", SdkPaths.SDK_NAME);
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
                ((CardCaptureListener) getInstance()).onCardDetectionResultAvailable(null, ResponseStatusCode.getResponse(ResponseStatusCode.INITIALIZATION_REQUIRED));
        } else if (!isNetworkAvailable(context)) {
            if (null != imageProcessingResponseListener)
                imageProcessingResponseListener.onCardDetectionResultAvailable(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
            else
                ((CardCaptureListener) getInstance()).onCardDetectionResultAvailable(null,
                        ResponseStatusCode.getResponse(ResponseStatusCode.NO_INTERNET_CONNECTIVITY));
        }else if(!showEmbossCard){
            Bundle params = new Bundle();
            params.putString("loginId", loginID);
            params.putString("password", password);
            params.putString("applicationCode", SdkPaths.SDK_NAME);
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
            intent.putExtra("applicationCode", SdkPaths.SDK_NAME);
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
        } else if (ImageProcessingSession.getLoginId() == null) {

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

        } else if (SdkUtils.isBlank(SessionState.metadata.get(FaceImageType.FACE.toString())) && ImageProcessingSession.getFingerprintTemplates().isEmpty() && ImageProcessingSession.getEncryptedVoiceData().isEmpty()) {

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
            String currentFace = ImageProcessingSession.getEncryptedFaceImage();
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

}
