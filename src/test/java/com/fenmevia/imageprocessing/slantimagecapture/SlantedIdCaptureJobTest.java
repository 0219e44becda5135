/*
 * Tests slanted ID auto capture. autoCapture with SLANTED_IMAGE_CAPTURE shows InstructionActivity
 * unless id_show_instruction is "N", then starts a portrait or landscape capture screen that reads
 * frames from the Fotoapparat frame source. When the frame shows the card in a tilted outline, the
 * screen starts ImagePreviewActivity, and confirming there returns a base64 JPEG under
 * SLANTED_IMAGE_CAPTURE. setUp registers a back camera and loads OpenCV, and tearDown clears the
 * frame source. Frames are built from the outline ImageUtils.projectRectangle returns, and a card
 * seen straight on is checked to start nothing.
 */
package com.fenmevia.imageprocessing.slantimagecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.Base64;
import android.view.View;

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
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.util.Collections;
import java.util.List;

import io.fotoapparat.Fotoapparat;

/**
 * Native graphics mode makes the synthesized frames and the decoded JPEG real pixel data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlantedIdCaptureJobTest {

    private static final String CALLBACK = "onAutoImageCaptureResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers a back-facing camera with id 0 on the shadow camera, so the capture screens
        // find a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Loads the OpenCV native library, which the Point and Size values and projectRectangle
        // below use.
        nu.pattern.OpenCV.loadLocally();
    }

    @After
    public void tearDown() {
        // Setting the frame source to null clears this test's frames.
        Fotoapparat.setFrameSource((java.io.File) null);
        server.stop();
    }

    /**
     * Pops the next started activity, asserts its class, and returns the intent so the caller can
     * build that screen.
     */
    private Intent next(Class<? extends Activity> expected) {
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The card seen at the screen's slant: a view of the given size with the card in the tilted outline the screen looks for. */
    private static Bitmap slantedView(int width, int height, double cardWidth, double cardHeight) {
        // The four projected corners are flattened into x,y pairs in list order. A plain card,
        // with no barcode and no MRZ, is drawn into that quadrilateral.
        List<Point> outline = ImageUtils.projectRectangle(new Size(cardWidth, cardHeight), new Size(width, height), 35).toList();
        float[] quad = new float[8];
        for (int i = 0; i < 4; i++) {
            quad[2 * i] = (float) outline.get(i).x;
            quad[2 * i + 1] = (float) outline.get(i).y;
        }
        return IdCards.slantedView(IdCards.card(null, null), width, height, quad);
    }

    /** Runs the screen on the frame until it starts the preview, confirms there, returns the result. */
    private RecordingListener.Call captureAndConfirm(Class<? extends Activity> screenClass, Intent intent, Bitmap frame) {
        Fotoapparat.setFrameSource(Collections.singletonList(frame));
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        View overlay = screen.findViewById(R.id.overlay_view);
        // createBitmap needs positive sizes, so an overlay that has not been laid out is drawn
        // onto a 1x1 bitmap.
        overlay.draw(new Canvas(Bitmap.createBitmap(Math.max(1, overlay.getWidth()), Math.max(1, overlay.getHeight()), Bitmap.Config.ARGB_8888)));
        // peekNextStartedActivity leaves the intent in place, so next can still pop and check it
        // as the preview screen. The wait allows up to 60 seconds.
        assertTrue("no preview", SdkTestHost.idleUntil(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null, 60000));
        Robolectric.buildActivity(ImagePreviewActivity.class, next(ImagePreviewActivity.class)).setup().get()
                .findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // The result is base64 JPEG. A decoded width above 400 shows a full image came back, not
        // an empty one.
        byte[] jpeg = Base64.decode(call.result.get("SLANTED_IMAGE_CAPTURE"), Base64.DEFAULT);
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 400);
        return call;
    }

    @Test
    public void autoCaptureSlanted_portrait_instructionThenCardAtASlant_givesTheImage() throws Exception {
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SLANTED_IMAGE_CAPTURE, null, null, null);
        InstructionActivity instruction = Robolectric.buildActivity(InstructionActivity.class, next(InstructionActivity.class)).setup().get();
        instruction.findViewById(R.id.continue_btn).performClick();
        // The portrait screen turns the sensor frame upright (960x1280) and looks for a card 80% of its width wide.
        Bitmap frame = IdCards.turned(slantedView(960, 1280, 768, 768 / 1.8), -90);
        captureAndConfirm(SlantedIdCapturePortraitActivity.class, next(SlantedIdCapturePortraitActivity.class), frame);
    }

    @Test
    public void autoCaptureSlanted_landscape_straightCardIsNotTakenCardAtASlantIs() throws Exception {
        // Both flags set to "N" skip the instruction screen and pick the landscape screen. The
        // "+land" qualifier switches the configuration to landscape to match.
        JSONObject landscape = new JSONObject().put("id_show_instruction", "N").put("id_capture_portrait", "N");
        RuntimeEnvironment.setQualifiers("+land");
        // The card seen straight on: no slant, no capture; exit answers IMAGE_NOT_CAPTURED.
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SLANTED_IMAGE_CAPTURE, landscape, null, null);
        Fotoapparat.setFrameSource(Collections.singletonList(IdCards.uprightFrame(IdCards.card(null, null), 1.1f)));
        Activity straight = Robolectric.buildActivity(SlantedIdCaptureLandscapeActivity.class, next(SlantedIdCaptureLandscapeActivity.class)).setup().get();
        // The assertFalse shows that in 3 seconds of idling no preview was started for the
        // straight-on card.
        assertFalse(SdkTestHost.idleUntil(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null, 3000));
        straight.findViewById(R.id.exit).performClick();
        assertEquals(ResponseStatusCode.IMAGE_NOT_CAPTURED.getStatusCode(), rec.await(CALLBACK, 5000).status());
        // Clearing the recorder makes the await in captureAndConfirm wait for the new capture's
        // callback.
        rec.clear();

        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.SLANTED_IMAGE_CAPTURE, landscape, null, null);
        // The landscape view is 1280x960 with a card 1024 wide, 80% of 1280, and 640 high, which
        // is 1024 / 1.6.
        captureAndConfirm(SlantedIdCaptureLandscapeActivity.class, next(SlantedIdCaptureLandscapeActivity.class), slantedView(1280, 960, 1024, 640));
    }
}
