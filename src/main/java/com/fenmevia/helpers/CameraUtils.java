/*
 * Helpers for the android.hardware.Camera API: choosing a preview size, finding the front or back
 * camera id, opening a camera, rotating its preview to match the screen, and pinning or releasing
 * the activity's screen orientation. The methods do not call each other. A caller typically takes
 * an id from findFrontCameraId or findBackCameraId, opens it with openCamera, and then passes both
 * to setCameraDisplayOrientation. That method also saves its computed rotation in the static
 * displayOrientation field so other code can read it.
 */
package com.fenmevia.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenmevia.camera.CameraSizeSelector;
import com.fenmevia.camera.CameraSizeSelector.CameraDimension;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
	public static int defaultPreviewWidth = 1920;
	public static int defaultPreviewHeight = 1080;
	public static int displayOrientation = 0;
	public static boolean isOpen = false;

	/**
	 * The sizes list must not be empty, because sizes.get(0) throws otherwise. When Build.DEVICE
	 * starts with "d2" or Build.MODEL contains "710", the width and height arguments are ignored
	 * and the size with the largest area wins. Otherwise CameraSizeSelector chooses among the
	 * sizes for the requested width and height.
	 */
	public static Camera.Size chooseOptimalSize(@NonNull List<Camera.Size> sizes, int width,
                                                 int height) {

        Camera.Size optimalSize = sizes.get(0);

		if (Build.DEVICE.startsWith("d2") || Build.MODEL.contains("710") ) {
            for (Camera.Size s : sizes) {
                // Strict greater-than keeps the earlier entry on equal area. For example, 1280x720
                // (921600) loses to 1920x1080 (2073600), and a later 1440x1440 (2073600) would not
                // replace it.
                if (s.width * s.height > optimalSize.width * optimalSize.height)
                    optimalSize = s;
            }
        }
        else {
            List<CameraDimension> dimensions = new ArrayList<>();
            // The sizes are copied in reverse list order, so the selector sees the camera's last
            // reported size first.
            for (int i = sizes.size() - 1; i >= 0 ; i--) {
                Camera.Size cameraSize = sizes.get(i);
                CameraDimension cameraDimension = new CameraDimension(cameraSize.width, cameraSize.height);
                dimensions.add(cameraDimension);
            }

			CameraDimension desired = new CameraDimension(width, height);

            CameraSizeSelector selector = new CameraSizeSelector();
            CameraDimension camera = selector.chooseBestDimension(dimensions, desired);
            // The choice is written into the list's first Camera.Size object, so the caller gets
            // back that same object, and the list's first entry is changed as well.
            optimalSize.height = camera.height;
            optimalSize.width = camera.width;
        }

        return optimalSize;
    }

	/**
	 * Returns the lowest camera index that faces front, or -1 when there is none or the device
	 * reports zero cameras. One CameraInfo is reused and filled on each pass.
	 */
	public static int findFrontCameraId() {
		int foundId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				foundId = i;
				break;
			}
		}

		return foundId;
	}

	/**
	 * Same scan as findFrontCameraId but for back-facing cameras; returns -1 when none is found.
	 */
	public static int findBackCameraId() {
		int foundId = -1;
		Camera.CameraInfo c = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, c);
			if (c.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				foundId = i;
				break;
			}
		}

		return foundId;
	}

    /**
     * Returns null whenever Camera.open throws, including for an id of -1 from the finders.
     * Callers must check for null before using the result.
     */
    @Nullable
    public static Camera openCamera(int interfaceCameraId) {
		Camera camera = null;
		try {
			camera = Camera.open(interfaceCameraId);
		} catch (Exception e) {
			// cannot get camera or does not exist
		}

		return camera;
	}


	/**
	 * Combines the sensor's mounting angle with the current display rotation and applies the
	 * result to the preview. For a back camera at 90 degrees with the screen at ROTATION_0, the
	 * result is (90 - 0 + 360) % 360 = 90.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int wmRotation = 0;

		WindowManager wm = activity.getWindowManager();
		int rotation = wm.getDefaultDisplay().getRotation();
		// A rotation value outside the four constants leaves wmRotation at 0.
		switch (rotation) {
			case Surface.ROTATION_0: // This is display orientation
				wmRotation = 0;
				break;
			case Surface.ROTATION_90:
				wmRotation = 90;
				break;
			case Surface.ROTATION_180:
				wmRotation = 180;
				break;
			case Surface.ROTATION_270:
				wmRotation = 270;
				break;
		}

		int rotationToSet;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera's preview is mirrored, so the summed angle is negated. With
			// orientation 270 and display rotation 0: 270 % 360 = 270, then (360 - 270) % 360 =
			// 90. With display rotation 90: (270 + 90) % 360 = 0, which gives 0.
			rotationToSet = (360 - (info.orientation + wmRotation) % 360) % 360;  // compensate the mirror
		} else { // back-facing
			// Adding 360 keeps the value non-negative before the modulo. For example, orientation
			// 90 with rotation 270 gives (90 - 270 + 360) % 360 = 180.
			rotationToSet = (info.orientation - wmRotation + 360) % 360;
		}
		camera.setDisplayOrientation(rotationToSet);

		// This is only reached if setDisplayOrientation did not throw, so the field holds the last
		// rotation actually applied.
		displayOrientation = rotationToSet;
	}

    /**
     * Pins the requested orientation to how the screen is currently shown, using both the display
     * rotation and the configuration. Portrait at ROTATION_0 or ROTATION_270 maps to PORTRAIT.
     * Portrait at ROTATION_90 or ROTATION_180 maps to REVERSE_PORTRAIT. Landscape maps to
     * LANDSCAPE for 0 and 90, and to REVERSE_LANDSCAPE for 180 and 270. Any other configuration
     * orientation leaves the request unchanged.
     */
    public static void lockOrientation(Activity activity) {

        Configuration config = activity.getResources().getConfiguration();

        int currentOrientation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        switch (currentOrientation) {
            case Surface.ROTATION_0: // This is display orientation
            case Surface.ROTATION_90:

                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(currentOrientation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(currentOrientation == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
        }
    }

    /**
     * Releases a lock set by lockOrientation by handing orientation back to the user's rotation
     * setting.
     */
    public static void setSensorOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
