/*
 * Feeds camera preview frames to the face detector one at a time and passes each result, with the
 * frame and an upright bitmap, to a listener. A synchronized processing flag is set before
 * detection starts and cleared in both the success and failure callbacks. Frames that arrive while
 * the flag is set are dropped, not queued. The rotation given to the detector and used for the
 * bitmap depends on which camera is active and, for the front camera, on the device model.
 */
package com.fenmevia.passivefacedetection;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import com.fenmevia.acquisitionapp.scan.ImageUtils;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.util.List;

public class MlKitFaceProcessor implements OnFailureListener, FrameProcessor {

    /**
     * Maps Surface rotation constants to degrees. ROTATION_90 is 1 and ROTATION_270 is 3, so
     * get(1) is 90 and get(3) is 270.
     */
    private static final SparseIntArray rotationDegrees = new SparseIntArray();

    static {
        rotationDegrees.append(Surface.ROTATION_0, 0);
        rotationDegrees.append(Surface.ROTATION_90, 90);
        rotationDegrees.append(Surface.ROTATION_180, 180);
        rotationDegrees.append(Surface.ROTATION_270, 270);
    }

    private final FaceDetector faceDetector;
    private FaceDetectionListener2 listener;
    boolean processing = false;
    static String TAG = "MlKitProcessor";
    public boolean frontCamera;

    interface FaceDetectionListener2 {

        void onFaceDetected(InputImage image, List<Face> faces, Bitmap rotatedBitmap);

    }

    /**
     * Configures fast detection with contours, classification, landmarks and tracking. The
     * nose-base landmark that checkFacePose needs depends on the landmark mode set here.
     */
    public MlKitFaceProcessor(FaceDetectionListener2 l){
        FaceDetectorOptions faceDetectorOptions;
        faceDetectorOptions = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .enableTracking()
                .build();

        listener = l;
        faceDetector = FaceDetection.getClient(faceDetectorOptions);
    }

    protected synchronized boolean isProcessing(){
        return processing;
    }

    protected synchronized void setProcessing(boolean p){
        processing = p;
    }
    public void process(final Frame f) {

        if (isProcessing())
            return;


        // The front camera uses 270 degrees except on the listed models, which use 90; the back
        // camera uses 90.
        int rotation;
        if(frontCamera){
            if (Build.MODEL.equalsIgnoreCase("Nexus 6")||Build.MODEL.equalsIgnoreCase(" 6")||Build.MODEL.equalsIgnoreCase("SVT4000 SE")||Build.MODEL.equalsIgnoreCase("Nexus 6P")){
                rotation = rotationDegrees.get(1);
            }else{
                rotation = rotationDegrees.get(3);
            }
        }else{
            rotation = rotationDegrees.get(1);
        }

        // Set before the asynchronous call. Both listeners below reset it, because if it stayed
        // set every later frame would be skipped.
        setProcessing(true);
        Log.d(TAG, "process");

        // The detector reads the raw NV21 bytes together with the rotation. The bitmap is
        // converted and rotated by the same amount on its own, so the listener gets an image in
        // the same orientation.
        final InputImage image = InputImage.fromByteArray(f.getImage(), f.getSize().width, f.getSize().height, rotation, ImageFormat.NV21);

        final Bitmap bitmap = ImageUtils.yuvFrameToBitmap(f);
        final Bitmap rotatedBitmap = ImageUtils.rotateBitmap(bitmap, rotation);
        faceDetector.process(image)
                        .addOnSuccessListener(
                                new OnSuccessListener<List<Face>>() {
                                    @Override
                                    public void onSuccess(List<Face> faces) {
                                        // Cleared before the listener runs, so a new frame may
                                        // start processing while the listener is still working.
                                        setProcessing(false);
                                        listener.onFaceDetected(image, faces, rotatedBitmap);
                                    }

                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        MlKitFaceProcessor.this.onFailure(e);
                                    }
                                });

    }


    @Override
    public void onFailure(@NonNull Exception e) {
        Log.d(TAG, "Fail");
        setProcessing(false);
    }

}
