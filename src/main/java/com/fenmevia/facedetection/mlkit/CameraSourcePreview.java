/*
 * Holds the SurfaceView that shows the camera preview. start asks for the camera source to run and
 * starts it as soon as the surface exists (at once when it already does); it then tells the
 * overlay the size of the upright frames and the facing. stop stops the camera source.
 */
package com.fenmevia.facedetection.mlkit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Ties the camera source's start to the life of its preview surface. start records the request in
 * startRequested, and the surface callback records surfaceAvailable. startIfReady acts only when
 * both are true, whether it is called from start, surfaceCreated or onLayout. It clears the
 * request once the camera source's start returns, so later layout passes do not start it again.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        // A null source stops the one held before, and the reference is then replaced without any
        // start being requested.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        cameraSource.start(surfaceView.getHolder());
        if (overlay != null) {
            // For example, a 1280x720 frame at 90 degrees gives the overlay 720 wide and 1280
            // high; at 0 or 180 degrees it stays 1280x720.
            boolean quarterTurn = cameraSource.getRotationDegrees() % 180 != 0;
            int width = quarterTurn ? cameraSource.getFrameHeight() : cameraSource.getFrameWidth();
            int height = quarterTurn ? cameraSource.getFrameWidth() : cameraSource.getFrameHeight();
            overlay.setCameraInfo(width, height, cameraSource.getCameraFacing());
            overlay.clear();
        }
        // This is reached only when start did not throw; after a failure the request stays set, so
        // the next surfaceCreated or layout pass tries again.
        startRequested = false;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source: " + e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Nothing is stopped here; the flag only holds back further starts until the surface
            // is created again.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the surface view included, fills the whole of this view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        // Each layout pass retries a start that is still pending, such as one whose earlier
        // attempt threw.
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source: " + e);
        }
    }
}
