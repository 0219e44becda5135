/*
 * Runs a camera (android.hardware.Camera) and hands its preview frames to a frame listener.
 * start opens the camera of the chosen facing (0 back, 1 front), picks the supported preview size
 * closest to previewWidth x previewHeight, sets the NV21 format, turns the preview upright on the
 * screen and starts it on the given surface. Each preview frame goes to the listener as
 * ByteBuffer.wrap(data) with a FrameMetadata of the preview size, the clockwise rotation in degrees
 * that turns the frame upright (from the sensor orientation and the display rotation) and the
 * facing. stop closes the camera; release also releases the listener.
 */
package com.fenmevia.facedetection.mlkit;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraSource {

    private static final String TAG = "CameraSource";

    /** Preview size asked of the camera; the activity lowers it on short screens. */
    public static int previewWidth = 1280;
    public static int previewHeight = 720;

    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private final Object cameraLock = new Object();

    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int frameWidth;
    private int frameHeight;
    private int rotationDegrees;
    private FrameListener frameListener;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    /** 0 back, 1 front; used from the next start. */
    public void setFacing(int facing) {
        if (facing != Camera.CameraInfo.CAMERA_FACING_BACK && facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            throw new IllegalArgumentException("Invalid camera facing: " + facing);
        }
        synchronized (cameraLock) {
            this.facing = facing;
        }
    }

    public int getCameraFacing() {
        return facing;
    }

    /** Replaces the frame listener; a previous one is released. */
    public void setFrameProcessor(FrameListener listener) {
        FrameListener old;
        synchronized (cameraLock) {
            old = frameListener;
            frameListener = listener;
        }
        if (old != null && old != listener) {
            old.release();
        }
    }

    /** Width of the preview frames, 0 before start. */
    public int getFrameWidth() {
        return frameWidth;
    }

    /** Height of the preview frames, 0 before start. */
    public int getFrameHeight() {
        return frameHeight;
    }

    /** Clockwise rotation in degrees that turns the frames upright. */
    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** Opens the camera and starts its preview on the surface (nothing when already started). */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            int cameraId = findCameraId(facing);
            if (cameraId == -1) {
                throw new IOException("No camera with facing " + facing);
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            Camera opened;
            try {
                opened = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException("Could not open camera " + cameraId, e);
            }
            if (opened == null) {
                throw new IOException("Could not open camera " + cameraId);
            }
            try {
                Camera.Parameters parameters = opened.getParameters();
                Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
                if (size != null) {
                    frameWidth = size.width;
                    frameHeight = size.height;
                } else {
                    frameWidth = previewWidth;
                    frameHeight = previewHeight;
                }
                parameters.setPreviewSize(frameWidth, frameHeight);
                parameters.setPreviewFormat(ImageFormat.NV21);
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                opened.setParameters(parameters);

                int displayDegrees = displayRotationDegrees();
                int displayOrientation;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotationDegrees = (info.orientation + displayDegrees) % 360;
                    // the front preview is shown mirrored, which turns the rotation the other way
                    displayOrientation = (360 - rotationDegrees) % 360;
                } else {
                    rotationDegrees = (info.orientation - displayDegrees + 360) % 360;
                    displayOrientation = rotationDegrees;
                }
                opened.setDisplayOrientation(displayOrientation);

                opened.setPreviewDisplay(surfaceHolder);
                opened.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera cam) {
                        deliverFrame(data);
                    }
                });
                opened.startPreview();
            } catch (IOException | RuntimeException e) {
                opened.release();
                throw e instanceof IOException ? (IOException) e : new IOException("Could not start the preview", e);
            }
            camera = opened;
        }
        return this;
    }

    /** Stops the preview and closes the camera. */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                Log.e(TAG, "Failed to stop the preview: " + e);
            }
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and releases the frame listener. */
    public void release() {
        FrameListener listener;
        synchronized (cameraLock) {
            stop();
            listener = frameListener;
            frameListener = null;
        }
        if (listener != null) {
            listener.release();
        }
    }

    private void deliverFrame(byte[] data) {
        FrameListener listener;
        FrameMetadata metadata;
        synchronized (cameraLock) {
            if (camera == null || data == null) {
                return;
            }
            listener = frameListener;
            metadata = new FrameMetadata(frameWidth, frameHeight, rotationDegrees, facing);
        }
        if (listener != null) {
            listener.submitFrame(ByteBuffer.wrap(data), metadata, graphicOverlay);
        }
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** The listed size closest to previewWidth x previewHeight, or null when none is listed. */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - previewWidth) + Math.abs(size.height - previewHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int displayRotationDegrees() {
        WindowManager windowManager = activity.getWindowManager();
        int rotation = windowManager == null ? Surface.ROTATION_0 : windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
