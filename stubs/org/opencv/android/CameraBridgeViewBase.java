/*
 * Stand-in for org.opencv.android.CameraBridgeViewBase (the Android-only part of OpenCV): a
 * SurfaceView that runs a camera device and hands each preview frame to a CvCameraViewListener2.
 * enableView() connects the camera (connectCamera with the view's size), tells the listener
 * onCameraViewStarted(frame width, frame height) and from then on passes frames on; disableView()
 * disconnects it and tells onCameraViewStopped(). Each frame goes to onCameraFrame; the mat it
 * returns is drawn on the surface, scaled to fit, when the surface gives a canvas. The device and
 * where its frames come from: JavaCameraView.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    private static final String TAG = "CameraBridge";

    /** Camera id to open; -1 opens the default (back) camera. */
    protected int mCameraIndex = -1;
    /** Largest frame width and height the camera may choose; -1 for no limit. */
    protected int mMaxWidth = -1;
    protected int mMaxHeight = -1;
    /** Size of the frames the connected camera delivers. */
    protected int mFrameWidth;
    protected int mFrameHeight;
    /** Scale at which a frame fits the view; 0 when the view has no size yet. */
    protected float mScale = 0;

    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private volatile boolean mStarted;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        /** The frame as an 8-bit RGBA mat. */
        Mat rgba();
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public synchronized void enableView() {
        if (mEnabled) return;
        mEnabled = true;
        if (!connectCamera(getWidth(), getHeight())) {
            Log.e(TAG, "Could not connect the camera");
            mEnabled = false;
            return;
        }
        if (mListener != null) mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        mStarted = true;
    }

    public synchronized void disableView() {
        if (!mEnabled) return;
        mEnabled = false;
        mStarted = false;
        disconnectCamera();
        if (mListener != null) mListener.onCameraViewStopped();
    }

    /** Opens the camera for a view of the given size and starts its frames; false when it cannot. */
    protected abstract boolean connectCamera(int width, int height);

    /** Stops the frames and releases the camera. */
    protected abstract void disconnectCamera();

    /** Passes a frame to the listener and draws what it returns; frames before the start are dropped. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        if (!mStarted) return;
        CvCameraViewListener2 listener = mListener;
        Mat shown = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        if (shown == null || shown.empty()) return;
        try {
            Canvas canvas = getHolder().lockCanvas();
            if (canvas == null) return;
            Bitmap bitmap = Bitmap.createBitmap(shown.cols(), shown.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(shown, bitmap);
            float scale = Math.min((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
            int w = Math.round(bitmap.getWidth() * scale);
            int h = Math.round(bitmap.getHeight() * scale);
            int left = (canvas.getWidth() - w) / 2;
            int top = (canvas.getHeight() - h) / 2;
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), null);
            getHolder().unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not draw the frame: " + e);
        }
    }
}
