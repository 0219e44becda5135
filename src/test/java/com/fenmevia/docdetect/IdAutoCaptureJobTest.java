/*
 * Drives the SDK's autoCapture job end to end under Robolectric against the local server stub, one
 * card type per test. Each test starts the job, then walks the screens it opens by taking the next
 * started intent from the shadow application, checking its class and building that activity.
 * Capture screens are fed camera frames of a drawn card until they start the preview, where
 * confirm or retry is clicked. The answer then reaches the RecordingListener, whose map is checked
 * for images and decoded barcode or MRZ data. setUp must initialize the SDK and grant the camera
 * before any job starts.
 */
package com.fenmevia.docdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.ImagePreviewActivity;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.imageprocessing.R;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap and Canvas work on real pixels, which the drawn card frames
 * and the decoded JPEG size checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdAutoCaptureJobTest {

    private static final String CALLBACK = "onAutoImageCaptureResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    /**
     * JUnit builds a new instance per test, so each test starts with its own empty recorder.
     */
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        // Initialization must report SUCCESS before any test starts a job.
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        // Granted after initializing so the capture screens open with camera permission already
        // held.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent next(Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent from the queue, so each call moves one screen
        // forward; if nothing was started the intent is null and the next line throws.
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Feeds the capture screen camera frames of the card until it starts the preview; builds the preview. */
    private ImagePreviewActivity capture(CaptureActivityBase screen, Bitmap card) {
        // Cards are handed in as IdCards.turnedFrame images; the landscape test calls
        // captureFrames directly with a frame it builds itself.
        return captureFrames(screen, IdCards.turnedFrame(card));
    }

    private ImagePreviewActivity captureFrames(CaptureActivityBase screen, Bitmap sensorFrame) {
        // The same opened camera is passed with every frame; its parameters carry the 1280x960
        // preview size set next.
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(1280, 960);
        camera.setParameters(params);
        // Converted once to NV21, the byte layout onPreviewFrame delivers, and reused for every
        // frame.
        byte[] frame = IdCards.nv21(sensorFrame);
        // Allows up to 90 seconds of frames; if no screen has started by then, the checks after
        // the loop fail.
        long end = System.currentTimeMillis() + 90000;
        // peek leaves the started intent queued, so next() can still take it after the loop.
        while (shadowOf(host.getApplication()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            // A fresh copy per call, so anything the screen does to a buffer cannot change the
            // frames fed after it.
            screen.onPreviewFrame(frame.clone(), camera);
            // Waits up to 1.5 seconds, or until a screen start is queued, before sending the next
            // frame.
            SdkTestHost.idleUntil(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null, 1500);
        }
        // The capture screen finishes itself once it has handed over to the preview.
        assertTrue(screen.isFinishing());
        return Robolectric.buildActivity(ImagePreviewActivity.class, next(ImagePreviewActivity.class)).setup().get();
    }

    @Test
    public void autoCaptureFront_instructionModelScreenPreviewConfirm_givesTheCardImage() throws Exception {
        // No options, so the instruction screen comes first.
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.FRONT, null, null, null);
        InstructionActivity instruction = Robolectric.buildActivity(InstructionActivity.class, next(InstructionActivity.class)).setup().get();
        // Continue on the instruction screen starts the model capture screen.
        instruction.findViewById(R.id.continue_btn).performClick();
        IDCaptureModelActivity screen = Robolectric.buildActivity(IDCaptureModelActivity.class, next(IDCaptureModelActivity.class)).setup().get();

        ImagePreviewActivity preview = capture(screen, IdCards.card(null, null));
        preview.findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertEquals("Y", call.result.get("Is_Auto_Capture_Front"));
        // FRONT holds the captured card as a Base64 JPEG; width greater than height means a
        // landscape card image came back from the turned sensor frame.
        byte[] jpeg = Base64.decode(call.result.get("FRONT"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(image.getWidth() > image.getHeight());
    }

    private IDCaptureModelActivity startCapture(ImageType type, JSONObject options) throws Exception {
        // JSONObject.put returns the same object, so the caller's options gain id_show_instruction
        // N and the job opens the capture screen straight away, as next() checks.
        ImageProcessingSDK.getInstance().autoCapture(host, type, options.put("id_show_instruction", "N"), null, null);
        return Robolectric.buildActivity(IDCaptureModelActivity.class, next(IDCaptureModelActivity.class)).setup().get();
    }

    @Test
    public void autoCaptureBack_californiaLicence_retryThenConfirm_givesTheBarcodeData() throws Exception {
        // US California driver licence options; the card is drawn carrying the IdCards.AAMVA data.
        JSONObject licence = new JSONObject().put("id_country", "USA").put("id_state", "CA").put("id_type", "DL");
        ImagePreviewActivity preview = capture(startCapture(ImageType.BACK, licence), IdCards.card(IdCards.AAMVA, null));
        // Retry on the preview starts a fresh model capture screen, which gets a second capture
        // before confirm.
        preview.findViewById(R.id.retry_button).performClick();
        IDCaptureModelActivity again = Robolectric.buildActivity(IDCaptureModelActivity.class, next(IDCaptureModelActivity.class)).setup().get();
        capture(again, IdCards.card(IdCards.AAMVA, null)).findViewById(R.id.confirm_button).performClick();

        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // barcode_data is a JSON string; its IDData object holds the fields parsed from the
        // barcode.
        JSONObject id = new JSONObject(call.result.get("barcode_data")).getJSONObject("IDData");
        assertEquals("D1234567", id.getString("IDNumber"));
        assertEquals("SMITH", id.getString("LastName"));
        // Only checks that a substantial Base64 image string came back for the back.
        assertTrue(call.result.get("BACK").length() > 1000);
    }

    @Test
    public void autoCaptureBack_nationalIdCard_givesTheMrzData() throws Exception {
        // A national ID card whose back carries the IdCards.TD1 MRZ instead of a barcode.
        JSONObject nid = new JSONObject().put("id_country", "USA").put("id_type", "NID");
        capture(startCapture(ImageType.BACK, nid), IdCards.card(null, IdCards.TD1)).findViewById(R.id.confirm_button).performClick();

        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        JSONObject id = new JSONObject(call.result.get("mrz_data")).getJSONObject("IDData");
        assertEquals("Y", id.getString("MRZValid_MRZ"));
        assertEquals("ERIKSSON", id.getString("LastName_MRZ"));
    }

    @Test
    public void autoCaptureFrontSecondary_instructionLandscapeModelScreen_givesTheCardImage() throws Exception {
        // id_capture_portrait N routes the job to the landscape capture screen, after the
        // instruction screen.
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.FRONT_SECONDARY, new JSONObject().put("id_capture_portrait", "N"), null, null);
        InstructionActivity instruction = Robolectric.buildActivity(InstructionActivity.class, next(InstructionActivity.class)).setup().get();
        instruction.findViewById(R.id.continue_btn).performClick();
        IDCaptureModelLandscapeActivity screen = Robolectric.buildActivity(IDCaptureModelLandscapeActivity.class,
                next(IDCaptureModelLandscapeActivity.class)).setup().get();
        // The phone held sideways: the sensor sees the card upright.
        captureFrames(screen, IdCards.uprightFrame(IdCards.card(null, null), 1.27f)).findViewById(R.id.confirm_button).performClick();

        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        byte[] jpeg = Base64.decode(call.result.get("FRONT_SECONDARY"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(image.getWidth() > image.getHeight());
    }
}
