/*
 * Drives autoCapture for ID card sides through the Fotoapparat-based camera screens, which show
 * each screen a supplied bitmap as the camera frame. Setup grants the camera permission, registers
 * a back-facing shadow camera and switches callNewIdDetection off; tearDown restores it and clears
 * the frame source. capture builds the screen from the intent the SDK started, draws its overlay
 * once, and waits until the screen starts the preview. It then builds the preview, whose confirm
 * button delivers the card image as Base64 JPEG to the recorded callback.
 */
package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertEquals;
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
public class IdCaptureFotoapparatJobTest {

    /**
     * Callback through which autoCapture returns the captured images.
     */
    private static final String CALLBACK = "onAutoImageCaptureResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        // Without the camera permission the capture screen could not use the shadow camera.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Static SDK switch that stays set across tests, so tearDown sets it back to true.
        ImageProcessingSDK.callNewIdDetection = false;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Robolectric reports no cameras unless one is registered; id 0 is a back-facing camera.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        ImageProcessingSDK.callNewIdDetection = true;
        // The frame source is static too; clearing it keeps this test's bitmap out of later tests.
        Fotoapparat.setFrameSource((java.io.File) null);
        server.stop();
    }

    /**
     * Takes the next activity the host started, asserts its class, and returns the intent so that
     * activity can be built with its extras.
     */
    private Intent next(Class<? extends Activity> expected) {
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the camera screen on the frame, draws its guide once, waits for the preview it starts and builds that. */
    private ImagePreviewActivity capture(Class<? extends Activity> screenClass, Bitmap frame) {
        // The single bitmap becomes the frame every preview delivers.
        Fotoapparat.setFrameSource(Collections.singletonList(frame));
        Activity screen = Robolectric.buildActivity(screenClass, next(screenClass)).setup().get();
        View overlay = screen.findViewById(R.id.overlay_view);
        // Drawing the overlay once runs its guide drawing. Bitmap.createBitmap rejects a zero
        // width or height, so an overlay not yet laid out is drawn into a 1 by 1 bitmap.
        overlay.draw(new Canvas(Bitmap.createBitmap(Math.max(1, overlay.getWidth()), Math.max(1, overlay.getHeight()), Bitmap.Config.ARGB_8888)));
        // Detection and capture run off the main thread, so the test waits up to 60 seconds for
        // the preview activity to be started.
        assertTrue("no preview", SdkTestHost.idleUntil(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null, 60000));
        return Robolectric.buildActivity(ImagePreviewActivity.class, next(ImagePreviewActivity.class)).setup().get();
    }

    /**
     * The callback delivers each image as Base64 JPEG; it is decoded to check its size.
     */
    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void autoCaptureFrontSecondary_portraitFotoapparatScreen_givesTheCardImage() throws Exception {
        // With id_show_instruction set to N, the next activity started is the camera screen
        // itself.
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.FRONT_SECONDARY, new JSONObject().put("id_show_instruction", "N"), null, null);
        capture(SkipImageProcessingPortraitActivity.class, IdCards.turnedFrame(IdCards.card(null, null), 0.93f))
                .findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        Bitmap image = decode(call.result.get("FRONT_SECONDARY"));
        // A card image wider than tall shows the card was captured and turned to landscape.
        assertTrue(image.getWidth() > image.getHeight());
    }

    @Test
    public void autoCaptureBackSecondary_landscapeFotoapparatScreen_givesTheCardImage() throws Exception {
        ImageProcessingSDK.getInstance().autoCapture(host, ImageType.BACK_SECONDARY,
                new JSONObject().put("id_show_instruction", "N").put("id_capture_portrait", "N"), null, null);
        // Landscape qualifiers are set before the screen is built, so the landscape screen starts
        // under a landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        capture(SkipImageProcessingFotoapparat.class, IdCards.turnedFrame(IdCards.card(null, null), 0.9f))
                .findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertTrue(decode(call.result.get("BACK_SECONDARY")).getWidth() > 400);
    }
}
