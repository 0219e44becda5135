/*
 * Runs a detector on camera preview frames one at a time and keeps only the newest frame waiting.
 * submitFrame stores each NV21 buffer as pending and starts work only when nothing is in flight.
 * processFrame builds an ML Kit InputImage and an upright Bitmap through OpenCV, and runDetection
 * hands the image to the subclass task. After a success, processLatestFrame picks up whatever
 * frame arrived in the meantime.
 */
package com.fenmevia.facedetection.mlkit;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import com.fenmevia.acquisitionapp.scan.ImageUtils;
import com.fenmevia.helpers.SdkXmlUtils;

public abstract class BaseFrameProcessor<T> implements FrameListener {

    /**
     * Newest frame waiting to run. A later submitFrame overwrites it, so of the frames that arrive
     * during a detection, only the last one survives.
     */
    @GuardedBy("this")
    private ByteBuffer pendingBuffer;
    /**
     * A non-null value means a frame is in flight, and submitFrame must not start another.
     */
    @GuardedBy("this")
    private ByteBuffer processingBuffer;

    @GuardedBy("this")
    private FrameMetadata pendingMetadata;
    @GuardedBy("this")
    private FrameMetadata processingMetadata;
    /**
     * Maps indexes 0 to 3 onto 0, 90, 180 and 270 degrees.
     */
    private static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();

    static {
        ROTATION_DEGREES.append(0, 0);
        ROTATION_DEGREES.append(1, 90);
        ROTATION_DEGREES.append(2, 180);
        ROTATION_DEGREES.append(3, 270);
    }

    @Override
    public synchronized void submitFrame(ByteBuffer buffer, FrameMetadata metadata, GraphicOverlay graphicOverlay) {
        pendingBuffer = buffer;
        pendingMetadata = metadata;
        // Both fields are null only before the first frame, or after processLatestFrame found
        // nothing pending, so at most one detection runs at once.
        if (processingBuffer == null && processingMetadata == null) {
            processLatestFrame(graphicOverlay);
        }
    }

    private synchronized void processLatestFrame(GraphicOverlay graphicOverlay) {
        // Moves pending to processing and clears pending. With nothing pending, processing becomes
        // null, which lets the next submitFrame start right away.
        processingBuffer = pendingBuffer;
        processingMetadata = pendingMetadata;
        pendingBuffer = null;
        pendingMetadata = null;
        if (processingBuffer != null && processingMetadata != null) {
            processFrame(processingBuffer, processingMetadata, graphicOverlay);
        }
    }

    private void processFrame(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        SdkXmlUtils.startTimer();
        InputImage inputImage = InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(), frameMetadata.getRotation(), ImageFormat.NV21);
        Log.d("VISION", "VISION 2 : "+SdkXmlUtils.elapsedMillis());
        SdkXmlUtils.startTimer();

        // The copy below reads from position zero up to the limit, whatever position earlier reads
        // left.
        data.rewind();
        byte[] byteArray = new byte[data.limit()];
        data.get(byteArray, 0, byteArray.length);
        Mat img = new Mat();
        // NV21 holds a full-height luma plane followed by a half-height chroma plane, so the Mat
        // has height*3/2 rows of single bytes. A 640x480 frame gives 720 rows by 640 columns, or
        // 460800 bytes.
        Mat mYuv = new Mat(frameMetadata.getHeight() + frameMetadata.getHeight() / 2, frameMetadata.getWidth(), CvType.CV_8UC1);
        mYuv.put(0, 0, byteArray);
        // convert the YUV frame into a 4-channel colour image
        Imgproc.cvtColor(mYuv, img, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        ImageUtils.releaseMat(mYuv);
        // rotateMatQuarterTurns turns quarterTurn + 1 times: camera facing 1 is turned once (three
        // times on the listed models) and then flipped around the vertical axis. Any other facing is
        // turned three times and not flipped.
        if (frameMetadata.getCameraFacing() == 1){
            if(Build.MODEL.equalsIgnoreCase(" 6") || Build.MODEL.equalsIgnoreCase("SVT4000 SE") || Build.MODEL.equalsIgnoreCase("Nexus 6P"))
                ImageUtils.rotateMatQuarterTurns(img, 2);
            else
                ImageUtils.rotateMatQuarterTurns(img, 0);
            Core.flip(img, img, 1);
        }else{
            ImageUtils.rotateMatQuarterTurns(img, 2);
        }
        final Bitmap mBitmap = ImageUtils.matToBitmap(img);
        ImageUtils.releaseMat(img);
        Log.d("VISION", "VISION 3 : "+SdkXmlUtils.elapsedMillis());
        runDetection(mBitmap, inputImage, frameMetadata, graphicOverlay);
    }

    private void runDetection(final Bitmap bitmap, final InputImage image, final FrameMetadata metadata, final GraphicOverlay overlay) {
        // The bitmap and the results come from the same frame. onDetectionSuccess runs before the
        // next frame is taken.
        detectInImage(image).addOnSuccessListener(new OnSuccessListener<T>() {
            @Override
            public void onSuccess(T results) {
                onDetectionSuccess(bitmap, results, metadata, overlay);
                processLatestFrame(overlay);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                onDetectionFailure(e);
                processLatestFrame(overlay);
            }
        });
    }

    @Override
    public void release() {

    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onDetectionSuccess(@Nullable Bitmap image, @NonNull T results,
                                               @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onDetectionFailure(@NonNull Exception e);
}
