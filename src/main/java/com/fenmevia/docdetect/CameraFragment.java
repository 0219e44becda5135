/*
 * Shows a camera preview with the legacy Camera API. The fragment inflates the given layout and
 * finds its texture view. When that surface becomes available, it opens the back camera and picks
 * a preview size near the requested one. It then streams frames into the supplied preview callback
 * through one reusable buffer. onResume starts a background HandlerThread and either restarts an
 * existing preview or waits for the surface listener; onPause releases the camera and joins that
 * thread, so the two must stay paired.
 */
package com.fenmevia.docdetect;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevia.docdetect.util.ImageBufferSize;
import com.fenmevia.docdetect.util.Logger;
import com.fenmevia.docdetect.customview.AutoFitTextureView;
import com.fenmevia.imageprocessing.R;

import java.io.IOException;
import java.util.List;

@SuppressLint("ValidFragment")
public class CameraFragment extends Fragment {

  private static final Logger logger = new Logger();


  private int layoutId;
  private Camera.PreviewCallback previewCallback;
  private android.util.Size previewSize;
  private AutoFitTextureView textureView;
  private HandlerThread backgroundThread;

  private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

  static {
    ORIENTATIONS.append(Surface.ROTATION_0, 90);
    ORIENTATIONS.append(Surface.ROTATION_90, 0);
    ORIENTATIONS.append(Surface.ROTATION_180, 270);
    ORIENTATIONS.append(Surface.ROTATION_270, 180);
  }

  private Camera camera;

  /**
   * The callback, layout resource and requested preview size come through the constructor rather
   * than fragment arguments, which is what the ValidFragment suppression covers.
   */
  public CameraFragment(Camera.PreviewCallback previewCallback, int layout, android.util.Size surfaceSize) {
    this.previewCallback = previewCallback;
    layoutId = layout;
    previewSize = surfaceSize;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(layoutId, container, false);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    // The layout must contain an AutoFitTextureView with id texture, or the cast or the later
    // isAvailable call fails.
    textureView = (AutoFitTextureView) view.findViewById(R.id.texture);
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    startBackgroundThread();

    // If the surface already exists, its available callback is not delivered again, so an
    // existing camera's preview is restarted or the camera is opened here; otherwise opening
    // waits for onSurfaceTextureAvailable.
    if (textureView.isAvailable()) {
      if (camera != null) {
        camera.startPreview();
      } else {
        surfaceTextureListener.onSurfaceTextureAvailable(textureView.getSurfaceTexture(),
            textureView.getWidth(), textureView.getHeight());
      }
    } else {
      textureView.setSurfaceTextureListener(surfaceTextureListener);
    }
  }

  @Override
  public void onPause() {
    // The camera goes first, so no preview frames reach the callback while the thread is being
    // stopped.
    releaseCamera();
    stopBackgroundThread();
    super.onPause();
  }

  private void startBackgroundThread() {
    backgroundThread = new HandlerThread("CameraBackground");
    backgroundThread.start();
  }

  private void stopBackgroundThread() {

    // quitSafely lets already queued messages finish, and join blocks until the thread ends; if
    // interrupted, the field keeps the old thread.
    backgroundThread.quitSafely();
    try {
      backgroundThread.join();
      backgroundThread = null;
    } catch (InterruptedException e) {
      logger.error(e, "Exception!");
    }
  }

  protected void releaseCamera() {
    if (camera != null) {
      // release the camera for other applications
      camera.stopPreview();
      // Clearing the callback before release stops further frames from reaching previewCallback.
      camera.setPreviewCallback(null);
      camera.release();
      camera = null;
    }
  }


  /**
   * Returns the index of the first back-facing camera, or -1 when the device has none.
   */
  private int getBackCameraId() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    int cnt = Camera.getNumberOfCameras();
    for (int i = 0; i < cnt; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        return i;
      }
    }

    return -1;
  }

  private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width,
                                          int height) {
      int cameraId = getBackCameraId();
      camera = Camera.open(cameraId);

      try {
        Camera.Parameters parameters = camera.getParameters();
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is set only when the device lists it; the null check covers
        // devices that report no focus modes.
        if (supportedFocusModes != null
          && supportedFocusModes
          .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        // The Camera.Size list is copied into android.util.Size values so the shared
        // Camera2Fragment.chooseOptimalSize can pick against the requested width and height.
        Size[] previewSizesAndroid = new Size[previewSizes.size()];
        int c = 0;
        for(Camera.Size n : previewSizes) {
          previewSizesAndroid[c++] = new Size(n.width , n.height);
        }

        Size bestSize = Camera2Fragment.chooseOptimalSize(previewSizesAndroid, previewSize.getWidth(), previewSize.getHeight());
        parameters.setPreviewSize(bestSize.getWidth(), bestSize.getHeight());

        // Rotates only the on-screen preview by a fixed 90 degrees; frame bytes given to the
        // callback keep the sensor orientation.
        camera.setDisplayOrientation(90);
        camera.setParameters(parameters);
        camera.setPreviewTexture(texture);
      } catch (IOException t) {
        camera.release();
        camera = null;
        return;
      }

      // In buffer mode each frame uses up a queued buffer, so frames keep arriving only while the
      // callback hands the buffer back with addCallbackBuffer.
      camera.setPreviewCallbackWithBuffer(previewCallback);
      Camera.Parameters params = camera.getParameters();
      // The size is read back from the camera, since the size actually applied decides the buffer
      // length.
      Camera.Size size = params.getPreviewSize();
      byte bytes[] = new byte[ImageBufferSize.computeBufferSize(size.height, size.width)];
      camera.addCallbackBuffer(bytes);
      // Height and width are swapped to match the 90-degree display rotation, so a 1280x720
      // preview gives the view a 720:1280 ratio.
      textureView.setAspectRatio(size.height, size.width);
      camera.startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width,
                                            int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {

      // Returning true lets the TextureView release the surface at once; the camera itself is not
      // released here.
      return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
  };

}
