/*
 * Extends OpenCV's JavaCameraView with accessors for the legacy Camera parameters of the connected
 * camera, mCamera: focus, flash, color effect, picture and preview size, plus display orientation.
 * Every parameter change follows one pattern: fetch Parameters, change one value, and write them
 * back with setParameters. Methods with a try block log failures under the "SDK" tag, and the
 * focus method also shows a toast; the effect, preview-size and getPictureResolution accessors let
 * exceptions reach the caller.
 */
package com.fenmevia.acquisitionapp.views;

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

import org.opencv.android.JavaCameraView;

public class CameraJavaView extends JavaCameraView {
    /**
     * Static, so the value from the last setCameraDisplayOrientation call on any instance is what
     * every instance sees.
     */
    public static boolean mirrored = false;

    public CameraJavaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A device rejecting continuous-picture focus makes setParameters throw; this is shown as a
     * long toast with the auto-focus error text and logged, not propagated.
     */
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

    public boolean areMultipleCameraSupported() {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cons = Camera.getNumberOfCameras();
            // True only when more than one camera is reported; an error counts as false.
            if(cons > 1){
                return true;
            }
        } catch (Exception e) {
            Log.d("SDK", "CameraJavaView.areMultipleCameraSupported :  " + e);
        }
        return false;
    }

    public List<android.hardware.Camera.Size> getPictureResolutionList() {
        try {
            // On failure an empty list is returned instead of the exception.
            return mCamera.getParameters().getSupportedPictureSizes();
        } catch (Exception e) {
            Log.d("SDK", "Camera error getPictureResolutionList: " + e);
            return new ArrayList<>();
        }
    }

    public void setPictureResolution(Camera.Size size) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPictureSize(size.width, size.height);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.d("SDK", "Camera error setPictureResolution: " + e);
        }
    }

    public Camera.Size getPictureResolution() {
        return mCamera.getParameters().getPictureSize();
    }

    public boolean isFlashSupported() {
        try {
            // Flash counts as supported when the current flash mode is non-null; any error means
            // false.
            return mCamera.getParameters().getFlashMode() != null;
        } catch (Exception e) {
            Log.d("SDK", "Camera error isFlashSupported: " + e);
        }
        return false;
    }

    public String getFlash() {
        try {
            // A failure gives the empty string, while a null mode from the camera is passed
            // through.
            return mCamera.getParameters().getFlashMode();
        } catch (Exception e) {
            Log.d("SDK", "CameraJavaView.getFlash :  " + e);
        }
        return "";
    }

    public void setFlash(String flash) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(flash);
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.d("SDK", "CameraJavaView.setFlash :  " + e);
        }
    }

    public List<String> getEffectList() {
        return mCamera.getParameters().getSupportedColorEffects();
    }

    public String getEffect() {
        return mCamera.getParameters().getColorEffect();
    }

    public void setEffect(String effect) {
        Camera.Parameters params = mCamera.getParameters();
        params.setColorEffect(effect);
        mCamera.setParameters(params);
    }

    public List<android.hardware.Camera.Size> getResolutionList() {
        return mCamera.getParameters().getSupportedPreviewSizes();
    }

    public void setResolution(Camera.Size resolution) {
        // The base view reads mMaxWidth and mMaxHeight when it connects, so the camera is
        // disconnected, the limits are stored, and it is then reconnected at the view's current
        // size.
        disconnectCamera();
        mMaxHeight = resolution.height;
        mMaxWidth = resolution.width;
        connectCamera(getWidth(), getHeight());
    }

    public Camera.Size getResolution() {
        return mCamera.getParameters().getPreviewSize();
    }

    public void resumeCamera() {
        try {
            // Restarts the preview and registers this view again as preview callback so frames
            // reach the base view's processing; errors are only logged.
            mCamera.startPreview();
            mCamera.setPreviewCallback(this);
        } catch (Exception e) {
            Log.d("SDK", "Camera error resumeCamera: " + e);
        }
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraDeviceIndex) {
        try {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraDeviceIndex, camInfo);

            Display display = activity.getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            // An unmatched rotation value leaves 0 degrees.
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
            // Reset on each call; set only for a front sensor at 90 or a back sensor at 270
            // degrees.
            mirrored = false;
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (camInfo.orientation == 90) {
                    mirrored = true;
                }
                result = (camInfo.orientation + degrees) % 360;
                // Front sensor at 270, display at 0: 270, then (360-270)%360=90; the outer modulo
                // turns 360-0 into 0.
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                if (camInfo.orientation == 270) {
                    mirrored = true;
                }
                // Adding 360 keeps the value non-negative: sensor 90, display 180 gives
                // (90-180+360)%360=270.
                result = (camInfo.orientation - degrees + 360) % 360;
            }
            mCamera.setDisplayOrientation(result);
        } catch (Exception e) {
            Log.d("SDK", "Camera error setCameraDisplayOrientation: " + e);
        }
    }
}
