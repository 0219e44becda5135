package com.fenmevia.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.core.SdkPaths;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.stubserver.ImageProcessingServerStub;
import com.fenmevia.testsupport.FaceFrames;
import com.fenmevia.testsupport.RecordingListener;
import com.fenmevia.testsupport.SdkTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
        JavaCameraView.setFrameSource((File) null);
        server.stop();
    }

    /**
     * A front-camera frame of the test photo frontal_face.jpg (OpenCV's documentation photo, from Debian's
     * opencv-doc), the face filling the 480x640 upright picture; its rows from y 380 (below the nose)
     * drawn stretched by {@code lowerStretch}, which moves the mouth down from the nose as a smile does.
     */
    private static Bitmap frontFrame(float lowerStretch) throws Exception {
        Bitmap photo;
        try (InputStream in = FaceDetectionActivityJobTest.class.getResourceAsStream("/frontal_face.jpg")) {
            photo = BitmapFactory.decodeStream(in);
        }
        Bitmap upright = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Bitmap face = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        new Canvas(face).drawBitmap(photo, new Rect(100, 42, 317, 331), new Rect(0, 0, 480, 640), new Paint(Paint.FILTER_BITMAP_FLAG));
        Canvas canvas = new Canvas(upright);
        canvas.drawBitmap(face, new Rect(0, 0, 480, 380), new Rect(0, 0, 480, 380), null);
        canvas.drawBitmap(face, new Rect(0, 380, 480, 380 + Math.round(260 / lowerStretch)), new Rect(0, 380, 480, 640), new Paint(Paint.FILTER_BITMAP_FLAG));
        return FaceFrames.turned(upright, 90);
    }

    @Test
    public void faceEyesNoseMouthThenSmileCapturesTheFrameAndAnswersWithItsImages() throws Exception {
        // the face holds still (the first frames come while the screen still loads its cascades), then smiles
        List<Bitmap> frames = new ArrayList<>(Collections.nCopies(10, frontFrame(1f)));
        frames.add(frontFrame(1.4f));
        JavaCameraView.setFrameSource(frames);
        Bundle bundle = new Bundle();
        bundle.putBoolean("LAUNCH_FRONT_CAMERA", true);
        bundle.putBoolean("SHOW_PREVIEW_SCREEN", false);
        Robolectric.buildActivity(FaceDetectionActivity.class, new Intent(host, FaceDetectionActivity.class)
                .putExtra("FACE_DETECTION_BUNDLE", bundle)).setup();

        RecordingListener.Call call = rec.await("onFaceDetectionResultAvailable", 20000);
        assertEquals(ResponseStatusCode.SUCCESS.getStatusCode(), call.status());
        Map<String, String> result = call.result;
        for (FaceImageType type : new FaceImageType[]{FaceImageType.FACE, FaceImageType.PROCESSED_FACE, FaceImageType.OVAL_FACE}) {
            assertNotNull(type + " image", result.get(type.getFaceImageType()));
        }
        // the face image is the upright camera frame taken when the face held still; the processed one
        // has the outside of the face oval whitened
        byte[] jpeg = android.util.Base64.decode(result.get(FaceImageType.FACE.getFaceImageType()), android.util.Base64.DEFAULT);
        Bitmap captured = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, captured.getWidth());
        assertEquals(640, captured.getHeight());
        jpeg = android.util.Base64.decode(result.get(FaceImageType.PROCESSED_FACE.getFaceImageType()), android.util.Base64.DEFAULT);
        Bitmap processed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(Color.red(processed.getPixel(4, 4)) > 235 && Color.blue(processed.getPixel(4, 4)) > 235);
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
