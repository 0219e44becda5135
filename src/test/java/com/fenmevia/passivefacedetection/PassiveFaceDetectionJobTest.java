/*
 * Runs detectFace end to end against a stub server, with Fotoapparat fed a fixed camera frame. The
 * test builds PassiveFaceDetectionActivity from the intent that detectFace started on the host.
 * The cases are a coloured face judged live, with face images returned to the listener; a plain
 * photo scored under the liveness thresholds and sent through the preview screen; lowered
 * thresholds that later screens keep; and a grey scene with no face that times out, uploads its
 * data and can be cancelled with the back button. Every screen built here is kept in screens, so
 * tearDown can end it before stopping the server and clearing the frame source.
 */
package com.fenmevia.passivefacedetection;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.core.SettingsPrefs;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.FaceFrames;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;
import com.fenmevia.testsupport.YuvImageJpeg;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fotoapparat.Fotoapparat;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = YuvImageJpeg.class)
public class PassiveFaceDetectionJobTest {

    /**
     * The listener method whose calls the tests wait for through RecordingListener.await.
     */
    private static final String CALLBACK = "onFaceDetectionResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();
    /**
     * Controllers of the capture screens this class builds, kept so tearDown can take each one
     * through pause, stop and destroy.
     */
    private final List<ActivityController<PassiveFaceDetectionActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        // a login of its own, so the SDK logs in to this server and downloads its face model
        server.settings().loginId = "face_user_" + System.nanoTime();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(),
                server.settings().loginId, SdkTestHost.PASSWORD, rec).getStatusCode());
        // Camera permission is granted to the host's application before any test starts a capture
        // screen.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // stops the screens' cameras and scoring threads, which would go on calling the SDK's listener
        for (ActivityController<PassiveFaceDetectionActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        server.stop();
        // The cast selects the File overload of setFrameSource, since a bare null would be
        // ambiguous between it and the List overload. Clearing the source keeps this test's frame
        // out of the next test.
        Fotoapparat.setFrameSource((java.io.File) null);
    }

    /** What the front camera's sensor delivers: the upright 480x640 picture turned a quarter clockwise. */
    private static Bitmap sensorFrame(Bitmap upright) {
        return FaceFrames.turned(upright, 90);
    }

    private PassiveFaceDetectionActivity start(Bitmap upright, JSONObject labels, JSONObject additionalData) {
        // The single sensor frame is installed before detectFace, so it is in place when the
        // capture screen opens its camera.
        Fotoapparat.setFrameSource(Collections.singletonList(sensorFrame(upright)));
        ImageProcessingSDK.getInstance().detectFace(host, labels, additionalData);
        // getNextStartedActivity takes the intent detectFace launched from the host. The test
        // checks it targets the passive screen, then builds that screen through setup so it is
        // created, started and resumed.
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(PassiveFaceDetectionActivity.class.getName(), intent.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(PassiveFaceDetectionActivity.class, intent).setup());
        // Returns the activity of the controller that was just added.
        return screens.get(screens.size() - 1).get();
    }

    @Test
    public void detectFace_passive_colourFaceIsLiveAndListenerGetsTheFaceImages() throws Exception {
        // These labels skip the instruction screen and the preview, so the result goes straight
        // from capture to the listener.
        JSONObject labels = new JSONObject().put("fd_show_instruction_screen", "N").put("fd_preview_screen", "DISABLE");
        start(FaceFrames.tinted(FaceFrames.face(52, 63, 0, 4, 480, 640)), labels, null);

        RecordingListener.Call call = rec.await(CALLBACK, 60000);
        // Passing the whole call as the failure message shows its status and result if the status
        // is not SUCCESS.
        assertEquals(call.toString(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertFalse(SdkUtils.isBlank(call.result.get(FaceImageType.FACE.getFaceImageType())));
        assertFalse(SdkUtils.isBlank(call.result.get(FaceImageType.PROCESSED_FACE.getFaceImageType())));
        assertFalse(SdkUtils.isBlank(call.result.get(FaceImageType.OVAL_FACE.getFaceImageType())));
        // Is_Auto_Capture is Y because the capture ended without any button press in this test.
        assertEquals("Y", call.result.get("Is_Auto_Capture"));
    }

    /** Waits for the next activity the app starts. */
    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda store the intent, because lambdas may only capture
        // effectively final locals. Each poll takes the next started intent and stops at the first
        // non-null one, waiting up to 60 s.
        assertTrue(SdkTestHost.idleUntil(() -> (next[0] = shadowOf(host.getApplication()).getNextStartedActivity()) != null, 60000));
        return next[0];
    }

    @Test
    public void livenessThresholds_photoBelowRealIsNoLiveFaceThroughPreview_lowerThresholdsAcceptIt_missingOnesKeepTheirValue()
            throws Exception {
        // The classifier stand-in scores the share of coloured pixels: the photo's own colours score
        // about 0.5, under the default real and spoof thresholds of 0.9.
        Bitmap photo = FaceFrames.face(52, 63, 0, 4, 480, 640);
        start(photo, new JSONObject().put("fd_show_instruction_screen", "N"), null);
        // The preview is not disabled here, so the low score opens FaceImagePreviewActivity
        // carrying LIVE_FACE_NOT_DETECTED instead of calling the listener.
        Intent previewIntent = nextStarted();
        assertEquals(FaceImagePreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        assertEquals(ResponseStatusCode.LIVE_FACE_NOT_DETECTED, previewIntent.getSerializableExtra("Response_Status_Code"));
        // Retry on the preview starts the capture screen again, as the next assertion checks.
        Robolectric.buildActivity(FaceImagePreviewActivity.class, previewIntent).setup().get()
                .findViewById(R.id.retry_button).performClick();
        assertEquals(PassiveFaceDetectionActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A second preview built from the same intent is confirmed, which passes the no-live-face
        // status on to the listener.
        Robolectric.buildActivity(FaceImagePreviewActivity.class, previewIntent).setup().get()
                .findViewById(R.id.confirm_button).performClick();
        assertEquals(ResponseStatusCode.LIVE_FACE_NOT_DETECTED.getStatusCode(), rec.await(CALLBACK, 10000).status());

        // Clearing the recorder makes the next await see only the call from this capture.
        rec.clear();
        // Threshold labels are percentages: "40" becomes 0.4. That is below the photo's score of
        // about 0.5, so the same photo now passes as live.
        start(photo, new JSONObject().put("fd_show_instruction_screen", "N").put("fd_preview_screen", "DISABLE")
                .put("fd_detection_threshold", "40").put("fd_Spoof_Detection_threshold", "40"), null);
        RecordingListener.Call call = rec.await(CALLBACK, 60000);
        assertEquals(call.toString(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // realThreshold is static, so its value survives beyond the screen that set it.
        assertEquals(0.4f, PassiveFaceDetectionActivity.realThreshold, 1e-6);

        // A bare intent with an empty bundle carries no threshold labels. create alone is enough
        // to run the threshold setup.
        Intent bare = new Intent(host, PassiveFaceDetectionActivity.class).putExtra("FACE_DETECTION_BUNDLE", new Bundle())
                .putExtra("APP_MODE", FaceProcessor.CaptureMode.LivenessPrediction);
        Robolectric.buildActivity(PassiveFaceDetectionActivity.class, bare).create();
        // Missing thresholds keep the last values, 0.4, instead of returning to the default 0.9.
        assertEquals(0.4f, PassiveFaceDetectionActivity.realThreshold, 1e-6);
        assertEquals(0.4f, PassiveFaceDetectionActivity.spoofThreshold, 1e-6);
    }

    @Test
    public void noFaceTimesOutAsNoLiveFaceAndUploadsToTheSetServer_backCancels_instructionLeadsHere() throws Exception {
        // The face-data upload is pointed at the stub server, which then answers for the upload
        // account configured below.
        SettingsPrefs.setPreferenceValue("FD_DATA_UPLOAD_URL", server.getUrl());
        // the upload account built into the default (DEMO) upload environment
        server.settings().loginId = "sample_upload_user";
        server.settings().password = "<PASSWORD>";
        server.settings().merchantId = "<MERCHANT_ID>";
        // A plain grey frame contains no face, so detection can only end by timing out.
        Bitmap nobody = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        nobody.eraseColor(Color.GRAY);
        JSONObject labels = new JSONObject().put("fd_show_instruction_screen", "N").put("fd_preview_screen", "DISABLE")
                .put("fd_upload_facedata", "Y");
        // fd_upload_facedata Y asks for the capture data to be uploaded. Service_ID goes in as
        // additional data.
        start(nobody, labels, new JSONObject().put("Service_ID", "660"));
        // Sixteen seconds of main-looper time pass with no face found, which ends the capture with
        // LIVE_FACE_NOT_DETECTED.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(ResponseStatusCode.LIVE_FACE_NOT_DETECTED.getStatusCode(), rec.await(CALLBACK, 10000).status());
        // the upload task's new pool thread may not have started yet: wait for its request, then for its answer
        SdkTestHost.idleUntil(() -> String.join("\n", server.requests()).contains("<RealOrSpoofLabel>"), 20000);
        SdkTestHost.waitForBackground(20000);
        String requests = String.join("\n", server.requests());
        // The uploaded record labels the outcome Timeout and marks no live face detected.
        assertTrue(requests.contains("<RealOrSpoofLabel>Timeout</RealOrSpoofLabel>"));
        assertTrue(requests.contains("<Live_Face_Detected>N</Live_Face_Detected>"));
        // The upload task logs the server's status, and 000 at the start of the message is what
        // this check takes as acceptance.
        assertTrue("the server accepts the upload", ShadowLog.getLogsForTag("UploadDataAsyncData").stream()
                .anyMatch(log -> log.msg.startsWith("StatusCode : 000 ")));

        // through the instruction screen (the default), whose continue button starts this capture
        rec.clear();
        // Empty labels leave the instruction screen on, so detectFace starts InstructionActivity
        // first.
        ImageProcessingSDK.getInstance().detectFace(host, new JSONObject(), null);
        Intent instruction = nextStarted();
        assertEquals(InstructionActivity.class.getName(), instruction.getComponent().getClassName());
        Robolectric.buildActivity(InstructionActivity.class, instruction).setup().get().findViewById(R.id.continue_btn).performClick();
        Intent passive = nextStarted();
        assertEquals(PassiveFaceDetectionActivity.class.getName(), passive.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(PassiveFaceDetectionActivity.class, passive).setup());
        // Pressing the back button on the capture screen cancels it, and the listener gets
        // OPERATION_CANCEL.
        screens.get(screens.size() - 1).get().findViewById(R.id.back_img_button).performClick();
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), rec.await(CALLBACK, 10000).status());
    }
}
