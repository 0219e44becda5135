/*
 * Stand-in for org.opencv.android.JavaCameraView (the Android-only part of OpenCV): a camera view
 * on android.hardware.Camera (under Robolectric, its shadow) whose preview frames come from a frame
 * source instead of a sensor.
 *
 * Frame source, set by a run or a test before enableView():
 *   JavaCameraView.setFrameSource(File folder)         the folder's image files, in file-name order;
 *   JavaCameraView.setFrameSource(List<Bitmap> frames) these bitmaps, in list order;
 *   JavaCameraView.setFrameSource((File) null)          none (the default): the camera opens but no
 *                                                       frames come.
 * The images are read at each connectCamera. They count as what the sensor delivers, in the
 * sensor's orientation: the code's own rotation of frames applies to them.
 *
 * connectCamera opens camera mCameraIndex (-1: the default camera) and picks the largest preview
 * size the camera lists that fits both the view (when it has a size) and mMaxWidth x mMaxHeight
 * (when set); when none fits, the smallest listed; when none is listed, the first image's size. It
 * sets that size and the NV21 format, makes itself the preview callback and starts a thread that
 * every FRAME_INTERVAL_MS ms takes the next image (after the last, the last again), centre-crops it
 * to the preview's ratio, scales it to the preview size and hands it as NV21 bytes to
 * onPreviewFrame(data, mCamera), as the camera's preview would. onPreviewFrame delivers a frame
 * whose rgba() is that NV21 data turned into RGBA. disconnectCamera stops the thread and releases
 * the camera.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import standin.camera.FrameSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    private static final String TAG = "JavaCameraView";

    /** Time between two preview frames. */
    public static final long FRAME_INTERVAL_MS = 50;

    private static volatile File sourceFolder;
    private static volatile List<Bitmap> sourceFrames;

    /** The camera films the image files of {@code folder}, in file-name order (null: nothing). */
    public static void setFrameSource(File folder) {
        sourceFolder = folder;
        sourceFrames = null;
    }

    /** The camera films {@code frames}, in order (null: nothing). */
    public static void setFrameSource(List<Bitmap> frames) {
        sourceFrames = frames == null ? null : new ArrayList<>(frames);
        sourceFolder = null;
    }

    protected Camera mCamera;

    private volatile boolean mFeeding;
    private Thread mFeedThread;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        List<Bitmap> images = readSource();
        try {
            mCamera = mCameraIndex == -1 ? Camera.open() : Camera.open(mCameraIndex);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not open camera " + mCameraIndex + ": " + e);
            mCamera = null;
        }
        if (mCamera == null) return false;
        try {
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                mFrameWidth = size.width;
                mFrameHeight = size.height;
            } else if (!images.isEmpty()) {
                mFrameWidth = images.get(0).getWidth() & ~1;
                mFrameHeight = images.get(0).getHeight() & ~1;
            }
            params.setPreviewFormat(ImageFormat.NV21);
            if (mFrameWidth > 0) params.setPreviewSize(mFrameWidth, mFrameHeight);
            mCamera.setParameters(params);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not start the preview: " + e);
            mCamera.release();
            mCamera = null;
            return false;
        }
        mScale = width > 0 && height > 0 && mFrameWidth > 0
                ? Math.min((float) width / mFrameWidth, (float) height / mFrameHeight) : 0;
        if (!images.isEmpty() && mFrameWidth >= 2 && mFrameHeight >= 2) startFeed(images, mFrameWidth, mFrameHeight);
        return true;
    }

    @Override
    protected void disconnectCamera() {
        mFeeding = false;
        Thread thread = mFeedThread;
        mFeedThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        deliverAndDrawFrame(new NV21Frame(yuv));
        yuv.release();
    }

    /** A preview frame; rgba() converts the NV21 data once and gives the same mat on each call. */
    private static final class NV21Frame implements CvCameraViewFrame {
        private final Mat yuv;
        private Mat rgba;

        NV21Frame(Mat yuv) {
            this.yuv = yuv;
        }

        @Override
        public Mat rgba() {
            if (rgba == null) {
                rgba = new Mat();
                Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            }
            return rgba;
        }
    }

    private Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) return null;
        int maxW = width > 0 ? width : Integer.MAX_VALUE;
        int maxH = height > 0 ? height : Integer.MAX_VALUE;
        if (mMaxWidth > 0) maxW = Math.min(maxW, mMaxWidth);
        if (mMaxHeight > 0) maxH = Math.min(maxH, mMaxHeight);
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size s : sizes) {
            if (s.width <= maxW && s.height <= maxH && (best == null || s.width * s.height > best.width * best.height)) best = s;
            if (smallest == null || s.width * s.height < smallest.width * smallest.height) smallest = s;
        }
        return best != null ? best : smallest;
    }

    private void startFeed(final List<Bitmap> images, final int width, final int height) {
        mFeeding = true;
        mFeedThread = new Thread(() -> {
            int next = 0;
            int last = -1;
            byte[] nv21 = null;
            while (mFeeding) {
                if (next != last) {
                    nv21 = FrameSource.toNv21(scaled(images.get(next), width, height), width, height);
                    last = next;
                }
                if (next < images.size() - 1) next++;
                onPreviewFrame(nv21.clone(), mCamera);
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "JavaCameraViewFrames");
        mFeedThread.setDaemon(true);
        mFeedThread.start();
    }

    private static List<Bitmap> readSource() {
        return FrameSource.read(sourceFrames, sourceFolder);
    }

    /** The image centre-cropped to the ratio width:height and scaled to it (nearest pixel), as ARGB. */
    private static int[] scaled(Bitmap image, int width, int height) {
        int iw = image.getWidth();
        int ih = image.getHeight();
        int[] pixels = new int[iw * ih];
        image.getPixels(pixels, 0, iw, 0, 0, iw, ih);
        double vw = iw;
        double vh = ih;
        double ratio = (double) width / height;
        if (vw / vh > ratio) vw = vh * ratio; else vh = vw / ratio;
        double x0 = (iw - vw) / 2;
        double y0 = (ih - vh) / 2;
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = Math.min(ih - 1, (int) (y0 + (y + 0.5) * vh / height));
            for (int x = 0; x < width; x++) {
                int sx = Math.min(iw - 1, (int) (x0 + (x + 0.5) * vw / width));
                out[y * width + x] = pixels[sy * iw + sx];
            }
        }
        return out;
    }
}
