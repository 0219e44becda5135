/*
 * Tests captureFourFingerprint, with Fotoapparat's frame source set to a generated hand bitmap.
 * Before each test, the server is started, the camera is granted, the SDK is initialized and
 * stored fingerprint templates are cleared. film sets the frames and builds the capture screen
 * from the started intent. The tests check several paths: sharp, well-sized fingers are captured
 * as four fingers matching FormData's templates; narrow fingers show the too-far hint; blurred
 * ones never capture; back cancels; and the int-form call passes its settings through the
 * instruction screen. tearDown destroys the screen and clears the frame source so neither carries
 * into the next test.
 */
package com.fenmevia.fourFingCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.FormData;
import com.fenmevia.imageprocessing.InstructionActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.TreeSet;

import io.fotoapparat.Fotoapparat;

/** captureFourFingerprint with the camera stand-in filming a hand of four fingers. */
@RunWith(RobolectricTestRunner.class)
public class FourFingerCaptureJobTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private ActivityController<FingerDetectionModelActivity> screen;
    private final RecordingListener rec = new RecordingListener();

    /**
     * Four bright fingers (width px wide, 20 px apart) side by side on a dark 640x480 sensor image:
     * sharp ones of fine grain, blurred ones flat with soft 15 px edges.
     */
    static Bitmap hand(int width, boolean sharp) {
        int w = 640, h = 480;
        int[] px = new int[w * h];
        // A fixed seed makes the grain the same on every run.
        Random r = new Random(4);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // u is the position within one finger-plus-gap period. For width 80 the period is 100,
            // and x = 250 gives u = 90, which falls in the gap.
            int u = (x - 160) % (width + 20);
            // Fingers span rows 150..349 and four periods from x = 160; for width 80 that is x
            // 160..559.
            boolean finger = y >= 150 && y < 350 && x >= 160 && x < 160 + 4 * (width + 20) && u < width;
            // Distance to the nearest finger edge, in units of 15 px; the Math.min in the next
            // line caps it at 1.
            double edge = Math.min(Math.min(u + 1, width - u), Math.min(y - 149, 350 - y)) / 15.0;
            // A sin squared ramp from 0 at the edge to 1 at 15 px in: 7.5 px in gives sin(pi/4)
            // squared = 0.5, so a blurred pixel there is 20 + 102 = 122.
            double soft = Math.pow(Math.sin(Math.PI / 2 * Math.min(1, edge)), 2);
            // Background is 20. Sharp fingers are 200..249 with random grain; blurred ones rise
            // from 20 to 225 with no grain.
            int v = !finger ? 20 : sharp ? 200 + r.nextInt(50) : 20 + (int) (205 * soft);
            // The same value in red, green and blue gives gray, and the 0xFF000000 bits make the
            // pixel opaque.
            px[y * w + x] = 0xFF000000 | v * 0x010101;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        // Cleared so the template checks see only this test's capture.
        FormData.clearFingerprintTemplates();
    }

    @After
    public void tearDown() {
        // screen stays null in a test that never films.
        if (screen != null) screen.pause().stop().destroy();
        // The cast picks the File overload for null, which clears the frame source.
        Fotoapparat.setFrameSource((File) null);
        server.stop();
    }

    private Intent nextStarted(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Films the hand and starts the capture screen without the instruction screen. */
    private FingerDetectionModelActivity film(Bitmap hand) throws Exception {
        // Frames are set before the call so the screen sees the hand from its first frame.
        Fotoapparat.setFrameSource(Collections.singletonList(hand));
        ImageProcessingSDK.getInstance().captureFourFingerprint(host, new JSONObject().put("cfc_show_instruction_screen", "N"));
        screen = Robolectric.buildActivity(FingerDetectionModelActivity.class, nextStarted(FingerDetectionModelActivity.class)).setup();
        return screen.get();
    }

    @Test
    public void fourFingersAreCapturedCroppedAndReported() throws Exception {
        film(hand(80, true));
        // Capture and cropping can take time on the looper, hence 30 s.
        RecordingListener.Call call = rec.await("onFourFingerCaptureFinished", 30000);
        assertEquals(call.toString(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // TreeSets compare the key sets regardless of order: exactly these four keys.
        assertEquals(new TreeSet<>(Arrays.asList("LIFINGER", "LLFINGER", "LMFINGER", "LRFINGER")), new TreeSet<>(call.result.keySet()));
        for (String finger : call.result.keySet()) {
            // Each reported value equals the first template FormData stored for that finger.
            assertEquals(call.result.get(finger), FormData.getFingerprintTemplates().get(finger).get(0).getTemplate());
        }
    }

    @Test
    public void positionAndSharpnessGateTheCaptureAndBackCancels() throws Exception {
        // fingers too narrow for the outline: "move closer", no capture
        ImageView hint = film(hand(30, true)).findViewById(R.id.close_far_imageview);
        // getCreatedFromResId tells which drawable the hint shows; fingers 30 px wide get
        // hand_too_far.
        assertTrue(SdkTestHost.idleUntil(() -> shadowOf(hint.getDrawable()).getCreatedFromResId() == R.drawable.hand_too_far, 10000));
        screen.get().findViewById(R.id.back_button).performClick();
        assertEquals(ResponseStatusCode.OPERATION_CANCEL.getStatusCode(), rec.await("onFourFingerCaptureFinished", 5000).status());
        // The first screen is torn down before filming again; screen then refers to the second
        // one, for tearDown.
        screen.pause().stop().destroy();

        // well placed but without ridge detail: held steady, never sharp enough to capture
        rec.clear();
        // Starts clean again after the cleared recorder, this time with well-placed but flat,
        // grainless fingers.
        ImageView steady = film(hand(80, false)).findViewById(R.id.close_far_imageview);
        assertTrue(SdkTestHost.idleUntil(() -> shadowOf(steady.getDrawable()).getCreatedFromResId() == R.drawable.hand_correct_position, 10000));
        // A condition that is never true just runs the looper for 3 s; the result is ignored.
        SdkTestHost.idleUntil(() -> false, 3000);
        // Held in place for those 3 s, the blurred hand still produced no capture callback.
        assertEquals(0, rec.calls().stream().filter(c -> c.method.equals("onFourFingerCaptureFinished")).count());
    }

    @Test
    public void intFormSettingsReachTheScreenThroughTheInstructionScreen() throws Exception {
        // Of the int-form arguments, the first reaches the screen as sharpThreshold "40".
        ImageProcessingSDK.getInstance().captureFourFingerprint(host, 40, 10, 4);
        InstructionActivity instructions = Robolectric.buildActivity(InstructionActivity.class, nextStarted(InstructionActivity.class)).setup().get();
        // The right-hand continue button sets captureLeftHand to false.
        instructions.findViewById(R.id.continue_btn_4f_righthand).performClick();
        Bundle settings = nextStarted(FingerDetectionModelActivity.class).getBundleExtra("FINGER_CAPTURE_BUNDLE");
        assertEquals("40", settings.getString("sharpThreshold"));
        // The default true means a missing key would also fail this check.
        assertFalse(settings.getBoolean("captureLeftHand", true));
    }
}
