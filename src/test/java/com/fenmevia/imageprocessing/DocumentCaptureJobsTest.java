/*
 * Tests the document-capture jobs: proof of address, bank statement, birth certificate and generic
 * document. Setup starts the server, initializes the SDK, grants the camera and registers a back
 * camera. The Fotoapparat-based screens are fed one drawn document frame. captureOnCamera builds
 * the screen the SDK started, runs the looper until it starts the preview screen, and builds that
 * preview. Confirming on the preview sends the job's callback and an upload the server records,
 * which upload finds by element name. The generic document goes through the model screen, fed NV21
 * frames by hand. A last test covers exit, a refused camera, retry, and the SDK's parameter and
 * connectivity checks.
 */
package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.ConnectivityManager;

import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.acquisitionapp.templates.SessionState;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.docdetect.IDCaptureModelActivity;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.IdCards;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.util.Collections;

import io.fotoapparat.Fotoapparat;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentCaptureJobsTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back facing for screens that read camera info.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        server.stop();
        // A null File clears the frames for the next test.
        Fotoapparat.setFrameSource((java.io.File) null);
    }

    /** A 1280x960 sensor frame: a light page with lines of print on a dark table, filling most of it. */
    private static Bitmap documentFrame(String title) {
        Bitmap frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(frame);
        // Dark gray background so the light page stands out against it.
        c.drawColor(Color.rgb(40, 40, 40));
        Paint page = new Paint();
        page.setColor(Color.rgb(225, 225, 225));
        // The page leaves a 70 px margin at the sides and 55 px at the top and bottom.
        c.drawRect(70, 55, 1210, 905, page);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(44);
        c.drawText(title, 120, 140, ink);
        ink.setTextSize(30);
        // Lines every 48 px from y 210 to 834: 14 lines of print.
        for (int y = 210; y < 880; y += 48) {
            c.drawText("0123 ACCOUNT 4567 PAYMENT 89.10 BALANCE 1112.13", 110, y, ink);
        }
        return frame;
    }

    /** The next screen started (skipping permission requests). */
    private Intent next(Class<? extends Activity> expected) {
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(host.getApplication()).getNextStartedActivity();
        // A null intent ends the loop and fails here as a null class name.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the camera screen the SDK started on the frames until it starts the preview, and builds that. */
    private ImagePreviewActivity captureOnCamera(Class<? extends Activity> screen, Bitmap frame) {
        Intent intent = next(screen);
        // Frames are set before the screen is built, so it films the document from its first
        // frame.
        Fotoapparat.setFrameSource(Collections.singletonList(frame));
        Activity camera = Robolectric.buildActivity(screen, intent).setup().get();
        assertTrue("no preview", SdkTestHost.idleUntil(() -> {
            // peek leaves the intent in place; a componentless one, a permission request, is taken
            // off so a later peek can reach the preview intent.
            Intent started = shadowOf(camera).peekNextStartedActivity();
            if (started != null && started.getComponent() == null) shadowOf(camera).getNextStartedActivity();
            return started != null && started.getComponent() != null;
        }, 60000));
        // The preview intent is taken here and its activity built.
        return Robolectric.buildActivity(ImagePreviewActivity.class, next(ImagePreviewActivity.class)).setup().get();
    }

    /** The image in the listener's map: a JPEG as base64, decoded. */
    private static Bitmap image(String base64) {
        // DEFAULT decoding also accepts base64 that contains line breaks.
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The upload of the element the server received (waits for it): its request. */
    private String upload(String element) {
        // A one-slot array lets the lambda hand out its result.
        String[] found = new String[1];
        SdkTestHost.idleUntil(() -> {
            // Keeps the last request that carries the element, so a repeated upload yields the
            // newest.
            for (String r : server.requests()) if (r.contains("<" + element + ">")) found[0] = r;
            return found[0] != null;
        }, 20000);
        // The wait's result is ignored; a missing upload fails here with the element's name.
        assertNotNull("no upload of " + element, found[0]);
        return found[0];
    }

    @Test
    public void captureProofOfAddress_portraitCameraPreviewConfirm_givesImageAndUploadsIt() throws Exception {
        ImageProcessingSDK.getInstance().captureProofOfAddress(host);
        ImagePreviewActivity preview = captureOnCamera(SkipImageProcessingPortraitActivity.class, documentFrame("UTILITY BILL"));
        preview.findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await("onCaptureProofOfAddressResultAvailable", 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        Bitmap poa = image(call.result.get("POA_IMAGE"));
        // The portrait screen gives a picture taller than wide.
        assertTrue(poa.getHeight() > poa.getWidth());
        String request = upload("Proof_of_Address");
        // The upload must carry JSON built from exactly the image the listener got and the current
        // session id.
        assertTrue(request.contains(ImageUtils.buildUploadJson(call.result.get("POA_IMAGE"), SessionState.ensureSessionId())));
    }

    @Test
    public void captureBankStatement_narrowListener_givesImageAndUploadsIt() throws Exception {
        // The narrow listener kind must receive this job's callback too.
        SdkTestHost.useListener(rec, true);
        ImageProcessingSDK.getInstance().captureBankStatement(host);
        ImagePreviewActivity preview = captureOnCamera(SkipImageProcessingPortraitActivity.class, documentFrame("BANK STATEMENT"));
        preview.findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await("onCaptureBankStatementResultAvailable", 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        String image = call.result.get("BANK_STATEMENT");
        assertTrue(image(image).getHeight() > 0);
        assertTrue(upload("Bank_Statement").contains(ImageUtils.buildUploadJson(image, SessionState.ensureSessionId())));
    }

    @Test
    public void captureBirthCertificate_landscapeCameraPreviewConfirm_givesImageAndUploadsIt() throws Exception {
        ImageProcessingSDK.getInstance().captureBirthCertificate(host, false);
        // the screen asks for landscape: the device is turned as it asks
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getPackageManager()
                .getActivityInfo(new ComponentName(host, SkipImageProcessingFotoapparat.class), 0).screenOrientation);
        // The landscape qualifier is applied before the screen is built, so it starts turned as it
        // asks.
        RuntimeEnvironment.setQualifiers("+land");
        ImagePreviewActivity preview = captureOnCamera(SkipImageProcessingFotoapparat.class, documentFrame("BIRTH CERTIFICATE"));
        preview.findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await("onCaptureBirthCertificateResultAvailable", 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        String image = call.result.get("BIRTH_CERTIFICATE");
        Bitmap certificate = image(image);
        float ratio = certificate.getWidth() / (float) certificate.getHeight();   // the page: 1140x850 of the frame
        // The page's 1140/850 is about 1.34, inside the accepted 1.1..1.8 range.
        assertTrue(certificate.getWidth() + "x" + certificate.getHeight(), ratio > 1.1f && ratio < 1.8f);
        assertTrue(upload("Birth_Certificate").contains(ImageUtils.buildUploadJson(image, SessionState.ensureSessionId())));
    }

    @Test
    public void captureGenericDocument_modelScreenPreviewConfirm_givesImageUnderItsFieldName() throws Exception {
        ImageProcessingSDK.getInstance().captureGenericDocument(host,
                new JSONObject().put("id_show_instruction", "N").put("id_generic_doc_fieldname", "Utility_Bill"), null);
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(IDCaptureModelActivity.class.getName(), intent.getComponent().getClassName());
        IDCaptureModelActivity screen = Robolectric.buildActivity(IDCaptureModelActivity.class, intent).setup().get();
        // The camera passed to onPreviewFrame below, with its preview size set to 1280x960.
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(1280, 960);
        camera.setParameters(params);
        byte[] frame = IdCards.nv21(IdCards.turnedFrame(IdCards.card(null, null)));
        // Frames are fed until a preview intent appears or 90 s pass.
        long end = System.currentTimeMillis() + 90000;
        while (shadowOf(host.getApplication()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // Each call gets its own copy of the frame bytes.
            screen.onPreviewFrame(frame.clone(), camera);
            // Runs the looper for up to 1.5 s between frames.
            SdkTestHost.idleUntil(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null, 1500);
        }
        intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get().findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await("onCaptureGenericDocumentResultAvailable", 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals("Utility_Bill", call.result.get("fieldName"));
        Bitmap document = image(call.result.get("GENERIC_DOCUMENT"));
        assertTrue(document.getWidth() > document.getHeight());
        // The image is also stored in FormData under the given field name.
        assertEquals(call.result.get("GENERIC_DOCUMENT"), FormData.getFieldValues().get("Utility_Bill"));
    }

    @Test
    public void documentCapture_exitDeniedCameraRetryAndRequestChecks() throws Exception {
        // Exit: the job's own callback, IMAGE_NOT_CAPTURED, empty map.
        ImageProcessingSDK.getInstance().captureProofOfAddress(host);
        // Built without frames; only the exit button is used.
        Activity camera = Robolectric.buildActivity(SkipImageProcessingPortraitActivity.class, next(SkipImageProcessingPortraitActivity.class)).setup().get();
        camera.findViewById(R.id.exit_img_button).performClick();
        RecordingListener.Call call = rec.await("onCaptureProofOfAddressResultAvailable", 5000);
        assertEquals(ResponseStatusCode.IMAGE_NOT_CAPTURED.getStatusCode(), call.status());
        // Exit also finishes the camera screen.
        assertTrue(call.result.isEmpty() && camera.isFinishing());

        // A refused camera, to the narrow listener.
        SdkTestHost.useListener(rec, true);
        // Revokes the grant from setUp, so the screen has to ask.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ImageProcessingSDK.getInstance().captureBirthCertificate(host, false);
        // Replies to the screen's request with a refusal.
        Robolectric.buildActivity(SkipImageProcessingFotoapparat.class, next(SkipImageProcessingFotoapparat.class)).setup().get()
                .onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(),
                rec.await("onCaptureBirthCertificateResultAvailable", 5000).status());

        // Retry on the preview starts a capture screen again (the model screen: callNewIdDetection), which runs.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera is granted again before this capture.
        ImageProcessingSDK.getInstance().captureBankStatement(host);
        ImagePreviewActivity preview = captureOnCamera(SkipImageProcessingPortraitActivity.class, documentFrame("BANK STATEMENT"));
        preview.findViewById(R.id.retry_button).performClick();
        // Retry started the model screen, which must build and run without error.
        Robolectric.buildActivity(IDCaptureModelActivity.class, next(IDCaptureModelActivity.class)).setup();
        // The preview finishes after retry.
        assertTrue(preview.isFinishing());

        // The SDK's own checks.
        int mark = rec.mark();
        // The mark makes this await skip the bank-statement callbacks already recorded. With these
        // arguments, whose extra JSON holds the key "bad key", the job answers
        // INVALID_REQUEST_PARAMETER within 1 s.
        ImageProcessingSDK.getInstance().captureBankStatement(host, true, 70, 12, 35, 25, 60, 500, 1170, 800, new JSONObject().put("bad key", "x"));
        assertEquals(ResponseStatusCode.INVALID_REQUEST_PARAMETER.getStatusCode(), rec.await("onCaptureBankStatementResultAvailable", mark, 1000).status());
        // No active network, so the next job must answer NO_INTERNET_CONNECTIVITY.
        shadowOf((ConnectivityManager) host.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        mark = rec.mark();
        // The no-argument form, checked against the network state set above.
        ImageProcessingSDK.getInstance().captureGenericDocument(host);
        // A fresh mark keeps earlier generic-document callbacks out of this wait.
        assertEquals(ResponseStatusCode.NO_INTERNET_CONNECTIVITY.getStatusCode(), rec.await("onCaptureGenericDocumentResultAvailable", mark, 1000).status());
    }
}
