/*
 * Checks that SDK jobs report an error status to the listener instead of doing their work. A
 * failed initialization gives INITIALIZATION_REQUIRED, a missing active network gives
 * NO_INTERNET_CONNECTIVITY, and a status forced on the server comes back as the matching
 * HTTP_ERROR code. A second call while one is pending gives REQUEST_ALREADY_RUNNING. Each test
 * uses the sdk, host, server and rec prepared by ServerJobTestBase: it calls a job, then awaits
 * the named callback through assertStatus. Server behaviour is switched through server.settings()
 * between calls.
 */
package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.IdType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

/** What the server jobs answer when they cannot run: not initialized, no network, server errors, already running. */
public class ServerJobErrorPathsTest extends ServerJobTestBase {

    /**
     * Waits up to WAIT for the named callback and compares its status code, using the call's text
     * as the failure message. It then clears the recorder, so the next await on the same callback
     * name has to see a new call rather than this one.
     */
    void assertStatus(ResponseStatusCode expected, String callback) {
        RecordingListener.Call call = rec.await(callback, WAIT);
        assertEquals(call.toString(), expected.getStatusCode(), call.status());
        rec.clear();
    }

    @Test
    public void jobsNeedASuccessfulInitialization() throws Exception {
        // setUp has already initialized successfully, so this shows that a failed
        // re-initialization with the password "wrong" leaves the SDK reporting itself as not
        // initialized.
        assertNotEquals(OK, SdkTestHost.initialize(host, server.getUrl(), SdkTestHost.LOGIN_ID, "wrong", rec).getStatusCode());
        assertFalse(sdk.isSDKInitialized());
        setImages(ImageType.FRONT, png(60, 40));
        SdkTestHost.useListener(rec, true);                 // narrow listeners only
        sdk.genericApiCall(host, null);
        assertStatus(ResponseStatusCode.INITIALIZATION_REQUIRED, "genericApiCallResponse");
        sdk.captureGenericDocument(host, null, null);
        assertStatus(ResponseStatusCode.INITIALIZATION_REQUIRED, "onCaptureGenericDocumentResultAvailable");
        sdk.processImage(host, "USA", "CA", IdType.PASSPORT);
        assertStatus(ResponseStatusCode.INITIALIZATION_REQUIRED, "onImageProcessingResultAvailable");
        sdk.generateOTP(host, null, "ann@example.com", null, "Email");
        assertStatus(ResponseStatusCode.INITIALIZATION_REQUIRED, "onGenerateOTPFinished");
        // None of the four refused jobs launched a screen, so the check happens before any
        // activity is started.
        assertNull(shadowOf(host).getNextStartedActivity());

        // After a successful initialization, getServiceDetails lists only 20 and 50 of the three
        // subscribed values, so 999 is dropped.
        server.settings().subscribedServices = "20,50,999";
        assertEquals(OK, SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        assertEquals(Arrays.asList("20", "50"), sdk.getServiceDetails());
    }

    @Test
    public void jobsNeedANetwork() throws Exception {
        // The current network info is kept so it can be put back once the refusals have been
        // checked.
        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(ImageProcessingSDK.isNetworkAvailable(host));
        setImages(ImageType.FRONT, png(60, 40), FaceImageType.FACE, png(30, 30));
        SdkTestHost.useListener(rec, true);
        sdk.genericApiCall(host, null);
        assertStatus(ResponseStatusCode.NO_INTERNET_CONNECTIVITY, "genericApiCallResponse");
        sdk.processImageAndMatchFace(host, "USA", "", IdType.PASSPORT, "FACE");
        assertStatus(ResponseStatusCode.NO_INTERNET_CONNECTIVITY, "onImageProcessingAndFaceMatchingResultAvailable");
        sdk.verifyEmployee(host, "EMP000001", null, false, true);
        assertStatus(ResponseStatusCode.NO_INTERNET_CONNECTIVITY, "onVerifyEmployeeFinished");
        assertNull(shadowOf(host).getNextStartedActivity());
        // The server log holds no request with this tag, so the refused jobs sent nothing of that
        // kind.
        assertFalse(String.join("", server.requests()).contains("<ThirdPartyFormUpdateRQ>"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(ImageProcessingSDK.isNetworkAvailable(host));
    }

    @Test
    public void serverErrorsReachTheListenerAsTheirStatus() throws Exception {
        setImages(ImageType.FRONT, png(60, 40));
        // processImage only reaches the server once its upload screen is built, which is why start
        // follows the call. verifyOTP then reports the forced 503 without any screen.
        server.settings().forcedHttpStatus = 500;
        sdk.processImage(host, "USA", "CA", IdType.PASSPORT);
        start(ImageProcessingUploadActivity.class);
        assertStatus(ResponseStatusCode.HTTP_ERROR_500, "onImageProcessingResultAvailable");
        server.settings().forcedHttpStatus = 503;
        sdk.verifyOTP(host, null, "123456");
        assertStatus(ResponseStatusCode.HTTP_ERROR_503, "onVerifyOTPFinished");

        server.settings().forcedHttpStatus = 0;                // the server refuses the account: its code is in the map
        // A changed server password no longer matches the SDK's login. run still asserts a success
        // status, so the refusal arrives as a normal result whose own Status_Code is "007".
        server.settings().password = "changed";
        sdk.completeOperation(host);
        Map<String, String> refused = run(CompleteOperation.class, "onOperationResultAvailable").result;
        assertEquals("007", refused.get("Status_Code"));
    }

    @Test
    public void employeeTokenAndAddressJobsAnswerAFailedServer() throws Exception {
        setImages(FaceImageType.FACE, png(30, 30), ImageType.POA_IMAGE, png(70, 90));
        server.settings().forcedHttpStatus = 500;
        // None of these jobs starts a screen, so each forced 500 reaches its callback directly and
        // is awaited before the next call.
        sdk.generateToken(host);
        assertStatus(ResponseStatusCode.HTTP_ERROR_500, "onGenerateTokenFinished");
        sdk.verifyToken(host);
        assertStatus(ResponseStatusCode.HTTP_ERROR_500, "onVerifyTokenFinished");
        sdk.createEmployee(host, new JSONObject().put("Employee_Name", "Ann"), null, false, true);
        assertStatus(ResponseStatusCode.HTTP_ERROR_500, "onCreateEmployeeFinished");
        SdkTestHost.useListener(rec, true);                 // narrow listeners
        sdk.updateEmployee(host, "EMP000001", new JSONObject().put("Employee_Code", "EMP000001"), null, false, false);
        assertStatus(ResponseStatusCode.HTTP_ERROR_500, "onUpdateEmployeeFinished");
        sdk.verifyAddress(host, new JSONObject().put("City", "Springfield"), null, true, true, false);
        assertStatus(ResponseStatusCode.HTTP_ERROR_500, "onVerifyAddressFinished");
    }

    @Test
    public void aRequestAlreadyRunningIsRefusedUntilItEnds() throws Exception {
        // With no images in the session, processImage answers IMAGE_NOT_CAPTURED at once.
        sdk.processImage(host, "USA", "CA", IdType.PASSPORT);
        assertStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED, "onImageProcessingResultAvailable");
        setImages(ImageType.FRONT, png(60, 40));
        // The first call leaves a job pending on its unbuilt upload screen, so the second
        // identical call is refused with REQUEST_ALREADY_RUNNING.
        sdk.processImage(host, "USA", "CA", IdType.PASSPORT);
        sdk.processImage(host, "USA", "CA", IdType.PASSPORT);
        assertStatus(ResponseStatusCode.REQUEST_ALREADY_RUNNING, "onImageProcessingResultAvailable");
        // Building the screen the first call started lets that job finish with success. The
        // assertNull then shows the refused call launched no second screen.
        run(ImageProcessingUploadActivity.class, "onImageProcessingResultAvailable");
        assertNull(shadowOf(host).getNextStartedActivity());
        rec.clear();
        // Once the first job has ended, the same call is accepted again and runs to success.
        sdk.processImage(host, "USA", "CA", IdType.PASSPORT);
        run(ImageProcessingUploadActivity.class, "onImageProcessingResultAvailable");
    }

    @Test
    public void executionParametersAndDeleteDataShapeTheNextRequest() throws Exception {
        // The SDK-wide parameters set here and the per-call ones below disagree on Service_ID and
        // Manual_Review_Required. The result shows the SDK-wide values, 50 and Y, and keeps the
        // per-call-only Bypass_Age_Validation.
        sdk.setCallExecutionParameter(new JSONObject().put("Service_ID", "50").put("Manual_Review_Required", "Y"));
        try {
            setImages(ImageType.FRONT, png(60, 40));
            sdk.processImage(host, "USA", "CA", IdType.PASSPORT,
                    new JSONObject().put("Service_ID", "20").put("Manual_Review_Required", "N").put("Bypass_Age_Validation", "N"));
            Map<String, String> result = run(ImageProcessingUploadActivity.class, "onImageProcessingResultAvailable").result;
            assertEquals("50", result.get("Service_ID"));
            assertEquals("Y", result.get("Manual_Review_Required"));
            assertEquals("N", result.get("Bypass_Age_Validation"));
        } finally {
            // Resetting to an empty object in finally keeps these parameters out of later calls,
            // even when an assertion above fails.
            sdk.setCallExecutionParameter(new JSONObject());
        }
        // deleteData returns true and clears the session id. The following IMAGE_NOT_CAPTURED
        // shows that the captured images were removed as well.
        assertTrue(sdk.deleteData());
        assertNull(SessionState.getSessionId());
        rec.clear();
        sdk.processImage(host, "USA", "CA", IdType.PASSPORT);
        assertStatus(ResponseStatusCode.IMAGE_NOT_CAPTURED, "onImageProcessingResultAvailable");
    }
}
