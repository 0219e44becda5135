/*
 * Extends OpenCV's JavaCameraView with control of the connected legacy Camera, mCamera: continuous
 * or one-shot auto focus, preview and picture sizes, a light-metering area, still capture and
 * display orientation. Parameter changes fetch Parameters, change one value and write them back
 * with setParameters. setCameraDisplayOrientation also records the sensor angle and a mirrored
 * flag in instance fields for callers to read.
 */
package com.fenmevia.acquisitionapp.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import com.fenmevia.imageprocessing.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.opencv.android.JavaCameraView;

public class OpenCVCameraView extends JavaCameraView {
    /**
     * Set true by setCameraDisplayOrientation for a front sensor at 90 or a back sensor at 270;
     * nothing here resets it, so once true it stays true for this view.
     */
    public boolean mirrored = false;
    /**
     * Sensor mounting angle in degrees, stored on each setCameraDisplayOrientation call before the
     * rotation is computed.
     */
    public int sensorOrientation;

    public OpenCVCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableContinuousFocus() {
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(params);
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), getContext().getString(R.string.auto_focus_error), Toast.LENGTH_LONG).show();
            Log.d("SDK", "Camera error setContinuousAutoFocus: " + e);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.auto_focus_error), Toast.LENGTH_LONG).show();
            Log.d("SDK", "Camera error setContinuousAutoFocus: " + e);
        }
    }

    /**
     * Parameters are written only when the mode is not already auto; then a one-shot focus starts
     * and reports to callback. A null focus mode throws inside compareTo and is reported like
     * other failures, with a toast and a log.
     */
    public void requestAutoFocus(Camera.AutoFocusCallback callback) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            String focusMode = params.getFocusMode();
            if (focusMode.compareTo(Camera.Parameters.FOCUS_MODE_AUTO) != 0) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(params);
            }
            mCamera.autoFocus(callback);
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), getContext().getString(R.string.auto_focus_error), Toast.LENGTH_LONG).show();
            Log.d("SDK", "Camera error autoFocus: " + e);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.auto_focus_error), Toast.LENGTH_LONG).show();
            Log.d("SDK", "Camera error autoFocus: " + e);
        }
    }

    /**
     * Only tells whether the base view holds a camera object.
     */
    public boolean isCameraOpen() {
        return mCamera != null;
    }

    public List<android.hardware.Camera.Size> getResolutionList() {
        return mCamera.getParameters().getSupportedPreviewSizes();
    }

    /**
     * Failures give an empty list instead of an exception.
     */
    public List<android.hardware.Camera.Size> getPictureResolutionList() {
        try {
            return mCamera.getParameters().getSupportedPictureSizes();
        } catch (Exception e) {
            Log.d("SDK", "Camera error getPictureResolutionList: " + e);
            return new ArrayList<>();
        }
    }

    public void setResolution(Camera.Size resolution) {
        // The base view reads mMaxWidth and mMaxHeight on connect, so the camera is disconnected,
        // the limits are stored, and it is then reconnected at the view's current size.
        disconnectCamera();
        mMaxHeight = resolution.height;
        mMaxWidth = resolution.width;
        connectCamera(getWidth(), getHeight());
    }

    public void setPictureResolution(android.hardware.Camera.Size size) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPictureSize(size.width, size.height);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.d("SDK", "Camera error setPictureResolution: " + e);
        }
    }

    public double getScale() {
        return mScale;
    }

    public Camera.Size getResolution() {
        return mCamera.getParameters().getPreviewSize();
    }

    public android.hardware.Camera.Size getPictureResolution() {
        return mCamera.getParameters().getPictureSize();
    }

    /**
     * Edits to the returned object take effect only once passed back to setParameters.
     */
    public Camera.Parameters getParameters() {
        return mCamera.getParameters();
    }

    @SuppressLint("NewApi")
    public void setLightMeteringArea(Camera.Area area) {
        Camera.Parameters params = mCamera.getParameters();
        Vector<Camera.Area> focusList = new Vector<Camera.Area>();
        focusList.add(area);
        params.setMeteringAreas(focusList);
        mCamera.setParameters(params);
    }

    public void takePicture(Camera.PictureCallback callback) {
        Log.i("SDK", "Taking picture");
        try {
            // The preview callback is cleared before capture so no frames reach the view
            // meanwhile; with the shutter and raw callbacks null, only the JPEG callback fires.
            // Nothing here registers the preview callback again.
            mCamera.setPreviewCallback(null);
            mCamera.takePicture(null, null, callback);
        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.take_picture_error), Toast.LENGTH_LONG).show();
            Log.d("SDK", "Camera error takePicture: " + e);
        }
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraDeviceIndex) {
        try {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraDeviceIndex, camInfo);

            Display display = activity.getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int result;
            // Stored before branching, so it holds the sensor angle even when
            // setDisplayOrientation is skipped.
            sensorOrientation = camInfo.orientation;
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (camInfo.orientation == 90) {
                    mirrored = true;
                }
                result = (camInfo.orientation + degrees) % 360;
                // Front sensor at 270, display at 90: (270+90)%360=0, then (360-0)%360=0.
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                if (camInfo.orientation == 270) {
                    mirrored = true;
                }
                result = (camInfo.orientation - degrees + 360) % 360;
            }
            // A result of 0 skips the call and leaves the camera's current orientation; for
            // example, a back sensor at 90 on a display rotated 90 gives (90-90+360)%360=0.
            if (result != 0) {
                mCamera.setDisplayOrientation(result);
            }
        } catch (Exception e) {
            Log.d("SDK", "Camera error setCameraDisplayOrientation: " + e);
        }
    }
}
