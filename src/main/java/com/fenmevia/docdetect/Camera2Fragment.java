/*
 * Shows a camera preview with the camera2 API and feeds the same frames, as YUV_420_888 images, to
 * an ImageReader whose listener the activity supplies. The fragment inflates the given layout and
 * finds its texture view; once that surface is available it opens the camera set by setCameraId,
 * picks the preview size nearest the requested one with chooseOptimalSize, tells the
 * PreviewSizeListener that size and the sensor orientation, and starts a repeating preview request
 * on the texture and the reader with continuous focus and the zoom set by setZoomLevel. onResume
 * starts a background thread for the camera callbacks and onPause closes the camera and joins that
 * thread.
 */
package com.fenmevia.docdetect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevia.docdetect.customview.AutoFitTextureView;
import com.fenmevia.docdetect.util.Logger;
import com.fenmevia.imageprocessing.R;

import java.util.Arrays;

/**
 * newInstance keeps its values in plain fields, not arguments; setCameraId must be called before
 * the fragment resumes, since openCamera reads cameraId.
 */
@SuppressLint("ValidFragment")
public class Camera2Fragment extends Fragment {

  private static final Logger logger = new Logger();

  /** Reports the preview size chosen for the camera and the sensor orientation in degrees. */
  public interface PreviewSizeListener {
    void onPreviewSizeChosen(Size size, int rotation);
  }

  private PreviewSizeListener previewSizeListener;
  private ImageReader.OnImageAvailableListener imageListener;
  private int layoutId;
  private Size desiredSize;
  private String cameraId;
  /**
   * A fraction from 0 to 1 of the way to maxZoom; values above 1 are capped when the crop is
   * built, and 0 or less means no crop.
   */
  private float zoomLevel;

  private AutoFitTextureView textureView;
  private HandlerThread backgroundThread;
  private Handler backgroundHandler;
  private CameraDevice cameraDevice;
  private CameraCaptureSession captureSession;
  private ImageReader previewReader;
  private Size previewSize;
  /**
   * The sensor's active array, which the zoom crop is sized from; null when the camera does not
   * report it, which turns zoom off.
   */
  private Rect activeArray;
  /**
   * The largest digital zoom the camera reports, 1 when absent; a value of 1 also turns the crop
   * off.
   */
  private float maxZoom = 1f;
  /**
   * Guarded by the fragment's lock: closeCamera sets it, openCamera clears it, and onOpened reads
   * it, so a camera that opens after onPause is closed at once.
   */
  private boolean cameraClosed;

  public static Camera2Fragment newInstance(
      final PreviewSizeListener previewSizeListener,
      final ImageReader.OnImageAvailableListener imageListener,
      final int layoutId,
      final Size desiredSize) {
    Camera2Fragment fragment = new Camera2Fragment();
    fragment.previewSizeListener = previewSizeListener;
    fragment.imageListener = imageListener;
    fragment.layoutId = layoutId;
    fragment.desiredSize = desiredSize;
    return fragment;
  }

  public void setCameraId(final String cameraId) {
    this.cameraId = cameraId;
  }

  /** 0 shows the whole sensor, 1 the camera's largest digital zoom; values between scale evenly. */
  public void setZoomLevel(final float zoomLevel) {
    this.zoomLevel = zoomLevel;
  }

  /**
   * The requested size when the camera offers it, else the smallest size that covers it in both
   * sides, else the largest size offered.
   */
  public static Size chooseOptimalSize(final Size[] choices, final int width, final int height) {
    // Example: asking for 1280x720 among 1920x1080, 1280x960 and 640x480 gives 1280x960, the
    // smaller covering area (1,228,800 against 2,073,600); asking for 4000x3000 gives 1920x1080,
    // the largest.
    Size bestCovering = null;
    Size largest = null;
    for (final Size option : choices) {
      if (option.getWidth() == width && option.getHeight() == height) {
        return option;
      }
      final long area = (long) option.getWidth() * option.getHeight();
      // With equal areas the earlier size in choices is kept, since only a strictly smaller area
      // replaces it.
      if (option.getWidth() >= width && option.getHeight() >= height
          && (bestCovering == null || area < (long) bestCovering.getWidth() * bestCovering.getHeight())) {
        bestCovering = option;
      }
      if (largest == null || area > (long) largest.getWidth() * largest.getHeight()) {
        largest = option;
      }
    }
    if (bestCovering != null) {
      return bestCovering;
    }
    // Also reached with an empty array, and then the result is null.
    logger.warn("No preview size covers %dx%d", width, height);
    return largest;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(layoutId, container, false);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    // The layout must hold an AutoFitTextureView with the id texture; onResume uses it without a
    // null check.
    textureView = (AutoFitTextureView) view.findViewById(R.id.texture);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Started before the camera opens, because the open and the preview session post their
    // callbacks and frames to backgroundHandler.
    startBackgroundThread();
    // When the surface already exists, as on a return from pause, the camera opens now; otherwise
    // surfaceTextureListener opens it once the surface is ready.
    if (textureView.isAvailable()) {
      openCamera();
    } else {
      textureView.setSurfaceTextureListener(surfaceTextureListener);
    }
  }

  @Override
  public void onPause() {
    // Closing first stops the frames and callbacks that would otherwise go to the handler thread
    // being stopped.
    closeCamera();
    stopBackgroundThread();
    super.onPause();
  }

  private void startBackgroundThread() {
    backgroundThread = new HandlerThread("ImageListener");
    backgroundThread.start();
    backgroundHandler = new Handler(backgroundThread.getLooper());
  }

  private void stopBackgroundThread() {
    // quitSafely lets messages already queued run before the looper ends, and join waits for that.
    backgroundThread.quitSafely();
    try {
      backgroundThread.join();
      backgroundThread = null;
      backgroundHandler = null;
    } catch (final InterruptedException e) {
      logger.error(e, "Exception!");
    }
  }

  @SuppressLint("MissingPermission")
  private void openCamera() {
    final Activity activity = getActivity();
    final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    try {
      final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
      final StreamConfigurationMap map =
          characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      final Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
      // A missing orientation counts as 0, so the view's ratio is not swapped.
      final int sensorOrientation = orientation == null ? 0 : orientation;
      activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      final Float zoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
      maxZoom = zoom == null ? 1f : zoom;

      previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
          desiredSize.getWidth(), desiredSize.getHeight());

      // A sensor mounted at 90 or 270 degrees shows its frames turned, so the view takes the
      // swapped ratio, as with the legacy camera.
      if (sensorOrientation % 180 == 90) {
        textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
      } else {
        textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
      }
      // Called before the device opens, so the listener learns the frame size and rotation ahead
      // of the first image.
      previewSizeListener.onPreviewSizeChosen(previewSize, sensorOrientation);

      // Cleared under the lock so that a closeCamera racing with this open is seen by onOpened.
      synchronized (this) {
        cameraClosed = false;
      }
      // Opening is asynchronous; the preview starts in stateCallback.onOpened on the background
      // thread.
      manager.openCamera(cameraId, stateCallback, backgroundHandler);
    } catch (final CameraAccessException | RuntimeException e) {
      logger.error(e, "Cannot open camera %s", cameraId);
    }
  }

  /**
   * Synchronized with onOpened, so a device that finishes opening during a close is either closed
   * here or refused there.
   */
  private synchronized void closeCamera() {
    cameraClosed = true;
    if (captureSession != null) {
      captureSession.close();
      captureSession = null;
    }
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
    if (previewReader != null) {
      previewReader.close();
      previewReader = null;
    }
  }

  private void createCameraPreviewSession() {
    try {
      final SurfaceTexture texture = textureView.getSurfaceTexture();
      // Sizes the texture's buffers to the chosen preview size, so the screen shows the same frame
      // size the reader gets.
      texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      final Surface surface = new Surface(texture);

      // The reader holds at most two images at once, so the listener has to close every image it
      // acquires for new frames to arrive.
      previewReader = ImageReader.newInstance(
          previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
      previewReader.setOnImageAvailableListener(imageListener, backgroundHandler);

      final CaptureRequest.Builder requestBuilder =
          cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      requestBuilder.addTarget(surface);
      requestBuilder.addTarget(previewReader.getSurface());
      requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      // Example: with a 4000x3000 active array, maxZoom 4 and zoomLevel 0.5, the factor is 1 + 0.5
      // * 3 = 2.5, the crop is 1600x1200, and its left and top are 1200 and 900, centred.
      if (zoomLevel > 0 && activeArray != null && maxZoom > 1f) {
        final float factor = 1f + Math.min(zoomLevel, 1f) * (maxZoom - 1f);
        final int cropWidth = (int) (activeArray.width() / factor);
        final int cropHeight = (int) (activeArray.height() / factor);
        final int left = (activeArray.width() - cropWidth) / 2;
        final int top = (activeArray.height() - cropHeight) / 2;
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
            new Rect(left, top, left + cropWidth, top + cropHeight));
      }

      // A null handler delivers these callbacks on the current thread's looper, here the
      // background thread, since this runs from onOpened.
      cameraDevice.createCaptureSession(
          Arrays.asList(surface, previewReader.getSurface()),
          new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(final CameraCaptureSession session) {
              // The camera may be lost while the session is configured; then no request is
              // started.
              if (cameraDevice == null) {
                return;
              }
              captureSession = session;
              try {
                // The repeating request keeps both the texture and the reader fed until the
                // session closes; its capture results are not observed.
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
              } catch (final CameraAccessException e) {
                logger.error(e, "Exception!");
              }
            }

            @Override
            public void onConfigureFailed(final CameraCaptureSession session) {
              logger.warn("Preview session failed");
            }
          },
          null);
    } catch (final CameraAccessException e) {
      logger.error(e, "Exception!");
    }
  }

  private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
    @Override
    public void onOpened(final CameraDevice camera) {
      synchronized (Camera2Fragment.this) {
        // onPause has already run, so the device is released at once instead of starting a
        // preview.
        if (cameraClosed) {
          camera.close();
          return;
        }
        cameraDevice = camera;
        createCameraPreviewSession();
      }
    }

    @Override
    public void onDisconnected(final CameraDevice camera) {
      // A disconnect or error releases the device without a session, and the preview stays stopped
      // until the next onResume opens the camera again.
      camera.close();
      cameraDevice = null;
    }

    @Override
    public void onError(final CameraDevice camera, final int error) {
      logger.warn("Camera error %d", error);
      camera.close();
      cameraDevice = null;
    }
  };

  private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture texture, final int width, final int height) {
      // The size given here is not used; the preview size comes from desiredSize and the camera's
      // offered sizes.
      openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture texture, final int width, final int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
      // Returning true lets the view release the surface texture itself.
      return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture texture) {
    }
  };
}
