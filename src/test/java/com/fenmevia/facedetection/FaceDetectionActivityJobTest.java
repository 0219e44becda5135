package com.fenmevia.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The OpenCV (smile) face capture. No detectFace call reaches it (the SDK's detectFace always takes
 * the ML Kit screens); the preview's retry starts it for a capture it made, and so does the
 * instruction screen for a face bundle without the ML Kit retry type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectionActivityJobTest {

    private ImageProcessingServerStub server;
    private AppCompatActivity host;
    private final RecordingListener rec = new RecordingListener();

    @Before
    public void setUp() {
        server = SdkTestHost.startServer();
        host = SdkTestHost.buildHost();
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), SdkTestHost.initialize(host, server.getUrl(), rec).getStatusCode());
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void previewRetryStartsOpenCvCaptureWithItsShippedCascades_backIsNoLiveFace() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putBoolean("LAUNCH_FRONT_CAMERA", true);
        FaceDetectionActivity.resultFaceImage = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        Intent previewIntent = new Intent(host, FaceImagePreviewActivity.class).putExtra("FACE_DETECTION_BUNDLE", bundle);
        Robolectric.buildActivity(FaceImagePreviewActivity.class, previewIntent).setup().get()
                .findViewById(R.id.retry_button).performClick();
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(FaceDetectionActivity.class.getName(), intent.getComponent().getClassName());

        FaceDetectionActivity screen = Robolectric.buildActivity(FaceDetectionActivity.class, intent).setup().get();
        for (String name : new String[]{"faceCascade", "eyeCascade", "openEyeCascade", "mouthCascade", "noseCascade"}) {
            Field f = FaceDetectionActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            assertFalse(name + " loaded", ((CascadeClassifier) f.get(screen)).empty());
        }
        // read, then removed from the SDK's folder
        assertFalse(new File(SdkPaths.lbpCascadePath).exists());
        assertFalse(new File(SdkPaths.mouthCascadePath).exists());

        screen.findViewById(R.id.back_img_button).performClick();
        assertEquals(ResponseStatusCode.LIVE_FACE_NOT_DETECTED.getStatusCode(), rec.await("onFaceDetectionResultAvailable", 10000).status());
    }
}
