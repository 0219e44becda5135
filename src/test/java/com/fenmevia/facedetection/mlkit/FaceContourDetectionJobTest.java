/*
 * Tests the active face-capture screen, FaceContourDetectionActivity, by feeding frames straight
 * into its camera. Setup registers a front camera whose sensor is turned 270 degrees and grants
 * the camera permission. startCapture calls detectFace with the instruction screen off, builds the
 * started screen and fires its surface callbacks. Frames come from one photo: face crops it and
 * shifts an eye band to turn the head, nv21 lays the picture out as a sensor frame, and show
 * pushes one frame through the preview callback and waits until the frame processor has let go of
 * it. passHeadTurnChallenge answers whatever turn the screen asks for. The tests then check the
 * result, preview retry and confirm, back, the instruction route and a refused camera.
 */
package com.fenmevia.facedetection.mlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.UIConfigurationParameters;
import com.fenmevia.core.SdkUtils;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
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
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceContourDetectionJobTest {

    /**
     * The listener method this job reports through; await filters recorded calls by it.
     */
    private static final String CALLBACK = "onFaceDetectionResultAvailable";

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        // Registers camera 0 as front facing with a 270 sensor orientation; nv21 builds frames for
        // exactly this layout.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // Granted so startCapture's screen opens without a permission request; the permission test
        // revokes it again.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A 480x640 upright gray picture of the photo's face. The face-detection stand-in takes the head
     * turn from where the eyes sit in its face box: moving the eye band (x bandX..bandX+bandWidth) by
     * shift px, and mirroring, turns the head. Head angle X (yaw turned, as FaceGraph keeps it): 5.1
     * for (60, 250, 10); -8.0 for (120, 310, -30, mirrored); -24.1 for (60, 310, 50); 18.0 for
     * (60, 310, -60); 40.1 for (120, 280, 60, mirrored).
     */
    private static Mat face(int bandX, int bandWidth, int shift, boolean mirrored) {
        // OpenCV's native code must be loaded before the first Mat is created.
        OpenCVLoader.initDebug();
        // getPath works because the resource is a plain file on the test classpath.
        Mat photo = Imgcodecs.imread(FaceContourDetectionJobTest.class.getResource("/messi5.jpg").getPath());
        // Converted to one gray channel because nv21 copies only the luma plane.
        Imgproc.cvtColor(photo, photo, Imgproc.COLOR_BGR2GRAY);
        Mat upright = new Mat();
        // The 52x63 crop is scaled to 480x640, about 9.2 times wider and 10.2 times taller, giving
        // the upright portrait the rotated sensor shows.
        Imgproc.resize(photo.submat(new Rect(220, 85, 52, 63)), upright, new Size(480, 640), 0, 0, Imgproc.INTER_LINEAR);
        if (shift != 0) {
            // The band is cloned first because the source and target rectangles overlap: for (60,
            // 250, 10), rows 175..284 move from x 60..309 to 70..319. bandX+shift must stay at 0
            // or above, and the band must end within the 480 px width, or submat throws.
            Mat band = upright.submat(new Rect(bandX, 175, bandWidth, 110)).clone();
            band.copyTo(upright.submat(new Rect(bandX + shift, 175, bandWidth, 110)));
        }
        if (mirrored) {
            // Flip code 1 mirrors the picture left to right.
            Core.flip(upright, upright, 1);
        }
        return upright;
    }

    /** The NV21 preview frame (640x480) of the front camera (sensor turned 270) that shows the upright picture. */
    private static byte[] nv21(Mat upright) {
        // Rotating the 480x640 upright picture 90 degrees clockwise gives the 640 wide by 480 high
        // sensor layout.
        Mat sensor = new Mat();
        Core.rotate(upright, sensor, Core.ROTATE_90_CLOCKWISE);
        // NV21 holds width*height luma bytes plus half as many interleaved VU bytes: 640*480*3/2 =
        // 460800.
        byte[] out = new byte[640 * 480 * 3 / 2];
        // Chroma at 128 carries no color, so the frame is pure gray.
        Arrays.fill(out, 640 * 480, out.length, (byte) 128);
        byte[] luma = new byte[640 * 480];
        // Mat.get fills the buffer row by row; this only lines up because the Mat is
        // single-channel 8-bit and exactly 640x480.
        sensor.get(0, 0, luma);
        System.arraycopy(luma, 0, out, 0, luma.length);
        return out;
    }

    /**
     * getDeclaredField sees only fields declared on c itself, so callers pass the declaring class,
     * such as CameraSource or BaseFrameProcessor.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private FaceContourDetectionActivity startCapture(boolean preview) throws Exception {
        // the enlarged photo is soft: its focus score (15) passes a threshold of 10
        JSONObject params = new JSONObject().put(UIConfigurationParameters.SHOW_INSTRUCTION, "N")
                .put(UIConfigurationParameters.SHOW_PREVIEW, preview ? "Y" : "N")
                .put(UIConfigurationParameters.FOCUS_THRESHOLD, "10");
        ImageProcessingSDK.getInstance().detectFace(host, null, 0, params);
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(FaceContourDetectionActivity.class.getName(), intent.getComponent().getClassName());
        FaceContourDetectionActivity screen = Robolectric.buildActivity(FaceContourDetectionActivity.class, intent).setup().get();
        // The SurfaceView is the first child of the preview layout. Robolectric's fake holder
        // never creates a surface on its own, so every registered surfaceCreated callback is
        // called here as a device would.
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) screen.findViewById(R.id.firePreview)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        return screen;
    }

    /** Shows the frame to the running camera and waits until the frame pipeline has handled it. */
    private static void show(FaceContourDetectionActivity screen, byte[] frame) throws Exception {
        // The camera source, its Camera and its frame listener are private, so they are reached by
        // reflection.
        Object source = field(screen, FaceContourDetectionActivity.class, "cameraSource");
        Camera camera = (Camera) field(source, CameraSource.class, "camera");
        Object processor = field(source, CameraSource.class, "frameListener");
        // invokePreviewCallback hands the bytes to the camera's preview callback as if the sensor
        // produced them.
        shadowOf(camera).invokePreviewCallback(frame);
        // A null processingBuffer marks the frame as handled; the wait gives up after 10 s and
        // fails the assertion. Reflection errors are rethrown as AssertionError because the lambda
        // cannot throw checked exceptions.
        assertTrue(SdkTestHost.idleUntil(() -> {
            try {
                return field(processor, BaseFrameProcessor.class, "processingBuffer") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000));
    }

    /**
     * Looks straight (five frames) until the screen asks for a turn: a left or right turn is answered
     * by full turns (not taken yet), a half turn (within 35..70% of the 25 degrees asked) and three
     * full turns; an up or down nod
     * (out of this photo's reach) by a frame without a face, which starts the challenge over.
     */
    private static void passHeadTurnChallenge(FaceContourDetectionActivity screen) throws Exception {
        // All frames are built once and reused by every attempt; the head angle of each is listed
        // on face.
        byte[] straight = nv21(face(60, 250, 10, false));
        byte[] halfLeft = nv21(face(120, 310, -30, true)), left = nv21(face(60, 310, 50, false));
        byte[] halfRight = nv21(face(60, 310, -60, false)), right = nv21(face(120, 280, 60, true));
        // A frame filled entirely with 128 is flat gray and holds no face.
        byte[] nobody = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nobody, (byte) 128);
        // The screen picks the direction itself, so attempts repeat, up to 40, until a left or
        // right turn is asked and passed and the screen finishes.
        for (int attempt = 0; attempt < 40 && !screen.isFinishing(); attempt++) {
            for (int i = 0; i < 5; i++) {
                show(screen, straight);
            }
            // Five straight frames must be enough to start the challenge.
            assertTrue("the challenge starts on a straight face", screen.testStarted);
            // The asked direction is compared with the screen's own direction fields, so their
            // values don't matter here.
            if (screen.testDirection == screen.directionLeft || screen.testDirection == screen.directionRight) {
                boolean toLeft = screen.testDirection == screen.directionLeft;
                // Three full turns come first and must not end the challenge.
                for (int i = 0; i < 3; i++) {
                    show(screen, toLeft ? left : right);
                }
                assertFalse("a full turn counts only after a half turn", screen.isFinishing());
                // A half turn in the asked direction, then three full turns, must finish the
                // screen.
                show(screen, toLeft ? halfLeft : halfRight);
                for (int i = 0; i < 3; i++) {
                    show(screen, toLeft ? left : right);
                }
                assertTrue(screen.isFinishing());
            } else {
                // An up or down nod can't be made from this photo, so a faceless frame resets the
                // challenge and the next attempt starts over with straight frames.
                show(screen, nobody);
                assertFalse(screen.testStarted);
            }
        }
        // Fails only if none of the 40 attempts got a left or right turn passed.
        assertTrue("head-turn challenge passed", screen.isFinishing());
    }

    @Test
    public void detectFace_active_headTurnCapturesFaceAndListenerGetsTheImages() throws Exception {
        // With the preview off, passing the challenge answers the listener without a preview
        // screen.
        FaceContourDetectionActivity screen = startCapture(false);
        passHeadTurnChallenge(screen);

        // Waits without a mark because no earlier call of this method was recorded in this test.
        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(call.toString(), ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        // All three face images must be present and non-blank.
        assertFalse(SdkUtils.isBlank(call.result.get(FaceImageType.FACE.getFaceImageType())));
        assertFalse(SdkUtils.isBlank(call.result.get(FaceImageType.PROCESSED_FACE.getFaceImageType())));
        assertFalse(SdkUtils.isBlank(call.result.get(FaceImageType.OVAL_FACE.getFaceImageType())));
        // Is_Auto_Capture is Y when the capture came from the passed challenge.
        assertEquals("Y", call.result.get("Is_Auto_Capture"));
    }

    @Test
    public void detectFace_active_previewRetryStartsCaptureAgainConfirmAnswers_backIsNoLiveFace_instructionLeadsHere() throws Exception {
        // With the preview on, passing the challenge starts FaceImagePreviewActivity instead of
        // answering.
        passHeadTurnChallenge(startCapture(true));
        Intent previewIntent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(FaceImagePreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        FaceImagePreviewActivity preview = Robolectric.buildActivity(FaceImagePreviewActivity.class, previewIntent).setup().get();
        // Retry starts the capture screen again.
        preview.findViewById(R.id.retry_button).performClick();
        assertEquals(FaceContourDetectionActivity.class.getName(),
                shadowOf(host.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Retry sends no callback.
        assertTrue(rec.calls().stream().noneMatch(c -> c.method.equals(CALLBACK)));

        // The same intent builds a fresh preview, on which confirm now answers.
        preview = Robolectric.buildActivity(FaceImagePreviewActivity.class, previewIntent).setup().get();
        preview.findViewById(R.id.confirm_button).performClick();
        RecordingListener.Call call = rec.await(CALLBACK, 10000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        assertFalse(SdkUtils.isBlank(call.result.get(FaceImageType.OVAL_FACE.getFaceImageType())));

        // Cleared so the next await can only see the back button's answer.
        rec.clear();
        // Back on a fresh capture, before any frame, answers LIVE_FACE_NOT_DETECTED.
        startCapture(false).findViewById(R.id.back_img_button).performClick();
        assertEquals(ResponseStatusCode.LIVE_FACE_NOT_DETECTED.getStatusCode(), rec.await(CALLBACK, 10000).status());

        // with the instruction screen (the default), its continue button leads to this capture too
        ImageProcessingSDK.getInstance().detectFace(host, null, 0, new JSONObject());
        Intent instruction = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), instruction.getComponent().getClassName());
        Robolectric.buildActivity(InstructionActivity.class, instruction).setup().get().findViewById(R.id.continue_btn).performClick();
        assertEquals(FaceContourDetectionActivity.class.getName(),
                shadowOf(host.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detectFace_active_cameraNotYetAllowedIsAskedFor_refusalAnswersPermissionNotGranted() throws Exception {
        // Revokes the grant made in setUp.
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ImageProcessingSDK.getInstance().detectFace(host, null, 0, new JSONObject().put(UIConfigurationParameters.SHOW_INSTRUCTION, "N"));
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(FaceContourDetectionActivity.class.getName(), intent.getComponent().getClassName());
        FaceContourDetectionActivity screen = Robolectric.buildActivity(FaceContourDetectionActivity.class, intent).setup().get();
        // The screen's own permission request is recorded on its shadow.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("the screen asks for the camera", asked);
        // The test answers below with the same request code 0.
        assertEquals(0, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        // Asking for the permission sends no callback yet.
        assertTrue(rec.calls().stream().noneMatch(c -> c.method.equals(CALLBACK)));

        // Replies as the system would with a refusal; the screen answers PERMISSION_NOT_GRANTED.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ResponseStatusCode.PERMISSION_NOT_GRANTED.getStatusCode(), rec.await(CALLBACK, 5000).status());
    }
}
